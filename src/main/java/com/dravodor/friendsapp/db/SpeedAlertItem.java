/*
 * A mutable holder of an id, a name and a phone number, filled through the three-argument
 * constructor or the setters; no value is checked.
 */
package com.dravodor.friendsapp.db;

/**
 * A row of the contacts table: a name and phone number under a numeric id.
 */
public class SpeedAlertItem {
    private int id;
    private String name;
    private String phoneNumber;

    /**
     * Leaves id at 0 and both strings null until the setters run.
     */
    public SpeedAlertItem() {
    }

    public SpeedAlertItem(int id, String name, String phoneNumber) {
        this.id = id;
        this.name = name;
        this.phoneNumber = phoneNumber;
    }

    public int getID() {
        return id;
    }

    public void setID(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
