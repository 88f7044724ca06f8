package com.landavo.api.converter;

import com.landavo.api.global.CardType;
import com.landavo.api.global.DispatchStatus;
import com.landavo.api.global.LibUtilities;
import com.landavo.api.global.SecurityOption;
import com.landavo.api.newmodels.getaddress.GeoPoint;
import com.landavo.api.newmodels.passenger.DriverDetails;
import com.landavo.api.newmodels.passenger.PreferredDriverStatus;
import com.landavo.api.ro.BccBookingSummary;
import com.landavo.api.ro.BccUserV2;
import com.landavo.api.ro.BccVehicle;
import com.landavo.api.ro.BookingPaymentStatusDisplay;
import com.landavo.api.ro.CardToDisplay;
import com.landavo.api.ro.MPSProfile;
import com.landavo.api.ro.Receipt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Turns the server's JSON into the app's objects. Keys are the field names, or the names of the
 * models' SerializedName annotations.
 */
public class Deserializer {

    public static BccUserV2 deserializeUserV2(JSONObject json) {
        BccUserV2 user = new BccUserV2();
        user.userId = json.optLong("userId");
        user.firstName = string(json, "firstName");
        user.lastName = string(json, "lastName");
        user.contactEmail = json.optString("contactEmail", "");
        user.contactPhone = string(json, "contactPhone");
        user.twoLetterRegionCode = string(json, "twoLetterRegionCode");
        user.isContactPhoneVerified = json.optBoolean("isContactPhoneVerified");
        return user;
    }

    public static BccBookingSummary deserializeBookingSummary(JSONObject json) {
        BccBookingSummary summary = new BccBookingSummary();
        summary.bookingID = json.optLong("bookingID");
        summary.status = json.isNull("status") ? null : DispatchStatus.valueOf(json.optString("status"));
        return summary;
    }

    public static CardToDisplay deserializeCard(JSONObject json) {
        CardToDisplay card = new CardToDisplay();
        card.cardId = string(json, "cardId");
        card.cardName = string(json, "cardName");
        card.cardNumberDisplay = string(json, "cardNumberDisplay");
        card.expiryDate = string(json, "expiryDate");
        card.blockedReason = string(json, "blockedReason");
        card.cardType = json.isNull("cardType") ? null : CardType.valueOf(json.optString("cardType"));
        card.securityOption = json.isNull("securityOption") ? null : SecurityOption.valueOf(json.optString("securityOption"));
        card.isDefault = json.optBoolean("isDefault");
        card.isExpired = json.optBoolean("isExpired");
        card.isBlocked = json.optBoolean("isBlocked");
        return card;
    }

    public static Receipt deserializeReceipt(JSONObject json) {
        return new Receipt();
    }

    public static BookingPaymentStatusDisplay deserializePaymentStatus(JSONObject json) {
        return new BookingPaymentStatusDisplay();
    }

    public static MPSProfile deserializeMPSProfile(JSONObject json) {
        return new MPSProfile();
    }

    public static ArrayList<BccVehicle> deserializeVehicleNearbyResponse(JSONArray json) throws JSONException {
        ArrayList<BccVehicle> vehicles = new ArrayList<>();
        for (int i = 0; i < json.length(); i++) {
            vehicles.add(deserializeVehicle(json.getJSONObject(i)));
        }
        return vehicles;
    }

    public static BccVehicle deserializeVehicle(JSONObject json) throws JSONException {
        BccVehicle vehicle = new BccVehicle();
        JSONObject carInfo = json.getJSONObject("carInfo");
        vehicle.carInfo.carNumber = string(carInfo, "carNumber");
        vehicle.carInfo.type = string(carInfo, "type");
        vehicle.carInfo.direction = (float) carInfo.optDouble("direction", 0);
        JSONObject coords = carInfo.optJSONObject("coords");
        vehicle.carInfo.coords = coords == null ? null : deserializeGeoPointNew(coords);
        JSONArray geoPoints = carInfo.optJSONArray("geoPoints");
        for (int i = 0; geoPoints != null && i < geoPoints.length(); i++) {
            vehicle.carInfo.geoPoints.add(deserializeGeoPointNew(geoPoints.getJSONObject(i)));
        }
        return vehicle;
    }

    public static DriverDetails deserializeDriverDetailsNew(JSONObject json) {
        DriverDetails driver = new DriverDetails();
        driver.status = string(json, "status");
        driver.message = string(json, "message");
        driver.server_time_utc = LibUtilities.dateFromDBDateTime(string(json, "server_time_utc"));
        driver.user_id = string(json, "user_id");
        driver.preferred_driver_id = string(json, "preferred_driver_id");
        driver.dispatch_system_id = string(json, "dispatch_system_id");
        driver.dispatch_fleet_id = string(json, "dispatch_fleet_id");
        driver.dispatch_driver_number = string(json, "dispatch_driver_number");
        driver.master_fleet_id = string(json, "master_fleet_id");
        driver.driver_state = string(json, "driver_state");
        driver.driver_city = string(json, "driver_city");
        driver.driver_name = string(json, "driver_name");
        driver.driver_profile_image_url = string(json, "driver_profile_image_url");
        driver.rating = string(json, "rating");
        driver.created_timestamp_utc = LibUtilities.dateFromDBDateTime(string(json, "created_timestamp_utc"));
        driver.updated_timestamp_utc = LibUtilities.dateFromDBDateTime(string(json, "updated_timestamp_utc"));
        driver.booking_id = string(json, "booking_id");
        driver.last_used_timestamp_utc = LibUtilities.dateFromDBDateTime(string(json, "last_used_timestamp_utc"));
        driver.human_date_last_used = string(json, "human_date_last_used");
        driver.priority_order = string(json, "priority_order");
        return driver;
    }

    public static PreferredDriverStatus deserializePreferredDriverStatus(JSONObject json) {
        PreferredDriverStatus status = new PreferredDriverStatus();
        status.status = string(json, "status");
        status.message = string(json, "message");
        status.server_time_utc = LibUtilities.dateFromDBDateTime(string(json, "server_time_utc"));
        status.dispatch_booking_id = string(json, "dispatch_booking_id");
        status.booking_id = string(json, "booking_id");
        status.dispatch_system_id = string(json, "dispatch_system_id");
        status.dispatch_driver_number = string(json, "dispatch_driver_number");
        status.dispatch_driver_url = string(json, "dispatch_driver_url");
        status.preferred_status = string(json, "preferred_status");
        status.preferred_status_time_stamp_utc = LibUtilities.dateFromDBDateTime(string(json, "preferred_status_time_stamp_utc"));
        status.state_change_by_function = string(json, "state_change_by_function");
        status.id = string(json, "id");
        return status;
    }

    public static GeoPoint deserializeGeoPointNew(JSONObject json) {
        GeoPoint point = new GeoPoint(json.optDouble("latitude", 0), json.optDouble("longitude", 0));
        point.updatedTime = LibUtilities.dateFromDBDateTime(string(json, "updatedTime"));
        point.callBackInSec = json.isNull("callBackInSec") ? null : json.optInt("callBackInSec");
        return point;
    }

    /** The text of a key, null when it is missing or null. */
    private static String string(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }
}
