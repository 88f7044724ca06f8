package com.landavo.api.newmodels.getaddress;

import com.landavo.api.global.LibUtilities;

import org.parceler.Parcel;

/**
 * An address as the address services return it; also sent back to them as JSON. Parceler reads
 * and writes these public fields directly in BccAddress$$Parcelable: a new or changed field has to
 * be matched there, at the same position in write and read.
 */
@Parcel
public class BccAddress {
    public GeoPoint geoPoint;
    public Suburb suburb;
    public Place place;
    public Street street;
    /** Street number, e.g. "12" or "12-14". */
    public String number;
    public String unit;
    /** The label of a saved address point, e.g. home or work. */
    public String name;
    public int addressPointID;
    /** Positive for an address the server has stored. */
    public Long addressDbId;
    public int fleetId;

    /**
     * BccAddress$$Parcelable.read builds instances through this constructor before filling the
     * fields.
     */
    public BccAddress() {
    }

    /**
     * Street line and suburb, e.g. "2/12 Smith St, Newtown". Without a street line, the place name
     * and then the suburb alone stand in.
     */
    public String toShortAddressString() {
        String line = streetLine();
        if (line.isEmpty() && place != null && !isBlank(place.name)) {
            line = place.name.trim();
        }
        return join(line, suburb == null ? null : suburb.name);
    }

    /**
     * Street line, suburb and state, e.g. "2/12 Smith St, Newtown NSW".
     */
    public String toSuburbAddressString() {
        String suburbAndState = "";
        if (suburb != null) {
            suburbAndState = ((isBlank(suburb.name) ? "" : suburb.name.trim()) + " "
                    + (isBlank(suburb.state) ? "" : suburb.state.trim())).trim();
        }
        return join(streetLine(), suburbAndState);
    }

    /**
     * Place name (when there is one) followed by toSuburbAddressString().
     */
    @Override
    public String toString() {
        return join(place == null ? null : place.name, toSuburbAddressString());
    }

    /** "unit/number street", any part left out when blank. */
    private String streetLine() {
        StringBuilder line = new StringBuilder();
        if (!isBlank(unit)) {
            line.append(unit.trim()).append(isBlank(number) ? " " : "/");
        }
        if (!isBlank(number)) {
            line.append(number.trim()).append(' ');
        }
        if (street != null && !isBlank(street.name)) {
            line.append(street.name.trim());
        }
        return line.toString().trim();
    }

    private static String join(String first, String second) {
        boolean hasFirst = !isBlank(first);
        boolean hasSecond = !isBlank(second);
        if (hasFirst && hasSecond) {
            return first.trim() + ", " + second.trim();
        }
        if (hasFirst) {
            return first.trim();
        }
        return hasSecond ? second.trim() : "";
    }

    private static boolean isBlank(String value) {
        return LibUtilities.stringIsNullOrEmptyOrBlank(value);
    }
}
