// Stand-in for Google Maps' com.google.android.gms.maps.model.Marker (Play services maps).
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * A marker on a map that draws nothing. getPosition/setPosition make "position" a property
 * (android.util.Property.of(Marker.class, LatLng.class, "position")).
 */
public final class Marker {
    private final List<Marker> owner;
    private LatLng position;
    private String title;
    private String snippet;
    private boolean infoWindowShown;

    /** Made by GoogleMap.addMarker; owner is the map's marker list, which remove() leaves. */
    public Marker(MarkerOptions options, List<Marker> owner) {
        this.owner = owner;
        position = options.position;
        title = options.title;
        snippet = options.snippet;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void setIcon(BitmapDescriptor icon) {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setVisible(boolean visible) {
    }

    public void showInfoWindow() {
        infoWindowShown = true;
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public void remove() {
        owner.remove(this);
    }
}
