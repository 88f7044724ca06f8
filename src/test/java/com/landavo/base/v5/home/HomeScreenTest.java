package com.landavo.base.v5.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.support.v7.app.AlertDialog;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.landavo.api.client.BccApiClient;
import com.landavo.api.newmodels.getaddress.BccAddress;
import com.landavo.api.ro.BccUserV2;
import com.landavo.backend.BackendStandIn;
import com.landavo.base.v5.R;
import com.landavo.base.v5.activity.booking.WhereIsMyCabWithConfirmedActivity;
import com.landavo.base.v5.activity.booking.homescreen.CenteredHomeScreen;
import com.landavo.base.v5.activity.booking.homescreen.CustomMapView;
import com.landavo.base.v5.activity.booking.homescreen.ExpiredCardDefault_Popup;
import com.landavo.base.v5.activity.illustration.IllustrationActivity;
import com.landavo.base.v5.activity.illustration.IllustrationCategory;
import com.landavo.base.v5.activity.payment.cardlist.PaymentCardListActivity;
import com.landavo.base.v5.activity.user.Splash;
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
import org.parceler.Parcels;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The home screen's jobs, started as the app starts it, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    /** 120 Collins St, Melbourne, as the stand-in's geocoder knows it. */
    private static final double LAT = -37.8143, LNG = 144.9695;

    private BackendStandIn backend;
    private BackendStandIn.Account account;
    private Context context;

    @Before
    public void startBackend() throws Exception {
        backend = new BackendStandIn();
        backend.start(0);
        BccApiClient.BccApiServerOption.PRODUCTION1.url = backend.url();
        BccApiClient.BccApiServerOption.MPS_PROD.url = backend.url() + "mps/";
        context = RuntimeEnvironment.getApplication();
        account = backend.addAccount("ann@example.com", "secret1", "Ann Lee");
        BccUserV2 user = new BccUserV2();
        user.contactEmail = "ann@example.com";
        user.password = "secret1";
        new SharedPreferencesHelper(context).setLoggedInUserV2(user);
        backend.addVehicle("T1", "Sedan", "1", "501", -37.8150, 144.9700);
        backend.addDriver("501", "1", "Kim Driver", "4.9");

        CenteredHomeScreen.showOneTime = true;
        CenteredHomeScreen.default_driver = -2;
        CenteredHomeScreen.fleetID = -1;
        CenteredHomeScreen.driverDetails_list = new ArrayList<>();
        Splash.selectedCard = null;

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(LAT);
        fix.setLongitude(LNG);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(fix);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Runs the main looper in 50 ms steps while the background calls answer, until done. */
    private static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    private CenteredHomeScreen open(Intent intent) throws InterruptedException {
        CenteredHomeScreen home = Robolectric.buildActivity(CenteredHomeScreen.class, intent).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return home;
    }

    private CenteredHomeScreen openWithPickup() throws InterruptedException {
        CenteredHomeScreen home = open(new Intent(context, CenteredHomeScreen.class));
        until(() -> text(home, R.id.pickupTextView).equals("120 Collins St, Melbourne"));
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        return home;
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static GoogleMap map(Activity activity) {
        GoogleMap[] map = new GoogleMap[1];
        ((CustomMapView) activity.findViewById(R.id.mapView)).getMapAsync(m -> map[0] = m);
        ShadowLooper.idleMainLooper();
        return map[0];
    }

    private static Intent nextStarted(Activity activity, Class<?> screen) throws InterruptedException {
        Intent[] next = new Intent[1];
        until(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(screen.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    private static void pan(Activity home, LatLng to) {
        View mapView = home.findViewById(R.id.mapView);
        long now = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        map(home).moveCamera(CameraUpdateFactory.newLatLng(to));
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    @Test
    public void panningTheMapSetsThePickupAndShowsTheCarsThere() throws Exception {
        backend.addVehicle("T2", "Sedan", "1", "502", -37.8040, 144.9660);
        CenteredHomeScreen home = openWithPickup();
        pan(home, new LatLng(-37.8032, 144.9667));
        until(() -> text(home, R.id.pickupTextView).equals("12 Lygon St, Carlton"));
        GoogleMap map = map(home);
        until(() -> !map.getMarkers().isEmpty());
        assertEquals("T2", map.getMarkers().get(0).getTitle());
    }

    @Test
    public void aNearbyCarIsDrivenToWhereItWasLastSeen() throws Exception {
        backend.addVehicle("T2", "Sedan", "1", "502", -37.8040, 144.9660);
        backend.moveVehicle("T2", -37.8060, 144.9640);
        CenteredHomeScreen home = openWithPickup();
        pan(home, new LatLng(-37.8032, 144.9667));
        GoogleMap map = map(home);
        until(() -> !map.getMarkers().isEmpty());
        Marker car = map.getMarkers().get(0);
        until(() -> Math.abs(car.getPosition().latitude + 37.8060) < 1e-5 && Math.abs(car.getPosition().longitude - 144.9640) < 1e-5);
    }

    @Test
    public void launchedWithABookingIdTheScreenGoesStraightToTracking() throws Exception {
        CenteredHomeScreen home = open(new Intent(context, CenteredHomeScreen.class).putExtra("bookingID", 42L));
        assertEquals(42L, nextStarted(home, WhereIsMyCabWithConfirmedActivity.class).getLongExtra(BundleKey.BOOKING_ID.key, 0));
    }

    @Test
    public void anActiveBookingIsTakenUpOnTheTrackingScreen() throws Exception {
        long bookingId = backend.addBooking(account, "ACCEPTED", "T1");
        CenteredHomeScreen home = open(new Intent(context, CenteredHomeScreen.class));
        assertEquals(bookingId, nextStarted(home, WhereIsMyCabWithConfirmedActivity.class).getLongExtra(BundleKey.BOOKING_ID.key, 0));
    }

    @Test
    public void bookNowSendsTheBookingAndOpensTracking() throws Exception {
        CenteredHomeScreen home = openWithPickup();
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
        assertEquals(picked.getTime() / 1000, booking.get("pickupTimeSec").getAsLong());
    }

    @Test
    public void aChosenDestinationGetsAFareAndARoute() throws Exception {
        CenteredHomeScreen home = openWithPickup();
        home.findViewById(R.id.destinationLayout).performClick();
        Intent search = nextStarted(home, GetAddressActivity.class);
        assertEquals(GetAddressActivity.AddressType.DESTINATION, search.getSerializableExtra(BundleKey.ADDRESS_CHOICE_OPTION.key));
        CabsApiService api = new ApiModule(context).provideCabsApiService();
        BccAddress pickup = api.reverseGeoCoding(-37.8183, 144.9671).blockingFirst().result;
        BccAddress destination = api.reverseGeoCoding(-37.6690, 144.8410).blockingFirst().result;
        shadowOf(home).receiveResult(search, Activity.RESULT_OK, new Intent()
                .putExtra(BundleKey.FROM_PICKUP.key, Parcels.wrap(pickup))
                .putExtra(BundleKey.DESTINATION_PANEL_DESTINATION_ADDRESS.key, Parcels.wrap(destination)));
        assertEquals("Flinders St, Melbourne", text(home, R.id.pickupTextView));
        assertEquals("Departure Dr, Melbourne Airport", text(home, R.id.destinationTextView));
        until(() -> text(home, R.id.fareTextView).startsWith("$"));
        until(() -> !map(home).getPolylines().isEmpty());
    }

    private static AlertDialog alert(String title) throws InterruptedException {
        until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(title, ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        return dialog;
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void anExpiredDefaultCardOpensTheExpiredCardScreen() throws Exception {
        backend.addCard(account, "VISA", "4111111111111111", "Personal", "01/20", true);
        CenteredHomeScreen home = open(new Intent(context, CenteredHomeScreen.class));
        Intent expired = nextStarted(home, IllustrationActivity.class);
        assertEquals(IllustrationCategory.DEFAULT_CARD_EXPIRED, expired.getSerializableExtra(BundleKey.ILLUSTRATION_TYPE.key));
    }

    @Test
    public void aBlockedCardIsReportedAndLeadsToThePaymentList() throws Exception {
        backend.addCard(account, "VISA", "4111111111111111", "Personal", "12/40", true);
        account.cards.get(0).addProperty("isBlocked", true);
        account.cards.get(0).addProperty("blockedReason", "Your bank declined this card.");
        CenteredHomeScreen home = open(new Intent(context, CenteredHomeScreen.class));
        AlertDialog dialog = alert("Default Payment Changed");
        assertEquals("Your bank declined this card.", message(dialog));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        nextStarted(home, PaymentCardListActivity.class);
    }

    @Test
    public void aCardInItsLastMonthStillPaysForTheBooking() throws Exception {
        String cardId = backend.addCard(account, "VISA", "4111111111111111", "Personal", new SimpleDateFormat("MM/yy").format(new Date()), true);
        CenteredHomeScreen home = openWithPickup();
        home.findViewById(R.id.readyButton).performClick();
        nextStarted(home, WhereIsMyCabWithConfirmedActivity.class);
        assertEquals(cardId, BackendStandIn.str(account.bookings.get(0), "paymentCardId"));
    }

    @Test
    public void aRefusedBookingShowsTheServersReason() throws Exception {
        backend.addCard(account, "VISA", "4111111111111111", "Personal", "12/40", true);
        CenteredHomeScreen home = openWithPickup();
        account.cards.clear();
        home.findViewById(R.id.readyButton).performClick();
        assertEquals("The selected payment card was not found.", message(alert(home.getString(R.string.info_title_error))));
    }

    @Test
    public void aCompletedTripAsksForARatingAndSendsIt() throws Exception {
        CabsApiService api = new ApiModule(context).provideCabsApiService();
        Gson gson = new Gson();
        long bookingId = backend.addBooking(account, "COMPLETED", "T1");
        JsonObject booking = account.bookings.get(0);
        booking.addProperty("pickupTimeSec", System.currentTimeMillis() / 1000 - 3600);
        for (String[] stop : new String[][]{{"puLocations", "-37.8183", "144.9671"}, {"destLocations", "-37.6690", "144.8410"}}) {
            JsonObject location = new JsonObject();
            location.add("address", gson.toJsonTree(api.reverseGeoCoding(Double.parseDouble(stop[1]), Double.parseDouble(stop[2])).blockingFirst().result));
            JsonArray locations = new JsonArray();
            locations.add(location);
            booking.add(stop[0], locations);
        }
        open(new Intent(context, CenteredHomeScreen.class));
        until(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("Departure Dr, Melbourne Airport VIC", text(popup, R.id.popup_amount_destination_address));
        ((RatingBar) popup.findViewById(R.id.popup_rb_rate_ride)).setRating(3);
        popup.findViewById(R.id.popup_tv_close).performClick();
        until(() -> booking.has("driverRating") && booking.get("driverRating").getAsInt() == 3);
        assertEquals(bookingId, new SharedPreferencesHelper(context).getRatedBookingId());
    }

    @Test
    public void theExpiredCardPopupLeadsToThePaymentList() throws Exception {
        ExpiredCardDefault_Popup popup = Robolectric.buildActivity(ExpiredCardDefault_Popup.class, new Intent(context, ExpiredCardDefault_Popup.class)
                .putExtra(BundleKey.PAYMENT_AVAILABLE.key, true)).setup().get();
        popup.findViewById(R.id.ok_forgot_password_button_expired).performClick();
        assertTrue(nextStarted(popup, PaymentCardListActivity.class).getBooleanExtra(BundleKey.PAYMENT_AVAILABLE.key, false));
        assertTrue(popup.isFinishing());
    }
}
