package com.landavo.api.ro.gpay;

import com.landavo.api.global.CardType;
import com.landavo.api.ro.CardToDisplay;

/**
 * The card service's answer to a Google Pay nonce: the id of the card to book with.
 */
public class MPSNonceResponse {
    public String cardId;

    public MPSNonceResponse() {
    }

    /**
     * The card as the payment row shows a Google Pay card.
     */
    public CardToDisplay toDisplayCard() {
        CardToDisplay card = new CardToDisplay();
        card.cardId = cardId;
        card.cardType = CardType.GPAY;
        card.cardName = "Paying with Google Pay";
        card.cardNumberDisplay = "Google Pay";
        return card;
    }

    @Override
    public String toString() {
        return "MPSNonceResponse{cardId=" + cardId + "}";
    }
}
