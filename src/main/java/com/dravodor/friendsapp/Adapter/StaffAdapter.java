/*
 * Lists staff members with a serial number, a numbered colored badge, and the name and role
 * rendered as HTML. arraylist keeps the full list passed in, while items is the shown list that
 * getCount, getItem and getView read. Both filtering paths search arraylist and replace items with
 * a new list, so the full list survives any number of searches. filter(String) runs on the
 * caller's thread and matches name, role or branch; ItemFilter runs on Filter's worker thread and
 * matches the name only.
 */
package com.dravodor.friendsapp.Adapter;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.dravodor.friendsapp.DataItem.StaffItem;
import com.dravodor.friendsapp.R;
import com.dravodor.friendsapp.utill.PrefManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Staff list adapter with two ways to filter: filter(String), which refills the shown list from
 * arraylist, and getFilter(), which builds a new list by name.
 */
public class StaffAdapter  extends ArrayAdapter<StaffItem>{
    private Activity activity;
    private List<StaffItem> items;
    /**
     * Full list from construction; it is never reassigned, and both filters search it.
     */
    private final ArrayList<StaffItem> arraylist;
    private int row;
    private StaffItem cItem;
    private View.OnClickListener listener;
    public ItemFilter mFilter = new ItemFilter();

    PrefManager pref;

    public StaffAdapter(Activity act, int row, ArrayList<StaffItem> items, View.OnClickListener listener) {
        super(act, row, items);
        this.activity = act;
        this.row = row;
        this.items = items;
        this.arraylist = items;
        this.listener = listener;

        pref = new PrefManager(act);
    }

    /**
     * Reuses the recycled row's holder but looks up its child views again on each call before
     * filling them from the shown list.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(row, null);
            holder = new ViewHolder();
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        if(items != null)
        {
            int positionOne = position + 1;
            // A position beyond the shown list returns the recycled row as it is.
            if (positionOne > items.size())
                return convertView;
            cItem = getItem(position);

            holder.staff_name = (TextView) convertView.findViewById(R.id.staff_name);
            holder.staff_role = (TextView) convertView.findViewById(R.id.staff_role);
            holder.thumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);
            holder.sNo = (TextView)convertView.findViewById(R.id.s_no);
            // Numbering is one-based by position in the shown list, so position 0 reads "1.".
            holder.sNo.setText(positionOne + ".");
            boolean isRouteType = ("" + pref.getFunctionalAccess().get("route_function").charAt(1)).contains("1");


            if (holder.thumbnail != null){
                ColorGenerator generator = ColorGenerator.MATERIAL;
                // The badge text and color both derive from position + 1, so rows with the same
                // number share a color.
                TextDrawable drawable = TextDrawable.builder().buildRound(""+(position + 1), generator.getColor(""+(position + 1)));
                holder.thumbnail.setImageDrawable(drawable);

            }

            if (holder.staff_name != null && null != cItem.getName()) {
                holder.staff_name.setText(Html.fromHtml(cItem.getName()));
            }
            if (holder.staff_role != null && null != cItem.getRole()) {
                holder.staff_role.setText(Html.fromHtml(cItem.getRole()));
            }


        }

        return convertView;
    }

    @Override
    public StaffItem getItem(int location) {
        return items.get(location);
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return null == items ? 0 : items.size();
    }


    @NonNull
    @Override
    public Filter getFilter() {
        return mFilter;
    }


    /**
     * Compares the text, lowercased in the default locale, against name, role or branch: "dri"
     * keeps a staff member whose role is "Driver" even when the name does not contain it.
     */
    public void filter(String charText) {


        charText = charText.toLowerCase(Locale.getDefault());
        // A new list, so clearing it never empties arraylist when both are the same object.
        items = new ArrayList<StaffItem>();
        Log.e("items Length",""+items.size());
        Log.e("arraylist Length",""+arraylist.size());
        // Empty text shows everyone again by copying arraylist into the new list.
        if (charText.length() == 0) {
            items.addAll(arraylist);
        } else {
            for (StaffItem wp : arraylist) {
                if (wp.getName().toLowerCase(Locale.getDefault()).contains(charText) || wp.getRole().toLowerCase(Locale.getDefault()).contains(charText) || wp.getBranch().toLowerCase(Locale.getDefault()).contains(charText)) {
                    items.add(wp);
                }
            }
        }
        // Tells the list view to redraw from the new items.
        notifyDataSetChanged();
    }

    public class ViewHolder {

        public TextView staff_name,staff_role,sNo;

        ImageView thumbnail;
    }

    private class ItemFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            // Case-insensitive name match; an empty constraint keeps every staff member.
            String filterString = constraint.toString().toLowerCase();

            FilterResults results = new FilterResults();

            final List<StaffItem> list = arraylist;

            int count = list.size();
            final ArrayList<StaffItem> nlist = new ArrayList<StaffItem>(count);

            String filterableString;

            for (int i = 0; i < count; i++) {
                filterableString = list.get(i).getName();
                if (filterableString.toLowerCase().contains(filterString)) {
                    nlist.add(list.get(i));
                }
            }

            results.values = nlist;
            results.count = nlist.size();
            Log.d("filter count",""+results.count);
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Applied on the UI thread; items is replaced and arraylist is left as it is.
            items = (ArrayList<StaffItem>) results.values;
            notifyDataSetChanged();
        }

    }

}
