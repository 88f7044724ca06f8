/*
 * Wraps the server's payment endpoints: stored cards, receipts, booking payment status, a profile,
 * a certificate and a Kount client token. Each method runs the same sequence on the inherited
 * connector. It clears errorMsg, sets the request and response content types, applies the header,
 * adds query parameters or a JSON body, then calls and treats 200 to 299 as success. Most methods,
 * on any other code, keep the server's message in errorMsg and return an empty, null or false
 * result, throwing MyException only when that message is empty. The last two methods pass the code
 * to failed instead.
 */
package com.landavo.api.client;

import com.landavo.api.converter.Deserializer;
import com.landavo.api.converter.Serializer;
import com.landavo.api.exception.MyException;
import com.landavo.api.global.BaseContentType;
import com.landavo.api.global.BaseHttpMethod;
import com.landavo.api.global.BccApiResource;
import com.landavo.api.global.LibUtilities;
import com.landavo.api.ro.BccApiHeader;
import com.landavo.api.ro.BookingPaymentStatusDisplay;
import com.landavo.api.ro.Card;
import com.landavo.api.ro.CardToDisplay;
import com.landavo.api.ro.MPSProfile;
import com.landavo.api.ro.Receipt;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BccPaymentClient extends BccApiClient {

	public BccPaymentClient(BccApiServerOption option) {
		super(option);
	}

	public BccPaymentClient(String serverUrl) {
		super(serverUrl);
	}

	/**
	 * Returns the certificate as the raw response text, with default content types on both sides.
	 * For example, a 500 with no response message throws "Error 500", while a 500 with a message
	 * returns an empty string and leaves the message in errorMsg.
	 */
	public String getCertificate(BccApiHeader header) throws IllegalStateException, IOException, MyException {
		errorMsg = "";
		connector.setRequestContentType(BaseContentType.DEFAULT);
		connector.setResponseContentType(BaseContentType.DEFAULT);
		setHeader(header);
		int responseCode = connector.call(BaseHttpMethod.GET, BccApiResource.PAYMENT.toString(), "certificate/android");
		// HTTP_OK is 200, so any 2xx code, including 201 and 204, counts as success here and in
		// every method below.
		if (responseCode >= HttpURLConnection.HTTP_OK && responseCode <= 299) {
			return connector.getResult();
		} else {
			errorMsg = connector.getResponseMsg();
			if (errorMsg.length() == 0) {
				errorMsg = "Error " + responseCode;
				throw new MyException(errorMsg);
			}
			return "";
		}
	}

	/**
	 * Sends the card serialized as JSON. On success it returns the same Card object it was given,
	 * and nothing from the reply is read back. On a failure with a server message it returns null
	 * with the message in errorMsg.
	 */
	public Card saveCard(BccApiHeader header, Card card) throws IOException, MyException, JSONException {
		errorMsg = "";
		connector.setRequestContentType(BaseContentType.JSON);
		connector.setResponseContentType(BaseContentType.JSON);
		setHeader(header);
		connector.setReadTimeOut(30000);
		connector.setJSONObject(Serializer.serializeCard(card));
		String resourceId = "cards";
		BaseHttpMethod baseHttpMethod = BaseHttpMethod.POST;
		// An existing card is updated in place
		if (!LibUtilities.stringIsNullOrEmptyOrBlank(card.cardId)) {
			// For example, cardId "abc" turns a POST to cards into a PUT to cards/abc.
			resourceId += "/" + card.cardId;
			baseHttpMethod = BaseHttpMethod.PUT;
		}
		int responseCode = connector.call(baseHttpMethod, BccApiResource.PAYMENT.toString(), resourceId);
		if (responseCode >= HttpURLConnection.HTTP_OK && responseCode <= 299) {
			return card;
		} else {
			errorMsg = connector.getResponseMsg();
			if (errorMsg.length() == 0) {
				errorMsg = "Error " + responseCode;
				throw new MyException(errorMsg);
			}
			return null;
		}
	}

	/**
	 * Sends a cardId query parameter only when one is given; a null or blank id sends none. Each
	 * element of the reply's top-level JSON array becomes one CardToDisplay, in order. A
	 * non-object element reaches deserializeCard as null through optJSONObject.
	 */
	public ArrayList<CardToDisplay> getCards(BccApiHeader header, String cardId) throws IOException, MyException, JSONException {
		ArrayList<CardToDisplay> result = new ArrayList<>();
		errorMsg = "";
		connector.setConnectTimeOut(45000);
		connector.setRequestContentType(BaseContentType.JSON);
		connector.setResponseContentType(BaseContentType.JSON);
		setHeader(header);
		if (!LibUtilities.stringIsNullOrEmptyOrBlank(cardId))
			connector.addParam("cardId", cardId);
		int responseCode = connector.call(BaseHttpMethod.GET, BccApiResource.PAYMENT.toString(), "cards");
		if (responseCode >= HttpURLConnection.HTTP_OK && responseCode <= 299) {
			String resultString = connector.getResult();
			JSONArray list = new JSONArray(resultString);
			int listLen = list.length();
			for (int i = 0; i < listLen; i++) {
				result.add(Deserializer.deserializeCard(list.optJSONObject(i)));
			}
		} else {
			// On a failure with a message the list comes back empty, so the caller can tell it
			// apart from an empty success only by checking errorMsg.
			errorMsg = connector.getResponseMsg();
			if (errorMsg.length() == 0) {
				errorMsg = "Error " + responseCode;
				throw new MyException(errorMsg);
			}
		}
		return result;
	}

	/**
	 * The id travels as a query parameter on DELETE cards, not in the path as saveCard does for
	 * updates. Returns false with errorMsg set when the server gave a message.
	 */
	public boolean deleteCard(BccApiHeader header, String cardId) throws IOException, MyException {
		errorMsg = "";
		connector.setRequestContentType(BaseContentType.DEFAULT);
		connector.setResponseContentType(BaseContentType.DEFAULT);
		setHeader(header);
		connector.addParam("cardId", cardId);
		int responseCode = connector.call(BaseHttpMethod.DELETE, BccApiResource.PAYMENT.toString(), "cards");
		if (responseCode >= HttpURLConnection.HTTP_OK && responseCode <= 299) {
			return true;
		} else {
			errorMsg = connector.getResponseMsg();
			if (errorMsg.length() == 0) {
				errorMsg = "Error " + responseCode;
				throw new MyException(errorMsg);
			}
			return false;
		}
	}

	/**
	 * Asks for receipts filtered by txnId and keeps only the first array element, ignoring any
	 * others. An empty array gives null, the same as a failure that carries a message.
	 */
	public Receipt getReceipt(BccApiHeader header, long txnId) throws IOException, MyException, JSONException {
		errorMsg = "";
		connector.setRequestContentType(BaseContentType.DEFAULT);
		connector.setResponseContentType(BaseContentType.JSON);
		setHeader(header);
		connector.addParam("txnId", txnId);
		int responseCode = connector.call(BaseHttpMethod.GET, BccApiResource.PAYMENT.toString(), "receipts");
		if (responseCode >= HttpURLConnection.HTTP_OK && responseCode <= 299) {
			String resultString = connector.getResult();
			JSONArray receipts = new JSONArray(resultString);
			if (receipts.length() >= 1)
				return Deserializer.deserializeReceipt(receipts.optJSONObject(0));
			else return null;
		} else {
			errorMsg = connector.getResponseMsg();
			if (errorMsg.length() == 0) {
				errorMsg = "Error " + responseCode;
				throw new MyException(errorMsg);
			}
			return null;
		}
	}

	/**
	 * Reads the whole array from receipts/streetHails, one Receipt per element, with no query
	 * parameters.
	 */
	public ArrayList<Receipt> getReceipts(BccApiHeader header) throws IOException, MyException, JSONException {
		ArrayList<Receipt> result = new ArrayList<>();
		errorMsg = "";
		connector.setRequestContentType(BaseContentType.DEFAULT);
		connector.setResponseContentType(BaseContentType.JSON);
		setHeader(header);
		int responseCode = connector.call(BaseHttpMethod.GET, BccApiResource.PAYMENT.toString(), "receipts/streetHails");
		if (responseCode >= HttpURLConnection.HTTP_OK && responseCode <= 299) {
			String resultString = connector.getResult();
			JSONArray list = new JSONArray(resultString);
			int listLen = list.length();
			for (int i = 0; i < listLen; i++) {
				result.add(Deserializer.deserializeReceipt(list.optJSONObject(i)));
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

	/**
	 * The reply here is a single JSON object, not an array. When the call fails with a message,
	 * the caller receives the freshly constructed BookingPaymentStatusDisplay rather than null.
	 */
	public BookingPaymentStatusDisplay getPaymentStatus(BccApiHeader header, long bookingId) throws IOException, MyException, JSONException {
		BookingPaymentStatusDisplay result = new BookingPaymentStatusDisplay();
		errorMsg = "";
		connector.setRequestContentType(BaseContentType.DEFAULT);
		connector.setResponseContentType(BaseContentType.JSON);
		setHeader(header);
		connector.addParam("bookingId", bookingId);
		int responseCode = connector.call(BaseHttpMethod.GET, BccApiResource.PAYMENT.toString(), "status");
		if (responseCode >= HttpURLConnection.HTTP_OK && responseCode <= 299) {
			String resultString = connector.getResult();
			result = Deserializer.deserializePaymentStatus(new JSONObject(resultString));
		} else {
			errorMsg = connector.getResponseMsg();
			if (errorMsg.length() == 0) {
				errorMsg = "Error " + responseCode;
				throw new MyException(errorMsg);
			}
		}
		return result;
	}

	/**
	 * Same shape as getPaymentStatus: a single object is parsed on success, and a default
	 * MPSProfile is returned when the server fails with a message.
	 */
	public MPSProfile getMPSProfile(BccApiHeader header) throws IllegalStateException, IOException, MyException, JSONException {
		errorMsg = "";
		MPSProfile result = new MPSProfile();
		connector.setRequestContentType(BaseContentType.DEFAULT);
		connector.setResponseContentType(BaseContentType.JSON);
		setHeader(header);
		int responseCode = connector.call(BaseHttpMethod.GET, BccApiResource.PAYMENT.toString(), "mpsProfile");
		if (responseCode >= HttpURLConnection.HTTP_OK && responseCode <= 299) {
			String resultString = connector.getResult();
			result = Deserializer.deserializeMPSProfile(new JSONObject(resultString));
		} else {
			errorMsg = connector.getResponseMsg();
			if (errorMsg.length() == 0) {
				errorMsg = "Error " + responseCode;
				throw new MyException(errorMsg);
			}
		}
		return result;
	}

	/**
	 * A Braintree client token for collecting the device data that Kount checks. With no
	 * customerId the token is for the signed-in user.
	 */
	public String getKountClientToken(BccApiHeader header, String customerId) throws IOException, MyException, JSONException {
		errorMsg = "";
		connector.setRequestContentType(BaseContentType.DEFAULT);
		connector.setResponseContentType(BaseContentType.JSON);
		setHeader(header);
		if (!LibUtilities.stringIsNullOrEmptyOrBlank(customerId))
			connector.addParam("customerId", customerId);
		int responseCode = connector.call(BaseHttpMethod.GET, BccApiResource.PAYMENT.toString(), "kount/client-token");
		if (responseCode >= HttpURLConnection.HTTP_OK && responseCode <= 299) {
			// optString yields an empty string when the reply lacks clientToken, so a 2xx reply
			// without the key looks the same as the failure return below.
			return new JSONObject(connector.getResult()).optString("clientToken");
		} else {
			// Failure handling is left to failed here; if failed returns without throwing, the
			// method falls through to the empty-string return.
			failed(responseCode);
			return "";
		}
	}

	/**
	 * Changes what a booking is paid with: a card id, or "Cash".
	 */
	public boolean updatePaymentCard(BccApiHeader header, long bookingId, String cardId, String deviceData) throws IOException, MyException, JSONException {
		errorMsg = "";
		connector.setRequestContentType(BaseContentType.JSON);
		connector.setResponseContentType(BaseContentType.JSON);
		setHeader(header);
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("bookingId", bookingId);
		// org.json drops a key whose value is put as null, so a null cardId or deviceData is left
		// out of the body rather than sent as JSON null.
		jsonObject.put("cardId", cardId);
		jsonObject.put("deviceData", deviceData);
		connector.setJSONObject(jsonObject);
		int responseCode = connector.call(BaseHttpMethod.PUT, BccApiResource.PAYMENT.toString(), "bookings/card");
		if (responseCode >= HttpURLConnection.HTTP_OK && responseCode <= 299) {
			return true;
		} else {
			failed(responseCode);
			return false;
		}
	}
}
