// Stand-in for Google Play services maps' CircleOptions: what a new circle is made with.
package com.google.android.gms.maps.model;

public final class CircleOptions {

    LatLng center;
    double radius;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    /** In metres. */
    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }
}
