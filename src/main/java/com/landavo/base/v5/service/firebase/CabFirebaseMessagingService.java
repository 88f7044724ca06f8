package com.landavo.base.v5.service.firebase;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.landavo.base.v5.common.NotificationHelper;
import com.landavo.base.v5.global.PushMessageType;

import java.util.Map;

/**
 * The server's push messages: each is shown as a notification; an accepted booking is also passed
 * on as the PUSH_ON_ACCEPTED local broadcast. A message's data gives its "type", "title",
 * "message" and "sound" name.
 */
public class CabFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        String type = data.get("type");
        NotificationHelper.sendPushNotification(this, type, data.get("title"), data.get("message"), data.get("sound"));
        if (PushMessageType.PUSH_ON_ACCEPTED.name().equals(type)) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PushMessageType.PUSH_ON_ACCEPTED.name).putExtra("message", data.get("message")));
        }
    }
}
