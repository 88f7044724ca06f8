/*
 * Looks up the coordinator layout and progress bar in a source view and stores them on the
 * activity. unbind nulls both fields and forgets the activity, so it works once per binding.
 */
package com.landavo.base.v5.base;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.CoordinatorLayout;
import android.view.View;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.landavo.base.v5.R;

/**
 * Binds the two optional views that every screen may have: the snackbar's coordinator layout and
 * the busy indicator.
 */
public class CabsBaseActivity_ViewBinding implements Unbinder {
  private CabsBaseActivity target;

  @UiThread
  public CabsBaseActivity_ViewBinding(CabsBaseActivity target) {
    // Uses the window's decor view, so the two views are found anywhere in the activity's layout.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public CabsBaseActivity_ViewBinding(CabsBaseActivity target, View source) {
    this.target = target;

    // Optional lookups leave a field null when the layout lacks that id, so the activity must
    // check before use.
    target.coordinatorLayout = Utils.findOptionalViewAsType(source, R.id.coordinatorLayout, "field 'coordinatorLayout'", CoordinatorLayout.class);
    target.progressBar = Utils.findOptionalViewAsType(source, R.id.progress_bar, "field 'progressBar'", ProgressBar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CabsBaseActivity target = this.target;
    // Clearing target makes a second unbind throw instead of silently nulling the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.coordinatorLayout = null;
    target.progressBar = null;
  }
}
