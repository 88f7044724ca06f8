/*
 * Holds application-wide constants: logging and storage names, a default map position, timeouts,
 * passenger-count strings, and the release API server and version. The two non-final fields start
 * as null, and in the shown code getServerOption and getApiVersion return the release constants
 * instead of reading them.
 */
package com.landavo.base.v5.global;

import android.os.Environment;

import com.landavo.api.client.BccApiClient;
import com.landavo.base.v5.BuildConfig;
import com.google.android.gms.maps.model.LatLng;

public class Params {
    public static final String LOG_TAG = "com.landavo.tag";
    public static final String LOCAL_FOLDER = "com.regenttaxis.goldcoastcabs";

    public static final boolean TEST = false;

    /**
     * Resolved once at class initialisation from the package that contains the generated
     * BuildConfig class.
     */
    public static final String PACKAGE_NAME = BuildConfig.class.getPackage().getName();
    /**
     * The path is built once, when the class loads, from the public Pictures directory. It is not
     * recomputed if storage changes later.
     */
    public static final String USER_AVATAR_PATH = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/useravatar.jpg";

    public static final LatLng MELBOURNE = new LatLng(-37.81522, 144.95988);
    /**
     * Both timeouts are in milliseconds: 10 * 1000 = 10000 ms, and 30 * 1000 = 30000 ms.
     */
    public static final long TIMEOUT_SHORT = 10 * 1000;
    public static final long TIMEOUT_LONG = 30 * 1000;

    public static final String PAX_NUM_ONE = "1";
    public static final String PAX_NUM_TWO = "2";
    public static final String PAX_NUM_THREE = "3";
    public static final String PAX_NUM_FOUR = "4";
    public static final String PAX_NUM_FIVE = "5";
    public static final String PAX_NUM_SIX = "6";
    public static final String PAX_NUM_SEVEN = "7";
    public static final String PAX_NUM_EIGHT = "8";
    public static final String PAX_NUM_NINE = "9";
    public static final String PAX_NUM_TEN = "10";
    public static final String PAX_NUM_ELEVEN = "11";

    public static final String RESOURCE_BASE_URI = "android.resource://com.regenttaxis.goldcoastcabs/";
    public static final BccApiClient.BccApiServerOption API_SERVER_OPTION_RELEASE = BccApiClient.BccApiServerOption.PRODUCTION1;
    /**
     * This field is mutable and starts as null, so code that reads it must not assume it has been
     * set.
     */
    public static BccApiClient.BccApiServerOption API_SERVER_OPTION = null;
    public static final String API_VERSION_RELEASE = "1";
    public static String API_VERSION = null;

    public static final String DEFAULT_APP_VERSION = "Unknown";
}
