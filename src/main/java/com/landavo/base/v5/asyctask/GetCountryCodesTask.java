/*
 * Loads the list of country codes for phone numbers through the user client in the background. The
 * list and a flag that is true on failure reach the callback once its error message is set.
 */
package com.landavo.base.v5.asyctask;

import android.content.Context;
import android.os.AsyncTask;

import com.landavo.api.client.BccUserClient;
import com.landavo.api.ro.BccApiHeader;
import com.landavo.api.ro.CountryCode;
import com.landavo.base.v5.R;
import com.landavo.base.v5.global.AsyncTaskType;
import com.landavo.base.v5.global.Utilities;

import java.util.ArrayList;

/**
 * Takes no params. Reports the countries a phone number can be from.
 */
public class GetCountryCodesTask extends AsyncTask<Void, Void, Boolean> {

	private Context						context;
	private AsyncTaskCallback			caller;
	/**
	 * Starts empty, so a failed request that throws still hands the caller an empty list.
	 */
	private ArrayList<CountryCode>		countryCodes = new ArrayList<>();

	public GetCountryCodesTask(Context context, AsyncTaskCallback callback) {
		this.context = context;
		this.caller = callback;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		BccUserClient client = new BccUserClient(Utilities.getServerOption(context));
		BccApiHeader header = Utilities.getBccApiHeader(context);
		String error;
		try {
			// Uses the user client rather than the booking client, with the same server option and
			// header as the other tasks.
			countryCodes = client.getCountryCodes(header);
			error = client.getError();
		} catch (Exception e) {
			error = context.getString(R.string.error_connection_error);
		}
		caller.setErrorMsg(error);
		return error.length() > 0;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		caller.handleCallback(countryCodes, AsyncTaskType.GET_COUNTRY_CODES, result);
	}
}
