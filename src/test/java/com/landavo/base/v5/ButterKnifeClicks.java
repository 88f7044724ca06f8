package com.landavo.base.v5;

import butterknife.internal.DebouncingOnClickListener;

import java.lang.reflect.Field;

/**
 * ButterKnife takes one click at a time: after a click it re-enables clicks from a runnable on the
 * main looper. Robolectric drops that runnable when a test ends without idling the looper, which
 * would leave every later click of the test run dead; screen tests call enable() before they start.
 */
public final class ButterKnifeClicks {

    private ButterKnifeClicks() {
    }

    public static void enable() throws ReflectiveOperationException {
        Field enabled = DebouncingOnClickListener.class.getDeclaredField("enabled");
        enabled.setAccessible(true);
        enabled.setBoolean(null, true);
    }
}
