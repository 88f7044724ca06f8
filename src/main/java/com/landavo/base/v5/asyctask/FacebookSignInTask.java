/*
 * doInBackground signs in through the user API with the two tokens, passes the error text to
 * setErrorMsg and returns true when that text is non-empty. onPostExecute reports the user and
 * that fault flag to handleCallback on the main thread.
 */
package com.landavo.base.v5.asyctask;

import android.content.Context;
import android.os.AsyncTask;

import com.landavo.api.client.BccUserClient;
import com.landavo.api.ro.BccApiHeader;
import com.landavo.api.ro.BccUserV2;
import com.landavo.base.v5.R;
import com.landavo.base.v5.global.AsyncTaskType;
import com.landavo.base.v5.global.Utilities;

/**
 * params[0] is the Facebook token and params[1] its unique token. Reports the user it signs in.
 */
public class FacebookSignInTask extends AsyncTask<String, Void, Boolean> {

	private Context						context;
	private AsyncTaskCallback			caller;
	/**
	 * Starts as an empty user, so if the call throws the caller receives this object rather than
	 * null.
	 */
	private BccUserV2					user = new BccUserV2();

	public FacebookSignInTask(Context context, AsyncTaskCallback callback) {
		this.context = context;
		this.caller = callback;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		BccUserClient client = new BccUserClient(Utilities.getServerOption(context));
		BccApiHeader header = Utilities.getBccApiHeader(context);
		String error;
		try {
			user = client.signInWithFacebook(header, params[0], params[1]);
			error = client.getError();
		} catch (Exception e) {
			error = context.getString(R.string.error_connection_error);
		}
		caller.setErrorMsg(error);
		return error.length() > 0;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		caller.handleCallback(user, AsyncTaskType.FACEBOOK_SIGN_IN, result);
	}
}
