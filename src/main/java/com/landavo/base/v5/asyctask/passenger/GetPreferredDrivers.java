/*
 * Loads the passenger's preferred drivers on a background thread and passes them to the callback
 * under GET_PREFERRED_DRIVER. The request takes no arguments, only the API header built from the
 * context. The Boolean result is true when the client reported error text, and the list is sent
 * whatever the result.
 */
package com.landavo.base.v5.asyctask.passenger;

import android.content.Context;
import android.os.AsyncTask;

import com.landavo.api.client.BccVehicleClient;
import com.landavo.api.newmodels.passenger.DriverDetails;
import com.landavo.api.ro.BccApiHeader;
import com.landavo.base.v5.R;
import com.landavo.base.v5.asyctask.AsyncTaskCallback;
import com.landavo.base.v5.global.AsyncTaskType;
import com.landavo.base.v5.global.Utilities;

import java.util.ArrayList;

public class GetPreferredDrivers extends AsyncTask<String, Void, Boolean> {

	private Context						 context;
	private AsyncTaskCallback			 caller;
	private ArrayList<DriverDetails> driverDetails;
	private int						count;

	public GetPreferredDrivers(Context context, AsyncTaskCallback callback){
		this.context = context;
		this.caller = callback;
		// Starts empty so the callback gets a list even when the request throws.
		this.driverDetails = new ArrayList<DriverDetails>();
		this.count = 0;
	}


	@Override
	protected Boolean doInBackground(String... params) {
        BccVehicleClient 					client = new BccVehicleClient(Utilities.getServerOption(context));
        BccApiHeader 						header = Utilities.getBccApiHeader(context);
        // Taken before the request, then again once the request returns.
        String 								error  = client.getError();

        try {

			// No arguments are read, so anything passed to execute is ignored.
			driverDetails = client.getpassenger_preferred_drivers(header);
			error = client.getError();


        } catch (Exception e) {
            // Exceptions are reported with the generic connection error text, not the exception's
            // message.
            error = context.getString(R.string.error_connection_error);
        }
		caller.setErrorMsg(error);
        return error.length() > 0;
	}
		
	@Override
	protected void onPostExecute(Boolean result) {
		// result is never null because doInBackground returns a boxed primitive, so this branch
		// always runs.
		if(result != null){


				// The list is wrapped in a one-element array, so receivers take element 0 and cast
				// it to the list type.
				Object[] data = new Object[]{driverDetails};
				caller.handleCallback(data, AsyncTaskType.GET_PREFERRED_DRIVER, result);

		}
	}

    @Override
	public String toString(){
		return getClass().getSimpleName() + "@" + System.identityHashCode(this);
	}
}
