/*
 * Keeps menu navigation state in static fields shared by every screen, so a home screen started
 * from the menu can read what the menu chose. fromMenu and fromBookAgain are set when a menu item
 * starts the home screen, and the matching getter clears the flag as it hands over the stored
 * pickup or completed trip. syncBookAgainSummary fetches the booking history and then the detail
 * of the first completed trip, both through one callback. The side menu is a dialog whose shown
 * items are mapped back to their index in the full list, so onSideMenuItem keeps fixed numbers
 * even when Google Pay is hidden.
 */
package com.landavo.base.v5.activity.core;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.PaymentDataRequest;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.android.gms.wallet.Wallet;
import com.landavo.api.global.DispatchStatus;
import com.landavo.api.global.LibUtilities;
import com.landavo.api.newmodels.getaddress.BccAddress;
import com.landavo.api.ro.BccBooking;
import com.landavo.api.ro.BccBookingSummary;
import com.landavo.base.v5.R;
import com.landavo.base.v5.activity.booking.homescreen.CenteredHomeScreen;
import com.landavo.base.v5.activity.legal.LegalActivity;
import com.landavo.base.v5.activity.payment.SetupGPayDefault;
import com.landavo.base.v5.activity.payment.cardlist.PaymentCardListActivity;
import com.landavo.base.v5.activity.user.Splash;
import com.landavo.base.v5.activity.user.update.MyDetailsActivity;
import com.landavo.base.v5.analytics.AppEventLogger;
import com.landavo.base.v5.asyctask.AsyncTaskCallback;
import com.landavo.base.v5.asyctask.CancelBookingTask;
import com.landavo.base.v5.asyctask.GetBookingDetailTask;
import com.landavo.base.v5.asyctask.GetBookingHistorySummaryTask;
import com.landavo.base.v5.chastel.ChastelPopup;
import com.landavo.base.v5.chastel.preferredDrivers.EditDriver;
import com.landavo.base.v5.global.AsyncTaskType;
import com.landavo.base.v5.global.BundleKey;
import com.landavo.base.v5.global.GPayConstants;
import com.landavo.base.v5.global.RequestCodes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Base of the booking screens: the side menu opened from the toolbar (book from the current
 * pickup, book the last completed trip again, cards, preferred drivers, what's new, legal, my
 * details, Google Pay, sign out), phone calls, cancelling a booking and paying with Google Pay.
 */
public class BaseDrawerAppCompatActivity extends CabsAppCompatActivity {

    /**
     * Index of the Google Pay entry in side_menu_items; both the removal in showSideMenu and the
     * switch case rely on it.
     */
    private static final int SIDE_MENU_GOOGLE_PAY = 7;

    /**
     * These fields are static, so they are shared across all screens and last as long as the
     * process.
     */
    private static boolean fromMenu;
    private static boolean fromBookAgain;
    private static boolean whereIsMyCabScreen;
    private static BccAddress menuBookingAddress;
    private static LatLng menuLatLng;
    private static BccBooking completedBookingSummaryItem;
    /**
     * True until a sync starts; an error sets it back to true, so isCallSync shows that the lookup
     * can be tried again.
     */
    private static boolean callSync = true;

    protected Toolbar toolbar;
    protected boolean resetCarSelection;
    private boolean sideMenuEnabled = true;

    public static boolean isFromMenu() {
        return fromMenu;
    }

    public static boolean isFromBookAgain() {
        return fromBookAgain;
    }

    public static void setFromBookAgain(boolean fromBookAgain) {
        BaseDrawerAppCompatActivity.fromBookAgain = fromBookAgain;
    }

    public static void setMenuBookingAddress(BccAddress address) {
        menuBookingAddress = address;
    }

    /** Whether the booking being tracked is on screen; the menu then books from the home screen. */
    public static void setWhereIsMyCabScreen(boolean onScreen) {
        whereIsMyCabScreen = onScreen;
    }

    public void setMenuLatLng(LatLng latLng) {
        menuLatLng = latLng;
    }

    /** The pickup to book from when the menu's "Book a taxi" brought the user here. */
    public BccAddress getMenuPickUpAddress() {
        // Reading clears the flag, so the pickup is taken once per menu trip; the address itself
        // stays stored.
        fromMenu = false;
        return menuBookingAddress;
    }

    /** The last completed trip, for "Book again". */
    public BccBooking getCompletedBookingSummaryItem() {
        // As with the pickup, reading clears fromBookAgain but keeps the stored trip.
        fromBookAgain = false;
        return completedBookingSummaryItem;
    }

    public boolean isCallSync() {
        return callSync;
    }

    /** Looks up the last completed trip of the signed-in user. */
    public void syncBookAgainSummary() {
        // Cleared before the task starts, so callers checking isCallSync skip a second sync while
        // one is in flight.
        callSync = false;
        new GetBookingHistorySummaryTask(this, bookAgainCallback).execute(false);
    }

    private final AsyncTaskCallback bookAgainCallback = new AsyncTaskCallback() {
        @Override
        public void handleCallback(Object result, AsyncTaskType type, boolean hasError) {
            if (hasError) {
                callSync = true;
            } else if (type == AsyncTaskType.GET_BOOKING_HISTORY) {
                // The first COMPLETED entry in list order wins. If none is found, nothing is
                // stored and callSync stays false.
                for (BccBookingSummary summary : (ArrayList<BccBookingSummary>) result) {
                    if (summary.status == DispatchStatus.COMPLETED) {
                        // This callback is passed to the detail task, so the detail comes back
                        // here as GET_BOOKING_DETAIL.
                        new GetBookingDetailTask(BaseDrawerAppCompatActivity.this, this).execute(summary.bookingID);
                        return;
                    }
                }
            } else if (type == AsyncTaskType.GET_BOOKING_DETAIL) {
                completedBookingSummaryItem = (BccBooking) result;
            }
        }

        @Override
        public void setErrorMsg(String message) {
        }
    };

    /** The toolbar's navigation button opens the side menu while it is enabled. */
    public void enableSideMenu(boolean enabled) {
        // The flag is also checked in showSideMenu, so disabling takes effect even before a
        // toolbar exists.
        sideMenuEnabled = enabled;
        if (toolbar != null) {
            toolbar.setNavigationIcon(enabled ? getDrawable(R.drawable.ic_menu) : null);
            toolbar.setNavigationOnClickListener(enabled ? v -> showSideMenu() : null);
        }
    }

    protected void showSideMenu() {
        if (!sideMenuEnabled) {
            return;
        }
        String name = sharedPreferencesHelper.getLoggedInUserV2().firstName;
        List<String> items = Arrays.asList(getResources().getStringArray(R.array.side_menu_items));
        // Arrays.asList returns a fixed-size list, so removals happen on a copy, and items keeps
        // the full order for the index lookup.
        List<String> shown = new ArrayList<>(items);
        // Google Pay is offered only when it is available, as PaymentChoice shows its button.
        if (!GPayConstants.isGPayAvailable(this)) {
            // Removes by index. Example: with Google Pay hidden, the sign-out label moves to shown
            // position 7, and its indexOf in items gives 8, which reaches the default case. Labels
            // must all differ for this lookup to work.
            shown.remove(SIDE_MENU_GOOGLE_PAY);
        }
        new AlertDialog.Builder(this)
                .setTitle(LibUtilities.stringIsNullOrEmptyOrBlank(name) ? getString(R.string.app_name) : name)
                .setItems(shown.toArray(new String[0]), (dialog, which) -> onSideMenuItem(dialog, items.indexOf(shown.get(which))))
                .show();
    }

    private void onSideMenuItem(DialogInterface dialog, int which) {
        switch (which) {
            case 0:
                // fromMenu is set only when a pickup has been stored.
                fromMenu = menuBookingAddress != null;
                // CLEAR_TOP with SINGLE_TOP reuses an existing home screen and finishes the
                // screens above it, delivering the intent to that screen rather than creating a
                // new one.
                startActivity(new Intent(this, CenteredHomeScreen.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                break;
            case 1:
                // The trip is known only after syncBookAgainSummary has succeeded.
                if (completedBookingSummaryItem == null) {
                    popupDialogManager.showErrorMessage(DIALOG_TITLE_ERROR, getString(R.string.error_no_completed_booking), null);
                } else {
                    fromBookAgain = true;
                    startActivity(new Intent(this, CenteredHomeScreen.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                }
                break;
            case 2:
                startActivity(new Intent(this, PaymentCardListActivity.class).putExtra(BundleKey.MY_CARDS.key, true));
                break;
            case 3:
                startActivity(new Intent(this, EditDriver.class));
                break;
            case 4:
                startActivity(new Intent(this, ChastelPopup.class));
                break;
            case 5:
                startActivity(new Intent(this, LegalActivity.class));
                break;
            case 6:
                startActivity(new Intent(this, MyDetailsActivity.class));
                break;
            case SIDE_MENU_GOOGLE_PAY:
                startActivity(new Intent(this, SetupGPayDefault.class));
                break;
            // Every index past Google Pay signs the user out.
            default:
                sharedPreferencesHelper.deactivateLoggedInUser();
                // NEW_TASK with CLEAR_TASK empties the back stack, so Back cannot return to a
                // signed-in screen.
                startActivity(new Intent(this, Splash.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                finish();
        }
    }

    @Override
    protected void updateScreenWidget() {
        if (toolbar != null) {
            String name = sharedPreferencesHelper.getLoggedInUserV2().firstName;
            // The subtitle shows the first name and is cleared when the name is blank;
            // hideBusyDots relies on this to undo the busy message.
            toolbar.setSubtitle(LibUtilities.stringIsNullOrEmptyOrBlank(name) ? null : name);
        }
    }

    /** Play services are stood in for in this build, so they are always there (1). */
    protected int checkGooglePlayServices() {
        return 1;
    }

    /**
     * Empty hooks that subclasses override for map movement.
     */
    protected void mapMoving() {
    }

    protected void mapSettled() {
    }

    public void showBusyDots(String message) {
        showDialog();
        if (toolbar != null) {
            toolbar.setSubtitle(message);
        }
    }

    public void hideBusyDots() {
        hideDialog();
        updateScreenWidget();
    }

    public void callDriver(String phone) {
        // ACTION_DIAL opens the dialer with the number filled in but does not place the call.
        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
    }

    /** Calls the taxi network. */
    public void callNSP() {
        callDriver(getString(R.string.nsp_phone_number));
    }

    public void setStatusAndLogger(DispatchStatus status, AppEventLogger eventLogger) {
        // Records the booking status under kBookingStatus for the call-driver event, then logs
        // that event with its collected parameters.
        eventLogger.setValue(String.valueOf(status), AppEventLogger.kBookingStatus, AppEventLogger.kEventCallDriver);
        AppEventLogger.logEventWithName(AppEventLogger.kEventCallDriver, eventLogger.logParameters(AppEventLogger.kEventCallDriver));
    }

    /** Cancels the booking; the result comes to handleCallback as CANCEL_BOOKING. */
    public void cancelBooking(long bookingId, boolean isFromLiveTracking) {
        // The activity serves as both the context and the callback for the task.
        new CancelBookingTask(this, this).execute(bookingId);
    }

    /** Opens the Google Pay sheet; the result comes to onActivityResult as GOOGLE_PAY_REQUEST. */
    public void requestGPayPayment() {
        PaymentsClient paymentsClient = Wallet.getPaymentsClient(this,
                new Wallet.WalletOptions.Builder().setEnvironment(GPayConstants.GPAY_ENVIRONMENT).build());
        // The request JSON comes from a string resource with the client key filled in.
        PaymentDataRequest request = PaymentDataRequest.fromJson(getString(R.string.gpay_payment_data_request,
                GPayConstants.BRAINTREE_CLIENT_KEY));
        AutoResolveHelper.resolveTask(paymentsClient.loadPaymentData(request), this, RequestCodes.GOOGLE_PAY_REQUEST.value);
    }
}
