/*
 * Lists vendors with a serial number, an HTML-rendered name and phone, a round numbered thumbnail
 * and an assign-route button. getView binds each VendorItem and stores it on the button under the
 * R.id.tag_vendor key, and the button's handler forwards the click to the listener passed to the
 * constructor. items is the list shown and is replaced by each filter result. mValues keeps the
 * list passed in, not a copy, and ItemFilter searches it by vendor name.
 */
package com.dravodor.friendsapp.Adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.AppCompatImageButton;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.dravodor.friendsapp.DataItem.VendorItem;
import com.dravodor.friendsapp.R;
import com.dravodor.friendsapp.utill.PrefManager;

import java.util.ArrayList;
import java.util.List;

public class VendorAdapter extends ArrayAdapter<VendorItem> implements Filterable {

    /**
     * Same API-level split as elsewhere: FROM_HTML_MODE_LEGACY from Android N, otherwise the
     * single-argument parser.
     */
    public static Spanned fromHtml(String set) {
        Spanned result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.fromHtml(set, Html.FROM_HTML_MODE_LEGACY);
        } else {
            result = Html.fromHtml(set);
        }
        return result;
    }

    private int row;
    private List<VendorItem> items;
    private Activity activity;
    private List<VendorItem> mValues;
    private View.OnClickListener listener;
    /**
     * Shared across calls: holds the vendor most recently bound by getView and is overwritten on
     * every call.
     */
    private VendorItem cItem;
    PrefManager pref;

    public VendorAdapter(Activity act, int resource, List<VendorItem> objects, View.OnClickListener click_listener) {
        super(act, resource, objects);
        this.activity = act;
        this.row = resource;
        this.items = objects;
        // Holds the same list object as items. Filtering still reads the full list because
        // publishResults points items at a new list and leaves mValues unchanged.
        this.mValues = objects;
        this.listener = click_listener;
        pref = new PrefManager(act);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(row, null);
            holder = new ViewHolder();
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Returns the row unbound when the list is null or the position is at or past the end of
        // the current list.
        if ((items == null) || ((position + 1) > items.size()))
            return convertView;

        cItem = getItem(position);
        holder.v_name = (TextView) convertView.findViewById(R.id.v_name);
        holder.v_phone = (TextView) convertView.findViewById(R.id.v_mobile);
        holder.sNo = (TextView) convertView.findViewById(R.id.s_no);
        holder.assignRoute = (AppCompatImageButton) convertView.findViewById(R.id.assignRoute);
        holder.thumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);

        // Serial number is the 1-based position, e.g. position 0 shows "1.".
        holder.sNo.setText((position + 1) + ".");

        // A missing name or phone clears the text, so a recycled row does not keep the previous
        // vendor's.
        if (holder.v_name != null)
            holder.v_name.setText(cItem.getVName() != null ? fromHtml(cItem.getVName()) : "");

        if (holder.v_phone != null)
            holder.v_phone.setText(cItem.getVPhNo() != null ? fromHtml(cItem.getVPhNo()) : "");

        if (holder.thumbnail != null && cItem.getCName() != null) {
            ColorGenerator generator = ColorGenerator.MATERIAL;
            // The round thumbnail shows the 1-based row number, coloured from that number, so the
            // same position always gets the same colour. It is drawn only when the vendor has a
            // non-null c-name; otherwise the thumbnail is cleared.
            TextDrawable drawable = TextDrawable.builder().buildRound("" + (position + 1),
                    generator.getColor(("" + (position + 1))));
            holder.thumbnail.setImageDrawable(drawable);
        } else if (holder.thumbnail != null) {
            holder.thumbnail.setImageDrawable(null);
        }

        if (holder.assignRoute != null) {
            // A keyed tag is used, so the listener must read the vendor with
            // getTag(R.id.tag_vendor); the view's plain tag stays free.
            holder.assignRoute.setTag(R.id.tag_vendor, getItem(position));
            // A fresh wrapper is attached on each bind; it forwards the clicked view only when a
            // listener was supplied, so a null listener makes taps do nothing.
            holder.assignRoute.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null)
                        listener.onClick(view);
                }
            });
        }

        return convertView;
    }

    public VendorItem getItem(int position) {
        // Reads from items, so positions refer to the filtered list after a search.
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    public class ViewHolder {
        public TextView vno, v_name, c_name, v_phone, sNo;
        AppCompatImageButton assignRoute;
        ImageView thumbnail;
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    private ItemFilter mFilter = new ItemFilter();

    private class ItemFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            // Case-insensitive substring search, e.g. "sh" matches "Fresh Foods".
            String filterString = constraint.toString().toLowerCase();

            FilterResults results = new FilterResults();

            final List<VendorItem> list = mValues;

            int count = list.size();
            final ArrayList<VendorItem> nlist = new ArrayList<VendorItem>(count);


            for (int i = 0; i < count; i++) {

                String filterableString = list.get(i).getVName();

                // Only the vendor name is searched; a null name is searched as empty text.
                if ((filterableString == null ? "" : filterableString).toLowerCase().contains(filterString)) {
                    nlist.add(list.get(i));
                }
            }

            results.values = nlist;
            results.count = nlist.size();


            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint,
                                      FilterResults results) {
            // Shows the matches and redraws; an empty query matches every vendor, which restores
            // the full list.
            items = (ArrayList<VendorItem>) results.values;
            notifyDataSetChanged();
        }

    }
}
