// Stand-in for Google Play services maps' Polyline: a line on the map, kept as its points.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

    private final List<LatLng> points;
    private final List<Polyline> shownOn;

    /** Made by GoogleMap.addPolyline; shownOn is the map's list of lines, which remove() leaves. */
    public Polyline(PolylineOptions options, List<Polyline> shownOn) {
        this.points = new ArrayList<>(options.points);
        this.shownOn = shownOn;
    }

    public void remove() {
        shownOn.remove(this);
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }
}
