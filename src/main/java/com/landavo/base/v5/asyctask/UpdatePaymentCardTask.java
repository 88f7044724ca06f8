/*
 * Changes how a booking is paid through the payment client on a background thread. The card id and
 * device data must be set through the setters before execute, because doInBackground reads those
 * fields. The outcome and a failure flag go to the callback after its error message is set.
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
 * params[0] is the booking id. The booking is then paid with the card set by setCardID ("Cash"
 * for cash), with the device data set by setDeviceData.
 */
public class UpdatePaymentCardTask extends AsyncTask<Long, Void, Boolean> {

	private Context						context;
	private AsyncTaskCallback			caller;
	private String						cardID;
	private String						deviceData;
	/**
	 * Defaults to false, so a thrown exception reports not updated.
	 */
	private boolean						updated;

	public UpdatePaymentCardTask(Context context, AsyncTaskCallback callback) {
		this.context = context;
		this.caller = callback;
	}

	/**
	 * Call before execute, because the background thread reads the value only then. If the setter
	 * is never called, null is sent.
	 */
	public void setCardID(String cardID) {
		this.cardID = cardID;
	}

	/**
	 * Set before execute along with the card id. If the setter is never called, null is passed to
	 * the client.
	 */
	public void setDeviceData(String deviceData) {
		this.deviceData = deviceData;
	}

	@Override
	protected Boolean doInBackground(Long... params) {
		BccPaymentClient client = new BccPaymentClient(Utilities.getServerOption(context));
		BccApiHeader header = Utilities.getBccApiHeader(context);
		String error;
		try {
			// Both the returned boolean and the error text are reported, so the caller can tell a
			// server refusal from a failed request.
			updated = client.updatePaymentCard(header, params[0], cardID, deviceData);
			error = client.getError();
		} catch (Exception e) {
			error = context.getString(R.string.error_connection_error);
		}
		caller.setErrorMsg(error);
		return error.length() > 0;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		caller.handleCallback(updated, AsyncTaskType.UPDATE_PAYMENT_CARD, result);
	}
}
