/*
 * Callback for a location request: each new position, or an error with its kind and extra detail.
 */
package com.landavo.base.v5.lib.LocationStrategy;

import android.location.Location;

public interface LocationServiceBrokerCallback {
    void onLocationUpdate(Location location);

    void onError(LocationServiceErrorType locationServiceErrorType, String additionalInfo);
}
