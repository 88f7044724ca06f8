package com.landavo.base.v5.activity.booking.homescreen;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;

/**
 * A map view that tells its MapTouchListener about the user's touches and, once the finger is
 * lifted, when the camera has stopped moving.
 */
public class CustomMapView extends MapView {

    /** How often the camera is checked for rest after a release. */
    private static final long SETTLE_CHECK_MS = 300;

    private MapTouchListener mapTouchListener;
    private GoogleMap map;
    private CameraPosition lastPosition;

    private final Runnable settleCheck = new Runnable() {
        @Override
        public void run() {
            CameraPosition position = map.getCameraPosition();
            if (position.target.equals(lastPosition.target) && position.zoom == lastPosition.zoom) {
                if (mapTouchListener != null) {
                    mapTouchListener.MapSettled();
                }
            } else {
                lastPosition = position;
                postDelayed(this, SETTLE_CHECK_MS);
            }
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
    }

    public void setMapTouchListener(MapTouchListener mapTouchListener) {
        this.mapTouchListener = mapTouchListener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (mapTouchListener != null) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    removeCallbacks(settleCheck);
                    mapTouchListener.MapTouched();
                    mapTouchListener.MapUnSettled();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    mapTouchListener.MapReleased();
                    if (map != null) {
                        lastPosition = map.getCameraPosition();
                        postDelayed(settleCheck, SETTLE_CHECK_MS);
                    }
                    break;
            }
        }
        return super.dispatchTouchEvent(event);
    }
}
