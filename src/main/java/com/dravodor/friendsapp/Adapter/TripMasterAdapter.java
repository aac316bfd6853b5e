/*
 * Shows trips in rows inflated from the given layout, numbered from one and labelled with the trip
 * name as HTML. Unlike the other list adapters, it looks up a row's child views once, when the row
 * is inflated, and keeps them in a ViewHolder for reuse. mValues holds the list from construction
 * and items the shown list; the filter matches trip names against mValues and swaps items for the
 * matches.
 */
package com.dravodor.friendsapp.Adapter;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravodor.friendsapp.DataItem.Trip;
import com.dravodor.friendsapp.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Custom Adapter for List view.
 */
public class TripMasterAdapter  extends ArrayAdapter<Trip> implements Filterable {
    private int row;
    private List<Trip> items;
    private LayoutInflater inflater;
    /**
     * Full trip list; ItemFilter always searches it, so clearing the search brings every trip
     * back.
     */
    private List<Trip> mValues = null;
    private ItemFilter mFilter = new ItemFilter();

    public TripMasterAdapter(Activity activity, int row, List<Trip> objects) {
        super(activity, row, objects);
        this.mValues = objects;
        this.row = row;
        this.items = objects;
        // The inflater is fetched once and reused for every row.
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder holder;
        // Reads the trip before any null check, so position must lie within the shown list.
        Trip trip = items.get(position);
        if (view == null) {

            // Passing parent with false lets the row take the parent's layout parameters without
            // being attached; the list view attaches the row itself.
            view = inflater.inflate(row, parent, false);
            holder = new ViewHolder();
            holder.rname = (TextView) view.findViewById(R.id.route_name);
            holder.thumb = (ImageView) view.findViewById(R.id.thumbnail);
            holder.rno = (TextView) view.findViewById(R.id.route_no);
            holder.addPickPoint = (ImageButton) view.findViewById(R.id.add_pick_point);
            holder.addVehicle = (ImageButton) view.findViewById(R.id.add_vehicle);
            holder.list_route_view = (ImageButton) view.findViewById(R.id.list_route_view);
            view.setTag(holder);

        } else {

            holder = (ViewHolder) view.getTag();
        }



        // Both buttons are hidden on every bind, recycled rows included.
        holder.addPickPoint.setVisibility(View.GONE);
        holder.addVehicle.setVisibility(View.GONE);

        if (null != trip) {
              // Numbering is one-based, so position 4 shows "5.".
              holder.rno.setText((position + 1) + ".");
              if (holder.rname != null && null != trip.getTripName()) {
                  holder.rname.setText(Html.fromHtml(trip.getTripName()));
              }
              if (holder.vno != null && null != trip.getRegNo() && !trip.getRegNo().equals("")) {
                  holder.vno.setText(Html.fromHtml(trip.getRegNo()));
              }
              if (holder.driverName != null && null != trip.getDriverName() && !trip.getDriverName().equals("")) {
                  holder.driverName.setText(Html.fromHtml(" - " + trip.getDriverName()));
              }

        }

        return view;
    }

    @Override
    public Trip getItem(int position){ return items.get(position); }

    @Override
    public int getCount() {
        return null == items ? 0 : items.size();
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }
    private class ItemFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            // Case-insensitive substring match; an empty constraint matches every trip.
            String filterString = constraint.toString().toLowerCase();

            FilterResults results = new FilterResults();

            final List<Trip> list = mValues;

            int count = list.size();
            final ArrayList<Trip> nlist = new ArrayList<Trip>(count);

            String filterableString;

            for (int i = 0; i < count; i++) {
                filterableString = list.get(i).getTripName();
                if (filterableString.toLowerCase().contains(filterString)) {
                    Log.e("filter", filterableString);
                    nlist.add(list.get(i));
                }
            }

            results.values = nlist;
            results.count = nlist.size();
            Log.e("VehicleItem count", "" + results.count);
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread; items is replaced and mValues is kept for later searches.
            items = (ArrayList<Trip>) results.values;
            notifyDataSetChanged();
        }

    }
    public class ViewHolder {
        TextView rname, rno,driverName,vno;
        ImageView thumb;
        ImageButton addVehicle;
        ImageButton addPickPoint;
        ImageButton list_route_view;
    }
    }
