package com.landavo.api.response;

import android.util.Base64;

/**
 * The driver of a booking, with either a photo URL or the photo itself in Base64.
 */
public class BookingDriver {
    public String displayName;
    public String imageUrl;
    public String imageBase64String;

    public BookingDriver() {
    }

    /**
     * The decoded photo; empty when there is none.
     */
    public byte[] getImageByteArray() {
        if (imageBase64String == null || imageBase64String.trim().isEmpty()) {
            return new byte[0];
        }
        return Base64.decode(imageBase64String, Base64.DEFAULT);
    }
}
