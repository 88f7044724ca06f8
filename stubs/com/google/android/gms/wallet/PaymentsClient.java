// Stand-in for Google Play services wallet's PaymentsClient: billing, so a payment is never made
// here; every request needs the payment sheet, which AutoResolveHelper.resolveTask shows.
package com.google.android.gms.wallet;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class PaymentsClient {

    PaymentsClient() {
    }

    /** Fails: the user must first go through the payment sheet (AutoResolveHelper.resolveTask). */
    public Task<PaymentData> loadPaymentData(PaymentDataRequest request) {
        return Tasks.forException(new IllegalStateException("the payment sheet must be shown"));
    }
}
