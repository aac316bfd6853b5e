/*
 * Checks the status badge in VehicleListAdapter's rows. For each raw status set on an Item, the
 * row the adapter returns must show an exact badge text and a filled background colour from a
 * fixed table.
 */
package com.dravodor.friendsapp.Adapter;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dravodor.friendsapp.DataItem.Item;
import com.dravodor.friendsapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class VehicleListAdapterTest {

    /** The badge's text and colour for each status the server may send, in any case or padding. */
    @Test
    public void badgeFollowsTheStatusWhateverItsCase() {
        // Each case is the raw status, the badge text expected and the colour expected. Plain
        // statuses keep their case and padding in the shown text, the shadow and out-of-radar
        // statuses are shown under other wording, and "parked" shares the out-of-radar colour.
        String[][] cases = {
                {" Running ", " Running ", "#43A047"},
                {"IDLE", "IDLE", "#FBC02D"},
                {"stopped", "stopped", "#E53935"},
                {"ShadowArea", "In-Shadow", "#757575"},
                {"outofradar", "Out of Radar", "#8E24AA"},
                {"parked", "parked", "#8E24AA"}};
        List<Item> items = new ArrayList<>();
        for (String[] c : cases) {
            Item item = new Item();
            item.setVregNo("KA01AB1234");
            item.setVehicleName("Starbus 40");
            item.setVehicleStatus(c[0]);
            item.setLat("");
            item.setLang("");
            items.add(item);
        }
        // A launched activity gives the adapter a themed context to inflate vehicle_list_row from.
        Activity activity = Robolectric.setupActivity(Activity.class);
        VehicleListAdapter adapter = new VehicleListAdapter(activity, null, R.layout.vehicle_list_row, items);
        for (int i = 0; i < cases.length; i++) {
            // No recycled view is passed, so each status is read from its own row rather than one
            // left over from the previous case.
            TextView badge = adapter.getView(i, null, new FrameLayout(activity)).findViewById(R.id.v_status);
            assertEquals(cases[i][1], badge.getText().toString());
            // The raw status is the failure message, so a mismatch names the case that failed. The
            // background is cast to GradientDrawable, and its colour list's default colour is
            // compared with the parsed hex.
            assertEquals(cases[i][0], android.graphics.Color.parseColor(cases[i][2]),
                    ((GradientDrawable) badge.getBackground()).getColor().getDefaultColor());
        }
    }
}
