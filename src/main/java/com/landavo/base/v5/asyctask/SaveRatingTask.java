/*
 * Sends a booking rating to the server in the background and echoes the same rating object back to
 * the callback, with a flag that is true on failure.
 */
package com.landavo.base.v5.asyctask;

import android.content.Context;
import android.os.AsyncTask;

import com.landavo.api.client.BccBookingClient;
import com.landavo.api.ro.BccApiHeader;
import com.landavo.api.ro.BookingRating;
import com.landavo.base.v5.R;
import com.landavo.base.v5.global.AsyncTaskType;
import com.landavo.base.v5.global.Utilities;

/**
 * params[0] is the rating of a completed booking. It comes back as SAVE_RATING once saved.
 */
public class SaveRatingTask extends AsyncTask<BookingRating, Void, Boolean> {

	private Context						context;
	private AsyncTaskCallback			caller;
	private BookingRating				rating;

	public SaveRatingTask(Context context, AsyncTaskCallback callback) {
		this.context = context;
		this.caller = callback;
	}

	@Override
	protected Boolean doInBackground(BookingRating... params) {
		BccBookingClient 				client = new BccBookingClient(Utilities.getServerOption(context));
		BccApiHeader 					header = Utilities.getBccApiHeader(context);
		String 							error;
		try {
			// Assigned before the save, so the caller gets back the rating it passed in even when
			// the request throws.
			rating = params[0];
			// Any value saveRating returns is ignored, so the reply to the caller is the local
			// object, not a server copy.
			client.saveRating(header, rating);
			error = client.getError();
		} catch (Exception e) {
			error = context.getString(R.string.error_connection_error);
		}
		caller.setErrorMsg(error);
		return error.length() > 0;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		caller.handleCallback(rating, AsyncTaskType.SAVE_RATING, result);
	}
}
