/*
 * Binds SetupGPayDefault's two buttons from its decor view and attaches debounced click listeners
 * that call clickSkipPayment and clicksetGpayDefault. The constructor sets up the fields and
 * listeners, and unbind removes the listeners, nulls the fields and then calls the base unbind. A
 * second unbind throws IllegalStateException.
 */
package com.landavo.base.v5.activity.payment;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.landavo.base.v5.R;
import com.landavo.base.v5.base.CabsBaseActivity_ViewBinding;

public class SetupGPayDefault_ViewBinding extends CabsBaseActivity_ViewBinding {
  private SetupGPayDefault target;

  /**
   * The bound views are kept so unbind can detach their listeners.
   */
  private View view2131361930;

  private View view2131361929;

  @UiThread
  public SetupGPayDefault_ViewBinding(SetupGPayDefault target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SetupGPayDefault_ViewBinding(final SetupGPayDefault target, View source) {
    super(target, source);

    this.target = target;

    View view;
    // findRequiredView throws if the id is absent, and its message names the field and method that
    // needed it.
    view = Utils.findRequiredView(source, R.id.activity_addcard_confirm_button_skip, "field 'skip_btn' and method 'clickSkipPayment'");
    target.skip_btn = Utils.castView(view, R.id.activity_addcard_confirm_button_skip, "field 'skip_btn'", Button.class);
    view2131361930 = view;
    // The debouncing listener ignores further clicks until the main thread has run the reset it
    // posts, so a double tap calls the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickSkipPayment();
      }
    });
    view = Utils.findRequiredView(source, R.id.activity_addcard_confirm_button_default, "field 'default_btn' and method 'clicksetGpayDefault'");
    target.default_btn = Utils.castView(view, R.id.activity_addcard_confirm_button_default, "field 'default_btn'", Button.class);
    view2131361929 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clicksetGpayDefault();
      }
    });
  }

  @Override
  public void unbind() {
    SetupGPayDefault target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.skip_btn = null;
    target.default_btn = null;

    view2131361930.setOnClickListener(null);
    view2131361930 = null;
    view2131361929.setOnClickListener(null);
    view2131361929 = null;

    // The base class releases its own bindings last, after this class has cleared its fields.
    super.unbind();
  }
}
