package com.dravodor.friendsapp.DataItem;

import java.util.ArrayList;

/**
 * A staff member with the routes assigned to them.
 */
public class StaffItem {
    private String cid;
    private String sid;
    private String name;
    private String role;
    // Nothing sets a staff member's branch; the list's search reads it, so it starts empty.
    private String branch = "";
    private String encStaffId;
    private ArrayList<RouteItem> assignedRoutes;

    public void setCid(String cid) {
        this.cid = cid;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getBranch() {
        return branch;
    }

    public void setEncStaffId(String encStaffId) {
        this.encStaffId = encStaffId;
    }

    public void setAssignedRoutes(ArrayList<RouteItem> assignedRoutes) {
        this.assignedRoutes = assignedRoutes;
    }
}
