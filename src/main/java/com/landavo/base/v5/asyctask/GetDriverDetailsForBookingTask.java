/*
 * Looks up the driver assigned to a booking in the background. Once the error text is set on the
 * callback, onPostExecute passes the driver and a flag that is true on failure.
 */
package com.landavo.base.v5.asyctask;

import android.content.Context;
import android.os.AsyncTask;

import com.landavo.api.client.BccBookingClient;
import com.landavo.api.response.BookingDriver;
import com.landavo.api.ro.BccApiHeader;
import com.landavo.base.v5.R;
import com.landavo.base.v5.global.AsyncTaskType;
import com.landavo.base.v5.global.Utilities;

/**
 * params[0] is the booking id. The driver serving it comes back as GET_DRIVER_DETAILS_FOR_BOOKING.
 */
public class GetDriverDetailsForBookingTask extends AsyncTask<Long, Void, Boolean> {

	private Context						context;
	private AsyncTaskCallback			caller;
	/**
	 * Null until the client returns, and it stays null if the call throws.
	 */
	private BookingDriver				driver;

	public GetDriverDetailsForBookingTask(Context context, AsyncTaskCallback callback) {
		this.context = context;
		this.caller = callback;
	}

	@Override
	protected Boolean doInBackground(Long... params) {
		BccBookingClient 				client = new BccBookingClient(Utilities.getServerOption(context));
		BccApiHeader 					header = Utilities.getBccApiHeader(context);
		String 							error;
		try {
			driver = client.getDriverDetailsForBooking(header, params[0]);
			error = client.getError();
		} catch (Exception e) {
			error = context.getString(R.string.error_connection_error);
		}
		caller.setErrorMsg(error);
		// The caller must check this flag before using the driver, since a failed call can leave
		// it null.
		return error.length() > 0;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		caller.handleCallback(driver, AsyncTaskType.GET_DRIVER_DETAILS_FOR_BOOKING, result);
	}
}
