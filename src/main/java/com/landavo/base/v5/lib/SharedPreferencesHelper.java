/*
 * Settings and the signed-in user live in one private preferences file, opened once per helper.
 * Objects and lists go through Gson and the private get and put helpers, while plain values are
 * stored directly. Every write uses apply, so the in-memory copy changes at once and the disk
 * write happens in the background. When a key is absent, getters fall back to fixed defaults
 * (false, -1, empty string, null or a fresh object), and these defaults are never written back.
 */
package com.landavo.base.v5.lib;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.landavo.api.global.CarType;
import com.landavo.api.newmodels.getaddress.BccAddress;
import com.landavo.api.ro.BccUser;
import com.landavo.api.ro.BccUserV2;
import com.landavo.api.ro.taxisubsidy.SubsidySchemeDataBinder;
import com.landavo.base.v5.common.NotificationSetting;
import com.landavo.base.v5.global.SignInMethod;

import java.util.ArrayList;

/**
 * The app's stored settings and the signed-in user, in one preferences file. Objects are kept as
 * JSON.
 */
public class SharedPreferencesHelper {

    /**
     * Renaming the file or any key below makes earlier saved values unreachable, so reads fall
     * back to their defaults.
     */
    private static final String PREFS_FILE = "landavo_prefs";
    private static final String LOGGED_IN_USER = "loggedInUserV2";
    private static final String SIGN_IN_METHOD = "signInMethod";
    private static final String SIGN_IN_SECRET_TOKEN = "signInSecretToken";
    private static final String GCM_TOKEN = "gcmToken";
    private static final String NOTIFICATION_SETTING = "notificationSetting";
    private static final String SUBURB_DETAILS = "suburbDetails";
    private static final String CURRENT_LOCATION_ADDRESS = "currentLocationAddress";
    private static final String DISPATCH_STATUS = "dispatchStatus";
    private static final String ACCEPTED_STATUS = "acceptedStatus";
    private static final String GPAY_DEFAULT = "gPayDefault";
    private static final String SHOW_UPDATE_CARD_TO_AUTO = "showUpdateCardToAuto";
    private static final String RATED_BOOKING_ID = "ratedBookingId";
    private static final String IGNORED_NO_JOB_BOOKING_ID = "ignoredNoJobBookingId";
    private static final String IGNORED_CANCELLED_BOOKING_ID = "ignoredCancelledBookingId";
    private static final String SILVER_SERVICEABLE = "silverServiceable";
    private static final String CAR_TYPE = "carType";
    private static final String ACCC_VOUCHER_STATES = "acccVoucherStates";
    private static final String BASE_URL = "baseUrl";
    private static final String SATSS_ASKED = "satssAsked";
    private static final String SATSS_USER = "satssUser";
    private static final String DEFAULT_DRIVER = "defaultDriver";
    private static final String PAYMENT_PASSCODE = "paymentPasscode";

    private final SharedPreferences prefs;
    /**
     * One Gson instance serves every JSON read and write of this helper.
     */
    private final Gson gson = new Gson();

    public SharedPreferencesHelper(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app.
        prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    }

    /** Never null: a new, empty user when nobody is signed in. */
    public BccUserV2 getLoggedInUserV2() {
        BccUserV2 user = get(LOGGED_IN_USER, BccUserV2.class);
        // The empty user is built on each call and is not saved, so changing it has no effect
        // until it is passed to setLoggedInUserV2.
        return user != null ? user : new BccUserV2();
    }

    public void setLoggedInUserV2(BccUserV2 user) {
        // Passing null removes the key, because put then stores null, so later reads give an empty
        // user.
        put(LOGGED_IN_USER, user);
    }

    /** The signed-in user as the server's credentials see it. */
    public BccUser getLoggedInUser() {
        BccUserV2 userV2 = getLoggedInUserV2();
        BccUser user = new BccUser();
        user.username = userV2.contactEmail;
        user.password = userV2.password;
        // Null name parts become empty and the joined result is trimmed. For example, first "Ann"
        // and last null give "Ann " and then "Ann", and both null give "".
        user.contactName = ((userV2.firstName == null ? "" : userV2.firstName) + " " + (userV2.lastName == null ? "" : userV2.lastName)).trim();
        user.contactPhone = userV2.contactPhone;
        return user;
    }

    public void deactivateLoggedInUser() {
        // One edit removes the user, the sign-in method and the secret token together. Other keys,
        // such as the GCM token or car type, stay.
        prefs.edit().remove(LOGGED_IN_USER).remove(SIGN_IN_METHOD).remove(SIGN_IN_SECRET_TOKEN).apply();
    }

    public SignInMethod getSignInMethod() {
        // Unset means BCC. valueOf throws IllegalArgumentException if the stored name is no longer
        // a constant of SignInMethod.
        return SignInMethod.valueOf(prefs.getString(SIGN_IN_METHOD, SignInMethod.BCC.name()));
    }

    public void setSignInMethod(SignInMethod method) {
        // Stores the constant's name for getSignInMethod to parse. A null method throws
        // NullPointerException.
        prefs.edit().putString(SIGN_IN_METHOD, method.name()).apply();
    }

    public String getSignInSecretToken() {
        return prefs.getString(SIGN_IN_SECRET_TOKEN, "");
    }

    public void setSignInSecretToken(String token) {
        prefs.edit().putString(SIGN_IN_SECRET_TOKEN, token).apply();
    }

    public String getGcmToken() {
        return prefs.getString(GCM_TOKEN, "");
    }

    public void setGcmToken(String token) {
        prefs.edit().putString(GCM_TOKEN, token).apply();
    }

    /** Never null: all codes zero until set. */
    public NotificationSetting getNotificationSetting() {
        NotificationSetting setting = get(NOTIFICATION_SETTING, NotificationSetting.class);
        // The five-zero default is not saved.
        return setting != null ? setting : new NotificationSetting(0, 0, 0, 0, 0);
    }

    public void setNotificationSetting(NotificationSetting setting) {
        put(NOTIFICATION_SETTING, setting);
    }

    public BccAddress getSuburbDetails() {
        // Null until a suburb has been stored.
        return get(SUBURB_DETAILS, BccAddress.class);
    }

    public void setSuburbDetails(BccAddress address) {
        put(SUBURB_DETAILS, address);
    }

    public BccAddress getCurrentLocationAddress() {
        return get(CURRENT_LOCATION_ADDRESS, BccAddress.class);
    }

    public void setCurrentLocationAddress(BccAddress address) {
        put(CURRENT_LOCATION_ADDRESS, address);
    }

    public boolean getDispatchStatus() {
        return prefs.getBoolean(DISPATCH_STATUS, false);
    }

    public void setDispatchStatus(boolean status) {
        prefs.edit().putBoolean(DISPATCH_STATUS, status).apply();
    }

    public boolean getAcceptedStatus() {
        return prefs.getBoolean(ACCEPTED_STATUS, false);
    }

    public void setAcceptedStatus(boolean status) {
        prefs.edit().putBoolean(ACCEPTED_STATUS, status).apply();
    }

    public boolean isGPayDefault() {
        return prefs.getBoolean(GPAY_DEFAULT, false);
    }

    public void setPropertyGPayDefault(boolean isDefault) {
        prefs.edit().putBoolean(GPAY_DEFAULT, isDefault).apply();
    }

    public void setPropertyShowUpdateCardToAuto(boolean show) {
        prefs.edit().putBoolean(SHOW_UPDATE_CARD_TO_AUTO, show).apply();
    }

    /** -1 when no booking has been rated. */
    public long getRatedBookingId() {
        // The same -1 default is used by the two ignored-booking getters below, so callers can
        // compare against -1 for "none".
        return prefs.getLong(RATED_BOOKING_ID, -1);
    }

    public void setRatedBookingId(long bookingId) {
        prefs.edit().putLong(RATED_BOOKING_ID, bookingId).apply();
    }

    public long getIgnoredNoJobBookingId() {
        return prefs.getLong(IGNORED_NO_JOB_BOOKING_ID, -1);
    }

    public void setIgnoredNoJobBookingId(long bookingId) {
        prefs.edit().putLong(IGNORED_NO_JOB_BOOKING_ID, bookingId).apply();
    }

    public long getIgnoredCancelledBookingId() {
        return prefs.getLong(IGNORED_CANCELLED_BOOKING_ID, -1);
    }

    public void setIgnoredCancelledBookingId(long bookingId) {
        prefs.edit().putLong(IGNORED_CANCELLED_BOOKING_ID, bookingId).apply();
    }

    public boolean getIsSilverServiceable() {
        return prefs.getBoolean(SILVER_SERVICEABLE, false);
    }

    public void setIsSilverServiceable(boolean serviceable) {
        prefs.edit().putBoolean(SILVER_SERVICEABLE, serviceable).apply();
    }

    /** Null when no car type is chosen. */
    public CarType getCarType() {
        String carType = prefs.getString(CAR_TYPE, null);
        // valueOf throws IllegalArgumentException if the stored name matches no CarType constant.
        return carType == null ? null : CarType.valueOf(carType);
    }

    public void setCarType(CarType carType) {
        // A null carType throws NullPointerException; use clearCarTypePref to unset instead.
        prefs.edit().putString(CAR_TYPE, carType.name()).apply();
    }

    public void clearCarTypePref() {
        prefs.edit().remove(CAR_TYPE).apply();
    }

    public ArrayList<SubsidySchemeDataBinder> getACCCVoucherStateList() {
        String json = prefs.getString(ACCC_VOUCHER_STATES, null);
        // The TypeToken keeps the element type, so Gson builds SubsidySchemeDataBinder objects
        // rather than generic maps. Returns null when no list was ever stored.
        return json == null ? null
                : gson.<ArrayList<SubsidySchemeDataBinder>>fromJson(json, new TypeToken<ArrayList<SubsidySchemeDataBinder>>() {}.getType());
    }

    public void setACCCVoucherStateList(ArrayList<SubsidySchemeDataBinder> list) {
        put(ACCC_VOUCHER_STATES, list);
    }

    public String getBaseUrl() {
        // Empty string when no base URL has been saved.
        return prefs.getString(BASE_URL, "");
    }

    public void setBaseUrl(String url) {
        prefs.edit().putString(BASE_URL, url).apply();
    }

    public boolean isSATSSAsked() {
        return prefs.getBoolean(SATSS_ASKED, false);
    }

    public void setSATSSAsked(boolean asked) {
        prefs.edit().putBoolean(SATSS_ASKED, asked).apply();
    }

    public boolean isSATSSUser() {
        return prefs.getBoolean(SATSS_USER, false);
    }

    public void setSATSSUser(boolean user) {
        prefs.edit().putBoolean(SATSS_USER, user).apply();
    }

    public boolean isDefaultDriver() {
        return prefs.getBoolean(DEFAULT_DRIVER, false);
    }

    public void setDefaultDriver(boolean isDefault) {
        prefs.edit().putBoolean(DEFAULT_DRIVER, isDefault).apply();
    }

    public void setPaymentPasscode(String passcode) {
        prefs.edit().putString(PAYMENT_PASSCODE, passcode).apply();
    }

    private <T> T get(String key, Class<T> type) {
        // A missing key gives null instead of a parse attempt.
        String json = prefs.getString(key, null);
        // Gson throws JsonSyntaxException if the stored text does not fit the requested class.
        return json == null ? null : gson.fromJson(json, type);
    }

    private void put(String key, Object value) {
        // Storing null through putString removes the key, so null setters clear the value instead
        // of saving the text "null".
        prefs.edit().putString(key, value == null ? null : gson.toJson(value)).apply();
    }
}
