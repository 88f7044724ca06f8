/*
 * Loads the user's payment cards in the background, either the full list or one card chosen by the
 * first string argument. Whether an argument was passed decides both the request and the callback
 * type, GET_ONE_CARD or GET_CARDS, that onPostExecute uses. The Boolean result is true when an
 * error message was recorded.
 */
package com.landavo.base.v5.asyctask;

import android.content.Context;
import android.os.AsyncTask;

import com.landavo.api.client.BccPaymentClient;
import com.landavo.api.ro.BccApiHeader;
import com.landavo.api.ro.CardToDisplay;
import com.landavo.base.v5.R;
import com.landavo.base.v5.global.AsyncTaskType;
import com.landavo.base.v5.global.Utilities;

import java.util.ArrayList;

public class GetCardsTask extends AsyncTask<String, Void, Boolean>{

	private Context						    context;
	private AsyncTaskCallback				caller;
	private String 						    error;
    private boolean                         oneCard;
	public boolean						messageShown = false;

	private ArrayList<CardToDisplay> list = new ArrayList<CardToDisplay>();
	public GetCardsTask(Context context, AsyncTaskCallback callback){
		this.context = context;
		this.caller = callback;
		error = "";
	}
	@Override
	protected Boolean doInBackground(String... params) {
        BccPaymentClient 				client = new BccPaymentClient(Utilities.getServerOption(context));
        BccApiHeader 					header = Utilities.getBccApiHeader(context);
		// Any argument count above zero selects single-card mode and later arguments are ignored;
		// with none, an empty string is sent as the card selector.
		oneCard = params.length > 0;
		try {
            list = client.getCards(header, oneCard ? params[0] : "");
            error = client.getError();
        } catch (Exception e) {
            error = context.getString(R.string.error_connection_error);
        }
		// Runs on both paths, so the callback's error message is overwritten on every run, with
		// the client's text after a normal return.
		caller.setErrorMsg(error);
		return error.length() > 0;
	}

	@Override
	protected void onPostExecute(Boolean result) {
        if (oneCard) {
            // A null or empty reply still yields a new empty CardToDisplay, so the single-card
            // callback never gets null.
            CardToDisplay card = list == null || list.size() <= 0 ? new CardToDisplay() : list.get(0);
            caller.handleCallback(card, AsyncTaskType.GET_ONE_CARD, result);
        } else {
            caller.handleCallback(list, AsyncTaskType.GET_CARDS, result);
        }
	}
}
