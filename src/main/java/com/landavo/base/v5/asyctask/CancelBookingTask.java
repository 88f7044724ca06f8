/*
 * doInBackground asks the booking API to cancel the given id, passes the error text to setErrorMsg
 * and returns true when that text is non-empty. onPostExecute reports the id and that fault flag
 * through handleCallback on the main thread.
 */
package com.landavo.base.v5.asyctask;

import android.content.Context;
import android.os.AsyncTask;

import com.landavo.api.client.BccBookingClient;
import com.landavo.api.ro.BccApiHeader;
import com.landavo.base.v5.R;
import com.landavo.base.v5.global.AsyncTaskType;
import com.landavo.base.v5.global.Utilities;

/**
 * params[0] is the id of a booking that has not been picked up yet. The id comes back as
 * CANCEL_BOOKING once the booking is cancelled.
 */
public class CancelBookingTask extends AsyncTask<Long, Void, Boolean> {

	private Context						context;
	private AsyncTaskCallback			caller;
	private Long						bookingID;

	public CancelBookingTask(Context context, AsyncTaskCallback callback) {
		this.context = context;
		this.caller = callback;
	}

	@Override
	protected Boolean doInBackground(Long... params) {
		BccBookingClient 				client = new BccBookingClient(Utilities.getServerOption(context));
		BccApiHeader 					header = Utilities.getBccApiHeader(context);
		String 							error;
		try {
			// Taken from params before the call, so the id is reported even when the call throws.
			bookingID = params[0];
			client.cancelBooking(header, bookingID);
			error = client.getError();
		} catch (Exception e) {
			// Every exception becomes the connection error text, which makes the fault flag true.
			error = context.getString(R.string.error_connection_error);
		}
		caller.setErrorMsg(error);
		return error.length() > 0;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		caller.handleCallback(bookingID, AsyncTaskType.CANCEL_BOOKING, result);
	}
}
