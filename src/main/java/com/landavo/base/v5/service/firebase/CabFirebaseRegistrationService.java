package com.landavo.base.v5.service.firebase;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.firebase.messaging.FirebaseMessaging;
import com.landavo.base.v5.lib.SharedPreferencesHelper;

/**
 * Push-token registration: stores the device's push token where the request headers read it
 * (SharedPreferencesHelper.getGcmToken), then ends.
 */
public class CabFirebaseRegistrationService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        FirebaseMessaging.getInstance(this).getToken().addOnSuccessListener(new SharedPreferencesHelper(this)::setGcmToken);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
