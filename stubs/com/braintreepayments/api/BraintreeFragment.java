// Stand-in for Braintree's BraintreeFragment: billing, so nothing is shown or sent; it only keeps
// the authorization it was made with.
package com.braintreepayments.api;

import android.app.Activity;

import com.braintreepayments.api.exceptions.InvalidArgumentException;

public final class BraintreeFragment {

    final String authorization;

    private BraintreeFragment(String authorization) {
        this.authorization = authorization;
    }

    /** Throws for a null or empty authorization. */
    public static BraintreeFragment newInstance(Activity activity, String authorization)
            throws InvalidArgumentException {
        if (authorization == null || authorization.isEmpty()) {
            throw new InvalidArgumentException("the authorization is null or empty");
        }
        return new BraintreeFragment(authorization);
    }
}
