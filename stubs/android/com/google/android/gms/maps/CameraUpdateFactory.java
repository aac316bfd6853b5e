// Stand-in for Google Maps' com.google.android.gms.maps.CameraUpdateFactory (Play services maps).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int viewWidth, int viewHeight) {
                return new CameraPosition.Builder(current).target(latLng).build();
            }
        };
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int viewWidth, int viewHeight) {
                return new CameraPosition.Builder(current).target(latLng).zoom(zoom).build();
            }
        };
    }

    public static CameraUpdate newCameraPosition(final CameraPosition cameraPosition) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int viewWidth, int viewHeight) {
                return cameraPosition;
            }
        };
    }

    /** Fits the bounds in the map view; like the library, it needs a view that has been laid out. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int viewWidth, int viewHeight) {
                if (viewWidth == 0 || viewHeight == 0) {
                    throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): Map size can't be 0.");
                }
                return fit(bounds, viewWidth, viewHeight, padding);
            }
        };
    }

    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width, final int height, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int viewWidth, int viewHeight) {
                return fit(bounds, width, height, padding);
            }
        };
    }

    public static CameraUpdate zoomIn() {
        return zoomBy(1);
    }

    public static CameraUpdate zoomOut() {
        return zoomBy(-1);
    }

    public static CameraUpdate zoomTo(final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int viewWidth, int viewHeight) {
                return new CameraPosition.Builder(current).zoom(zoom).build();
            }
        };
    }

    private static CameraUpdate zoomBy(final float amount) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int viewWidth, int viewHeight) {
                // The step is taken from the current zoom, and GoogleMap clamps the result, so
                // zoomIn at the maximum zoom stays at the maximum.
                return new CameraPosition.Builder(current).zoom(current.zoom + amount).build();
            }
        };
    }

    /** The bounds' centre at the largest zoom that shows them in width x height less padding; no tilt or bearing. */
    private static CameraPosition fit(LatLngBounds bounds, int width, int height, int padding) {
        // World x and y run from 0 to 1, which is why the centre's longitude is x*360-180; y grows
        // southward, so the height is south minus north.
        double west = Projection.worldX(bounds.southwest.longitude);
        double east = Projection.worldX(bounds.northeast.longitude);
        double north = Projection.worldY(bounds.northeast.latitude);
        double south = Projection.worldY(bounds.southwest.latitude);
        int roomX = width - 2 * padding;
        int roomY = height - 2 * padding;
        if (roomX <= 0 || roomY <= 0) {
            throw new IllegalStateException("View size is too small after padding is applied.");
        }
        // For example, a box a quarter of the world wide with 512 free pixels gives 512/256/0.25 =
        // 8, which is zoom 3. The tighter axis sets the zoom.
        double zoom = Math.min(log2(roomX / 256.0 / (east - west)), log2(roomY / 256.0 / (south - north)));
        LatLng centre = new LatLng(Projection.latitude((north + south) / 2), (west + east) / 2 * 360.0 - 180.0);
        return new CameraPosition(centre, (float) zoom, 0, 0); // GoogleMap clamps the zoom
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
