// Stand-in for the Facebook SDK's FacebookSdk: a sign-in SDK, so it only knows the application
// context, which the app hands it where it starts (sdkInitialize).
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static volatile Context applicationContext;

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static Context getApplicationContext() {
        if (applicationContext == null) {
            throw new IllegalStateException("FacebookSdk.sdkInitialize(Context) has not been called");
        }
        return applicationContext;
    }
}
