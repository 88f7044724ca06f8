/*
 * Drives WhereIsMyCabWithConfirmedActivity against a BackendStandIn. AsyncTask work and Rx io work
 * run on the calling thread, so network calls finish inline. The paused main looper is moved
 * forward with idle, so polls and timers fire as looper time passes. A test books through
 * CreateBookingTask, opens the screen with the id, then edits the JSON the backend keeps for
 * bookings, vehicles and cards. It idles and checks views, map markers, prefs, started intents or
 * the activity result. Every controller is kept so tearDown can stop each screen's thread and
 * timer before the overrides are reset.
 */
package com.landavo.base.v5.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonObject;
import com.landavo.api.client.BccApiClient;
import com.landavo.api.global.CarType;
import com.landavo.api.global.CardType;
import com.landavo.api.global.LocationType;
import com.landavo.api.global.TimeMode;
import com.landavo.api.newmodels.getaddress.BccAddress;
import com.landavo.api.newmodels.getaddress.GeoPoint;
import com.landavo.api.newmodels.getaddress.Suburb;
import com.landavo.api.response.BookingStatusResponse;
import com.landavo.api.ro.BccBooking;
import com.landavo.api.ro.BccLocation;
import com.landavo.api.ro.BccUserV2;
import com.landavo.api.ro.CardToDisplay;
import com.landavo.backend.BackendStandIn;
import com.landavo.base.v5.R;
import com.landavo.base.v5.activity.booking.OuterLayout;
import com.landavo.base.v5.activity.booking.WhereIsMyCabWithConfirmedActivity;
import com.landavo.base.v5.activity.booking.homescreen.CenteredHomeScreen;
import com.landavo.base.v5.activity.booking.homescreen.CustomMapFragment;
import com.landavo.base.v5.activity.booking.homescreen.DriverNotesActivity;
import com.landavo.base.v5.activity.illustration.IllustrationActivity;
import com.landavo.base.v5.activity.illustration.IllustrationCategory;
import com.landavo.base.v5.activity.payment.cardlist.PaymentCardListActivity;
import com.landavo.base.v5.asyctask.AsyncTaskCallback;
import com.landavo.base.v5.asyctask.CreateBookingTask;
import com.landavo.base.v5.global.AsyncTaskType;
import com.landavo.base.v5.global.BundleKey;
import com.landavo.base.v5.lib.SharedPreferencesHelper;
import com.landavo.base.v5.service.firebase.CabFirebaseMessagingService;
import com.landavo.base.v5.util.CustomPopup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

/**
 * The live tracking screen, opened the way the home screen opens it (the booking id extra), against
 * the backend stand-in. Tasks and Rx calls run in line; the main looper's clock drives the polls.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingScreenTest {

    /**
     * Pickup point of every booking that book makes. Tests also expect the camera target and a map
     * marker at this point.
     */
    private static final double PICKUP_LAT = -37.8136;
    private static final double PICKUP_LNG = 144.9631;

    private BackendStandIn backend;
    private BackendStandIn.Account account;
    private Context context;
    private SharedPreferencesHelper prefs;
    /**
     * Holds every controller built in a test, not only the last one, so tearDown also reaches
     * screens that a later build replaced.
     */
    private final List<ActivityController<WhereIsMyCabWithConfirmedActivity>> opened = new ArrayList<>();
    /**
     * The most recent controller and its activity. build overwrites both, and the view helpers
     * always read screen.
     */
    private ActivityController<WhereIsMyCabWithConfirmedActivity> controller;
    private WhereIsMyCabWithConfirmedActivity screen;

    @Before
    public void setUp() throws Exception {
        // With this executor, execute runs the background work on the calling thread. Only the
        // delivery of the result stays queued on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The io scheduler becomes the trampoline, so work subscribed on io runs on the
        // subscribing thread instead of a pool thread.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        backend = new BackendStandIn();
        backend.start(0);
        // Both server options point at this backend, the MPS option under mps/.
        BccApiClient.BccApiServerOption.PRODUCTION1.url = backend.url();
        BccApiClient.BccApiServerOption.MPS_PROD.url = backend.url() + "mps/";
        context = RuntimeEnvironment.getApplication();
        account = backend.addAccount("ann@example.com", "secret1", "Ann Lee");
        // The stored user carries the backend account's id, email and password.
        BccUserV2 user = new BccUserV2();
        user.userId = account.userId;
        user.contactEmail = "ann@example.com";
        user.password = "secret1";
        prefs = new SharedPreferencesHelper(context);
        prefs.setLoggedInUserV2(user);
        // Car S1 and its driver. The first test expects S1 as the taxi of a booking made with
        // bookNow.
        backend.addVehicle("S1", "Sedan", "1", "701", -37.8150, 144.9650);
        backend.addDriver("701", "1", "Kim Driver", "4.9");
        // These static fields outlive any single activity, so each test sets them to known values.
        // paymentAvailableObject is private, so it is reset through reflection.
        CenteredHomeScreen.cameFromGlobal = "";
        CenteredHomeScreen.driverFeatureIsAvailable = false;
        ReflectionHelpers.setStaticField(WhereIsMyCabWithConfirmedActivity.class, "paymentAvailableObject", null);
    }

    @After
    public void tearDown() throws Exception {
        // For each opened screen, runningThread is set to false, then the driver-status thread is
        // joined for at most 3 seconds, and the screen's Timer is cancelled so its tasks stop with
        // the test.
        for (ActivityController<WhereIsMyCabWithConfirmedActivity> each : opened) {
            WhereIsMyCabWithConfirmedActivity activity = each.get();
            ReflectionHelpers.setField(activity, "runningThread", false);
            Thread thread = ReflectionHelpers.getField(activity, "threadForDriverStatus");
            if (thread != null) {
                thread.join(3000);
            }
            ((Timer) ReflectionHelpers.getField(activity, "timer")).cancel();
        }
        // The backend is stopped after the screens, and then the Rx and AsyncTask overrides are
        // undone.
        backend.stop();
        RxJavaPlugins.reset();
        ShadowPausedAsyncTask.reset();
    }

    /** Books from the pickup as the home screen does and returns the new booking's id. */
    private long book(String state, int suburbId, TimeMode timeMode, int minutesAhead) {
        // The pickup's address and location share one GeoPoint. The suburb id and state come from
        // the caller, and the ACT suburb is used for the case without payment.
        BccLocation pickup = new BccLocation();
        pickup.address = new BccAddress();
        pickup.address.geoPoint = new GeoPoint(PICKUP_LAT, PICKUP_LNG);
        pickup.geoPoint = pickup.address.geoPoint;
        pickup.address.suburb = new Suburb();
        pickup.address.suburb.id = suburbId;
        pickup.address.suburb.state = state;
        pickup.locationType = LocationType.PICKUP;
        BccLocation dropOff = new BccLocation();
        dropOff.address = new BccAddress();
        // This drop-off point is the marker a picked-up trip is expected to show.
        dropOff.address.geoPoint = new GeoPoint(-37.8676, 144.9770);
        dropOff.geoPoint = dropOff.address.geoPoint;
        dropOff.locationType = LocationType.DROP_OFF;
        BccBooking booking = new BccBooking();
        booking.contactName = "Ann Lee";
        booking.puLocations.add(pickup);
        booking.destLocations.add(dropOff);
        booking.carType = CarType.SEDAN;
        booking.timeMode = timeMode;
        // pickupTime is moved by minutesAhead. With SPECIFIC_TIME, 120 makes a booking scheduled
        // two hours ahead.
        booking.pickupTime.add(Calendar.MINUTE, minutesAhead);
        booking.fleetID = 1;
        // A one-element array lets the anonymous callback pass the response out, since a captured
        // local variable must be effectively final.
        final BookingStatusResponse[] made = new BookingStatusResponse[1];
        new CreateBookingTask(context, new AsyncTaskCallback() {
            @Override
            public void handleCallback(Object result, AsyncTaskType type, boolean hasError) {
                made[0] = (BookingStatusResponse) result;
            }

            @Override
            public void setErrorMsg(String message) {
            }
        }).execute(booking);
        // idle(0) runs the queued delivery of the result. If the callback never ran, made[0] is
        // still null and the return throws a NullPointerException.
        idle(0);
        return made[0].bookingID;
    }

    private long bookNow() {
        // Suburb 3000 in VIC with immediate dispatch is the booking most tests use.
        return book("VIC", 3000, TimeMode.NEXT_AVAILABLE, 0);
    }

    /**
     * Searches the account's bookings on the backend by bookingID and returns the live JSON, so
     * any edit changes what the screen's next poll reads. Returns null once the booking has been
     * removed.
     */
    private JsonObject serverBooking(long id) {
        for (JsonObject booking : account.bookings) {
            if (booking.get("bookingID").getAsLong() == id) {
                return booking;
            }
        }
        return null;
    }

    /**
     * Throws a NullPointerException if the booking is no longer on the account, because
     * serverBooking then returns null.
     */
    private void setServerStatus(long id, String status) {
        serverBooking(id).addProperty("status", status);
    }

    /**
     * Only creates and records the controller. Callers decide how far to drive the lifecycle; the
     * no-booking-id test, for example, stops at create.
     */
    private ActivityController<WhereIsMyCabWithConfirmedActivity> build(Intent intent) {
        controller = Robolectric.buildActivity(WhereIsMyCabWithConfirmedActivity.class, intent);
        opened.add(controller);
        screen = controller.get();
        return controller;
    }

    private void open(long id) {
        // Runs the full lifecycle, then idle(0) runs whatever opening the screen posted, such as
        // the handling of the first status reply.
        build(new Intent(context, WhereIsMyCabWithConfirmedActivity.class).putExtra(BundleKey.BOOKING_ID.key, id)).setup();
        idle(0);
    }

    private static void idle(int seconds) {
        // idleFor moves the paused main looper's clock forward by the given seconds and runs every
        // task that falls due in that time. Zero runs only the tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private GoogleMap map() {
        return ((CustomMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map_booking_frg)).getMap();
    }

    /**
     * Matches positions by exact LatLng equality, so the expected values must be exactly the ones
     * the screen used.
     */
    private boolean hasMarkerAt(LatLng position) {
        for (Marker marker : map().getMarkers()) {
            if (marker.getPosition().equals(position)) {
                return true;
            }
        }
        return false;
    }

    private Marker carMarker() {
        // A private field read through reflection. It stays null until the screen has placed the
        // car.
        return ReflectionHelpers.getField(screen, "carMarker");
    }

    /** Moves car S1, its report time the given seconds from now. */
    private void moveCar(double lat, double lng, int secondsAhead) {
        // After S1 moves, updatedTime in its coords is overwritten through reflection on the
        // backend's private vehicles map. The value is local time with no zone, shifted
        // secondsAhead into the future, so a test controls how far apart two reports are.
        backend.moveVehicle("S1", lat, lng);
        Map<String, JsonObject> vehicles = ReflectionHelpers.getField(backend, "vehicles");
        vehicles.get("S1").getAsJsonObject("coords").addProperty("updatedTime",
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(System.currentTimeMillis() + secondsAhead * 1000L)));
    }

    private void assertCarAt(double lat, double lng) {
        assertEquals(lat, carMarker().getPosition().latitude, 1e-7);
        assertEquals(lng, carMarker().getPosition().longitude, 1e-7);
    }

    /** Live threads started since {@code before} that run in this screen's code. */
    private static int screenThreadsSince(Set<Thread> before) {
        // Skips threads in the snapshot taken before. A new thread counts once if any frame of its
        // stack belongs to a nested or anonymous class of the screen, meaning the class name
        // starts with the screen's name followed by $. Frames of the screen class itself do not
        // count.
        int count = 0;
        for (Map.Entry<Thread, StackTraceElement[]> each : Thread.getAllStackTraces().entrySet()) {
            if (!before.contains(each.getKey())) {
                for (StackTraceElement frame : each.getValue()) {
                    if (frame.getClassName().startsWith(WhereIsMyCabWithConfirmedActivity.class.getName() + "$")) {
                        count++;
                        break;
                    }
                }
            }
        }
        return count;
    }

    private Intent nextStarted(Class<?> type) {
        // Takes started intents off the queue until one targets the wanted class. Earlier intents
        // are thrown away, and the test fails if none matches.
        Intent started = shadowOf(screen).getNextStartedActivity();
        while (started != null && !started.getComponent().getClassName().equals(type.getName())) {
            started = shadowOf(screen).getNextStartedActivity();
        }
        assertNotNull("no " + type.getSimpleName() + " started", started);
        return started;
    }

    private void returnResult(Intent request, int resultCode, Intent data) {
        // receiveResult calls onActivityResult with the request code that intent was started with.
        // idle(0) then runs whatever the result posted.
        shadowOf(screen).receiveResult(request, resultCode, data);
        idle(0);
    }

    @Test
    public void anAcceptedBookingShowsItsCarDriverAndEta() {
        // Once open returns, the first status reply has been applied: car S1, the driver, the ETA,
        // the en-route panel and the accepted flag. The camera sits on the pickup at zoom 14, and
        // the pickup marker is checked four seconds later.
        open(bookNow());

        assertEquals("S1", text(R.id.taxi_number));
        assertEquals("Your driver is Kim Driver", text(R.id.driver_name));
        assertEquals("1 min away", text(R.id.popup_tv_en_route_estimated_time));
        assertTrue(shown(R.id.screen_booking_confirmed_placeholder));
        assertTrue(shown(R.id.notification_llayout_en_route));
        assertTrue(prefs.getAcceptedStatus());
        assertEquals(14f, map().getCameraPosition().zoom, 0.01);
        assertEquals(new LatLng(PICKUP_LAT, PICKUP_LNG), map().getCameraPosition().target);
        idle(4);
        assertTrue(hasMarkerAt(new LatLng(PICKUP_LAT, PICKUP_LNG)));
    }

    @Test
    public void withoutABookingIdTheScreenCloses() {
        // A zero id and a missing id both leave the screen finishing after create alone, before
        // start or resume.
        build(new Intent(context, WhereIsMyCabWithConfirmedActivity.class).putExtra(BundleKey.BOOKING_ID.key, 0L)).create();
        assertTrue(screen.isFinishing());
        build(new Intent(context, WhereIsMyCabWithConfirmedActivity.class)).create();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void statusPollsFollowTheTripToItsEnd() {
        long id = bookNow();
        open(id);
        assertTrue(shown(R.id.act_where_is_my_cab_rl_notification));

        // Four seconds of looper time are enough for a poll to see each new status. PICKED_UP
        // moves the sheet to STEP2, hides the notification and swaps the pickup marker for the
        // drop-off marker.
        setServerStatus(id, "PICKED_UP");
        idle(4);
        assertEquals(context.getString(R.string.pick_up_title), text(R.id.n_my_booking_details_cab_title));
        assertFalse(shown(R.id.act_where_is_my_cab_rl_notification));
        assertEquals(OuterLayout.OPEN_STATUS.STEP2, ((OuterLayout) screen.findViewById(R.id.rlayout_root)).getOpenStatus());
        assertTrue(hasMarkerAt(new LatLng(-37.8676, 144.9770)));
        assertFalse(hasMarkerAt(new LatLng(PICKUP_LAT, PICKUP_LNG)));

        // COMPLETED finishes the screen with RESULT_OK and returns the pickup, wrapped with
        // Parceler, under CURRENT_LOCATION. It also clears the accepted flag and sets
        // CenteredHomeScreen.default_driver to -2.
        setServerStatus(id, "COMPLETED");
        idle(4);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        BccLocation pickup = Parcels.unwrap(shadowOf(screen).getResultIntent().getParcelableExtra(BundleKey.CURRENT_LOCATION.key));
        assertEquals(PICKUP_LAT, pickup.address.geoPoint.latitude, 1e-9);
        assertFalse(prefs.getAcceptedStatus());
        assertEquals(-2, CenteredHomeScreen.default_driver);
    }

    @Test
    public void aLostBookingClosesTheScreenAndOtherPollErrorsShowNetworkDown() throws Exception {
        long id = bookNow();
        open(id);
        // Once the booking is removed from the account, the next poll closes the screen.
        account.bookings.remove(serverBooking(id));
        idle(4);
        assertTrue(screen.isFinishing());

        open(bookNow());
        // With the backend stopped, a failing poll opens the NETWORK_DOWN illustration and the
        // screen stays open.
        backend.stop();
        idle(4);
        Intent networkDown = nextStarted(IllustrationActivity.class);
        assertEquals(IllustrationCategory.NETWORK_DOWN, networkDown.getSerializableExtra(BundleKey.ILLUSTRATION_TYPE.key));
        assertFalse(screen.isFinishing());
        backend.start(0);
    }

    @Test
    public void aFutureBookingShowsItsScheduleAndAnAcceptedPushPollsAtOnce() {
        long id = book("VIC", 3000, TimeMode.SPECIFIC_TIME, 120);
        open(id);
        idle(4);
        // A booking two hours ahead shows its scheduled details: the dispatch number from the
        // backend JSON, the car type name and a non-empty time.
        assertEquals("Booking scheduled", text(R.id.n_my_booking_details_title));
        assertEquals("" + serverBooking(id).get("dispatchBookingID").getAsLong(), text(R.id.n_my_booking_details_number));
        assertEquals("Sedan", text(R.id.n_my_booking_details_cartype_name));
        assertFalse(text(R.id.n_my_booking_details_now).isEmpty());

        JsonObject booking = serverBooking(id);
        // Accepting the booking on the backend alone does not change the screen: after ten seconds
        // of polls the title still reads scheduled.
        booking.addProperty("status", "ACCEPTED");
        booking.addProperty("carNumber", "S1");
        idle(10);
        assertEquals("Booking scheduled", text(R.id.n_my_booking_details_title));
        // The accept push goes through CabFirebaseMessagingService with type PUSH_ON_ACCEPTED.
        // startCommand(0, 1) delivers it with flags 0 and start id 1, and three seconds later the
        // car number shows.
        Robolectric.buildService(CabFirebaseMessagingService.class, new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("type", "PUSH_ON_ACCEPTED").putExtra("message", "accepted")).create().startCommand(0, 1);
        idle(3);
        assertEquals("S1", text(R.id.taxi_number));
    }

    @Test
    public void whileDispatchingTheBannersReassureAndSwipeAway() {
        long id = bookNow();
        // The status is set before opening, so the very first reply already reports DISPATCHING.
        setServerStatus(id, "DISPATCHING");
        open(id);
        idle(4);
        assertEquals(context.getString(R.string.driver_being_contacted), text(R.id.n_my_booking_details_thank_you));
        assertTrue(prefs.getDispatchStatus());
        View banner = screen.findViewById(R.id.panel_booking_notification);
        // The banner needs time to appear, so the loop idles one second at a time, for at most 40
        // seconds, and stops as soon as the banner is visible.
        for (int second = 0; second < 40 && !shown(R.id.panel_booking_notification); second++) {
            idle(1);
        }
        assertTrue(text(R.id.panel_booking_notification_text).startsWith("Thank you for choosing"));
        assertTrue(shown(R.id.panel_booking_notification));
        // A down event at y 200 and an up event 50 ms later at y 100 make an upward drag of 100
        // pixels. Two seconds later the banner is invisible.
        banner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 200, 0));
        banner.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, 100, 0));
        idle(2);
        assertEquals(View.INVISIBLE, banner.getVisibility());
    }

    @Test
    public void theCarIsTrackedOnTheMapAndRecentredAfterPickup() {
        long id = bookNow();
        open(id);
        // One second after opening, the car marker is titled S1 and sits at the position given to
        // the vehicle in setUp.
        idle(1);
        assertNotNull(carMarker());
        assertEquals("S1", carMarker().getTitle());
        assertEquals(new LatLng(-37.8150, 144.9650), carMarker().getPosition());

        // After the backend moves the car, 30 seconds of looper time let the marker reach the new
        // point.
        backend.moveVehicle("S1", -37.8145, 144.9640);
        idle(30);
        assertEquals(new LatLng(-37.8145, 144.9640), carMarker().getPosition());

        setServerStatus(id, "PICKED_UP");
        idle(4);
        // The recentre button is made visible by hand before the click. Afterwards it hides again
        // and the camera centres on the car at zoom 16.
        screen.findViewById(R.id.reCenterBtn).setVisibility(View.VISIBLE);
        screen.findViewById(R.id.reCenterBtn).performClick();
        idle(3);
        assertFalse(shown(R.id.reCenterBtn));
        assertEquals(carMarker().getPosition(), map().getCameraPosition().target);
        assertEquals(16f, map().getCameraPosition().zoom, 0.01);
    }

    @Test
    public void everyMoveOfTheCarIsFollowedAlsoAfterARoadRouteOrAReturn() {
        open(bookNow());
        idle(1);
        // Each short move is 0.00005 degrees of longitude, and each 20-second idle lets that move
        // finish before the next one starts.
        moveCar(-37.8150, 144.96505, 0);
        idle(20);
        moveCar(-37.8150, 144.96510, 0);
        idle(20);
        assertCarAt(-37.8150, 144.96510);

        // A long move after a long gap follows the road; a short move after it is still followed.
        moveCar(-37.8140, 144.9640, 10);
        idle(40);
        assertCarAt(-37.8140, 144.9640);
        // Reports set 10, 11 and 12 seconds ahead keep each report after the road-route move newer
        // than the one before it.
        moveCar(-37.81405, 144.9640, 11);
        idle(20);
        assertCarAt(-37.81405, 144.9640);

        // Tracking starts again after a return to the screen, and short moves are still followed.
        controller.pause().resume();
        idle(4);
        moveCar(-37.81410, 144.9640, 12);
        idle(20);
        assertCarAt(-37.81410, 144.9640);
    }

    @Test
    public void statusPollsStartNoFurtherDriverStatusThreads() {
        // With the driver feature on, the snapshot taken before opening means only threads started
        // after it are counted. Ten seconds of polls must leave exactly one such thread.
        CenteredHomeScreen.driverFeatureIsAvailable = true;
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        open(bookNow());
        idle(10);
        assertEquals(1, screenThreadsSince(before));
    }

    @Test
    public void theCallButtonRingsTheOperatorBeforeAcceptanceAndTheDriverAfter() {
        long id = book("VIC", 3000, TimeMode.SPECIFIC_TIME, 120);
        open(id);
        idle(4);
        // Before acceptance the button reads Call and dials the operator number from the
        // resources. Only the data string of that intent is checked.
        assertEquals(context.getString(R.string.call), text(R.id.callText));
        screen.findViewById(R.id.callIcon).performClick();
        assertEquals("tel:" + context.getString(R.string.nsp_phone_number), shadowOf(screen).getNextStartedActivity().getDataString());

        JsonObject booking = serverBooking(id);
        booking.addProperty("status", "ACCEPTED");
        booking.addProperty("carNumber", "S1");
        idle(60);
        // After acceptance and a minute of polls the label changes. The dial intent uses
        // ACTION_DIAL and carries the booking's paxConnectPhone from the backend.
        assertEquals(context.getString(R.string.call_driver), text(R.id.callText));
        screen.findViewById(R.id.callIcon).performClick();
        Intent dial = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + booking.get("paxConnectPhone").getAsString(), dial.getDataString());
    }

    @Test
    public void cancellingAsksFirstThenCancelsOnTheServerAndCloses() {
        long id = bookNow();
        open(id);
        // The first click only asks for confirmation: an illustration opens and the backend status
        // is still ACCEPTED.
        screen.findViewById(R.id.n_cancel_request_btn).performClick();
        Intent illustration = nextStarted(IllustrationActivity.class);
        assertEquals(IllustrationCategory.CANCEL_BOOKING, illustration.getSerializableExtra(BundleKey.ILLUSTRATION_TYPE.key));
        assertEquals("ACCEPTED", serverBooking(id).get("status").getAsString());

        // Confirming with RESULT_OK cancels the booking on the backend, finishes the screen and
        // stores the id as the ignored cancelled booking. Two seconds later, watchDogRunner is no
        // longer queued on watchDogHandler.
        returnResult(illustration, Activity.RESULT_OK, new Intent());
        assertEquals("CANCELLED", serverBooking(id).get("status").getAsString());
        assertTrue(screen.isFinishing());
        assertEquals(id, prefs.getIgnoredCancelledBookingId());
        idle(2);
        Handler watchDog = ReflectionHelpers.getField(screen, "watchDogHandler");
        assertFalse(watchDog.hasCallbacks(ReflectionHelpers.getField(screen, "watchDogRunner")));
    }

    @Test
    public void aRefusedCancelIsSentAgainAndAfterPickupACancelIsAWrongPickup() {
        long id = bookNow();
        open(id);
        // The backend switches to PICKED_UP before the screen has polled, so the cancel is refused
        // and the screen stays open.
        setServerStatus(id, "PICKED_UP");
        screen.findViewById(R.id.n_cancel_request_btn).performClick();
        returnResult(nextStarted(IllustrationActivity.class), Activity.RESULT_OK, new Intent());
        assertFalse(screen.isFinishing());
        setServerStatus(id, "ACCEPTED");
        // Setting cancelBookingStartTime 11 seconds in the past replaces waiting that long. With
        // the status back to ACCEPTED, two seconds of looper time let the cancel be sent again and
        // succeed.
        ReflectionHelpers.setField(screen, "cancelBookingStartTime", System.currentTimeMillis() - 11000);
        idle(2);
        assertEquals("CANCELLED", serverBooking(id).get("status").getAsString());
        assertTrue(screen.isFinishing());

        long pickedUp = bookNow();
        open(pickedUp);
        // This time the screen has already polled PICKED_UP before the cancel, and the cancel goes
        // through and closes the screen.
        setServerStatus(pickedUp, "PICKED_UP");
        idle(4);
        screen.findViewById(R.id.n_cancel_request_btn).performClick();
        returnResult(nextStarted(IllustrationActivity.class), Activity.RESULT_OK, new Intent());
        assertEquals("CANCELLED", serverBooking(pickedUp).get("status").getAsString());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aChosenCardAndThenCashPayForTheBooking() {
        // The card is added as not the default, so before any choice the payment title is the
        // default one.
        String cardId = backend.addCard(account, "VISA", "4111111111111111", "Personal", "12/29", false);
        long id = bookNow();
        open(id);
        assertEquals(context.getString(R.string.default_payment_title), text(R.id.paymentTitle));

        screen.findViewById(R.id.n_my_booking_details_payment_btn).performClick();
        Intent cardList = nextStarted(PaymentCardListActivity.class);
        // Each getter's fallback is the opposite of the expected value, so a missing
        // PAYMENT_AVAILABLE or MY_CARDS extra fails the check.
        assertTrue(cardList.getBooleanExtra(BundleKey.PAYMENT_AVAILABLE.key, false));
        assertFalse(cardList.getBooleanExtra(BundleKey.MY_CARDS.key, true));
        CardToDisplay card = new CardToDisplay();
        card.cardId = cardId;
        card.cardType = CardType.VISA;
        card.cardNumberDisplay = "**** 1111";
        // Returning the card puts its id on the backend booking, together with device data that
        // contains device_session_id. The label shows the card type with the last four digits.
        returnResult(cardList, Activity.RESULT_OK, new Intent().putExtra(BundleKey.CARD_TO_DISPLAY.key, card));
        idle(1);

        assertEquals(cardId, serverBooking(id).get("paymentCardId").getAsString());
        assertTrue(serverBooking(id).get("deviceData").getAsString().contains("device_session_id"));
        assertEquals("VISA 1111 is selected", text(R.id.n_my_booking_details_payment_text));
        assertEquals(context.getString(R.string.card_payment_title), text(R.id.paymentTitle));

        // The list returns Cash as a card of type CASH with no id.
        screen.findViewById(R.id.n_my_booking_details_payment_btn).performClick();
        CardToDisplay cash = new CardToDisplay();
        cash.cardType = CardType.CASH;
        returnResult(nextStarted(PaymentCardListActivity.class), Activity.RESULT_OK, new Intent().putExtra(BundleKey.CARD_TO_DISPLAY.key, cash));
        idle(1);
        // For cash, the booking's paymentCardId becomes the empty string.
        assertEquals("", serverBooking(id).get("paymentCardId").getAsString());
    }

    @Test
    public void googlePayIsExchangedForACardThatPaysForTheBooking() {
        long id = bookNow();
        open(id);
        screen.findViewById(R.id.n_my_booking_details_payment_btn).performClick();
        CardToDisplay gPay = new CardToDisplay();
        gPay.cardType = CardType.GPAY;
        // paidToken is a static field on AutoResolveHelper, set through reflection to a payment
        // result with one nonce. The finally clears it even when returnResult throws, so it cannot
        // leak into later tests.
        ReflectionHelpers.setStaticField(com.google.android.gms.wallet.AutoResolveHelper.class, "paidToken",
                "{\"androidPayCards\":[{\"nonce\":\"nonce-1\"}]}");
        try {
            returnResult(nextStarted(PaymentCardListActivity.class), Activity.RESULT_OK, new Intent().putExtra(BundleKey.CARD_TO_DISPLAY.key, gPay));
            idle(1);
        } finally {
            ReflectionHelpers.setStaticField(com.google.android.gms.wallet.AutoResolveHelper.class, "paidToken", null);
        }
        // The nonce is exchanged for a new GPAY card on the account, and the booking is paid with
        // that card's id.
        String paidWith = serverBooking(id).get("paymentCardId").getAsString();
        assertEquals("GPAY", account.cards.get(0).get("cardType").getAsString());
        assertEquals(account.cards.get(0).get("cardId").getAsString(), paidWith);
        assertEquals(context.getString(R.string.gpay_payment_title), text(R.id.paymentTitle));
    }

    @Test
    public void withoutPaymentInTheSuburbThePaymentButtonExplainsAndNotesAreHidden() {
        // A booking in ACT suburb 2600 has no payment: the notes button is hidden and the payment
        // button opens PAYMENT_NOT_AVAILABLE.
        open(book("ACT", 2600, TimeMode.NEXT_AVAILABLE, 0));
        assertFalse(shown(R.id.n_my_booking_details_notes_btn));
        screen.findViewById(R.id.n_my_booking_details_payment_btn).performClick();
        Intent illustration = nextStarted(IllustrationActivity.class);
        assertEquals(IllustrationCategory.PAYMENT_NOT_AVAILABLE, illustration.getSerializableExtra(BundleKey.ILLUSTRATION_TYPE.key));
    }

    @Test
    public void notesWrittenForTheDriverAreSavedOnTheBooking() {
        long id = bookNow();
        open(id);
        screen.findViewById(R.id.n_my_booking_details_notes_btn).performClick();
        Intent request = nextStarted(DriverNotesActivity.class);
        // The notes request starts with an empty string, since the booking has no remark yet.
        assertEquals("", request.getStringExtra(BundleKey.NOTES_TO_DRIVER.key));

        // The notes screen is built from the request intent, and its result goes back unchanged.
        // The spaces typed before and after the note are removed, both on the screen and in the
        // first pickup location's remark on the backend.
        ActivityController<DriverNotesActivity> notes = Robolectric.buildActivity(DriverNotesActivity.class, request).setup();
        ((EditText) notes.get().findViewById(R.id.driver_notes_text)).setText("  Gate 3, blue door ");
        notes.get().findViewById(R.id.driver_notes_save_btn).performClick();
        assertTrue(notes.get().isFinishing());
        Intent result = shadowOf(notes.get()).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(notes.get()).getResultCode());

        returnResult(request, Activity.RESULT_OK, result);
        assertEquals("Gate 3, blue door", text(R.id.textViewDriverNote));
        assertEquals("Gate 3, blue door", serverBooking(id).getAsJsonArray("puLocations").get(0).getAsJsonObject().get("remark").getAsString());
    }

    @Test
    public void theSheetAndTheDetailsOpenAndClose() {
        open(bookNow());
        OuterLayout sheet = screen.findViewById(R.id.rlayout_root);
        View chevron = screen.findViewById(R.id.chevron);
        // The first click on the title panel closes the sheet, and a second click brings it to
        // STEP1.
        screen.findViewById(R.id.n_my_booking_details_title_panel).performClick();
        idle(1);
        assertEquals(OuterLayout.OPEN_STATUS.CLOSED, sheet.getOpenStatus());
        screen.findViewById(R.id.n_my_booking_details_title_panel).performClick();
        idle(1);
        assertEquals(OuterLayout.OPEN_STATUS.STEP1, sheet.getOpenStatus());

        // The details button opens and closes the info panel. While it is open, the arrow is
        // rotated to -180 degrees.
        screen.findViewById(R.id.n_my_booking_details_btn).performClick();
        idle(1);
        assertTrue(shown(R.id.n_my_booking_details_info));
        assertEquals(-180f, screen.findViewById(R.id.n_my_booking_details_arrow).getRotation(), 0.01);
        screen.findViewById(R.id.n_my_booking_details_btn).performClick();
        idle(1);
        assertFalse(shown(R.id.n_my_booking_details_info));
    }

    @Test
    public void backOffersTheExitPopupAndPausingStopsThePolls() {
        long id = bookNow();
        open(id);
        // Back opens a CustomPopup under the tag "tag" instead of leaving the screen.
        screen.onBackPressed();
        idle(0);
        assertTrue(screen.getSupportFragmentManager().findFragmentByTag("tag") instanceof CustomPopup);
        assertFalse(screen.isFinishing());

        // While paused, ten seconds pass without the screen acting on COMPLETED. After resume,
        // four seconds are enough for it to finish.
        controller.pause();
        setServerStatus(id, "COMPLETED");
        idle(10);
        assertFalse(screen.isFinishing());
        controller.resume();
        idle(4);
        assertTrue(screen.isFinishing());
    }
}
