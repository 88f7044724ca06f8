/*
 * Wraps the booking endpoints of the server. Each public method sets up the shared connector
 * (content types, header, and any query parameters or JSON body), makes one call on the booking
 * resource, and on a 2xx reply turns the JSON body into app objects through Deserializer. All but
 * the history summary go through send(), which clears errorMsg and picks the request content type
 * from whether a body is given. On a non-2xx reply, failed() throws MyException when the server
 * gave no message. Otherwise it stores the message for getError(), and the method returns its
 * default: null, an empty list, "" or false.
 */
package com.landavo.api.client;

import com.landavo.api.converter.Deserializer;
import com.landavo.api.converter.Serializer;
import com.landavo.api.exception.MyException;
import com.landavo.api.global.BaseContentType;
import com.landavo.api.global.BaseHttpMethod;
import com.landavo.api.global.BccApiResource;
import com.landavo.api.global.Condition;
import com.landavo.api.newmodels.getaddress.BccAddress;
import com.landavo.api.response.BookingDriver;
import com.landavo.api.response.BookingStatusResponse;
import com.landavo.api.ro.AppFeature;
import com.landavo.api.ro.BccApiHeader;
import com.landavo.api.ro.BccBooking;
import com.landavo.api.ro.BccBookingSummary;
import com.landavo.api.ro.BookingRating;
import com.landavo.api.ro.taxisubsidy.SubsidySchemeModel;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bookings: same call pattern as the payment client.
 */
public class BccBookingClient extends BccApiClient {

	public BccBookingClient(BccApiServerOption option) {
		super(option);
	}

	/**
	 * The account's bookings, newest first; with activeOnly, only those not yet completed or
	 * cancelled.
	 */
	public ArrayList<BccBookingSummary> getBookingHistorySummary(BccApiHeader header, boolean activeOnly) throws IOException, MyException, JSONException {
		// Stays empty when the call fails with a server message, so an empty list alone does not
		// tell a failure from having no bookings.
		ArrayList<BccBookingSummary> result = new ArrayList<>();
		errorMsg = "";
		// Same setup as send() with no body, done inline so the activeOnly parameter can be added
		// before the call.
		connector.setRequestContentType(BaseContentType.DEFAULT);
		connector.setResponseContentType(BaseContentType.JSON);
		setHeader(header);
		// Goes into the query, e.g. "summary?activeOnly=true". The connector clears it after the
		// call, so it applies to this request only.
		connector.addParam("activeOnly", activeOnly);
		int responseCode = connector.call(BaseHttpMethod.GET, BccApiResource.BOOKING.toString(), "summary");
		if (responseCode >= HttpURLConnection.HTTP_OK && responseCode <= 299) {
			// The body must be a JSON array of objects; anything else throws JSONException to the
			// caller.
			JSONArray list = new JSONArray(connector.getResult());
			for (int i = 0; i < list.length(); i++) {
				result.add(Deserializer.deserializeBookingSummary(list.getJSONObject(i)));
			}
		} else {
			failed(responseCode);
		}
		return result;
	}

	/**
	 * Sends the booking. The reply is its first status: NEXT_AVAILABLE bookings are dispatched at
	 * once, SPECIFIC_TIME ones wait for their time.
	 */
	public BookingStatusResponse createBooking(BccApiHeader header, BccBooking booking) throws IOException, MyException, JSONException {
		BookingStatusResponse result = null;
		// The serialized booking is the POST body. The empty path sends it to the booking
		// resource's root.
		int responseCode = send(header, BaseHttpMethod.POST, "", Serializer.serializeBooking(booking));
		if (responseCode >= HttpURLConnection.HTTP_OK && responseCode <= 299) {
			result = Deserializer.deserializeBookingStatus(new JSONObject(connector.getResult()));
		} else {
			failed(responseCode);
		}
		return result;
	}

	public BccBooking getBookingDetail(BccApiHeader header, long bookingId) throws IOException, MyException, JSONException {
		BccBooking result = null;
		// The id alone is the path, e.g. 42 gives "<resource>/42"; cancelBooking uses the same
		// path with DELETE.
		int responseCode = send(header, BaseHttpMethod.GET, String.valueOf(bookingId), null);
		if (responseCode >= HttpURLConnection.HTTP_OK && responseCode <= 299) {
			result = Deserializer.deserializeBooking(new JSONObject(connector.getResult()));
		} else {
			failed(responseCode);
		}
		return result;
	}

	/**
	 * An unknown booking gives the server's message "The requested bookings not found.".
	 */
	public BookingStatusResponse getBookingStatus(BccApiHeader header, long bookingId) throws IOException, MyException, JSONException {
		BookingStatusResponse result = null;
		// Path "<id>/status", e.g. "42/status". The reply is parsed by deserializeBookingStatus,
		// which requires a "status" field.
		int responseCode = send(header, BaseHttpMethod.GET, bookingId + "/status", null);
		if (responseCode >= HttpURLConnection.HTTP_OK && responseCode <= 299) {
			result = Deserializer.deserializeBookingStatus(new JSONObject(connector.getResult()));
		} else {
			failed(responseCode);
		}
		return result;
	}

	public BookingDriver getDriverDetailsForBooking(BccApiHeader header, long bookingId) throws IOException, MyException, JSONException {
		BookingDriver result = null;
		int responseCode = send(header, BaseHttpMethod.GET, bookingId + "/driver", null);
		if (responseCode >= HttpURLConnection.HTTP_OK && responseCode <= 299) {
			result = Deserializer.deserializeBookingDriver(new JSONObject(connector.getResult()));
		} else {
			failed(responseCode);
		}
		return result;
	}

	/**
	 * The number that connects the passenger to the booking's driver, "" while no driver has the
	 * booking.
	 */
	public String getPaxConnectPhone(BccApiHeader header, long bookingId) throws IOException, MyException, JSONException {
		String result = "";
		int responseCode = send(header, BaseHttpMethod.GET, bookingId + "/pax-connect-phone", null);
		if (responseCode >= HttpURLConnection.HTTP_OK && responseCode <= 299) {
			// optString gives "" when the reply has no phoneNumber.
			result = new JSONObject(connector.getResult()).optString("phoneNumber");
		} else {
			failed(responseCode);
		}
		return result;
	}

	public boolean saveRating(BccApiHeader header, BookingRating rating) throws IOException, MyException, JSONException {
		// The booking id comes from the rating itself, so rating.bookingID has to be set before
		// saving.
		int responseCode = send(header, BaseHttpMethod.POST, rating.bookingID + "/rating", Serializer.serializeRating(rating));
		if (responseCode >= HttpURLConnection.HTTP_OK && responseCode <= 299) {
			return true;
		}
		// Reached only for non-2xx codes. failed() throws when the server gave no message;
		// otherwise this returns false with the message in getError().
		failed(responseCode);
		return false;
	}

	/**
	 * The notes become the remark of the booking's first pickup.
	 */
	public boolean saveNotes(BccApiHeader header, long bookingId, String notes) throws IOException, MyException, JSONException {
		// The body is {"notes": notes}. With null notes, org.json's put removes the key, so the
		// body goes out as {}.
		JSONObject body = new JSONObject();
		body.put("notes", notes);
		int responseCode = send(header, BaseHttpMethod.PUT, bookingId + "/notes", body);
		if (responseCode >= HttpURLConnection.HTTP_OK && responseCode <= 299) {
			return true;
		}
		failed(responseCode);
		return false;
	}

	/**
	 * Tells the server that the driver picked up someone else: the booking is cancelled.
	 */
	public boolean reportWrongPickup(BccApiHeader header, long bookingId) throws IOException, MyException {
		// POST with no body, so the request carries the default content type and no output.
		int responseCode = send(header, BaseHttpMethod.POST, bookingId + "/wrong-pickup", null);
		if (responseCode >= HttpURLConnection.HTTP_OK && responseCode <= 299) {
			return true;
		}
		failed(responseCode);
		return false;
	}

	public boolean cancelBooking(BccApiHeader header, long bookingId) throws IOException, MyException {
		// DELETE on the booking's own path; the reply body is not read beyond the status.
		int responseCode = send(header, BaseHttpMethod.DELETE, String.valueOf(bookingId), null);
		if (responseCode >= HttpURLConnection.HTTP_OK && responseCode <= 299) {
			return true;
		}
		failed(responseCode);
		return false;
	}

	public ArrayList<AppFeature> getAppFeaturesBySuburb(BccApiHeader header, int suburbId) throws IOException, MyException, JSONException {
		ArrayList<AppFeature> result = new ArrayList<>();
		// Suburb routes sit under the booking resource, e.g. suburbId 7 gives
		// "suburbs/7/features".
		int responseCode = send(header, BaseHttpMethod.GET, "suburbs/" + suburbId + "/features", null);
		if (responseCode >= HttpURLConnection.HTTP_OK && responseCode <= 299) {
			JSONArray list = new JSONArray(connector.getResult());
			for (int i = 0; i < list.length(); i++) {
				result.add(Deserializer.deserializeAppFeature(list.getJSONObject(i)));
			}
		} else {
			failed(responseCode);
		}
		return result;
	}

	/**
	 * The conditions cars in the suburb can meet. Ids the app does not know are left out.
	 */
	public ArrayList<Condition> getCarConditionsBySuburb(BccApiHeader header, int suburbId) throws IOException, MyException, JSONException {
		ArrayList<Condition> result = new ArrayList<>();
		int responseCode = send(header, BaseHttpMethod.GET, "suburbs/" + suburbId + "/conditions", null);
		if (responseCode >= HttpURLConnection.HTTP_OK && responseCode <= 299) {
			JSONArray list = new JSONArray(connector.getResult());
			for (int i = 0; i < list.length(); i++) {
				// The reply is an array of integer ids, e.g. [1, 99]. An id that matches no
				// Condition is dropped instead of failing the list, and a non-numeric entry throws
				// JSONException.
				Condition condition = Deserializer.deserializeCondition(list.getInt(i));
				if (condition != null) {
					result.add(condition);
				}
			}
		} else {
			failed(responseCode);
		}
		return result;
	}

	public ArrayList<SubsidySchemeModel> getSubsidySchemes(BccApiHeader header) throws IOException, MyException, JSONException {
		ArrayList<SubsidySchemeModel> result = new ArrayList<>();
		int responseCode = send(header, BaseHttpMethod.GET, "subsidy-schemes", null);
		if (responseCode >= HttpURLConnection.HTTP_OK && responseCode <= 299) {
			JSONArray list = new JSONArray(connector.getResult());
			for (int i = 0; i < list.length(); i++) {
				result.add(Deserializer.deserializeSubsidyScheme(list.getJSONObject(i)));
			}
		} else {
			failed(responseCode);
		}
		return result;
	}

	public BccAddress reverseGeocode(BccApiHeader header, double latitude, double longitude) throws IOException, MyException, JSONException {
		BccAddress result = null;
		// send() leaves these parameters in place, so the call puts them in its query, e.g.
		// "reverse-geocode?latitude=-33.8&longitude=151.2", and then clears them.
		connector.addParam("latitude", latitude);
		connector.addParam("longitude", longitude);
		int responseCode = send(header, BaseHttpMethod.GET, "reverse-geocode", null);
		if (responseCode >= HttpURLConnection.HTTP_OK && responseCode <= 299) {
			result = Deserializer.deserializeAddress(new JSONObject(connector.getResult()));
		} else {
			failed(responseCode);
		}
		return result;
	}

	/**
	 * One call on the booking resource: with a body it is sent as JSON.
	 */
	private int send(BccApiHeader header, BaseHttpMethod method, String path, JSONObject body) throws IOException {
		// Cleared first so that getError() reports only this call.
		errorMsg = "";
		// A null body means the DEFAULT request type and no output; a body switches the request
		// type to JSON.
		connector.setRequestContentType(body == null ? BaseContentType.DEFAULT : BaseContentType.JSON);
		connector.setResponseContentType(BaseContentType.JSON);
		setHeader(header);
		// Passing null also replaces any body a caller set earlier, so only the given body is
		// sent.
		connector.setJSONObject(body);
		return connector.call(method, BccApiResource.BOOKING.toString(), path);
	}
}
