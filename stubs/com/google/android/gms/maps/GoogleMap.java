// Stand-in for Google Play services maps' GoogleMap: a renderer can't be had here, so the map keeps
// what it is given (camera, markers, circles, lines, padding, settings, listeners) as plain data.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;

    /** Width and height of the whole world, in dp, at zoom 0. */
    static final double TILE_DP = 256.0;
    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final View mapView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private CameraPosition cameraPosition =
            new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(MIN_ZOOM).build();
    private final int[] padding = new int[4];
    private int mapType = MAP_TYPE_NORMAL;
    private boolean trafficEnabled;
    private boolean myLocationEnabled;
    private OnCameraIdleListener onCameraIdleListener;
    private OnMarkerClickListener onMarkerClickListener;
    private boolean cameraIdlePending;

    GoogleMap(View mapView) {
        this.mapView = mapView;
    }

    // Camera

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    /** Moves at once; the camera-idle listener is told later on the main thread. */
    public void moveCamera(CameraUpdate update) {
        CameraPosition next = update.move.apply(cameraPosition, mapView);
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, next.zoom));
        cameraPosition = new CameraPosition.Builder().target(next.target).zoom(zoom).build();
        if (!cameraIdlePending) {
            cameraIdlePending = true;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    cameraIdlePending = false;
                    if (onCameraIdleListener != null) {
                        onCameraIdleListener.onCameraIdle();
                    }
                }
            });
        }
    }

    /** Nothing is animated: the camera moves at once. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /** Nothing is animated: the camera moves at once and the callback finishes later on the main thread. */
    public void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFinish();
                }
            });
        }
    }

    /** What the camera sees in the map view (padding left out); a view without a size sees one point. */
    public Projection getProjection() {
        float density = mapView.getResources().getDisplayMetrics().density;
        double worldDp = TILE_DP * Math.pow(2, cameraPosition.zoom);
        double halfLng = mapView.getWidth() / density / worldDp * 360.0 / 2;
        double halfY = mapView.getHeight() / density / worldDp * 2 * Math.PI / 2;
        LatLng target = cameraPosition.target;
        double y = mercatorY(target.latitude);
        LatLng southwest = new LatLng(latitudeAt(y - halfY), target.longitude - halfLng);
        LatLng northeast = new LatLng(latitudeAt(y + halfY), target.longitude + halfLng);
        return new Projection(new VisibleRegion(new LatLngBounds(southwest, northeast)));
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
    }

    // What is drawn

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options);
        circles.add(circle);
        return circle;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, polylines);
        polylines.add(polyline);
        return polyline;
    }

    /** Removes every marker, circle and line. */
    public void clear() {
        markers.clear();
        circles.clear();
        polylines.clear();
    }

    /** The markers now on the map, oldest first. */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    /** The circles now on the map, oldest first. */
    public List<Circle> getCircles() {
        return new ArrayList<>(circles);
    }

    /** The lines now on the map, oldest first. */
    public List<Polyline> getPolylines() {
        return new ArrayList<>(polylines);
    }

    // Settings and listeners

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMapType(int mapType) {
        this.mapType = mapType;
    }

    public void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    // Web Mercator: the map's y for a latitude, in radians, and back.

    static double mercatorY(double latitude) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
    }

    static double latitudeAt(double y) {
        return Math.toDegrees(2 * Math.atan(Math.exp(y)) - Math.PI / 2);
    }
}
