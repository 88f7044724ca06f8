package com.landavo.api.ro.taxisubsidy;

/**
 * A taxi subsidy scheme as the server lists it.
 */
public class SubsidySchemeModel {
    public int schemeId;
    public String name;
    /** The state's abbreviation, e.g. "SA". */
    public String state;
    public boolean isEnabled;

    public SubsidySchemeModel() {
    }
}
