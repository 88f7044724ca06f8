/*
 * Links a drag handle and a text bubble to one RecyclerView in two directions. Touch drags turn a
 * vertical position into a proportion from 0 to 1, which moves the handle, scrolls the list and
 * sets the bubble text. List scrolls turn the scroll offset into the same proportion and move only
 * the handle. setViewsToUse must run before any touch, because onTouchEvent uses the handle and
 * bubble without a null check. setRecyclerView must run before a drag, because the list is read
 * during the drag.
 */
package com.landavo.base.v5.view.recyclerview;

import android.content.Context;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Drag handle beside a RecyclerView: dragging it scrolls the list to the same relative position
 * and shows a bubble with the adapter's text for that row; scrolling the list moves the handle.
 */
public class RecyclerViewFastScroller extends LinearLayout {

    /**
     * The list's adapter may implement this interface to supply the bubble text for a row.
     * Adapters that don't implement it leave the bubble text unchanged.
     */
    public interface BubbleTextGetter {
        String getTextToShowInBubble(int pos);
    }

    private TextView bubble;
    private View handle;
    private RecyclerView recyclerView;

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // A selected handle means a drag is in progress. Skipping then keeps the scroll that
            // the drag itself causes from moving the handle a second time.
            if (handle == null || handle.isSelected()) {
                return;
            }
            int offset = recyclerView.computeVerticalScrollOffset();
            // The range is the scrollable distance, which is total content minus the visible part.
            // An offset of 500 with a range of 1000 places the handle at 0.5. A list that fits
            // entirely gives a range of 0, and the handle stays at the top.
            int range = recyclerView.computeVerticalScrollRange() - recyclerView.computeVerticalScrollExtent();
            setHandlePosition(range > 0 ? (float) offset / range : 0f);
        }
    };

    public RecyclerViewFastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setClipChildren(false);
    }

    public void setViewsToUse(@LayoutRes int layoutResId, @IdRes int bubbleResId, @IdRes int handleResId) {
        LayoutInflater.from(getContext()).inflate(layoutResId, this, true);
        bubble = (TextView) findViewById(bubbleResId);
        bubble.setVisibility(INVISIBLE);
        handle = findViewById(handleResId);
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        // Detaches from any earlier list, so only the current list moves the handle.
        if (this.recyclerView != null) {
            this.recyclerView.removeOnScrollListener(scrollListener);
        }
        this.recyclerView = recyclerView;
        recyclerView.addOnScrollListener(scrollListener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A touch that starts left of the handle's x is not taken. Returning false also
                // means the rest of that gesture is not delivered here.
                if (event.getX() < handle.getX()) {
                    return false;
                }
                handle.setSelected(true);
                bubble.setVisibility(VISIBLE);
            // ACTION_DOWN falls through into this case, so the first touch already jumps the
            // handle and the list to the touched spot.
            case MotionEvent.ACTION_MOVE:
                // The touch y is clamped to the view's height. In a 600-pixel-high view, y 300
                // gives 0.5, and a y above or below the view gives 0 or 1.
                float proportion = Math.max(0f, Math.min(1f, event.getY() / getHeight()));
                setHandlePosition(proportion);
                scrollRecyclerTo(proportion);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                handle.setSelected(false);
                bubble.setVisibility(INVISIBLE);
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void scrollRecyclerTo(float proportion) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        int itemCount = adapter.getItemCount();
        if (itemCount == 0) {
            return;
        }
        // The proportion is scaled to an item index. With 40 items, 0.5 scrolls to position 20,
        // and 1.0 gives 40, which is clamped to the last index, 39.
        int position = Math.min(itemCount - 1, (int) (proportion * itemCount));
        recyclerView.scrollToPosition(position);
        if (adapter instanceof BubbleTextGetter) {
            bubble.setText(((BubbleTextGetter) adapter).getTextToShowInBubble(position));
        }
    }

    private void setHandlePosition(float proportion) {
        // The handle travels only over the height minus its own height, so it never leaves the
        // view. With a height of 600, a handle 60 high and 0.5, the handle's top is at 270.
        float handleY = proportion * (getHeight() - handle.getHeight());
        handle.setY(handleY);
        // The bubble's bottom lines up with the handle's centre, which is 300 in that example, and
        // the bubble is never placed above the top edge.
        bubble.setY(Math.max(0f, handleY + handle.getHeight() / 2f - bubble.getHeight()));
    }
}
