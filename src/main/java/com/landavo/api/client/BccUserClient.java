package com.landavo.api.client;

import com.landavo.api.converter.Deserializer;
import com.landavo.api.exception.MyException;
import com.landavo.api.global.BaseContentType;
import com.landavo.api.global.BaseHttpMethod;
import com.landavo.api.global.BccApiResource;
import com.landavo.api.ro.BccApiHeader;
import com.landavo.api.ro.BccUserV2;

import java.io.IOException;
import java.net.HttpURLConnection;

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
		BccUserV2 result = new BccUserV2();
		errorMsg = "";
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
		connector.setJSONObject(jsonObject);
		int responseCode = connector.call(BaseHttpMethod.POST, BccApiResource.USER.toString(), "v2/accounts");
		if (responseCode >= HttpURLConnection.HTTP_OK && responseCode <= 299) {
			result = Deserializer.deserializeUserV2(new JSONObject(connector.getResult()));
		} else {
			errorMsg = connector.getResponseMsg();
			if (errorMsg.length() == 0) {
				errorMsg = "Error " + responseCode;
				throw new MyException(errorMsg);
			}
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
		int responseCode = connector.call(BaseHttpMethod.POST, BccApiResource.USER.toString(), "v2/password-reset");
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
}
