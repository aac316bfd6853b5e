/*
 * Mutable holder for one notification as it moves between the local database and the list. General
 * fields (id, type, title, message, read flag, date and time) sit beside alert fields
 * (registration, address, vehicle name, alert date and time, speed) in one flat class. Any field
 * not set for a given notification stays null. nColor is a plain int, so an item never given a
 * value reads 0.
 */
package com.dravodor.friendsapp.DataItem;

/**
 * A notification (trip or speed alert) as stored in the local database and listed by date.
 */
public class NotificationItem {
    private String id;
    private String type;
    private String title;
    private String message;
    /**
     * This starts false, so a newly built item counts as unread until setRead(true) is called.
     */
    private boolean read;
    /**
     * Date and time are kept as two separate strings rather than a timestamp, so nothing here
     * validates or orders them.
     */
    private String notificationDate;
    private String notificationTime;
    private String regNo;
    private String address;
    private String vehicleName;
    /**
     * alertDate and alertTime are separate from notificationDate and notificationTime, and each
     * pair is set and read on its own.
     */
    private String alertDate;
    private String alertTime;
    private String speed;
    /**
     * Unlike the string fields this can never be null; it holds 0 until setnColor is called.
     */
    private int nColor;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public String getNotificationDate() {
        return notificationDate;
    }

    public void setNotificationDate(String notificationDate) {
        this.notificationDate = notificationDate;
    }

    public String getNotificationTime() {
        return notificationTime;
    }

    public void setNotificationTime(String notificationTime) {
        this.notificationTime = notificationTime;
    }

    public String getRegNo() {
        return regNo;
    }

    public void setRegNo(String regNo) {
        this.regNo = regNo;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getVehicleName() {
        return vehicleName;
    }

    public void setVehicleName(String vehicleName) {
        this.vehicleName = vehicleName;
    }

    public String getAlertDate() {
        return alertDate;
    }

    public void setAlertDate(String alertDate) {
        this.alertDate = alertDate;
    }

    public String getAlertTime() {
        return alertTime;
    }

    public void setAlertTime(String alertTime) {
        this.alertTime = alertTime;
    }

    public String getSpeed() {
        return speed;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public int getnColor() {
        return nColor;
    }

    public void setnColor(int nColor) {
        this.nColor = nColor;
    }
}
