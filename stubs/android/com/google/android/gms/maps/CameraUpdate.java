// Stand-in for Google Maps' com.google.android.gms.maps.CameraUpdate (Play services maps).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/** A camera move, made by CameraUpdateFactory and applied by GoogleMap. */
public abstract class CameraUpdate {
    CameraUpdate() {
    }

    /** The camera after this move, from the current one and the map view's size in pixels. */
    abstract CameraPosition apply(CameraPosition current, int viewWidth, int viewHeight);
}
