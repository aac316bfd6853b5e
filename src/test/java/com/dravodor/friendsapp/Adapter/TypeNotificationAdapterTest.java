/*
 * Checks how TypeNotificationAdapter lays out alerts over two dates. It builds the adapter from
 * three alerts and, inside Robolectric, creates and binds a holder for every position the way a
 * RecyclerView would. It then asserts which holder class comes back at each position and the text
 * bound into the alert rows.
 */
package com.dravodor.friendsapp.Adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import com.dravodor.friendsapp.DataItem.NotificationItem;
import com.dravodor.friendsapp.utill.SectioningAdapter.SectioningAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TypeNotificationAdapterTest {

    /**
     * Sets the type, date and message given, plus a fixed registration, a speed of "72" and an
     * empty address, so every row has the values its binding reads. The speed is what position 3
     * later shows as "72 km/h".
     */
    private static NotificationItem alert(String type, String date, String message) {
        NotificationItem item = new NotificationItem();
        item.setType(type);
        item.setNotificationDate(date);
        item.setMessage(message);
        item.setRegNo("KA01AB1234");
        item.setSpeed("72");
        item.setAddress("");
        return item;
    }

    @Test
    public void eachDateGetsAGhostHeaderAndAHeaderBeforeItsAlerts() {
        Context context = RuntimeEnvironment.getApplication();
        // Two alerts share the first date and one has the second. The expected count is therefore
        // (ghost header + header + 2 alerts) + (ghost header + header + 1 alert) = 4 + 3 = 7.
        TypeNotificationAdapter adapter = new TypeNotificationAdapter(context, new ArrayList<>(Arrays.asList(
                alert("Trip Alerts", "05 Mar 2020", "Reached A"),
                alert("Speed Alerts", "05 Mar 2020", "Over speed"),
                alert("Trip Alerts", "06 Mar 2020", "Reached B"))), "Trip Alerts");
        // A plain layout is enough as the parent onCreateViewHolder inflates rows into; no
        // RecyclerView is needed.
        FrameLayout parent = new FrameLayout(context);

        assertEquals(7, adapter.getItemCount());
        RecyclerView.ViewHolder[] holders = new RecyclerView.ViewHolder[7];
        for (int p = 0; p < 7; p++) {
            // Each holder is created for the view type the adapter reports at that position and
            // then bound, the same pair of calls a RecyclerView makes. The view type decides which
            // holder class comes back, which the assertions below rely on when they cast.
            holders[p] = adapter.onCreateViewHolder(parent, adapter.getItemViewType(p));
            adapter.onBindViewHolder(holders[p], p);
        }
        assertTrue(holders[0] instanceof SectioningAdapter.GhostHeaderViewHolder);
        assertTrue(holders[1] instanceof SectioningAdapter.HeaderViewHolder);
        assertEquals("Reached A", ((TypeNotificationAdapter.AAViewHolder) holders[2]).contentText.getText().toString());
        // The speed alert binds into a different holder class than the trip alerts, and its speed
        // gets the " km/h" suffix.
        assertEquals("72 km/h", ((TypeNotificationAdapter.SAViewHolder) holders[3]).speedText.getText().toString());
        // The second date's section starts at position 4 with its own ghost header and header.
        assertTrue(holders[4] instanceof SectioningAdapter.GhostHeaderViewHolder);
        assertTrue(holders[5] instanceof SectioningAdapter.HeaderViewHolder);
        assertEquals("Reached B", ((TypeNotificationAdapter.AAViewHolder) holders[6]).contentText.getText().toString());
    }
}
