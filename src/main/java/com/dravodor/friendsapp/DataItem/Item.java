/*
 * Mutable holder for one vehicle's identity, last reported position and state. Every field is a
 * string, so position, speed and timestamp must be parsed before any numeric use, and an unset
 * field is null. address and vendorName have setters but no getters, so they cannot be read back
 * through this class.
 */
package com.dravodor.friendsapp.DataItem;

/**
 * A vehicle as the vehicle lists and the route map show it.
 */
public class Item {
    private String vehicleName;
    private String deviceId;
    private String vehicleId;
    private String vregNo;
    private String vSpeed;
    /**
     * v_status and vehicleStatus are separate fields with separate accessors; setting one leaves
     * the other unchanged.
     */
    private String v_status;
    private String vehicleStatus;
    private String lat;
    private String lang;
    /**
     * The timestamp is stored as the text received; nothing here parses or checks it.
     */
    private String lastUpdated;
    private String address;
    private String vendorName;

    public String getVehicleName() {
        return vehicleName;
    }

    public void setVehicleName(String vehicleName) {
        this.vehicleName = vehicleName;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getVehicleId() {
        return vehicleId;
    }

    public void setVehicleId(String vehicleId) {
        this.vehicleId = vehicleId;
    }

    public String getVregNo() {
        return vregNo;
    }

    public void setVregNo(String vregNo) {
        this.vregNo = vregNo;
    }

    public String getVSpeed() {
        return vSpeed;
    }

    public void setVSpeed(String vSpeed) {
        this.vSpeed = vSpeed;
    }

    public String getv_status() {
        return v_status;
    }

    public void setv_status(String v_status) {
        this.v_status = v_status;
    }

    public String getVehicleStatus() {
        return vehicleStatus;
    }

    public void setVehicleStatus(String vehicleStatus) {
        this.vehicleStatus = vehicleStatus;
    }

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(String lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setVendorName(String vendorName) {
        this.vendorName = vendorName;
    }
}
