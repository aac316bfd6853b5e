/*
 * Holds date pattern constants and helpers that parse and format date strings with an English
 * locale, so month and AM/PM names do not depend on the device language.
 */
package com.dravodor.friendsapp.utill;

import android.text.format.DateUtils;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateTimeUtils {
    public static final String DATE_FORMAT_1 = "MMM-dd-yy";
    public static final String TIME_FORMAT_1 = "hh:mm a";
    public static final String DATE_TIME_FORMAT_1 = "yyyy-MM-dd HH:mm:ss";
    /**
     * The z pattern letter expects a zone such as "+05:30" straight after the seconds, with no
     * space.
     */
    public static final String DATE_TIME_FORMAT_5 = "yyyy-MM-dd HH:mm:ssz"; //2015-12-31 14:50:40+05:30
    public static final String DATE_FORMAT_2 = "yyyy-MM-dd";
    public static final String DATE_TIME_FORMAT_2 = "EEE MMM dd yyyy HH:mm:ss z";
    public static final String DATE_TIME_FORMAT_3 = "yyyy-MM-dd'T'HH:mm:ss";
    public static final String DATE_FORMAT_4 = "d MMMM yyyy";
    public static final String DATE_FORMAT_5 = "dd MMM yyyy";
    public static final String DATE_FORMAT_6 = "dd MMM";
    public static final String DATE_TIME_FORMAT_4 = "MMM dd, yyyy hh:mm a";
    public static final String DATE_TIME_FORMAT_7 = "EEE MMM dd HH:mm:ss z yyyy"; //Mon Jan 11 14:28:54 GMT 2016
    /**
     * The push service stores alert dates in this day/month/year form.
     */
    public static final String DATE_FORMAT_DB = "dd/MM/yyyy";

    /**
     * Parses pastDate with the given pattern and returns Android's relative span from now, such as
     * "5 minutes ago". It returns an empty string when parsing fails.
     */
    public static String getElapsedTime(String pastDate, String formatThisDate) {

        SimpleDateFormat df = new SimpleDateFormat(formatThisDate, Locale.ENGLISH);
        try {
            Date date = df.parse(pastDate);
            long epoch = date.getTime();
            return DateUtils.getRelativeTimeSpanString(epoch).toString();

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns "" for empty input and returns the input unchanged when it does not match
     * inputFormat. For example, "14:05" with "HH:mm" and "hh:mm a" gives "02:05 PM". A null sDate
     * throws a NullPointerException at the equals call.
     */
    public static String getFormattedDate(String sDate, String inputFormat, String outPutFormat){
        if(sDate.equals("")){
            return "";
        }
        SimpleDateFormat df = new SimpleDateFormat(inputFormat, Locale.ENGLISH);
        Date date=null;
        try {
            date=df.parse(sDate);
        } catch (ParseException e) {
            Log.e("Date parse","Exception: "+e.toString());
        }
        if(date==null)
            return sDate;
        return new SimpleDateFormat(outPutFormat,Locale.ENGLISH).format(date);
    }

    /**
     * Formats the current moment in the device's default time zone.
     */
    public static String getCurrentTime(String dateTimeFormat) {
        SimpleDateFormat df = new SimpleDateFormat(dateTimeFormat, Locale.ENGLISH);
        return df.format(new Date());
    }
}
