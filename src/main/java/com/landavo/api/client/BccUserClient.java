/*
 * Wraps the account endpoints on the user resource: sign-up, sign-in by email or token, name
 * change, password reset, app version, terms and conditions, settings, country codes and phone
 * verification. Each public method clears errorMsg, sets the shared connector's content types and
 * header, adds a JSON body or query parameters, then makes one call. Some methods do this inline.
 * callForUser does it for calls that return a user. The private send() only issues an already
 * prepared call and maps the status to true or false. A 2xx body is parsed by Deserializer;
 * otherwise failed() either throws MyException or records the server's message for getError(), and
 * the method returns its default.
 */
package com.landavo.api.client;

import com.landavo.api.converter.Deserializer;
import com.landavo.api.exception.MyException;
import com.landavo.api.global.BaseContentType;
import com.landavo.api.global.BaseHttpMethod;
import com.landavo.api.global.BccApiResource;
import com.landavo.api.ro.BccApiHeader;
import com.landavo.api.ro.BccUserV2;
import com.landavo.api.ro.CountryCode;
import com.landavo.api.ro.PhoneNumber;
import com.landavo.api.ro.TermsAndConditions;
import com.landavo.api.ro.UserSetting;
import com.landavo.api.ro.appversion.AppVersion;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Accounts: same call pattern as the payment client.
 */
public class BccUserClient extends BccApiClient {

	public BccUserClient(BccApiServerOption option) {
		super(option);
	}

	public BccUserV2 createNewAccountV2(BccApiHeader header, String email, String password, String fullName, String twoLetterRegionName, String phoneNumber, String verificationCode, double latitude, double longitude) throws IOException, MyException, JSONException {
		// Starts as an empty user, not null. A failure that carries a server message returns this
		// blank object, so check getError() to tell it from a real account.
		BccUserV2 result = new BccUserV2();
		errorMsg = "";
		// JSON request type because all sign-up fields travel in the body. Latitude and longitude
		// are put in as JSON numbers.
		connector.setRequestContentType(BaseContentType.JSON);
		connector.setResponseContentType(BaseContentType.JSON);
		setHeader(header);
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("email", email);
		jsonObject.put("password", password);
		jsonObject.put("fullName", fullName);
		jsonObject.put("twoLetterRegionName", twoLetterRegionName);
		jsonObject.put("phoneNumber", phoneNumber);
		jsonObject.put("verificationCode", verificationCode);
		jsonObject.put("latitude", latitude);
		jsonObject.put("longitude", longitude);
		// Must come before call(), because the connector sends the body and then clears it in that
		// call.
		connector.setJSONObject(jsonObject);
		int responseCode = connector.call(BaseHttpMethod.POST, BccApiResource.USER.toString(), "v2/accounts");
		if (responseCode >= HttpURLConnection.HTTP_OK && responseCode <= 299) {
			result = Deserializer.deserializeUserV2(new JSONObject(connector.getResult()));
		} else {
			failed(responseCode);
		}
		return result;
	}

	public boolean sendResetPasswordLinkV2(BccApiHeader header, String email) throws IOException, MyException, JSONException {
		errorMsg = "";
		connector.setRequestContentType(BaseContentType.JSON);
		connector.setResponseContentType(BaseContentType.JSON);
		setHeader(header);
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("email", email);
		connector.setJSONObject(jsonObject);
		// Success needs no reply body; the result is only true or false.
		int responseCode = connector.call(BaseHttpMethod.POST, BccApiResource.USER.toString(), "v2/password-reset");
		if (responseCode >= HttpURLConnection.HTTP_OK && responseCode <= 299) {
			return true;
		} else {
			failed(responseCode);
			return false;
		}
	}

	public BccUserV2 signIn(BccApiHeader header, String email, String password) throws IOException, MyException, JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("email", email);
		jsonObject.put("password", password);
		// The credentials travel in the JSON body, and callForUser parses the reply as a user.
		return callForUser(header, BaseHttpMethod.POST, "v2/sign-in", jsonObject);
	}

	public BccUserV2 signInWithGoogle(BccApiHeader header, String googleToken) throws IOException, MyException, JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("token", googleToken);
		return callForUser(header, BaseHttpMethod.POST, "v2/sign-in/google", jsonObject);
	}

	/**
	 * Both the token and tokenUnique are sent, under those key names.
	 */
	public BccUserV2 signInWithFacebook(BccApiHeader header, String fbToken, String tokenUnique) throws IOException, MyException, JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("token", fbToken);
		jsonObject.put("tokenUnique", tokenUnique);
		return callForUser(header, BaseHttpMethod.POST, "v2/sign-in/facebook", jsonObject);
	}

	public BccUserV2 updateContactName(BccApiHeader header, String firstName, String lastName) throws IOException, MyException, JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("firstName", firstName);
		jsonObject.put("lastName", lastName);
		// Uses PUT rather than POST; the reply is parsed as the updated user.
		return callForUser(header, BaseHttpMethod.PUT, "v2/accounts/name", jsonObject);
	}

	public AppVersion getLatestAppVersion(BccApiHeader header) throws IOException, MyException, JSONException {
		// As in sign-up, a blank AppVersion rather than null is returned when failed() does not
		// throw.
		AppVersion result = new AppVersion();
		errorMsg = "";
		connector.setRequestContentType(BaseContentType.DEFAULT);
		connector.setResponseContentType(BaseContentType.JSON);
		setHeader(header);
		// The platform is fixed in the path, so this asks only for the Android version.
		int responseCode = connector.call(BaseHttpMethod.GET, BccApiResource.USER.toString(), "app-version/android");
		if (responseCode >= HttpURLConnection.HTTP_OK && responseCode <= 299) {
			result = Deserializer.deserializeAppVersion(new JSONObject(connector.getResult()));
		} else {
			failed(responseCode);
		}
		return result;
	}

	public TermsAndConditions getTermsAndConditions(BccApiHeader header) throws IOException, MyException, JSONException {
		// Unlike sign-up, app version and phone validation, a failure with a server message
		// returns null here.
		TermsAndConditions result = null;
		errorMsg = "";
		connector.setRequestContentType(BaseContentType.DEFAULT);
		connector.setResponseContentType(BaseContentType.JSON);
		setHeader(header);
		int responseCode = connector.call(BaseHttpMethod.GET, BccApiResource.USER.toString(), "terms-and-conditions");
		if (responseCode >= HttpURLConnection.HTTP_OK && responseCode <= 299) {
			result = Deserializer.deserializeTermsAndConditions(new JSONObject(connector.getResult()));
		} else {
			failed(responseCode);
		}
		return result;
	}

	public boolean agreeTermsAndConditions(BccApiHeader header, long tncId) throws IOException, MyException, JSONException {
		errorMsg = "";
		connector.setRequestContentType(BaseContentType.JSON);
		connector.setResponseContentType(BaseContentType.JSON);
		setHeader(header);
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("tncId", tncId);
		connector.setJSONObject(jsonObject);
		// send() adds nothing to the connector, so the setup above, including the body {"tncId":
		// tncId}, must come first.
		return send(BaseHttpMethod.PUT, "terms-and-conditions/agreement");
	}

	public ArrayList<UserSetting> getUserSettings(BccApiHeader header) throws IOException, MyException, JSONException {
		ArrayList<UserSetting> result = new ArrayList<>();
		errorMsg = "";
		// DEFAULT request type, since a GET carries no body.
		connector.setRequestContentType(BaseContentType.DEFAULT);
		connector.setResponseContentType(BaseContentType.JSON);
		setHeader(header);
		int responseCode = connector.call(BaseHttpMethod.GET, BccApiResource.USER.toString(), "settings");
		if (responseCode >= HttpURLConnection.HTTP_OK && responseCode <= 299) {
			JSONArray list = new JSONArray(connector.getResult());
			for (int i = 0; i < list.length(); i++) {
				// Each entry's "type" must name a UserSettingType constant, or valueOf throws
				// IllegalArgumentException and the whole list fails.
				result.add(Deserializer.deserializeUserSetting(list.getJSONObject(i)));
			}
		} else {
			failed(responseCode);
		}
		return result;
	}

	public ArrayList<CountryCode> getCountryCodes(BccApiHeader header) throws IOException, MyException, JSONException {
		ArrayList<CountryCode> result = new ArrayList<>();
		errorMsg = "";
		connector.setRequestContentType(BaseContentType.DEFAULT);
		connector.setResponseContentType(BaseContentType.JSON);
		setHeader(header);
		int responseCode = connector.call(BaseHttpMethod.GET, BccApiResource.USER.toString(), "country-codes");
		if (responseCode >= HttpURLConnection.HTTP_OK && responseCode <= 299) {
			JSONArray list = new JSONArray(connector.getResult());
			for (int i = 0; i < list.length(); i++) {
				result.add(Deserializer.deserializeCountryCode(list.getJSONObject(i)));
			}
		} else {
			failed(responseCode);
		}
		return result;
	}

	public PhoneNumber validateMobileNumber(BccApiHeader header, String phoneNumber, String twoLetterRegionName) throws IOException, MyException, JSONException {
		// A blank PhoneNumber, not null, is returned when failed() does not throw.
		PhoneNumber result = new PhoneNumber();
		errorMsg = "";
		connector.setRequestContentType(BaseContentType.DEFAULT);
		connector.setResponseContentType(BaseContentType.JSON);
		setHeader(header);
		// Both values go into the query string URL-encoded, e.g. "+61 400" becomes "%2B61+400".
		connector.addParam("phoneNumber", phoneNumber);
		connector.addParam("twoLetterRegionName", twoLetterRegionName);
		int responseCode = connector.call(BaseHttpMethod.GET, BccApiResource.USER.toString(), "v2/phone-numbers/validation");
		if (responseCode >= HttpURLConnection.HTTP_OK && responseCode <= 299) {
			result = Deserializer.deserializePhoneNumber(new JSONObject(connector.getResult()));
		} else {
			failed(responseCode);
		}
		return result;
	}

	/**
	 * Asks the server to text a verification code to the number.
	 */
	public boolean requestVerificationCode(BccApiHeader header, String twoLetterRegionName, String phoneNumber, double latitude, double longitude) throws IOException, MyException, JSONException {
		errorMsg = "";
		connector.setRequestContentType(BaseContentType.JSON);
		connector.setResponseContentType(BaseContentType.JSON);
		setHeader(header);
		// phoneJson builds the region, number and coordinates that this request shares with
		// verifyContactPhone.
		connector.setJSONObject(phoneJson(twoLetterRegionName, phoneNumber, latitude, longitude));
		return send(BaseHttpMethod.POST, "v2/phone-verification");
	}

	/**
	 * Checks the code texted to the number; for a signed-in user the number becomes the verified
	 * contact phone.
	 */
	public boolean verifyContactPhone(BccApiHeader header, String verificationCode, String twoLetterRegionName, String phoneNumber, double latitude, double longitude) throws IOException, MyException, JSONException {
		errorMsg = "";
		connector.setRequestContentType(BaseContentType.JSON);
		connector.setResponseContentType(BaseContentType.JSON);
		setHeader(header);
		JSONObject jsonObject = phoneJson(twoLetterRegionName, phoneNumber, latitude, longitude);
		// The check sends the same fields as the request, plus verificationCode, all built on one
		// phoneJson object.
		jsonObject.put("verificationCode", verificationCode);
		connector.setJSONObject(jsonObject);
		return send(BaseHttpMethod.POST, "v2/phone-verification/check");
	}

	/**
	 * Builds a fresh object on each call, so a caller can add keys without touching another
	 * request's body.
	 */
	private static JSONObject phoneJson(String twoLetterRegionName, String phoneNumber, double latitude, double longitude) throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("twoLetterRegionName", twoLetterRegionName);
		jsonObject.put("phoneNumber", phoneNumber);
		jsonObject.put("latitude", latitude);
		jsonObject.put("longitude", longitude);
		return jsonObject;
	}

	private BccUserV2 callForUser(BccApiHeader header, BaseHttpMethod method, String path, JSONObject jsonObject) throws IOException, MyException, JSONException {
		// A blank user rather than null is returned when the server rejects the call with a
		// message, as in createNewAccountV2.
		BccUserV2 result = new BccUserV2();
		errorMsg = "";
		connector.setRequestContentType(BaseContentType.JSON);
		connector.setResponseContentType(BaseContentType.JSON);
		setHeader(header);
		// The caller's object becomes this call's body, and the connector drops it after the call.
		connector.setJSONObject(jsonObject);
		int responseCode = connector.call(method, BccApiResource.USER.toString(), path);
		if (responseCode >= HttpURLConnection.HTTP_OK && responseCode <= 299) {
			result = Deserializer.deserializeUserV2(new JSONObject(connector.getResult()));
		} else {
			failed(responseCode);
		}
		return result;
	}

	/** Sends the call set up by the caller; true on a 2xx reply. */
	private boolean send(BaseHttpMethod method, String path) throws IOException, MyException {
		// Relies on the caller having already reset errorMsg and set the content types, header and
		// body; only the method and path come from here.
		int responseCode = connector.call(method, BccApiResource.USER.toString(), path);
		if (responseCode >= HttpURLConnection.HTTP_OK && responseCode <= 299) {
			return true;
		} else {
			failed(responseCode);
			return false;
		}
	}
}
