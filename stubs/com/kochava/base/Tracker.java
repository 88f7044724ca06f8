// Stand-in for Kochava's Tracker: analytics, so the events are kept in memory, not sent;
// getSentEvents() shows what was sent.
package com.kochava.base;

import android.util.Pair;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Tracker {

    private static final List<Pair<String, Map<String, String>>> sentEvents = new ArrayList<>();

    private Tracker() {
    }

    public static void sendEvent(Event event) {
        synchronized (sentEvents) {
            sentEvents.add(Pair.create(event.name, (Map<String, String>) new LinkedHashMap<>(event.custom)));
        }
    }

    /** Each sent event's name and custom values, oldest first. */
    public static List<Pair<String, Map<String, String>>> getSentEvents() {
        synchronized (sentEvents) {
            return new ArrayList<>(sentEvents);
        }
    }

    public static final class Event {

        private final String name;
        private final Map<String, String> custom = new LinkedHashMap<>();

        public Event(String name) {
            this.name = name;
        }

        public Event addCustom(String key, String value) {
            custom.put(key, value);
            return this;
        }
    }
}
