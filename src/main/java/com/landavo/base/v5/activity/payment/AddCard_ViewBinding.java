/*
 * Wires the add-card form to AddCard's fields and handlers. The skip/submit text, the scan image
 * and the CVV info image get debounced click handlers. Four CustomEditText inputs get focus
 * listeners that pass on only the has-focus flag. The confirm button and five card brand icons are
 * bound as fields only. Each view that receives a listener is also kept in a field of this class
 * so unbind can remove that listener. unbind then nulls every bound field of AddCard and finally
 * calls the base class unbind.
 */
package com.landavo.base.v5.activity.payment;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.landavo.base.v5.R;
import com.landavo.base.v5.base.CabsBaseActivity_ViewBinding;
import com.landavo.base.v5.widget.CustomEditText;

public class AddCard_ViewBinding extends CabsBaseActivity_ViewBinding {
  private AddCard target;

  private View view2131361928;

  private View view2131362236;

  private View view2131362238;

  private View view2131362237;

  private View view2131362239;

  private View view2131362000;

  private View view2131362327;

  @UiThread
  public AddCard_ViewBinding(AddCard target) {
    // Uses the window's decor view as the root, so every id below is looked up across the whole
    // window.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public AddCard_ViewBinding(final AddCard target, View source) {
    super(target, source);

    this.target = target;

    View view;
    // findRequiredView then castView: the same view is stored in an AddCard field and also gets a
    // listener. The first call throws if the id is missing, the second if the view is not a
    // TextView.
    view = Utils.findRequiredView(source, R.id.activity_add_card_toolbar_skip_submit, "field 'addPaymentLater' and method 'doneClicked'");
    target.addPaymentLater = Utils.castView(view, R.id.activity_add_card_toolbar_skip_submit, "field 'addPaymentLater'", TextView.class);
    view2131361928 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.doneClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.et_add_card_card_number, "field 'etCardNumber' and method 'cardNumberFocusChanged'");
    target.etCardNumber = Utils.castView(view, R.id.et_add_card_card_number, "field 'etCardNumber'", CustomEditText.class);
    view2131362236 = view;
    // Forwards only p1, which is true when the card number field gains focus and false when it
    // loses it; p0 is not used.
    view.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(android.view.View p0, boolean p1) {
        target.cardNumberFocusChanged(p1);
      }
    });
    // The expiry, CVV and nickname inputs below follow the same pattern, each calling its own
    // focus handler on AddCard.
    view = Utils.findRequiredView(source, R.id.et_add_card_expiry, "field 'etExpiry' and method 'expiryFocusChanged'");
    target.etExpiry = Utils.castView(view, R.id.et_add_card_expiry, "field 'etExpiry'", CustomEditText.class);
    view2131362238 = view;
    view.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(android.view.View p0, boolean p1) {
        target.expiryFocusChanged(p1);
      }
    });
    view = Utils.findRequiredView(source, R.id.et_add_card_cvv, "field 'etCvv' and method 'cvvFocusChanged'");
    target.etCvv = Utils.castView(view, R.id.et_add_card_cvv, "field 'etCvv'", CustomEditText.class);
    view2131362237 = view;
    view.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(android.view.View p0, boolean p1) {
        target.cvvFocusChanged(p1);
      }
    });
    view = Utils.findRequiredView(source, R.id.et_add_card_nickname, "field 'etCardNickname' and method 'nameFocusChanged'");
    target.etCardNickname = Utils.castView(view, R.id.et_add_card_nickname, "field 'etCardNickname'", CustomEditText.class);
    view2131362239 = view;
    view.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(android.view.View p0, boolean p1) {
        target.nameFocusChanged(p1);
      }
    });
    // These six views get no listener, so no view is kept for them here and unbind only nulls the
    // fields.
    target.btn_confirm = Utils.findRequiredViewAsType(source, R.id.activity_addcard_confirm_button_skip, "field 'btn_confirm'", Button.class);
    target.iconCabcharge = Utils.findRequiredViewAsType(source, R.id.iv_add_card_cabcharge, "field 'iconCabcharge'", ImageView.class);
    target.iconVisa = Utils.findRequiredViewAsType(source, R.id.iv_add_card_visa, "field 'iconVisa'", ImageView.class);
    target.iconMastercard = Utils.findRequiredViewAsType(source, R.id.iv_add_card_mastercard, "field 'iconMastercard'", ImageView.class);
    target.iconAmex = Utils.findRequiredViewAsType(source, R.id.iv_add_card_amex, "field 'iconAmex'", ImageView.class);
    target.iconDiners = Utils.findRequiredViewAsType(source, R.id.iv_add_card_diners_club, "field 'iconDiners'", ImageView.class);
    // The scan image is both a field and a click target; the DebouncingOnClickListener sends only
    // spaced-out taps on to clickScanCard.
    view = Utils.findRequiredView(source, R.id.add_card_scan, "field 'cardScan' and method 'clickScanCard'");
    target.cardScan = Utils.castView(view, R.id.add_card_scan, "field 'cardScan'", ImageView.class);
    view2131362000 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickScanCard();
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_cvv_information, "field 'cvvInfoIcon' and method 'cvvIconClicked'");
    target.cvvInfoIcon = Utils.castView(view, R.id.iv_cvv_information, "field 'cvvInfoIcon'", ImageView.class);
    view2131362327 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.cvvIconClicked();
      }
    });
  }

  @Override
  public void unbind() {
    AddCard target = this.target;
    // Calling unbind twice throws, because the first call already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After this, every bound field in AddCard is null, so any AddCard code that runs later must
    // not use these views.
    target.addPaymentLater = null;
    target.etCardNumber = null;
    target.etExpiry = null;
    target.etCvv = null;
    target.etCardNickname = null;
    target.btn_confirm = null;
    target.iconCabcharge = null;
    target.iconVisa = null;
    target.iconMastercard = null;
    target.iconAmex = null;
    target.iconDiners = null;
    target.cardScan = null;
    target.cvvInfoIcon = null;

    // Each kept view has the same kind of listener removed that was set on it: click for the skip
    // text, scan and CVV icons, and focus for the four inputs.
    view2131361928.setOnClickListener(null);
    view2131361928 = null;
    view2131362236.setOnFocusChangeListener(null);
    view2131362236 = null;
    view2131362238.setOnFocusChangeListener(null);
    view2131362238 = null;
    view2131362237.setOnFocusChangeListener(null);
    view2131362237 = null;
    view2131362239.setOnFocusChangeListener(null);
    view2131362239 = null;
    view2131362000.setOnClickListener(null);
    view2131362000 = null;
    view2131362327.setOnClickListener(null);
    view2131362327 = null;

    // The base class's own bindings are cleared last, which is the reverse of the constructor,
    // where super ran first.
    super.unbind();
  }
}
