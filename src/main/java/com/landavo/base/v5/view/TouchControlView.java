package com.landavo.base.v5.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A cover laid over the map. While enableTouch is false it takes every touch, so the map under it
 * cannot be moved; while true, touches pass through to the map.
 */
public class TouchControlView extends View {

    public boolean enableTouch;

    public TouchControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return !enableTouch;
    }
}
