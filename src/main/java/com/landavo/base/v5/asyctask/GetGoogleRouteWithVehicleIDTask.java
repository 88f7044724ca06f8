package com.landavo.base.v5.asyctask;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;
import com.landavo.base.v5.R;
import com.landavo.base.v5.global.AsyncTaskType;
import com.landavo.base.v5.global.RouteWithVehicleID;
import com.landavo.base.v5.lib.map.RouteProvider;

/**
 * params[0] is a URL from RouteProvider.getUrl for a vehicle's move from one point to the next. The
 * road route comes back with the car number as GET_GOOGLE_ROUTE_WITH_VEHICLE_ID. When the vehicle
 * was seen at both points within a duration, the route is marked exceedSpeed if driving it in that
 * time would take more than MAX_SPEED: such a route is not worth animating.
 */
public class GetGoogleRouteWithVehicleIDTask extends AsyncTask<String, Void, Boolean> {

	/** In metres a second; 120 km/h. */
	private static final double MAX_SPEED = 120 / 3.6;

	private Context						context;
	private AsyncTaskCallback			caller;
	private RouteWithVehicleID			routeWithVehicleID = new RouteWithVehicleID();
	private long						durationMs;

	public <T extends Context & AsyncTaskCallback> GetGoogleRouteWithVehicleIDTask(T caller, String carNumber, int steps, LatLng from, LatLng to) {
		this(caller, carNumber, steps, from, to, 0);
	}

	/**
	 * steps, from and to are not read: the URL holds the points, and the route gives its own steps.
	 * A durationMs of 0 means the time between the points is not known.
	 */
	public <T extends Context & AsyncTaskCallback> GetGoogleRouteWithVehicleIDTask(T caller, String carNumber, int steps, LatLng from, LatLng to, long durationMs) {
		this.context = caller;
		this.caller = caller;
		this.durationMs = durationMs;
		routeWithVehicleID.vehicleID = carNumber;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		String error = "";
		try {
			routeWithVehicleID.mRoute = RouteProvider.getRoute(params[0]);
			routeWithVehicleID.exceedSpeed = durationMs > 0 && routeWithVehicleID.mRoute.getDistance() * 1000.0 / durationMs > MAX_SPEED;
		} catch (Exception e) {
			error = context.getString(R.string.error_connection_error);
		}
		caller.setErrorMsg(error);
		return error.length() > 0;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		caller.handleCallback(routeWithVehicleID, AsyncTaskType.GET_GOOGLE_ROUTE_WITH_VEHICLE_ID, result);
	}
}
