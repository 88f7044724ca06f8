/*
 * Fetches the phone number for reaching a booking's driver in the background. The error text is
 * set on the callback, then onPostExecute passes the number and a failure flag.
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
 * params[0] is the booking id. The number to call its driver on, "" while it has none, comes back
 * as PAX_CONNECT_PHONE.
 */
public class GetPaxConnectPhoneTask extends AsyncTask<Long, Void, Boolean> {

	private Context						context;
	private AsyncTaskCallback			caller;
	/**
	 * Null when the call throws, so callers should test the failure flag before using it.
	 */
	private String						phoneNumber;

	public GetPaxConnectPhoneTask(Context context, AsyncTaskCallback callback) {
		this.context = context;
		this.caller = callback;
	}

	@Override
	protected Boolean doInBackground(Long... params) {
		BccBookingClient 				client = new BccBookingClient(Utilities.getServerOption(context));
		BccApiHeader 					header = Utilities.getBccApiHeader(context);
		String 							error;
		try {
			phoneNumber = client.getPaxConnectPhone(header, params[0]);
			// An empty error string means the number, even an empty one, came back without a
			// server error.
			error = client.getError();
		} catch (Exception e) {
			error = context.getString(R.string.error_connection_error);
		}
		caller.setErrorMsg(error);
		return error.length() > 0;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		caller.handleCallback(phoneNumber, AsyncTaskType.PAX_CONNECT_PHONE, result);
	}
}
