// Stand-in for Google Play services maps' Marker: a pin on the map, kept as plain data.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {

    private final Collection<Marker> shownOn;
    private LatLng position;
    private String title;
    private BitmapDescriptor icon;
    private float rotation;
    private boolean infoWindowShown;
    private Object tag;

    /** Made by GoogleMap.addMarker; shownOn is the map's list of markers, which remove() leaves. */
    public Marker(MarkerOptions options, Collection<Marker> shownOn) {
        this.shownOn = shownOn;
        this.position = options.position;
        this.title = options.title;
        this.icon = options.icon;
        this.rotation = options.rotation;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    /** Only says where the info window is drawn, so nothing is kept. */
    public void setInfoWindowAnchor(float u, float v) {
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void remove() {
        infoWindowShown = false;
        shownOn.remove(this);
    }
}
