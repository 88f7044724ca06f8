/*
 * Robolectric tests that drive the home screen and the screens it opens against a local
 * BackendStandIn. Each test gets a fresh backend, a signed-in account, one nearby vehicle and
 * driver, a GPS fix and reset static screen state from startBackend. The test then opens the
 * screen, clicks through it, and pumps the main looper while the app's background calls are
 * answered. It checks the outcome in the started intents, the visible text, the map, dialogs and
 * popups, and in the JSON that the backend recorded for the account. Waiting is done by polling
 * with until rather than by fixed sleeps, and stopBackend drains the app's background tasks before
 * the server goes down.
 */
package com.landavo.base.v5.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.wallet.AutoResolveHelper;
import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.landavo.api.client.BccApiClient;
import com.landavo.api.newmodels.base.V2ResponseModel;
import com.landavo.api.newmodels.getaddress.BccAddress;
import com.landavo.api.ro.BccUserV2;
import com.landavo.api.ro.BccLocation;
import com.landavo.backend.BackendStandIn;
import com.landavo.base.v5.BackgroundTasks;
import com.landavo.base.v5.R;
import com.landavo.base.v5.activity.booking.WhereIsMyCabWithConfirmedActivity;
import com.landavo.base.v5.activity.booking.homescreen.CenteredHomeScreen;
import com.landavo.base.v5.activity.booking.homescreen.CustomMapFragment;
import com.landavo.base.v5.activity.booking.homescreen.CustomMapView;
import com.landavo.base.v5.activity.booking.homescreen.ExpiredCardDefault_Popup;
import com.landavo.base.v5.activity.booking.homescreen.ExpiredCardDefault_Popup_ok;
import com.landavo.base.v5.activity.illustration.IllustrationActivity;
import com.landavo.base.v5.activity.illustration.IllustrationCategory;
import com.landavo.base.v5.activity.legal.SatssActivity;
import com.landavo.base.v5.activity.payment.SetupGPayDefault;
import com.landavo.base.v5.activity.payment.cardlist.PaymentCardListActivity;
import com.landavo.base.v5.activity.user.update.MyDetailsActivity;
import com.landavo.base.v5.chastel.saveDrivers.RateDriver;
import com.landavo.base.v5.activity.user.Splash;
import com.landavo.base.v5.chastel.selectDrivers.SelectDriver;
import com.landavo.base.v5.getaddress.GetAddressActivity;
import com.landavo.base.v5.global.BundleKey;
import com.landavo.base.v5.lib.SharedPreferencesHelper;
import com.landavo.base.v5.rest.ApiModule;
import com.landavo.base.v5.rest.CabsApiService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.parceler.Parcels;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import com.landavo.base.v5.activity.core.BaseDrawerAppCompatActivity;
import android.widget.ImageButton;
import android.support.v7.widget.Toolbar;

import io.reactivex.Observable;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The home screen's jobs, started as the app starts it, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    /** 120 Collins St, Melbourne, as the stand-in's geocoder knows it. */
    private static final double LAT = -37.8143, LNG = 144.9695;

    /**
     * Rebuilt for every test by startBackend; tests add cards, bookings and preferred drivers to
     * it, and later read back from it what the app sent.
     */
    private BackendStandIn backend;
    /**
     * The signed-in user's server-side record; bookings and cards added here are what the screen
     * fetches.
     */
    private BackendStandIn.Account account;
    /**
     * The Robolectric application context, used for preferences, system services and building
     * intents.
     */
    private Context context;

    @Before
    public void startBackend() throws Exception {
        // Port 0 lets the server pick a free port; backend.url() then reports the address actually
        // bound.
        backend = new BackendStandIn();
        backend.start(0);
        // Both server options are rewritten so that each API call the app makes, including those
        // under the "mps/" path, reaches this test's backend instead of a real host.
        BccApiClient.BccApiServerOption.PRODUCTION1.url = backend.url();
        BccApiClient.BccApiServerOption.MPS_PROD.url = backend.url() + "mps/";
        context = RuntimeEnvironment.getApplication();
        // The user stored below carries this account's id and credentials, so the screen starts
        // already signed in without going through login.
        account = backend.addAccount("ann@example.com", "secret1", "Ann Lee");
        BccUserV2 user = new BccUserV2();
        user.userId = account.userId;
        user.contactEmail = "ann@example.com";
        user.password = "secret1";
        new SharedPreferencesHelper(context).setLoggedInUserV2(user);
        // One vehicle about 100 m from the user's fix, with a driver on the same numbers, so the
        // screen has a nearby car to show and to book.
        backend.addVehicle("T1", "Sedan", "1", "501", -37.8150, 144.9700);
        backend.addDriver("501", "1", "Kim Driver", "4.9");

        // These statics belong to the screen classes rather than to an activity instance, so they
        // outlive a test; resetting them keeps one test's drivers, fleet or booking from leaking
        // into the next.
        CenteredHomeScreen.showOneTime = true;
        CenteredHomeScreen.default_driver = -2;
        CenteredHomeScreen.fleetID = -1;
        CenteredHomeScreen.driverDetails_list = new ArrayList<>();
        CenteredHomeScreen.localDrivers = new ArrayList<>();
        CenteredHomeScreen.driverFeatureIsAvailable = false;
        CenteredHomeScreen.defaultDriverPresent = false;
        CenteredHomeScreen.globalreqDriverNo = "";
        CenteredHomeScreen.cameFromGlobal = "";
        CenteredHomeScreen.bookingGlobal = null;
        Splash.selectedCard = null;
        WhereIsMyCabWithConfirmedActivity.setIsSchemeEnabled(false);

        // Location access is granted before any screen opens, so the screen can read the simulated
        // fix straight away.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Every test starts at the Collins St coordinates unless it moves the user afterwards.
        userAt(LAT, LNG);
    }

    /**
     * Sets a GPS fix on the shadow location manager; the provider is enabled first, since a fix on
     * a disabled provider would not be used. Accuracy is 5 m and the time is now, so the fix looks
     * fresh.
     */
    private void userAt(double latitude, double longitude) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(fix);
    }

    /** In Sydney the stand-in offers no preferred drivers, so the home screen rates a trip itself. */
    private void userInSydney() {
        // These coordinates are in Sydney, far from every vehicle the tests add in Melbourne or
        // Adelaide.
        userAt(-33.8610, 151.2080);
    }

    @After
    public void stopBackend() throws InterruptedException {
        // Drains the app's queued background work before the server stops, so no call that is
        // still running meets a closed port and spills into the next test.
        BackgroundTasks.drain();
        backend.stop();
    }

    /** Runs the main looper in 50 ms steps while the background calls answer, until done. */
    private static void until(BooleanSupplier done) throws InterruptedException {
        // The loop allows at most 200 rounds: 200 × 50 ms = 10 s of looper time and at least 200 ×
        // 40 ms = 8 s of real time. Real sleeps are needed because the backend answers on real
        // threads, which the looper clock does not move.
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            // The condition is checked right after the looper runs, so a reply that was just
            // posted to the main thread is seen in the same round.
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(40);
        }
        throw new AssertionError("timed out");
    }

    /**
     * setup() takes the activity through create, start, post-create, resume and first layout; the
     * extra second of looper time then runs the work that startup posted.
     */
    private CenteredHomeScreen open(Intent intent) throws InterruptedException {
        CenteredHomeScreen home = Robolectric.buildActivity(CenteredHomeScreen.class, intent).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return home;
    }

    private CenteredHomeScreen openWithPickup() throws InterruptedException {
        // Waits for the pickup geocoded from the fix, then for the payment check to finish,
        // because tests that book need both.
        CenteredHomeScreen home = open(new Intent(context, CenteredHomeScreen.class));
        until(() -> text(home, R.id.pickupTextView).equals("120 Collins St, Melbourne"));
        // isPaymentAvailable is a field the screen keeps without showing it, so it is read by
        // reflection; equals(true) boxes true and compares it with the Boolean stored there.
        until(() -> field(home, "isPaymentAvailable").equals(true));
        // After both waits, a further 20 × 50 ms of looper time with short real sleeps lets any
        // late replies settle before the test starts clicking.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        return home;
    }

    /** A private field of the screen, to wait for a reply that the screen keeps without showing. */
    private static Object field(CenteredHomeScreen home, String name) {
        try {
            // getDeclaredField finds only fields declared on CenteredHomeScreen itself, not
            // inherited ones; a wrong name ends the test with an AssertionError instead of a
            // checked exception.
            Field field = CenteredHomeScreen.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(home);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static String text(Activity activity, int id) {
        // Looks the id up from the window's decor view, so views anywhere in the activity's window
        // are found.
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View view, int id) {
        // The id must name a TextView or a subclass; any other view ends in a ClassCastException.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static GoogleMap map(Activity activity) {
        // A one-element array is used because the lambda cannot assign to a local variable; idling
        // the looper delivers the callback, and null is returned if the map was not handed over.
        GoogleMap[] map = new GoogleMap[1];
        ((CustomMapView) activity.findViewById(R.id.mapView)).getMapAsync(m -> map[0] = m);
        ShadowLooper.idleMainLooper();
        return map[0];
    }

    private static Intent nextStarted(Activity activity, Class<?> screen) throws InterruptedException {
        Intent[] next = new Intent[1];
        // Each getNextStartedActivity call removes the intent it returns from the shadow's queue,
        // so the wait ends on the first intent started and a later call sees the next one.
        until(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        // Compares class names, so only the screen that was started matters and not the extras;
        // the whole intent is returned so callers can check those.
        assertEquals(screen.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    /**
     * The camera moves between a down and an up touch on the map view, so the screen sees the move
     * inside a touch gesture, as a finger drag makes it, and not as a move of its own.
     */
    private static void pan(Activity home, LatLng to) {
        View mapView = home.findViewById(R.id.mapView);
        long now = SystemClock.uptimeMillis();
        // Both events use the same time and point (10, 10); only the action differs.
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        map(home).moveCamera(CameraUpdateFactory.newLatLng(to));
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    @Test
    public void panningTheMapSetsThePickupAndShowsTheCarsThere() throws Exception {
        // A second car near Lygon St, Carlton, so the pan below should bring it onto the map.
        backend.addVehicle("T2", "Sedan", "1", "502", -37.8040, 144.9660);
        CenteredHomeScreen home = openWithPickup();
        pan(home, new LatLng(-37.8032, 144.9667));
        // The pickup text changes only after the screen reverse-geocodes the new camera target
        // through the backend.
        until(() -> text(home, R.id.pickupTextView).equals("12 Lygon St, Carlton"));
        GoogleMap map = map(home);
        until(() -> !map.getMarkers().isEmpty());
        // Only the first marker is checked; the test relies on T2 being listed first at the new
        // pickup.
        assertEquals("T2", map.getMarkers().get(0).getTitle());
    }

    @Test
    public void theNearbyCarsShowAsTheScreenOpens() throws Exception {
        CenteredHomeScreen home = open(new Intent(context, CenteredHomeScreen.class));
        GoogleMap map = map(home);
        until(() -> !map.getMarkers().isEmpty());
        assertEquals("T1", map.getMarkers().get(0).getTitle());
    }

    @Test
    public void aNearbyCarIsDrivenToWhereItWasLastSeen() throws Exception {
        backend.addVehicle("T2", "Sedan", "1", "502", -37.8040, 144.9660);
        // The car is registered at one point and then moved, so its last-seen position differs
        // from where it was added.
        backend.moveVehicle("T2", -37.8060, 144.9640);
        CenteredHomeScreen home = openWithPickup();
        pan(home, new LatLng(-37.8032, 144.9667));
        GoogleMap map = map(home);
        until(() -> !map.getMarkers().isEmpty());
        Marker car = map.getMarkers().get(0);
        // Each coordinate must come within 1e-5 degrees of the moved position; adding 37.8060 to a
        // latitude of -37.8060 gives 0.
        until(() -> Math.abs(car.getPosition().latitude + 37.8060) < 1e-5 && Math.abs(car.getPosition().longitude - 144.9640) < 1e-5);
    }

    @Test
    public void launchedWithABookingIdTheScreenGoesStraightToTracking() throws Exception {
        // The long extra "bookingID" alone is enough to skip the booking flow; the test also
        // checks that the same id, 42, reaches the tracking screen under BOOKING_ID.
        CenteredHomeScreen home = open(new Intent(context, CenteredHomeScreen.class).putExtra("bookingID", 42L));
        assertEquals(42L, nextStarted(home, WhereIsMyCabWithConfirmedActivity.class).getLongExtra(BundleKey.BOOKING_ID.key, 0));
    }

    @Test
    public void anActiveBookingIsTakenUpOnTheTrackingScreen() throws Exception {
        // An ACCEPTED booking already on the server, with car T1 assigned.
        long bookingId = backend.addBooking(account, "ACCEPTED", "T1");
        CenteredHomeScreen home = open(new Intent(context, CenteredHomeScreen.class));
        assertEquals(bookingId, nextStarted(home, WhereIsMyCabWithConfirmedActivity.class).getLongExtra(BundleKey.BOOKING_ID.key, 0));
    }

    @Test
    public void bookNowSendsTheBookingAndOpensTracking() throws Exception {
        CenteredHomeScreen home = openWithPickup();
        // Books at once with the defaults the screen picked; the JSON checks below confirm the
        // booking was sent with NEXT_AVAILABLE timing, came back ACCEPTED and was given car T1.
        home.findViewById(R.id.readyButton).performClick();
        Intent tracking = nextStarted(home, WhereIsMyCabWithConfirmedActivity.class);
        JsonObject booking = account.bookings.get(0);
        assertEquals(booking.get("bookingID").getAsLong(), tracking.getLongExtra(BundleKey.BOOKING_ID.key, 0));
        assertEquals("NEXT_AVAILABLE", BackendStandIn.str(booking, "timeMode"));
        assertEquals("ACCEPTED", BackendStandIn.str(booking, "status"));
        assertEquals("T1", BackendStandIn.str(booking, "carNumber"));
    }

    @Test
    public void bookLaterSchedulesTheBookingAtThePickedTime() throws Exception {
        CenteredHomeScreen home = openWithPickup();
        home.findViewById(R.id.bookLaterButton).performClick();
        ShadowLooper.idleMainLooper();
        Dialog sheet = ShadowDialog.getLatestDialog();
        SingleDateAndTimePicker picker = sheet.findViewById(R.id.timePicker);
        ((ViewGroup) picker.getChildAt(1)).getChildAt(4).performClick();
        Date picked = picker.getDate();
        sheet.findViewById(R.id.scheduleButton).performClick();
        nextStarted(home, WhereIsMyCabWithConfirmedActivity.class);
        JsonObject booking = account.bookings.get(0);
        assertEquals("SPECIFIC_TIME", BackendStandIn.str(booking, "timeMode"));
        assertEquals("NOT_DISPATCHED", BackendStandIn.str(booking, "status"));
        // The picker's date is in milliseconds and the server stores whole seconds, so the
        // division truncates: 90,500 ms becomes 90 s.
        assertEquals(picked.getTime() / 1000, booking.get("pickupTimeSec").getAsLong());
    }

    @Test
    public void aChosenDestinationGetsAFareAndARoute() throws Exception {
        CenteredHomeScreen home = openWithPickup();
        // The destination panel opens the address search in DESTINATION mode; the result is then
        // fed back to the screen directly instead of driving the search screen.
        home.findViewById(R.id.destinationLayout).performClick();
        Intent search = nextStarted(home, GetAddressActivity.class);
        assertEquals(GetAddressActivity.AddressType.DESTINATION, search.getSerializableExtra(BundleKey.ADDRESS_CHOICE_OPTION.key));
        CabsApiService api = new ApiModule(context).provideCabsApiService();
        // Both addresses come from the backend's own reverse geocoder, so they match what the
        // screen would get back from a search.
        BccAddress pickup = api.reverseGeoCoding(-37.8183, 144.9671).blockingFirst().result;
        BccAddress destination = api.reverseGeoCoding(-37.6690, 144.8410).blockingFirst().result;
        shadowOf(home).receiveResult(search, Activity.RESULT_OK, new Intent()
                .putExtra(BundleKey.FROM_PICKUP.key, Parcels.wrap(pickup))
                .putExtra(BundleKey.DESTINATION_PANEL_DESTINATION_ADDRESS.key, Parcels.wrap(destination)));
        assertEquals("Flinders St, Melbourne", text(home, R.id.pickupTextView));
        assertEquals("Departure Dr, Melbourne Airport", text(home, R.id.destinationTextView));
        // Both the fare and the route arrive from asynchronous calls, so the test waits for a fare
        // starting with "$" and for at least one polyline on the map.
        until(() -> text(home, R.id.fareTextView).startsWith("$"));
        until(() -> !map(home).getPolylines().isEmpty());
    }

    private static AlertDialog alert(String title) throws InterruptedException {
        // Waits until the newest dialog is an AlertDialog that is showing, since older or hidden
        // dialogs would otherwise satisfy the title check below.
        until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The title is read through the support library's alertTitle view id.
        assertEquals(title, ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        return dialog;
    }

    private static String message(AlertDialog dialog) {
        // The message lives in the framework's android.R.id.message view, not in an app resource.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void anExpiredDefaultCardOpensTheExpiredCardScreen() throws Exception {
        // The last argument makes this card the default; its expiry is already in the past, so the
        // screen should open the expired-card illustration.
        backend.addCard(account, "VISA", "4111111111111111", "Personal", "01/20", true);
        CenteredHomeScreen home = open(new Intent(context, CenteredHomeScreen.class));
        Intent expired = nextStarted(home, IllustrationActivity.class);
        assertEquals(IllustrationCategory.DEFAULT_CARD_EXPIRED, expired.getSerializableExtra(BundleKey.ILLUSTRATION_TYPE.key));
    }

    @Test
    public void aBlockedCardIsReportedAndLeadsToThePaymentList() throws Exception {
        backend.addCard(account, "VISA", "4111111111111111", "Personal", "12/40", true);
        // The block flag and reason are set on the stored JSON after the card is added, so the
        // card list the screen fetches reports the card as blocked.
        account.cards.get(0).addProperty("isBlocked", true);
        account.cards.get(0).addProperty("blockedReason", "Your bank declined this card.");
        CenteredHomeScreen home = open(new Intent(context, CenteredHomeScreen.class));
        AlertDialog dialog = alert("Default Payment Changed");
        assertEquals("Your bank declined this card.", message(dialog));
        // The negative button is the one that leads on to the card list.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        nextStarted(home, PaymentCardListActivity.class);
    }

    @Test
    public void aCardInItsLastMonthStillPaysForTheBooking() throws Exception {
        // The expiry is this month in MM/yy form, so the card is in its last valid month; the
        // booking must still be charged to it.
        String cardId = backend.addCard(account, "VISA", "4111111111111111", "Personal", new SimpleDateFormat("MM/yy").format(new Date()), true);
        CenteredHomeScreen home = openWithPickup();
        // The card list arrives after the pickup, so the test waits for the screen to keep a
        // selected card before it books.
        until(() -> field(home, "selectedCard") != null);
        home.findViewById(R.id.readyButton).performClick();
        nextStarted(home, WhereIsMyCabWithConfirmedActivity.class);
        assertEquals(cardId, BackendStandIn.str(account.bookings.get(0), "paymentCardId"));
    }

    @Test
    public void aRefusedBookingShowsTheServersReason() throws Exception {
        backend.addCard(account, "VISA", "4111111111111111", "Personal", "12/40", true);
        CenteredHomeScreen home = openWithPickup();
        until(() -> field(home, "selectedCard") != null);
        // The cards are removed on the server after the screen has chosen one, so the booking
        // names a card the server no longer holds and is refused with that reason.
        account.cards.clear();
        home.findViewById(R.id.readyButton).performClick();
        assertEquals("The selected payment card was not found.", message(alert(home.getString(R.string.info_title_error))));
    }

    /** Gives the server's booking an ASAP trip an hour ago from Flinders St to the airport. */
    private JsonObject trip(JsonObject booking) {
        // Both stops are reverse-geocoded through the app's own API client, so the address objects
        // have the same shape as those the server normally returns.
        CabsApiService api = new ApiModule(context).provideCabsApiService();
        Gson gson = new Gson();
        // One hour is 3600 s, so the pickup time is now in seconds minus 3600.
        booking.addProperty("pickupTimeSec", System.currentTimeMillis() / 1000 - 3600);
        booking.addProperty("timeMode", "NEXT_AVAILABLE");
        booking.addProperty("carType", "ANY");
        // Each row holds the JSON key, then latitude and longitude as text; the first row is the
        // pickup list, the second the destination list, each with one location.
        for (String[] stop : new String[][]{{"puLocations", "-37.8183", "144.9671"}, {"destLocations", "-37.6690", "144.8410"}}) {
            JsonObject location = new JsonObject();
            location.add("address", gson.toJsonTree(api.reverseGeoCoding(Double.parseDouble(stop[1]), Double.parseDouble(stop[2])).blockingFirst().result));
            JsonArray locations = new JsonArray();
            locations.add(location);
            booking.add(stop[0], locations);
        }
        // The same JsonObject the backend holds is returned after being changed in place, so later
        // checks see what the app writes back to it.
        return booking;
    }

    private static View ratingPopup() throws InterruptedException {
        // Polls the application shadow for any popup window, since the rating popup appears only
        // after the bookings reply.
        until(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    @Test
    public void aCompletedTripAsksForARatingAndSendsIt() throws Exception {
        // Moving to Sydney means no preferred-driver offer, so the screen rates the trip in its
        // own popup instead of opening RateDriver.
        userInSydney();
        long bookingId = backend.addBooking(account, "COMPLETED", "T1");
        JsonObject booking = trip(account.bookings.get(0));
        open(new Intent(context, CenteredHomeScreen.class));
        View popup = ratingPopup();
        assertEquals("Departure Dr, Melbourne Airport VIC", text(popup, R.id.popup_amount_destination_address));
        // The amount shown is whatever the backend priced the trip at.
        assertEquals("38.14", text(popup, R.id.popup_tv_display_amount));
        ((RatingBar) popup.findViewById(R.id.popup_rb_rate_ride)).setRating(3);
        // Closing the popup sends the rating that was set just before; the test waits until the
        // server's booking carries 3.
        popup.findViewById(R.id.popup_tv_close).performClick();
        until(() -> booking.has("driverRating") && booking.get("driverRating").getAsInt() == 3);
        // The rated booking id is saved locally once the rating is sent.
        assertEquals(bookingId, new SharedPreferencesHelper(context).getRatedBookingId());
    }

    @Test
    public void aRatingAskedForAgainReplacesTheFirstPopupAndClosesWithTheScreen() throws Exception {
        userInSydney();
        backend.addBooking(account, "COMPLETED", "T1");
        trip(account.bookings.get(0));
        // The controller is kept, because the test needs to pause and resume the same activity.
        ActivityController<CenteredHomeScreen> controller = Robolectric.buildActivity(CenteredHomeScreen.class, new Intent(context, CenteredHomeScreen.class)).setup();
        ratingPopup();
        PopupWindow first = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // A pause and resume asks for the rating again; the new popup must be a different window
        // and the first must be closed.
        controller.pause().resume();
        until(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != first);
        assertFalse(first.isShowing());
        PopupWindow second = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Destroying the screen must also close the popup that is still open.
        controller.pause().stop().destroy();
        assertFalse(second.isShowing());
    }

    @Test
    public void withPreferredDriversACompletedTripIsRatedOnTheRateDriverScreen() throws Exception {
        ActivityController<CenteredHomeScreen> controller = Robolectric.buildActivity(CenteredHomeScreen.class, new Intent(context, CenteredHomeScreen.class)).setup();
        // The preferred-driver feature is checked first, so the completed booking added next is
        // handled by the driver path rather than by the popup.
        until(() -> CenteredHomeScreen.driverFeatureIsAvailable);
        long bookingId = backend.addBooking(account, "COMPLETED", "T1");
        trip(account.bookings.get(0));
        // The booking only exists after the first load, so a pause and resume makes the screen
        // look again and find it.
        controller.pause().resume();
        assertEquals(bookingId, nextStarted(controller.get(), RateDriver.class).getLongExtra(BundleKey.BOOKING_CHASTEL_SUMMARY.key, 0));
    }

    @Test
    public void theExpiredCardPopupsLeadToThePaymentListOrJustClose() throws Exception {
        // PAYMENT_AVAILABLE must be passed on to the card list unchanged, and the popup finishes
        // after starting it.
        ExpiredCardDefault_Popup popup = Robolectric.buildActivity(ExpiredCardDefault_Popup.class, new Intent(context, ExpiredCardDefault_Popup.class)
                .putExtra(BundleKey.PAYMENT_AVAILABLE.key, true)).setup().get();
        popup.findViewById(R.id.ok_forgot_password_button_expired).performClick();
        assertTrue(nextStarted(popup, PaymentCardListActivity.class).getBooleanExtra(BundleKey.PAYMENT_AVAILABLE.key, false));
        assertTrue(popup.isFinishing());

        ExpiredCardDefault_Popup_ok notice = Robolectric.buildActivity(ExpiredCardDefault_Popup_ok.class).setup().get();
        ShadowLooper.idleMainLooper();
        // The notice popup takes a bitmap background once the looper runs; only its type is
        // checked here.
        assertTrue(notice.findViewById(R.id.mainroot2_expired_card_linear_ok).getBackground() instanceof BitmapDrawable);
        notice.findViewById(R.id.ok_forgot_password_button).performClick();
        assertTrue(notice.isFinishing());
    }

    @Test
    public void theExpiredCardPopupsBlurTheScreenOnceAndLetGo() throws Exception {
        // Each popup is paired by index with the id of its root view in roots.
        Activity[] popups = {Robolectric.buildActivity(ExpiredCardDefault_Popup.class).setup().get(), Robolectric.buildActivity(ExpiredCardDefault_Popup_ok.class).setup().get()};
        int[] roots = {R.id.mainroot2_forgot_password_linear_expired, R.id.mainroot2_expired_card_linear_ok};
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < popups.length; i++) {
            Drawable blurred = popups[i].findViewById(roots[i]).getBackground();
            assertTrue(blurred instanceof BitmapDrawable);
            // A second global layout must not blur again: assertSame demands the very same
            // Drawable object as before.
            popups[i].getWindow().getDecorView().getViewTreeObserver().dispatchOnGlobalLayout();
            assertSame(blurred, popups[i].findViewById(roots[i]).getBackground());
        }
    }

    @Test
    public void withManualEntryThePickupSearchOpensAtOnce() throws Exception {
        // With "addressEnterManually" set, the screen opens the pickup search at start and passes
        // the flag along.
        CenteredHomeScreen home = open(new Intent(context, CenteredHomeScreen.class).putExtra("addressEnterManually", true));
        Intent search = nextStarted(home, GetAddressActivity.class);
        assertEquals(GetAddressActivity.AddressType.PICKUP, search.getSerializableExtra(BundleKey.ADDRESS_CHOICE_OPTION.key));
        assertTrue(search.getBooleanExtra("addressEnterManually", false));
    }

    /**
     * Only rows the RecyclerView has laid out are searched, so the label must be on screen; the
     * first row whose subtree holds the label text is clicked, and the looper gets a second before
     * and after.
     */
    private static void tapRow(Activity activity, int list, String label) {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        RecyclerView rows = activity.findViewById(list);
        for (int i = 0; i < rows.getChildCount(); i++) {
            ArrayList<View> found = new ArrayList<>();
            rows.getChildAt(i).findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                rows.getChildAt(i).performClick();
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
                return;
            }
        }
        throw new AssertionError("no row " + label);
    }

    @Test
    public void aMaxiForFourIsChosenFromTheListsAndBooked() throws Exception {
        CenteredHomeScreen home = openWithPickup();
        // The chevron opens the car-type list; the Maxi row then opens the passenger-count list.
        home.findViewById(R.id.chevron).performClick();
        tapRow(home, R.id.home_screen_car_type_enhanced_view, "Maxi");
        tapRow(home, R.id.home_screen_maxi_car_type_enhanced_view, "4 passengers");
        assertEquals("Maxi", text(home, R.id.nextAvailableTextView));
        assertEquals("4 passengers", text(home, R.id.pessengerTextView));
        home.findViewById(R.id.readyButton).performClick();
        until(() -> !account.bookings.isEmpty());
        JsonObject booking = account.bookings.get(0);
        assertEquals("MAXI", BackendStandIn.str(booking, "carType"));
        // The passenger count sent with the pickup location must match the chosen row.
        assertEquals(4, booking.getAsJsonArray("puLocations").get(0).getAsJsonObject().get("pax").getAsInt());
    }

    /**
     * Registering this package makes the package manager report it as installed, which the
     * screen's Google Pay paths check.
     */
    private void installGooglePay() {
        PackageInfo gPay = new PackageInfo();
        gPay.packageName = "com.google.android.apps.walletnfcrel";
        shadowOf(context.getPackageManager()).installPackage(gPay);
    }

    @Test
    public void googlePayIsAskedForUntilPaidAndThenPaysForTheBooking() throws Exception {
        // Google Pay is set as the default payment locally before the screen opens.
        new SharedPreferencesHelper(context).setPropertyGPayDefault(true);
        installGooglePay();
        CenteredHomeScreen home = openWithPickup();
        home.findViewById(R.id.readyButton).performClick();
        // Without a paid token the first tap must not reach the server; two seconds of looper time
        // give it the chance to do so if it wrongly would.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(account.bookings.isEmpty());
        // A paid token is placed in a static field that AutoResolveHelper reads, and cleared in
        // finally so it cannot carry into another test even if the booking fails.
        ReflectionHelpers.setStaticField(AutoResolveHelper.class, "paidToken", "{\"androidPayCards\":[{\"nonce\":\"nonce-1\"}]}");
        try {
            home.findViewById(R.id.readyButton).performClick();
            nextStarted(home, WhereIsMyCabWithConfirmedActivity.class);
        } finally {
            ReflectionHelpers.setStaticField(AutoResolveHelper.class, "paidToken", null);
        }
        // The token is stored on the server as a GPAY card, and that card's id must be the one the
        // booking pays with.
        assertEquals("GPAY", BackendStandIn.str(account.cards.get(0), "cardType"));
        // The nonce taken from the token must not appear in any captured log message.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("nonce-1")));
        assertEquals(BackendStandIn.str(account.cards.get(0), "cardId"), BackendStandIn.str(account.bookings.get(0), "paymentCardId"));
    }

    @Test
    public void afterABookingRequestFailsTheScreenKeepsLookingForTheBooking() throws Exception {
        backend.addCard(account, "VISA", "4111111111111111", "Personal", "12/40", true);
        CenteredHomeScreen home = openWithPickup();
        until(() -> field(home, "selectedCard") != null);
        account.cards.clear();
        home.findViewById(R.id.readyButton).performClick();
        alert(home.getString(R.string.info_title_error));
        // The server now holds an active booking that the screen has not seen yet.
        long bookingId = backend.addBooking(account, "ACCEPTED", "T1");
        // The watchdog times its states by the wall clock, which the looper's clock does not move.
        for (int i = 0; i < 2; i++) {
            assertNull(shadowOf(home).getNextStartedActivity());
            // stateStartTime is pushed 10001 ms into the past on the screen, so the next looper
            // pass finds its current state has run on for more than 10 s; this is done twice, each
            // time after checking that no screen has opened yet.
            ReflectionHelpers.setField(home, "stateStartTime", System.currentTimeMillis() - 10001);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        assertEquals(bookingId, nextStarted(home, WhereIsMyCabWithConfirmedActivity.class).getLongExtra(BundleKey.BOOKING_ID.key, 0));
    }

    @Test
    public void aBookingThatFoundNoCarIsSentAgainFromTheSameAddress() throws Exception {
        // A NO_JOB booking with no car assigned; trip fills in its stops so the dialog has a
        // pickup address to show.
        long lost = backend.addBooking(account, "NO_JOB", null);
        trip(account.bookings.get(0));
        CenteredHomeScreen home = open(new Intent(context, CenteredHomeScreen.class));
        // Waits for a dialog that contains the same-address button, since other dialogs can show
        // first.
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.btn_same_address) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Flinders St, Melbourne", text(dialog.getWindow().getDecorView(), R.id.popup_booking_no_job_tv_pu_address));
        dialog.findViewById(R.id.btn_same_address).performClick();
        long again = nextStarted(home, WhereIsMyCabWithConfirmedActivity.class).getLongExtra(BundleKey.BOOKING_ID.key, 0);
        // Sending again creates a new booking with a different id, which becomes the newest on the
        // account and is sent for the next available car.
        assertNotEquals(lost, again);
        assertEquals(again, account.bookings.get(0).get("bookingID").getAsLong());
        assertEquals("NEXT_AVAILABLE", BackendStandIn.str(account.bookings.get(0), "timeMode"));
        // The lost booking's id is saved as ignored, so it is not offered again.
        assertEquals(lost, new SharedPreferencesHelper(context).getIgnoredNoJobBookingId());
    }

    @Test
    public void aSecondBookingThatFoundNoCarIsTheOneShownAndSentAgain() throws Exception {
        backend.addBooking(account, "NO_JOB", null);
        trip(account.bookings.get(0));
        ActivityController<CenteredHomeScreen> controller = Robolectric.buildActivity(CenteredHomeScreen.class, new Intent(context, CenteredHomeScreen.class)).setup();
        CenteredHomeScreen home = controller.get();
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.btn_change_address) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Choosing to change the address closes the offer for the first lost booking.
        dialog.findViewById(R.id.btn_change_address).performClick();
        // The second booking was to be picked up at the airport.
        long second = backend.addBooking(account, "NO_JOB", null);
        JsonObject booking = trip(account.bookings.get(0));
        // Putting the destination list's only location into the pickup slot makes this booking's
        // pickup the airport.
        booking.getAsJsonArray("puLocations").set(0, booking.getAsJsonArray("destLocations").get(0));
        // Pause and resume makes the screen look again; the same dialog object must show again
        // with the second booking's pickup.
        controller.pause().resume();
        until(dialog::isShowing);
        assertEquals("Departure Dr, Melbourne Airport", text(dialog.getWindow().getDecorView(), R.id.popup_booking_no_job_tv_pu_address));
        dialog.findViewById(R.id.btn_same_address).performClick();
        nextStarted(home, WhereIsMyCabWithConfirmedActivity.class);
        // Only the second booking is now marked ignored, and the booking sent again starts at the
        // airport street.
        assertEquals(second, new SharedPreferencesHelper(context).getIgnoredNoJobBookingId());
        JsonObject pickup = account.bookings.get(0).getAsJsonArray("puLocations").get(0).getAsJsonObject().getAsJsonObject("address");
        assertEquals("Departure Dr", BackendStandIn.str(pickup.getAsJsonObject("street"), "name"));
    }

    @Test
    public void backFromTrackingTheFinishedTripIsOfferedForRating() throws Exception {
        userInSydney();
        // The active booking sends the screen straight to tracking; the test then finishes the
        // trip on the server before returning.
        backend.addBooking(account, "ACCEPTED", "T1");
        CenteredHomeScreen home = open(new Intent(context, CenteredHomeScreen.class));
        Intent tracking = nextStarted(home, WhereIsMyCabWithConfirmedActivity.class);
        trip(account.bookings.get(0)).addProperty("status", "COMPLETED");
        // Returning from tracking with RESULT_OK makes the screen check again, and it finds the
        // completed trip to rate.
        shadowOf(home).receiveResult(tracking, Activity.RESULT_OK, new Intent());
        assertEquals("Departure Dr, Melbourne Airport VIC", text(ratingPopup(), R.id.popup_amount_destination_address));
    }

    @Test
    public void theGpsButtonBringsThePickupBackToTheUser() throws Exception {
        CenteredHomeScreen home = openWithPickup();
        pan(home, new LatLng(-37.8032, 144.9667));
        until(() -> text(home, R.id.pickupTextView).equals("12 Lygon St, Carlton"));
        View gps = home.findViewById(R.id.gpsButton);
        // The button shows only while the pickup differs from the user's fix, and is hidden again
        // once the camera is back on it.
        assertEquals(View.VISIBLE, gps.getVisibility());
        gps.performClick();
        until(() -> text(home, R.id.pickupTextView).equals("120 Collins St, Melbourne"));
        // The camera target must be exactly the fix in LAT and LNG after the button is used.
        assertEquals(new LatLng(LAT, LNG), map(home).getCameraPosition().target);
        assertEquals(View.INVISIBLE, gps.getVisibility());
    }

    @Test
    public void aPickupOutsideTheServiceAreaOffersToCallTheNetwork() throws Exception {
        CenteredHomeScreen home = openWithPickup();
        // These coordinates lie outside the area the backend serves, so the screen asks to call
        // instead of setting a pickup.
        pan(home, new LatLng(-37.6750, 144.4380));
        AlertDialog dialog = alert(home.getString(R.string.info_title_confirmation));
        assertEquals(home.getString(R.string.error_suburb_not_serviceable), message(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent call = shadowOf(home).getNextStartedActivity();
        // The positive button opens the dialer with the number from resources and does not call
        // directly.
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:" + home.getString(R.string.nsp_phone_number), call.getDataString());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aPickupGeocodedWithoutASuburbOrWithoutAnAddressLeavesTheScreenRunning() throws Exception {
        CenteredHomeScreen home = openWithPickup();
        // The screen's own service is kept so the proxy can pass each call through to it.
        CabsApiService api = ReflectionHelpers.getField(home, "cabsApiService");
        boolean[] noAddress = {false};
        // Every method goes to the real service unchanged except reverseGeoCoding, whose reply is
        // mapped to drop either the suburb or, once noAddress is set, the whole address.
        ReflectionHelpers.setField(home, "cabsApiService", Proxy.newProxyInstance(CabsApiService.class.getClassLoader(), new Class<?>[]{CabsApiService.class}, (proxy, method, args) -> {
            Object reply = method.invoke(api, args);
            return !method.getName().equals("reverseGeoCoding") ? reply : ((Observable<V2ResponseModel<BccAddress>>) reply).map(geocoded -> {
                if (noAddress[0]) {
                    geocoded.result = null;
                } else {
                    geocoded.result.suburb = null;
                }
                return geocoded;
            });
        }));
        pan(home, new LatLng(-37.8032, 144.9667));
        // A missing suburb brings up the confirmation alert, but the street text is still shown.
        alert(home.getString(R.string.info_title_confirmation)).dismiss();
        assertTrue(text(home, R.id.pickupTextView).startsWith("12 Lygon St"));
        noAddress[0] = true;
        pan(home, new LatLng(LAT, LNG));
        // With no address at all the pickup text becomes empty, and the screen must keep running.
        until(() -> text(home, R.id.pickupTextView).isEmpty());
    }

    @Test
    public void theSubsidySchemesAreKeptAndTheSouthAustralianOneReachesTracking() throws Exception {
        SharedPreferencesHelper prefs = new SharedPreferencesHelper(context);
        open(new Intent(context, CenteredHomeScreen.class));
        // The voucher state list is saved only after the startup reply arrives.
        until(() -> prefs.getACCCVoucherStateList() != null);
        assertEquals(5, prefs.getACCCVoucherStateList().size());
        // startBackend turned the scheme off, so this only holds if the reply turned it back on.
        assertTrue(WhereIsMyCabWithConfirmedActivity.isSchemeEnabled());
    }

    @Test
    public void anAdelaidePickupAsksAboutTheSubsidyAndBooksATaxiThere() throws Exception {
        // An Adelaide car on fleet "3", so a pickup there can get a car.
        backend.addVehicle("A1", "Sedan", "3", "601", -34.9230, 138.5990);
        CenteredHomeScreen home = openWithPickup();
        pan(home, new LatLng(-34.9212, 138.5962));
        until(() -> text(home, R.id.pickupTextView).equals("North Tce, Adelaide"));
        // The car type turns to Taxi once the pickup moves to Adelaide.
        until(() -> text(home, R.id.nextAvailableTextView).equals("Taxi"));
        home.findViewById(R.id.readyButton).performClick();
        Intent question = nextStarted(home, SatssActivity.class);
        // The subsidy question is run as its own activity from the same intent, and its result
        // code is handed back to the home screen.
        SatssActivity satss = Robolectric.buildActivity(SatssActivity.class, question).setup().get();
        satss.findViewById(R.id.act_satss_yes).performClick();
        shadowOf(home).receiveResult(question, shadowOf(satss).getResultCode(), null);
        nextStarted(home, WhereIsMyCabWithConfirmedActivity.class);
        assertEquals("TAXI", BackendStandIn.str(account.bookings.get(0), "carType"));
        assertEquals("A1", BackendStandIn.str(account.bookings.get(0), "carNumber"));
    }

    @Test
    public void aPreferredDriverIsOfferedForALaterBookingAndRequested() throws Exception {
        // Driver 501 is the driver of the T1 vehicle added in startBackend; listing it as
        // preferred should make the booking sheet offer it.
        account.preferredDrivers.add("501");
        CenteredHomeScreen home = openWithPickup();
        home.findViewById(R.id.bookLaterButton).performClick();
        ShadowLooper.idleMainLooper();
        Dialog sheet = ShadowDialog.getLatestDialog();
        SingleDateAndTimePicker picker = sheet.findViewById(R.id.timePicker);
        ((ViewGroup) picker.getChildAt(1)).getChildAt(4).performClick();
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.driver_Section).getVisibility());
        assertEquals("Kim Driver", text(sheet.getWindow().getDecorView(), R.id.activity_dialog_time_driver_name_any));
        sheet.findViewById(R.id.driver_change_linear).performClick();
        // Tapping change opens the driver list, but the sheet stays open and is scheduled
        // afterwards.
        nextStarted(home, SelectDriver.class);
        sheet.findViewById(R.id.scheduleButton).performClick();
        until(() -> !account.bookings.isEmpty());
        // The requested driver number is sent with the booking.
        assertEquals("501", BackendStandIn.str(account.bookings.get(0), "reqDriverNo"));

        // Before dispatch, the tracking screen shows the requested driver.
        Activity tracking = Robolectric.buildActivity(WhereIsMyCabWithConfirmedActivity.class, nextStarted(home, WhereIsMyCabWithConfirmedActivity.class)).setup().get();
        // A tracking screen built from the started intent shows the requested driver before any
        // car is dispatched.
        assertEquals(View.VISIBLE, tracking.findViewById(R.id.driver_present_linear).getVisibility());
        assertEquals("Kim Driver", text(tracking, R.id.activity_whereismycab_driver_name));
    }

    @Test
    public void aPreferredDriverNoLongerKeptIsNotRequested() throws Exception {
        account.preferredDrivers.add("501");
        ActivityController<CenteredHomeScreen> controller = Robolectric.buildActivity(CenteredHomeScreen.class, new Intent(context, CenteredHomeScreen.class)).setup();
        CenteredHomeScreen home = controller.get();
        // The driver list is filled from the startup reply; the pan below then lets the screen
        // pick default driver 0 for that pickup.
        until(() -> !CenteredHomeScreen.driverDetails_list.isEmpty());
        pan(home, new LatLng(-37.8183, 144.9671));
        until(() -> CenteredHomeScreen.default_driver == 0);
        // The driver is taken off the server list, and a pause and resume makes the screen reload
        // an empty list.
        account.preferredDrivers.clear();
        controller.pause().resume();
        until(() -> CenteredHomeScreen.driverDetails_list.isEmpty());
        pan(home, new LatLng(LAT, LNG));
        until(() -> text(home, R.id.pickupTextView).equals("120 Collins St, Melbourne") && CenteredHomeScreen.driverFeatureIsAvailable);
        home.findViewById(R.id.readyButton).performClick();
        nextStarted(home, WhereIsMyCabWithConfirmedActivity.class);
        // With no preferred driver left, the booking sends an empty driver number.
        assertEquals("", BackendStandIn.str(account.bookings.get(0), "reqDriverNo"));
    }

    @Test
    public void onTheTrackingMapATouchAfterPickupOffersToRecentre() throws Exception {
        CenteredHomeScreen home = openWithPickup();
        home.findViewById(R.id.readyButton).performClick();
        Intent tracking = nextStarted(home, WhereIsMyCabWithConfirmedActivity.class);
        // The booking is marked picked up before tracking opens, so the map starts in that state.
        account.bookings.get(0).addProperty("status", "PICKED_UP");
        ActivityController<WhereIsMyCabWithConfirmedActivity> controller = Robolectric.buildActivity(WhereIsMyCabWithConfirmedActivity.class, tracking).setup();
        WhereIsMyCabWithConfirmedActivity screen = controller.get();
        try {
            CustomMapFragment fragment = (CustomMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map_booking_frg);
            until(() -> text(screen, R.id.taxi_number).equals("T1"));
            View recentre = screen.findViewById(R.id.reCenterBtn);
            // Hidden at first; one touch on the map fragment's view is what brings it up.
            assertNotEquals(View.VISIBLE, recentre.getVisibility());
            long now = SystemClock.uptimeMillis();
            fragment.getView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
            assertEquals(View.VISIBLE, recentre.getVisibility());
        } finally {
            // Tracking runs a thread and a timer of its own; after the screen is destroyed the
            // thread is given up to 3 s to end and the timer is cancelled, so neither outlives the
            // test.
            controller.pause().stop().destroy();
            ((Thread) ReflectionHelpers.getField(screen, "threadForDriverStatus")).join(3000);
            ((Timer) ReflectionHelpers.getField(screen, "timer")).cancel();
        }
    }

    /** Opens the side menu from the toolbar's navigation button and picks an item. */
    private static void sideMenu(CenteredHomeScreen home, int item) {
        // Clicks every ImageButton child of the toolbar, then takes the latest dialog as the menu;
        // item serves as both the row position and its id.
        Toolbar toolbar = home.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        menu.getListView().performItemClick(null, item, item);
    }

    @Test
    public void theSideMenuBooksTheLastTripAgainOpensTheCardsMyDetailsAndGooglePayAndSignsOut() throws Exception {
        long bookingId = backend.addBooking(account, "COMPLETED", "T1");
        trip(account.bookings.get(0));
        // The trip is marked rated so it is offered for booking again instead of for rating.
        new SharedPreferencesHelper(context).setRatedBookingId(bookingId);
        // Cleared so that the wait below ends only on a summary loaded during this test.
        ReflectionHelpers.setStaticField(BaseDrawerAppCompatActivity.class, "completedBookingSummaryItem", null);
        ActivityController<CenteredHomeScreen> controller = Robolectric.buildActivity(CenteredHomeScreen.class, new Intent(context, CenteredHomeScreen.class)).setup();
        CenteredHomeScreen home = controller.get();
        // At most 100 rounds of 50 ms looper time plus 100 ms real sleep, so about 10 s at most,
        // with no failure if it runs out.
        for (int i = 0; i < 100 && ReflectionHelpers.getStaticField(BaseDrawerAppCompatActivity.class, "completedBookingSummaryItem") == null; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }

        // The menu brings the home screen itself back (single top) with the trip's pickup.
        sideMenu(home, 1);
        Intent again = shadowOf(home).getNextStartedActivity();
        assertEquals(CenteredHomeScreen.class.getName(), again.getComponent().getClassName());
        // The intent is delivered between a pause and a resume, so the same activity takes the
        // trip's pickup.
        controller.pause().newIntent(again).resume();
        assertEquals("Flinders Street Station", ((BccLocation) field(home, "puLocation")).address.place.name);

        sideMenu(home, 2);
        assertTrue(nextStarted(home, PaymentCardListActivity.class).getBooleanExtra(BundleKey.MY_CARDS.key, false));

        sideMenu(home, 6);
        nextStarted(home, MyDetailsActivity.class);

        installGooglePay();
        sideMenu(home, 7);
        nextStarted(home, SetupGPayDefault.class);

        sideMenu(home, 8);
        Intent out = nextStarted(home, Splash.class);
        // The sign-out intent must carry FLAG_ACTIVITY_CLEAR_TASK, tested with a bit mask, and the
        // saved user's email must be empty afterwards.
        assertTrue((out.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals("", new SharedPreferencesHelper(context).getLoggedInUserV2().contactEmail);
    }
}
