/*
 * Connects LegalActivity's toolbar field, and click handlers on its two container views, to views
 * found under a root view, and undoes all of it in unbind. Clicks pass through
 * DebouncingOnClickListener, which ignores a click that follows another too closely, before
 * calling callLegal or getTermsAndConditions.
 */
package com.landavo.base.v5.activity.legal;

import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.landavo.base.v5.R;
import com.landavo.base.v5.base.CabsBaseActivity_ViewBinding;

public class LegalActivity_ViewBinding extends CabsBaseActivity_ViewBinding {
  private LegalActivity target;

  private View view2131361874;

  private View view2131361876;

  @UiThread
  public LegalActivity_ViewBinding(LegalActivity target) {
    // With no root given, the window's decor view is used, so the ids are searched across the
    // whole window.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public LegalActivity_ViewBinding(final LegalActivity target, View source) {
    super(target, source);

    this.target = target;

    View view;
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    // findRequiredView throws if the id is absent, and the quoted text names the binding in that
    // error.
    view = Utils.findRequiredView(source, R.id.act_legal_legal_container, "method 'callLegal'");
    // Kept so unbind can detach this listener later.
    view2131361874 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.callLegal();
      }
    });
    view = Utils.findRequiredView(source, R.id.act_legal_tnc_container, "method 'getTermsAndConditions'");
    view2131361876 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.getTermsAndConditions();
      }
    });
  }

  @Override
  public void unbind() {
    LegalActivity target = this.target;
    // A second unbind throws instead of passing silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;

    view2131361874.setOnClickListener(null);
    view2131361874 = null;
    view2131361876.setOnClickListener(null);
    view2131361876 = null;

    super.unbind();
  }
}
