/*
 * Looks up ten views of the tracking screen by id and stores each in the activity field of the
 * same role, after the base binding has bound its own fields. unbind nulls these fields and then
 * lets the base binding clear its share. The one-argument constructor searches the whole window;
 * the two-argument one searches any given root view.
 */
package com.landavo.base.v5.activity.booking;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.internal.Utils;

import com.landavo.base.v5.R;
import com.landavo.base.v5.base.CabsBaseActivity_ViewBinding;
import com.landavo.base.v5.view.TouchControlView;

/**
 * Binds the tracking screen's sheet, payment and notes views onto the activity; unbind releases
 * them.
 */
public class WhereIsMyCabWithConfirmedActivity_ViewBinding extends CabsBaseActivity_ViewBinding {
    private WhereIsMyCabWithConfirmedActivity target;

    @UiThread
    public WhereIsMyCabWithConfirmedActivity_ViewBinding(WhereIsMyCabWithConfirmedActivity target) {
        // The decor view is the window's top view, so any id in the content layout can be found
        // beneath it.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public WhereIsMyCabWithConfirmedActivity_ViewBinding(WhereIsMyCabWithConfirmedActivity target, View source) {
        // The base binding binds its fields first, so they are set before this class's fields.
        super(target, source);

        this.target = target;

        // Each Butter Knife lookup fails with an error naming the quoted field if the id is
        // missing or the view has another type, so the layout must contain all ten.
        target.bookingDetailsCabTitle = Utils.findRequiredViewAsType(source, R.id.n_my_booking_details_cab_title, "field 'bookingDetailsCabTitle'", TextView.class);
        // rootLayout is cast to OuterLayout, so the view with rlayout_root in the layout must be
        // an OuterLayout.
        target.rootLayout = Utils.findRequiredViewAsType(source, R.id.rlayout_root, "field 'rootLayout'", OuterLayout.class);
        target.chevron = Utils.findRequiredViewAsType(source, R.id.chevron, "field 'chevron'", ImageView.class);
        target.callText = Utils.findRequiredViewAsType(source, R.id.callText, "field 'callText'", TextView.class);
        target.mapTinter = Utils.findRequiredViewAsType(source, R.id.map_tinter, "field 'mapTinter'", TouchControlView.class);
        target.markerLayoutImage = Utils.findRequiredViewAsType(source, R.id.markerA, "field 'markerLayoutImage'", RelativeLayout.class);
        target.textViewDriverNote = Utils.findRequiredViewAsType(source, R.id.textViewDriverNote, "field 'textViewDriverNote'", TextView.class);
        target.paymentTitle = Utils.findRequiredViewAsType(source, R.id.paymentTitle, "field 'paymentTitle'", TextView.class);
        target.paymentOptionLabel = Utils.findRequiredViewAsType(source, R.id.paymentOptionLabel, "field 'paymentOptionLabel'", TextView.class);
        target.nMyBookingDetailsPaymentText = Utils.findRequiredViewAsType(source, R.id.n_my_booking_details_payment_text, "field 'nMyBookingDetailsPaymentText'", TextView.class);
    }

    @Override
    public void unbind() {
        WhereIsMyCabWithConfirmedActivity target = this.target;
        // The first unbind nulls target, so a second call throws here instead of clearing twice.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.bookingDetailsCabTitle = null;
        target.rootLayout = null;
        target.chevron = null;
        target.callText = null;
        target.mapTinter = null;
        target.markerLayoutImage = null;
        target.textViewDriverNote = null;
        target.paymentTitle = null;
        target.paymentOptionLabel = null;
        target.nMyBookingDetailsPaymentText = null;

        // The base class clears its own fields only after this class's fields are cleared.
        super.unbind();
    }
}
