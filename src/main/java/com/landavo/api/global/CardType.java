/*
 * Payment card kinds; a card's type is sent to the server by name().
 */
package com.landavo.api.global;

public enum CardType {
    CABCHARGE, AMEX, MASTERCARD, VISA, UNION_PAY, GPAY, APPLEPAY, CASH
}
