// Stand-in for Braintree's BraintreeResponseListener: told the answer of a Braintree call.
package com.braintreepayments.api.interfaces;

public interface BraintreeResponseListener<T> {

    void onResponse(T response);
}
