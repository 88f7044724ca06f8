/*
 * Each intent runs on the IntentService worker thread, one at a time, so the blocking call is
 * allowed here. The service takes the API service and preferences helper from the application's
 * component, and on a usable reply it saves the address and marks the application dirty.
 */
package com.landavo.base.v5.service;

import android.app.IntentService;
import android.content.Intent;

import com.landavo.api.newmodels.base.V2ResponseModel;
import com.landavo.api.newmodels.getaddress.BccAddress;
import com.landavo.base.v5.activity.core.AppComponent;
import com.landavo.base.v5.activity.core.CabsApplication;
import com.landavo.base.v5.global.BundleKey;

/**
 * Looks up the address of the given position on the server and stores it as the current location
 * address. A failed lookup keeps the stored address.
 */
public class ReverseGeocodeIntentService extends IntentService {

    public ReverseGeocodeIntentService() {
        super("ReverseGeocodeIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Missing extras default to 0, so a lookup still runs for latitude 0, longitude 0.
        double latitude = intent.getDoubleExtra(BundleKey.LATITUDE.key, 0);
        double longitude = intent.getDoubleExtra(BundleKey.LONGITUDE.key, 0);
        AppComponent component = CabsApplication.getAppComponent();
        try {
            V2ResponseModel<BccAddress> response = component.cabsApiService().reverseGeoCoding(latitude, longitude).blockingFirst();
            // A reply with success false or a null result changes nothing.
            if (response.success && response.result != null) {
                component.sharedPreferencesHelper().setCurrentLocationAddress(response.result);
                CabsApplication.instance().setDirty(true);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }
}
