package com.landavo.base.v5.rest;

import com.landavo.api.newmodels.base.V2ResponseModel;
import com.landavo.api.newmodels.booking.DriverDetail;
import com.landavo.api.newmodels.booking.fare.FareResponse;
import com.landavo.api.newmodels.booking.fare.TaxiFareRequest;
import com.landavo.api.newmodels.getaddress.BccAddress;

import java.util.List;

import io.reactivex.Observable;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The app server's address, fare and driver services, called as the signed-in user.
 */
public interface CabsApiService {

    @GET("address/reverse-geocode")
    Observable<V2ResponseModel<BccAddress>> reverseGeoCoding(@Query("latitude") double latitude, @Query("longitude") double longitude);

    /**
     * With hitGps, the match nearest to locationBias ("latitude,longitude") is chosen.
     */
    @GET("address/search")
    Observable<V2ResponseModel<BccAddress>> searchAddressByGoogle(@Query("query") String query, @Query("hitGps") boolean hitGps, @Query("locationBias") String locationBias);

    /** The pickups and destinations of the user's past bookings, newest first, each once. */
    @GET("address/previous")
    Observable<List<BccAddress>> getPreviousAddresses();

    /** The user's current address point of each kind (home, work). */
    @GET("address/points")
    Observable<List<BccAddress>> getAddressPoints();

    /** Saves the address as the user's point of its addressPointID. */
    @POST("address/points")
    Observable<V2ResponseModel> postAddressPoints(@Body BccAddress address);

    @POST("fare/estimate")
    Observable<V2ResponseModel<FareResponse>> getFareEstimation(@Body TaxiFareRequest request);

    @GET("bookings/{bookingId}/driver")
    Observable<DriverDetail> getDriverDetail(@Path("bookingId") long bookingId);
}
