/*
 * Runs the splash activity through its start-up paths: stored credentials signing in, an active
 * booking, the default card, a store-version offer, location permission and fixes, no
 * connectivity, and the login panel shown when no stored sign-in applies. start builds the
 * activity and idles, allowLocation prepares GPS with or without a fix, and handOff fakes the
 * elapsed splash time so the activity moves to its next screen and finishes. Tests arrange backend
 * bookings, cards and account fields before start, then check dialogs, prefs, the static
 * Splash.selectedCard and the intents the splash starts.
 */
package com.landavo.base.v5.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.landavo.api.client.BccApiClient;
import com.landavo.base.v5.R;
import com.landavo.base.v5.activity.illustration.IllustrationCategory;
import com.landavo.base.v5.activity.user.Splash;
import com.landavo.base.v5.global.BundleKey;
import com.landavo.base.v5.global.RequestCodes;
import com.landavo.base.v5.global.SignInMethod;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

/**
 * The app's start: version check, sign-in with the stored credentials, the active booking, cards,
 * location, and the hand-off to the home screen or the login panel.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashTest extends UserScreensBase {

    private Splash start(Intent intent) {
        // setup() runs create, start and resume. idle() then lets the requests and callbacks
        // posted during them finish before the activity is returned.
        ActivityController<Splash> controller = Robolectric.buildActivity(Splash.class, intent).setup();
        idle();
        return controller.get();
    }

    private void allowLocation(boolean withFix) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // withFix only switches the GPS provider. The network provider is always off, so GPS is
        // the sole source of a fix.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, withFix);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-37.8035);
        fix.setLongitude(144.9660);
        // The fix carries the current time, so it is fresh when it is read. Its latitude is the
        // one the reverse-geocode intent is checked against.
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /** Runs the watchdog as if the splash had been up for 11 s; it finishes itself 1 s later on a timer. */
    private Intent handOff(Splash splash) throws InterruptedException {
        // Backdating the private splashStartTime by 11000 ms makes any elapsed-time check see 11 s
        // with no waiting, and 3 s of looper time lets that check run.
        ReflectionHelpers.setField(splash, "splashStartTime", System.currentTimeMillis() - 11000);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        idle();
        Intent home = started(splash);
        // The finish needs real time, so the loop sleeps 100 ms and idles up to 50 times, about 5
        // s at most, before asserting.
        for (int i = 0; i < 50 && !splash.isFinishing(); i++) {
            Thread.sleep(100);
            idle();
        }
        assertTrue(splash.isFinishing());
        System.gc();
        return home;
    }

    private static boolean showing(View view) {
        // Only VISIBLE counts; INVISIBLE and GONE both give false.
        return view.getVisibility() == View.VISIBLE;
    }

    @Test
    public void aStoredUserWithAnActiveBookingIsTakenHomeOnThatBooking() throws Exception {
        signIn("ann@example.com", "secret1");
        // Of the two cards, only the first is passed true, and it is the one expected as
        // Splash.selectedCard, not expired.
        String card = backend.addCard(account, "VISA", "4111111111111111", "Personal", "12/49", true);
        backend.addCard(account, "AMEX", "378282246310005", "Work", "01/48", false);
        backend.addBooking(account, "COMPLETED", null);
        long booking = backend.addBooking(account, "ACCEPTED", null);

        Splash splash = start(new Intent(app, Splash.class));
        // The first dialog shown is the install popup. Its button must start a view of the store
        // page and dismiss the popup.
        Dialog popup = ShadowDialog.getShownDialogs().get(0);
        assertTrue(popup.isShowing());
        popup.findViewById(R.id.activity_gold_coast_install_button).performClick();
        assertEquals("http://play.google.com/store/apps/details?id=com.cabs", started(splash).getDataString());
        assertFalse(popup.isShowing());

        // Start-up is also expected to store the notification setting and the signed-in user, and
        // to keep the login panel hidden.
        assertEquals(100, prefs.getNotificationSetting().notificationSwitch);
        assertEquals(account.userId, prefs.getLoggedInUserV2().userId);
        assertEquals(card, Splash.selectedCard.cardId);
        assertFalse(Splash.selectedCard.isExpired);
        assertFalse(showing(splash.findViewById(R.id.splash_login_panel)));

        // Of the two bookings, only the accepted one's id must reach home as bookingID, and
        // comingFrom is "SignUp".
        Intent home = handOff(splash);
        assertEquals("com.landavo.base.v5.activity.booking.homescreen.CenteredHomeScreen", target(home));
        assertEquals(booking, home.getLongExtra("bookingID", -1));
        assertEquals("SignUp", home.getStringExtra("comingFrom"));
    }

    @Test
    public void withoutAnActiveBookingTheFirstLocationFixEndsTheSplash() throws Exception {
        signIn("ann@example.com", "secret1");
        backend.addBooking(account, "COMPLETED", null);
        allowLocation(true);

        Splash splash = start(new Intent(app, Splash.class));
        // Three services are expected in this order, the last being the reverse geocode carrying
        // the fix's latitude.
        assertEquals("com.landavo.base.v5.service.firebase.CabFirebaseRegistrationService", target(shadowOf(app).getNextStartedService()));
        assertEquals("com.landavo.base.v5.wear.listener.MessageListenerService", target(shadowOf(app).getNextStartedService()));
        Intent geocode = shadowOf(app).getNextStartedService();
        assertEquals("com.landavo.base.v5.service.ReverseGeocodeIntentService", target(geocode));
        assertEquals(-37.8035, geocode.getDoubleExtra(BundleKey.LATITUDE.key, 0), 1e-9);

        Intent home = handOff(splash);
        assertEquals("com.landavo.base.v5.activity.booking.homescreen.CenteredHomeScreen", target(home));
        assertFalse(home.hasExtra("bookingID"));
        // The default of true means this passes only if the extra is present and false.
        assertFalse(home.getBooleanExtra("addressEnterManually", true));
    }

    @Test
    public void aSignedInUserWithoutAVerifiedPhoneOrANameIsSentToFinishTheirProfile() {
        signIn("ann@example.com", "secret1");
        allowLocation(true);
        // The account is changed between two starts, and each start must follow the change: an
        // unverified phone leads to verification.
        account.phoneVerified = false;
        assertEquals("com.landavo.base.v5.activity.user.VerifyMobileNoActivity", target(started(start(new Intent(app, Splash.class)))));

        // With the phone verified but the first name empty, the profile screen opens with
        // UPDATE_CONTACT_NAME set.
        account.phoneVerified = true;
        account.firstName = "";
        Intent profile = started(start(new Intent(app, Splash.class)));
        assertEquals("com.landavo.base.v5.activity.user.signup.CreateProfile", target(profile));
        assertTrue(profile.getBooleanExtra(BundleKey.UPDATE_CONTACT_NAME.key, false));
    }

    @Test
    public void aNewerVersionInTheStoreIsOfferedBeforeSignIn() {
        // A store version set before start must bring up the update offer, and its positive button
        // must start an ACTION_VIEW intent.
        backend.latestAppVersion = "5.10";
        signIn("ann@example.com", "secret1");
        Splash splash = start(new Intent(app, Splash.class));
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.act_splash_update_new_version_label), ((TextView) offer.findViewById(android.R.id.message)).getText().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Intent.ACTION_VIEW, started(splash).getAction());
    }

    @Test
    public void aRefusedStoredPasswordSignsOutAndShowsTheLoginPanel() {
        // A stored password the backend refuses must, within 3 s, show the login panel, clear the
        // stored email and start nothing.
        signIn("ann@example.com", "stale");
        Splash splash = start(new Intent(app, Splash.class));
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(showing(splash.findViewById(R.id.splash_login_panel)));
        assertEquals("", prefs.getLoggedInUserV2().contactEmail);
        assertNull(started(splash));
    }

    @Test
    public void aStoredSocialSignInShowsTheLoginPanel() {
        signIn("ann@example.com", "secret1");
        // With a GOOGLE sign-in method stored, the splash must show the login panel.
        prefs.setSignInMethod(SignInMethod.GOOGLE);
        Splash splash = start(new Intent(app, Splash.class));
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(showing(splash.findViewById(R.id.splash_login_panel)));
    }

    @Test
    public void aServerFailureOnSignInOpensServerDown() throws Exception {
        signIn("ann@example.com", "secret1");
        // Port 0 lets the system choose a free loopback port, and each request gets 503 with no
        // body (length -1).
        HttpServer down = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        down.createContext("/", exchange -> {
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        down.start();
        try {
            BccApiClient.BccApiServerOption.PRODUCTION1.url = "http://127.0.0.1:" + down.getAddress().getPort() + "/";
            // APP_VERSION_SHOW false is passed, and a failed sign-in must open ServerDown. The
            // server is stopped in finally.
            Intent intent = new Intent(app, Splash.class).putExtra(BundleKey.APP_VERSION_SHOW.key, false);
            Splash splash = start(intent);
            assertEquals("com.landavo.base.v5.activity.user.ServerDown", target(started(splash)));
        } finally {
            down.stop(0);
        }
    }

    @Test
    public void withoutLocationTheIllustrationLetsTheUserEnterTheAddress() throws Exception {
        signIn("ann@example.com", "secret1");
        Splash splash = start(new Intent(app, Splash.class));
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(splash).getLastRequestedPermission().requestedPermissions[0]);
        // The denial is delivered by hand. The splash must then open the location-service
        // illustration.
        splash.onRequestPermissionsResult(113, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        Intent illustration = started(splash);
        assertEquals("com.landavo.base.v5.activity.illustration.IllustrationActivity", target(illustration));
        assertEquals(IllustrationCategory.LOCATION_SERVICE, illustration.getSerializableExtra(BundleKey.ILLUSTRATION_TYPE.key));

        // The choice is keyed by the enum's class name with the constant's name as value.
        // Returning ENTER_MANUALLY lets handOff reach home with addressEnterManually true.
        Intent choice = new Intent().putExtra(Splash.LOCATION_SELECT.class.getName(), Splash.LOCATION_SELECT.ENTER_MANUALLY.name());
        shadowOf(splash).receiveResult(illustration, Activity.RESULT_OK, choice);
        idle();
        Intent home = handOff(splash);
        assertTrue(home.getBooleanExtra("addressEnterManually", false));
    }

    @Test
    public void offlineTheNetworkIllustrationOpens() {
        // No active network must lead to the network-down illustration, with no sign-in set up
        // first.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Intent illustration = started(start(new Intent(app, Splash.class)));
        assertEquals(IllustrationCategory.NETWORK_DOWN, illustration.getSerializableExtra(BundleKey.ILLUSTRATION_TYPE.key));
    }

    @Test
    public void theLoginPanelLeadsToSignInAndRegistration() {
        // RUN_SPLASH false must show the login panel at once.
        Splash splash = start(new Intent(app, Splash.class).putExtra(BundleKey.RUN_SPLASH.key, false));
        assertTrue(showing(splash.findViewById(R.id.splash_login_panel)));
        assertEquals("Log In Here", ((TextView) splash.findViewById(R.id.btn_splash_sign_in)).getText().toString());
        splash.findViewById(R.id.signin_container).performClick();
        // Sign-in must open for a result with the SIGNIN_ACTIVITY code, while registration opens
        // the number screen as a plain start.
        ShadowActivity.IntentForResult signIn = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals("com.landavo.base.v5.activity.user.SignInFormActivity", target(signIn.intent));
        assertEquals(RequestCodes.SIGNIN_ACTIVITY.value, signIn.requestCode);
        splash.findViewById(R.id.splash_register_button).performClick();
        assertEquals("com.landavo.base.v5.activity.user.mobile.MobileNumberActivity", target(started(splash)));
        // Back on the panel must finish the splash.
        splash.onBackPressed();
        assertTrue(splash.isFinishing());
    }
}
