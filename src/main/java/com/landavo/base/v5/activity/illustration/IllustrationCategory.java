/*
 * Screen variants IllustrationActivity switches on; passed as a Serializable extra and kept in
 * saved instance state.
 */
package com.landavo.base.v5.activity.illustration;

public enum IllustrationCategory {
    CANCEL_BOOKING,
    NETWORK_DOWN,
    LOCATION_SERVICE,
    BOOKING_NOT_THROUGH,
    TECHNICAL_ISSUE,
    CAB_CANT_TRACK,
    PAYMENT_NOT_AVAILABLE,
    ADD_CARD_SUCCESS,
    ADD_CARD_LATER,
    GPAY_SETUP,
    DEFAULT_CARD_EXPIRED
}
