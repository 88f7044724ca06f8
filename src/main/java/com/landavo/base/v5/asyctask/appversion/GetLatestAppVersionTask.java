/*
 * Fetches the latest app version from the server in the background and passes the AppVersion to
 * the caller with GET_LATEST_APP_VERSION and an error flag. The error message is set on the caller
 * before that callback runs.
 */
package com.landavo.base.v5.asyctask.appversion;

import android.content.Context;
import android.os.AsyncTask;

import com.landavo.api.client.BccUserClient;
import com.landavo.api.ro.BccApiHeader;
import com.landavo.api.ro.appversion.AppVersion;
import com.landavo.base.v5.R;
import com.landavo.base.v5.asyctask.AsyncTaskCallback;
import com.landavo.base.v5.global.AsyncTaskType;
import com.landavo.base.v5.global.Utilities;

/**
 * Takes no params. Reports the latest published app version and where to get it.
 */
public class GetLatestAppVersionTask extends AsyncTask<Void, Void, Boolean> {

	private Context						context;
	private AsyncTaskCallback			caller;
	/**
	 * Kept as a default object when the call throws, so that path never passes null to the
	 * callback.
	 */
	private AppVersion					appVersion = new AppVersion();

	public GetLatestAppVersionTask(Context context, AsyncTaskCallback callback) {
		this.context = context;
		this.caller = callback;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		BccUserClient client = new BccUserClient(Utilities.getServerOption(context));
		BccApiHeader header = Utilities.getBccApiHeader(context);
		String error;
		try {
			appVersion = client.getLatestAppVersion(header);
			error = client.getError();
		} catch (Exception e) {
			// Every exception, whatever its cause, is reported as the connection-error string.
			error = context.getString(R.string.error_connection_error);
		}
		caller.setErrorMsg(error);
		// True means an error message is set; false means the client reported none.
		return error.length() > 0;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		caller.handleCallback(appVersion, AsyncTaskType.GET_LATEST_APP_VERSION, result);
	}
}
