/*
 * Sends a verification code with its region, number and position to the server in the background.
 * The server's verdict goes to the caller as VERIFY_CONTACT_PHONE, along with a flag that is true
 * when an error message was set.
 */
package com.landavo.base.v5.asyctask.mobilenumber;

import android.content.Context;
import android.os.AsyncTask;

import com.landavo.api.client.BccUserClient;
import com.landavo.api.ro.BccApiHeader;
import com.landavo.base.v5.R;
import com.landavo.base.v5.asyctask.AsyncTaskCallback;
import com.landavo.base.v5.global.AsyncTaskType;
import com.landavo.base.v5.global.Utilities;

/**
 * params are the verification code, the two-letter region, the mobile number, latitude and
 * longitude (Double). Reports true when the code is the one texted to the number.
 */
public class MobileNumberCheckVerificationCodeTask extends AsyncTask<Object, Void, Boolean> {

	private Context						context;
	private AsyncTaskCallback			caller;
	/**
	 * Stays false when the call throws, so a failed request never reads as verified.
	 */
	private boolean						verified;

	public MobileNumberCheckVerificationCodeTask(Context context, AsyncTaskCallback callback) {
		this.context = context;
		this.caller = callback;
	}

	@Override
	protected Boolean doInBackground(Object... params) {
		BccUserClient client = new BccUserClient(Utilities.getServerOption(context));
		BccApiHeader header = Utilities.getBccApiHeader(context);
		String error;
		try {
			// Params must come in this order, with the position as boxed Doubles. An Integer or
			// Float in slot 3 or 4 throws and ends as the connection-error text.
			verified = client.verifyContactPhone(header, (String) params[0], (String) params[1], (String) params[2], (Double) params[3], (Double) params[4]);
			error = client.getError();
		} catch (Exception e) {
			error = context.getString(R.string.error_connection_error);
		}
		caller.setErrorMsg(error);
		// The returned flag marks an error, not the verdict; the verdict travels separately in
		// verified.
		return error.length() > 0;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		caller.handleCallback(verified, AsyncTaskType.VERIFY_CONTACT_PHONE, result);
	}
}
