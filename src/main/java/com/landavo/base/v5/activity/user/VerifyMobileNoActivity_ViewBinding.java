/*
 * Attaches the mobile verification screen's views to the activity's fields and routes taps on the
 * resend button to the activity's resendButtonClicked. The resend button is looked up once and
 * serves both as a field and as a click source. The constructor keeps that view so unbind can
 * remove its listener after the fields are nulled. The other lookups bind the info label, four
 * one-digit boxes, the submit button, the error text and a tick image.
 */
package com.landavo.base.v5.activity.user;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.landavo.base.v5.R;
import com.landavo.base.v5.base.CabsBaseActivity_ViewBinding;

public class VerifyMobileNoActivity_ViewBinding extends CabsBaseActivity_ViewBinding {
  private VerifyMobileNoActivity target;

  /**
   * The resend button, kept only so unbind can detach the listener set on it.
   */
  private View view7f0a00c6;

  @UiThread
  public VerifyMobileNoActivity_ViewBinding(VerifyMobileNoActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public VerifyMobileNoActivity_ViewBinding(final VerifyMobileNoActivity target, View source) {
    super(target, source);

    this.target = target;

    View view;
    // A plain findRequiredView is used here and the cast happens on the next line, because the
    // same view also receives the click listener.
    view = Utils.findRequiredView(source, R.id.activity_verify_no_resend_code_button, "field 'btnResendCode' and method 'resendButtonClicked'");
    target.btnResendCode = Utils.castView(view, R.id.activity_verify_no_resend_code_button, "field 'btnResendCode'", Button.class);
    view7f0a00c6 = view;
    // DebouncingOnClickListener ignores taps that arrive before it re-enables itself on the main
    // thread, so a fast double tap calls resendButtonClicked once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.resendButtonClicked();
      }
    });
    target.phoneNumberCodeLabel = Utils.findRequiredViewAsType(source, R.id.activity_verify_phone_no_txt_info, "field 'phoneNumberCodeLabel'", TextView.class);
    target.firstDigit = Utils.findRequiredViewAsType(source, R.id.enter_car_number_digit_1, "field 'firstDigit'", EditText.class);
    target.secondDigit = Utils.findRequiredViewAsType(source, R.id.enter_car_number_digit_2, "field 'secondDigit'", EditText.class);
    target.thirdDigit = Utils.findRequiredViewAsType(source, R.id.enter_car_number_digit_3, "field 'thirdDigit'", EditText.class);
    target.fourthDigit = Utils.findRequiredViewAsType(source, R.id.enter_car_number_digit_4, "field 'fourthDigit'", EditText.class);
    target.submit = Utils.findRequiredViewAsType(source, R.id.activity_verify_no_submit_button, "field 'submit'", Button.class);
    target.errorMsg = Utils.findRequiredViewAsType(source, R.id.verification_error_msg, "field 'errorMsg'", TextView.class);
    target.activity_verify_greentick_imageview = Utils.findRequiredViewAsType(source, R.id.activity_verify_greentick_imageview, "field 'activity_verify_greentick_imageview'", ImageView.class);
  }

  @Override
  public void unbind() {
    VerifyMobileNoActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btnResendCode = null;
    target.phoneNumberCodeLabel = null;
    target.firstDigit = null;
    target.secondDigit = null;
    target.thirdDigit = null;
    target.fourthDigit = null;
    target.submit = null;
    target.errorMsg = null;
    target.activity_verify_greentick_imageview = null;

    // The anonymous listener holds the activity, so detaching it removes the view's path back to
    // the target.
    view7f0a00c6.setOnClickListener(null);
    view7f0a00c6 = null;

    super.unbind();
  }
}
