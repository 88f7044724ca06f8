package com.landavo.base.v5.asyctask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;

import com.landavo.api.client.BccApiClient;
import com.landavo.api.client.BccVehicleClient;
import com.landavo.api.exception.MyException;
import com.landavo.api.global.CardType;
import com.landavo.api.global.DispatchStatus;
import com.landavo.api.newmodels.getaddress.GeoPoint;
import com.landavo.api.newmodels.passenger.DriverDetails;
import com.landavo.api.newmodels.passenger.PreferredDriverStatus;
import com.landavo.api.ro.BccBookingSummary;
import com.landavo.api.ro.BccUserV2;
import com.landavo.api.ro.CardToDisplay;
import com.landavo.backend.BackendStandIn;
import com.landavo.base.v5.R;
import com.landavo.base.v5.activity.user.model.RegistrationInputsModel;
import com.landavo.base.v5.asyctask.account.CreateAccountTask;
import com.landavo.base.v5.asyctask.passenger.GetPreferredDriverStatus;
import com.landavo.base.v5.asyctask.passenger.GetPreferredDrivers;
import com.landavo.base.v5.asyctask.passenger.GetPreferredDriversByBookingID;
import com.landavo.base.v5.global.AsyncTaskType;
import com.landavo.base.v5.global.Utilities;
import com.landavo.base.v5.lib.SharedPreferencesHelper;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's tasks through the real API clients against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TasksAgainstBackendTest {

    /**
     * Built again for each test, so cards, bookings and vehicles added in one test never reach
     * another.
     */
    private BackendStandIn backend;
    /**
     * The seeded account; tests add cards and bookings to it and read its booking records
     * directly.
     */
    private BackendStandIn.Account account;
    private Context context;

    /** What a task hands back to its screen. */
    static class Recorder implements AsyncTaskCallback {
        /**
         * Each callback overwrites these fields, so a test uses a new Recorder for every task run
         * it wants to inspect separately.
         */
        Object result;
        AsyncTaskType type;
        boolean hasError;
        /**
         * Only setErrorMsg writes this, so it stays null for any task that never reports a
         * message.
         */
        String errorMsg;

        /**
         * Leaves errorMsg alone, so the message and the error flag come from two separate calls by
         * the task.
         */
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
        // The URL is a static field, so it outlives a test; setting it here on every run also
        // undoes a change like the one in the vehicle-client test.
        BccApiClient.BccApiServerOption.PRODUCTION1.url = backend.url();
        context = RuntimeEnvironment.getApplication();
        account = backend.addAccount("ann@example.com", "secret1", "Ann Lee");
        // Tasks read the stored user's email and password for their API header, so every task call
        // in a test authenticates as this account.
        signIn("ann@example.com", "secret1");
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /**
     * Only email and password are filled in; storing a wrong password makes every later
     * authenticated task fail as a refused sign-in.
     */
    private void signIn(String email, String password) {
        BccUserV2 user = new BccUserV2();
        user.contactEmail = email;
        user.password = password;
        new SharedPreferencesHelper(context).setLoggedInUserV2(user);
    }

    /**
     * executeOnExecutor with Runnable::run does the background work on the test thread, and idling
     * the main looper then delivers the posted result, so the callback has fired before run
     * returns.
     */
    @SafeVarargs
    private static <P> void run(AsyncTask<P, ?, ?> task, P... params) {
        task.executeOnExecutor(Runnable::run, params);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void cardsThatTheBackendHoldsComeBack() {
        // Visa is added first and not default, Amex second as default; the assertions below expect
        // the cards back in that order.
        String visaId = backend.addCard(account, "VISA", "4111111111111111", "Personal", "12/29", false);
        backend.addCard(account, "AMEX", "378282246310005", "Work", "01/30", true);

        Recorder all = new Recorder();
        run(new GetCardsTask(context, all));
        assertEquals(AsyncTaskType.GET_CARDS, all.type);
        assertFalse(all.hasError);
        List<CardToDisplay> cards = (List<CardToDisplay>) all.result;
        assertEquals(2, cards.size());
        assertEquals(CardType.VISA, cards.get(0).cardType);
        // Only the last four digits come back, masked as "**** 1111".
        assertEquals("**** 1111", cards.get(0).cardNumberDisplay);
        assertFalse(cards.get(0).isDefault);
        assertTrue(cards.get(1).isDefault);

        Recorder one = new Recorder();
        // Passing a card id switches the task to single-card mode: the type becomes GET_ONE_CARD
        // and the result is one CardToDisplay, not a list.
        run(new GetCardsTask(context, one), visaId);
        assertEquals(AsyncTaskType.GET_ONE_CARD, one.type);
        assertEquals(visaId, ((CardToDisplay) one.result).cardId);
    }

    @Test
    public void aRefusedSignInReachesTheScreenAsTheServersMessage() {
        // Replacing the stored password makes the server refuse the call; its own message is
        // passed to the screen and the result is still a list, just empty.
        signIn("ann@example.com", "wrong");
        Recorder cards = new Recorder();
        run(new GetCardsTask(context, cards));
        assertTrue(cards.hasError);
        assertEquals("Username or password incorrect.", cards.errorMsg);
        assertTrue(((List<?>) cards.result).isEmpty());
    }

    @Test
    public void anAccountMadeThroughTheTaskComesBackAndIsKept() {
        RegistrationInputsModel inputs = new RegistrationInputsModel();
        inputs.setEmail("bo@example.com");
        inputs.setPassword("pass99");
        inputs.setFullName("Bo Tran Nguyen");
        inputs.setTwoLetterRegionName("AU");
        inputs.setPhoneNumber("+61400111222");
        inputs.setVerificationCode("1234");
        backend.sentCodes.put("+61400111222", "1234");

        Recorder recorder = new Recorder();
        run(new CreateAccountTask(context, recorder), inputs);
        assertFalse(recorder.hasError);
        BccUserV2 user = (BccUserV2) recorder.result;
        // The full name is split at its first space: "Bo Tran Nguyen" gives first name "Bo" and
        // last name "Tran Nguyen".
        assertEquals("Bo", user.firstName);
        assertEquals("Tran Nguyen", user.lastName);
        assertEquals("bo@example.com", user.contactEmail);
        assertEquals("pass99", user.password);
        assertTrue(user.isContactPhoneVerified);
        assertEquals(backend.account("bo@example.com").userId, user.userId);

        Recorder again = new Recorder();
        // The same inputs a second time hit the now-existing email and come back as an error with
        // the server's message.
        run(new CreateAccountTask(context, again), inputs);
        assertTrue(again.hasError);
        assertEquals("An account with this email address already exists.", again.errorMsg);
    }

    @Test
    public void bookingSummariesComeNewestFirst() {
        // The completed booking is added first, so newest-first order puts the accepted one at
        // index 0.
        long completed = backend.addBooking(account, "COMPLETED", null);
        long active = backend.addBooking(account, "ACCEPTED", null);

        Recorder recorder = new Recorder();
        run(new GetBookingHistorySummaryTask(context, recorder), false);
        List<BccBookingSummary> summaries = (List<BccBookingSummary>) recorder.result;
        assertEquals(2, summaries.size());
        assertEquals(active, summaries.get(0).bookingID);
        assertEquals(DispatchStatus.ACCEPTED, summaries.get(0).status);
        assertEquals(completed, summaries.get(1).bookingID);
    }

    @Test
    public void theDriverOfABookingBecomesAndStaysPreferred() {
        backend.addVehicle("T7", "Sedan", "1", "501", -37.81, 144.96);
        backend.addDriver("501", "1", "Kim Driver", "4.9");
        String bookingId = String.valueOf(backend.addBooking(account, "COMPLETED", "T7"));
        account.bookings.get(0).addProperty("reqDriverNo", "501");

        Recorder added = new Recorder();
        // The result is an Object[] whose element 2 holds the driver list.
        run(new GetPreferredDriversByBookingID(context, added), bookingId, "true");
        assertFalse(added.hasError);
        assertEquals("Kim Driver", ((List<DriverDetails>) ((Object[]) added.result)[2]).get(0).driver_name);

        Recorder listed = new Recorder();
        run(new GetPreferredDrivers(context, listed));
        // For this task the driver list sits at element 0 of the result array.
        List<DriverDetails> drivers = (List<DriverDetails>) ((Object[]) listed.result)[0];
        assertEquals(1, drivers.size());
        assertEquals("501", drivers.get(0).dispatch_driver_number);

        Recorder status = new Recorder();
        run(new GetPreferredDriverStatus(context, status), bookingId);
        assertEquals("ACCEPTED", ((List<PreferredDriverStatus>) ((Object[]) status.result)[2]).get(0).preferred_status);
    }

    @Test
    public void aRefusedPreferredDriverCallIsReportedAsAFailure() {
        // No vehicle is given, so the booking has no driver and adding its driver as preferred is
        // refused with the server's message.
        String bookingId = String.valueOf(backend.addBooking(account, "COMPLETED", null));
        Recorder added = new Recorder();
        run(new GetPreferredDriversByBookingID(context, added), bookingId, "true");
        assertTrue(added.hasError);
        assertEquals("This booking has no driver.", added.errorMsg);

        // From here the stored password is wrong, so both later calls fail on authentication with
        // the same message.
        signIn("ann@example.com", "wrong");
        Recorder listed = new Recorder();
        run(new GetPreferredDrivers(context, listed));
        assertTrue(listed.hasError);
        assertEquals("Username or password incorrect.", listed.errorMsg);

        Recorder status = new Recorder();
        run(new GetPreferredDriverStatus(context, status), bookingId);
        assertTrue(status.hasError);
        assertEquals("Username or password incorrect.", status.errorMsg);
    }

    @Test
    public void aVehiclesTrackComesBackByIdAndByCarNumber() {
        // Adding the vehicle gives the first point and moving it the second, so its track holds
        // two points with the newest at index 1.
        backend.addVehicle("T9", "Maxi", "2", "777", -37.80, 144.90);
        backend.moveVehicle("T9", -37.81, 144.91);

        Recorder byId = new Recorder();
        run(new GetVehicleGeoPointsTask(context, byId), "T9");
        assertEquals(AsyncTaskType.GET_VEHICLE_GEO_POINTS, byId.type);
        List<GeoPoint> track = (List<GeoPoint>) ((Object[]) byId.result)[1];
        assertEquals(2, track.size());
        assertEquals(-37.81, track.get(1).latitude, 1e-9);
        assertNotNull(track.get(1).updatedTime);

        Recorder byCar = new Recorder();
        // With car number and position added to the id, the task takes its other path and reports
        // the _TLC type.
        run(new GetVehicleGeoPointsTask(context, byCar), "T9", "2", "-37.8", "144.9");
        assertEquals(AsyncTaskType.GET_VEHICLE_GEO_POINTS_TLC, byCar.type);
        assertEquals(2, ((List<GeoPoint>) ((Object[]) byCar.result)[1]).size());
    }

    @Test
    public void vehicleClientFourHundredsWithAndWithoutAMessage() throws Exception {
        // Using the client directly: an area with no vehicles gives an empty list, and an unknown
        // vehicle also gives an empty list with the server's message kept in getError rather than
        // thrown.
        BccVehicleClient client = new BccVehicleClient(backend.url());
        assertEquals(0, client.getNearByVehicles(Utilities.getBccApiHeader(context), -37.8, 144.9, 5).size());
        assertEquals(0, client.getVehicleGeoPoints(Utilities.getBccApiHeader(context), "NOPE").size());
        assertEquals("No such vehicle.", client.getError());

        // This server answers every path with 404 and no body (length -1), a client error that
        // carries no message.
        HttpServer bare = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        bare.createContext("/", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        bare.start();
        try {
            BccVehicleClient silent = new BccVehicleClient("http://127.0.0.1:" + bare.getAddress().getPort() + "/");
            try {
                silent.getVehicleGeoPoints(Utilities.getBccApiHeader(context), "T1");
                // Reached only when the call returned normally, which must fail the test.
                throw new AssertionError("no exception");
            } catch (MyException e) {
                // With no message in the response, the exception text is built from the status
                // code alone.
                assertEquals("Request error 404", e.getMessage());
            }
            // Pointing tasks at the bare server shows the task replacing the client's failure with
            // the app's generic connection-error string.
            BccApiClient.BccApiServerOption.PRODUCTION1.url = "http://127.0.0.1:" + bare.getAddress().getPort() + "/";
            Recorder recorder = new Recorder();
            run(new GetVehicleGeoPointsTask(context, recorder), "T1");
            assertTrue(recorder.hasError);
            assertEquals(context.getString(R.string.error_connection_error), recorder.errorMsg);
        } finally {
            // Runs even when an assertion fails, so the bare server is always stopped.
            bare.stop(0);
        }
    }
}
