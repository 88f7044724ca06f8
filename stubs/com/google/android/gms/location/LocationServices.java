// Stand-in for Google Play services location's LocationServices: hands out the stand-in fused
// location client, which answers from Android's own LocationManager.
package com.google.android.gms.location;

import android.app.Activity;

public final class LocationServices {

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }
}
