// Stand-in for Google Play services wallet's PaymentDataRequest: what a Google Pay request asks for, kept as its JSON.
package com.google.android.gms.wallet;

public final class PaymentDataRequest {

    private final String json;

    private PaymentDataRequest(String json) {
        this.json = json;
    }

    public static PaymentDataRequest fromJson(String json) {
        return new PaymentDataRequest(json);
    }
}
