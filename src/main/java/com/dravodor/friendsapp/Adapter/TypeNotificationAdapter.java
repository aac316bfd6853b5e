/*
 * Shows notifications in a sectioned list, with one section per notification date and a header
 * giving that date relative to today, and lets the user search and clear them. appendSection turns
 * a flat list into sections. It runs once from the constructor and again each time ItemFilter
 * publishes a result, while actualList stays the unfiltered source for every search. Each item is
 * drawn with either the speed-alert layout or the arrival layout, chosen by its type string. Each
 * header has a button that, after the user confirms, deletes that section's notifications through
 * DatabaseHandler and removes them from both the sections and actualList.
 */
package com.dravodor.friendsapp.Adapter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dravodor.friendsapp.DataItem.NotificationItem;
import com.dravodor.friendsapp.R;
import com.dravodor.friendsapp.db.DatabaseHandler;
import com.dravodor.friendsapp.helper.RoundedImageView;
import com.dravodor.friendsapp.utill.SectioningAdapter.SectioningAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class TypeNotificationAdapter extends SectioningAdapter implements Filterable {
    private static final boolean USE_DEBUG_APPEARANCE = false;

    private static final String TAG = TypeNotificationAdapter.class.getSimpleName();
    /**
     * View type numbers shared by getSectionItemUserType and onCreateItemViewHolder; the two must
     * stay in agreement.
     */
    private static final int TYPE_SPEED_ALERT = 2;
    private static final int TYPE_ARRIVAL = 1;
    /**
     * Sections currently displayed. appendSection replaces the whole list on every rebuild, and
     * clearing a header removes one entry.
     */
    private ArrayList<Section> sections = new ArrayList<>();
    private Context ctx;
    /**
     * Keeps the most recently shown confirmation dialog so that its "No" button can dismiss it.
     */
    private AlertDialog alertDialog;
    /**
     * The unfiltered source list. Every filter pass starts from it, section rebuilding never
     * changes it, and clearing a section removes that section's items from it.
     */
    private ArrayList<NotificationItem> actualList;
    /**
     * When this equals "Speed Alerts", every item gets the fixed alert colour; any other value
     * gives random colours.
     */
    private String ntype;

    private ItemFilter filter = new ItemFilter();
    public TypeNotificationAdapter(Context context, ArrayList<NotificationItem> NotificationList, String nType) {
        ntype=nType;
        ctx = context;
        actualList=NotificationList;
        // Builds the first set of sections from the full list, so the list is grouped before any
        // search runs.
        appendSection(NotificationList);
    }

    private class Section {
        String header;
        ArrayList<NotificationItem> items = new ArrayList<>();
    }
    // Groups the notifications into one section per notification date
    private void appendSection(ArrayList<NotificationItem> NotificationList) {
        // Distinct dates in the order they first appear. For dates A, B, A the sections are A then
        // B, and each section keeps its items in list order.
        ArrayList<String> notificationDate = new ArrayList<>();
        sections = new ArrayList<>();
        if(ntype!=null && ntype.equals("Speed Alerts")){
            for(NotificationItem ni: NotificationList){
                if(!notificationDate.contains(ni.getNotificationDate())) {
                    notificationDate.add(ni.getNotificationDate());
                }
            }
            for(int i=0;i<notificationDate.size();i++) {
                Section section = new Section();
                section.header = getRelativeDay(notificationDate.get(i));
                for (NotificationItem ni : NotificationList) {
                    // This runs on every pass over the list, once per distinct date, so each
                    // item's colour is set again on each pass. All of these writes store the same
                    // alert colour.
                    ni.setnColor(ContextCompat.getColor(ctx, R.color.alert));
                    if (ni.getNotificationDate().equals(notificationDate.get(i))) {
                        section.items.add(ni);
                    }
                }
                sections.add(section);
            }
        }else{
            for(NotificationItem ni: NotificationList){
                if(!notificationDate.contains(ni.getNotificationDate())) {
                    notificationDate.add(ni.getNotificationDate());
                }
            }
            for(int i=0;i<notificationDate.size();i++) {
                Section section = new Section();
                section.header = getRelativeDay(notificationDate.get(i));
                for (NotificationItem ni : NotificationList) {
                    // A new random opaque colour is drawn on every pass and every rebuild. An
                    // item's final colour comes from the last date pass, so colours change after
                    // each search.
                    Random r=new Random();
                    ni.setnColor(Color.argb(255, r.nextInt(256), r.nextInt(256), r.nextInt(256)));
                    if (ni.getNotificationDate().equals(notificationDate.get(i))) {
                        section.items.add(ni);
                    }
                }
                sections.add(section);
            }
        }
    }

    /**
     * Parses a "dd MMM yyyy" date and returns it as a day-level phrase relative to now. If parsing
     * fails, desiredDate keeps the current time and the header describes today.
     */
    private String getRelativeDay(String sDate){
        SimpleDateFormat df = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
        Date desiredDate = new Date();
        try {
            desiredDate = df.parse(sDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return DateUtils.getRelativeTimeSpanString(desiredDate.getTime(),System.currentTimeMillis(),DateUtils.DAY_IN_MILLIS).toString();
    }

    @Override
    public int getSectionItemUserType(int sectionIndex, int itemIndex) {
        // "Speed Alerts" selects the speed layout; "Trip Alerts" and any other type fall back to
        // the arrival layout.
        switch (sections.get(sectionIndex).items.get(itemIndex).getType()) {
            case "Trip Alerts":
                return TYPE_ARRIVAL;
            case "Speed Alerts":
                return TYPE_SPEED_ALERT;
            default:
                return TYPE_ARRIVAL;
        }
    }

    @Override
    public int getNumberOfSections() {
        return sections.size();
    }

    @Override
    public int getNumberOfItemsInSection(int sectionIndex) {
        // Returns 0 when there are no sections at all, for example after a search matched nothing.
        return sections.size() > 0 ? sections.get(sectionIndex).items.size() : 0;
    }

    @Override
    public boolean doesSectionHaveHeader(int sectionIndex) {
        // A section gets a header view only when its relative-day text is non-empty.
        return !TextUtils.isEmpty(sections.get(sectionIndex).header);
    }

    @Override
    public boolean doesSectionHaveFooter(int sectionIndex) {
        return false;
    }

    @Override
    public SectioningAdapter.ItemViewHolder onCreateItemViewHolder(ViewGroup parent, int itemUserType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v;
        switch (itemUserType){
            case TYPE_ARRIVAL:
                v = inflater.inflate(R.layout.list_item_arrival_notification, parent, false);
                return new AAViewHolder(v);
            case TYPE_SPEED_ALERT:
                v = inflater.inflate(R.layout.list_item_speed_notification, parent, false);
                return new SAViewHolder(v);
            default:
                v = inflater.inflate(R.layout.list_item_arrival_notification, parent, false);
                return new AAViewHolder(v);
        }
    }

    @Override
    public HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent, int headerUserType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.notification_item_header, parent, false);
        return new HeaderViewHolder(v);
    }

    @Override
    public SectioningAdapter.GhostHeaderViewHolder onCreateGhostHeaderViewHolder(ViewGroup parent) {
        // The ghost header is a blank full-width view; onBindGhostHeaderViewHolder puts nothing
        // into it.
        View v = new View(parent.getContext());
        v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new SectioningAdapter.GhostHeaderViewHolder(v);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindItemViewHolder(SectioningAdapter.ItemViewHolder viewHolder, final int sectionIndex, int itemIndex, int itemUserType) {
        NotificationItem notification= sections.get(sectionIndex).items.get(itemIndex);
        // The layout is chosen again from the item's type, which matches the choice
        // onCreateItemViewHolder made for this holder.
        if(getSectionItemUserType(sectionIndex, itemIndex)==TYPE_SPEED_ALERT){
            final SAViewHolder speedAlert = (SAViewHolder) viewHolder;
            speedAlert.timeText.setText(notification.getNotificationTime());
            speedAlert.regNoText.setText(notification.getRegNo()+" / "+ notification.getVehicleName());
            speedAlert.speedText.setText(notification.getSpeed()+" km/h");
            // The address line is hidden when it is empty, so a recycled row does not keep a
            // previous item's address visible.
            if(!notification.getAddress().equals("")) {
                speedAlert.addressText.setVisibility(View.VISIBLE);
                speedAlert.addressText.setText(notification.getAddress());
            }else{
                speedAlert.addressText.setVisibility(View.GONE);
            }
            speedAlert.nImage.setBackgroundResource(R.drawable.circle_bg);
        }else {
            // mutate() gives this row its own drawable state, so tinting it does not recolour the
            // circle in other rows that use the same resource.
            Drawable shape = ContextCompat.getDrawable(ctx, R.drawable.circle_bg).mutate();
            DrawableCompat.setTint(shape, notification.getnColor());
            AAViewHolder arrivalAlert = (AAViewHolder) viewHolder;
            arrivalAlert.timeText.setText(notification.getNotificationTime());
            arrivalAlert.contentText.setText(notification.getMessage());
            DrawableCompat.setTint(shape, notification.getnColor());
            // View.setBackground needs API 16. Older devices get the untinted circle resource
            // instead.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                arrivalAlert.nImage.setBackground(shape);
            } else {
                arrivalAlert.nImage.setBackgroundResource(R.drawable.circle_bg);
            }
        }

    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    private class ItemFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            // Lower-casing both sides makes the match ignore case. Because the search always
            // starts from actualList, a narrower query never depends on the previous result.
            String filterString = constraint.toString().toLowerCase();

            FilterResults results = new FilterResults();

            final List<NotificationItem> list = actualList;

            int count = list.size();
            final ArrayList<NotificationItem> nlist = new ArrayList<>(count);

            for (int i = 0; i < count; i++) {
                // An empty constraint matches every item, so clearing the search restores the
                // full list. Any one non-null field containing the text is enough for a match.
                if(filterString.length()>0) {
                    if ((list.get(i).getMessage() != null && list.get(i).getMessage().toLowerCase().contains(filterString)) ||
                            (list.get(i).getRegNo() != null && list.get(i).getRegNo().toLowerCase().contains(filterString)) ||
                            (list.get(i).getAddress() != null && list.get(i).getAddress().toLowerCase().contains(filterString)) ||
                            (list.get(i).getSpeed() != null && list.get(i).getSpeed().toLowerCase().contains(filterString))) {
                        nlist.add(list.get(i));
                    }
                } else {
                    nlist.add(list.get(i));
                }
            }

            results.values = nlist;
            results.count = nlist.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The matches are regrouped into date sections and the whole adapter is refreshed.
            // actualList keeps every item, so clearing the query restores everything.
            appendSection((ArrayList<NotificationItem>) results.values);
            notifyAllSectionsDataSetChanged();
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindGhostHeaderViewHolder(SectioningAdapter.GhostHeaderViewHolder viewHolder, int sectionIndex) {
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindHeaderViewHolder(SectioningAdapter.HeaderViewHolder viewHolder, final int sectionIndex, int headerUserType) {
        Section section = sections.get(sectionIndex);
        HeaderViewHolder headerViewHolder = (HeaderViewHolder) viewHolder;
        headerViewHolder.textView.setText(section.header);
        // The section index is also stored on the button, and the click handler ignores a view
        // that has no tag.
        headerViewHolder.collapseButton.setTag(sectionIndex);
        headerViewHolder.collapseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirmation dialog is built from ctx, so the adapter's context must be able
                // to show dialogs.
                if(v==null || v.getTag()==null) return;

                AlertDialog.Builder builder=new AlertDialog.Builder(ctx);
                builder.setMessage("Are you sure you want clear alerts?");
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        DatabaseHandler dbh=new DatabaseHandler(ctx);
                        // The section is removed from the display, and its items from actualList,
                        // only after the database reports success, so a later filter cannot bring
                        // them back.
                        boolean isDeleted= dbh.deleteNotification(sections.get(sectionIndex).items);
                        if(isDeleted) {
                            // The listener uses the sectionIndex captured when the header was
                            // bound, so it acts on the section that was at that position at bind
                            // time.
                            actualList.removeAll(sections.get(sectionIndex).items);
                            sections.remove(sectionIndex);
                            notifyAllSectionsDataSetChanged();
                        }else{
                            Log.e(TAG,"Error from database");
                        }
                    }
                });
                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();
                    }
                });
                alertDialog = builder.create();
                alertDialog.show();
            }
        });

    }

    /**
     * Returns a string of n spaces. When n is zero or negative the loop does not run and the
     * result is empty.
     */
    private String pad(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; ++i) {
            sb.append(' ');
        }
        return sb.toString();
    }

    /**
     * Holder for the arrival layout: time, message text, and the round image whose background is
     * tinted with the item's colour.
     */
    public class AAViewHolder extends SectioningAdapter.ItemViewHolder {
        TextView timeText;
        TextView contentText;
        RoundedImageView nImage;

        AAViewHolder(View view){
            super(view);
            timeText = (TextView) view.findViewById(R.id.notification_time);
            contentText = (TextView) view.findViewById(R.id.notification_content);
            nImage = (RoundedImageView) view.findViewById(R.id.notification_image);
        }
    }

    /**
     * Holder for the speed-alert layout: time, registration number and vehicle name, speed in
     * km/h, optional address, and the round image.
     */
    public class SAViewHolder extends SectioningAdapter.ItemViewHolder {
        TextView timeText;
        TextView regNoText;
        TextView speedText;
        TextView addressText;
        RoundedImageView nImage;

        SAViewHolder(View view){
            super(view);
            timeText = (TextView) view.findViewById(R.id.notification_time);
            nImage = (RoundedImageView) view.findViewById(R.id.notification_image);
            regNoText = (TextView) view.findViewById(R.id.reg_no);
            speedText = (TextView) view.findViewById(R.id.speed);
            addressText = (TextView) view.findViewById(R.id.address);
        }
    }

    /**
     * Header row holding the relative-day text and the button that clears the section. The clear
     * action is attached in onBindHeaderViewHolder, not in this class's onClick.
     */
    private class HeaderViewHolder extends SectioningAdapter.HeaderViewHolder implements View.OnClickListener {
        TextView textView;
        ImageButton collapseButton;

        HeaderViewHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView.findViewById(R.id.header_text);
            collapseButton = (ImageButton) itemView.findViewById(R.id.collapseButton);

        }

        @Override
        public void onClick(View v) {

        }
    }

}
