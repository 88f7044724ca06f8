/*
 * Checks a phone number with the server off the main thread and hands the resulting PhoneNumber to
 * the caller. doInBackground stores an error message on the caller and returns an error flag.
 * onPostExecute then passes phoneNumber, VALIDATE_MOBILE and that flag to handleCallback.
 */
package com.landavo.base.v5.asyctask;

import android.content.Context;
import android.os.AsyncTask;

import com.landavo.api.client.BccUserClient;
import com.landavo.api.ro.BccApiHeader;
import com.landavo.api.ro.PhoneNumber;
import com.landavo.base.v5.R;
import com.landavo.base.v5.global.AsyncTaskType;
import com.landavo.base.v5.global.Utilities;

/**
 * params[0] is the phone number and params[1] the two-letter region. Reports the server's check of
 * the number.
 */
public class ValidateMobileNumberTask extends AsyncTask<String, Void, Boolean> {

	private Context						context;
	private AsyncTaskCallback			caller;
	/**
	 * Starts as an empty PhoneNumber, so a call that throws still hands a non-null object to the
	 * callback.
	 */
	private PhoneNumber					phoneNumber = new PhoneNumber();

	public ValidateMobileNumberTask(Context context, AsyncTaskCallback callback) {
		this.context = context;
		this.caller = callback;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		BccUserClient client = new BccUserClient(Utilities.getServerOption(context));
		BccApiHeader header = Utilities.getBccApiHeader(context);
		String error;
		try {
			phoneNumber = client.validateMobileNumber(header, params[0], params[1]);
			error = client.getError();
		} catch (Exception e) {
			// Any exception, including a params array shorter than two, ends here as the
			// connection-error text.
			error = context.getString(R.string.error_connection_error);
		}
		caller.setErrorMsg(error);
		// The flag is true when an error message was set and false when the message is empty.
		return error.length() > 0;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		caller.handleCallback(phoneNumber, AsyncTaskType.VALIDATE_MOBILE, result);
	}
}
