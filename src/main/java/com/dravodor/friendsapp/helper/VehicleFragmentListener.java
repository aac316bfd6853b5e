package com.dravodor.friendsapp.helper;

public interface VehicleFragmentListener {
    /**
     * Will call when activity will call onPause
     */
    void onFragmentPause();

    /**
     * Will call when activity will call onResume
     */
    void onFragmentResume();
}
