/*
 * Asks the server, off the UI thread, for the preferred-driver status entries of one booking,
 * given as the first string argument. The booking ID, the driver-number field and the status list
 * go to the callback as one Object array under GET_PREFERRED_DRIVER_STATUS. The Boolean result is
 * true when the client reported error text.
 */
package com.landavo.base.v5.asyctask.passenger;

import android.content.Context;
import android.os.AsyncTask;

import com.landavo.api.client.BccVehicleClient;
import com.landavo.api.newmodels.passenger.PreferredDriverStatus;
import com.landavo.api.ro.BccApiHeader;
import com.landavo.base.v5.R;
import com.landavo.base.v5.asyctask.AsyncTaskCallback;
import com.landavo.base.v5.global.AsyncTaskType;
import com.landavo.base.v5.global.Utilities;

import java.util.ArrayList;

public class GetPreferredDriverStatus extends AsyncTask<String, Void, Boolean> {

	private Context						 context;
	private AsyncTaskCallback			 caller;
	private ArrayList<PreferredDriverStatus> driverStatuses;
	String 							bookingID;
	String 							dispatch_driver_number;

	public GetPreferredDriverStatus(Context context, AsyncTaskCallback callback){
		this.context = context;
		this.caller = callback;
		// Starts empty so the callback gets a list even when the request throws.
		this.driverStatuses = new ArrayList<PreferredDriverStatus>();
	}


	@Override
	protected Boolean doInBackground(String... params) {
        BccVehicleClient 					client 			= new BccVehicleClient(Utilities.getServerOption(context));
        BccApiHeader 						header 			= Utilities.getBccApiHeader(context);
        // Taken from the client before the request, then again once the request returns.
        String 								error  			= client.getError();

        try {
			// An empty argument array throws here, leaving bookingID null in the callback data.
			bookingID = params[0];

			driverStatuses = client.getpassenger_preferred_driver_status(header,bookingID);
			error = client.getError();
        } catch (Exception e) {
            error = context.getString(R.string.error_connection_error);
        }
		// Overwrites the callback's error message on every run, with the client's text after a
		// normal return.
		caller.setErrorMsg(error);
        return error.length() > 0;
	}
		
	@Override
	protected void onPostExecute(Boolean result) {
		// result is never null because doInBackground returns a boxed primitive, so the callback
		// runs on success and on error.
		if(result != null){

				// Receivers read this array as booking ID, driver number, status list.
				Object[] data = new Object[]{bookingID, dispatch_driver_number, driverStatuses};
				caller.handleCallback(data, AsyncTaskType.GET_PREFERRED_DRIVER_STATUS, result);

		}
	}

    @Override
	public String toString(){
		return getClass().getSimpleName() + "@" + System.identityHashCode(this);
	}
}
