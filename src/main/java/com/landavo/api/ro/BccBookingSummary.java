/*
 * Pairs a booking id with its dispatch status, and nothing more.
 */
package com.landavo.api.ro;

import com.landavo.api.global.DispatchStatus;

public class BccBookingSummary {
    public long bookingID;
    public DispatchStatus status;
}
