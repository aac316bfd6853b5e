/*
 * Shows trip-sheet entries as list rows and lets the list be narrowed by a text search. For each
 * row, getView formats the vehicle label, the distance and a 12-hour start–end time span, and
 * numbers the row from 1. A route button opens PlaybackActivity with the row's trip details, and
 * an address button hands the row's item to a click listener supplied by the caller. The adapter
 * keeps two lists: arraylist is a full copy taken at construction, and tripSheetItemList is the
 * list currently shown. ItemFilter always searches the full copy and then swaps in the matches as
 * the shown list, so getCount, getItem and getView all follow the latest filter result.
 */
package com.dravodor.friendsapp.Adapter;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dravodor.friendsapp.DataItem.TripSheetItem;
import com.dravodor.friendsapp.Playback.PlaybackActivity;
import com.dravodor.friendsapp.R;
import com.dravodor.friendsapp.utill.DateTimeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class UnscheduledTripsAdapter extends ArrayAdapter<TripSheetItem> implements Filterable {

    /**
     * Created once in the constructor from mContext and used by getView to inflate new rows from
     * the row layout id.
     */
    LayoutInflater inflater;
    /**
     * List currently displayed; starts as the caller's list and is replaced by each filter result
     * in publishResults.
     */
    private List<TripSheetItem> tripSheetItemList = null;
    private Context mContext;
    private int row;
    private View.OnClickListener listener;
    /**
     * Full copy of the initial items, never reassigned, so every search starts from all trips
     * rather than from the previous result.
     */
    private ArrayList<TripSheetItem> arraylist;
    /**
     * Not used in rendering; only passed on to PlaybackActivity as the "search_date" extra.
     */
    private String search_date = "";

    public UnscheduledTripsAdapter(Context context, int resource, List<TripSheetItem> objects,
                                   View.OnClickListener listner_btn, String search_date_) {
        super(context, resource, objects);
        mContext = context;
        this.tripSheetItemList = objects;
        inflater = LayoutInflater.from(mContext);
        row = resource;
        // The copy matters because publishResults replaces tripSheetItemList; an empty query then
        // matches every item (any string contains ""), which restores the full list.
        this.arraylist = new ArrayList<>();
        this.arraylist.addAll(objects);
        this.search_date = search_date_;
        this.listener = listner_btn;
    }

    @Override
    public int getCount() {
        return tripSheetItemList.size();
    }

    @Override
    public TripSheetItem getItem(int position) {
        return tripSheetItemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position in the current list, so the same trip can get a different id
        // after filtering.
        return position;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {

        ViewHolder holder;
        View rowView = convertView;

        // A new row is inflated and its child views are looked up once into a ViewHolder kept in
        // the view's tag; a recycled row reuses that holder without new lookups.
        if (convertView == null) {

            holder = new ViewHolder();
            rowView = inflater.inflate(row, parent, false);

            holder.vec_name = (TextView) rowView.findViewById(R.id.vec_name);
            holder.total_kms = (TextView) rowView.findViewById(R.id.total_kms);
            holder.start_time = (TextView) rowView.findViewById(R.id.start_time);
            holder.place = (TextView) rowView.findViewById(R.id.place);
            holder.serial_number = (TextView) rowView.findViewById(R.id.serial_number);
            holder.viewRoute = (ImageButton) rowView.findViewById(R.id.viewRoute);
            holder.addressButton = (ImageButton) rowView.findViewById(R.id.address);

            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }


        if (getCount() > 0) {

            String start_time = tripSheetItemList.get(position).getstartTime();
            String end_time = tripSheetItemList.get(position).getendTime();

            // Empty times are left as empty text; others go from the ISO-style pattern to a
            // 12-hour clock with AM/PM, e.g. a time part of 14:30:00 shows as "02:30 PM".
            if (!start_time.equalsIgnoreCase("")) {
                start_time = DateTimeUtils.getFormattedDate(
                        start_time, "yyyy-MM-dd'T'HH:mm:ss", "hh:mm a");
            }

            if (!end_time.equalsIgnoreCase("")) {
                end_time = DateTimeUtils.getFormattedDate(
                        end_time, "yyyy-MM-dd'T'HH:mm:ss", "hh:mm a");
            }

            // Encoded spaces are turned back into real ones, e.g. name "Truck%201" and reg
            // "AB%2012" give "Truck 1 - AB 12".
            String vec_name = tripSheetItemList.get(position).getname()
                    .replace("%20", " ") + " - "
                    + tripSheetItemList.get(position).getReg_no().replace("%20", " ");

            String distance = tripSheetItemList.get(position).gettotalKms()
                    .replace("%20", " ") + " km";
            String time_interval = start_time + " - " + end_time;

            holder.vec_name.setText(vec_name);
            holder.total_kms.setText(distance);
            holder.start_time.setText(time_interval);
            // Serial number is 1-based and counts within the current, possibly filtered, list.
            holder.serial_number.setText(String.valueOf(position + 1));

            // The position is stored on the button so the click handler can look up the row's item
            // when the click happens; each bind re-tags a recycled button.
            holder.viewRoute.setTag(position);
            // The route button shows only when the distance text is non-empty and parses to more
            // than zero; "0" or "0.0" hides it.
            if (!tripSheetItemList.get(position).gettotalKms().equals("") &&
                    Double.parseDouble(tripSheetItemList.get(position).gettotalKms()) > 0) {
                holder.viewRoute.setVisibility(View.VISIBLE);
                holder.viewRoute.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.e("Clicked on icon", "YES");
                        // All extras are read from tripSheetItemList at the tagged position at
                        // click time, so they come from the list shown when the click occurs.
                        mContext.startActivity(new Intent(mContext, PlaybackActivity.class)
                                .putExtra("stime", tripSheetItemList.get(
                                        Integer.parseInt(v.getTag().toString())).getstartTime())
                                .putExtra("etime", tripSheetItemList.get(
                                        Integer.parseInt(v.getTag().toString())).getendTime())
                                .putExtra("did", tripSheetItemList.get(
                                        Integer.parseInt(v.getTag().toString())).getDeviceId())
                                .putExtra("tripname", tripSheetItemList.get(
                                        Integer.parseInt(v.getTag().toString())).getname())
                                .putExtra("tripid", tripSheetItemList.get(
                                        Integer.parseInt(v.getTag().toString())).getTripId())
                                .putExtra("search_date", search_date));
                    }
                });
            } else {
                // GONE is set explicitly because a recycled row may still have the button visible
                // from a previous trip.
                holder.viewRoute.setVisibility(View.GONE);
            }

            // Tag the row's item for the address button's click listener
            holder.addressButton.setTag(getItem(position));
            // The caller's listener receives the clicked button and can read this row's
            // TripSheetItem from its tag.
            holder.addressButton.setOnClickListener(listener);

        }
        return rowView;
    }

    @NonNull
    @Override
    public Filter getFilter() {
        return mFilter;
    }

    public class ViewHolder {
        TextView vec_name;
        TextView total_kms;
        TextView place;
        TextView serial_number;
        TextView start_time;
        ImageButton viewRoute;
        ImageButton addressButton;
    }

    /**
     * A single filter instance is returned by every getFilter call.
     */
    private ItemFilter mFilter = new ItemFilter();


    private class ItemFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            // Matching is a case-insensitive substring test: the query and each field are
            // lowercased before contains().
            String filterString = constraint.toString().toLowerCase();

            FilterResults results = new FilterResults();

            final List<TripSheetItem> list = arraylist;

            int count = list.size();

            final ArrayList<TripSheetItem> nlist = new ArrayList<TripSheetItem>(count);

            TripSheetItem fItem;

            for (int i = 0; i < count; i++) {

                fItem = list.get(i);

                // An item is kept if any of seven fields contains the query; e.g. "12" matches a
                // trip whose distance is "12.5" or whose start time contains 12.
                if (fItem.getname().toLowerCase(Locale
                        .getDefault()).contains(filterString)
                        || fItem.getStartLocation().toLowerCase(Locale
                        .getDefault()).contains(filterString)
                        || fItem.getEndLocation().toLowerCase(Locale
                        .getDefault()).contains(filterString)
                        || fItem.getReg_no().toLowerCase(Locale
                        .getDefault()).contains(filterString)
                        || fItem.gettotalKms().toLowerCase(Locale
                        .getDefault()).contains(filterString)
                        || fItem.getstartTime().toLowerCase(Locale
                        .getDefault()).contains(filterString)
                        || fItem.getendTime().toLowerCase(Locale
                        .getDefault()).contains(filterString)) {
                    nlist.add(fItem);
                }

            }

            results.values = nlist;
            results.count = nlist.size();

            Log.e("VehicleItem count", results.count + "");

            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint,
                                      FilterResults results) {
            // Swaps the shown list for the matches and redraws; positions and serial numbers then
            // refer to this new list.
            tripSheetItemList = (ArrayList<TripSheetItem>) results.values;
            notifyDataSetChanged();
        }

    }
}
