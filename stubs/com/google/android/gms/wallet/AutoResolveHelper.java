// Stand-in for Google Play services wallet's AutoResolveHelper: billing, so the stand-in payment
// sheet answers unpaid; the activity gets RESULT_CANCELED for the request code.
package com.google.android.gms.wallet;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class AutoResolveHelper {

    /** The result code of a payment sheet that failed. */
    public static final int RESULT_ERROR = 1;

    /**
     * Tests only: a token here makes the payment sheet come back paid (RESULT_OK with this token).
     * Null, the default, means unpaid (RESULT_CANCELED).
     */
    static String paidToken = null;

    private AutoResolveHelper() {
    }

    /**
     * Gives the activity's onActivityResult the outcome, later on the main thread: RESULT_OK with
     * the payment when the task already holds one, otherwise what the payment sheet answers.
     */
    public static void resolveTask(Task<PaymentData> task, final Activity activity, final int requestCode) {
        final int resultCode;
        final Intent data;
        if (task.isSuccessful() || paidToken != null) {
            String token = task.isSuccessful()
                    ? task.getResult().getPaymentMethodToken().getToken() : paidToken;
            resultCode = Activity.RESULT_OK;
            data = new Intent().putExtra(PaymentData.EXTRA_TOKEN, token);
        } else {
            resultCode = Activity.RESULT_CANCELED;
            data = null;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                deliverResult(activity, requestCode, resultCode, data);
            }
        });
    }

    /** Only a failed sheet's result (RESULT_ERROR) holds a status, and this sheet never fails. */
    public static void getStatusFromIntent(Intent data) {
    }

    // onActivityResult is protected, so it is reached the way the framework reaches it: from outside.
    private static void deliverResult(Activity activity, int requestCode, int resultCode, Intent data) {
        try {
            Method onActivityResult = Activity.class.getDeclaredMethod(
                    "onActivityResult", int.class, int.class, Intent.class);
            onActivityResult.setAccessible(true);
            onActivityResult.invoke(activity, requestCode, resultCode, data);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            if (e.getCause() instanceof Error) {
                throw (Error) e.getCause();
            }
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
