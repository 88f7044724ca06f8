/*
 * Binds the toolbar, the Next text, the two name fields and the toolbar title of a CreateProfile
 * by id under a root view. Next's clicks go through a debouncing listener to nextButtonClicked. A
 * missing view or one of the wrong type fails in the constructor. unbind clears the fields and the
 * Next listener, and it can succeed only once.
 */
package com.landavo.base.v5.activity.user.signup;

import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.landavo.base.v5.R;
import com.landavo.base.v5.base.CabsBaseActivity_ViewBinding;
import com.landavo.base.v5.widget.CustomEditText;

public class CreateProfile_ViewBinding extends CabsBaseActivity_ViewBinding {
  private CreateProfile target;

  /**
   * Kept only so that unbind can remove Next's click listener.
   */
  private View nextButtonClickView;

  @UiThread
  public CreateProfile_ViewBinding(CreateProfile target) {
    // The decor view is the root, so ids are searched across the whole window.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public CreateProfile_ViewBinding(final CreateProfile target, View source) {
    // The base binding runs before this class's own fields are bound.
    super(target, source);

    this.target = target;

    View view;
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    view = Utils.findRequiredView(source, R.id.activity_create_profile_toolbar_next_button, "field 'nextButton' and method 'nextButtonClicked'");
    target.nextButton = Utils.castView(view, R.id.activity_create_profile_toolbar_next_button, "field 'nextButton'", TextView.class);
    nextButtonClickView = view;
    // Repeat clicks arriving before the previous one has been handled are ignored, so a quick
    // double tap calls nextButtonClicked once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.nextButtonClicked();
      }
    });
    target.firstName = Utils.findRequiredViewAsType(source, R.id.activity_create_profile_first_name, "field 'firstName'", CustomEditText.class);
    target.lastName = Utils.findRequiredViewAsType(source, R.id.activity_create_profile_last_name, "field 'lastName'", CustomEditText.class);
    target.toolbarTitle = Utils.findRequiredViewAsType(source, R.id.toolbar_title, "field 'toolbarTitle'", TextView.class);
  }

  @Override
  public void unbind() {
    CreateProfile target = this.target;
    // A second call throws before anything is cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.nextButton = null;
    target.firstName = null;
    target.lastName = null;
    target.toolbarTitle = null;

    // Removing the listener stops later clicks from reaching the unbound activity.
    nextButtonClickView.setOnClickListener(null);
    nextButtonClickView = null;

    super.unbind();
  }
}
