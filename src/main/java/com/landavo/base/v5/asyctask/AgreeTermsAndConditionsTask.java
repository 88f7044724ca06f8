/*
 * doInBackground calls the user API on a worker thread, hands the error text to setErrorMsg and
 * returns whether that text is non-empty. onPostExecute then passes the agreed flag and that fault
 * flag to handleCallback on the main thread.
 */
package com.landavo.base.v5.asyctask;

import android.content.Context;
import android.os.AsyncTask;

import com.landavo.api.client.BccUserClient;
import com.landavo.api.ro.BccApiHeader;
import com.landavo.base.v5.R;
import com.landavo.base.v5.global.AsyncTaskType;
import com.landavo.base.v5.global.Utilities;

/**
 * params[0] is the id of the terms and conditions the signed-in user agrees to.
 */
public class AgreeTermsAndConditionsTask extends AsyncTask<Long, Void, Boolean> {

	private Context						context;
	private AsyncTaskCallback			caller;
	/**
	 * Stays false when the call throws, so a fault reports false.
	 */
	private boolean						agreed;

	public AgreeTermsAndConditionsTask(Context context, AsyncTaskCallback callback) {
		this.context = context;
		this.caller = callback;
	}

	@Override
	protected Boolean doInBackground(Long... params) {
		BccUserClient client = new BccUserClient(Utilities.getServerOption(context));
		BccApiHeader header = Utilities.getBccApiHeader(context);
		String error;
		try {
			agreed = client.agreeTermsAndConditions(header, params[0]);
			error = client.getError();
		} catch (Exception e) {
			error = context.getString(R.string.error_connection_error);
		}
		// Runs on the worker thread before handleCallback, so the caller already holds the message
		// when it is told of a fault.
		caller.setErrorMsg(error);
		return error.length() > 0;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		caller.handleCallback(agreed, AsyncTaskType.AGREE_TERMS_AND_CONDITIONS, result);
	}
}
