/*
 * Mutable holder for one trip: its ids and status, start time, vehicle (registration, IMEI, name,
 * id), driver and route. Every field is a string and starts null. driverId, vName, vid, routeId
 * and routeName have setters but no getters, so they can be written but not read back through this
 * class.
 */
package com.dravodor.friendsapp.DataItem;

/**
 * A trip of the trip master and of the scheduled trip sheet.
 */
public class Trip {
    private String tripId;
    private String tripName;
    /**
     * tripStatusId and status are separate fields; setting one does not change the other.
     */
    private String tripStatusId;
    /**
     * The start time is kept as the text received, unparsed, so any comparison of times must parse
     * it first.
     */
    private String startTime;
    private String regNo;
    private String status;
    private String driverId;
    private String driverName;
    private String IMEI;
    private String vName;
    private String vid;
    private String routeId;
    private String routeName;

    public String getTripId() {
        return tripId;
    }

    public void setTripId(String tripId) {
        this.tripId = tripId;
    }

    public String getTripName() {
        return tripName;
    }

    public void setTripName(String tripName) {
        this.tripName = tripName;
    }

    public String getTripStatusId() {
        return tripStatusId;
    }

    public void setTripStatusId(String tripStatusId) {
        this.tripStatusId = tripStatusId;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getRegNo() {
        return regNo;
    }

    public void setRegNo(String regNo) {
        this.regNo = regNo;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setDriverId(String driverId) {
        this.driverId = driverId;
    }

    public String getDriverName() {
        return driverName;
    }

    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }

    public String getIMEI() {
        return IMEI;
    }

    public void setIMEI(String IMEI) {
        this.IMEI = IMEI;
    }

    public void setvName(String vName) {
        this.vName = vName;
    }

    public void setVid(String vid) {
        this.vid = vid;
    }

    public void setRouteId(String routeId) {
        this.routeId = routeId;
    }

    public void setRouteName(String routeName) {
        this.routeName = routeName;
    }
}
