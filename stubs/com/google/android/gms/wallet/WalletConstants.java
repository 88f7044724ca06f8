// Stand-in for Google Play services wallet's WalletConstants: the Google Pay environment names.
package com.google.android.gms.wallet;

public final class WalletConstants {

    public static final int ENVIRONMENT_PRODUCTION = 1;

    private WalletConstants() {
    }
}
