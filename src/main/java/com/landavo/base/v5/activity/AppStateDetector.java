package com.landavo.base.v5.activity;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Tells whether one of the app's screens is in the foreground. Null until the application has
 * registered it.
 */
public class AppStateDetector implements Application.ActivityLifecycleCallbacks {

    private static AppStateDetector instance;
    private int startedActivities;

    public static void register(Application application) {
        instance = new AppStateDetector();
        application.registerActivityLifecycleCallbacks(instance);
    }

    public static AppStateDetector getInstance() {
        return instance;
    }

    public boolean isForeground() {
        return startedActivities > 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
