// Stand-in for Google Play services maps' Circle: a circle on the map, kept as plain data.
package com.google.android.gms.maps.model;

public final class Circle {

    private LatLng center;
    private final double radius;
    private int strokeColor = 0xFF000000;

    /** Made by GoogleMap.addCircle. */
    public Circle(CircleOptions options) {
        this.center = options.center;
        this.radius = options.radius;
    }

    public LatLng getCenter() {
        return center;
    }

    public void setCenter(LatLng center) {
        this.center = center;
    }

    /** In metres. */
    public double getRadius() {
        return radius;
    }

    public void setStrokeColor(int color) {
        this.strokeColor = color;
    }
}
