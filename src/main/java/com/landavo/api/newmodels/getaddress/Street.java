package com.landavo.api.newmodels.getaddress;

/**
 * The street of an address. Written field by field in BccAddress$$Parcelable.
 */
public class Street {
    public long id;
    public String name;

    public Street() {
    }
}
