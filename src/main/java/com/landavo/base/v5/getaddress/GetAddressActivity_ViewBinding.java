/*
 * Connects the address activity's layout views to its fields and routes their events to its
 * methods: touches on the two text fields, focus changes on the destination field, and clicks on
 * the two row layouts and the reverse icon. Each view that gets a listener is also kept in a field
 * of this class so that unbind can detach the listener. unbind then nulls the activity's fields
 * and hands over to the base class.
 */
package com.landavo.base.v5.getaddress;

import android.annotation.SuppressLint;
import android.support.annotation.UiThread;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.landavo.base.v5.R;
import com.landavo.base.v5.base.CabsBaseActivity_ViewBinding;
import com.landavo.base.v5.view.clearableedittext.ClearableEditText;

public class GetAddressActivity_ViewBinding extends CabsBaseActivity_ViewBinding {
  /**
   * Cleared by unbind and checked there to detect a second call.
   */
  private GetAddressActivity target;

  /**
   * These fields keep each view that received a listener, so unbind can remove it without looking
   * the view up again.
   */
  private View view2131362486;

  private View view2131362138;

  private View view2131362489;

  private View view2131362141;

  private View view2131362002;

  @UiThread
  public GetAddressActivity_ViewBinding(GetAddressActivity target) {
    // Uses the window's decor view as the search root, so every ID is looked up across the whole
    // activity window.
    this(target, target.getWindow().getDecorView());
  }

  @SuppressLint("ClickableViewAccessibility")
  @UiThread
  public GetAddressActivity_ViewBinding(final GetAddressActivity target, View source) {
    // The base class's bindings run before this class's own.
    super(target, source);

    this.target = target;

    View view;
    // The quoted text names the field and methods in the error raised when the view is missing
    // from the layout.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    // The view is found and cast in two steps because the untyped reference is also needed for the
    // listener and for unbind.
    view = Utils.findRequiredView(source, R.id.pickupEditText, "field 'pickupEditText' and method 'onPickupTouched'");
    target.pickupEditText = Utils.castView(view, R.id.pickupEditText, "field 'pickupEditText'", ClearableEditText.class);
    view2131362486 = view;
    // The touch result is passed back unchanged. When onPickupTouched returns true, the touch is
    // consumed and the field does not handle it itself.
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View p0, MotionEvent p1) {
        return target.onPickupTouched();
      }
    });
    view = Utils.findRequiredView(source, R.id.destinationEditText, "field 'destinationEditText', method 'onFocusChange', and method 'onDestinationTouched'");
    target.destinationEditText = Utils.castView(view, R.id.destinationEditText, "field 'destinationEditText'", ClearableEditText.class);
    view2131362138 = view;
    // The focus listener and the touch listener go on the same view; the focus callback passes on
    // the view and its new focus state unchanged.
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View p0, boolean p1) {
        target.onFocusChange(p0, p1);
      }
    });
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View p0, MotionEvent p1) {
        return target.onDestinationTouched();
      }
    });
    target.pickupImageView = Utils.findRequiredViewAsType(source, R.id.pickupImageView, "field 'pickupImageView'", ImageView.class);
    target.destinationImageView = Utils.findRequiredViewAsType(source, R.id.destinationImageView, "field 'destinationImageView'", ImageView.class);
    target.addressLayout = Utils.findRequiredViewAsType(source, R.id.addressLayout, "field 'addressLayout'", ConstraintLayout.class);
    view = Utils.findRequiredView(source, R.id.pickupLayout, "field 'pickupLayout' and method 'editPickup'");
    target.pickupLayout = Utils.castView(view, R.id.pickupLayout, "field 'pickupLayout'", LinearLayout.class);
    view2131362489 = view;
    // DebouncingOnClickListener drops a click that arrives while an earlier click on any such
    // listener is still pending, so a fast double tap calls editPickup once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.editPickup();
      }
    });
    view = Utils.findRequiredView(source, R.id.destinationLayout, "field 'destinationLayout' and method 'editDestination'");
    target.destinationLayout = Utils.castView(view, R.id.destinationLayout, "field 'destinationLayout'", LinearLayout.class);
    view2131362141 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.editDestination();
      }
    });
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
    target.placeContainer = Utils.findRequiredViewAsType(source, R.id.act_place_search_container, "field 'placeContainer'", LinearLayout.class);
    target.destinationText = Utils.findRequiredViewAsType(source, R.id.destinationText, "field 'destinationText'", TextView.class);
    target.pickupText = Utils.findRequiredViewAsType(source, R.id.pickupText, "field 'pickupText'", TextView.class);
    view = Utils.findRequiredView(source, R.id.addressReverse, "field 'addressReverse' and method 'reverseAddress'");
    target.addressReverse = Utils.castView(view, R.id.addressReverse, "field 'addressReverse'", ImageView.class);
    view2131362002 = view;
    // The reverse icon calls reverseAddress through the same debounced click path.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.reverseAddress();
      }
    });
  }

  @Override
  public void unbind() {
    GetAddressActivity target = this.target;
    // A second unbind fails here, because the first one cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.pickupEditText = null;
    target.destinationEditText = null;
    target.pickupImageView = null;
    target.destinationImageView = null;
    target.addressLayout = null;
    target.pickupLayout = null;
    target.destinationLayout = null;
    target.recyclerView = null;
    target.placeContainer = null;
    target.destinationText = null;
    target.pickupText = null;
    target.addressReverse = null;

    // Removing the listeners matters because each anonymous listener holds the activity through
    // the captured target, so a view that outlives the activity would keep it reachable.
    view2131362486.setOnTouchListener(null);
    view2131362486 = null;
    view2131362138.setOnFocusChangeListener(null);
    view2131362138.setOnTouchListener(null);
    view2131362138 = null;
    view2131362489.setOnClickListener(null);
    view2131362489 = null;
    view2131362141.setOnClickListener(null);
    view2131362141 = null;
    view2131362002.setOnClickListener(null);
    view2131362002 = null;

    // The base class unbinds last, after this class has cleared its own fields.
    super.unbind();
  }
}
