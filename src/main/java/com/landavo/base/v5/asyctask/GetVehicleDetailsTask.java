/*
 * Looks up one vehicle by its car number through the vehicle client in the background. The vehicle
 * and a flag that is true on failure go to the callback, whose error message is set first.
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

/**
 * params[0] is the car number. The vehicle comes back as GET_VEHICLE_DETAILS.
 */
public class GetVehicleDetailsTask extends AsyncTask<String, Void, Boolean> {

	private Context						context;
	private AsyncTaskCallback			caller;
	/**
	 * Null until the client returns, and it stays null if the call throws.
	 */
	private BccVehicle					vehicle;

	public GetVehicleDetailsTask(Context context, AsyncTaskCallback callback) {
		this.context = context;
		this.caller = callback;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		BccVehicleClient 				client = new BccVehicleClient(Utilities.getServerOption(context));
		BccApiHeader 					header = Utilities.getBccApiHeader(context);
		String 							error;
		try {
			vehicle = client.getVehicleDetails(header, params[0]);
			error = client.getError();
		} catch (Exception e) {
			error = context.getString(R.string.error_connection_error);
		}
		caller.setErrorMsg(error);
		// For example, an empty error string returns false, and the connection-error text returns
		// true.
		return error.length() > 0;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		caller.handleCallback(vehicle, AsyncTaskType.GET_VEHICLE_DETAILS, result);
	}
}
