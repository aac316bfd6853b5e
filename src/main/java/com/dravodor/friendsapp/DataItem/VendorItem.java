/*
 * Mutable holder for one vendor: id, name, contact name, contact phone and encVendorID, all
 * strings that stay null until set. encVendorID has a setter but no getter, so it cannot be read
 * back through this class.
 */
package com.dravodor.friendsapp.DataItem;

/**
 * A vendor and its contact.
 */
public class VendorItem {
    private String vid;
    private String vName;
    private String cName;
    private String vPhNo;
    private String encVendorID;

    public String getVid() {
        return vid;
    }

    public void setVid(String vid) {
        this.vid = vid;
    }

    public String getVName() {
        return vName;
    }

    public void setVName(String vName) {
        this.vName = vName;
    }

    public String getCName() {
        return cName;
    }

    public void setCName(String cName) {
        this.cName = cName;
    }

    public String getVPhNo() {
        return vPhNo;
    }

    public void setVPhNo(String vPhNo) {
        this.vPhNo = vPhNo;
    }

    public void setEncVendorID(String encVendorID) {
        this.encVendorID = encVendorID;
    }
}
