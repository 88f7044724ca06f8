package com.landavo.base.v5.activity.core;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.landavo.api.global.LibUtilities;
import com.landavo.api.ro.BccUserV2;
import com.landavo.base.v5.R;
import com.landavo.base.v5.StatusBarRemover;
import com.landavo.base.v5.activity.booking.homescreen.CenteredHomeScreen;
import com.landavo.base.v5.activity.user.VerifyMobileNoActivity;
import com.landavo.base.v5.activity.user.signup.CreateProfile;
import com.landavo.base.v5.asyctask.AsyncTaskCallback;
import com.landavo.base.v5.base.CabsBaseActivity;
import com.landavo.base.v5.global.AsyncTaskType;
import com.landavo.base.v5.global.BundleKey;
import com.landavo.base.v5.lib.LocationStrategy.LocationServiceBrokerCallback;
import com.landavo.base.v5.lib.LocationStrategy.LocationServiceErrorType;

/**
 * Base of the app's screens: full screen unless a screen keeps its status bar, the last task error,
 * the location permission and the hand-off to the home screen.
 */
public class CabsAppCompatActivity extends CabsBaseActivity implements AsyncTaskCallback, LocationServiceBrokerCallback {

    public static final int LOCATION_PERMISSION_REQUEST = 113;

    public boolean screenLogged;
    /** Set before super.onCreate to keep the status bar. */
    protected boolean shouldStatusBarRemoved = true;
    /** The last error a task reported. */
    protected StringBuilder errorStringBuilder = new StringBuilder();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (shouldStatusBarRemoved) {
            StatusBarRemover.remove(this);
        }
    }

    @Override
    public void setErrorMsg(String message) {
        errorStringBuilder.setLength(0);
        if (message != null) {
            errorStringBuilder.append(message);
        }
    }

    @Override
    public void handleCallback(Object result, AsyncTaskType type, boolean hasError) {
    }

    public static boolean checkLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    protected void requestLocationPermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_REQUEST);
    }

    protected void locationPermissionAlreadyGranted() {
    }

    public void locationPermissionComplete(boolean granted) {
    }

    protected void showPermissionDeniedMessage() {
        popupDialogManager.showErrorMessage(DIALOG_TITLE_ERROR, getString(R.string.error_location_permission_denied), null);
    }

    protected void showPermissionDeniedMessageWithOnlyButton() {
        popupDialogManager.showErrorMessage(DIALOG_TITLE_ERROR, getString(R.string.error_location_permission_denied), stopActivityListener);
    }

    @Override
    public void onLocationUpdate(Location location) {
    }

    @Override
    public void onError(LocationServiceErrorType type, String message) {
    }

    /**
     * Takes a signed-in user to where they go next: an unverified phone number to its
     * verification, a missing name to the profile, everyone else to the home screen.
     */
    protected void showHomeScreen() {
        BccUserV2 user = sharedPreferencesHelper.getLoggedInUserV2();
        Intent intent;
        if (!user.isContactPhoneVerified) {
            intent = new Intent(this, VerifyMobileNoActivity.class);
            intent.putExtra(BundleKey.USER.key, user);
            intent.putExtra(BundleKey.USER_NOT_VERIFIED.key, true);
        } else if (LibUtilities.stringIsNullOrEmptyOrBlank(user.firstName)) {
            intent = new Intent(this, CreateProfile.class);
            intent.putExtra(BundleKey.UPDATE_CONTACT_NAME.key, true);
        } else {
            intent = new Intent(this, CenteredHomeScreen.class);
        }
        startActivity(intent);
    }

    /** Called when the signed-in user or their booking changed: screens with a side menu refresh it. */
    protected void updateScreenWidget() {
    }
}
