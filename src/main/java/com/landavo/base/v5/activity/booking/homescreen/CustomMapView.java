/*
 * Polls the GoogleMap camera on the main thread to find when a move has ended, and reports touches
 * to MapTouchListener. init must receive the map before polling starts. onResume restarts the poll
 * only after init has stored a map, and onPause and onDestroy stop it. The touch dispatcher and
 * the poll share the touching and moving flags, so a lifted finger lets the next still check
 * report the map as settled.
 */
package com.landavo.base.v5.activity.booking.homescreen;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;

/**
 * A map view that tells its MapTouchListener about the user's touches and when the camera has
 * come to rest after moving, whether the user or the app moved it. While resumed it checks the
 * camera every SETTLE_CHECK_MS; a camera that is still after a move (or after the finger is
 * lifted) has settled.
 */
public class CustomMapView extends MapView {

    private static final long SETTLE_CHECK_MS = 300;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private MapTouchListener mapTouchListener;
    private GoogleMap map;
    /**
     * The camera seen at the last check. Only target and zoom are compared, so a change in bearing
     * or tilt alone does not count as movement.
     */
    private CameraPosition lastPosition;
    private boolean touching;
    private boolean moving;

    private final Runnable cameraCheck = new Runnable() {
        @Override
        public void run() {
            CameraPosition position = map.getCameraPosition();
            // Example: the target changes, so the new position is stored and moving is set. If the
            // next check 300 ms later finds the camera unchanged and no finger down, MapSettled
            // fires once and moving is cleared, so later still checks stay quiet.
            if (!position.target.equals(lastPosition.target) || position.zoom != lastPosition.zoom) {
                lastPosition = position;
                moving = true;
            } else if (moving && !touching) {
                moving = false;
                if (mapTouchListener != null) {
                    mapTouchListener.MapSettled();
                }
            }
            // The check reposts itself every time, so it keeps running until its callbacks are
            // removed.
            handler.postDelayed(this, SETTLE_CHECK_MS);
        }
    };

    public CustomMapView(Context context) {
        super(context);
    }

    public CustomMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomMapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void init(GoogleMap map, Activity activity) {
        this.map = map;
        // lastPosition is set before the first check, so the poll never compares against null.
        lastPosition = map.getCameraPosition();
        startCameraCheck();
    }

    public void setMapTouchListener(MapTouchListener mapTouchListener) {
        this.mapTouchListener = mapTouchListener;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (map != null) {
            startCameraCheck();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacks(cameraCheck);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(cameraCheck);
    }

    private void startCameraCheck() {
        // Removing any pending check first keeps repeated starts from running two loops in
        // parallel.
        handler.removeCallbacks(cameraCheck);
        handler.postDelayed(cameraCheck, SETTLE_CHECK_MS);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touching = true;
                if (mapTouchListener != null) {
                    mapTouchListener.MapTouched();
                    // MapUnSettled is sent on every finger-down, even when the camera has not
                    // moved yet.
                    mapTouchListener.MapUnSettled();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touching = false;
                // Marking the map as moving on lift means even a tap that does not move the camera
                // ends in MapSettled at the next still check.
                moving = true;
                if (mapTouchListener != null) {
                    mapTouchListener.MapReleased();
                }
                break;
        }
        // The event is always passed on to MapView, so map gestures keep working; the listener
        // only observes them.
        return super.dispatchTouchEvent(event);
    }
}
