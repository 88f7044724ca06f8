/*
 * Passes a message straight to Android's log at the given priority.
 */
package com.landavo.base.v5.global;

import android.util.Log;

public class LogUtil {

    public static void print(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }
}
