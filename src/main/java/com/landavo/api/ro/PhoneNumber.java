package com.landavo.api.ro;

/**
 * The server's check of a phone number.
 */
public class PhoneNumber {
    public boolean isValidMobileNumber;
    /** Without the country code or leading zero, e.g. "412345678". */
    public String nationalNumber;
    /** International form, e.g. "+61 412 345 678". */
    public String intlFormat;
    /** e.g. "AU". */
    public String twoLetterISORegionName;

    public PhoneNumber() {
    }
}
