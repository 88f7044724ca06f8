package com.landavo.api.ro.taxisubsidy;

import java.io.Serializable;

/**
 * The copy of a SubsidySchemeModel kept in the preferences.
 */
public class SubsidySchemeDataBinder implements Serializable {
    public int schemeId;
    public String name;
    public String state;
    public boolean isEnabled;

    public SubsidySchemeDataBinder() {
    }
}
