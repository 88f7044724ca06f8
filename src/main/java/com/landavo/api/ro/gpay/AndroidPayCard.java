package com.landavo.api.ro.gpay;

/**
 * One entry of "androidPayCards" in the Google Pay payment token (Braintree format). It is passed
 * on unchanged to the card service, which exchanges the nonce for a stored card.
 */
public class AndroidPayCard {
    /** The one-time payment method nonce. */
    public String nonce;

    public AndroidPayCard() {
    }
}
