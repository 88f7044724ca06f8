/*
 * Fills the view fields of a PaymentCardListRVAdapter.CardListHolder from its row view: nine typed
 * views plus an untyped separator. No listeners are set, so unbind only nulls the same ten fields
 * and the target reference. A second unbind throws IllegalStateException.
 */
package com.landavo.base.v5.activity.payment.cardlist;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.landavo.base.v5.R;

public class PaymentCardListRVAdapter$CardListHolder_ViewBinding implements Unbinder {
  private PaymentCardListRVAdapter.CardListHolder target;

  /**
   * The source is the row view passed in directly, not a window decor view, since a holder has no
   * window of its own.
   */
  @UiThread
  public PaymentCardListRVAdapter$CardListHolder_ViewBinding(PaymentCardListRVAdapter.CardListHolder target, View source) {
    this.target = target;

    // The row layout must contain each of these ids with a matching type, or
    // findRequiredViewAsType throws while the holder is being created.
    target.paymentListCardView = Utils.findRequiredViewAsType(source, R.id.payment_card_list_card_view, "field 'paymentListCardView'", CardView.class);
    target.itemCardIcon = Utils.findRequiredViewAsType(source, R.id.card_list_row_icon, "field 'itemCardIcon'", ImageView.class);
    target.ivIconExclamation = Utils.findRequiredViewAsType(source, R.id.iv_icon_exclamation, "field 'ivIconExclamation'", ImageView.class);
    target.itemCardName = Utils.findRequiredViewAsType(source, R.id.card_list_row_name, "field 'itemCardName'", TextView.class);
    target.itemCardNumber = Utils.findRequiredViewAsType(source, R.id.card_list_row_number, "field 'itemCardNumber'", TextView.class);
    target.defaultText = Utils.findRequiredViewAsType(source, R.id.card_default_text, "field 'defaultText'", LinearLayout.class);
    target.cardListPanel = Utils.findRequiredViewAsType(source, R.id.card_list_panel, "field 'cardListPanel'", LinearLayout.class);
    target.cardOption = Utils.findRequiredViewAsType(source, R.id.card_list_option, "field 'cardOption'", TextView.class);
    target.expiryDate = Utils.findRequiredViewAsType(source, R.id.card_list_row_expiry, "field 'expiryDate'", TextView.class);
    // Looked up without a type check, because the field is a plain View.
    target.separator = Utils.findRequiredView(source, R.id.separator, "field 'separator'");
  }

  @Override
  @CallSuper
  public void unbind() {
    PaymentCardListRVAdapter.CardListHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.paymentListCardView = null;
    target.itemCardIcon = null;
    target.ivIconExclamation = null;
    target.itemCardName = null;
    target.itemCardNumber = null;
    target.defaultText = null;
    target.cardListPanel = null;
    target.cardOption = null;
    target.expiryDate = null;
    target.separator = null;
  }
}
