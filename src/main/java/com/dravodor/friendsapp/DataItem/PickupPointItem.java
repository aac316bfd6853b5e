/*
 * Mutable holder for one pickup point: its ids, name, coordinates and time as strings, a status,
 * the consumers picked up there, and a flag for whether an alert was sent. The setter stores the
 * consumer list by reference, so later changes to the list that was passed in show through
 * getConsumerList.
 */
package com.dravodor.friendsapp.DataItem;

import java.util.ArrayList;

/**
 * A pickup (drop) point of a route, with the consumers picked up there.
 */
public class PickupPointItem {
    private String pid;
    /**
     * rid can be set but has no getter in this class.
     */
    private String rid;
    private String name;
    private String latitude;
    private String longitude;
    private String time;
    private String status;
    /**
     * This is null until setConsumerList is called, so callers must check it before iterating.
     */
    private ArrayList<ConsumerItem> consumerList;
    /**
     * It starts false; alertSent(boolean) is the method that writes it and getAlertSent reads it.
     */
    private boolean alertSent;

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public void setRid(String rid) {
        this.rid = rid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public ArrayList<ConsumerItem> getConsumerList() {
        return consumerList;
    }

    public void setConsumerList(ArrayList<ConsumerItem> consumerList) {
        this.consumerList = consumerList;
    }

    public boolean getAlertSent() {
        return alertSent;
    }

    public void alertSent(boolean alertSent) {
        this.alertSent = alertSent;
    }
}
