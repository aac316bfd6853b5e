/*
 * Stores alert notifications and a contact list in one local SQLite database, which
 * SQLiteOpenHelper creates on first use and rebuilds whenever the version number changes.
 * Notification rows are added one at a time. They are read back as a list filtered by type and
 * sorted newest first, marked read or unread, and deleted by type, by a set of ids or all at once.
 * Contact rows map to SpeedAlertItem objects, with add, single and bulk reads, update, delete,
 * count and clear. Each method gets its own database handle from the helper.
 */
package com.dravodor.friendsapp.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dravodor.friendsapp.DataItem.NotificationItem;
import com.dravodor.friendsapp.utill.DateTimeUtils;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHandler extends SQLiteOpenHelper {
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, and
     * onUpgrade discards every stored row.
     */
    private static final int DATABASE_VERSION = 2;
    private static final String DATABASE_NAME = "dbTraxilla";
    private static final String TABLE_CONTACTS = "contacts";
    private static final String TABLE_NOTIFICATION = "notification_table";
    private static final String KEY_ID = "id";
    private static final String KEY_NAME = "name";
    private static final String KEY_PH_NO = "phone_number";
    private static final String N_ID = "n_id";
    private static final String N_TYPE = "n_type";
    private static final String N_TITLE = "n_title";
    private static final String N_MSG = "n_msg";
    private static final String N_REG_NO = "n_regno";
    private static final String N_ADDRESS = "n_address";
    private static final String N_VEHICLE_NAME = "n_vehicle_name";
    private static final String N_ALERT_DATE = "n_alert_date";
    private static final String N_ALERT_TIME = "n_alert_time";
    private static final String N_STATE = "n_state";
    private static final String N_SPEED = "n_speed";
    private static final String N_TIME_STAMP = "n_timestamp";

    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Columns are created in the order id, name, phone_number. getContact and getAllContacts
        // read by position 0, 1 and 2, so they depend on this order.
        String CREATE_CONTACTS_TABLE = "CREATE TABLE " + TABLE_CONTACTS + "("
                + KEY_ID + " INTEGER PRIMARY KEY," + KEY_NAME + " TEXT,"
                + KEY_PH_NO + " TEXT" + ")";
        db.execSQL(CREATE_CONTACTS_TABLE);

        // The timestamp defaults to SQLite's local datetime text, YYYY-MM-DD HH:MM:SS. That
        // matches the input pattern getAllNotifications passes when formatting it, and text in
        // this form sorts in time order. AUTOINCREMENT keeps ids of deleted rows from being handed
        // out again.
        String CREATE_NOTIFICATION_TABLE = "CREATE TABLE " + TABLE_NOTIFICATION + "("
                + N_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + N_TYPE + " TEXT,"
                + N_TITLE + " TEXT," + N_REG_NO + " TEXT," + N_VEHICLE_NAME + " TEXT," + N_SPEED + " TEXT,"
                + N_ADDRESS + " TEXT," + N_ALERT_DATE + " TEXT," + N_ALERT_TIME + " TEXT,"
                + N_MSG + " TEXT, " + N_STATE + " INTEGER, " + N_TIME_STAMP + " DATE DEFAULT (datetime('now','localtime')));";
        db.execSQL(CREATE_NOTIFICATION_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Both tables are dropped rather than migrated, so a move from version 1 to 2 empties
        // contacts and notifications before onCreate rebuilds them empty.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONTACTS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NOTIFICATION);
        onCreate(db);
    }

    /**
     * All CRUD(Create, Read, Update, Delete) Operations
     */

    // Adding new notification
    public void addNotification(NotificationItem notificationItem) {
        // n_id and n_timestamp are not put, so SQLite assigns the id and fills in the current
        // local time.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(N_TYPE, notificationItem.getType()); // Type Name
        values.put(N_TITLE, notificationItem.getTitle()); // Title
        values.put(N_MSG, notificationItem.getMessage()); // Message
        // The read flag is stored as the integer 1 for read and 0 for unread; getAllNotifications
        // and updateNotificationStatus use the same encoding.
        if (notificationItem.isRead()) {
            values.put(N_STATE, 1); // Read State
        } else {
            values.put(N_STATE, 0);
        }

        values.put(N_REG_NO, notificationItem.getRegNo()); // Vehicle Reg No
        values.put(N_ADDRESS, notificationItem.getAddress()); // Address
        values.put(N_VEHICLE_NAME, notificationItem.getVehicleName()); // Vehicle Name
        values.put(N_ALERT_DATE, notificationItem.getAlertDate()); // Alert Date
        values.put(N_ALERT_TIME, notificationItem.getAlertTime()); // Alert Time
        values.put(N_SPEED, notificationItem.getSpeed()); // Speed

        // Inserting Row
        db.insert(TABLE_NOTIFICATION, null, values);
        db.close(); // Closing database connection
    }

    public ArrayList<NotificationItem> getAllNotifications(String notificationType) {
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = null;

        // Each column is later looked up by name with getColumnIndex, so the order in this array
        // does not affect how rows are read.
        String columns[] = new String[12];
        columns[0] = N_ID;
        columns[1] = N_TYPE;
        columns[2] = N_TITLE;
        columns[3] = N_MSG;
        columns[4] = N_STATE;
        columns[5] = N_TIME_STAMP;
        columns[6] = N_REG_NO;
        columns[7] = N_ADDRESS;
        columns[8] = N_VEHICLE_NAME;
        columns[9] = N_ALERT_DATE;
        columns[10] = N_ALERT_TIME;
        columns[11] = N_SPEED;

        // A null or empty type selects every row; any other value keeps only rows whose n_type
        // equals it exactly. Ordering on the text timestamp descending puts the newest
        // notification first.
        if (notificationType != null && !notificationType.equals("")) {
            cursor = db.query(TABLE_NOTIFICATION, columns, N_TYPE + "=?", new String[]{notificationType}, null, null, N_TIME_STAMP + " DESC");
        } else {
            cursor = db.query(TABLE_NOTIFICATION, columns, null, null, null, null, N_TIME_STAMP + " DESC");
        }

        ArrayList<NotificationItem> notificationItems = new ArrayList<>();
        if (cursor != null) {
            notificationItems.clear();
            if (cursor.moveToFirst()) {
                do {
                    NotificationItem item = new NotificationItem();
                    item.setId(cursor.getString(cursor.getColumnIndex(N_ID)));
                    item.setType(cursor.getString(cursor.getColumnIndex(N_TYPE)));
                    item.setTitle(cursor.getString(cursor.getColumnIndex(N_TITLE)));
                    item.setMessage(cursor.getString(cursor.getColumnIndex(N_MSG)));

                    // Only a stored 1 counts as read; every other value maps to unread.
                    int sView = cursor.getInt(cursor.getColumnIndex(N_STATE));
                    if (sView == 1) {
                        item.setRead(true);
                    } else {
                        item.setRead(false);
                    }

                    // The same stored timestamp is formatted twice through DateTimeUtils, once
                    // with the pattern "dd MMM yyyy" for the date and once with "hh:mm a" for a
                    // 12-hour time.
                    String timeString = cursor.getString(cursor.getColumnIndex(N_TIME_STAMP));
                    item.setNotificationDate(DateTimeUtils.getFormattedDate(timeString, "yyyy-MM-dd HH:mm:ss", "dd MMM yyyy"));
                    item.setNotificationTime(DateTimeUtils.getFormattedDate(timeString, "yyyy-MM-dd HH:mm:ss", "hh:mm a"));

                    item.setRegNo(cursor.getString(cursor.getColumnIndex(N_REG_NO)));
                    item.setAddress(cursor.getString(cursor.getColumnIndex(N_ADDRESS)));
                    item.setVehicleName(cursor.getString(cursor.getColumnIndex(N_VEHICLE_NAME)));
                    item.setAlertDate(cursor.getString(cursor.getColumnIndex(N_ALERT_DATE)));
                    item.setAlertTime(cursor.getString(cursor.getColumnIndex(N_ALERT_TIME)));
                    item.setSpeed(cursor.getString(cursor.getColumnIndex(N_SPEED)));

                    notificationItems.add(item);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        db.close();
        return notificationItems;
    }

    /**
     * Follows the same rule as getAllNotifications: a null or empty type deletes every
     * notification. The result is true only when at least one row was removed.
     */
    public boolean deleteNotification(String notificationType) {
        Log.e("Delete notification", "Type - " + notificationType);
        SQLiteDatabase db = this.getWritableDatabase();
        int count = 0;

        if (notificationType != null && !notificationType.equals("")) {
            count = db.delete(TABLE_NOTIFICATION, N_TYPE + "=?", new String[]{notificationType});
        } else {
            count = db.delete(TABLE_NOTIFICATION, null, null);
        }

        db.close();
        return count > 0;
    }

    public boolean deleteNotification(ArrayList<NotificationItem> selectedItems) {
        int count = 0;
        String ids = "";
        SQLiteDatabase db = this.getWritableDatabase();

        // Joins the ids with commas, using i to skip the comma after the last one. For ids "3",
        // "7", "9" this gives "3,7,9" and the clause n_id in (3,7,9). An empty list leaves ids as
        // "", so nothing is deleted and false is returned.
        int i=0;
        for (NotificationItem item : selectedItems) {
            ids = ids + "" + item.getId() + ((i == selectedItems.size() - 1) ? "" : ",");
            i++;
        }

        if (selectedItems != null && !ids.equals("")) {
            // A failing delete is logged and count stays 0, so the method returns false instead of
            // throwing.
            try {
                count = db.delete(TABLE_NOTIFICATION, N_ID + " in (" + ids + ")", null);
            } catch (Exception e) {
                Log.e("DB Delete", "Error - " + e.toString());
            }
            Log.e("ids", "" + ids);
        }

        db.close();

        if (count > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the number of rows changed: 1 when a notification has this id, and 0 when none does.
     */
    public int updateNotificationStatus(NotificationItem notificationItem, boolean isRead) {
        SQLiteDatabase db = this.getWritableDatabase();
        int count = 0;

        ContentValues values = new ContentValues();
        if (isRead) {
            values.put(N_STATE, 1);
        } else {
            values.put(N_STATE, 0);
        }

        // updating row
        count = db.update(TABLE_NOTIFICATION, values, N_ID + " = ?",
                new String[]{String.valueOf(notificationItem.getId())});
        return count;
    }

    /**
     * Removes every notification regardless of type. deleteNotification with a null type does the
     * same but also reports whether any row existed.
     */
    public void clearNotification() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_NOTIFICATION, null, null);
    }

    // Adding new contact
    public void addContact(SpeedAlertItem contact) {
        // The id is left out, so the INTEGER PRIMARY KEY column is assigned by SQLite.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_NAME, contact.getName()); // Contact Name
        values.put(KEY_PH_NO, contact.getPhoneNumber()); // Contact Phone

        // Inserting Row
        db.insert(TABLE_CONTACTS, null, values);
        db.close(); // Closing database connection
    }

    // Getting single contact
    SpeedAlertItem getContact(int id) {
        SQLiteDatabase db = this.getReadableDatabase();

        // At most one row can match because id is the primary key. Column 0 is parsed from text
        // back into an int for the item.
        Cursor cursor = db.query(TABLE_CONTACTS, new String[]{KEY_ID,
                        KEY_NAME, KEY_PH_NO}, KEY_ID + "=?",
                new String[]{String.valueOf(id)}, null, null, null, null);
        SpeedAlertItem contact = null;
        if (cursor != null && cursor.moveToFirst())
            contact = new SpeedAlertItem(Integer.parseInt(cursor.getString(0)),
                cursor.getString(1), cursor.getString(2));
        if (cursor != null)
            cursor.close();
        // return contact, or null when no row has this id
        return contact;
    }

    // Getting All Contacts
    public List<SpeedAlertItem> getAllContacts() {
        List<SpeedAlertItem> contactList = new ArrayList<SpeedAlertItem>();
        // Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_CONTACTS;

        // Every row of the table is read. An empty table skips the loop and yields an empty list.
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                SpeedAlertItem contact = new SpeedAlertItem();
                contact.setID(Integer.parseInt(cursor.getString(0)));
                contact.setName(cursor.getString(1));
                contact.setPhoneNumber(cursor.getString(2));
                // Adding contact to list
                contactList.add(contact);
            } while (cursor.moveToNext());
        }
        cursor.close();

        // return contact list
        return contactList;
    }

    // Updating single contact
    public int updateContact(SpeedAlertItem contact) {
        // Returns the number of rows updated, which is 0 when no contact has the item's id.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_NAME, contact.getName());
        values.put(KEY_PH_NO, contact.getPhoneNumber());

        // updating row
        return db.update(TABLE_CONTACTS, values, KEY_ID + " = ?",
                new String[]{String.valueOf(contact.getID())});
    }

    // Deleting single contact
    public void deleteContact(SpeedAlertItem contact) {
        // Deletes by the item's id. If no row has that id, nothing changes and no error is raised.
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_CONTACTS, KEY_ID + " = ?",
                new String[]{String.valueOf(contact.getID())});
        db.close();
    }

    // Getting contacts Count
    public int getContactsCount() {
        // Counts by loading every row.
        String countQuery = "SELECT  * FROM " + TABLE_CONTACTS;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        // getCount on the full SELECT gives the number of contact rows, 0 for an empty table.
        int count = cursor.getCount();
        cursor.close();

        // return count
        return count;
    }

    /**
     * Clears only the contacts table and leaves notifications untouched. It returns true without
     * checking how many rows were removed.
     */
    public boolean clearAll() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_CONTACTS, null, null);
        return true;
    }
}
