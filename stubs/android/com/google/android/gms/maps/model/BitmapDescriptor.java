// Stand-in for Google Maps' com.google.android.gms.maps.model.BitmapDescriptor (Play services maps).
package com.google.android.gms.maps.model;

/** An opaque marker image; nothing is drawn. */
public final class BitmapDescriptor {
    BitmapDescriptor() {
    }
}
