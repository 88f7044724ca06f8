package com.landavo.api.ro;

import com.landavo.api.global.CardType;
import com.landavo.api.global.LibUtilities;
import com.landavo.api.global.SecurityOption;

/**
 * A card as it is sent to the server to be saved.
 */
public class Card {
    public String cardId;
    public String cardName;
    public String cardNumber;
    public CardType cardType;
    public SecurityOption securityOption;
    public boolean isDefault;
    public boolean isExpired;
    public String expiryMonth;
    public String expiryYear;
    public StringBuilder errors = new StringBuilder();

    /** Whether the card can be saved; errors says what is missing when it can't. */
    public boolean isEditable() {
        errors.setLength(0);
        if (cardType == null) {
            errors.append("The card type is missing.");
        }
        if (LibUtilities.stringIsNullOrEmptyOrBlank(cardNumber)) {
            errors.append(errors.length() > 0 ? "\n" : "").append("The card number is missing.");
        }
        return errors.length() == 0;
    }
}
