/*
 * Static helpers that collect device, app and user details, mainly so getBccApiHeader can fill an
 * API request header from shared preferences, build information and resources. The file also
 * formats days and pickup times, picks payment icons, and compares two addresses by coordinates or
 * by identifiers.
 */
package com.landavo.base.v5.global;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.landavo.api.client.BccApiClient;
import com.landavo.api.global.CardType;
import com.landavo.api.global.LibUtilities;
import com.landavo.api.global.TimeMode;
import com.landavo.api.newmodels.getaddress.BccAddress;
import com.landavo.api.ro.BccApiHeader;
import com.landavo.api.ro.BccUser;
import com.landavo.base.v5.R;
import com.landavo.base.v5.lib.DeviceUuidFactory;
import com.landavo.base.v5.lib.SharedPreferencesHelper;

import java.io.File;
import java.util.Locale;
import java.util.Objects;

public class Utilities {

    /**
     * Returns a fixed version string. The context argument is not used.
     */
    public static String getAppVersionName(Context context) {
        return "5.3.1";
    }

    public static String getApiApplicationID(Context context) {
        return context.getString(R.string.app_api_application_id);
    }

    public static String getNotificationPushID(Context context) {
        SharedPreferencesHelper sharedPreferencesHelper = new SharedPreferencesHelper(context);
        return sharedPreferencesHelper.getGcmToken();
    }

    public static String getDeviceID(Context context) {
        return new DeviceUuidFactory(context).getDeviceUuid().toString();
    }

    /**
     * The prefix check is case-sensitive. For example, manufacturer "Acme" with model "X1" gives
     * "Acme X1", while model "Acme X1" is returned unchanged.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (!model.startsWith(manufacturer)) {
            return manufacturer + " " + model;
        } else {
            return model;
        }
    }

    public static String getApiVersion(Context context) {
        return Params.API_VERSION_RELEASE;
    }

    /**
     * Integer.MIN_VALUE serves as the sentinel when the package cannot be found.
     */
    public static int getAppVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(Params.PACKAGE_NAME, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return Integer.MIN_VALUE;
    }

    public static String getCabChatFileDir(Context context) {
        File dir = new File(context.getCacheDir(), "CabChat");

        if (!dir.exists()) {
            // mkdir creates only this one directory level, and its result is ignored, so the path
            // is returned whether or not creation succeeded.
            dir.mkdir();
        }

        return dir.getAbsolutePath();
    }

    public static BccApiHeader getBccApiHeader(Context context) {
        BccApiHeader header = new BccApiHeader();

        SharedPreferencesHelper sharedPreferencesHelper = new SharedPreferencesHelper(context);
        // The user is read before the switch, but only the BCC branch dereferences it.
        BccUser user = sharedPreferencesHelper.getLoggedInUser();

        header.applicationKey = getApiApplicationID(context);

        SignInMethod signInMethod = sharedPreferencesHelper.getSignInMethod();
        // Switching on a null enum throws NullPointerException. A value with no matching case
        // leaves username and password unset.
        switch (signInMethod) {
            case BCC:
                header.username = user.username;
                header.password = user.password;
                break;
            case GOOGLE:
                header.username = SignInMethod.GOOGLE.value;
                header.password = sharedPreferencesHelper.getSignInSecretToken();
                break;
            case FACEBOOK:
                header.username = SignInMethod.FACEBOOK.value;
                header.password = sharedPreferencesHelper.getSignInSecretToken();
                break;
        }

        header.appVersion = getAppVersionName(context);
        header.deviceId = getDeviceID(context);
        header.osVersion = Build.VERSION.RELEASE + " " + getDeviceName();
        header.notificationPushId = getNotificationPushID(context);

        header.apiVersion = getApiVersion(context);

        // The state is set only when the stored suburb details and their suburb are both present.
        // Otherwise header.state keeps its default.
        BccAddress suburb = sharedPreferencesHelper.getSuburbDetails();
        if (suburb != null && suburb.suburb != null) {
            header.state = suburb.suburb.state;
        }

        return header;
    }

    /**
     * Uses 1 = Sunday through 7 = Saturday, the same numbering as Calendar.DAY_OF_WEEK. Any other
     * input returns an empty string.
     */
    public static String intToStringDay(int day) {
        String stringDay = "";
        switch(day){
            case 1: stringDay = "Sun"; break;
            case 2: stringDay = "Mon"; break;
            case 3: stringDay = "Tue"; break;
            case 4: stringDay = "Wed"; break;
            case 5: stringDay = "Thurs"; break;
            case 6: stringDay = "Fri"; break;
            case 7: stringDay = "Sat"; break;
        }
        return stringDay;
    }

    public static BccApiClient.BccApiServerOption getServerOption(Context context) {
        return Params.API_SERVER_OPTION_RELEASE;
    }

    public static String getCountryName(String countryCode) {
        // The Locale has an empty language, and the name is rendered in the default locale. For
        // example, "AU" gives "Australia" under English.
        Locale loc = new Locale ("", countryCode);
        return loc.getDisplayCountry().trim();
    }

    /**
     * Every mode except NEXT_AVAILABLE formats the stored time with "dd MMM hh:mm aa", for example
     * "05 Mar 02:30 PM". NEXT_AVAILABLE returns "ASAP".
     */
    public static String getPUDateTime(TimeMode mode, String dateTime) {
        if (mode != TimeMode.NEXT_AVAILABLE) {
            return LibUtilities.dateFormat(LibUtilities.dateFromDBDateTime(dateTime), "dd MMM hh:mm aa");
        }
        return "ASAP";
    }

    public static int getCardResourceIdByCardType(CardType type){
        int resourceId;
        switch (type){
            case CABCHARGE:
                resourceId = R.drawable.icon_payment_cabcharge_blue;
                break;
            case AMEX:
                resourceId = R.drawable.icon_payment_amex;
                break;
            case MASTERCARD:
                resourceId = R.drawable.icon_payment_mastercard;
                break;
            case VISA:
                resourceId = R.drawable.icon_payment_visa;
                break;
            case UNION_PAY:
                resourceId = R.drawable.icon_payment_unionpay;
                break;
            case GPAY:
                resourceId = R.drawable.icon_payment_gpay;
                break;
            case APPLEPAY:
                resourceId = R.drawable.icon_payment_applepay;
                break;
            case CASH:
                resourceId = R.drawable.icon_payment_cash;
                break;
            default:
                resourceId = R.drawable.icon_payment_card_default;
        }
        return resourceId;
    }

    /**
     * The checks run in order: a null address or null geoPoint returns false; otherwise equal
     * coordinates after rounding return true, then a shared non-zero place id, then matching
     * suburb id, street id, number and unit, with number and unit compared ignoring case. Place,
     * suburb, street, number and unit are dereferenced without null checks once the coordinates
     * differ.
     */
    public static boolean isSameAddress(BccAddress address, BccAddress newAddress) {
        boolean isSame = false;

        if (address == null || newAddress == null) {
            isSame = false;
        } else if (address.geoPoint == null || newAddress.geoPoint == null) {
            isSame = false;
        } else {
            if (roundTo5Decimals(address.geoPoint.latitude) == roundTo5Decimals(newAddress.geoPoint.latitude) &&
                    roundTo5Decimals(address.geoPoint.longitude) == roundTo5Decimals(newAddress.geoPoint.longitude)) {
                isSame = true;
            } else if (Objects.equals(address.place.id, newAddress.place.id) && address.place.id != 0) {
                isSame = true;
            } else if (Objects.equals(address.suburb.id, newAddress.suburb.id) && address.street.id == newAddress.street.id &&
                    address.number.equalsIgnoreCase(newAddress.number) && address.unit.equalsIgnoreCase(newAddress.unit)) {
                isSame = true;
            }
        }
        return isSame;
    }

    /**
     * Rounds to five decimal places. For example, 144.959884 × 100000 = 14495988.4, which rounds
     * to 14495988 and divides back to 144.95988.
     */
    public static double roundTo5Decimals(double value) {
        return Math.round(value * 100000) / 100000.0;
    }

}
