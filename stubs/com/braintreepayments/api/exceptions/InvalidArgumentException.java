// Stand-in for Braintree's InvalidArgumentException: thrown for an authorization that can't be used.
package com.braintreepayments.api.exceptions;

public class InvalidArgumentException extends Exception {

    public InvalidArgumentException(String message) {
        super(message);
    }
}
