package com.landavo.api.newmodels.booking.polyline;

import com.landavo.api.newmodels.base.V3GeoPoint;

import java.util.List;

/**
 * The route between pickup and destination, as points to draw.
 */
public class SnailTrainModel {
    public boolean success;
    public String message;
    public List<V3GeoPoint> polyline;

    public SnailTrainModel() {
    }
}
