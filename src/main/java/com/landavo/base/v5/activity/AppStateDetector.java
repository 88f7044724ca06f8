/*
 * Tracks which of the app's activities have been added and not yet removed, using the lifecycle
 * callbacks the application registers through register. Until register runs, getInstance returns
 * null. After that, isForeground reads the set that the callbacks keep up to date.
 */
package com.landavo.base.v5.activity;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Tells whether one of the app's screens is in the foreground: being created or started, and not
 * yet stopped. Null until the application has registered it.
 */
public class AppStateDetector implements Application.ActivityLifecycleCallbacks {

    private static AppStateDetector instance;
    /**
     * Weak keys let an activity be garbage collected even if no removing callback reached the set.
     * Each activity is counted once, so adding it on both create and start leaves one entry.
     */
    private final Set<Activity> foregroundActivities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());

    public static void register(Application application) {
        instance = new AppStateDetector();
        application.registerActivityLifecycleCallbacks(instance);
    }

    public static AppStateDetector getInstance() {
        return instance;
    }

    /**
     * Returns true while at least one added activity has not been stopped or destroyed.
     */
    public boolean isForeground() {
        return !foregroundActivities.isEmpty();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        foregroundActivities.add(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        foregroundActivities.add(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // A stop and a later destroy both remove the activity; removing one that is already gone
        // does nothing.
        foregroundActivities.remove(activity);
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
        foregroundActivities.remove(activity);
    }
}
