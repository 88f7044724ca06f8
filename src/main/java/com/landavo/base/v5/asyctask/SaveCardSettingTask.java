package com.landavo.base.v5.asyctask;

import android.content.Context;
import android.os.AsyncTask;

import com.landavo.api.client.BccPaymentClient;
import com.landavo.api.ro.BccApiHeader;
import com.landavo.api.ro.Card;
import com.landavo.base.v5.R;
import com.landavo.base.v5.global.AsyncTaskType;
import com.landavo.base.v5.global.Utilities;

/**
 * params[0] is the card to save: a card with an id is updated, for example to make it the default
 * or not. Reports the saved card.
 */
public class SaveCardSettingTask extends AsyncTask<Card, Void, Boolean> {

	private Context						context;
	private AsyncTaskCallback			caller;
	private Card						card;

	public SaveCardSettingTask(Context context, AsyncTaskCallback callback) {
		this.context = context;
		this.caller = callback;
	}

	@Override
	protected Boolean doInBackground(Card... params) {
		BccPaymentClient client = new BccPaymentClient(Utilities.getServerOption(context));
		BccApiHeader header = Utilities.getBccApiHeader(context);
		String error;
		try {
			card = client.saveCard(header, params[0]);
			error = client.getError();
		} catch (Exception e) {
			error = context.getString(R.string.error_connection_error);
		}
		caller.setErrorMsg(error);
		return error.length() > 0;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		caller.handleCallback(card, AsyncTaskType.SAVE_CARD_SETTING, result);
	}
}
