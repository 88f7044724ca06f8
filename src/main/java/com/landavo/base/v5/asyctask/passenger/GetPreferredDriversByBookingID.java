/*
 * Sends a booking ID and an add-driver flag to the server in the background and gets back a list
 * of driver details. It takes two string arguments: the booking ID and the flag as text. The
 * booking ID, the parsed flag and the returned list go to the callback as one Object array under
 * GET_PREFERRED_DRIVER_BY_BOOKING_ID. The Boolean result is true when error text was recorded.
 */
package com.landavo.base.v5.asyctask.passenger;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.landavo.api.client.BccVehicleClient;
import com.landavo.api.newmodels.passenger.DriverDetails;
import com.landavo.api.ro.BccApiHeader;
import com.landavo.base.v5.R;
import com.landavo.base.v5.asyctask.AsyncTaskCallback;
import com.landavo.base.v5.global.AsyncTaskType;
import com.landavo.base.v5.global.Utilities;

import java.util.ArrayList;

public class GetPreferredDriversByBookingID extends AsyncTask<String, Void, Boolean> {

	private Context						 context;
	private AsyncTaskCallback			 caller;
	private ArrayList<DriverDetails> driverDetails;
	private boolean						add_driver;
	private String						booking_id;
	private int						count;

	public GetPreferredDriversByBookingID(Context context, AsyncTaskCallback callback){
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
        String 								error  = client.getError();

        try {
			// An empty argument array throws here and leaves booking_id null in the callback data.
			booking_id = params[0];
			// Boolean.parseBoolean gives true only for "true" in any letter case; "yes", "1" or
			// null give false. With a single argument, this index throws and ends as a connection
			// error.
			add_driver = Boolean.parseBoolean(params[1]);

			driverDetails = client.getpassenger_add_preferrred_driver_by_booking_id(header, booking_id, add_driver);
			error = client.getError();


        } catch (Exception e) {
            error = context.getString(R.string.error_connection_error);
        }
		caller.setErrorMsg(error);
        // True when the client or the catch left any error text, for example the connection error
        // string.
        return error.length() > 0 ;
	}
		
	@Override
	protected void onPostExecute(Boolean result) {
		if(result != null){


				// add_driver is boxed to Boolean here; receivers read the array as booking ID,
				// flag, driver list.
				Object[] data = new Object[]{booking_id,add_driver,driverDetails};
				caller.handleCallback(data, AsyncTaskType.GET_PREFERRED_DRIVER_BY_BOOKING_ID, result);

		}else{
			Log.i("Morgan", "DriverDetails ERROR: " + booking_id);
		}
	}

    @Override
	public String toString(){
		return getClass().getSimpleName() + "@" + System.identityHashCode(this);
	}
}
