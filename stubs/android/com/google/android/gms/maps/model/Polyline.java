// Stand-in for Google Maps' com.google.android.gms.maps.model.Polyline (Play services maps).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** A line on a map that draws nothing; it keeps its points, colour and width. */
public final class Polyline {
    private List<LatLng> points;
    private final int color;
    private final float width;

    /** Made by GoogleMap.addPolyline. */
    public Polyline(PolylineOptions options) {
        points = new ArrayList<>(options.points);
        color = options.color;
        width = options.width;
    }

    /** A copy, as the library gives: changes reach the line only through setPoints. */
    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
    }

    @Override
    public String toString() {
        return "Polyline{" + points.size() + " points, color #" + Integer.toHexString(color) + ", width " + width + "}";
    }
}
