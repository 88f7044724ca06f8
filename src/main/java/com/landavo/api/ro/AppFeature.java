package com.landavo.api.ro;

/**
 * A feature switched on for a suburb, e.g. "myDriver" or "PaymentV2".
 */
public class AppFeature {
    public String name;

    public AppFeature() {
    }
}
