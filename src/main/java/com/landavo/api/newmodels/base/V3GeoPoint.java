package com.landavo.api.newmodels.base;

/**
 * A coordinate pair whose parts may be missing: both are null until a value is known.
 */
public class V3GeoPoint {
    public Double latitude;
    public Double longitude;

    public V3GeoPoint() {
    }
}
