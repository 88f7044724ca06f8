/*
 * Process-wide setup: onCreate stores this instance, builds the AppComponent and the analytics
 * handle into static fields, then initialises the Facebook SDK and registers AppStateDetector. The
 * static getters return null until onCreate has run, so they must not be read earlier. The dirty
 * flag is ordinary instance state read and written through the instance.
 */
package com.landavo.base.v5.activity.core;

import android.app.Application;

import com.facebook.FacebookSdk;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.landavo.base.v5.activity.AppStateDetector;

public class CabsApplication extends Application {

    private static CabsApplication instance;
    private static AppComponent appComponent;
    private static FirebaseAnalytics firebaseAnalytics;

    /** Set when the stored current-location address changes; the home screen then reloads it. */
    private boolean dirty;

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored first, so the rest of onCreate and anything it starts can already reach
        // instance().
        instance = this;
        appComponent = new AppComponent(this);
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        FacebookSdk.sdkInitialize(this);
        AppStateDetector.register(this);
    }

    public static CabsApplication instance() {
        return instance;
    }

    public static AppComponent getAppComponent() {
        return appComponent;
    }

    public static FirebaseAnalytics getFirebaseAnalytics() {
        return firebaseAnalytics;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }
}
