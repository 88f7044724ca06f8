/*
 * Wraps vehicle and preferred-driver endpoints: nearby vehicles, vehicle details, vehicle track
 * points, and a passenger's preferred-driver list, status and add call. Each method uses the same
 * connector sequence as BccPaymentClient but splits failures in two. A code from 400 to 499 builds
 * "Request error N", any other non-2xx code builds "Error N", and in both cases only an empty
 * server message leads to MyException. A 204 reply skips parsing, so the caller gets the empty
 * list or default object created at the top. The three preferred-driver calls post JSON to the
 * passenger resource, log body and reply with android.util.Log, and rethrow any parse failure
 * after logging the raw reply.
 */
package com.landavo.api.client;

import android.util.Log;

import com.landavo.api.converter.Deserializer;
import com.landavo.api.exception.MyException;
import com.landavo.api.global.BaseContentType;
import com.landavo.api.global.BaseHttpMethod;
import com.landavo.api.global.BccApiResource;
import com.landavo.api.newmodels.getaddress.GeoPoint;
import com.landavo.api.newmodels.passenger.DriverDetails;
import com.landavo.api.newmodels.passenger.PreferredDriverStatus;
import com.landavo.api.ro.BccApiHeader;
import com.landavo.api.ro.BccVehicle;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BccVehicleClient extends BccApiClient {

	public BccVehicleClient(BccApiServerOption option) {
		super(option);
	}

	public BccVehicleClient(String serverUrl) {
		super(serverUrl);
	}

	/**
	 * Sends latitude, longitude and limit as query parameters on a GET to Nearby. It hands the
	 * whole reply array to deserializeVehicleNearbyResponse, which builds the list in one step.
	 */
	public ArrayList<BccVehicle> getNearByVehicles(BccApiHeader header, double latitude, double longitude, int limit) throws IllegalStateException, IOException, MyException, JSONException {
		ArrayList<BccVehicle> result = new ArrayList<>();
		errorMsg = "";
		connector.setRequestContentType(BaseContentType.DEFAULT);
		connector.setResponseContentType(BaseContentType.JSON);
		setHeader(header);
		connector.addParam("latitude",latitude);
		connector.addParam("longitude",longitude);
		connector.addParam("limit",limit);
		int responseCode = connector.call(BaseHttpMethod.GET, BccApiResource.VEHICLE.toString(), "Nearby");
		if (responseCode >= HttpURLConnection.HTTP_OK && responseCode <= 299) {
			// HTTP_NO_CONTENT is 204. A reply with no body would fail new JSONArray, so the empty
			// list made above is returned instead.
			if (responseCode != HttpURLConnection.HTTP_NO_CONTENT) {
				String resultString = connector.getResult();
				result = Deserializer.deserializeVehicleNearbyResponse(new JSONArray(resultString));
			}
		} else if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST && responseCode <= 499) {
			errorMsg = connector.getResponseMsg();
			if (errorMsg.length() == 0) {
				errorMsg = "Request error " + responseCode;
				throw new MyException(errorMsg);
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
	 * vehicleId goes into the path as vehicleId/details. On a 204, or on a failure that carries a
	 * message, the caller gets the empty BccVehicle built first, not null.
	 */
	public BccVehicle getVehicleDetails(BccApiHeader header, String vehicleId) throws IllegalStateException, IOException, MyException, JSONException {
		BccVehicle result = new BccVehicle();
		errorMsg = "";
		connector.setRequestContentType(BaseContentType.DEFAULT);
		connector.setResponseContentType(BaseContentType.JSON);
		setHeader(header);
		int responseCode = connector.call(BaseHttpMethod.GET, BccApiResource.VEHICLE.toString(), vehicleId + "/details");
		if (responseCode >= HttpURLConnection.HTTP_OK && responseCode <= 299) {
			if (responseCode != HttpURLConnection.HTTP_NO_CONTENT) {
				String resultString = connector.getResult();
				result = Deserializer.deserializeVehicle(new JSONObject(resultString));
			}
		} else if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST && responseCode <= 499) {
			errorMsg = connector.getResponseMsg();
			if (errorMsg.length() == 0) {
				errorMsg = "Request error " + responseCode;
				throw new MyException(errorMsg);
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
	 * The request body is an empty JSON object. A 2xx reply other than 204 is expected to be an
	 * object holding a preferred_drivers array, one DriverDetails per element.
	 */
	public ArrayList<DriverDetails> getpassenger_preferred_drivers(BccApiHeader header) throws IllegalStateException, IOException, MyException, JSONException {
		ArrayList<DriverDetails> result = new ArrayList<>();
		errorMsg = "";
		connector.setRequestContentType(BaseContentType.JSON);
		connector.setResponseContentType(BaseContentType.JSON);
		setHeader(header);
		JSONObject jsonObject = new JSONObject();
		connector.setJSONObject(jsonObject);
		// Both the request body and the raw reply are written to the debug log under the ZZZX tag.
		Log.d("ZZZX",jsonObject.toString());
		int responseCode = connector.call(BaseHttpMethod.POST, BccApiResource.PASSENGER.toString(), "preferred-drivers");
		if (responseCode >= HttpURLConnection.HTTP_OK && responseCode <= 299) {
			if (responseCode != HttpURLConnection.HTTP_NO_CONTENT) {
				String resultString = connector.getResult();
				Log.d("ZZZX",resultString);
				// Any Throwable while parsing is logged and thrown again, so a malformed reply
				// fails the call as it does in the other calls of this client.
				try {
					JSONObject jsonObj = new JSONObject(resultString);
					JSONArray jsonArray = null;
					// A reply with no "preferred_drivers" key throws here and ends up in the catch
					// below.
					jsonArray = new JSONArray(jsonObj.getJSONArray("preferred_drivers").toString());
					// The length check only skips the loop for an empty array; the result is an
					// empty list either way.
					if (jsonArray.length()>0) {
						int listLen = jsonArray.length();
						for (int i = 0; i < listLen; i++) {
							result.add(Deserializer.deserializeDriverDetailsNew(jsonArray.optJSONObject(i)));
						}
					}
				} catch (final Throwable tx) {
					Log.e("My App", "Could not parse malformed JSON: \"" + resultString + "\"");
					throw tx;
				}
			}
		} else if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST && responseCode <= 499) {
			errorMsg = connector.getResponseMsg();
			if (errorMsg.length() == 0) {
				errorMsg = "Request error " + responseCode;
				throw new MyException(errorMsg);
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
	 * Posts booking_id and expects an object under the hyphenated key preferred-driver-status,
	 * unlike the underscored keys of the other preferred-driver calls. The returned list holds at
	 * most one entry, and none when that object is empty.
	 */
	public ArrayList<PreferredDriverStatus> getpassenger_preferred_driver_status(BccApiHeader header, String bookingId) throws IllegalStateException, IOException, MyException, JSONException {
		ArrayList<PreferredDriverStatus> result = new ArrayList<>();
		errorMsg = "";
		connector.setRequestContentType(BaseContentType.JSON);
		connector.setResponseContentType(BaseContentType.JSON);
		setHeader(header);
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("booking_id", bookingId);
		connector.setJSONObject(jsonObject);
		Log.d("ZZZX",jsonObject.toString());
		int responseCode = connector.call(BaseHttpMethod.POST, BccApiResource.PASSENGER.toString(), "preferred-driver-status");
		if (responseCode >= HttpURLConnection.HTTP_OK && responseCode <= 299) {
			if (responseCode != HttpURLConnection.HTTP_NO_CONTENT) {
				String resultString = connector.getResult();
				Log.d("ZZZX",resultString);
				try {
					JSONObject jsonObj = new JSONObject(resultString);
					JSONObject statusJson = null;
					// A missing key or a non-object value throws JSONException here, which the
					// catch logs with the raw reply and rethrows.
					statusJson = new JSONObject(jsonObj.getJSONObject("preferred-driver-status").toString());
					if (statusJson.length()>0) {
						    result.add(Deserializer.deserializePreferredDriverStatus(statusJson));
					}
				} catch (final Throwable tx) {
					Log.e("My App", "Could not parse malformed JSON: \"" + resultString + "\"");
					throw tx;
				}
			}
		} else if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST && responseCode <= 499) {
			errorMsg = connector.getResponseMsg();
			if (errorMsg.length() == 0) {
				errorMsg = "Request error " + responseCode;
				throw new MyException(errorMsg);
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
	 * Sends add_driver as the text "true" or "false" rather than a JSON boolean; for example,
	 * isDriverPreferred false sends "add_driver":"false".
	 */
	public ArrayList<DriverDetails> getpassenger_add_preferrred_driver_by_booking_id(BccApiHeader header,String bookingId,boolean isDriverPreferred) throws IllegalStateException, IOException, MyException, JSONException {
		ArrayList<DriverDetails> result = new ArrayList<>();
		errorMsg = "";
		connector.setRequestContentType(BaseContentType.JSON);
		connector.setResponseContentType(BaseContentType.JSON);
		setHeader(header);
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("booking_id", bookingId);
		jsonObject.put("add_driver", String.valueOf(isDriverPreferred));
		connector.setJSONObject(jsonObject);
		Log.d("ZZZX",jsonObject.toString());
		// The reply is parsed the same way as getpassenger_preferred_drivers, and parse failures
		// are thrown the same way.
		int responseCode = connector.call(BaseHttpMethod.POST, BccApiResource.PASSENGER.toString(), "add-preferred-driver-by-booking-id");
		if (responseCode >= HttpURLConnection.HTTP_OK && responseCode <= 299) {
			if (responseCode != HttpURLConnection.HTTP_NO_CONTENT) {
				String resultString = connector.getResult();
				Log.d("ZZZX",resultString);
				try {
					JSONObject jsonObj = new JSONObject(resultString);
					JSONArray jsonArray = null;
					jsonArray = new JSONArray(jsonObj.getJSONArray("preferred_drivers").toString());
					if (jsonArray.length()>0) {
						int listLen = jsonArray.length();
						for (int i = 0; i < listLen; i++) {
							result.add(Deserializer.deserializeDriverDetailsNew(jsonArray.optJSONObject(i)));
						}
					}
				} catch (final Throwable tx) {
					Log.e("My App", "Could not parse malformed JSON: \"" + resultString + "\"");
					throw tx;
				}
			}
		} else if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST && responseCode <= 499) {
			errorMsg = connector.getResponseMsg();
			if (errorMsg.length() == 0) {
				errorMsg = "Request error " + responseCode;
				throw new MyException(errorMsg);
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
	 * Posts CarNumber and DispatchSystemId to the vehicle geopoints resource and parses a
	 * top-level array, one GeoPoint per element via optJSONObject.
	 */
	public ArrayList<GeoPoint> getVehicleGeoPoints_WhereIsMyCab(BccApiHeader header, String carNumber,String dispatchSystemId,String latitude,String longitude) throws IllegalStateException, IOException, MyException, JSONException {
		ArrayList<GeoPoint> result = new ArrayList<>();
		errorMsg = "";
		connector.setRequestContentType(BaseContentType.JSON);
		connector.setResponseContentType(BaseContentType.JSON);
		// Written before setHeader so that setHeader sees it. The field is changed on the caller's
		// own header object, so later calls that reuse that header also carry "2".
		header.apiVersion = "2";
		setHeader(header);
		
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("CarNumber", carNumber);
		jsonObject.put("DispatchSystemId", String.valueOf(dispatchSystemId));
		connector.setJSONObject(jsonObject);
		Log.d("requestGeo",jsonObject.toString());
		int responseCode = connector.call(BaseHttpMethod.POST, BccApiResource.VEHICLE.toString(), "geopoints");
		if (responseCode >= HttpURLConnection.HTTP_OK && responseCode <= 299) {
			if (responseCode != HttpURLConnection.HTTP_NO_CONTENT) {
				String resultString = connector.getResult();
				JSONArray list = new JSONArray(resultString);
				int listLen = list.length();
				for (int i = 0; i < listLen; i++) {
					result.add(Deserializer.deserializeGeoPointNew(list.optJSONObject(i)));
				}
			}
		} else if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST && responseCode <= 499) {
			errorMsg = connector.getResponseMsg();
			if (errorMsg.length() == 0) {
				errorMsg = "Request error " + responseCode;
				throw new MyException(errorMsg);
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
	 * Parses the reply the same way as getVehicleGeoPoints_WhereIsMyCab, but uses a GET with the
	 * id in the path (vehicleId/geopoints), no body, and the header left as given.
	 */
	public ArrayList<GeoPoint> getVehicleGeoPoints(BccApiHeader header, String vehicleId) throws IllegalStateException, IOException, MyException, JSONException {
		ArrayList<GeoPoint> result = new ArrayList<>();
		errorMsg = "";
		connector.setRequestContentType(BaseContentType.DEFAULT);
		connector.setResponseContentType(BaseContentType.JSON);
		setHeader(header);
		int responseCode = connector.call(BaseHttpMethod.GET, BccApiResource.VEHICLE.toString(), vehicleId + "/geopoints");
		if (responseCode >= HttpURLConnection.HTTP_OK && responseCode <= 299) {
			if (responseCode != HttpURLConnection.HTTP_NO_CONTENT) {
				String resultString = connector.getResult();
				JSONArray list = new JSONArray(resultString);
				int listLen = list.length();
				for (int i = 0; i < listLen; i++) {
					result.add(Deserializer.deserializeGeoPointNew(list.optJSONObject(i)));
				}
			}
		} else if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST && responseCode <= 499) {
			errorMsg = connector.getResponseMsg();
			if (errorMsg.length() == 0) {
				errorMsg = "Request error " + responseCode;
				throw new MyException(errorMsg);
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
