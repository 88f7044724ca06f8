package com.landavo.base.v5.util;

/**
 * Pass-through helpers naming the arguments of the vehicle tracking tasks.
 */
public class Injection {

    public static String carNumber(String carNumber) {
        return carNumber;
    }

    public static String dispatchSystemID(String dispatchSystemID) {
        return dispatchSystemID;
    }

    public static String Latitude(String latitude) {
        return latitude;
    }

    public static String Longitude(String longitude) {
        return longitude;
    }
}
