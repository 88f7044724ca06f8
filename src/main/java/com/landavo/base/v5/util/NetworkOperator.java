package com.landavo.base.v5.util;

import android.os.AsyncTask;

import java.util.concurrent.Executor;

/**
 * Where network tasks run: the shared pool, so that they don't wait behind one another.
 */
public class NetworkOperator {

    public static Executor executor() {
        return AsyncTask.THREAD_POOL_EXECUTOR;
    }
}
