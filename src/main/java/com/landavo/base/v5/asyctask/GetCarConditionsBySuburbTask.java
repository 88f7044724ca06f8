/*
 * Fetches the car conditions offered for a suburb in the background and passes them to the
 * callback. The error text is set on the callback before onPostExecute sends the list and the
 * failure flag.
 */
package com.landavo.base.v5.asyctask;

import android.content.Context;
import android.os.AsyncTask;

import com.landavo.api.client.BccBookingClient;
import com.landavo.api.global.Condition;
import com.landavo.api.ro.BccApiHeader;
import com.landavo.base.v5.R;
import com.landavo.base.v5.global.AsyncTaskType;
import com.landavo.base.v5.global.Utilities;

import java.util.ArrayList;

/**
 * params[0] is the suburb id. The conditions its cars can meet come back as GET_CAR_CONDITIONS; the
 * list is empty, never null, on an error.
 */
public class GetCarConditionsBySuburbTask extends AsyncTask<Integer, Void, Boolean> {

	private Context						context;
	private AsyncTaskCallback			caller;
	/**
	 * Begins empty, so a thrown exception delivers an empty list instead of null.
	 */
	private ArrayList<Condition>		conditions = new ArrayList<>();

	public GetCarConditionsBySuburbTask(Context context, AsyncTaskCallback callback) {
		this.context = context;
		this.caller = callback;
	}

	@Override
	protected Boolean doInBackground(Integer... params) {
		BccBookingClient 				client = new BccBookingClient(Utilities.getServerOption(context));
		BccApiHeader 					header = Utilities.getBccApiHeader(context);
		String 							error;
		try {
			conditions = client.getCarConditionsBySuburb(header, params[0]);
			// Read only after a normal return, and an empty string means the list came back
			// without a server error.
			error = client.getError();
		} catch (Exception e) {
			error = context.getString(R.string.error_connection_error);
		}
		caller.setErrorMsg(error);
		// For example, the connection-error text gives true, and "" gives false.
		return error.length() > 0;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		caller.handleCallback(conditions, AsyncTaskType.GET_CAR_CONDITIONS, result);
	}
}
