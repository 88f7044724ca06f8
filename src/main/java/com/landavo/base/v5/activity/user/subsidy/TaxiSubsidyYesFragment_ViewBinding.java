/*
 * Binds the taxi-subsidy fragment's widgets from an inflated view tree, using Butterknife's Utils.
 * The constructor looks up each widget by resource id and stores it in the fragment's field. For
 * the nine compound buttons it also installs a listener that forwards each checked-state change to
 * a matching fragment method; the see-more button is stored but gets no listener. It keeps each
 * listened view in a private field so unbind can later clear the fragment's fields and detach
 * those listeners. The constructor runs once per view tree, and unbind may be called only once
 * after it.
 */
package com.landavo.base.v5.activity.user.subsidy;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.landavo.base.v5.R;

public class TaxiSubsidyYesFragment_ViewBinding implements Unbinder {
    /**
     * Set in the constructor and nulled by unbind; a null value is how unbind detects that
     * bindings were already cleared.
     */
    private TaxiSubsidyYesFragment target;

    /**
     * Keeps the interstate checkbox so unbind can remove its listener without another lookup; each
     * of the other eight View fields does the same for one radio button.
     */
    private View view7f0b0174;

    private View view7f0b0158;

    private View view7f0b0148;

    private View view7f0b0161;

    private View view7f0b0162;

    private View view7f0b0166;

    private View view7f0b0164;

    private View view7f0b0165;

    private View view7f0b0163;

    @UiThread
    public TaxiSubsidyYesFragment_ViewBinding(final TaxiSubsidyYesFragment target, View source) {
        this.target = target;

        View view;
        // findRequiredView throws an IllegalStateException carrying the quoted description when
        // the id is absent from source; the text names both the field and the method so the error
        // points at the binding that failed.
        view = Utils.findRequiredView(source, R.id.checkbox_interstate, "field 'interState' and method 'onInterstateChanged'");
        // castView throws if the found view is not a CheckBox, so a layout that swaps widget types
        // fails here instead of at first use.
        target.interState = Utils.castView(view, R.id.checkbox_interstate, "field 'interState'", CheckBox.class);
        view7f0b0174 = view;
        ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Fires on every change, both to true and to false, so the fragment method
                // receives unchecks as well as checks.
                target.onInterstateChanged(isChecked);
            }
        });
        // The same pattern repeats for each radio button: find it, cast it, store it in the
        // fragment and in a View field, then forward its checked changes.
        view = Utils.findRequiredView(source, R.id.radio_current_location, "field 'currentLocation' and method 'onCurrentLocationChanged'");
        target.currentLocation = Utils.castView(view, R.id.radio_current_location, "field 'currentLocation'", RadioButton.class);
        view7f0b0158 = view;
        ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                target.onCurrentLocationChanged(isChecked);
            }
        });
        view = Utils.findRequiredView(source, R.id.radio_mptp, "field 'mptp' and method 'onMptpChanged'");
        target.mptp = Utils.castView(view, R.id.radio_mptp, "field 'mptp'", RadioButton.class);
        view7f0b0148 = view;
        ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                target.onMptpChanged(isChecked);
            }
        });
        view = Utils.findRequiredView(source, R.id.radio_ttss, "field 'ttss_nsw' and method 'onTtssNswChanged'");
        target.ttss_nsw = Utils.castView(view, R.id.radio_ttss, "field 'ttss_nsw'", RadioButton.class);
        view7f0b0161 = view;
        ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                target.onTtssNswChanged(isChecked);
            }
        });
        view = Utils.findRequiredView(source, R.id.radio_ttss_act, "field 'ttss_act' and method 'onTtssActChanged'");
        target.ttss_act = Utils.castView(view, R.id.radio_ttss_act, "field 'ttss_act'", RadioButton.class);
        view7f0b0162 = view;
        ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                target.onTtssActChanged(isChecked);
            }
        });
        view = Utils.findRequiredView(source, R.id.radio_tss_qld, "field 'tss_qld' and method 'onTssQldChanged'");
        target.tss_qld = Utils.castView(view, R.id.radio_tss_qld, "field 'tss_qld'", RadioButton.class);
        view7f0b0166 = view;
        ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                target.onTssQldChanged(isChecked);
            }
        });
        view = Utils.findRequiredView(source, R.id.radio_tss_tas, "field 'tss_tas' and method 'onTssTasChanged'");
        target.tss_tas = Utils.castView(view, R.id.radio_tss_tas, "field 'tss_tas'", RadioButton.class);
        view7f0b0164 = view;
        ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                target.onTssTasChanged(isChecked);
            }
        });
        view = Utils.findRequiredView(source, R.id.radio_tss_nt, "field 'tss_nt' and method 'onTssNtChanged'");
        target.tss_nt = Utils.castView(view, R.id.radio_tss_nt, "field 'tss_nt'", RadioButton.class);
        view7f0b0165 = view;
        ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                target.onTssNtChanged(isChecked);
            }
        });
        view = Utils.findRequiredView(source, R.id.radio_tuss, "field 'tuss' and method 'onTussChanged'");
        target.tuss = Utils.castView(view, R.id.radio_tuss, "field 'tuss'", RadioButton.class);
        view7f0b0163 = view;
        ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                target.onTussChanged(isChecked);
            }
        });
        // Bound only as a field with no listener, so there is no stored View for it and unbind
        // merely nulls the fragment field.
        target.seeMoreLessBtn = Utils.findRequiredViewAsType(source, R.id.see_more_less_button, "field 'seeMoreLessBtn'", Button.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        TaxiSubsidyYesFragment target = this.target;
        // A second unbind call, or one after a failed clear, throws instead of touching views
        // again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Clearing this first means that even if a later step throws, a repeat unbind is still
        // rejected.
        this.target = null;

        // The fragment's fields are cleared first; the listeners below, each holding a reference
        // to target, are then removed so the views stop referencing the fragment.
        target.interState = null;
        target.currentLocation = null;
        target.mptp = null;
        target.ttss_nsw = null;
        target.ttss_act = null;
        target.tss_qld = null;
        target.tss_tas = null;
        target.tss_nt = null;
        target.tuss = null;
        target.seeMoreLessBtn = null;

        ((CompoundButton) view7f0b0174).setOnCheckedChangeListener(null);
        view7f0b0174 = null;
        ((CompoundButton) view7f0b0158).setOnCheckedChangeListener(null);
        view7f0b0158 = null;
        ((CompoundButton) view7f0b0148).setOnCheckedChangeListener(null);
        view7f0b0148 = null;
        ((CompoundButton) view7f0b0161).setOnCheckedChangeListener(null);
        view7f0b0161 = null;
        ((CompoundButton) view7f0b0162).setOnCheckedChangeListener(null);
        view7f0b0162 = null;
        ((CompoundButton) view7f0b0166).setOnCheckedChangeListener(null);
        view7f0b0166 = null;
        ((CompoundButton) view7f0b0164).setOnCheckedChangeListener(null);
        view7f0b0164 = null;
        ((CompoundButton) view7f0b0165).setOnCheckedChangeListener(null);
        view7f0b0165 = null;
        ((CompoundButton) view7f0b0163).setOnCheckedChangeListener(null);
        view7f0b0163 = null;
    }
}
