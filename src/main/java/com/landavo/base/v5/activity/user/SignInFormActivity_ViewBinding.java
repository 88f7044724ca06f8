/*
 * Attaches the sign-in form's email field, password field and forgot-password button to the
 * activity's fields, and detaches them on unbind. The parent binding runs first. Each lookup then
 * searches the given root view, which by default is the window's decor view, and throws if the id
 * is absent or the view has another type.
 */
package com.landavo.base.v5.activity.user;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;

import butterknife.internal.Utils;

import com.landavo.base.v5.R;
import com.landavo.base.v5.base.CabsBaseActivity_ViewBinding;
import com.landavo.base.v5.widget.CustomEditText;

public class SignInFormActivity_ViewBinding extends CabsBaseActivity_ViewBinding {
  private SignInFormActivity target;

  @UiThread
  public SignInFormActivity_ViewBinding(SignInFormActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SignInFormActivity_ViewBinding(SignInFormActivity target, View source) {
    super(target, source);

    this.target = target;

    target.emailField = Utils.findRequiredViewAsType(source, R.id.activity_sign_in_container_email, "field 'emailField'", CustomEditText.class);
    target.pwdField = Utils.findRequiredViewAsType(source, R.id.activity_sign_in_container_password, "field 'pwdField'", CustomEditText.class);
    target.forgotbtn = Utils.findRequiredViewAsType(source, R.id.sign_in_form_forgot_password, "field 'forgotbtn'", Button.class);
  }

  @Override
  public void unbind() {
    SignInFormActivity target = this.target;
    // A binding unbinds only once, because target is cleared below; a second call fails here
    // instead of passing silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.emailField = null;
    target.pwdField = null;
    target.forgotbtn = null;

    super.unbind();
  }
}
