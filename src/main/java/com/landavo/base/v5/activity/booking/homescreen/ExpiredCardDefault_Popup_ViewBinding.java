/*
 * Binds ExpiredCardDefault_Popup's three views from a source view and routes clicks on the OK
 * button and the cross sign to onOkClicked and onCrossClicked. The constructor looks up each view
 * by id and fails if one is missing or of the wrong type. It keeps the two clicked views so unbind
 * can detach their listeners, and unbind may run only once.
 */
package com.landavo.base.v5.activity.booking.homescreen;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.landavo.base.v5.R;
import com.landavo.base.v5.base.CabsBaseActivity_ViewBinding;

public class ExpiredCardDefault_Popup_ViewBinding extends CabsBaseActivity_ViewBinding
{
    private ExpiredCardDefault_Popup target;

    private View view2131362463;
    private View view2131362120;

    @UiThread
    public ExpiredCardDefault_Popup_ViewBinding(ExpiredCardDefault_Popup target)
    {
        // With no explicit source, the window's decor view is searched, so the activity's content
        // view must already be set.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public ExpiredCardDefault_Popup_ViewBinding(final ExpiredCardDefault_Popup target, View source)
    {
        super(target, source);

        this.target = target;

        View view;
        target.rootLayout = Utils.findRequiredViewAsType(source, R.id.mainroot2_forgot_password_linear_expired, "field 'rootLayout'", LinearLayout.class);
        view = Utils.findRequiredView(source, R.id.ok_forgot_password_button_expired, "field 'ok' and method 'onOkClicked'");
        target.ok = Utils.castView(view, R.id.ok_forgot_password_button_expired, "field 'ok'", Button.class);
        view2131362463 = view;
        // DebouncingOnClickListener drops a click that follows too closely on an earlier one, so a
        // double tap does not open the card list twice.
        view.setOnClickListener(new DebouncingOnClickListener()
        {
            @Override
            public void doClick(View p0)
            {
                target.onOkClicked();
            }
        });
        view = Utils.findRequiredView(source, R.id.cross_sign, "field 'crossSign' and method 'onCrossClicked'");
        target.crossSign = Utils.castView(view, R.id.cross_sign, "field 'crossSign'", TextView.class);
        view2131362120 = view;
        view.setOnClickListener(new DebouncingOnClickListener()
        {
            @Override
            public void doClick(View p0)
            {
                target.onCrossClicked();
            }
        });
    }

    @Override
    public void unbind()
    {
        ExpiredCardDefault_Popup target = this.target;
        // A second unbind fails here, before anything on the target is cleared.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        this.target = null;

        target.rootLayout = null;
        target.ok = null;
        target.crossSign = null;

        view2131362463.setOnClickListener(null);
        view2131362463 = null;
        view2131362120.setOnClickListener(null);
        view2131362120 = null;

        super.unbind();
    }
}
