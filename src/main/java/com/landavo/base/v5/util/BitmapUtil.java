package com.landavo.base.v5.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * Screenshots and blurred backgrounds: a screen takes a screenshot of itself before it opens a
 * popup screen, and the popup shows that screenshot blurred behind it.
 */
public class BitmapUtil {

    private static final int BLUR_SCALE = 8;
    private static Bitmap lastScreenshot;

    /** Draws the view into a bitmap and keeps it as the last screenshot. */
    public static Bitmap getScreenshot(View view) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        lastScreenshot = bitmap;
        return bitmap;
    }

    /** The last screenshot blurred, or the view itself blurred when there is none. */
    public static Bitmap blur(View view) {
        Bitmap source = lastScreenshot != null ? lastScreenshot : getScreenshot(view);
        Bitmap small = Bitmap.createScaledBitmap(source, Math.max(1, source.getWidth() / BLUR_SCALE), Math.max(1, source.getHeight() / BLUR_SCALE), true);
        return Bitmap.createScaledBitmap(small, source.getWidth(), source.getHeight(), true);
    }
}
