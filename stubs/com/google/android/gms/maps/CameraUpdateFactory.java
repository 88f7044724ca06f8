// Stand-in for Google Play services maps' CameraUpdateFactory: makes camera moves with their plain meaning.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate((current, mapView) -> position(latLng, current.zoom));
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate((current, mapView) -> position(latLng, zoom));
    }

    public static CameraUpdate newCameraPosition(final CameraPosition cameraPosition) {
        return new CameraUpdate((current, mapView) -> cameraPosition);
    }

    /**
     * Centres on the bounds. When the map view has a size, the zoom is the largest that shows the
     * whole box inside the view less padding pixels on each side; otherwise it is kept.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate((current, mapView) -> {
            double southY = GoogleMap.mercatorY(bounds.southwest.latitude);
            double northY = GoogleMap.mercatorY(bounds.northeast.latitude);
            double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
            if (lngSpan < 0) {
                lngSpan += 360.0;
            }
            LatLng centre = new LatLng(GoogleMap.latitudeAt((southY + northY) / 2),
                    bounds.southwest.longitude + lngSpan / 2);

            float density = mapView.getResources().getDisplayMetrics().density;
            double widthDp = (mapView.getWidth() - 2.0 * padding) / density;
            double heightDp = (mapView.getHeight() - 2.0 * padding) / density;
            if (widthDp <= 0 || heightDp <= 0) {
                return position(centre, current.zoom);
            }
            // At zoom z the whole world is TILE_DP * 2^z dp wide and high.
            double zoomForWidth = log2(widthDp * 360.0 / (GoogleMap.TILE_DP * lngSpan));
            double zoomForHeight = log2(heightDp * 2 * Math.PI / (GoogleMap.TILE_DP * (northY - southY)));
            return position(centre, (float) Math.min(zoomForWidth, zoomForHeight));
        });
    }

    private static CameraPosition position(LatLng target, float zoom) {
        return new CameraPosition.Builder().target(target).zoom(zoom).build();
    }

    private static double log2(double x) {
        return Math.log(x) / Math.log(2);
    }
}
