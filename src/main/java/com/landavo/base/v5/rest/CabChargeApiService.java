/*
 * Retrofit interface that fetches a route polyline between two points from the server's cabcharge
 * path, as an Observable.
 */
package com.landavo.base.v5.rest;

import com.landavo.api.newmodels.booking.polyline.SnailTrainModel;

import io.reactivex.Observable;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface CabChargeApiService {

    /** Origin and destination as "latitude,longitude". */
    @GET("route/polyline")
    Observable<SnailTrainModel> getPolylinePoints(@Query("origin") String origin, @Query("destination") String destination);
}
