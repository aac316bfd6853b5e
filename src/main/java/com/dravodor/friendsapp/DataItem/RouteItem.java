/*
 * Holds a route's id and name as strings; only the name can be read back, because routeId has a
 * setter and no getter.
 */
package com.dravodor.friendsapp.DataItem;

/**
 * A route assigned to a staff member.
 */
public class RouteItem {
    private String routeId;
    private String routeName;

    public void setRouteId(String routeId) {
        this.routeId = routeId;
    }

    public String getRouteName() {
        return routeName;
    }

    public void setRouteName(String routeName) {
        this.routeName = routeName;
    }
}
