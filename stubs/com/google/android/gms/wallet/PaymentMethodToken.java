// Stand-in for Google Play services wallet's PaymentMethodToken: the token a Google Pay payment carries.
package com.google.android.gms.wallet;

public final class PaymentMethodToken {

    private final String token;

    PaymentMethodToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
