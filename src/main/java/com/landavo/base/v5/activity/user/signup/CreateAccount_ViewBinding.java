/*
 * Binds the views of a CreateAccount activity to its fields and wires three listeners, then undoes
 * both on unbind. Most views are plain lookups by id under the given root, and a missing view or
 * one of the wrong type fails in the constructor. The password and email fields pass each focus
 * change, with the view and its new focus state, to onPasswordFocusChange and onEmailFocusChange.
 * Clicks on the create button go to createAccountButtonClicked. The three views with listeners are
 * kept in fields so unbind can detach them, and unbind can succeed only once.
 */
package com.landavo.base.v5.activity.user.signup;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.landavo.base.v5.R;
import com.landavo.base.v5.base.CabsBaseActivity_ViewBinding;
import com.landavo.base.v5.widget.CustomEditText;

public class CreateAccount_ViewBinding extends CabsBaseActivity_ViewBinding {
  /**
   * Activity being bound; null after unbind, which marks the binding as cleared.
   */
  private CreateAccount target;

  /**
   * Views that got listeners, held only so that unbind can remove those listeners.
   */
  private View passwordFocusView;
  private View createButtonClickView;
  private View emailFocusView;

  @UiThread
  public CreateAccount_ViewBinding(CreateAccount target) {
    // The decor view is the root, so ids are searched across the whole window.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public CreateAccount_ViewBinding(final CreateAccount target, View source) {
    // Base bindings are set up before this class's own fields.
    super(target, source);

    this.target = target;

    View view;
    target.toplayout = Utils.findRequiredViewAsType(source, R.id.toplayout, "field 'toplayout'", LinearLayout.class);
    target.dropdown = Utils.findRequiredViewAsType(source, R.id.dropdown_image, "field 'dropdown'", ImageView.class);
    target.createMenuItem = Utils.findRequiredViewAsType(source, R.id.activity_create_account_toolbar_create, "field 'createMenuItem'", TextView.class);
    view = Utils.findRequiredView(source, R.id.activity_create_account_container_password, "field 'pwdField' and method 'onPasswordFocusChange'");
    target.pwdField = Utils.castView(view, R.id.activity_create_account_container_password, "field 'pwdField'", CustomEditText.class);
    passwordFocusView = view;
    // Unlike the click listeners, this passes both arguments through, so the activity learns which
    // field changed and whether it gained or lost focus.
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View p0, boolean p1) {
        target.onPasswordFocusChange(p0, p1);
      }
    });
    view = Utils.findRequiredView(source, R.id.activity_create_account_btn, "field 'btnCreateAccount' and method 'createAccountButtonClicked'");
    target.btnCreateAccount = Utils.castView(view, R.id.activity_create_account_btn, "field 'btnCreateAccount'", Button.class);
    createButtonClickView = view;
    // Debounced: a repeat click arriving before the previous one has been handled is ignored, so a
    // quick double tap calls createAccountButtonClicked once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.createAccountButtonClicked();
      }
    });
    // The layouts and scroll view below have no listeners and are bound as fields only.
    target.bottom = Utils.findRequiredViewAsType(source, R.id.bottom_linear, "field 'bottom'", LinearLayout.class);
    target.bottomlayout = Utils.findRequiredViewAsType(source, R.id.bottomlayout, "field 'bottomlayout'", LinearLayout.class);
    target.mainparent = Utils.findRequiredViewAsType(source, R.id.mainparent, "field 'mainparent'", LinearLayout.class);
    target.scrollView = Utils.findRequiredViewAsType(source, R.id.activity_create_account_scrollview, "field 'scrollView'", ScrollView.class);
    target.setlogin_linear = Utils.findRequiredViewAsType(source, R.id.setlogin_linear, "field 'setlogin_linear'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.activity_create_account_container_email, "field 'emailField' and method 'onEmailFocusChange'");
    target.emailField = Utils.castView(view, R.id.activity_create_account_container_email, "field 'emailField'", CustomEditText.class);
    emailFocusView = view;
    // Same pattern as the password field, passing the view and its focus state to
    // onEmailFocusChange.
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View p0, boolean p1) {
        target.onEmailFocusChange(p0, p1);
      }
    });
    target.fullNameField = Utils.findRequiredViewAsType(source, R.id.activity_create_account_container_fullname, "field 'fullNameField'", CustomEditText.class);
    target.referralcode = Utils.findRequiredViewAsType(source, R.id.activity_create_account_container_referralcode, "field 'referralcode'", CustomEditText.class);
  }

  @Override
  public void unbind() {
    CreateAccount target = this.target;
    // Guards against a second unbind by throwing before any field is cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Drops the activity's references to every bound view.
    target.toplayout = null;
    target.dropdown = null;
    target.createMenuItem = null;
    target.pwdField = null;
    target.btnCreateAccount = null;
    target.bottom = null;
    target.bottomlayout = null;
    target.mainparent = null;
    target.scrollView = null;
    target.setlogin_linear = null;
    target.emailField = null;
    target.fullNameField = null;
    target.referralcode = null;

    // Each listener is removed before its view reference is dropped. These views are always set
    // here, because the constructor assigns all three before it returns.
    passwordFocusView.setOnFocusChangeListener(null);
    passwordFocusView = null;
    createButtonClickView.setOnClickListener(null);
    createButtonClickView = null;
    emailFocusView.setOnFocusChangeListener(null);
    emailFocusView = null;

    // The base class unbinds last.
    super.unbind();
  }
}
