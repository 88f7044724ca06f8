package com.landavo.api.converter;

import com.landavo.api.ro.Card;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns the app's objects into the JSON that the server takes.
 */
public class Serializer {

    public static JSONObject serializeCard(Card card) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("cardId", card.cardId);
        json.put("cardName", card.cardName);
        json.put("cardNumber", card.cardNumber);
        json.put("cardType", card.cardType == null ? null : card.cardType.name());
        json.put("securityOption", card.securityOption == null ? null : card.securityOption.name());
        json.put("isDefault", card.isDefault);
        json.put("expiryMonth", card.expiryMonth);
        json.put("expiryYear", card.expiryYear);
        return json;
    }
}
