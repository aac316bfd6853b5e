// Stand-in for Google Maps' com.google.android.gms.maps.model.Polyline (Play services maps).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** A line on a map that draws nothing; it keeps its points. */
public final class Polyline {
    private List<LatLng> points;

    /** Made by GoogleMap.addPolyline. */
    public Polyline(PolylineOptions options) {
        points = new ArrayList<>(options.points);
    }

    /** A copy, as the library gives: changes reach the line only through setPoints. */
    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
    }
}
