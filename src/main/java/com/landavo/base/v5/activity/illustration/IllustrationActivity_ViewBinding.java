/*
 * Assigns the illustration screen's six views onto the activity's fields by id, after the base
 * class has bound its own, and clears them again on unbind. Each lookup fails at once if a view is
 * missing or has another type, so the layout must contain all six ids. unbind nulls this class's
 * fields before handing over to the base unbind, mirroring the constructor's order.
 */
package com.landavo.base.v5.activity.illustration;

import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.internal.Utils;

import com.landavo.base.v5.R;
import com.landavo.base.v5.base.CabsBaseActivity_ViewBinding;

/**
 * Binds the illustration screen's toolbar, picture, texts and two buttons onto the activity.
 */
public class IllustrationActivity_ViewBinding extends CabsBaseActivity_ViewBinding {
  private IllustrationActivity target;

  @UiThread
  public IllustrationActivity_ViewBinding(IllustrationActivity target) {
    // Without an explicit source, the window's decor view is searched, which holds the whole
    // activity layout.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public IllustrationActivity_ViewBinding(IllustrationActivity target, View source) {
    // The base bindings run first, so fields it binds are set before this class adds its own.
    super(target, source);

    this.target = target;

    // The quoted field name only appears in the exception thrown when the view is missing or of
    // the wrong type.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.imageView = Utils.findRequiredViewAsType(source, R.id.imageView, "field 'imageView'", ImageView.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    target.message = Utils.findRequiredViewAsType(source, R.id.message, "field 'message'", TextView.class);
    target.solidButton = Utils.findRequiredViewAsType(source, R.id.solidButton, "field 'solidButton'", Button.class);
    target.borderButton = Utils.findRequiredViewAsType(source, R.id.borderButton, "field 'borderButton'", Button.class);
  }

  @Override
  public void unbind() {
    IllustrationActivity target = this.target;
    // A second unbind fails here because the first set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.imageView = null;
    target.title = null;
    target.message = null;
    target.solidButton = null;
    target.borderButton = null;

    super.unbind();
  }
}
