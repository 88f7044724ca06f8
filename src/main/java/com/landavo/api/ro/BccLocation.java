package com.landavo.api.ro;

import com.landavo.api.global.LocationType;
import com.landavo.api.newmodels.getaddress.BccAddress;
import com.landavo.api.newmodels.getaddress.GeoPoint;

import org.parceler.Parcel;

/**
 * A pickup or drop-off stop of a booking. Parceler reads and writes these public fields directly
 * in BccLocation$$Parcelable: a new or changed field has to be matched there, at the same position
 * in write and read.
 */
@Parcel
public class BccLocation {
    public BccAddress address;
    public GeoPoint geoPoint;
    public String customerName;
    public String customerEmail;
    public String customerPhone;
    public LocationType locationType;
    /** Passenger count. */
    public int pax = 1;
    /** Note to the driver. */
    public String remark;

    /**
     * BccLocation$$Parcelable.read builds instances through this constructor before filling the
     * fields.
     */
    public BccLocation() {
    }
}
