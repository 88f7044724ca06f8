package com.landavo.api.global;

/** Goes over the wire by name(); toString() gives the name that the screens compare. */
public enum TimeMode {
    NEXT_AVAILABLE("NextAvailable"), SPECIFIC_TIME("SpecificTime");

    private final String screenName;

    TimeMode(String screenName) {
        this.screenName = screenName;
    }

    @Override
    public String toString() {
        return screenName;
    }
}
