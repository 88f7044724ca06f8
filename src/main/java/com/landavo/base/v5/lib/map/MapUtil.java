/*
 * Static helpers for map code. They build marker options from a drawable resource, compare two
 * positions for exact equality, compute the initial compass bearing between points with the
 * great-circle formula, and get distances from the platform's Location.distanceBetween.
 */
package com.landavo.base.v5.lib.map;

import android.content.Context;
import android.location.Location;

import com.landavo.api.newmodels.getaddress.GeoPoint;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Map helpers: marker options from a drawable, position comparisons, bearings and distances.
 */
public class MapUtil {

    public static MarkerOptions createMarker(Context context, int drawableRes) {
        return new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(drawableRes));
    }

    public static MarkerOptions createMarker(Context context, LatLng position, int drawableRes) {
        return createMarker(context, drawableRes).position(position);
    }

    public static boolean geoPointEquals(GeoPoint a, GeoPoint b) {
        // Exact double comparison with no tolerance, so points a rounding step apart count as
        // different. A null argument throws NullPointerException.
        return a.latitude == b.latitude && a.longitude == b.longitude;
    }

    public static boolean latLngEquals(LatLng a, LatLng b) {
        return a.latitude == b.latitude && a.longitude == b.longitude;
    }

    /**
     * Compass bearing in degrees (0 to 360, north is 0) from one position to another.
     */
    public static float getBrngLoc(LatLng from, LatLng to) {
        double lat1 = Math.toRadians(from.latitude);
        double lat2 = Math.toRadians(to.latitude);
        double dLng = Math.toRadians(to.longitude - from.longitude);
        double y = Math.sin(dLng) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLng);
        // atan2 gives -180 to 180 degrees. Adding 360 and taking the remainder maps this to 0 to
        // 360, so due west, -90, becomes 270.
        return (float) ((Math.toDegrees(Math.atan2(y, x)) + 360) % 360);
    }

    /**
     * Distance in metres.
     */
    public static float distanceBetweenLatLngs(LatLng from, LatLng to) {
        float[] results = new float[1];
        // With a one-element array, distanceBetween fills only the distance and skips the
        // bearings.
        Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, results);
        return results[0];
    }
}
