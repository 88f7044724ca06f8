/*
 * The clear icon sits in the end compound-drawable slot. It is added or removed on every text
 * change, and a touch released over that area empties the field. The init method sets this up from
 * both constructors.
 */
package com.landavo.base.v5.view.clearableedittext;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.landavo.base.v5.R;

/**
 * An EditText that shows a clear icon at its end while it holds text; a tap on the icon empties it.
 */
public class ClearableEditText extends AppCompatEditText {

    private Drawable clearIcon;

    public ClearableEditText(Context context) {
        super(context);
        init();
    }

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        clearIcon = ContextCompat.getDrawable(getContext(), R.drawable.icon_clear_text);
        // setCompoundDrawables draws a drawable with its own bounds, so without this call the icon
        // would have zero size and not show.
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
        // The super constructor may already have set text from the XML attributes, so the icon
        // state is set once here, before any change event.
        updateClearIcon();
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateClearIcon();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void updateClearIcon() {
        Drawable[] drawables = getCompoundDrawables();
        // Keeps the start, top and bottom drawables as they are and replaces only the right-hand
        // one, at index 2.
        setCompoundDrawables(drawables[0], drawables[1], length() > 0 ? clearIcon : null, drawables[3]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The hit area runs from the icon's left edge to the view's right edge. For example, with
        // a width of 400, right padding of 16 and an icon 48 wide, any release at x 336 or more
        // clears the text. Only ACTION_UP is caught here, so the down and move events still reach
        // the normal EditText handling.
        if (length() > 0 && event.getAction() == MotionEvent.ACTION_UP
                && event.getX() >= getWidth() - getPaddingRight() - clearIcon.getIntrinsicWidth()) {
            setText("");
            return true;
        }
        return super.onTouchEvent(event);
    }
}
