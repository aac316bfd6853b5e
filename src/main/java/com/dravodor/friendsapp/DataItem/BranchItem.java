/*
 * Plain holder for one branch that also carries a trip's id and name and that trip's drop points
 * as raw JSON. Every field starts null and is set through its setter. The drop points stay a
 * JSONArray, so readers parse each element themselves.
 */
package com.dravodor.friendsapp.DataItem;

import org.json.JSONArray;

/**
 * A branch; the same item also carries a trip (route) and its drop points.
 */
public class BranchItem {
    private String branchId;
    private String branchName;
    private String tripId;
    private String tripName;
    /**
     * The setter stores this reference rather than copying the array, so changes made through
     * getDropPointArray affect this item.
     */
    private JSONArray dropPointArray;

    public String getBranchId() {
        return branchId;
    }

    public void setBranchId(String branchId) {
        this.branchId = branchId;
    }

    public String getBranchName() {
        return branchName;
    }

    public void setBranchName(String branchName) {
        this.branchName = branchName;
    }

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

    public JSONArray getDropPointArray() {
        return dropPointArray;
    }

    public void setDropPointArray(JSONArray dropPointArray) {
        this.dropPointArray = dropPointArray;
    }
}
