/*
 * Shows a rate-the-app dialog whose confirm button opens this app's Play Store listing.
 */
package com.landavo.base.v5.view.rating;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import com.landavo.base.v5.R;

/**
 * Asks a happy passenger to rate the app on Google Play.
 */
public class RatingDialog {

    /**
     * The later button has no listener, so it only closes the dialog and asks again nothing on its
     * own.
     */
    public static void rate(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.rate_app_title)
                .setMessage(R.string.rate_app_message)
                .setPositiveButton(R.string.rate_app_now, (dialog, which) -> openStorePage(activity))
                .setNegativeButton(R.string.rate_app_later, null)
                .show();
    }

    private static void openStorePage(Activity activity) {
        String packageName = activity.getPackageName();
        try {
            // The market: scheme opens the Play Store app. If no installed activity handles it,
            // ActivityNotFoundException leads to the same listing as a web page.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
