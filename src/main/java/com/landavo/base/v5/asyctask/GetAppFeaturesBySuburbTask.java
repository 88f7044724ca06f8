/*
 * Fetches the feature list for one suburb on a background thread and hands it to the
 * AsyncTaskCallback given at construction. doInBackground stores the list and sets the error text
 * on the callback, and onPostExecute then delivers the list with a failure flag on the main
 * thread.
 */
package com.landavo.base.v5.asyctask;

import android.content.Context;
import android.os.AsyncTask;

import com.landavo.api.client.BccBookingClient;
import com.landavo.api.ro.AppFeature;
import com.landavo.api.ro.BccApiHeader;
import com.landavo.base.v5.R;
import com.landavo.base.v5.global.AsyncTaskType;
import com.landavo.base.v5.global.Utilities;

import java.util.ArrayList;

/**
 * params[0] is the suburb id (-1 for none). The features switched on there come back as
 * GET_APP_FEATURE.
 */
public class GetAppFeaturesBySuburbTask extends AsyncTask<Integer, Void, Boolean> {

	private Context						context;
	private AsyncTaskCallback			caller;
	/**
	 * Starts as an empty list, so an exception before the client returns still delivers an empty
	 * list rather than null.
	 */
	private ArrayList<AppFeature>		features = new ArrayList<>();

	public GetAppFeaturesBySuburbTask(Context context, AsyncTaskCallback callback) {
		this.context = context;
		this.caller = callback;
	}

	@Override
	protected Boolean doInBackground(Integer... params) {
		BccBookingClient 				client = new BccBookingClient(Utilities.getServerOption(context));
		BccApiHeader 					header = Utilities.getBccApiHeader(context);
		String 							error;
		try {
			features = client.getAppFeaturesBySuburb(header, params[0]);
			error = client.getError();
		} catch (Exception e) {
			error = context.getString(R.string.error_connection_error);
		}
		caller.setErrorMsg(error);
		// True means failure: an empty error string gives false, and any error text gives true.
		return error.length() > 0;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		caller.handleCallback(features, AsyncTaskType.GET_APP_FEATURE, result);
	}
}
