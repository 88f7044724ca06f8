/*
 * Animates a map marker's position with an ObjectAnimator that reads and writes it through a
 * reflective property. The given interpolator computes each frame's position, so the path's shape,
 * such as the short way across the 180th meridian, comes from the caller.
 */
package com.landavo.base.v5.lib.markeranimation;

import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.util.Property;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/**
 * Moves a marker smoothly from where it is to a new position.
 */
public class MarkerAnimation {

    /**
     * Property.of finds getPosition and setPosition on Marker by reflection.
     */
    private static final Property<Marker, LatLng> POSITION = Property.of(Marker.class, LatLng.class, "position");

    public static void animateMarkerToICS(Marker marker, LatLng finalPosition, final LatLngInterpolator latLngInterpolator, int durationMs) {
        TypeEvaluator<LatLng> typeEvaluator = new TypeEvaluator<LatLng>() {
            @Override
            public LatLng evaluate(float fraction, LatLng startValue, LatLng endValue) {
                return latLngInterpolator.interpolate(fraction, startValue, endValue);
            }
        };
        // With only an end value given, the animator reads the start from the marker's current
        // position when it starts.
        ObjectAnimator animator = ObjectAnimator.ofObject(marker, POSITION, typeEvaluator, finalPosition);
        animator.setDuration(durationMs);
        animator.start();
    }
}
