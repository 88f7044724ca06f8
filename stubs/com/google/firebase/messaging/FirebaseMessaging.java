// Stand-in for Firebase Cloud Messaging's FirebaseMessaging: the device's push token. The Play
// services app and Firebase's servers, which issue real tokens, can't be had here, so the token is
// made on the device: a random one the first time it is asked for, kept in a preferences file of
// its own and given out from then on, as long as the installation's data lasts.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public final class FirebaseMessaging {

    private final SharedPreferences store;

    private FirebaseMessaging(Context context) {
        store = context.getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE);
    }

    public static FirebaseMessaging getInstance(Context context) {
        return new FirebaseMessaging(context);
    }

    public Task<String> getToken() {
        String token = store.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            store.edit().putString("token", token).apply();
        }
        return Tasks.forResult(token);
    }
}
