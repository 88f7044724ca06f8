package com.landavo.api.global;

/**
 * The first segment of a request path; toString() gives that segment.
 */
public enum BccApiResource {
    USER("user"),
    BOOKING("booking"),
    PAYMENT("payment"),
    VEHICLE("vehicle"),
    PASSENGER("passenger");

    private final String path;

    BccApiResource(String path) {
        this.path = path;
    }

    @Override
    public String toString() {
        return path;
    }
}
