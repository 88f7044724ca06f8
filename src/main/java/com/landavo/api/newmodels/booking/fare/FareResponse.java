package com.landavo.api.newmodels.booking.fare;

import com.google.gson.annotations.SerializedName;

/**
 * A fare estimate: one price range per car kind. A kind without a price is null.
 */
public class FareResponse {
    public Fares fare;

    public FareResponse() {
    }

    public static class Fares {
        public FareRange sedan;
        public FareRange limo;
        public FareRange suv;
        @SerializedName("MAXI")
        public FareRange maxi;
        public FareRange wagon;
        public FareRange wheelchair;
        public FareRange silverService;

        public Fares() {
        }
    }

    public static class FareRange {
        /** Shown as is, e.g. "$25 - $30". */
        public String range;

        public FareRange() {
        }
    }
}
