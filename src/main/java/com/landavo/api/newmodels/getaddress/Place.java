package com.landavo.api.newmodels.getaddress;

/**
 * A named place (airport, venue...) an address belongs to; id 0 means none. Written field by field
 * in BccAddress$$Parcelable.
 */
public class Place {
    public long id;
    public String name;

    public Place() {
    }
}
