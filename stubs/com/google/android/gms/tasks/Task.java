// Stand-in for Google Play services tasks' Task: the stand-in services answer at once, so a task is
// already finished, with a result or with an exception, when it is handed out.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class Task<TResult> {

    private final TResult result;
    private final Exception exception;

    Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public TResult getResult() {
        if (exception != null) {
            throw new IllegalStateException("the task failed", exception);
        }
        return result;
    }

    /**
     * On success the listener is told later on the main thread, unless the activity is destroyed
     * by then.
     */
    public Task<TResult> addOnSuccessListener(final Activity activity,
            final OnSuccessListener<? super TResult> listener) {
        return addOnSuccessListener(value -> {
            if (!activity.isDestroyed()) {
                listener.onSuccess(value);
            }
        });
    }

    /** On success the listener is told later on the main thread. */
    public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener) {
        if (isSuccessful()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess(result);
                }
            });
        }
        return this;
    }
}
