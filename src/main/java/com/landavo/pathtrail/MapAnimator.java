/*
 * Animates a route as a polyline that grows one point per frame on the main thread. One shared
 * instance holds the handler and the current polyline, so a new animation or removeRoutes stops
 * the previous one before drawing.
 */
package com.landavo.pathtrail;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.List;

/**
 * Draws a trip route on the map as a line that grows from the pickup to the destination.
 */
public class MapAnimator {

    private static final int ANIMATION_DURATION_MS = 1500;

    /**
     * The single instance is created lazily on first use. Every caller shares its polyline and
     * pending frames.
     */
    private static MapAnimator mapAnimator;

    /**
     * The handler runs on the main looper, so each frame touches the map on the UI thread even
     * when the animation is started elsewhere.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Polyline routePolyline;

    public static MapAnimator getInstance() {
        if (mapAnimator == null) {
            mapAnimator = new MapAnimator();
        }
        return mapAnimator;
    }

    /**
     * Replaces any route drawn before.
     */
    public void animateRoute(final GoogleMap googleMap, final List<LatLng> route) {
        removeRoutes();
        // The 1500 ms are shared between the points with integer division. A route of 30 points
        // steps every 50 ms.
        final long stepMs = ANIMATION_DURATION_MS / route.size();
        handler.post(new Runnable() {
            // The counter is raised before drawing, so the first frame already draws a two-point
            // line. A 30-point route takes 29 frames, the last drawing every point.
            int drawnPoints = 1;

            @Override
            public void run() {
                drawnPoints++;
                // Each frame removes the previous line and adds a longer one, so only one polyline
                // is ever on the map.
                if (routePolyline != null) {
                    routePolyline.remove();
                }
                routePolyline = googleMap.addPolyline(new PolylineOptions().addAll(route.subList(0, drawnPoints)));
                if (drawnPoints < route.size()) {
                    handler.postDelayed(this, stepMs);
                }
            }
        });
    }

    public void removeRoutes() {
        // Clearing every pending callback stops an unfinished animation from drawing on top of the
        // next route.
        handler.removeCallbacksAndMessages(null);
        if (routePolyline != null) {
            routePolyline.remove();
            routePolyline = null;
        }
    }
}
