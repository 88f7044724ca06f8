package com.landavo.api.ro;

/**
 * A country the user can pick for a phone number.
 */
public class CountryCode {
    /** The dialling code without "+", e.g. "61". */
    public String countryCode;
    /** e.g. "AU". */
    public String twoLetterISORegionName;

    public CountryCode() {
    }

    /**
     * "dialling code,ISO code", e.g. "61,AU": the form the country list and the phone screens
     * split on the comma.
     */
    public String toCountryCodePair() {
        return countryCode + "," + twoLetterISORegionName;
    }
}
