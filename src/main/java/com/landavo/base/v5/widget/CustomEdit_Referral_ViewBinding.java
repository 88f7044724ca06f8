/*
 * Binds CustomEdit_Referral's child views by id and wires the clear button and show-password
 * checkbox to its handler methods. The constructor looks each view up as required and casts it to
 * the field's type, keeping the two views that carry listeners so unbind can detach them. unbind
 * clears every bound field and removes both listeners.
 */
package com.landavo.base.v5.widget;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.landavo.base.v5.R;

public class CustomEdit_Referral_ViewBinding implements Unbinder {
    /**
     * Set to null by unbind, which is what makes a second unbind throw.
     */
    private CustomEdit_Referral target;

    /**
     * Held only so unbind can remove the listeners set on these views.
     */
    private View view2131362207;
    private View view2131362191;

    @UiThread
    public CustomEdit_Referral_ViewBinding(CustomEdit_Referral target) {
        // The one-argument form looks up views among the target's own children.
        this(target, target);
    }

    @UiThread
    public CustomEdit_Referral_ViewBinding(final CustomEdit_Referral target, View source) {
        this.target = target;

        View view;
        target.icon = Utils.findRequiredViewAsType(source, R.id.edit_text_icon_referral, "field 'icon'", ImageView.class);
        target.textInputLayout = Utils.findRequiredViewAsType(source, R.id.edit_text_input_layout_referral, "field 'textInputLayout'", TextInputLayout.class);
        // Looked up as a plain View first, so the same reference is cast for the field and kept
        // for the click listener.
        view = Utils.findRequiredView(source, R.id.edit_text_clear_referral, "field 'clearButton' and method 'clickClearButton'");
        target.clearButton = Utils.castView(view, R.id.edit_text_clear_referral, "field 'clearButton'", ImageButton.class);
        view2131362191 = view;
        // DebouncingOnClickListener guards against rapid repeated clicks before calling
        // clickClearButton.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.clickClearButton(clicked);
            }
        });
        target.greenTick = Utils.findRequiredViewAsType(source, R.id.edit_text_tick_referral, "field 'greenTick'", ImageView.class);
        target.errorLabel = Utils.findRequiredViewAsType(source, R.id.edit_text_error_referral, "field 'errorLabel'", TextView.class);
        target.main_linear = Utils.findRequiredViewAsType(source, R.id.error_edit_horizontal_layout_referral, "field 'main_linear'", LinearLayout.class);
        target.errorLabel_linear = Utils.findRequiredViewAsType(source, R.id.edit_text_error_linear_referral, "field 'errorLabel_linear'", LinearLayout.class);
        target.secondaryHint = Utils.findRequiredViewAsType(source, R.id.edit_text_secondHint_referral, "field 'secondaryHint'", TextView.class);
        target.iconSpace = Utils.findRequiredViewAsType(source, R.id.edit_text_icon_spacer_referral, "field 'iconSpace'", Space.class);
        view = Utils.findRequiredView(source, R.id.edit_text_show_password_referral, "method 'showPasswordChanged'");
        target.showPassword = Utils.castView(view, R.id.edit_text_show_password_referral, "field 'showPassword'", CheckBox.class);
        view2131362207 = view;
        ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                target.showPasswordChanged(checked);
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        CustomEdit_Referral target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.icon = null;
        target.textInputLayout = null;
        target.clearButton = null;
        target.greenTick = null;
        target.errorLabel = null;
        target.main_linear = null;
        target.errorLabel_linear = null;
        target.secondaryHint = null;
        target.iconSpace = null;
        target.showPassword = null;

        // Removing the listeners stops these views from calling back into the widget after
        // unbinding.
        view2131362191.setOnClickListener(null);
        view2131362191 = null;
        ((CompoundButton) view2131362207).setOnCheckedChangeListener(null);
        view2131362207 = null;
    }
}
