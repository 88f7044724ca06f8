package com.landavo.base.v5.chastel.utility;

/**
 * A driver entry for lists that are not backed by the server, such as the "any driver" row.
 */
public class Driver {
    private String name;
    private String date;
    private int imageResId;

    public Driver(String name, String date, int imageResId) {
        this.name = name;
        this.date = date;
        this.imageResId = imageResId;
    }
}
