/*
 * Lists vehicles with a serial number, a "registration/ name" label rendered from HTML, a coloured
 * status badge and a locate-on-map button. getView binds each Item and tags the locate button with
 * it, so the shared listener passed in by the caller knows which vehicle was tapped. vehicleItems
 * is the list shown, while mValues is a copy taken at construction. ItemFilter searches that copy
 * by registration number and vehicle name and swaps the matches into vehicleItems. A private
 * helper turns latitude and longitude strings into a multi-line street address through the
 * platform Geocoder.
 */
package com.dravodor.friendsapp.Adapter;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dravodor.friendsapp.DataItem.Item;
import com.dravodor.friendsapp.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Adapter for the vehicle list
 */
public class VehicleListAdapter extends ArrayAdapter<Item> implements Filterable {

    /**
     * Picks the HTML parser for the API level: from Android N it passes FROM_HTML_MODE_LEGACY;
     * older versions use the single-argument overload. Either way, markup in the text becomes
     * styled spans.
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
    /**
     * Shown list; null makes getCount return 0, and publishResults replaces it with each filter
     * result.
     */
    private List<Item> vehicleItems;
    private Activity activity;
    /**
     * Full snapshot of the initial items; final and never changed, so filtering always starts from
     * every vehicle.
     */
    private final ArrayList<Item> mValues;
    private View.OnClickListener listner_btn;

    public VehicleListAdapter(Activity act, View.OnClickListener listner_btn, int resource, List<Item> objects) {
        super(act, resource, objects);
        this.activity = act;
        this.listner_btn = listner_btn;
        this.row = resource;
        this.vehicleItems = objects;
        this.mValues = new ArrayList<Item>();
        this.mValues.addAll(objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(row, null);
            // The holder starts empty; its views are looked up on every bind below, not only when
            // the row is created.
            holder = new ViewHolder();
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();

        }
        // A null list, or a position at or past the end of the current list, returns the row
        // without binding any data.
        if ((vehicleItems == null) || ((position + 1) > vehicleItems.size()))
            return convertView;

        Item cItem = getItem(position);

        holder.vendor_name = (TextView) convertView.findViewById(R.id.vendor_name);
        holder.card_view = (CardView) convertView.findViewById(R.id.card_view);
        holder.sNo = (TextView) convertView.findViewById(R.id.s_no);

        holder.vehicle_name = (TextView) convertView.findViewById(R.id.v_reg_no);

        holder.statusText = (TextView) convertView.findViewById(R.id.v_status);
        holder.locate_me_on_map = (ImageButton) convertView.findViewById(R.id.locate_me_on_map);

        // The locate button is disabled with a black icon if either coordinate is null or empty
        // (e.g. lat "12.9" with lang ""); otherwise it is enabled with a blue icon. Both branches
        // are needed, because a recycled row keeps its earlier state.
        if (cItem.getLat() == null || cItem.getLat().equals("")
            || cItem.getLang() == null || cItem.getLang().equals("")) {
            holder.locate_me_on_map.setEnabled(false);
            holder.locate_me_on_map.setImageResource(R.drawable.ic_my_location_black);
        } else {
            holder.locate_me_on_map.setEnabled(true);
            holder.locate_me_on_map.setImageResource(R.drawable.ic_my_location_blue);
        }

        // The whole Item goes in the tag so the caller's shared listener can tell which vehicle
        // was tapped.
        holder.locate_me_on_map.setTag(cItem);
        holder.locate_me_on_map.setOnClickListener(listner_btn);

        holder.sNo.setText((position + 1) + ".");

        if (holder.vehicle_name != null) {

            // With no registration number the label is cleared, so a recycled row does not keep
            // the previous vehicle's label.
            if (cItem.getVregNo() != null && cItem.getVregNo().trim().length() > 0) {
                // Builds the label as "reg/ name", e.g. "AB12" and "Van" give "AB12/ Van"; any
                // HTML tags in either value are rendered as markup, not shown as text.
                holder.vehicle_name.setText(fromHtml(cItem.getVregNo() + "/ " + cItem.getVehicleName()));
            } else {
                holder.vehicle_name.setText("");
            }
        }

        if (holder.statusText != null) {

            holder.statusText.setText(cItem.getVehicleStatus());
            // The badge is chosen from the status after trimming and lowercasing, e.g. " Running "
            // gets the running badge, while the shown text keeps its original form. Only
            // "shadowarea" and "outofradar" also replace the text, and an unknown status such as
            // "parked" keeps its text but gets the out-of-radar background.
            String status = cItem.getVehicleStatus().trim().toLowerCase();
            switch (status) {
                case "running":
                    holder.statusText.setBackgroundResource(R.drawable.badge_text_bg_running);
                    break;
                case "idle":
                    holder.statusText.setBackgroundResource(R.drawable.badge_text_bg_idle);
                    break;
                case "stopped":
                    holder.statusText.setBackgroundResource(R.drawable.badge_text_bg_stopped);
                    break;
                case "shadowarea":
                    holder.statusText.setText("In-Shadow");
                    holder.statusText.setBackgroundResource(R.drawable.badge_text_bg_inshadow);
                    break;
                case "outofradar":
                    holder.statusText.setText("Out of Radar");
                    holder.statusText.setBackgroundResource(R.drawable.badge_text_bg_outof_radar);
                    break;
                default:
                    holder.statusText.setBackgroundResource(R.drawable.badge_text_bg_outof_radar);
                    break;
            }
        }

        return convertView;
    }

    /**
     * Reads from vehicleItems, not from ArrayAdapter's own list, so it returns items from the
     * filtered list.
     */
    public Item getItem(int position) {

        return vehicleItems.get(position);
    }

    @Override
    public int getCount() {

        return vehicleItems == null ? 0 : vehicleItems.size();
    }

    public class ViewHolder {

        public TextView vendor_name;
        CardView card_view;
        public TextView sNo;
        public TextView vehicle_name;
        public TextView statusText;
        ImageButton locate_me_on_map;
    }

    @Override
    public Filter getFilter() {

        return mFilter;
    }

    private ItemFilter mFilter = new ItemFilter();

    private class ItemFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {


            // The query is lowercased once; each candidate field is lowercased before the
            // substring test.
            String filterString = constraint.toString().toLowerCase();

            FilterResults results = new FilterResults();

            final List<Item> list = mValues;

            int count = list.size();
            final ArrayList<Item> nlist = new ArrayList<Item>(count);

            for (int i = 0; i < count; i++) {

                // A null registration number or vehicle name is searched as empty text.
                String filterableString = list.get(i).getVregNo();
                String vehicleName = list.get(i).getVehicleName();

                // Keeps an item if either field contains the query, e.g. "van" matches a vehicle
                // named "Delivery Van" whatever its registration number.
                if ((filterableString == null ? "" : filterableString).toLowerCase().contains(filterString)
                        || (vehicleName == null ? "" : vehicleName).toLowerCase().contains(filterString)) {
                    nlist.add(list.get(i));
                }
            }

            results.values = nlist;
            results.count = nlist.size();

            Log.e("Item count", results.count + "");

            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint,
                                      FilterResults results) {
            // Replaces the shown list with the matches and redraws; serial numbers then restart at
            // 1 over the filtered rows.
            vehicleItems = (ArrayList<Item>) results.values;
            notifyDataSetChanged();
        }

    }

    /**
     * Converts coordinate strings to doubles, asks the Geocoder for at most one address, and joins
     * that address's lines with a newline after each line. It returns an empty string when no
     * address list comes back or when any step throws.
     */
    private String getCompleteAddressString(String LATITUDE, String LONGITUDE) {

        /** Declare addres as empty string*/
        String strAdd = "";
        /** Initialize geocoder objet**/
        Geocoder geocoder = new Geocoder(activity, Locale.getDefault());
        // The catch-all covers unparsable coordinates and geocoder I/O failures alike; both leave
        // strAdd as "".
        try {
            /** Get list of address**/

            List<Address> addresses = geocoder
                    .getFromLocation(Double.parseDouble(LATITUDE),
                            Double.parseDouble(LONGITUDE), 1);

            if (addresses != null) {
                Address returnedAddress = addresses.get(0);
                StringBuilder strReturnedAddress = new StringBuilder("");

                // The loop runs up to getMaxAddressLineIndex(), so every line is appended.
                for (int i = 0; i <= returnedAddress.getMaxAddressLineIndex(); i++) {
                    strReturnedAddress.append(returnedAddress.getAddressLine(i))
                            .append("\n");
                }
                strAdd = strReturnedAddress.toString();
                Log.w("My Current address", "" + strReturnedAddress.toString());
            } else {
                Log.w("My Current address", "No Address returned!");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("My Current address", "Canont get Address!");
        }
        return strAdd;
    }
}
