package com.landavo.base.v5.activity.booking.homescreen;

import com.landavo.api.newmodels.getaddress.GeoPoint;
import com.landavo.base.v5.asyctask.GetGoogleRouteWithVehicleIDTask;
import com.landavo.base.v5.asyctask.GetVehicleGeoPointsTask;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;

/**
 * A nearby car on the map with the work that keeps it moving (its geo-point poll, road route and
 * next scheduled poll), so that all of it stops when the car is removed.
 */
public class CarMarker {

    private final Marker marker;
    private final String iconName;
    private ArrayList<GeoPoint> lastGeoPoints;
    private GetGoogleRouteWithVehicleIDTask routeTask;
    private GetVehicleGeoPointsTask geoPointsTask;
    private CenteredHomeScreen.UpdateVehicleGeoPointsRunnable updateRunnable;

    public CarMarker(Marker marker, String iconName) {
        this.marker = marker;
        this.iconName = iconName;
    }

    public Marker marker() {
        return marker;
    }

    public String iconName() {
        return iconName;
    }

    /**
     * The car's last fetched geo points; null before the first fetch.
     */
    public ArrayList<GeoPoint> getLastGeoPoints() {
        return lastGeoPoints;
    }

    public void setLastGeoPoints(ArrayList<GeoPoint> lastGeoPoints) {
        this.lastGeoPoints = lastGeoPoints;
    }

    public void updateRouteTask(GetGoogleRouteWithVehicleIDTask routeTask) {
        this.routeTask = routeTask;
    }

    public void updateGeopointsTask(GetVehicleGeoPointsTask geoPointsTask) {
        this.geoPointsTask = geoPointsTask;
    }

    public void updateRunnable(CenteredHomeScreen.UpdateVehicleGeoPointsRunnable updateRunnable) {
        this.updateRunnable = updateRunnable;
    }

    public void dispose() {
        if (routeTask != null) {
            routeTask.cancel(true);
        }
        if (geoPointsTask != null) {
            geoPointsTask.cancel(true);
        }
        if (updateRunnable != null) {
            updateRunnable.cancelled = true;
        }
    }
}
