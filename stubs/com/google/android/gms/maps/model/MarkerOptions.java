// Stand-in for Google Play services maps' MarkerOptions: what a new marker is made with.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    LatLng position;
    String title;
    BitmapDescriptor icon;
    float rotation;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions rotation(float rotation) {
        this.rotation = rotation;
        return this;
    }

    /** Only says how the image is drawn, so nothing is kept. */
    public MarkerOptions anchor(float u, float v) {
        return this;
    }

    /** Only says how the image is drawn, so nothing is kept. */
    public MarkerOptions flat(boolean flat) {
        return this;
    }
}
