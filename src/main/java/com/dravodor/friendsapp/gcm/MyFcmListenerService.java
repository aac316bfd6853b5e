/*
 * Turns incoming Firebase push messages into stored alerts and system notifications. When the data
 * payload has a "message" entry and the user is logged in, onMessageReceived builds a
 * NotificationItem. A JSON object with a "speed-alert" array becomes a speed alert with parsed
 * fields, and any other text becomes a trip alert that uses the raw text as its body. Each item is
 * saved through the shared DatabaseHandler and shown by sendNotification, and then an
 * INTENT_FILTER broadcast is sent. onCreate must run first, because onMessageReceived reads
 * prefManager without a null check.
 */
package com.dravodor.friendsapp.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.dravodor.friendsapp.Activity.MainActivity;
import com.dravodor.friendsapp.DataItem.NotificationItem;
import com.dravodor.friendsapp.R;
import com.dravodor.friendsapp.db.DatabaseHandler;
import com.dravodor.friendsapp.utill.AppString;
import com.dravodor.friendsapp.utill.DateTimeUtils;
import com.dravodor.friendsapp.utill.JSONStrings;
import com.dravodor.friendsapp.utill.PrefManager;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The service runs while the app is in the background too, so all work here happens without any
 * screen open.
 */
public class MyFcmListenerService extends FirebaseMessagingService {


    /**
     * Called when message is received.
     * Used to get alert from server
     * @param remoteMessage Object representing the message received from FCM.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

        // Only the data payload drives storage and notifications; a notification-only payload is
        // just logged above.
        if(remoteMessage.getData()!=null){
            String msg = remoteMessage.getData().get(JSONStrings.GCM_MESSAGE);
            // Empty or missing messages, and any message that arrives while logged out, are
            // dropped: nothing is stored, shown or broadcast.
            if(msg!=null && !msg.isEmpty() && prefManager.isLoggedIn()){
                try {

                    NotificationItem notificationItem = new NotificationItem();
                    // isSpeedAlert parses the text once to test for the key, and the next line
                    // parses it again to read it.
                    if(isSpeedAlert(msg)){
                        JSONObject jObj = new JSONObject(msg);
                        // Only the first element of the "speed-alert" array is used. A value that
                        // is not an array, or an empty array, throws, and control jumps to the
                        // outer catch, so nothing is stored or shown.
                        JSONArray jsonArray=  jObj.getJSONArray(SPPED_ALERT);
                        JSONObject subJson=jsonArray.getJSONObject(0);

                        notificationItem.setType(AppString.TITLE_SPEED_ALERTS);
                        notificationItem.setRegNo(subJson.getString("reg_no"));
                        // A missing key, a JSON null and the literal text "null" (in any case) all
                        // give an empty address.
                        if(!subJson.has("alert_loc") || subJson.isNull("alert_loc") || subJson.getString("alert_loc").equalsIgnoreCase("null"))
                            notificationItem.setAddress("");
                        else
                            notificationItem.setAddress(subJson.getString("alert_loc"));
                        notificationItem.setVehicleName(subJson.getString("veh_name"));
                        notificationItem.setSpeed(subJson.getString("speed"));
                        notificationItem.setTitle(AppString.TITLE_SPEED_ALERTS);
                        // With reg_no "AB12" and speed "80", the body becomes "AB12 - 80 Km/h".
                        notificationItem.setMessage(notificationItem.getRegNo()+" - "+notificationItem.getSpeed() +" Km/h");
                        SimpleDateFormat df = new SimpleDateFormat(DateTimeUtils.DATE_TIME_FORMAT_1, Locale.ENGLISH);
                        String tempAlertDate="";
                        String tempAlertTime="";
                        try {
                            // alert_date must match "yyyy-MM-dd HH:mm:ss". It is reformatted to
                            // "dd/MM/yyyy" and to "hh:mm a", so hour 14, minute 05 becomes "02:05
                            // PM". If parsing fails, both parts stay empty and the alert is still
                            // saved.
                            Date alertDate = df.parse(subJson.getString("alert_date"));
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(alertDate);
                            df = new SimpleDateFormat(DateTimeUtils.DATE_FORMAT_DB, Locale.ENGLISH);
                            tempAlertDate = df.format(alertDate);
                            df = new SimpleDateFormat(DateTimeUtils.TIME_FORMAT_1, Locale.ENGLISH);
                            tempAlertTime = df.format(alertDate);
                        } catch (Exception e) {
                            Log.e("Date format","Exception:"+e.toString());
                        }

                        notificationItem.setAlertDate(tempAlertDate);
                        notificationItem.setAlertTime(tempAlertTime);
                    }else {
                        // The type string matches AppString.TITLE_ARRIVAL_ALERTS, which keeps trip
                        // alerts in the same category as items typed through that constant.
                        notificationItem.setTitle("Vehicle Arrived");
                        notificationItem.setMessage(msg);
                        notificationItem.setType("Trip Alerts");
                    }
                    notificationItem.setRead(false);
                    // onCreate normally sets this already; the check re-creates the handler if it
                    // has been cleared.
                    if(databaseHandler==null){
                        databaseHandler=new DatabaseHandler(this);
                    }
                    // The item is saved before the notification is posted, so the stored list
                    // already holds it when the user taps through.
                    databaseHandler.addNotification(notificationItem);
                    // creating the notification in notification bar
                    sendNotification(notificationItem);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // notifying listeners that a new alert arrived
                Intent intent = new Intent(INTENT_FILTER);
                // This line is outside the try, so listeners are told about a new alert even when
                // parsing or saving failed.
                sendBroadcast(intent);
            }
        }
    }

    /**
     * Create and show a simple notification for the received alert.
     *
     * @param notificationItem alert to show.
     */
    private void sendNotification(NotificationItem notificationItem) {
        Intent intent = new Intent(this, MainActivity.class);

        int notify_color;
        // Speed alerts get the alert colour, and every other type gets the app colour; the check
        // compares exact text with the type set above.
        if(notificationItem.getType().equals(AppString.TITLE_SPEED_ALERTS))
            notify_color = ContextCompat.getColor(this,R.color.alert);
        else
            notify_color = ContextCompat.getColor(this,R.color.traxilla);


        // CLEAR_TOP reuses an existing MainActivity and closes the screens above it, instead of
        // stacking a second copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Request code 0 is used every time and FLAG_ONE_SHOT makes the intent usable once, so
        // only the newest notification's tap opens the app.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_directions_bus_black_24dp)
                .setContentTitle(notificationItem.getTitle())
                .setContentText(notificationItem.getMessage())
                .setColor(notify_color)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The ID is always 0, so each new alert replaces the previous one in the notification bar
        // rather than adding another entry.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    private static final String TAG = "MyFirebaseMsgService";
    /**
     * Payload key that both isSpeedAlert and the array lookup depend on; changing it changes which
     * messages count as speed alerts.
     */
    private static String SPPED_ALERT ="speed-alert";
    /**
     * Broadcast action sent after each accepted message; receivers must register for this exact
     * string.
     */
    public static final String INTENT_FILTER = "FIREBASE_INTENT_FILTER";
    /**
     * Set in onCreate and re-created on demand in onMessageReceived.
     */
    DatabaseHandler databaseHandler;
    /**
     * Only assigned in onCreate; used to check login state before any message is handled.
     */
    PrefManager prefManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // The application context is used so the preferences helper does not hold on to the
        // service itself.
        prefManager=new PrefManager(getApplicationContext());
        databaseHandler=new DatabaseHandler(this);
    }

    /*
    * check whether the given string is a JSON speed alert
    * */
    public boolean isSpeedAlert(String string) {
        // Returns true only for text that parses as a JSON object containing the "speed-alert"
        // key. Plain text, or a JSON array, makes the constructor throw and gives false.
        try {
            JSONObject json = new JSONObject(string);
            return json.has(SPPED_ALERT);
        } catch (JSONException ex) {
            return false;
        }
    }
}
