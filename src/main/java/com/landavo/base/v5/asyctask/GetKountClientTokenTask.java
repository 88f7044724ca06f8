package com.landavo.base.v5.asyctask;

import android.content.Context;
import android.os.AsyncTask;

import com.landavo.api.client.BccPaymentClient;
import com.landavo.api.ro.BccApiHeader;
import com.landavo.base.v5.R;
import com.landavo.base.v5.global.AsyncTaskType;
import com.landavo.base.v5.global.Utilities;

/**
 * Takes no params. Fetches a client token for collecting the device data that Kount checks, for
 * the given customer or, when customerId is null, the signed-in user. The Response goes to the
 * caller on an error too, so forBooking can always be read.
 */
public class GetKountClientTokenTask extends AsyncTask<Void, Void, Boolean> {

	public static class Response {
		public String clientToken = "";
		public boolean forBooking;
	}

	private Context						context;
	private AsyncTaskCallback			caller;
	private String						customerId;
	private Response					response = new Response();

	public GetKountClientTokenTask(Context context, AsyncTaskCallback callback, String customerId, boolean forBooking) {
		this.context = context;
		this.caller = callback;
		this.customerId = customerId;
		response.forBooking = forBooking;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		BccPaymentClient client = new BccPaymentClient(Utilities.getServerOption(context));
		BccApiHeader header = Utilities.getBccApiHeader(context);
		String error;
		try {
			response.clientToken = client.getKountClientToken(header, customerId);
			error = client.getError();
		} catch (Exception e) {
			error = context.getString(R.string.error_connection_error);
		}
		caller.setErrorMsg(error);
		return error.length() > 0;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		caller.handleCallback(response, AsyncTaskType.GET_KOUNT_CLIENT_TOKEN, result);
	}
}
