/*
 * Serializable card record as the server lists it. isGPay and isApplePay test the card type, and
 * getCardClass maps that type to one of four labels.
 */
package com.landavo.api.ro;

import com.landavo.api.global.CardType;
import com.landavo.api.global.SecurityOption;

import java.io.Serializable;

/**
 * A card as the server lists it.
 */
public class CardToDisplay implements Serializable {
    public String cardId;
    public String cardName;
    public String cardNumberDisplay;
    /** "MM/YY". */
    public String expiryDate;
    public String blockedReason;
    public CardType cardType;
    public SecurityOption securityOption;
    public boolean isDefault;
    public boolean isExpired;
    public boolean isBlocked;

    public boolean isGPay() {
        return cardType == CardType.GPAY;
    }

    public boolean isApplePay() {
        return cardType == CardType.APPLEPAY;
    }

    /** The kind of payment, for analytics. */
    public String getCardClass() {
        // Cash gives "Cash" and Cabcharge gives "Cabcharge". Google Pay or Apple Pay gives
        // "Wallet". Any other type, null included, gives "Credit Card".
        if (cardType == CardType.CABCHARGE || cardType == CardType.CASH) {
            return cardType == CardType.CASH ? "Cash" : "Cabcharge";
        }
        return isGPay() || isApplePay() ? "Wallet" : "Credit Card";
    }
}
