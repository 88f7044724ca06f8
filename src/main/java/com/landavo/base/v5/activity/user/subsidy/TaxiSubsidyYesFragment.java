/*
 * One checkbox shows or hides the state scheme list, and eight radio buttons are kept mutually
 * exclusive by selectOnly, which every radio's checked-change handler calls. Current location is
 * checked when the view is created and again whenever interstate travel is switched off, so a
 * choice is in place from the start.
 */
package com.landavo.base.v5.activity.user.subsidy;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;

import com.landavo.base.v5.R;

/**
 * The "Yes" page of the taxi subsidy question: the member picks one scheme, either the one of the
 * current location or, when travelling interstate, the scheme of a state. The list of state
 * schemes shows its first entries until See more is tapped.
 */
public class TaxiSubsidyYesFragment extends Fragment {

    @BindView(R.id.checkbox_interstate)
    CheckBox interState;
    @BindView(R.id.radio_current_location)
    RadioButton currentLocation;
    @BindView(R.id.radio_mptp)
    RadioButton mptp;
    @BindView(R.id.radio_ttss)
    RadioButton ttss_nsw;
    @BindView(R.id.radio_ttss_act)
    RadioButton ttss_act;
    @BindView(R.id.radio_tss_qld)
    RadioButton tss_qld;
    @BindView(R.id.radio_tss_tas)
    RadioButton tss_tas;
    @BindView(R.id.radio_tss_nt)
    RadioButton tss_nt;
    @BindView(R.id.radio_tuss)
    RadioButton tuss;
    @BindView(R.id.see_more_less_button)
    Button seeMoreLessBtn;

    /**
     * Found by id rather than bound and used only for visibility: schemesList follows the
     * interstate box, and moreSchemes follows the See more button.
     */
    private View schemesList;
    private View moreSchemes;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_taxi_subsidy_yes, container, false);
        ButterKnife.bind(this, view);
        schemesList = view.findViewById(R.id.subsidy_schemes_list);
        moreSchemes = view.findViewById(R.id.subsidy_more_schemes);
        seeMoreLessBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any state other than VISIBLE counts as hidden, so the first tap shows the extra
                // schemes and relabels the button See less.
                boolean showMore = moreSchemes.getVisibility() != View.VISIBLE;
                moreSchemes.setVisibility(showMore ? View.VISIBLE : View.GONE);
                seeMoreLessBtn.setText(showMore ? R.string.subsidy_see_less : R.string.subsidy_see_more);
            }
        });
        // If it was not already checked, this fires its handler, whose selectOnly clears any other
        // radio.
        currentLocation.setChecked(true);
        return view;
    }

    @OnCheckedChanged(R.id.checkbox_interstate)
    void onInterstateChanged(boolean checked) {
        // Turning interstate off hides the state list and moves the choice back to current
        // location, so a state scheme does not stay selected while hidden; turning it on only
        // shows the list.
        schemesList.setVisibility(checked ? View.VISIBLE : View.GONE);
        if (!checked) {
            currentLocation.setChecked(true);
        }
    }

    @OnCheckedChanged(R.id.radio_current_location)
    void onCurrentLocationChanged(boolean checked) {
        selectOnly(currentLocation, checked);
    }

    @OnCheckedChanged(R.id.radio_mptp)
    void onMptpChanged(boolean checked) {
        selectOnly(mptp, checked);
    }

    @OnCheckedChanged(R.id.radio_ttss)
    void onTtssNswChanged(boolean checked) {
        selectOnly(ttss_nsw, checked);
    }

    @OnCheckedChanged(R.id.radio_ttss_act)
    void onTtssActChanged(boolean checked) {
        selectOnly(ttss_act, checked);
    }

    @OnCheckedChanged(R.id.radio_tss_qld)
    void onTssQldChanged(boolean checked) {
        selectOnly(tss_qld, checked);
    }

    @OnCheckedChanged(R.id.radio_tss_tas)
    void onTssTasChanged(boolean checked) {
        selectOnly(tss_tas, checked);
    }

    @OnCheckedChanged(R.id.radio_tss_nt)
    void onTssNtChanged(boolean checked) {
        selectOnly(tss_nt, checked);
    }

    @OnCheckedChanged(R.id.radio_tuss)
    void onTussChanged(boolean checked) {
        selectOnly(tuss, checked);
    }

    /**
     * Only a newly checked radio acts: it unchecks the other seven. Those unchecks call their own
     * handlers with checked false, which return at once, so nothing loops. For example, tapping
     * tss_qld while current location is on clears current location and leaves tss_qld as the only
     * checked radio.
     */
    private void selectOnly(RadioButton selected, boolean checked) {
        if (!checked) {
            return;
        }
        for (RadioButton radio : new RadioButton[]{currentLocation, mptp, ttss_nsw, ttss_act, tss_qld, tss_tas, tss_nt, tuss}) {
            if (radio != selected) {
                radio.setChecked(false);
            }
        }
    }
}
