package com.landavo.base.v5.util;

import com.google.android.gms.maps.model.LatLng;
import com.landavo.base.v5.global.Params;

/**
 * A position the map can show: one outside the valid range, or the unset 0,0, becomes Melbourne.
 */
public class LatLngVerifier {

    public static LatLng verify(LatLng latLng) {
        if (latLng == null || (latLng.latitude == 0 && latLng.longitude == 0)
                || Math.abs(latLng.latitude) > 90 || Math.abs(latLng.longitude) > 180) {
            return Params.MELBOURNE;
        }
        return latLng;
    }
}
