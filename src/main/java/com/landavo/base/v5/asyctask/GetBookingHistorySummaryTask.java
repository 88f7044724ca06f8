/*
 * Fetches the user's booking history summaries on a background thread and hands them to the
 * callback as GET_BOOKING_HISTORY. The Boolean result says whether an error message was recorded,
 * not whether any bookings came back.
 */
package com.landavo.base.v5.asyctask;

import android.content.Context;
import android.os.AsyncTask;

import com.landavo.api.client.BccBookingClient;
import com.landavo.api.ro.BccApiHeader;
import com.landavo.api.ro.BccBookingSummary;
import com.landavo.base.v5.R;
import com.landavo.base.v5.global.AsyncTaskType;
import com.landavo.base.v5.global.Utilities;

import java.util.ArrayList;

public class GetBookingHistorySummaryTask extends AsyncTask<Boolean, Void, Boolean> {

	private Context                     context;
	private String                      error;
	private AsyncTaskCallback           caller;

	public GetBookingHistorySummaryTask(Context context, AsyncTaskCallback callback){
		this.context = context;
		this.caller = callback;
		error = "";
	}

    /**
     * Starts as an empty list, so the callback gets a list rather than null when the request
     * throws before assignment.
     */
    private ArrayList<BccBookingSummary>	bookings = new ArrayList<BccBookingSummary>();
	@Override
	protected Boolean doInBackground(Boolean... params) {
        BccBookingClient 				client = new BccBookingClient(Utilities.getServerOption(context));
        BccApiHeader 					header = Utilities.getBccApiHeader(context);
        try {

            bookings = client.getBookingHistorySummary(header, false);
            error = client.getError();
			caller.setErrorMsg(error);

        } catch (Exception e) {
            // Any exception from the request is reported with the app's connection error text
            // rather than the exception's own message.
            error = context.getString(R.string.error_connection_error);
            caller.setErrorMsg(error);
        }
        // True means an error text is present; an empty client error yields false.
        return error.length() > 0;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// A cancelled task delivers no callback, so a caller that cancels must not wait for one.
		if (!isCancelled()) {
			caller.handleCallback(bookings, AsyncTaskType.GET_BOOKING_HISTORY, result);
		}
	}
}
