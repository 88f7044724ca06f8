/*
 * Retrieves the current terms and conditions through the user client off the main thread. The
 * callback gets its error message first, then the result and a flag that is true on failure.
 */
package com.landavo.base.v5.asyctask;

import android.content.Context;
import android.os.AsyncTask;

import com.landavo.api.client.BccUserClient;
import com.landavo.api.ro.BccApiHeader;
import com.landavo.api.ro.TermsAndConditions;
import com.landavo.base.v5.R;
import com.landavo.base.v5.global.AsyncTaskType;
import com.landavo.base.v5.global.Utilities;

/**
 * Takes no params. Reports the terms and conditions in force and whether the user has agreed to
 * them; null when they could not be had.
 */
public class GetTermsAndConditionsTask extends AsyncTask<Void, Void, Boolean> {

	private Context						context;
	private AsyncTaskCallback			caller;
	/**
	 * Left null when the request throws, so the flag must be checked before it is read.
	 */
	private TermsAndConditions			termsAndConditions;

	public GetTermsAndConditionsTask(Context context, AsyncTaskCallback callback) {
		this.context = context;
		this.caller = callback;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		BccUserClient client = new BccUserClient(Utilities.getServerOption(context));
		BccApiHeader header = Utilities.getBccApiHeader(context);
		String error;
		try {
			termsAndConditions = client.getTermsAndConditions(header);
			// An empty error string means success, and any other text marks the result as failed.
			error = client.getError();
		} catch (Exception e) {
			error = context.getString(R.string.error_connection_error);
		}
		caller.setErrorMsg(error);
		return error.length() > 0;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		caller.handleCallback(termsAndConditions, AsyncTaskType.GET_TERMS_AND_CONDITIONS, result);
	}
}
