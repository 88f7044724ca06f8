/*
 * Looks up seven views in RateDriver's layout by id and stores each in the matching activity
 * field, then clears them again on unbind. The one-argument constructor uses the window's decor
 * view as the search root, and the base binding runs before any field is set. Every lookup is
 * required, so a missing id or a view of another type fails at bind time and names the field. No
 * listeners are attached here; RateDriver sets its rating bar and submit listeners itself after
 * binding.
 */
package com.landavo.base.v5.chastel.saveDrivers;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import butterknife.internal.Utils;

import com.landavo.base.v5.R;
import com.landavo.base.v5.base.CabsBaseActivity_ViewBinding;

public class RateDriver_ViewBinding extends CabsBaseActivity_ViewBinding {
    private RateDriver target;

    @UiThread
    public RateDriver_ViewBinding(RateDriver target) {
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public RateDriver_ViewBinding(RateDriver target, View source) {
        super(target, source);

        this.target = target;

        target.ratingBar = Utils.findRequiredViewAsType(source, R.id.act_bkg_summary_rb_driver_rating, "field 'ratingBar'", RatingBar.class);
        target.rating_title = Utils.findRequiredViewAsType(source, R.id.activity_rate_driver_rating_title, "field 'rating_title'", TextView.class);
        target.activity_rate_driver_submit = Utils.findRequiredViewAsType(source, R.id.activity_rate_driver_submit, "field 'activity_rate_driver_submit'", Button.class);
        target.driverAvatar = Utils.findRequiredViewAsType(source, R.id.act_bkg_summary_driver_iv_avatar, "field 'driverAvatar'", ImageView.class);
        target.driverName = Utils.findRequiredViewAsType(source, R.id.driverName, "field 'driverName'", TextView.class);
        target.address = Utils.findRequiredViewAsType(source, R.id.act_bkg_summary_tv_to, "field 'address'", TextView.class);
        target.mainroot = Utils.findRequiredViewAsType(source, R.id.mainroot_rate_driver_linear, "field 'mainroot'", LinearLayout.class);
    }

    @Override
    public void unbind() {
        RateDriver target = this.target;
        // Nulling target on the first call is what makes a second unbind throw here.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.ratingBar = null;
        target.rating_title = null;
        target.activity_rate_driver_submit = null;
        target.driverAvatar = null;
        target.driverName = null;
        target.address = null;
        target.mainroot = null;

        // The base binding clears its own views after this class's fields.
        super.unbind();
    }
}
