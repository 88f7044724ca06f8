package com.landavo.api.newmodels.booking.fare;

/**
 * A fare estimate request from pickup to destination.
 */
public class TaxiFareRequest {
    public double puLat;
    public double puLng;
    public double destLat;
    public double destLng;
    /** Local time of the trip, "yyyy-MM-dd'T'HH:mm:ss". */
    public String time;

    public TaxiFareRequest() {
    }
}
