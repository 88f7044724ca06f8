/*
 * Loads one booking off the main thread and reports it to the callback. The error message is set
 * on the callback first, then onPostExecute passes the booking and a failure flag.
 */
package com.landavo.base.v5.asyctask;

import android.content.Context;
import android.os.AsyncTask;

import com.landavo.api.client.BccBookingClient;
import com.landavo.api.ro.BccApiHeader;
import com.landavo.api.ro.BccBooking;
import com.landavo.base.v5.R;
import com.landavo.base.v5.global.AsyncTaskType;
import com.landavo.base.v5.global.Utilities;

/**
 * params[0] is the booking id. The whole booking comes back as GET_BOOKING_DETAIL.
 */
public class GetBookingDetailTask extends AsyncTask<Long, Void, Boolean> {

	private Context						context;
	private AsyncTaskCallback			caller;
	/**
	 * Remains null when the request throws before the client returns a value.
	 */
	private BccBooking					booking;

	public GetBookingDetailTask(Context context, AsyncTaskCallback callback) {
		this.context = context;
		this.caller = callback;
	}

	@Override
	protected Boolean doInBackground(Long... params) {
		BccBookingClient 				client = new BccBookingClient(Utilities.getServerOption(context));
		BccApiHeader 					header = Utilities.getBccApiHeader(context);
		String 							error;
		try {
			booking = client.getBookingDetail(header, params[0]);
			error = client.getError();
		} catch (Exception e) {
			error = context.getString(R.string.error_connection_error);
		}
		// Set here, on the background thread, so the message is already in place when
		// handleCallback runs on the main thread.
		caller.setErrorMsg(error);
		return error.length() > 0;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		caller.handleCallback(booking, AsyncTaskType.GET_BOOKING_DETAIL, result);
	}
}
