/*
 * Animates a map marker from a start position to a final position, using any LatLngInterpolator to
 * compute the intermediate coordinates. Three variants drive the fraction in different ways: a
 * Handler loop that reposts itself about every 16 ms with an accelerate-decelerate curve, a
 * ValueAnimator whose animated fraction feeds the interpolator, and an ObjectAnimator that sets
 * the marker's "position" property through a TypeEvaluator. The first two run for 500 ms and set
 * the title on every frame. The third uses the shared CAMERA_CHANGE_DURATION, which
 * PlaybackActivity also reads to pace its playback.
 */
package com.dravodor.friendsapp.Playback;

import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Property;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public class MarkerAnimation {
    /**
     * Public, static and mutable. PlaybackActivity uses it both as its sleep between playback
     * points and as its marker animation length, so changing it changes the replay speed.
     */
    public static int CAMERA_CHANGE_DURATION = 400;

    public static void animateMarkerToGB(final Marker marker, final LatLng startPosition, final LatLng finalPosition, final String markerName, final LatLngInterpolator latLngInterpolator) {
        // The Handler binds to the calling thread's Looper, so this method has to be called from a
        // thread that has one, such as the main thread. Every frame then runs on that thread.
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        final Interpolator interpolator = new AccelerateDecelerateInterpolator();
        // Example: 250 ms after the start, t = 0.5, and the accelerate-decelerate curve also gives
        // v = 0.5. At 100 ms, t = 0.2 and v is smaller, because motion starts slowly.
        final float durationInMs = 500;

        handler.post(new Runnable() {
            // These are fields of the Runnable and are reused on each repost, so one object
            // carries the whole animation.
            long elapsed;
            float t;
            float v;

            @Override
            public void run() {
                // Calculate progress using interpolator
                elapsed = SystemClock.uptimeMillis() - start;
                // t is capped at 1, which the last frame reaches; that stops the reposting.
                t = Math.min(1f, elapsed / durationInMs);
                v = interpolator.getInterpolation(t);

                marker.setPosition(latLngInterpolator.interpolate(v, startPosition, finalPosition));
                // The title is rewritten on every frame along with the position.
                marker.setTitle(markerName);

                // Repeat till progress is complete.
                if (t < 1) {
                    // Post again 16ms later.
                    handler.postDelayed(this, 16);
                }
            }
        });
    }

    @TargetApi(11)
    public static void animateMarkerToHC(final Marker marker, final LatLng startPosition, final LatLng finalPosition, final String markerName, final LatLngInterpolator latLngInterpolator) {
        ValueAnimator valueAnimator = new ValueAnimator();
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The animated fraction runs from 0 to 1 over the duration after the animator's
                // own time interpolation, independent of the float values set below.
                float v = animation.getAnimatedFraction();
                LatLng newPosition = latLngInterpolator.interpolate(v, startPosition, finalPosition);
                marker.setPosition(newPosition);
                marker.setTitle(markerName);
            }
        });
        valueAnimator.setFloatValues(0, 1); // Ignored.
        // A fixed 500 ms, unlike the ICS variant, which follows CAMERA_CHANGE_DURATION.
        valueAnimator.setDuration(500);
        valueAnimator.start();
    }

    @TargetApi(14)
    public static void animateMarkerToICS(Marker marker, LatLng startPosition, LatLng finalPosition, final String markerName, final LatLngInterpolator latLngInterpolator) {
        TypeEvaluator<LatLng> typeEvaluator = new TypeEvaluator<LatLng>() {
            @Override
            public LatLng evaluate(float fraction, LatLng startValue, LatLng endValue) {
                return latLngInterpolator.interpolate(fraction, startValue, endValue);
            }
        };
        // Property.of finds Marker's getPosition/setPosition by reflection on the name "position".
        Property<Marker, LatLng> property = Property.of(Marker.class, LatLng.class, "position");
        // With only one value given, the animator reads the marker's current position as its start
        // and calls the evaluator with that and finalPosition.
        ObjectAnimator animator = ObjectAnimator.ofObject(marker, property, typeEvaluator, finalPosition);
        animator.setDuration(CAMERA_CHANGE_DURATION);
        animator.start();
    }

}
