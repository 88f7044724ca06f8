package com.landavo.base.v5.service.firebase;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Push-token registration. No push messaging SDK is part of this build, so there is no token to
 * register and the service ends at once.
 */
public class CabFirebaseRegistrationService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
