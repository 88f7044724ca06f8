/*
 * Attaches the splash screen's logo, login panel, progress bar and sign-in text view to the
 * activity's fields, and clears them on unbind. Lookups run in the given root, by default the
 * window's decor view, after the parent binding has bound its own views. A missing or mistyped
 * view throws at construction.
 */
package com.landavo.base.v5.activity.user;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.internal.Utils;

import com.landavo.base.v5.R;
import com.landavo.base.v5.base.CabsBaseActivity_ViewBinding;

public class Splash_ViewBinding extends CabsBaseActivity_ViewBinding {
  private Splash target;

  @UiThread
  public Splash_ViewBinding(Splash target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public Splash_ViewBinding(Splash target, View source) {
    super(target, source);

    this.target = target;

    target.splashLogo = Utils.findRequiredViewAsType(source, R.id.splash_logo, "field 'splashLogo'", ImageView.class);
    target.loginPanel = Utils.findRequiredViewAsType(source, R.id.splash_login_panel, "field 'loginPanel'", RelativeLayout.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'progressBar'", ProgressBar.class);
    target.signin_textView = Utils.findRequiredViewAsType(source, R.id.btn_splash_sign_in, "field 'signin_textView'", TextView.class);
  }

  @Override
  public void unbind() {
    Splash target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target before the fields means any later unbind call throws above instead of
    // nulling the fields a second time.
    this.target = null;

    target.splashLogo = null;
    target.loginPanel = null;
    target.progressBar = null;
    target.signin_textView = null;

    super.unbind();
  }
}
