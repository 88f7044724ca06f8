// Stand-in for Google Play services wallet's PaymentData: billing, so only the stand-in payment
// sheet (AutoResolveHelper) makes one, and by default it makes none.
package com.google.android.gms.wallet;

import android.content.Intent;

public final class PaymentData {

    static final String EXTRA_TOKEN = "com.google.android.gms.wallet.PaymentData.token";

    private final PaymentMethodToken paymentMethodToken;

    PaymentData(String token) {
        this.paymentMethodToken = new PaymentMethodToken(token);
    }

    /** The payment in a payment sheet's result, or null when it holds none. */
    public static PaymentData getFromIntent(Intent data) {
        if (data == null || data.getStringExtra(EXTRA_TOKEN) == null) {
            return null;
        }
        return new PaymentData(data.getStringExtra(EXTRA_TOKEN));
    }

    public PaymentMethodToken getPaymentMethodToken() {
        return paymentMethodToken;
    }
}
