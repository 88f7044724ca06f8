package com.landavo.base.v5.base;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.landavo.base.v5.activity.core.CabsApplication;
import com.landavo.base.v5.lib.SharedPreferencesHelper;

/**
 * A fragment of the app's screens, with the app's stored settings.
 */
public class BaseFragment extends Fragment {

    protected SharedPreferencesHelper sharedPreferencesHelper;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        sharedPreferencesHelper = CabsApplication.getAppComponent().sharedPreferencesHelper();
    }
}
