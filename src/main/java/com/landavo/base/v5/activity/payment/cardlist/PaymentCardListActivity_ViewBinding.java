/*
 * Binds PaymentCardListActivity's toolbar skip TextView and gives it a debounced click listener
 * that calls skipClicked. unbind detaches the listener, nulls the field and the stored view, and
 * then hands off to the base unbind. Calling unbind a second time throws IllegalStateException.
 */
package com.landavo.base.v5.activity.payment.cardlist;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.landavo.base.v5.R;
import com.landavo.base.v5.base.CabsBaseActivity_ViewBinding;

public class PaymentCardListActivity_ViewBinding extends CabsBaseActivity_ViewBinding {
  private PaymentCardListActivity target;

  private View view2131361932;

  @UiThread
  public PaymentCardListActivity_ViewBinding(PaymentCardListActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public PaymentCardListActivity_ViewBinding(final PaymentCardListActivity target, View source) {
    super(target, source);

    this.target = target;

    View view;
    // Fails at bind time with a message naming the field if the layout lacks this id.
    view = Utils.findRequiredView(source, R.id.activity_card_list_toolbar_skip_submit, "field 'activity_card_list_toolbar_skip_submit' and method 'skipClicked'");
    // castView throws if the found view is not a TextView.
    target.activity_card_list_toolbar_skip_submit = Utils.castView(view, R.id.activity_card_list_toolbar_skip_submit, "field 'activity_card_list_toolbar_skip_submit'", TextView.class);
    view2131361932 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.skipClicked();
      }
    });
  }

  @Override
  public void unbind() {
    PaymentCardListActivity target = this.target;
    // target is nulled first, so any later unbind call reaches this throw.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.activity_card_list_toolbar_skip_submit = null;

    view2131361932.setOnClickListener(null);
    view2131361932 = null;

    super.unbind();
  }
}
