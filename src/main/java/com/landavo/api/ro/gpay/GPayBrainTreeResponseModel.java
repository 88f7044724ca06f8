package com.landavo.api.ro.gpay;

import java.util.ArrayList;
import java.util.List;

/**
 * The Google Pay payment token (Braintree format), parsed by Gson: either "androidPayCards" or an
 * "error" with a "message".
 */
public class GPayBrainTreeResponseModel {
    private List<AndroidPayCard> androidPayCards;
    private TokenError error;

    public GPayBrainTreeResponseModel() {
    }

    /** Null when the token carries no error. */
    public TokenError getError() {
        return error;
    }

    /** Never null: empty when the token carries no card. */
    public List<AndroidPayCard> getAndroidPayCards() {
        return androidPayCards == null ? new ArrayList<AndroidPayCard>() : androidPayCards;
    }

    public static class TokenError {
        private String message;

        public TokenError() {
        }

        public String getMessage() {
            return message;
        }
    }
}
