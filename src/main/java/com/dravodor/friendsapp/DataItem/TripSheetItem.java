/*
 * Record of one unscheduled trip. All fifteen values are passed once to the constructor and only
 * read afterwards, because the class has no setters. driver and the four start and end coordinates
 * are stored but have no getters.
 */
package com.dravodor.friendsapp.DataItem;

/**
 * One trip of the unscheduled trip sheet, as the server lists it.
 */
public class TripSheetItem {
    private String name;
    private String reg_no;
    private String deviceId;
    private String driver;
    private String startTime;
    private String endTime;
    private String startLat;
    private String startLng;
    private String endLat;
    private String endLng;
    private String startLocation;
    private String endLocation;
    private String maxSpeed;
    private String totalKms;
    private String tripId;

    /**
     * The arguments are positional and all strings, so swapping two, such as startLat and
     * startLng, still compiles. The call's order must match the parameters, and nulls are stored
     * as given because no value is checked.
     */
    public TripSheetItem(String name, String reg_no, String deviceId, String driver, String startTime,
                         String endTime, String startLat, String startLng, String endLat, String endLng,
                         String startLocation, String endLocation, String maxSpeed, String totalKms,
                         String tripId) {
        this.name = name;
        this.reg_no = reg_no;
        this.deviceId = deviceId;
        this.driver = driver;
        this.startTime = startTime;
        this.endTime = endTime;
        this.startLat = startLat;
        this.startLng = startLng;
        this.endLat = endLat;
        this.endLng = endLng;
        this.startLocation = startLocation;
        this.endLocation = endLocation;
        this.maxSpeed = maxSpeed;
        this.totalKms = totalKms;
        this.tripId = tripId;
    }

    /** The vehicle's name. */
    public String getname() {
        return name;
    }

    public String getReg_no() {
        return reg_no;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getstartTime() {
        return startTime;
    }

    public String getendTime() {
        return endTime;
    }

    public String getStartLocation() {
        return startLocation;
    }

    public String getEndLocation() {
        return endLocation;
    }

    /**
     * Returns the maximum speed as the text received, unparsed.
     */
    public String getMaxSpeed() {
        return maxSpeed;
    }

    /** The distance in km, as a number in a string. */
    public String gettotalKms() {
        return totalKms;
    }

    public String getTripId() {
        return tripId;
    }
}
