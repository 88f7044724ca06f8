/*
 * Downloads a route from a prepared URL through RouteProvider in the background and reports it to
 * the screen that created the task.
 */
package com.landavo.base.v5.asyctask;

import android.content.Context;
import android.os.AsyncTask;

import com.landavo.base.v5.R;
import com.landavo.base.v5.global.AsyncTaskType;
import com.landavo.base.v5.lib.map.Route;
import com.landavo.base.v5.lib.map.RouteProvider;

/**
 * params[0] is a URL from RouteProvider.getUrl. The route comes back as GET_GOOGLE_ROUTE to the
 * screen that started the task.
 */
public class GetGoogleRouteTask extends AsyncTask<String, Void, Boolean> {

	private Context						context;
	private AsyncTaskCallback			caller;
	private Route						route;

	/**
	 * The bound makes the one caller both a Context and the callback, so it supplies the error
	 * string and also receives the route.
	 */
	public <T extends Context & AsyncTaskCallback> GetGoogleRouteTask(T caller) {
		this.context = caller;
		this.caller = caller;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		// Starts empty because no client error is read here, so only an exception makes the flag
		// true.
		String error = "";
		try {
			route = RouteProvider.getRoute(params[0]);
		} catch (Exception e) {
			error = context.getString(R.string.error_connection_error);
		}
		caller.setErrorMsg(error);
		return error.length() > 0;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		caller.handleCallback(route, AsyncTaskType.GET_GOOGLE_ROUTE, result);
	}
}
