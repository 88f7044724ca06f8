/*
 * Connects PaymentChoice's layout to its button fields and click methods, and later takes that
 * connection apart. The constructor finds each required view by id, stores the buttons in the
 * target's fields and attaches debouncing click listeners. Those listeners call setupGPayDefault,
 * addCreditCard and doneClicked. skip_now is only looked up and gets no listener. unbind clears
 * the fields and listeners once; the base class does the same for its own bindings.
 */
package com.landavo.base.v5.activity.payment;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.landavo.base.v5.R;
import com.landavo.base.v5.base.CabsBaseActivity_ViewBinding;

public class PaymentChoice_ViewBinding extends CabsBaseActivity_ViewBinding {
  private PaymentChoice target;

  private View useGpayView;
  private View addCreditView;
  private View doneView;

  @UiThread
  public PaymentChoice_ViewBinding(PaymentChoice target) {
    // Searches the whole window decor view, so the activity's layout must already be set when this
    // constructor runs.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public PaymentChoice_ViewBinding(final PaymentChoice target, View source) {
    super(target, source);

    this.target = target;

    View view;
    // Fails if the id is missing from the layout; the text names the field and method for that
    // error message.
    view = Utils.findRequiredView(source, R.id.activity_payment_choice_use_gpay, "field 'use_gpay' and method 'setupGPayDefault'");
    target.use_gpay = Utils.castView(view, R.id.activity_payment_choice_use_gpay, "field 'use_gpay'", Button.class);
    useGpayView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.setupGPayDefault();
      }
    });
    view = Utils.findRequiredView(source, R.id.activity_payment_choice_add_card, "field 'add_credit' and method 'addCreditCard'");
    target.add_credit = Utils.castView(view, R.id.activity_payment_choice_add_card, "field 'add_credit'", Button.class);
    addCreditView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.addCreditCard();
      }
    });
    target.skip_now = Utils.findRequiredViewAsType(source, R.id.activity_addcard_confirm_button_skip, "field 'skip_now'", Button.class);
    view = Utils.findRequiredView(source, R.id.activity_payment_choice_toolbar_skip_submit, "method 'doneClicked'");
    doneView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.doneClicked();
      }
    });
  }

  @Override
  public void unbind() {
    PaymentChoice target = this.target;
    // target is cleared first, so a second unbind throws instead of clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.use_gpay = null;
    target.add_credit = null;
    target.skip_now = null;

    useGpayView.setOnClickListener(null);
    useGpayView = null;
    addCreditView.setOnClickListener(null);
    addCreditView = null;
    doneView.setOnClickListener(null);
    doneView = null;

    // Called last, after this class has cleared its own fields and listeners.
    super.unbind();
  }
}
