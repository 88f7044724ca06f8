package com.landavo.base.v5;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * Screens start tasks on real threads. A test ends by letting them finish and delivering their
 * results, so that no result of one test lands in the next.
 */
public final class BackgroundTasks {

    private BackgroundTasks() {
    }

    public static void drain() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (pool.getActiveCount() == 0 && pool.getQueue().isEmpty()) {
                return;
            }
            Thread.sleep(50);
        }
    }
}
