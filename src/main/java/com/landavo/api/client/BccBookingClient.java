package com.landavo.api.client;

import com.landavo.api.converter.Deserializer;
import com.landavo.api.exception.MyException;
import com.landavo.api.global.BaseContentType;
import com.landavo.api.global.BaseHttpMethod;
import com.landavo.api.global.BccApiResource;
import com.landavo.api.ro.BccApiHeader;
import com.landavo.api.ro.BccBookingSummary;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Bookings: same call pattern as the payment client.
 */
public class BccBookingClient extends BccApiClient {

	public BccBookingClient(BccApiServerOption option) {
		super(option);
	}

	/**
	 * The account's bookings, newest first. Completed ones are left out unless asked for.
	 */
	public ArrayList<BccBookingSummary> getBookingHistorySummary(BccApiHeader header, boolean includeCompleted) throws IOException, MyException, JSONException {
		ArrayList<BccBookingSummary> result = new ArrayList<>();
		errorMsg = "";
		connector.setRequestContentType(BaseContentType.DEFAULT);
		connector.setResponseContentType(BaseContentType.JSON);
		setHeader(header);
		connector.addParam("includeCompleted", includeCompleted);
		int responseCode = connector.call(BaseHttpMethod.GET, BccApiResource.BOOKING.toString(), "summary");
		if (responseCode >= HttpURLConnection.HTTP_OK && responseCode <= 299) {
			JSONArray list = new JSONArray(connector.getResult());
			for (int i = 0; i < list.length(); i++) {
				result.add(Deserializer.deserializeBookingSummary(list.getJSONObject(i)));
			}
		} else {
			errorMsg = connector.getResponseMsg();
			if (errorMsg.length() == 0) {
				errorMsg = "Error " + responseCode;
				throw new MyException(errorMsg);
			}
		}
		return result;
	}
}
