package com.landavo.base.v5.rest;

import com.landavo.api.ro.gpay.AndroidPayCard;
import com.landavo.api.ro.gpay.MPSNonceResponse;

import io.reactivex.Observable;
import retrofit2.http.Body;
import retrofit2.http.PUT;
import retrofit2.http.Path;

/**
 * The payment service (MPS), which keeps the cards of a user by user id.
 */
public interface GPayApiService {

    /** Stores the Google Pay card of the nonce as a card of the user. */
    @PUT("users/{userId}/gpay-nonce")
    Observable<MPSNonceResponse> putMPSNonceResponse(@Body AndroidPayCard card, @Path("userId") String userId);
}
