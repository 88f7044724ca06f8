package com.landavo.base.v5.lib.map;

/**
 * A position a car marker moves to, and how long the move takes.
 */
public class AnimationPoint {

    public double lat;
    public double lng;
    public int durationMs;

    public AnimationPoint(double lat, double lng, int durationMs) {
        this.lat = lat;
        this.lng = lng;
        this.durationMs = durationMs;
    }
}
