package com.landavo.base.v5.global;

import android.content.Context;
import android.content.pm.PackageManager;

import com.landavo.api.client.BccApiClient;
import com.google.android.gms.wallet.WalletConstants;

public class GPayConstants {

    public static final String BRAINTREE_CLIENT_KEY = "YOUR_BRAINTREE_TOKENIZATION_KEY";
    public static final String BRAINTREE_MERCHANT_ID = "YOUR_BRAINTREE_MERCHANT_ID";

    // Change this to establish connection to production or sandbox Google Pay environments
    public static final int GPAY_ENVIRONMENT = WalletConstants.ENVIRONMENT_PRODUCTION;

    /**
     * Resolved once when this class loads, so it never follows a server option chosen at runtime.
     */
    public static final String MPS_URL = BccApiClient.BccApiServerOption.MPS_PROD.url;

    /**
     * Returns true only when the package lookup succeeds. Exceptions other than
     * NameNotFoundException propagate to the caller.
     */
    public static boolean isGPayAvailable(Context context) {
        // use package manager to verify that the GPay app has been installed
        PackageManager pm = context.getPackageManager();
        boolean isGPayInstalled = false;
        try {
            // Only whether the lookup throws matters; the returned PackageInfo is discarded.
            pm.getPackageInfo("com.google.android.apps.walletnfcrel", PackageManager.GET_ACTIVITIES);
            isGPayInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            isGPayInstalled = false;
        }
        return isGPayInstalled;
    }
}
