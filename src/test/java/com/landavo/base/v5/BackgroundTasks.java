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

    /**
     * Done once the tasks have stayed idle for four rounds: a reply still on its way (an Rx call)
     * can start another task after a first idle moment.
     */
    public static void drain() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int round = 0, quiet = 0; round < 100 && quiet < 4; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            quiet = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet + 1 : 0;
            Thread.sleep(50);
        }
    }
}
