package com.landavo.base.v5.activity.core;

import android.content.Context;

import com.landavo.base.v5.base.CabsBaseActivity;
import com.landavo.base.v5.base.CabsBaseActivity_MembersInjector;
import com.landavo.base.v5.lib.SharedPreferencesHelper;
import com.landavo.base.v5.rest.ApiModule;
import com.landavo.base.v5.rest.CabsApiService;

/**
 * The app's object graph, kept by hand: it hands the screens their stored settings and rest
 * services. Services are built anew for each screen, so a changed server address takes effect on
 * the next screen.
 */
public class AppComponent {

    private final Context context;
    private final ApiModule apiModule;

    AppComponent(Context context) {
        this.context = context;
        this.apiModule = new ApiModule(context);
    }

    public void inject(CabsBaseActivity activity) {
        CabsBaseActivity_MembersInjector.create(
                this::sharedPreferencesHelper,
                apiModule::provideCabsApiService,
                apiModule::provideCabChargeApiService,
                apiModule::provideGPayApiService).injectMembers(activity);
    }

    public SharedPreferencesHelper sharedPreferencesHelper() {
        return new SharedPreferencesHelper(context);
    }

    public CabsApiService cabsApiService() {
        return apiModule.provideCabsApiService();
    }
}
