package com.dravodor.friendsapp.Fragment;

import android.support.v4.app.Fragment;

import com.dravodor.friendsapp.helper.VehicleFragmentListener;

/**
 * All the user's vehicles on one map (drawer item 11). Being written.
 */
public class MapFragmentOrg extends Fragment implements VehicleFragmentListener {

    @Override
    public void onFragmentResume() {
    }

    @Override
    public void onFragmentPause() {
    }
}
