/*
 * Loads the taxi subsidy schemes from the server in the background and passes the list to the
 * caller with an error flag. The error message is stored on the caller first, so it is in place
 * before onPostExecute delivers the list.
 */
package com.landavo.base.v5.asyctask.subsidy;

import android.content.Context;
import android.os.AsyncTask;

import com.landavo.api.client.BccBookingClient;
import com.landavo.api.ro.BccApiHeader;
import com.landavo.api.ro.taxisubsidy.SubsidySchemeModel;
import com.landavo.base.v5.R;
import com.landavo.base.v5.asyctask.AsyncTaskCallback;
import com.landavo.base.v5.global.AsyncTaskType;
import com.landavo.base.v5.global.Utilities;

import java.util.ArrayList;

/**
 * Takes no params. The taxi subsidy schemes come back as GET_SUBSIDY_SCHEME.
 */
public class GetSubsidySchemeTask extends AsyncTask<Void, Void, Boolean> {

	private Context						context;
	private AsyncTaskCallback			caller;
	/**
	 * An empty list is kept when the call throws, so the callback receives an empty list rather
	 * than null on that path.
	 */
	private ArrayList<SubsidySchemeModel>	schemes = new ArrayList<>();

	public GetSubsidySchemeTask(Context context, AsyncTaskCallback callback) {
		this.context = context;
		this.caller = callback;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		BccBookingClient 				client = new BccBookingClient(Utilities.getServerOption(context));
		BccApiHeader 					header = Utilities.getBccApiHeader(context);
		String 							error;
		try {
			schemes = client.getSubsidySchemes(header);
			error = client.getError();
		} catch (Exception e) {
			// Any exception, not only a network failure, is reported with the connection-error
			// text.
			error = context.getString(R.string.error_connection_error);
		}
		caller.setErrorMsg(error);
		// True when an error message was set; false when the client returned an empty error.
		return error.length() > 0;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		caller.handleCallback(schemes, AsyncTaskType.GET_SUBSIDY_SCHEME, result);
	}
}
