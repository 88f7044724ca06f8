/*
 * Saves a booking's driver notes on the server in the background. It then passes those notes to
 * the caller with SAVE_NOTES and a flag that is true when an error message was set.
 */
package com.landavo.base.v5.asyctask.booking;

import android.content.Context;
import android.os.AsyncTask;

import com.landavo.api.client.BccBookingClient;
import com.landavo.api.ro.BccApiHeader;
import com.landavo.base.v5.R;
import com.landavo.base.v5.asyctask.AsyncTaskCallback;
import com.landavo.base.v5.global.AsyncTaskType;
import com.landavo.base.v5.global.Utilities;

/**
 * params[0] is the booking id (a Long), params[1] the notes to the driver (a String). The notes come
 * back as SAVE_NOTES once saved.
 */
public class SaveNotesTask extends AsyncTask<Object, Void, Boolean> {

	private Context						context;
	private AsyncTaskCallback			caller;
	private String						notes;

	public SaveNotesTask(Context context, AsyncTaskCallback callback) {
		this.context = context;
		this.caller = callback;
	}

	@Override
	protected Boolean doInBackground(Object... params) {
		BccBookingClient 				client = new BccBookingClient(Utilities.getServerOption(context));
		BccApiHeader 					header = Utilities.getBccApiHeader(context);
		String 							error;
		try {
			// The notes are stored before the save call, so the callback gets them even when the
			// save fails. A non-String params[1] or non-Long params[0] throws and is reported as a
			// connection error.
			notes = (String) params[1];
			client.saveNotes(header, (Long) params[0], notes);
			error = client.getError();
		} catch (Exception e) {
			error = context.getString(R.string.error_connection_error);
		}
		caller.setErrorMsg(error);
		// An empty message gives false, so the flag reads as "an error occurred" rather than
		// "saved".
		return error.length() > 0;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		caller.handleCallback(notes, AsyncTaskType.SAVE_NOTES, result);
	}
}
