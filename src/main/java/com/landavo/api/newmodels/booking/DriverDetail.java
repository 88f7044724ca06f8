package com.landavo.api.newmodels.booking;

/**
 * The driver of a booking.
 */
public class DriverDetail {
    public String displayName;
    /** Empty or null when the driver has no photo. */
    public String imageUrl;

    public DriverDetail() {
    }
}
