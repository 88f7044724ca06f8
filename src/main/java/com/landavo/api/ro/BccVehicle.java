/*
 * A vehicle's number, type, heading and positions. CarInfo is created with the vehicle, and its
 * geoPoints list starts empty, not null.
 */
package com.landavo.api.ro;

import com.landavo.api.newmodels.getaddress.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class BccVehicle {
    public CarInfo carInfo = new CarInfo();

    public static class CarInfo {
        public String carNumber;
        public String type;
        public float direction;
        public GeoPoint coords;
        public List<GeoPoint> geoPoints = new ArrayList<>();
    }
}
