package com.landavo.api.response;

import com.landavo.api.global.DispatchStatus;
import com.landavo.api.newmodels.base.V3GeoPoint;
import com.landavo.api.newmodels.getaddress.GeoPoint;

/**
 * The polled state of a booking. Its fields are copied into the BccBooking fields of the same
 * names (reqdriverNumber into reqDriverNo), so the types must stay the same as there.
 */
public class BookingStatusResponse {
    public long bookingID;
    public long dispatchBookingID;
    public int dispatchSystemID;
    public int fleetID;
    /** The requested driver's number, "" for none. */
    public String reqdriverNumber = "";
    public DispatchStatus status;
    public String displayStatus = "";
    public String carNumber = "";
    public V3GeoPoint pickupGeoPoint = new V3GeoPoint();
    /** Null until a car is assigned. */
    public GeoPoint vehicleGeoPoint;
    public long dispatchInSec;
    public long delayInSec;

    public BookingStatusResponse() {
    }
}
