/*
 * An empty class: it declares no fields or methods.
 */
package com.landavo.api.ro;

public class BookingPaymentStatusDisplay {
}
