/*
 * Connects PreferredDriver's fields to the views of its layout and routes taps on the yes and no
 * buttons to yesClicked and noClicked. The one-argument constructor searches the window's decor
 * view, and both constructors let the base binding run before any field is set. Every lookup is
 * required, so a missing id or a widget of another type fails at construction and names the field
 * in the message. unbind must be called once: it clears the fields and both click listeners, and a
 * second call throws.
 */
package com.landavo.base.v5.chastel.saveDrivers;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.landavo.base.v5.R;
import com.landavo.base.v5.base.CabsBaseActivity_ViewBinding;

public class PreferredDriver_ViewBinding extends CabsBaseActivity_ViewBinding {
    private PreferredDriver target;

    /**
     * Keeps the yes-button view so unbind can detach the click listener set on it.
     */
    private View view7f0e04a1;

    /**
     * Keeps the no-button view so unbind can detach the click listener set on it.
     */
    private View view7f0e04a0;

    @UiThread
    public PreferredDriver_ViewBinding(PreferredDriver target) {
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public PreferredDriver_ViewBinding(final PreferredDriver target, View source) {
        super(target, source);

        this.target = target;

        View view;
        target.ratingBar = Utils.findRequiredViewAsType(source, R.id.popup_preferred_driver_rating_bar, "field 'ratingBar'", RatingBar.class);
        // The button is first fetched as a plain View because the same reference both fills the
        // field and receives the listener.
        view = Utils.findRequiredView(source, R.id.popup_preferred_driver_button_yes, "field 'yes' and method 'yesClicked'");
        target.yes = Utils.castView(view, R.id.popup_preferred_driver_button_yes, "field 'yes'", Button.class);
        view7f0e04a1 = view;
        // DebouncingOnClickListener drops repeat taps that arrive before the main thread
        // re-enables it, so a quick double tap reaches yesClicked once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.yesClicked();
            }
        });
        view = Utils.findRequiredView(source, R.id.popup_preferred_driver_button_no, "field 'no' and method 'noClicked'");
        target.no = Utils.castView(view, R.id.popup_preferred_driver_button_no, "field 'no'", Button.class);
        view7f0e04a0 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.noClicked();
            }
        });
        target.imageView_preferred_driver_image = Utils.findRequiredViewAsType(source, R.id.imageView_preferred_driver_image, "field 'imageView_preferred_driver_image'", ImageView.class);
        target.driver_preferred_name = Utils.findRequiredViewAsType(source, R.id.driver_preferred_name, "field 'driver_preferred_name'", TextView.class);
        target.driver_preferred_message_textView = Utils.findRequiredViewAsType(source, R.id.driver_preferred_message_textView, "field 'driver_preferred_message_textView'", TextView.class);
        target.mainroot = Utils.findRequiredViewAsType(source, R.id.main_driver_preferred_linear, "field 'mainroot'", LinearLayout.class);
    }

    @Override
    public void unbind() {
        PreferredDriver target = this.target;
        // Nulling target first marks the binding as spent, which is what makes a second unbind
        // fail at this check.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.ratingBar = null;
        target.yes = null;
        target.no = null;
        target.imageView_preferred_driver_image = null;
        target.driver_preferred_name = null;
        target.driver_preferred_message_textView = null;
        target.mainroot = null;

        // Removing the listeners drops the anonymous classes' hold on the captured target, so the
        // buttons no longer keep the activity reachable.
        view7f0e04a1.setOnClickListener(null);
        view7f0e04a1 = null;
        view7f0e04a0.setOnClickListener(null);
        view7f0e04a0 = null;

        // The base binding clears its own views last.
        super.unbind();
    }
}
