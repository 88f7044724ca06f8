package com.landavo.base.v5.view;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.squareup.picasso.Picasso;

/**
 * An image view that can also show a picture from the web.
 */
public class InactiveImageView extends AppCompatImageView {

    public InactiveImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Loads the picture in the background. The current image is kept as the placeholder, so it
     * stays until the picture arrives, and stays if loading fails.
     */
    public void setImageUrl(String url) {
        Picasso.with(getContext()).load(url).placeholder(getDrawable()).into(this);
    }
}
