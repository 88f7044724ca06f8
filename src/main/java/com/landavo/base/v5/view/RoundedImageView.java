/*
 * Clips the drawn image to the largest circle that fits in the view, centred in it.
 */
package com.landavo.base.v5.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * ImageView that shows its picture clipped to a circle.
 */
public class RoundedImageView extends AppCompatImageView {

    /**
     * One path is reused on every draw and rebuilt each time.
     */
    private final Path clipPath = new Path();

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        clipPath.reset();
        // The radius is half the shorter side. A 200×100 view clips to a circle centred at (100,
        // 50) with radius 50, and the corners outside it stay undrawn.
        clipPath.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
    }
}
