/*
 * Drives an expandable list whose groups are pickup points and whose children are the consumers at
 * each point, both read from ppList by position. Child rows show a one-based number, the name and
 * the mobile number. Group rows show the name, the time and a number, plus three buttons (update
 * point, add consumer, send notification) that all call the one listener given at construction,
 * each button tagged with its group position. Which buttons show or work depends on the trip
 * status, whether the trip is today, the point's status and the second character of access strings
 * read from PrefManager.
 */
package com.dravodor.friendsapp.Adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dravodor.friendsapp.DataItem.ConsumerItem;
import com.dravodor.friendsapp.DataItem.PickupPointItem;
import com.dravodor.friendsapp.R;
import com.dravodor.friendsapp.utill.PrefManager;

import java.util.ArrayList;

public class ExpandablePickupPointAdapter extends BaseExpandableListAdapter {
	
	/**
	 * One listener handles all three group-row buttons; it can tell them apart by view and read
	 * the group position from the Integer tag.
	 */
	private View.OnClickListener listner;
	private Context ctx;
	private ArrayList<PickupPointItem> ppList;
	private String tripStatus;
	private boolean isToday;
	private PrefManager pref;
	
	public ExpandablePickupPointAdapter(Context ctx,boolean isToday,String tripStatus, ArrayList<PickupPointItem> ppList, View.OnClickListener listner) {
		this.ctx = ctx;
		this.isToday = isToday;
		this.ppList = ppList;
		this.listner = listner;
		this.tripStatus = tripStatus;

		pref = new PrefManager(ctx);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// The child position indexes into the consumer list of the pickup point at groupPosition.
		return ppList.get(groupPosition).getConsumerList().get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ConsumerItem item = (ConsumerItem) getChild(groupPosition, childPosition);
		if(convertView == null){
			LayoutInflater inflater = (LayoutInflater) ctx.getSystemService
		      (Context.LAYOUT_INFLATER_SERVICE);
		    convertView = inflater.inflate(R.layout.list_item_consumer_in_pickuppoint, null);	
		}
		TextView sNo = (TextView)convertView.findViewById(R.id.s_no);
		TextView name = (TextView)convertView.findViewById(R.id.c_name);
		TextView mobile = (TextView)convertView.findViewById(R.id.c_mobile);

		// Children are numbered from 1 within their own pickup point.
		sNo.setText(String.valueOf(childPosition+1));
		name.setText(item.getName());
		// A missing or empty mobile number is shown as "-".
		mobile.setText( item.getMobile() != null && !item.getMobile().equals("")?item.getMobile():"-");
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		ArrayList<ConsumerItem> list =  ppList.get(groupPosition).getConsumerList();
		// A pickup point whose consumer list is null has no children instead of failing.
		return list==null?0:list.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return ppList.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return ppList.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		PickupPointItem group = (PickupPointItem) getGroup(groupPosition);

		GroupViewHolder viewHolder;

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) ctx.getSystemService
					(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.pickuppoint_list_row, null);
			viewHolder = new GroupViewHolder();
			convertView.setTag(viewHolder);

		} else {

			viewHolder = (GroupViewHolder) convertView.getTag();
		}

		if (null == ppList) {
			return convertView;
		}
		int posOne = groupPosition + 1;
		if (posOne > ppList.size())
			return convertView;


		viewHolder.p_p_name = (TextView)convertView.findViewById(R.id.p_pointName);
		viewHolder.p_time =(TextView)convertView.findViewById(R.id.p_time);
		viewHolder.p_PointUpdate =(ImageButton)convertView.findViewById(R.id.p_PointUpdate);
		viewHolder.addConsumer =(ImageButton)convertView.findViewById(R.id.add_consumer);
		viewHolder.sendNotification = (ImageButton)convertView.findViewById(R.id.send_notification);
		viewHolder.p_sno =(TextView)convertView.findViewById(R.id.p_sno);

		// The group position is stored as each button's tag so the shared listener knows which
		// pickup point was tapped.
		viewHolder.p_PointUpdate.setTag(groupPosition);
		viewHolder.addConsumer.setTag(groupPosition);
		viewHolder.sendNotification.setTag(groupPosition);
		// Non-focusable buttons leave the row itself clickable, so tapping outside the buttons
		// still expands or collapses the group.
		viewHolder.p_PointUpdate.setFocusable(false);
		viewHolder.addConsumer.setFocusable(false);
		viewHolder.sendNotification.setFocusable(false);

		// Sending notifications is only available while the trip is running (status "ON"), compared
		// ignoring case. Otherwise the button is disabled and dimmed to half opacity.
		if(tripStatus.equalsIgnoreCase("ON")){
			viewHolder.sendNotification.setEnabled(true);
			viewHolder.sendNotification.setAlpha(1.0f);
		}else {
			viewHolder.sendNotification.setEnabled(false);
			viewHolder.sendNotification.setAlpha(0.5f);
		}

		// Status "R" in any case tints the notification icon with the accent color; any other
		// status uses bg_view_otp.
		if(group.getStatus().equalsIgnoreCase("R"))
			viewHolder.sendNotification.setColorFilter(ContextCompat.getColor(ctx,R.color.accent));
		else
			viewHolder.sendNotification.setColorFilter(ContextCompat.getColor(ctx, R.color.bg_view_otp));

		// Access is granted when the second character of the stored string is '1': "0100" keeps
		// the button, "0000" hides it. This step only hides; the isToday block below decides
		// visibility again.
		if(!("" + pref.getFunctionalAccess().get("consumer_function").charAt(1)).contains("1"))
			viewHolder.addConsumer.setVisibility(View.GONE);
		if(!("" + pref.getFunctionalAccess().get("pickup_function").charAt(1)).contains("1"))
			viewHolder.p_PointUpdate.setVisibility(View.GONE);

			if (viewHolder.p_p_name != null && null != group.getName() && !group.getName().equals("null")) {
				viewHolder.p_p_name.setText(Html.fromHtml(group.getName()));
			}
			if(viewHolder.p_time != null && null != group.getTime() && !group.getTime().equals("null")){
				viewHolder.p_time.setText(Html.fromHtml(group.getTime()));
			}
			if (viewHolder.p_sno != null)
				viewHolder.p_sno.setText(String.valueOf(posOne));

			// Listeners are attached on every bind, including to buttons that are hidden or
			// disabled.
			viewHolder.p_PointUpdate.setOnClickListener(listner);
			viewHolder.addConsumer.setOnClickListener(listner);
			viewHolder.sendNotification.setOnClickListener(listner);
			// On today's or a later trip each button shows only when its access check allows it.
			if (isToday){
				// Visibility is set both ways here because a recycled row may still carry GONE
				// from an earlier bind.
				viewHolder.p_PointUpdate.setVisibility(("" + pref.getFunctionalAccess().get("pickup_function").charAt(1)).contains("1") ? View.VISIBLE : View.GONE);
				viewHolder.addConsumer.setVisibility(("" + pref.getFunctionalAccess().get("consumer_function").charAt(1)).contains("1") ? View.VISIBLE : View.GONE);

			}else {
				// Outside today's trip the update and add-consumer buttons are hidden whatever the
				// access; the notification button is left as set above.
				viewHolder.p_PointUpdate.setVisibility(View.GONE);
				viewHolder.addConsumer.setVisibility(View.GONE);

			}

		return convertView;
	}

	public class GroupViewHolder{
		TextView p_p_name,p_sno,p_time;
		ImageButton p_PointUpdate,addConsumer,sendNotification;

	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	/**
	 * Each group position is its own view type, so a recycled group row is only reused at the same
	 * position.
	 */
	public int getGroupType(int groupPosition) {
		return groupPosition;
	}

	public int getGroupTypeCount() {
		// The type count has to cover every value getGroupType returns, here 0 up to the group
		// count minus one.
		return getGroupCount();
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public void onGroupExpanded(int groupPosition) {
		super.onGroupExpanded(groupPosition);
	}

	@Override
	public void onGroupCollapsed(int groupPosition) {
		super.onGroupCollapsed(groupPosition);
	}
}
