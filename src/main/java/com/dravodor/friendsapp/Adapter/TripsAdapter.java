/*
 * Shows a list of trips, one row per trip, and lets the user search them by trip name. getView
 * fills a cached ViewHolder for each row. A trip without an id shows only the driver name. A trip
 * with an id shows its name, a status icon, a background colour, and the pickup and vehicle
 * buttons. mValues is the unfiltered list that ItemFilter searches, while items is the list that
 * getView, getItem and getCount read, and each published filter result replaces it. Row buttons
 * either open a pickup-point fragment in the host activity (cast to MainActivity) or start
 * RouteActivity with the trip's details as extras.
 */
package com.dravodor.friendsapp.Adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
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

import com.dravodor.friendsapp.Activity.MainActivity;
import com.dravodor.friendsapp.Activity.RouteActivity;
import com.dravodor.friendsapp.DataItem.Trip;
import com.dravodor.friendsapp.Fragment.AddPickuppointFragment;
import com.dravodor.friendsapp.R;
import com.dravodor.friendsapp.utill.DateTimeUtils;
import com.dravodor.friendsapp.utill.PrefManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TripsAdapter extends ArrayAdapter<Trip>implements Filterable {

	private Activity activity;
	private String TAG ="Route";
	/**
	 * Unfiltered source list. ItemFilter always searches this list, so a new search is not
	 * narrowed by the previous one.
	 */
	private List<Trip> mValues;
	/**
	 * Layout resource id that is inflated for each new row; it is also passed to the ArrayAdapter
	 * superclass.
	 */
	private int row;
	private Trip cItem;
	/**
	 * Not used for display; it is only handed on to AddPickuppointFragment when a pickup button is
	 * clicked.
	 */
	private String dt;
	private LayoutInflater inflater;
	private PrefManager pref;
	private ItemFilter mFilter = new ItemFilter();
	/**
	 * Shared click listener for every row's vehicle button. It reads the row's trip from the
	 * R.id.tag_trip tag.
	 */
	private View.OnClickListener listner;

	public TripsAdapter(Activity activity, String dt, int row, List<Trip> items,View.OnClickListener listner) {
		super(activity, row, items);
		this.activity = activity;
		this.dt=dt;
		this.mValues = items;
		this.row = row;
		// items and mValues refer to the same list until the first filter result is published,
		// after which items points to the filtered copy.
		this.items=items;
		this.listner=listner;
		this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		pref = new PrefManager(activity);
	}

	/**
	 * Holds the row's child views so that a recycled row reuses them instead of calling
	 * findViewById again.
	 */
	public class ViewHolder {
		TextView rname, rno;
		ImageView thumb,tripStatus;
		View bg;
		ImageButton addPickPoint,addVehicle,list_route_view;
	}

	/**
	 * List that is currently displayed. publishResults swaps it for the filtered list, and the
	 * click handlers read it through getItem at click time rather than at bind time.
	 */
	private List<Trip> items;

	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		// cItem is a shared field overwritten on every bind, so it only describes the row being
		// bound right now.
		cItem = items.get(position);
		if (convertView == null) {
			convertView = inflater.inflate(row, parent, false);
			holder = new ViewHolder();
			holder.rname = (TextView) convertView.findViewById(R.id.route_name);
			holder.thumb = (ImageView) convertView.findViewById(R.id.thumbnail);
			holder.rno = (TextView) convertView.findViewById(R.id.route_no);
			holder.addPickPoint=(ImageButton) convertView.findViewById(R.id.add_pick_point);
			holder.addVehicle=convertView.findViewById(R.id.add_vehicle);
			holder.tripStatus = convertView.findViewById(R.id.trip_status);
			holder.list_route_view = convertView.findViewById(R.id.list_route_view);
			holder.bg = convertView.findViewById(R.id.bg_layout);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		if (cItem != null) {
			// Numbering is 1-based on the displayed position, so position 0 shows "1.". After a
			// search the rows are renumbered over the filtered list.
			holder.rno.setText(position + 1+".");
			holder.bg.setBackgroundResource(R.color.white);

			// A trip id that is null, empty, or the literal text "null" all count as "no trip".
			// Such rows show the driver name and no pickup button.
			if(cItem.getTripId()==null || cItem.getTripId().equals("") || cItem.getTripId().equals("null")){
				if (holder.rname != null) {
					if (cItem.getDriverName() != null) {
						holder.rname.setText(Html.fromHtml(cItem.getDriverName()));
					}
				}
				holder.addPickPoint.setVisibility(View.GONE);
				// A recycled row drops the previous trip's status icon and edit action.
				holder.tripStatus.setImageDrawable(null);
				holder.addVehicle.setOnClickListener(null);
			}else{
				// The pickup button is shown only if a '1' appears in the first four characters of
				// the "pickup_function" access string. For example, "0010…" shows it and "0000…"
				// hides it.
				if(pref.getFunctionalAccess().get("pickup_function").substring(0,4).contains("1")){
					holder.addPickPoint.setVisibility(View.VISIBLE);
				}else{
					holder.addPickPoint.setVisibility(View.GONE);
				}

				if (holder.rname != null) {
					if (cItem.getTripName() != null) {
						holder.rname.setText(Html.fromHtml(cItem.getTripName()));
					}
				}

				// An empty or null status leaves the status icon and the white background set
				// above unchanged.
				if(cItem.getStatus()!=null && !cItem.getStatus().equals("")){
					String tripStatus=cItem.getStatus().toUpperCase();
					// Status matching ignores case: "on" and "ON" both give the running icon and a
					// yellow background.
					switch (tripStatus) {
						case "ON":
							holder.tripStatus.setImageResource(R.drawable.status_running);
							holder.bg.setBackgroundResource(R.color.md_yellow_200);
							break;
						case "COMP":
							holder.tripStatus.setImageResource(R.drawable.status_completed);
							holder.bg.setBackgroundResource(R.color.md_green_200);
							break;
						default:
							// Colour idle trips by whether their start date is ahead, today or past
							try {
								String sDat=DateTimeUtils.getFormattedDate(cItem.getStartTime(), "MMM dd, yyyy hh:mm a", "yyyy-MM-dd");
								SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
								String currentDateTimeString = sdf.format(new Date());
								Date tripDate = sdf.parse(sDat);
								Date today = sdf.parse(currentDateTimeString);

								// Both dates are reduced to yyyy-MM-dd, so only the calendar day
								// is compared. Date.compareTo returns -1, 0 or 1. A trip starting
								// tomorrow gives -1 (blue), one starting today gives 0, and one
								// starting yesterday gives 1 (red).
								switch (today.compareTo(tripDate)) {
									case -1:
										holder.bg.setBackgroundResource(R.color.md_blue_200);
										break;
									case 0:
										holder.bg.setBackgroundResource(R.color.window_bg);
										break;
									case 1:
										holder.bg.setBackgroundResource(R.color.md_red_200);
										break;
								}
								holder.tripStatus.setImageResource(R.drawable.status_idle);
							} catch (ParseException e) {
								e.printStackTrace();
								holder.tripStatus.setImageResource(R.drawable.status_idle);
							}
							break;
					}
				}

				holder.addPickPoint.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Log.e(TAG,"Add Pickup point clicked");
						// The trip is looked up again at click time so that it matches the list
						// currently shown. A missing registration number is passed on as an empty
						// string.
						String sRegNo= getItem(position).getRegNo();

						((MainActivity) activity).addFragment(AddPickuppointFragment.newInstance(getItem(position).getTripName(),
								(sRegNo==null ? "":sRegNo),getItem(position).getTripId(),getItem(position).getTripStatusId(),
								dt));
					}
				});

				// The trip is stored as a tag so that the single shared listener can tell which
				// row's vehicle button was clicked.
				holder.addVehicle.setTag(R.id.tag_trip,getItem(position));
				holder.addVehicle.setOnClickListener(listner);
			}
			holder.list_route_view.setVisibility(View.VISIBLE);
			holder.list_route_view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent i = new Intent(activity, RouteActivity.class);
					i.putExtra("trip",getItem(position).getTripName());
					i.putExtra("trip_id",getItem(position).getTripId());
					i.putExtra("trip_status",getItem(position).getStatus());
					i.putExtra("did",getItem(position).getIMEI());
					i.putExtra("dname",getItem(position).getDriverName());
					i.putExtra("vno",getItem(position).getRegNo());
					i.putExtra("ts_id",getItem(position).getTripStatusId());
					// The start time is converted to the same yyyy-MM-dd form used for colouring
					// and passed to RouteActivity as the "date" extra.
					String sDat=DateTimeUtils.getFormattedDate(getItem(position).getStartTime(), "MMM dd, yyyy hh:mm a", "yyyy-MM-dd");
					i.putExtra("date",sDat);
					Log.e("Selected",""+position);
					activity.startActivity(i);
					activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				}
			});

		}

		return convertView;
	}

	@Override
	public Trip getItem(int position) {
		return items.get(position);
	}

	@Override
	public int getCount() {
		// A null list counts as empty instead of failing.
		return items == null ? 0 : items.size();
	}

	@NonNull
	@Override
	public Filter getFilter() {
		return mFilter;
	}

	private class ItemFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {

			// Matching ignores case: both the query and each trip name are lower-cased. An empty
			// query matches every trip, because every string contains "".
			String filterString = constraint.toString().toLowerCase();

			FilterResults results = new FilterResults();

			final List<Trip> list = mValues;

			int count = list.size();
			final ArrayList<Trip> nlist = new ArrayList<>(count);

			String filterableString ;

			for (int i = 0; i < count; i++) {
				filterableString = list.get(i).getTripName();
				if (filterableString.toLowerCase().contains(filterString)) {
					Log.e("filter", filterableString);
					nlist.add(list.get(i));
				}
			}

			results.values = nlist;
			results.count = nlist.size();
			Log.e("VehicleItem count",""+results.count);
			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// Replaces the displayed list with the new match list while leaving mValues untouched.
			// A later search therefore starts from the full list again.
			items = (ArrayList<Trip>) results.values;
			notifyDataSetChanged();
		}
	}
}
