/*
 * Mutable holder for one consumer: id, name, mobile, branch, route id and route name, all strings
 * that stay null until set. branch and routeID have setters but no getters, so nothing can read
 * them back through this class.
 */
package com.dravodor.friendsapp.DataItem;

/**
 * A consumer (passenger) of a route.
 */
public class ConsumerItem {
    private String cid;
    private String name;
    private String mobile;
    private String branch;
    private String routeID;
    private String route;

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setBranch(String branch) {
        this.branch = branch;
    }

    public void setRouteID(String routeID) {
        this.routeID = routeID;
    }

    public String getRoute() {
        return route;
    }

    public void setRoute(String route) {
        this.route = route;
    }
}
