/*
 * doInBackground asks the payment API to delete the card, passes the error text to setErrorMsg and
 * returns true when that text is non-empty. onPostExecute reports the deleted flag and that fault
 * flag to handleCallback on the main thread.
 */
package com.landavo.base.v5.asyctask;

import android.content.Context;
import android.os.AsyncTask;

import com.landavo.api.client.BccPaymentClient;
import com.landavo.api.ro.BccApiHeader;
import com.landavo.base.v5.R;
import com.landavo.base.v5.global.AsyncTaskType;
import com.landavo.base.v5.global.Utilities;

/**
 * params[0] is the id of the card to remove.
 */
public class DeleteCardTask extends AsyncTask<String, Void, Boolean> {

	private Context						context;
	private AsyncTaskCallback			caller;
	/**
	 * Left false when deleteCard throws.
	 */
	private boolean						deleted;

	public DeleteCardTask(Context context, AsyncTaskCallback callback) {
		this.context = context;
		this.caller = callback;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		BccPaymentClient client = new BccPaymentClient(Utilities.getServerOption(context));
		BccApiHeader header = Utilities.getBccApiHeader(context);
		String error;
		try {
			deleted = client.deleteCard(header, params[0]);
			error = client.getError();
		} catch (Exception e) {
			// Any exception is reported as the connection error, so the fault flag is true.
			error = context.getString(R.string.error_connection_error);
		}
		caller.setErrorMsg(error);
		return error.length() > 0;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		caller.handleCallback(deleted, AsyncTaskType.DELETE_CARD, result);
	}
}
