/*
 * ButterKnife binding for ChastelPopup. The superclass binding runs first for the base class
 * views. The constructor then finds the skip view, stores it in target.skip and attaches a click
 * listener that calls doneClicked. unbind reverses these steps and clears the target, so a second
 * unbind throws.
 */
package com.landavo.base.v5.chastel;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.landavo.base.v5.R;
import com.landavo.base.v5.base.CabsBaseActivity_ViewBinding;

public class ChastelPopup_ViewBinding extends CabsBaseActivity_ViewBinding {
  private ChastelPopup target;

  private View view2131361941;

  @UiThread
  public ChastelPopup_ViewBinding(ChastelPopup target) {
    // Uses the window's decor view as the root, so the lookup covers the whole content of the
    // activity.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ChastelPopup_ViewBinding(final ChastelPopup target, View source) {
    super(target, source);

    this.target = target;

    View view;
    // Throws if the layout has no view with this id, and puts the description string in the error
    // message.
    view = Utils.findRequiredView(source, R.id.activity_chastel_skip, "field 'skip' and method 'doneClicked'");
    target.skip = Utils.castView(view, R.id.activity_chastel_skip, "field 'skip'", TextView.class);
    view2131361941 = view;
    // The debouncing listener collapses rapid repeated taps, so doneClicked is not run several
    // times for one quick burst of taps.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.doneClicked();
      }
    });
  }

  @Override
  public void unbind() {
    ChastelPopup target = this.target;
    // A null target means unbind already ran, so calling it twice fails at once instead of
    // clearing the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.skip = null;

    view2131361941.setOnClickListener(null);
    view2131361941 = null;

    // The base bindings are released last, after this class has cleared its own field and
    // listener.
    super.unbind();
  }
}
