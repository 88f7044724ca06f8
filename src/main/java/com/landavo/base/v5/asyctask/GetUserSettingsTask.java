/*
 * Loads the signed-in user's settings through the user client on a background thread. After the
 * callback's error message is set, onPostExecute passes the list and a flag that is true on
 * failure.
 */
package com.landavo.base.v5.asyctask;

import android.content.Context;
import android.os.AsyncTask;

import com.landavo.api.client.BccUserClient;
import com.landavo.api.ro.BccApiHeader;
import com.landavo.api.ro.UserSetting;
import com.landavo.base.v5.R;
import com.landavo.base.v5.global.AsyncTaskType;
import com.landavo.base.v5.global.Utilities;

import java.util.ArrayList;

/**
 * Takes no params. Reports the signed-in user's stored settings.
 */
public class GetUserSettingsTask extends AsyncTask<Void, Void, Boolean> {

	private Context						context;
	private AsyncTaskCallback			caller;
	/**
	 * Starts empty, so a thrown exception leaves the caller with an empty list and not null.
	 */
	private ArrayList<UserSetting>		settings = new ArrayList<>();

	public GetUserSettingsTask(Context context, AsyncTaskCallback callback) {
		this.context = context;
		this.caller = callback;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		BccUserClient client = new BccUserClient(Utilities.getServerOption(context));
		BccApiHeader header = Utilities.getBccApiHeader(context);
		String error;
		try {
			settings = client.getUserSettings(header);
			error = client.getError();
		} catch (Exception e) {
			error = context.getString(R.string.error_connection_error);
		}
		// Set before returning, so the message is ready when handleCallback runs on the main
		// thread.
		caller.setErrorMsg(error);
		return error.length() > 0;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		caller.handleCallback(settings, AsyncTaskType.GET_USER_SETTINGS, result);
	}
}
