package com.landavo.api.ro;

/**
 * A passenger's rating of a finished booking.
 */
public class BookingRating {
    public long bookingID;
    /** 1 to 5. */
    public int driverRating;
    /** 1 to 5. */
    public int carRating;

    public BookingRating() {
    }
}
