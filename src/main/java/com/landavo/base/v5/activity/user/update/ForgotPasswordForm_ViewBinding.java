/*
 * ButterKnife binding that finds the required email view by id in the given root, which defaults
 * to the window's decor view, and assigns it to ForgotPasswordForm.emailField. unbind clears that
 * field and the target reference; a second call throws IllegalStateException.
 */
package com.landavo.base.v5.activity.user.update;

import android.support.annotation.UiThread;
import android.view.View;

import butterknife.internal.Utils;

import com.landavo.base.v5.R;
import com.landavo.base.v5.base.CabsBaseActivity_ViewBinding;
import com.landavo.base.v5.widget.CustomEditText;

public class ForgotPasswordForm_ViewBinding extends CabsBaseActivity_ViewBinding {
  private ForgotPasswordForm target;

  @UiThread
  public ForgotPasswordForm_ViewBinding(ForgotPasswordForm target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ForgotPasswordForm_ViewBinding(ForgotPasswordForm target, View source) {
    super(target, source);

    this.target = target;

    // Throws if no view with this id exists or if the view is not a CustomEditText.
    target.emailField = Utils.findRequiredViewAsType(source, R.id.activity_forgot_password_email, "field 'emailField'", CustomEditText.class);
  }

  @Override
  public void unbind() {
    ForgotPasswordForm target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.emailField = null;

    super.unbind();
  }
}
