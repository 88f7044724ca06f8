package com.landavo.base.v5.wear.listener;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Listener for messages from a paired watch. No wearable SDK is part of this build, so no message
 * can arrive and the service ends at once.
 */
public class MessageListenerService extends Service {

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
