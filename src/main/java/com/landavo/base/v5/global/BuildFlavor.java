package com.landavo.base.v5.global;

/**
 * The app's other builds. This build's flavour is "goldcoast", which none of them is.
 */
public enum BuildFlavor {
    BCC("bcc"),
    BCCTEST("bcctest"),
    MTAXI("mtaxi"),
    SILVER_SERVICE("silverservice");

    public final String value;

    BuildFlavor(String value) {
        this.value = value;
    }
}
