/*
 * Binds the views of a MobileNumberActivity to its fields and wires their listeners, then undoes
 * both on unbind. The constructor looks up each view by id under the given root, and a missing
 * view or one of the wrong type fails right there, with the quoted field and method names in the
 * message. The flag image and the country-code text both call flagSelected. The account button
 * calls alreadyHaveAccountClicked, and any checked change of the switch calls switchCheckChanged.
 * Views that got listeners are kept in fields so unbind can detach them, and unbind can succeed
 * only once.
 */
package com.landavo.base.v5.activity.user.mobile;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.landavo.base.v5.R;
import com.landavo.base.v5.base.CabsBaseActivity_ViewBinding;
import com.landavo.base.v5.widget.CustomEditText;

public class MobileNumberActivity_ViewBinding extends CabsBaseActivity_ViewBinding {
  /**
   * Activity whose fields are filled in; unbind sets this to null, which is how a second unbind is
   * detected.
   */
  private MobileNumberActivity target;

  /**
   * Views holding listeners, kept only so unbind can remove those listeners.
   */
  private View countryFlagClickView;
  private View countryCodeClickView;
  private View alreadyHaveAccountClickView;
  private View switchTncClickView;

  @UiThread
  public MobileNumberActivity_ViewBinding(MobileNumberActivity target) {
    // Uses the window's decor view as the search root, so every id is looked up across the whole
    // activity layout.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MobileNumberActivity_ViewBinding(final MobileNumberActivity target, View source) {
    // The base binding runs first, so its fields are bound before this class's fields.
    super(target, source);

    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.activity_mobile_number_country_flag, "field 'countryFlag' and method 'flagSelected'");
    target.countryFlag = Utils.castView(view, R.id.activity_mobile_number_country_flag, "field 'countryFlag'", ImageView.class);
    countryFlagClickView = view;
    // The debouncing listener ignores a repeat click that arrives before the previous click has
    // been handled, so a quick double tap calls flagSelected once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.flagSelected();
      }
    });
    view = Utils.findRequiredView(source, R.id.activity_mobile_number_country_code, "field 'countryCode' and method 'flagSelected'");
    target.countryCode = Utils.castView(view, R.id.activity_mobile_number_country_code, "field 'countryCode'", TextView.class);
    countryCodeClickView = view;
    // Same handler as the flag, so tapping either the flag or the code calls flagSelected.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.flagSelected();
      }
    });
    // Bound as a field only; it has no listener, so unbind only clears it.
    target.mobileNumber = Utils.findRequiredViewAsType(source, R.id.activity_mobile_number_value, "field 'mobileNumber'", CustomEditText.class);
    view = Utils.findRequiredView(source, R.id.activity_mobile_number_already_have_account_button, "field 'alreadyHaveAccountButton' and method 'alreadyHaveAccountClicked'");
    target.alreadyHaveAccountButton = Utils.castView(view, R.id.activity_mobile_number_already_have_account_button, "field 'alreadyHaveAccountButton'", Button.class);
    alreadyHaveAccountClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.alreadyHaveAccountClicked();
      }
    });
    // Found without a type check and kept as a plain View.
    target.view_line = Utils.findRequiredView(source, R.id.view_line, "field 'view_line'");
    target.tvTNCPP = Utils.findRequiredViewAsType(source, R.id.create_account_tnc_private_policy, "field 'tvTNCPP'", TextView.class);
    view = Utils.findRequiredView(source, R.id.act_create_account_switch_tnc, "field 'switchTNC' and method 'switchCheckChanged'");
    target.switchTNC = Utils.castView(view, R.id.act_create_account_switch_tnc, "field 'switchTNC'", Switch.class);
    // Kept as a View; the cast back to CompoundButton in unbind relies on castView having checked
    // that it is a Switch.
    switchTncClickView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(
      new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton p0, boolean p1) {
          // The button and the new checked state are both dropped, so switchCheckChanged must read
          // the state from switchTNC itself.
          target.switchCheckChanged();
        }
      });
  }

  @Override
  public void unbind() {
    MobileNumberActivity target = this.target;
    // A second unbind throws here, before any field is touched.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared first so that the guard above trips on any later call.
    this.target = null;

    target.countryFlag = null;
    target.countryCode = null;
    target.mobileNumber = null;
    target.alreadyHaveAccountButton = null;
    target.view_line = null;
    target.tvTNCPP = null;
    target.switchTNC = null;

    // Each listener is removed so the view no longer calls into the activity after unbinding.
    countryFlagClickView.setOnClickListener(null);
    countryFlagClickView = null;
    countryCodeClickView.setOnClickListener(null);
    countryCodeClickView = null;
    alreadyHaveAccountClickView.setOnClickListener(null);
    alreadyHaveAccountClickView = null;
    ((CompoundButton) switchTncClickView).setOnCheckedChangeListener(null);
    switchTncClickView = null;

    // The base class unbinds last, after this class's own fields.
    super.unbind();
  }
}
