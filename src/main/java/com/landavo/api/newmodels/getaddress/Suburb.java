package com.landavo.api.newmodels.getaddress;

/**
 * The suburb of an address. Written field by field in BccAddress$$Parcelable: a new or changed
 * field has to be matched there.
 */
public class Suburb {
    /** Null when the server gave none. */
    public Integer id;
    public String name;
    /** The state's abbreviation, e.g. "SA" or "ACT". */
    public String state;
    public boolean isServiceable;

    public Suburb() {
    }
}
