/*
 * Moves a map coordinate a given fraction of the way from one point to another, for marker
 * animation. Three strategies implement the single method: plain linear blending of latitude and
 * longitude in degrees, the same blend with the longitude step wrapped across the 180th meridian,
 * and great-circle interpolation on a sphere. Callers pass a fraction from 0 to 1, typically from
 * an animator or a frame loop, and get back a new coordinate, or in one degenerate spherical case
 * the start point itself.
 */
package com.dravodor.friendsapp.Playback;

import com.google.android.gms.maps.model.LatLng;

public interface LatLngInterpolator {
    LatLng interpolate(float fraction, LatLng from, LatLng to);

    class LinearFixed implements LatLngInterpolator {
        @Override
        public LatLng interpolate(float fraction, LatLng a, LatLng b) {
            double lat = (b.latitude - a.latitude) * fraction + a.latitude;
            double lngDelta = b.longitude - a.longitude;
            // Take the shortest path across the 180th meridian.
            if (Math.abs(lngDelta) > 180) {
                // Pulls the longitude step back into the range -180..180. Example: from 170 to
                // -170 gives a delta of -340, which becomes -340 + 360 = 20, so at fraction 0.5
                // the longitude is 180 rather than 0.
                lngDelta -= Math.signum(lngDelta) * 360;
            }
            double lng = lngDelta * fraction + a.longitude;
            return new LatLng(lat, lng);
        }
    }

    class Linear implements LatLngInterpolator {
        @Override
        public LatLng interpolate(float fraction, LatLng a, LatLng b) {
            double lat = (b.latitude - a.latitude) * fraction + a.latitude;
            // No wrap handling: from 170 to -170 this moves through longitude 0, the long way
            // round.
            double lng = (b.longitude - a.longitude) * fraction + a.longitude;
            return new LatLng(lat, lng);
        }
    }

class Spherical implements LatLngInterpolator {

    @Override
    public LatLng interpolate(float fraction, LatLng from, LatLng to) {
        double fromLat = Math.toRadians(from.latitude);
        double fromLng = Math.toRadians(from.longitude);
        double toLat = Math.toRadians(to.latitude);
        double toLng = Math.toRadians(to.longitude);
        double cosFromLat = Math.cos(fromLat);
        double cosToLat = Math.cos(toLat);

        // Computes Spherical interpolation coefficients.
        double angle = computeAngleBetween(fromLat, fromLng, toLat, toLng);
        double sinAngle = Math.sin(angle);
        // Coincident points give a near-zero sine, and so do nearly antipodal ones, since sin(pi)
        // is about 0. Either case would divide by almost zero below, so the start point is
        // returned unchanged.
        if (sinAngle < 1E-6) {
            return from;
        }
        // Slerp weights. At fraction 0 they are a=1 and b=0, giving `from`; at fraction 1 they are
        // a=0 and b=1, giving `to`. Between them the point moves at constant angular speed along
        // the great circle.
        double a = Math.sin((1 - fraction) * angle) / sinAngle;
        double b = Math.sin(fraction * angle) / sinAngle;

        // Converts from polar to vector and interpolate.
        double x = a * cosFromLat * Math.cos(fromLng) + b * cosToLat * Math.cos(toLng);
        double y = a * cosFromLat * Math.sin(fromLng) + b * cosToLat * Math.sin(toLng);
        double z = a * Math.sin(fromLat) + b * Math.sin(toLat);

        // Converts interpolated vector back to polar.
        double lat = Math.atan2(z, Math.sqrt(x * x + y * y));
        double lng = Math.atan2(y, x);
        return new LatLng(Math.toDegrees(lat), Math.toDegrees(lng));
    }

    private double computeAngleBetween(double fromLat, double fromLng, double toLat, double toLng) {
        // Haversine's formula
        double dLat = fromLat - toLat;
        double dLng = fromLng - toLng;
        // Returns the central angle between the two points in radians, from 0 to pi. The inputs
        // must already be in radians.
        return 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(dLat / 2), 2) +
                Math.cos(fromLat) * Math.cos(toLat) * Math.pow(Math.sin(dLng / 2), 2)));
    }

}
}
