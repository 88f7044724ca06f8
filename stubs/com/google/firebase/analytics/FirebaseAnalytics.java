// Stand-in for Firebase Analytics' FirebaseAnalytics: analytics, so the events are kept in memory,
// not sent; getLoggedEvents() shows what was logged.
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseAnalytics {

    public static final class Event {

        public static final String VIEW_ITEM = "view_item";

        private Event() {
        }
    }

    private static FirebaseAnalytics instance;

    private final Context applicationContext;
    private final List<Pair<String, Bundle>> loggedEvents = new ArrayList<>();
    private boolean collectionEnabled = true;

    private FirebaseAnalytics(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    /** One instance per application. */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        Context application = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.applicationContext != application) {
            instance = new FirebaseAnalytics(application);
        }
        return instance;
    }

    /** While collection is off, logged events are dropped. */
    public synchronized void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public synchronized void logEvent(String name, Bundle params) {
        if (collectionEnabled) {
            loggedEvents.add(Pair.create(name, params == null ? new Bundle() : new Bundle(params)));
        }
    }

    /** Kept as a "screen_view" event with "screen_name" and "screen_class". */
    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        Bundle params = new Bundle();
        params.putString("screen_name", screenName);
        params.putString("screen_class",
                screenClassOverride != null ? screenClassOverride : activity.getClass().getSimpleName());
        logEvent("screen_view", params);
    }

    /** Each logged event's name and parameters, oldest first. */
    public synchronized List<Pair<String, Bundle>> getLoggedEvents() {
        return new ArrayList<>(loggedEvents);
    }
}
