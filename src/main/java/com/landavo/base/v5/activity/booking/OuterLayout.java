package com.landavo.base.v5.activity.booking;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.landavo.base.v5.R;

/**
 * Holds the map and, as its last child, a sheet aligned to the bottom that slides between three
 * heights: CLOSED leaves only the title (confirm_booking_layout_title) in view, STEP1 the title and
 * the info panel (confirm_booking_layout_info_panel), STEP2 the whole sheet.
 */
public class OuterLayout extends RelativeLayout {

    public enum OPEN_STATUS {
        CLOSED,
        STEP1,
        STEP2
    }

    public interface StatusListener {
        /**
         * 0 when closed, 1 when fully open; called whenever the sheet moves.
         */
        void onProgress(float progress);
    }

    private static final int SLIDE_DURATION = 300;

    private OPEN_STATUS openStatus = OPEN_STATUS.STEP2;
    private StatusListener statusListener;
    private float reportedProgress = -1f;
    private boolean sliding = false;

    public OuterLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OPEN_STATUS getOpenStatus() {
        return openStatus;
    }

    public void setOpenStatus(OPEN_STATUS status) {
        openStatus = status;
        sliding = true;
        getSheet().animate()
                .translationY(offsetFor(status))
                .setDuration(SLIDE_DURATION)
                .setUpdateListener(animation -> reportProgress())
                .withEndAction(() -> {
                    sliding = false;
                    reportProgress();
                });
    }

    public void setStatusListener(StatusListener statusListener) {
        this.statusListener = statusListener;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The sheet's height changes with its content, so its resting place is worked out again.
        if (!sliding) {
            getSheet().setTranslationY(offsetFor(openStatus));
            reportProgress();
        }
    }

    private View getSheet() {
        return getChildAt(getChildCount() - 1);
    }

    /**
     * How far the sheet is moved down, out of view, for the given status.
     */
    private float offsetFor(OPEN_STATUS status) {
        float visible = getResources().getDimension(R.dimen.confirm_booking_layout_title);
        if (status == OPEN_STATUS.STEP2) {
            return 0;
        } else if (status == OPEN_STATUS.STEP1) {
            visible += getResources().getDimension(R.dimen.confirm_booking_layout_info_panel);
        }
        return Math.max(0, getSheet().getHeight() - visible);
    }

    private void reportProgress() {
        float closedOffset = offsetFor(OPEN_STATUS.CLOSED);
        float progress = closedOffset > 0 ? 1 - getSheet().getTranslationY() / closedOffset : 1f;
        progress = Math.max(0f, Math.min(1f, progress));
        if (statusListener != null && progress != reportedProgress) {
            reportedProgress = progress;
            statusListener.onProgress(progress);
        }
    }
}
