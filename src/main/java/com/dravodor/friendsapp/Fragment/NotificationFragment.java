/*
 * Shows the alerts stored in the local database as a RecyclerView list and keeps it current. The
 * list is rebuilt when the view is created, on each resume, on each push broadcast received while
 * resumed, and when the search box is emptied; search text that is not empty filters the current
 * adapter instead. The receiver is registered in onResume and unregistered in onPause, so those
 * two calls must stay paired. The fragment expects MainActivity as its host, since it casts to it
 * to set the toolbar.
 */
package com.dravodor.friendsapp.Fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dravodor.friendsapp.Activity.MainActivity;
import com.dravodor.friendsapp.Adapter.TypeNotificationAdapter;
import com.dravodor.friendsapp.R;
import com.dravodor.friendsapp.db.DatabaseHandler;
import com.dravodor.friendsapp.gcm.MyFcmListenerService;
import com.dravodor.friendsapp.utill.PrefManager;

/**
 * The dashboard: the stored speed and trip alerts in sections by day, with search and
 * clear-a-day; it reloads when a push arrives.
 */
public class NotificationFragment extends Fragment {

    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private TypeNotificationAdapter adapter;

    /**
     * Runs on the main thread, as receivers registered through registerReceiver do by default, so
     * it can replace the adapter directly.
     */
    private final BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadNotifications();
        }
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notification, container, false);
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        recyclerView = (RecyclerView) view.findViewById(R.id.listview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Without this, onCreateOptionsMenu is never called and the search item never appears.
        setHasOptionsMenu(true);
        loadNotifications();
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // The title is the label stored under "dashboard_menu"; because of the cast below, any
        // host other than MainActivity throws ClassCastException here.
        super.onActivityCreated(savedInstanceState);
        ((MainActivity) getActivity()).setToolbar(toolbar, new PrefManager(getActivity()).getLabels().get("dashboard_menu"), getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pushes that arrive while the fragment is paused are not heard, so the reload below picks
        // them up from the database.
        getActivity().registerReceiver(pushReceiver, new IntentFilter(MyFcmListenerService.INTENT_FILTER));
        loadNotifications();
    }

    @Override
    public void onPause() {
        // Unregistering before super keeps the pair balanced with onResume; unregistering a
        // receiver that was never registered throws IllegalArgumentException.
        getActivity().unregisterReceiver(pushReceiver);
        super.onPause();
    }

    private void loadNotifications() {
        // Each load builds a new adapter from every stored alert (empty filter arguments), so an
        // active search filter is dropped until the text changes again.
        adapter = new TypeNotificationAdapter(getActivity(), new DatabaseHandler(getActivity()).getAllNotifications(""), "");
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first stops the items from being added twice when the menu is created again.
        menu.clear();
        inflater.inflate(R.menu.menu_notification, menu);
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Filtering already happened as the text changed, so submit only hides the
                // keyboard by dropping focus.
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // An empty query rebuilds the list from the database instead of filtering, so a
                // cleared search shows every alert again.
                if (newText.isEmpty())
                    loadNotifications();
                else
                    adapter.getFilter().filter(newText);
                return true;
            }
        });
    }
}
