package com.landavo.base.v5.asyctask;

import android.content.Context;
import android.os.AsyncTask;

import com.landavo.api.client.BccUserClient;
import com.landavo.api.exception.MyException;
import com.landavo.api.ro.BccApiHeader;
import com.landavo.api.ro.BccUserV2;
import com.landavo.base.v5.R;
import com.landavo.base.v5.global.AsyncTaskType;
import com.landavo.base.v5.global.Utilities;

/**
 * params[0] is the email and params[1] the password. Reports the signed-in user, with the password
 * set on it. A reply with no message reaches the caller as "Error <code>", which Splash tells
 * apart from a refused sign-in.
 */
public class SignInUserTask extends AsyncTask<String, Void, Boolean> {

	private Context						context;
	private AsyncTaskCallback			caller;
	private BccUserV2					user = new BccUserV2();

	public SignInUserTask(Context context, AsyncTaskCallback callback) {
		this.context = context;
		this.caller = callback;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		BccUserClient client = new BccUserClient(Utilities.getServerOption(context));
		BccApiHeader header = Utilities.getBccApiHeader(context);
		String error;
		try {
			user = client.signIn(header, params[0], params[1]);
			user.password = params[1];
			error = client.getError();
		} catch (MyException e) {
			error = e.getMessage();
		} catch (Exception e) {
			error = context.getString(R.string.error_connection_error);
		}
		caller.setErrorMsg(error);
		return error.length() > 0;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		caller.handleCallback(user, AsyncTaskType.VALIDATE_USER, result);
	}
}
