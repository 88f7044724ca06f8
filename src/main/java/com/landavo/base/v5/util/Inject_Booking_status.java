package com.landavo.base.v5.util;

/**
 * Pass-through helpers naming the arguments of the preferred-driver-by-booking task.
 */
public class Inject_Booking_status {

    public static String booking_id(String booking_id) {
        return booking_id;
    }

    public static String add_driver(String add_driver) {
        return add_driver;
    }
}
