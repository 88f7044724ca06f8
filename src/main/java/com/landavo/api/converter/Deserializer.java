/*
 * Maps server JSON to the app's model objects, one static method per type, called by the API
 * clients on 2xx bodies. Missing or JSON-null text fields become null through string(), or ""
 * through text() in the booking and status parsers. Numbers and booleans fall back to 0 or false
 * through the opt getters, while boxed fields such as callBackInSec and the suburb id stay null.
 * Enum fields go through valueOf, so an unknown name throws IllegalArgumentException. A few
 * required keys, such as a booking's status and a vehicle's carInfo, throw JSONException when
 * missing. Bookings reuse the point, location and address parsers for their nested objects.
 */
package com.landavo.api.converter;

import com.landavo.api.global.CarType;
import com.landavo.api.global.CardType;
import com.landavo.api.global.Condition;
import com.landavo.api.global.DispatchStatus;
import com.landavo.api.global.LibUtilities;
import com.landavo.api.global.LocationType;
import com.landavo.api.global.SecurityOption;
import com.landavo.api.global.UserSettingType;
import com.landavo.api.global.TimeMode;
import com.landavo.api.newmodels.base.V3GeoPoint;
import com.landavo.api.newmodels.getaddress.BccAddress;
import com.landavo.api.newmodels.getaddress.GeoPoint;
import com.landavo.api.newmodels.getaddress.Place;
import com.landavo.api.newmodels.getaddress.Street;
import com.landavo.api.newmodels.getaddress.Suburb;
import com.landavo.api.newmodels.passenger.DriverDetails;
import com.landavo.api.newmodels.passenger.PreferredDriverStatus;
import com.landavo.api.response.BookingDriver;
import com.landavo.api.response.BookingStatusResponse;
import com.landavo.api.ro.AppFeature;
import com.landavo.api.ro.BccBooking;
import com.landavo.api.ro.BccBookingSummary;
import com.landavo.api.ro.BccLocation;
import com.landavo.api.ro.BccUserV2;
import com.landavo.api.ro.BccVehicle;
import com.landavo.api.ro.BookingPaymentStatusDisplay;
import com.landavo.api.ro.CardToDisplay;
import com.landavo.api.ro.CountryCode;
import com.landavo.api.ro.MPSProfile;
import com.landavo.api.ro.PhoneNumber;
import com.landavo.api.ro.Receipt;
import com.landavo.api.ro.TermsAndConditions;
import com.landavo.api.ro.UserSetting;
import com.landavo.api.ro.appversion.AppVersion;
import com.landavo.api.ro.taxisubsidy.SubsidySchemeModel;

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
        // optLong gives 0 when userId is missing.
        user.userId = json.optLong("userId");
        user.firstName = string(json, "firstName");
        user.lastName = string(json, "lastName");
        // Unlike the other text fields here, a missing contactEmail gives "" rather than null.
        user.contactEmail = json.optString("contactEmail", "");
        user.contactPhone = string(json, "contactPhone");
        user.twoLetterRegionCode = string(json, "twoLetterRegionCode");
        user.isContactPhoneVerified = json.optBoolean("isContactPhoneVerified");
        return user;
    }

    public static AppVersion deserializeAppVersion(JSONObject json) {
        AppVersion version = new AppVersion();
        version.latestAppVersion = string(json, "latestAppVersion");
        version.appStoreUrl = string(json, "appStoreUrl");
        return version;
    }

    public static TermsAndConditions deserializeTermsAndConditions(JSONObject json) {
        TermsAndConditions tnc = new TermsAndConditions();
        // tncId defaults to 0 and agreed to false, so a reply without the flag reads as not
        // agreed.
        tnc.tncId = json.optLong("tncId");
        tnc.tncUrl = string(json, "tncUrl");
        tnc.agreed = json.optBoolean("agreed");
        return tnc;
    }

    public static UserSetting deserializeUserSetting(JSONObject json) {
        UserSetting setting = new UserSetting();
        // A missing or null type leaves null. Any other value must exactly match a UserSettingType
        // constant name, or valueOf throws IllegalArgumentException.
        setting.type = json.isNull("type") ? null : UserSettingType.valueOf(json.optString("type"));
        setting.value = string(json, "value");
        return setting;
    }

    public static CountryCode deserializeCountryCode(JSONObject json) {
        CountryCode countryCode = new CountryCode();
        countryCode.countryCode = string(json, "countryCode");
        countryCode.twoLetterISORegionName = string(json, "twoLetterISORegionName");
        return countryCode;
    }

    public static PhoneNumber deserializePhoneNumber(JSONObject json) {
        PhoneNumber phoneNumber = new PhoneNumber();
        // isValidMobileNumber is false when the key is missing.
        phoneNumber.isValidMobileNumber = json.optBoolean("isValidMobileNumber");
        phoneNumber.nationalNumber = string(json, "nationalNumber");
        phoneNumber.intlFormat = string(json, "intlFormat");
        phoneNumber.twoLetterISORegionName = string(json, "twoLetterISORegionName");
        return phoneNumber;
    }

    public static BccBookingSummary deserializeBookingSummary(JSONObject json) {
        BccBookingSummary summary = new BccBookingSummary();
        summary.bookingID = json.optLong("bookingID");
        // Same rule for status: null when absent, otherwise an exact DispatchStatus name.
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
        // Both enum fields follow the null-or-exact-name rule, so an unrecognised card type fails
        // the whole card.
        card.cardType = json.isNull("cardType") ? null : CardType.valueOf(json.optString("cardType"));
        card.securityOption = json.isNull("securityOption") ? null : SecurityOption.valueOf(json.optString("securityOption"));
        // The three flags default to false when absent.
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
        // getJSONObject throws JSONException on any element that is not an object, which fails the
        // whole list.
        for (int i = 0; i < json.length(); i++) {
            vehicles.add(deserializeVehicle(json.getJSONObject(i)));
        }
        return vehicles;
    }

    public static BccVehicle deserializeVehicle(JSONObject json) throws JSONException {
        BccVehicle vehicle = new BccVehicle();
        // carInfo is required: getJSONObject throws JSONException when it is missing or is not an
        // object.
        JSONObject carInfo = json.getJSONObject("carInfo");
        vehicle.carInfo.carNumber = string(carInfo, "carNumber");
        vehicle.carInfo.type = string(carInfo, "type");
        // direction defaults to 0 and is narrowed from double to float.
        vehicle.carInfo.direction = (float) carInfo.optDouble("direction", 0);
        // coords are optional and stay null when absent. geoPoints are appended in array order,
        // and none are added when the key is missing.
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
        // Each timestamp's text, or null when the key is missing, is handed to
        // LibUtilities.dateFromDBDateTime.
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
        // rating, priority_order and the id fields are kept as text, not numbers.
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
        // A missing coordinate becomes 0, e.g. {"longitude":151.2} gives the point (0, 151.2)
        // rather than a null latitude.
        GeoPoint point = new GeoPoint(json.optDouble("latitude", 0), json.optDouble("longitude", 0));
        point.updatedTime = LibUtilities.dateFromDBDateTime(string(json, "updatedTime"));
        // Boxed: null when callBackInSec is absent or null, otherwise optInt's value, e.g. 30.
        point.callBackInSec = json.isNull("callBackInSec") ? null : json.optInt("callBackInSec");
        return point;
    }

    public static BccBooking deserializeBooking(JSONObject json) throws JSONException {
        BccBooking booking = new BccBooking();
        booking.bookingID = json.optLong("bookingID");
        booking.dispatchBookingID = json.optLong("dispatchBookingID");
        booking.dispatchSystemID = json.optInt("dispatchSystemID");
        booking.fleetID = json.optInt("fleetID");
        // text() keeps reqDriverNo, displayStatus and carNumber as "" rather than null when they
        // are missing.
        booking.reqDriverNo = text(json, "reqDriverNo");
        // status is required: getString throws JSONException when it is absent, and valueOf throws
        // on an unknown name.
        booking.status = DispatchStatus.valueOf(json.getString("status"));
        booking.displayStatus = text(json, "displayStatus");
        booking.carNumber = text(json, "carNumber");
        booking.carType = json.isNull("carType") ? null : CarType.valueOf(json.getString("carType"));
        booking.timeMode = json.isNull("timeMode") ? null : TimeMode.valueOf(json.getString("timeMode"));
        // pickupTime is converted only when present; otherwise the field keeps its initial value.
        if (!json.isNull("pickupTime")) {
            booking.pickupTime = LibUtilities.dateFromDBDateTime(json.getString("pickupTime"));
        }
        // deserializeV3GeoPoint returns a new object even for a missing pickupGeoPoint, with both
        // parts left null.
        booking.pickupGeoPoint = deserializeV3GeoPoint(json.optJSONObject("pickupGeoPoint"));
        // vehicleGeoPoint is null when absent; when present it must be an object, or getJSONObject
        // throws.
        booking.vehicleGeoPoint = json.isNull("vehicleGeoPoint") ? null : deserializeGeoPointNew(json.getJSONObject("vehicleGeoPoint"));
        booking.dispatchInSec = json.optLong("dispatchInSec");
        booking.delayInSec = json.optLong("delayInSec");
        // Missing location arrays give empty lists, not null.
        booking.puLocations = deserializeLocations(json.optJSONArray("puLocations"));
        booking.destLocations = deserializeLocations(json.optJSONArray("destLocations"));
        booking.contactName = string(json, "contactName");
        booking.contactPhone = string(json, "contactPhone");
        booking.paymentCardId = string(json, "paymentCardId");
        booking.driverRating = json.optInt("driverRating");
        // optInt truncates a decimal total, so 12.5 is stored as 12.
        booking.total = json.optInt("total");
        return booking;
    }

    public static BookingStatusResponse deserializeBookingStatus(JSONObject json) throws JSONException {
        BookingStatusResponse status = new BookingStatusResponse();
        status.bookingID = json.optLong("bookingID");
        status.dispatchBookingID = json.optLong("dispatchBookingID");
        status.dispatchSystemID = json.optInt("dispatchSystemID");
        status.fleetID = json.optInt("fleetID");
        status.reqdriverNumber = text(json, "reqdriverNumber");
        // As in deserializeBooking, a missing status throws JSONException and an unknown one
        // IllegalArgumentException.
        status.status = DispatchStatus.valueOf(json.getString("status"));
        status.displayStatus = text(json, "displayStatus");
        status.carNumber = text(json, "carNumber");
        status.pickupGeoPoint = deserializeV3GeoPoint(json.optJSONObject("pickupGeoPoint"));
        status.vehicleGeoPoint = json.isNull("vehicleGeoPoint") ? null : deserializeGeoPointNew(json.getJSONObject("vehicleGeoPoint"));
        status.dispatchInSec = json.optLong("dispatchInSec");
        status.delayInSec = json.optLong("delayInSec");
        return status;
    }

    public static BookingDriver deserializeBookingDriver(JSONObject json) {
        BookingDriver driver = new BookingDriver();
        // Each image field is null when its key is absent.
        driver.displayName = string(json, "displayName");
        driver.imageUrl = string(json, "imageUrl");
        driver.imageBase64String = string(json, "imageBase64String");
        return driver;
    }

    public static BccAddress deserializeAddress(JSONObject json) {
        BccAddress address = new BccAddress();
        // geoPoint is null when absent; otherwise optJSONObject supplies the object to the point
        // parser.
        address.geoPoint = json.isNull("geoPoint") ? null : deserializeGeoPointNew(json.optJSONObject("geoPoint"));
        JSONObject suburb = json.optJSONObject("suburb");
        // Suburb, place and street are built only when present as objects, and each stays null
        // otherwise.
        if (suburb != null) {
            address.suburb = new Suburb();
            // The suburb id is boxed: null when missing or null, unlike the place and street ids,
            // which default to 0.
            address.suburb.id = suburb.isNull("id") ? null : suburb.optInt("id");
            address.suburb.name = string(suburb, "name");
            address.suburb.state = string(suburb, "state");
            address.suburb.isServiceable = suburb.optBoolean("isServiceable");
        }
        JSONObject place = json.optJSONObject("place");
        if (place != null) {
            address.place = new Place();
            address.place.id = place.optLong("id");
            address.place.name = string(place, "name");
        }
        JSONObject street = json.optJSONObject("street");
        if (street != null) {
            address.street = new Street();
            address.street.id = street.optLong("id");
            address.street.name = string(street, "name");
        }
        address.number = string(json, "number");
        address.unit = string(json, "unit");
        address.name = string(json, "name");
        address.addressPointID = json.optInt("addressPointID");
        // addressDbId is boxed and stays null when absent, while addressPointID and fleetId
        // default to 0.
        address.addressDbId = json.isNull("addressDbId") ? null : json.optLong("addressDbId");
        address.fleetId = json.optInt("fleetId");
        return address;
    }

    public static AppFeature deserializeAppFeature(JSONObject json) {
        AppFeature feature = new AppFeature();
        feature.name = string(json, "name");
        return feature;
    }

    public static SubsidySchemeModel deserializeSubsidyScheme(JSONObject json) {
        SubsidySchemeModel scheme = new SubsidySchemeModel();
        scheme.schemeId = json.optInt("schemeId");
        scheme.name = string(json, "name");
        scheme.state = string(json, "state");
        // isEnabled defaults to false, so a scheme without the flag reads as disabled.
        scheme.isEnabled = json.optBoolean("isEnabled");
        return scheme;
    }

    /** The condition with the server's id, null for an id the app does not know. */
    public static Condition deserializeCondition(int id) {
        // Linear scan of the constants by their id field. For example, id 99 with no matching
        // constant returns null, which getCarConditionsBySuburb skips.
        for (Condition condition : Condition.values()) {
            if (condition.id == id) {
                return condition;
            }
        }
        return null;
    }

    private static ArrayList<BccLocation> deserializeLocations(JSONArray json) throws JSONException {
        ArrayList<BccLocation> locations = new ArrayList<>();
        // A null array gives an empty list; each element must be an object, or getJSONObject
        // throws.
        for (int i = 0; json != null && i < json.length(); i++) {
            JSONObject item = json.getJSONObject(i);
            BccLocation location = new BccLocation();
            // The nested address and point reuse deserializeAddress and deserializeGeoPointNew,
            // and each is null when its key is absent.
            location.address = item.isNull("address") ? null : deserializeAddress(item.getJSONObject("address"));
            location.geoPoint = item.isNull("geoPoint") ? null : deserializeGeoPointNew(item.getJSONObject("geoPoint"));
            location.customerName = string(item, "customerName");
            location.customerEmail = string(item, "customerEmail");
            location.customerPhone = string(item, "customerPhone");
            location.locationType = item.isNull("locationType") ? null : LocationType.valueOf(item.getString("locationType"));
            // pax defaults to 1, not 0, when the key is missing.
            location.pax = item.optInt("pax", 1);
            location.remark = string(item, "remark");
            locations.add(location);
        }
        return locations;
    }

    /** Both parts stay null when the point is missing. */
    private static V3GeoPoint deserializeV3GeoPoint(JSONObject json) {
        V3GeoPoint point = new V3GeoPoint();
        if (json != null) {
            // Boxed doubles, so a missing coordinate stays null instead of reading as 0.
            point.latitude = json.isNull("latitude") ? null : json.optDouble("latitude");
            point.longitude = json.isNull("longitude") ? null : json.optDouble("longitude");
        }
        return point;
    }

    /** The text of a key, null when it is missing or null. */
    private static String string(JSONObject json, String key) {
        // isNull is true for both a missing key and a JSON null, so either gives null. Other
        // values become text through optString, e.g. 5 gives "5".
        return json.isNull(key) ? null : json.optString(key);
    }

    /** The text of a key, "" when it is missing or null. */
    private static String text(JSONObject json, String key) {
        // Same test as string(), but the fallback is "", so these fields hold text even when the
        // key is missing.
        return json.isNull(key) ? "" : json.optString(key);
    }
}
