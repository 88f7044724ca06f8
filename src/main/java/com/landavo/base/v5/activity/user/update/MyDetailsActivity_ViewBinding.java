/*
 * Binds MyDetailsActivity's view fields to views found under a root view, wires six of those views
 * to the activity's click handlers, and undoes all of it in unbind. The constructor does its own
 * binding after the parent binding has run, and unbind clears everything before calling the
 * parent, so the parent's part is set up first and torn down last. The target field is non-null
 * only between construction and the first unbind, and that is how a second unbind is detected. The
 * six View fields keep each clickable view so its listener can be removed later.
 */
package com.landavo.base.v5.activity.user.update;

import android.support.annotation.UiThread;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.landavo.base.v5.R;
import com.landavo.base.v5.base.CabsBaseActivity_ViewBinding;
import com.landavo.base.v5.view.RoundedImageView;

public class MyDetailsActivity_ViewBinding extends CabsBaseActivity_ViewBinding {
  /**
   * Held only so unbind can reach the activity; it is set to null there, which makes any later
   * unbind throw.
   */
  private MyDetailsActivity target;

  /**
   * Each of the six View fields keeps one clickable view so unbind can detach its listener;
   * without them the listeners would stay on the views after unbinding.
   */
  private View view2131361897;

  private View view2131362085;

  private View view2131362645;

  private View view2131361883;

  private View view2131361878;

  private View view2131361877;

  @UiThread
  public MyDetailsActivity_ViewBinding(MyDetailsActivity target) {
    // Searches from the window's decor view, so every required view may sit anywhere in the
    // activity's whole window hierarchy.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MyDetailsActivity_ViewBinding(final MyDetailsActivity target, View source) {
    super(target, source);

    this.target = target;

    View view;
    // The description string is used only in the error message; findRequiredView throws instead of
    // returning null, so every bound field is non-null once the constructor finishes.
    view = Utils.findRequiredView(source, R.id.act_sign_up_et_mobile, "field 'phoneNumberField' and method 'clickChangeMobileNumber'");
    // castView throws if the found view is not a TextView, so a type change in the layout fails
    // here at bind time instead of later on use.
    target.phoneNumberField = Utils.castView(view, R.id.act_sign_up_et_mobile, "field 'phoneNumberField'", TextView.class);
    view2131361897 = view;
    // DebouncingOnClickListener ignores clicks that arrive before its posted re-enable step has
    // run, so a rapid double tap calls clickChangeMobileNumber only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickChangeMobileNumber();
      }
    });
    target.contactNameField = Utils.findRequiredViewAsType(source, R.id.act_sign_up_et_full_name, "field 'contactNameField'", TextView.class);
    target.emailField = Utils.findRequiredViewAsType(source, R.id.act_sign_up_et_email, "field 'emailField'", TextView.class);
    view = Utils.findRequiredView(source, R.id.changePasswordText, "field 'changePassword' and method 'clickChangePassword'");
    target.changePassword = Utils.castView(view, R.id.changePasswordText, "field 'changePassword'", TextView.class);
    view2131362085 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickChangePassword();
      }
    });
    view = Utils.findRequiredView(source, R.id.sign_out, "field 'signOut' and method 'clickSignOut'");
    target.signOut = Utils.castView(view, R.id.sign_out, "field 'signOut'", TextView.class);
    view2131362645 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickSignOut();
      }
    });
    // This view and the image view bound further down both call clickAvatarImage, so tapping the
    // text or the picture has the same effect.
    view = Utils.findRequiredView(source, R.id.act_my_details_tv_user_avatar, "field 'tvUserAvatar' and method 'clickAvatarImage'");
    target.tvUserAvatar = Utils.castView(view, R.id.act_my_details_tv_user_avatar, "field 'tvUserAvatar'", TextView.class);
    view2131361883 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickAvatarImage();
      }
    });
    view = Utils.findRequiredView(source, R.id.act_my_details_rlayout_name, "field 'rLayoutName' and method 'clickChangeName'");
    target.rLayoutName = Utils.castView(view, R.id.act_my_details_rlayout_name, "field 'rLayoutName'", RelativeLayout.class);
    view2131361878 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickChangeName();
      }
    });
    view = Utils.findRequiredView(source, R.id.act_my_details_iv_user_avatar, "field 'userAvatar' and method 'clickAvatarImage'");
    target.userAvatar = Utils.castView(view, R.id.act_my_details_iv_user_avatar, "field 'userAvatar'", RoundedImageView.class);
    view2131361877 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickAvatarImage();
      }
    });
    // The remaining fields get no listener, so unbind only has to null them.
    target.rlayoutPassword = Utils.findRequiredViewAsType(source, R.id.act_my_details_rlayout_password, "field 'rlayoutPassword'", RelativeLayout.class);
    target.taxiSubsidyLabel = Utils.findRequiredViewAsType(source, R.id.are_you_member_text, "field 'taxiSubsidyLabel'", TextView.class);
    target.tabLayout = Utils.findRequiredViewAsType(source, R.id.tab_layout, "field 'tabLayout'", TabLayout.class);
    target.viewPager = Utils.findRequiredViewAsType(source, R.id.pager, "field 'viewPager'", ViewPager.class);
    target.subsidyContainer = Utils.findRequiredViewAsType(source, R.id.taxi_subsidy_scheme_container, "field 'subsidyContainer'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    MyDetailsActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields lets the activity drop its view references even if the activity object
    // outlives its layout.
    target.phoneNumberField = null;
    target.contactNameField = null;
    target.emailField = null;
    target.changePassword = null;
    target.signOut = null;
    target.tvUserAvatar = null;
    target.rLayoutName = null;
    target.userAvatar = null;
    target.rlayoutPassword = null;
    target.taxiSubsidyLabel = null;
    target.tabLayout = null;
    target.viewPager = null;
    target.subsidyContainer = null;

    // Listeners are removed as well because each anonymous listener captures target and would
    // otherwise keep the activity reachable from its view.
    view2131361897.setOnClickListener(null);
    view2131361897 = null;
    view2131362085.setOnClickListener(null);
    view2131362085 = null;
    view2131362645.setOnClickListener(null);
    view2131362645 = null;
    view2131361883.setOnClickListener(null);
    view2131361883 = null;
    view2131361878.setOnClickListener(null);
    view2131361878 = null;
    view2131361877.setOnClickListener(null);
    view2131361877 = null;

    // The parent is unbound last, the reverse of the constructor, where super ran first.
    super.unbind();
  }
}
