/*
 * Runs the app's booking, vehicle, suburb, feature and route AsyncTasks against a BackendStandIn
 * started fresh for each test. Setup gives it one signed-in account, three vehicles and a driver.
 * run executes a task on the calling thread and then idles the main looper, so the task's callback
 * has reached its Recorder when run returns. Each task must be built with next() inside the run
 * call, because run returns whichever recorder next() made last. Assertions read both the returned
 * result and the callback type, error flag and error message that the task reported.
 */
package com.landavo.base.v5.asyctask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.AsyncTask;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.landavo.api.client.BccApiClient;
import com.landavo.api.global.CarType;
import com.landavo.api.global.Condition;
import com.landavo.api.global.DispatchStatus;
import com.landavo.api.global.LocationType;
import com.landavo.api.global.TimeMode;
import com.landavo.api.newmodels.getaddress.BccAddress;
import com.landavo.api.newmodels.getaddress.GeoPoint;
import com.landavo.api.newmodels.getaddress.Suburb;
import com.landavo.api.response.BookingDriver;
import com.landavo.api.response.BookingStatusResponse;
import com.landavo.api.ro.AppFeature;
import com.landavo.api.ro.BccBooking;
import com.landavo.api.ro.BccLocation;
import com.landavo.api.ro.BccUserV2;
import com.landavo.api.ro.BccVehicle;
import com.landavo.api.ro.BookingRating;
import com.landavo.api.ro.taxisubsidy.SubsidySchemeModel;
import com.landavo.backend.BackendStandIn;
import com.landavo.base.v5.asyctask.booking.SaveNotesTask;
import com.landavo.base.v5.asyctask.subsidy.GetSubsidySchemeTask;
import com.landavo.base.v5.global.AsyncTaskType;
import com.landavo.base.v5.global.RouteWithVehicleID;
import com.landavo.base.v5.lib.SharedPreferencesHelper;
import com.landavo.base.v5.lib.map.Route;
import com.landavo.base.v5.lib.map.RouteProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.GregorianCalendar;
import java.util.List;

/**
 * The booking, vehicle, suburb and route tasks as the screens run them, against the backend
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BookingTasksTest {

    /**
     * A new backend for each test, so bookings and vehicle state never carry over from one test to
     * the next.
     */
    private BackendStandIn backend;
    /**
     * The account the tests book under. Its bookings list lets a test confirm that a refused
     * request stored nothing.
     */
    private BackendStandIn.Account account;
    private Context context;

    /** What a task hands back to its screen; a Context too, as the route tasks need. */
    static class Recorder extends ContextWrapper implements AsyncTaskCallback {
        /**
         * The result, type and error flag come from one callback, and errorMsg from a separate
         * one. errorMsg stays null when the task reports no message.
         */
        Object result;
        AsyncTaskType type;
        boolean hasError;
        String errorMsg;

        Recorder(Context base) {
            super(base);
        }

        @Override
        public void handleCallback(Object result, AsyncTaskType type, boolean hasError) {
            this.result = result;
            this.type = type;
            this.hasError = hasError;
        }

        @Override
        public void setErrorMsg(String message) {
            errorMsg = message;
        }
    }

    @Before
    public void startBackend() throws Exception {
        backend = new BackendStandIn();
        backend.start(0);
        // Tasks that use the production server option now reach this test's backend.
        BccApiClient.BccApiServerOption.PRODUCTION1.url = backend.url();
        context = RuntimeEnvironment.getApplication();
        account = backend.addAccount("ann@example.com", "secret1", "Ann Lee");
        signIn("secret1");
        // S1 and M1 are close to the pickup point used by booking(), while S2 is much further
        // south-east and belongs to fleet 2. Driver 701 is the driver later returned for S1.
        backend.addVehicle("S1", "Sedan", "1", "701", -37.8150, 144.9650);
        backend.addVehicle("M1", "Maxi", "1", "702", -37.8137, 144.9632);
        backend.addVehicle("S2", "Sedan", "2", "703", -37.9000, 145.1000);
        backend.addDriver("701", "1", "Kim Driver", "4.9");
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    private void signIn(String password) {
        // The tasks sign in with the credentials saved here, so calling this again with another
        // password makes later tasks fail authentication.
        BccUserV2 user = new BccUserV2();
        user.contactEmail = "ann@example.com";
        user.password = password;
        new SharedPreferencesHelper(context).setLoggedInUserV2(user);
    }

    /** The recorder of the last task built with next(). */
    private Recorder recorder;

    private Recorder next() {
        recorder = new Recorder(context);
        return recorder;
    }

    @SafeVarargs
    private final <P> Recorder run(AsyncTask<P, ?, ?> task, P... params) {
        task.executeOnExecutor(Runnable::run, params);
        shadowOf(Looper.getMainLooper()).idle();
        return recorder;
    }

    /** A booking from Melbourne's centre, as the home screen fills one in. */
    private static BccBooking booking(CarType carType, TimeMode timeMode, int minutesAhead) {
        BccLocation pickup = new BccLocation();
        pickup.address = new BccAddress();
        pickup.address.geoPoint = new GeoPoint(-37.8136, 144.9631);
        pickup.address.suburb = new Suburb();
        pickup.address.suburb.id = 3000;
        pickup.address.suburb.name = "Melbourne";
        pickup.address.suburb.state = "VIC";
        pickup.locationType = LocationType.PICKUP;
        pickup.pax = 2;
        BccBooking booking = new BccBooking();
        booking.contactName = "Ann Lee";
        booking.puLocations.add(pickup);
        booking.carType = carType;
        booking.timeMode = timeMode;
        // Moves the booking's own pickupTime forward by the given number of minutes. A value of 0
        // keeps it as it was.
        booking.pickupTime.add(GregorianCalendar.MINUTE, minutesAhead);
        booking.fleetID = 1;
        return booking;
    }

    private BookingStatusResponse book(BccBooking booking) {
        return (BookingStatusResponse) run(new CreateBookingTask(context, next()), booking).result;
    }

    @Test
    public void aBookingGoesToTheNearestFreeCarOfItsType() {
        // Of the two sedans, S1 is nearer the pickup, so it takes the first booking.
        BookingStatusResponse first = book(booking(CarType.SEDAN, TimeMode.NEXT_AVAILABLE, 0));
        assertEquals(AsyncTaskType.CREATE_BOOKING, recorder.type);
        assertFalse(recorder.hasError);
        assertEquals(DispatchStatus.ACCEPTED, first.status);
        assertEquals("S1", first.carNumber);
        assertEquals(-37.8136, first.pickupGeoPoint.latitude, 1e-9);

        // With S1 busy, the next sedan booking goes to S2 even though S2 is in another fleet. The
        // third finds no free sedan, and its status says so.
        BookingStatusResponse second = book(booking(CarType.SEDAN, TimeMode.NEXT_AVAILABLE, 0));
        assertEquals("S2", second.carNumber);
        assertEquals(2, second.dispatchSystemID);
        assertNotEquals(first.bookingID, second.bookingID);

        assertEquals(DispatchStatus.NO_CAR_AVAILABLE, book(booking(CarType.SEDAN, TimeMode.NEXT_AVAILABLE, 0)).status);
    }

    @Test
    public void aRequestedDriverOrAFutureTimeDecidesTheDispatch() {
        BccBooking withDriver = booking(CarType.ANY, TimeMode.NEXT_AVAILABLE, 0);
        // Asking for driver 703 assigns that driver's car, S2, even though the car type is ANY and
        // S1 is nearer.
        withDriver.reqDriverNo = "703";
        BookingStatusResponse status = book(withDriver);
        assertEquals("S2", status.carNumber);
        assertEquals("703", status.reqdriverNumber);

        BookingStatusResponse future = book(booking(CarType.MAXI, TimeMode.SPECIFIC_TIME, 120));
        assertEquals(DispatchStatus.NOT_DISPATCHED, future.status);
        assertEquals("", future.carNumber);
        // A pickup 120 minutes ahead is held rather than dispatched. Its dispatch is due in over
        // 100 and at most 105 minutes.
        assertTrue(future.dispatchInSec > 100 * 60 && future.dispatchInSec <= 105 * 60);

        // Ten minutes ahead is close enough to dispatch at once, and the Maxi M1 is still free.
        assertEquals(DispatchStatus.ACCEPTED, book(booking(CarType.MAXI, TimeMode.SPECIFIC_TIME, 10)).status);
    }

    @Test
    public void aBookingWithoutPickupOrSignInIsRefused() {
        BccBooking noPickup = booking(CarType.SEDAN, TimeMode.NEXT_AVAILABLE, 0);
        // Only the address is removed. The pickup location itself stays in the list.
        noPickup.puLocations.get(0).address = null;
        book(noPickup);
        assertTrue(recorder.hasError);
        assertEquals("Please enter a pickup address.", recorder.errorMsg);

        BccBooking unknownCard = booking(CarType.SEDAN, TimeMode.NEXT_AVAILABLE, 0);
        unknownCard.paymentCardId = "C1";
        book(unknownCard);
        assertEquals("The selected payment card was not found.", recorder.errorMsg);

        signIn("wrong");
        book(booking(CarType.SEDAN, TimeMode.NEXT_AVAILABLE, 0));
        assertEquals("Username or password incorrect.", recorder.errorMsg);
        // None of the three refused requests left a booking on the account.
        assertTrue(account.bookings.isEmpty());
    }

    @Test
    public void theDetailCarriesWhatWasBooked() {
        long id = book(booking(CarType.MAXI, TimeMode.NEXT_AVAILABLE, 0)).bookingID;
        BccBooking detail = (BccBooking) run(new GetBookingDetailTask(context, next()), id).result;
        assertEquals(AsyncTaskType.GET_BOOKING_DETAIL, recorder.type);
        assertEquals(id, detail.bookingID);
        assertEquals(DispatchStatus.ACCEPTED, detail.status);
        assertEquals(CarType.MAXI, detail.carType);
        assertEquals(TimeMode.NEXT_AVAILABLE, detail.timeMode);
        assertEquals("Ann Lee", detail.contactName);
        assertEquals(Integer.valueOf(3000), detail.puLocations.get(0).address.suburb.id);
        assertEquals(2, detail.puLocations.get(0).pax);
        assertEquals(1, detail.fleetID);
        // The vehicle point is M1's position, the car assigned to this Maxi booking.
        assertEquals(-37.8137, detail.vehicleGeoPoint.latitude, 1e-9);
    }

    @Test
    public void theStatusFollowsTheCarAndAnUnknownBookingIsNotFound() {
        long id = book(booking(CarType.SEDAN, TimeMode.NEXT_AVAILABLE, 0)).bookingID;
        // The car's new position appears in the next status, which shows that the status reads the
        // live vehicle rather than a copy made at booking time.
        backend.moveVehicle("S1", -37.8140, 144.9635);
        BookingStatusResponse status = (BookingStatusResponse) run(new GetBookingStatusTask(context, next()), id).result;
        assertEquals(AsyncTaskType.GET_BOOKING_STATUS, recorder.type);
        assertEquals(DispatchStatus.ACCEPTED, status.status);
        assertEquals(-37.8140, status.vehicleGeoPoint.latitude, 1e-9);
        assertEquals(0, status.dispatchInSec);

        // No booking has this id. The error message is matched only by its start.
        run(new GetBookingStatusTask(context, next()), 999999L);
        assertTrue(recorder.hasError);
        assertTrue(recorder.errorMsg.startsWith("The requested bookings not found."));
    }

    @Test
    public void theDriverAndTheNumberToCallComeWithTheCar() {
        long waiting = book(booking(CarType.MAXI, TimeMode.SPECIFIC_TIME, 120)).bookingID;
        // A booking that is not yet dispatched has no car. It gets an empty number to call and an
        // error when asking for its driver.
        assertEquals("", run(new GetPaxConnectPhoneTask(context, next()), waiting).result);
        run(new GetDriverDetailsForBookingTask(context, next()), waiting);
        assertTrue(recorder.hasError);

        long id = book(booking(CarType.SEDAN, TimeMode.NEXT_AVAILABLE, 0)).bookingID;
        BookingDriver driver = (BookingDriver) run(new GetDriverDetailsForBookingTask(context, next()), id).result;
        assertEquals(AsyncTaskType.GET_DRIVER_DETAILS_FOR_BOOKING, recorder.type);
        assertEquals("Kim Driver", driver.displayName);

        String phone = (String) run(new GetPaxConnectPhoneTask(context, next()), id).result;
        assertEquals(AsyncTaskType.PAX_CONNECT_PHONE, recorder.type);
        assertFalse(phone.isEmpty());
        // Asking again returns the same number, so the number is kept per booking and not drawn
        // anew.
        assertEquals(phone, run(new GetPaxConnectPhoneTask(context, next()), id).result);
    }

    @Test
    public void notesBecomeTheRemarkOfThePickup() {
        long id = book(booking(CarType.SEDAN, TimeMode.NEXT_AVAILABLE, 0)).bookingID;
        // The booking id and the note are passed as two params of the same call.
        run(new SaveNotesTask(context, next()), id, "Gate 3, blue door");
        assertEquals(AsyncTaskType.SAVE_NOTES, recorder.type);
        assertFalse(recorder.hasError);
        BccBooking detail = (BccBooking) run(new GetBookingDetailTask(context, next()), id).result;
        assertEquals("Gate 3, blue door", detail.puLocations.get(0).remark);
    }

    @Test
    public void onlyACompletedTripIsRatedFromOneToFive() {
        // addBooking creates a booking already in a given state, COMPLETED here, which booking
        // through CreateBookingTask cannot produce.
        long completed = backend.addBooking(account, "COMPLETED", "S1");
        BookingRating rating = new BookingRating();
        rating.bookingID = completed;
        rating.driverRating = 4;
        rating.carRating = 1;
        run(new SaveRatingTask(context, next()), rating);
        assertEquals(AsyncTaskType.SAVE_RATING, recorder.type);
        assertFalse(recorder.hasError);
        assertEquals(4, ((BccBooking) run(new GetBookingDetailTask(context, next()), completed).result).driverRating);

        // The same rating object is sent again with only the driver score out of range. Only the 1
        // to 5 rule can explain the refusal.
        rating.driverRating = 6;
        run(new SaveRatingTask(context, next()), rating);
        assertEquals("Ratings go from 1 to 5.", recorder.errorMsg);

        // A freshly accepted booking is in range on scores but has not been completed.
        rating.bookingID = book(booking(CarType.SEDAN, TimeMode.NEXT_AVAILABLE, 0)).bookingID;
        rating.driverRating = 3;
        run(new SaveRatingTask(context, next()), rating);
        assertEquals("Only a completed trip can be rated.", recorder.errorMsg);
    }

    @Test
    public void aWrongPickupCancelsOnlyAPickedUpBookingAndCancellingStopsAtPickup() {
        long pickedUp = backend.addBooking(account, "PICKED_UP", "S1");
        // Once picked up, a booking can't be cancelled normally, yet the wrong-pickup task cancels
        // it.
        run(new CancelBookingTask(context, next()), pickedUp);
        assertEquals(AsyncTaskType.CANCEL_BOOKING, recorder.type);
        assertEquals("This booking can no longer be cancelled.", recorder.errorMsg);

        run(new WrongPickupTask(context, next()), pickedUp);
        assertEquals(AsyncTaskType.WRONG_PICKUP, recorder.type);
        assertFalse(recorder.hasError);
        assertEquals(DispatchStatus.CANCELLED, ((BccBooking) run(new GetBookingDetailTask(context, next()), pickedUp).result).status);

        long accepted = book(booking(CarType.SEDAN, TimeMode.NEXT_AVAILABLE, 0)).bookingID;
        // The rules are the reverse for an accepted booking: wrong pickup is refused and a normal
        // cancel succeeds.
        run(new WrongPickupTask(context, next()), accepted);
        assertTrue(recorder.hasError);
        run(new CancelBookingTask(context, next()), accepted);
        assertFalse(recorder.hasError);
        assertEquals(DispatchStatus.CANCELLED, ((BookingStatusResponse) run(new GetBookingStatusTask(context, next()), accepted).result).status);
    }

    @Test
    public void nearbyVehiclesComeNearestFirstWithTheirDetails() {
        // The params are the pickup latitude, longitude and a radius of 2.0. S2 lies outside that
        // radius.
        List<BccVehicle> vehicles = (List<BccVehicle>) run(new GetNearbyVehiclesTask(context, next()), -37.8136, 144.9631, 2.0).result;
        assertEquals(AsyncTaskType.NEARBY_VEHICLE, recorder.type);
        assertEquals(2, vehicles.size());
        // M1 comes first because it lies slightly nearer the given point than S1.
        assertEquals("M1", vehicles.get(0).carInfo.carNumber);
        assertEquals("S1", vehicles.get(1).carInfo.carNumber);

        BccVehicle vehicle = (BccVehicle) run(new GetVehicleDetailsTask(context, next()), "S2").result;
        assertEquals(AsyncTaskType.GET_VEHICLE_DETAILS, recorder.type);
        assertEquals("Sedan", vehicle.carInfo.type);
        assertEquals(145.1, vehicle.carInfo.coords.longitude, 1e-9);
    }

    @Test
    public void aSuburbsFeaturesAndCarConditionsAndTheSubsidySchemes() {
        List<AppFeature> features = (List<AppFeature>) run(new GetAppFeaturesBySuburbTask(context, next()), 3000).result;
        assertEquals(AsyncTaskType.GET_APP_FEATURE, recorder.type);
        assertEquals("PaymentV2", features.get(0).name);
        assertEquals("myDriver", features.get(1).name);
        // An unknown suburb id gives an empty list rather than an error.
        assertTrue(((List<?>) run(new GetAppFeaturesBySuburbTask(context, next()), -1).result).isEmpty());

        List<Condition> conditions = (List<Condition>) run(new GetCarConditionsBySuburbTask(context, next()), 3141).result;
        assertEquals(AsyncTaskType.GET_CAR_CONDITIONS, recorder.type);
        assertEquals(7, conditions.size());
        assertTrue(conditions.contains(Condition.ONE_WHEELCHAIR));
        assertFalse(conditions.contains(Condition.SILVER_SERVICE));

        // Port 1 on the local host has nothing listening, so the call fails. The task then reports
        // an error together with an empty list. The URL is restored right after, so the subsidy
        // step still reaches the backend.
        BccApiClient.BccApiServerOption.PRODUCTION1.url = "http://127.0.0.1:1/";
        assertTrue(((List<?>) run(new GetCarConditionsBySuburbTask(context, next()), 3141).result).isEmpty());
        assertTrue(recorder.hasError);
        BccApiClient.BccApiServerOption.PRODUCTION1.url = backend.url();

        List<SubsidySchemeModel> schemes = (List<SubsidySchemeModel>) run(new GetSubsidySchemeTask(context, next())).result;
        assertEquals(AsyncTaskType.GET_SUBSIDY_SCHEME, recorder.type);
        assertEquals("SA", schemes.get(2).state);
        assertTrue(schemes.get(2).isEnabled);
    }

    @Test
    public void reverseGeocodingFindsTheNearestSuburb() {
        BccAddress address = (BccAddress) run(new ReverseGeocodeLookupTask(context, next()), new LatLng(-34.93, 138.61)).result;
        assertEquals(AsyncTaskType.REVERSE_GEOCODE_LOOKUP, recorder.type);
        assertEquals("Adelaide", address.suburb.name);
        assertEquals("SA", address.suburb.state);
        assertEquals(-34.93, address.geoPoint.latitude, 1e-9);
    }

    @Test
    public void routesDriveFromOnePointToTheOther() {
        LatLng from = new LatLng(-37.8136, 144.9631);
        LatLng to = new LatLng(-37.8236, 144.9631);
        // The two points differ by 0.01° of latitude, about 1112 m, since a degree of latitude is
        // about 111.2 km.
        String url = RouteProvider.getUrl(from.latitude, from.longitude, to.latitude, to.longitude, false);

        Route route = (Route) run(new GetGoogleRouteTask(next()), url).result;
        assertEquals(AsyncTaskType.GET_GOOGLE_ROUTE, recorder.type);
        assertEquals(1112, route.getDistance(), 2);
        assertEquals(100, route.getDuration(), 1);
        assertEquals(from, route.points.get(0));
        assertEquals(to, route.points.get(route.points.size() - 1));

        // The last constructor argument decides the speed flag: 60000 leaves the route within the
        // limit, while 20000 for the same route sets exceedSpeed.
        RouteWithVehicleID slow = (RouteWithVehicleID) run(new GetGoogleRouteWithVehicleIDTask(next(), "S1", 0, from, to, 60000), url).result;
        assertEquals(AsyncTaskType.GET_GOOGLE_ROUTE_WITH_VEHICLE_ID, recorder.type);
        assertEquals("S1", slow.vehicleID);
        assertFalse(slow.exceedSpeed);
        assertEquals(route.points.size(), slow.mRoute.points.size());
        assertTrue(((RouteWithVehicleID) run(new GetGoogleRouteWithVehicleIDTask(next(), "S1", 0, from, to, 20000), url).result).exceedSpeed);

        // An origin that the backend cannot place makes the route task report an error.
        run(new GetGoogleRouteTask(next()), backend.url() + "maps/api/directions/json?origin=nowhere");
        assertTrue(recorder.hasError);
    }
}
