/*
 * Turns a map position into an address through the booking client in the background. The error
 * text is set on the callback, and the address and a flag that is true on failure follow in
 * onPostExecute.
 */
package com.landavo.base.v5.asyctask;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;
import com.landavo.api.client.BccBookingClient;
import com.landavo.api.newmodels.getaddress.BccAddress;
import com.landavo.api.ro.BccApiHeader;
import com.landavo.base.v5.R;
import com.landavo.base.v5.global.AsyncTaskType;
import com.landavo.base.v5.global.Utilities;

/**
 * params[0] is a position. The address there comes back as REVERSE_GEOCODE_LOOKUP.
 */
public class ReverseGeocodeLookupTask extends AsyncTask<LatLng, Void, Boolean> {

	private Context						context;
	private AsyncTaskCallback			caller;
	/**
	 * Stays null if the call throws.
	 */
	private BccAddress					address;

	public ReverseGeocodeLookupTask(Context context, AsyncTaskCallback callback) {
		this.context = context;
		this.caller = callback;
	}

	@Override
	protected Boolean doInBackground(LatLng... params) {
		BccBookingClient 				client = new BccBookingClient(Utilities.getServerOption(context));
		BccApiHeader 					header = Utilities.getBccApiHeader(context);
		String 							error;
		try {
			// LatLng is split into its latitude and longitude doubles for the client. A missing
			// param throws, and the catch reports that as a connection error.
			address = client.reverseGeocode(header, params[0].latitude, params[0].longitude);
			error = client.getError();
		} catch (Exception e) {
			error = context.getString(R.string.error_connection_error);
		}
		caller.setErrorMsg(error);
		return error.length() > 0;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		caller.handleCallback(address, AsyncTaskType.REVERSE_GEOCODE_LOOKUP, result);
	}
}
