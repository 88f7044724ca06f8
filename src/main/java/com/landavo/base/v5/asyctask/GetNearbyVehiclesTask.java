/*
 * Finds the vehicles near a point through the vehicle client in the background. The list and a
 * flag that is true on failure go to the callback after its error message is set.
 */
package com.landavo.base.v5.asyctask;

import android.content.Context;
import android.os.AsyncTask;

import com.landavo.api.client.BccVehicleClient;
import com.landavo.api.ro.BccApiHeader;
import com.landavo.api.ro.BccVehicle;
import com.landavo.base.v5.R;
import com.landavo.base.v5.global.AsyncTaskType;
import com.landavo.base.v5.global.Utilities;

import java.util.ArrayList;

/**
 * params are latitude, longitude and the most vehicles wanted. The vehicles nearest that point, nearest
 * first, come back as NEARBY_VEHICLE.
 */
public class GetNearbyVehiclesTask extends AsyncTask<Double, Void, Boolean> {

	private Context						context;
	private AsyncTaskCallback			caller;
	/**
	 * Starts empty, so an exception delivers an empty list rather than null.
	 */
	private ArrayList<BccVehicle>		vehicles = new ArrayList<>();

	public GetNearbyVehiclesTask(Context context, AsyncTaskCallback callback) {
		this.context = context;
		this.caller = callback;
	}

	@Override
	protected Boolean doInBackground(Double... params) {
		BccVehicleClient 				client = new BccVehicleClient(Utilities.getServerOption(context));
		BccApiHeader 					header = Utilities.getBccApiHeader(context);
		String 							error;
		try {
			// Every AsyncTask parameter shares the Double type, so the count comes in as params[2]
			// and is truncated by intValue. For example, 5.9 becomes 5. Passing fewer than three
			// params throws, and the catch below reports that as a connection error.
			vehicles = client.getNearByVehicles(header, params[0], params[1], params[2].intValue());
			error = client.getError();
		} catch (Exception e) {
			error = context.getString(R.string.error_connection_error);
		}
		caller.setErrorMsg(error);
		return error.length() > 0;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		caller.handleCallback(vehicles, AsyncTaskType.NEARBY_VEHICLE, result);
	}
}
