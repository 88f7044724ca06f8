/*
 * Fetches geo points for a vehicle in the background, in one of two request forms picked by how
 * many string arguments execute receives. One argument asks by car number alone; four also pass a
 * dispatch system ID, latitude and longitude to the where-is-my-cab request. The argument count is
 * kept in a field so onPostExecute can send the matching callback type and data layout.
 */
package com.landavo.base.v5.asyctask;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.landavo.api.client.BccVehicleClient;
import com.landavo.api.newmodels.getaddress.GeoPoint;
import com.landavo.api.ro.BccApiHeader;
import com.landavo.base.v5.R;
import com.landavo.base.v5.global.AsyncTaskType;
import com.landavo.base.v5.global.Utilities;

import java.util.ArrayList;

public class GetVehicleGeoPointsTask extends AsyncTask<String, Void, Boolean>{

	private Context					 context;
	private AsyncTaskCallback		 caller;
	private String					 carNumber;
	private String					 dispatchSystemID;
	private String					 latitude;
	private String					 longitude;
	private ArrayList<GeoPoint>		geoPoints;
	/**
	 * Holds the number of arguments passed to execute; it stays 0 when the first argument cannot
	 * be read.
	 */
	private int						count;


	public GetVehicleGeoPointsTask(Context context, AsyncTaskCallback callback){
		this.context = context;
		this.caller = callback;
		this.geoPoints = new ArrayList<GeoPoint>();
		this.count = 0;
	}


	@Override
	protected Boolean doInBackground(String... params) {
        BccVehicleClient 					client = new BccVehicleClient(Utilities.getServerOption(context));
        BccApiHeader 						header = Utilities.getBccApiHeader(context);
        // Read once, before any request, and not read again, so after a successful request the
        // reported error is whatever the new client held at this point.
        String 								error  = client.getError();

        try {
			// An empty argument array throws here before count is set, so count stays 0 and
			// onPostExecute sends no callback.
			carNumber = params[0];
			count = params.length;

			if(params.length == 1) {
				geoPoints = client.getVehicleGeoPoints(header, carNumber);
			}else if (params.length > 1){
				// This form expects car number, dispatch system ID, latitude and longitude in that
				// order; two or three arguments throw on the missing index and are reported as a
				// connection error.
				dispatchSystemID = params[1];
				latitude = params[2];
				longitude = params[3];
				geoPoints = client.getVehicleGeoPoints_WhereIsMyCab(header, carNumber,dispatchSystemID,latitude,longitude);
			}
        } catch (Exception e) {
            error = context.getString(R.string.error_connection_error);
        }
		caller.setErrorMsg(error);
        return error.length() > 0;
	}
		
	@Override
	protected void onPostExecute(Boolean result) {
		if(result != null){
			// One argument gives {carNumber, geoPoints}; four give {carNumber, geoPoints,
			// latitude, longitude, dispatchSystemID} under the TLC type, so receivers must index
			// by this order.
			if(count == 1) {
				Object[] data = new Object[]{carNumber, geoPoints};
				caller.handleCallback(data, AsyncTaskType.GET_VEHICLE_GEO_POINTS, result);
			}else if(count > 1){
				Object[] data = new Object[]{carNumber, geoPoints,latitude,longitude,dispatchSystemID};
				caller.handleCallback(data, AsyncTaskType.GET_VEHICLE_GEO_POINTS_TLC, result);
			}
		}else{
			Log.i("Casey", "GEOPOINT ERROR: " + carNumber);
		}
	}

    @Override
	public String toString(){
		// Returns the simple class name plus the identity hash, so separate task instances print
		// differently.
		return getClass().getSimpleName() + "@" + System.identityHashCode(this);
	}
}
