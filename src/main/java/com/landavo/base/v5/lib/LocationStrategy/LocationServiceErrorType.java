/*
 * The kinds of failure a location request reports through onError.
 */
package com.landavo.base.v5.lib.LocationStrategy;

public enum LocationServiceErrorType {
    LOCATION_SERVICES_DISABLED, TIMED_OUT, DEFAULT
}
