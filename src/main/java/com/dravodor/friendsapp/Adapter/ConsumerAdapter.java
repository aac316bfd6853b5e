/*
 * Shows a filterable list of consumers in rows inflated from a layout the caller passes in. Each
 * row has a serial number, a numbered colored badge, the name (plus the mobile number when
 * present), the route as HTML and an add-route button. The adapter keeps two references: mValues,
 * the full list given at construction, and items, the list currently shown, which starts as the
 * same list. The filter searches mValues by name on a worker thread, and publishResults swaps
 * items for the matches. getCount, getItem and getView then follow the filtered list, while
 * mValues stays the source for every later search.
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

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.dravodor.friendsapp.DataItem.ConsumerItem;
import com.dravodor.friendsapp.R;
import com.dravodor.friendsapp.utill.PrefManager;

import java.util.ArrayList;
import java.util.List;

public class ConsumerAdapter extends ArrayAdapter<ConsumerItem> implements Filterable{
    private Activity activity;
    private List<ConsumerItem> items;
    private int row;
    private ConsumerItem cItem;
    private View.OnClickListener listener;
    /**
     * Full list that every filter pass searches; unlike items, publishResults never replaces it.
     */
    private List<ConsumerItem> mValues = null;
    PrefManager pref;

    private ItemFilter mFilter = new ItemFilter();

    /**
     * The click listener is shared by every row's add-route button; each row hands its consumer to
     * it through a view tag.
     */
    public ConsumerAdapter(Activity act, int row, List<ConsumerItem> items, View.OnClickListener listener) {
        super(act, row, items);
        this.activity = act;
        this.row = row;
        this.mValues = items;
        this.items = items;
        this.listener = listener;

        pref = new PrefManager(act);
    }

    /**
     * Reuses the recycled row's ViewHolder but looks up its child views again on each call, then
     * fills them from the item at position in the shown list.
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
            // Guards against a position past the end of items, which can happen once a filter
            // shrinks the list; the recycled row is then returned unchanged.
            if (positionOne > items.size())
                return convertView;

            cItem = getItem(position);
            holder.sNo = (TextView) convertView.findViewById(R.id.s_no);
            holder.consumer_name = (TextView) convertView.findViewById(R.id.consumer_name);
            holder.thumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);
            holder.c_route = (TextView) convertView.findViewById(R.id.consumer_route);
            holder.addRoute =(ImageButton)convertView.findViewById(R.id.add_route);

            // Numbering is one-based by position in the shown list, so position 2 reads "3." and
            // the numbers restart after filtering.
            holder.sNo.setText(positionOne + ".");

            if (holder.consumer_name != null && null != cItem.getName()) {
                String consumerName = cItem.getName();
                // A non-empty mobile number is appended in parentheses: name "Depot" with mobile
                // "12345" shows as "Depot (12345)".
                if(cItem.getMobile() != null && !cItem.getMobile().equals(""))
                    consumerName = consumerName + " (" + cItem.getMobile() + ")";
                holder.consumer_name.setText(consumerName);
            }if(holder.c_route != null && null != cItem.getRoute()){
                holder.c_route.setText(Html.fromHtml(cItem.getRoute()));
            }

          if (holder.thumbnail != null){
              ColorGenerator generator = ColorGenerator.MATERIAL;
              // The badge text and its Material color both come from the string of position + 1,
              // so a given row number always gets the same color.
              TextDrawable drawable = TextDrawable.builder().buildRound(""+(position + 1), generator.getColor(""+(position + 1)));
              holder.thumbnail.setImageDrawable(drawable);

          }

            if (holder.addRoute != null){
                // Stores this row's ConsumerItem under R.id.tag_consumer so the shared listener
                // can learn which consumer the tapped button belongs to by calling
                // getTag(R.id.tag_consumer).
                holder.addRoute.setTag(R.id.tag_consumer ,getItem(position));
                holder.addRoute.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener!=null){
                            listener.onClick(v);
                        }
                    }
                });

            }

        }

        return convertView;
    }

    @Override
    public ConsumerItem getItem(int location) {
        return items.get(location);
    }

    @Override
    public int getCount() {
        // A null items list counts as empty, so the list view draws no rows.
        return null == items ? 0 : items.size();
    }
    @Override
    public Filter getFilter() {
        return mFilter;
    }

    public class ViewHolder {
        public TextView sNo;
        public TextView consumer_name;
        ImageView thumbnail;
        public TextView c_route;
        ImageButton addRoute;

    }

    private class ItemFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            // Matching is a case-insensitive substring test, so an empty constraint matches every
            // consumer and brings back the full list.
            String filterString = constraint.toString().toLowerCase();

            FilterResults results = new FilterResults();

            // Searches the full list rather than the current items, so a search can both narrow
            // and widen what is shown.
            final List<ConsumerItem> list = mValues;

            int count = list.size();
            final ArrayList<ConsumerItem> nlist = new ArrayList<ConsumerItem>(count);

            String filterableString;

            for (int i = 0; i < count; i++) {
                filterableString = list.get(i).getName();
                // A null name is searched as empty text.
                if ((filterableString == null ? "" : filterableString).toLowerCase().contains(filterString)) {
                    Log.e("filter", "" + filterableString);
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
            // Runs on the UI thread; items is replaced rather than changed in place, which leaves
            // mValues intact.
            items = (ArrayList<ConsumerItem>) results.values;
            notifyDataSetChanged();
        }

    }

}
