// Stand-in for Google Maps' com.google.android.gms.maps.model.BitmapDescriptor (Play services maps).
package com.google.android.gms.maps.model;

/** An opaque marker image; nothing is drawn, so it only remembers where it came from. */
public final class BitmapDescriptor {
    private final String source;

    BitmapDescriptor(String source) {
        this.source = source;
    }

    @Override
    public String toString() {
        return "BitmapDescriptor{" + source + "}";
    }
}
