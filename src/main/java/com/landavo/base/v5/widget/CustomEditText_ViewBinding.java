/*
 * Fills CustomEditText's view fields and connects its two event handlers to views found in an
 * inflated hierarchy, then undoes that wiring in unbind. Every lookup uses the required variants,
 * which throw if an id is missing or the view has the wrong type, so the layout must contain all
 * ten ids. The clear button and the show-password checkbox are kept in fields so unbind can remove
 * the listeners placed on them. unbind works once; a second call throws.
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

public class CustomEditText_ViewBinding implements Unbinder {
  private CustomEditText target;

  private View clearButtonView;

  private View showPasswordView;

  @UiThread
  public CustomEditText_ViewBinding(CustomEditText target) {
    // Uses the target itself as the root for the view lookups.
    this(target, target);
  }

  @UiThread
  public CustomEditText_ViewBinding(final CustomEditText target, View source) {
    this.target = target;

    View view;
    target.icon = Utils.findRequiredViewAsType(source, R.id.edit_text_icon, "field 'icon'", ImageView.class);
    target.textInputLayout = Utils.findRequiredViewAsType(source, R.id.edit_text_input_layout, "field 'textInputLayout'", TextInputLayout.class);
    // One lookup serves both the field and the click handler, so the message names both.
    view = Utils.findRequiredView(source, R.id.edit_text_clear, "field 'clearButton' and method 'clickClearButton'");
    target.clearButton = Utils.castView(view, R.id.edit_text_clear, "field 'clearButton'", ImageButton.class);
    clearButtonView = view;
    // The debouncing listener filters rapid repeated clicks before calling clickClearButton.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.clickClearButton(clicked);
      }
    });
    target.greenTick = Utils.findRequiredViewAsType(source, R.id.edit_text_tick, "field 'greenTick'", ImageView.class);
    target.errorLabel = Utils.findRequiredViewAsType(source, R.id.edit_text_error, "field 'errorLabel'", TextView.class);
    target.main_linear = Utils.findRequiredViewAsType(source, R.id.error_edit_horizontal_layout, "field 'main_linear'", LinearLayout.class);
    target.errorLabel_linear = Utils.findRequiredViewAsType(source, R.id.edit_text_error_linear, "field 'errorLabel_linear'", LinearLayout.class);
    target.secondaryHint = Utils.findRequiredViewAsType(source, R.id.edit_text_secondHint, "field 'secondaryHint'", TextView.class);
    target.iconSpace = Utils.findRequiredViewAsType(source, R.id.edit_text_icon_spacer, "field 'iconSpace'", Space.class);
    // A required lookup, so showPassword is non-null after binding despite its nullable
    // annotation.
    view = Utils.findRequiredView(source, R.id.edit_text_show_password, "method 'showPasswordChanged'");
    target.showPassword = Utils.castView(view, R.id.edit_text_show_password, "field 'showPassword'", CheckBox.class);
    showPasswordView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        // Each checked-state change, including one set in code, switches the field's password
        // visibility.
        target.showPasswordChanged(isChecked);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    CustomEditText target = this.target;
    // Guards against a second unbind, after which target is already null.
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

    // Removing the listeners keeps the views from calling back into a target whose fields are now
    // null.
    clearButtonView.setOnClickListener(null);
    clearButtonView = null;
    ((CompoundButton) showPasswordView).setOnCheckedChangeListener(null);
    showPasswordView = null;
  }
}
