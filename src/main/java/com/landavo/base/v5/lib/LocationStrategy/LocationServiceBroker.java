/*
 * start chooses providers, may report a cached fix at once, then registers this listener on the
 * main looper. A single request also arms timeoutRunnable. onLocationChanged reads the continuous
 * flag set by start to decide whether to stop. Continuous updates run until stop() is called, and
 * stop() is also what start calls first.
 */
package com.landavo.base.v5.lib.LocationStrategy;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Gets the device position from Android's LocationManager and reports it to the callback.
 * start(timeout, continuous, gpsOnly): a single fix ends the broker unless continuous is set, in
 * which case updates keep coming every timeout ms until stop(). A single request that gets no fix
 * within timeout ms reports TIMED_OUT.
 */
public class LocationServiceBroker implements LocationListener {

    private final LocationManager locationManager;
    private final LocationServiceBrokerCallback callback;
    /**
     * Bound to the main looper, like the location callbacks, so the timeout and fixes run on the
     * same thread and need no locking.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean continuous;

    /**
     * Posted only for single requests. It removes the listener before reporting TIMED_OUT.
     */
    private final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            stop();
            callback.onError(LocationServiceErrorType.TIMED_OUT, "No location fix received in time");
        }
    };

    public LocationServiceBroker(Context context, LocationServiceBrokerCallback callback) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.callback = callback;
    }

    public void start(long timeout, boolean continuous, boolean gpsOnly) {
        // Clears any earlier registration and pending timeout, so calling start twice never leaves
        // two listeners.
        stop();
        this.continuous = continuous;
        List<String> providers = new ArrayList<>();
        // GPS is used whenever it is enabled; the network provider is added only when gpsOnly is
        // false.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            providers.add(LocationManager.GPS_PROVIDER);
        }
        if (!gpsOnly && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            providers.add(LocationManager.NETWORK_PROVIDER);
        }
        // With gpsOnly set and GPS off, this error is reported even if the network provider is on.
        if (providers.isEmpty()) {
            callback.onError(LocationServiceErrorType.LOCATION_SERVICES_DISABLED, "Location services are turned off");
            return;
        }
        try {
            Location lastKnown = null;
            for (String provider : providers) {
                Location location = locationManager.getLastKnownLocation(provider);
                // Keeps the newest cached fix by time. Example: a GPS fix at 1000 ms and a network
                // fix at 2000 ms give the network fix.
                if (location != null && (lastKnown == null || location.getTime() > lastKnown.getTime())) {
                    lastKnown = location;
                }
            }
            if (lastKnown != null) {
                callback.onLocationUpdate(lastKnown);
                // A single request answered from cache returns here, with no listener and no
                // timeout.
                if (!continuous) {
                    return;
                }
            }
            for (String provider : providers) {
                // Single requests use a minimum time of 0 so the first fix comes as soon as
                // possible; continuous ones space updates by timeout ms. The minimum distance is 0
                // in both cases.
                locationManager.requestLocationUpdates(provider, continuous ? timeout : 0, 0, this, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            // Missing location permission ends here, and stop removes any providers already
            // registered.
            stop();
            callback.onError(LocationServiceErrorType.DEFAULT, e.getMessage());
            return;
        }
        if (!continuous) {
            // Armed after registration, so a fix arriving first stops it through
            // onLocationChanged.
            handler.postDelayed(timeoutRunnable, timeout);
        }
    }

    public void stop() {
        handler.removeCallbacks(timeoutRunnable);
        locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        if (!continuous) {
            // Stopping before reporting keeps a second provider from delivering another fix on a
            // single request.
            stop();
        }
        callback.onLocationUpdate(location);
    }

    /**
     * Status and provider changes are ignored; a disabled provider simply stops sending fixes.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
