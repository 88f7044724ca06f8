/*
 * Holds a latitude/longitude pair with an optional update time and a nullable callBackInSec;
 * toString joins the two coordinates with a comma, e.g. "-34.9,138.6".
 */
package com.landavo.api.newmodels.getaddress;

import java.util.GregorianCalendar;

public class GeoPoint {
    public double latitude;
    public double longitude;
    public GregorianCalendar updatedTime;
    public Integer callBackInSec;

    public GeoPoint() {
    }

    public GeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public String toString() {
        return latitude + "," + longitude;
    }
}
