/*
 * Tests the Retrofit services that ApiModule provides, calling them over HTTP against a new
 * BackendStandIn for each test. startBackend points both server options at the backend, with the
 * MPS option under an mps/ path. It then stores a logged-in user that matches the backend account
 * and asks ApiModule for the three services. Each test calls one service, blocks on the first
 * reply with blockingFirst, and checks either the reply or the account state the backend keeps.
 * stopBackend shuts the server down after every test.
 */
package com.landavo.base.v5.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.landavo.api.client.BccApiClient;
import com.landavo.api.global.CardType;
import com.landavo.api.newmodels.base.V2ResponseModel;
import com.landavo.api.newmodels.base.V3GeoPoint;
import com.landavo.api.newmodels.booking.fare.FareResponse;
import com.landavo.api.newmodels.booking.fare.TaxiFareRequest;
import com.landavo.api.newmodels.booking.polyline.SnailTrainModel;
import com.landavo.api.newmodels.getaddress.BccAddress;
import com.landavo.api.ro.BccUserV2;
import com.landavo.api.ro.gpay.AndroidPayCard;
import com.landavo.api.ro.gpay.MPSNonceResponse;
import com.landavo.backend.BackendStandIn;
import com.landavo.base.v5.lib.SharedPreferencesHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The Retrofit services as ApiModule builds them, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RestServicesTest {

    private BackendStandIn backend;
    private BackendStandIn.Account account;
    private CabsApiService cabsApiService;
    private CabChargeApiService cabChargeApiService;
    private GPayApiService gPayApiService;

    @Before
    public void startBackend() throws Exception {
        backend = new BackendStandIn();
        // The backend starts with 0, and its address is then read back through url() rather than
        // fixed in the test.
        backend.start(0);
        BccApiClient.BccApiServerOption.PRODUCTION1.url = backend.url();
        // The mps/ suffix keeps the Google Pay endpoints on the same backend, under their own
        // path.
        BccApiClient.BccApiServerOption.MPS_PROD.url = backend.url() + "mps/";
        Context context = RuntimeEnvironment.getApplication();
        // The account and the stored user share the same email and password, so requests that
        // carry the stored login match this account.
        account = backend.addAccount("ann@example.com", "secret1", "Ann Lee");
        BccUserV2 user = new BccUserV2();
        user.contactEmail = "ann@example.com";
        user.password = "secret1";
        new SharedPreferencesHelper(context).setLoggedInUserV2(user);
        // ApiModule is created only after both URLs and the logged-in user are in place.
        ApiModule module = new ApiModule(context);
        cabsApiService = module.provideCabsApiService();
        cabChargeApiService = module.provideCabChargeApiService();
        gPayApiService = module.provideGPayApiService();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void aPointIsGeocodedToTheNearestKnownAddress() {
        // blockingFirst subscribes and waits on the test thread for the first reply. An error from
        // the call is rethrown here instead of being returned.
        V2ResponseModel<BccAddress> reply = cabsApiService.reverseGeoCoding(-37.8035, 144.9660).blockingFirst();
        assertTrue(reply.success);
        assertEquals("12 Lygon St, Carlton", reply.result.toShortAddressString());
        assertEquals("VIC", reply.result.suburb.state);
        assertTrue(reply.result.suburb.isServiceable);
        assertEquals(1, reply.result.fleetId);
    }

    @Test
    public void aPointFarFromAnyAddressFailsWithAMessage() {
        // A point far from every address the backend knows still gets a reply, with success false,
        // no result and a message.
        V2ResponseModel<BccAddress> reply = cabsApiService.reverseGeoCoding(-40.0, 150.0).blockingFirst();
        assertFalse(reply.success);
        assertNull(reply.result);
        assertEquals("No address was found at this location.", reply.message);
    }

    @Test
    public void aSearchTakesTheMatchNearestTheBiasOnlyWithGps() {
        // The second argument decides whether the bias point counts. With false, a different
        // match, Flinders Street Station, comes back; with true, the match nearest the bias wins.
        // A query with no match fails even when the bias is empty.
        assertEquals("Flinders Street Station", cabsApiService.searchAddressByGoogle("melbourne", false, "-37.67,144.84").blockingFirst().result.place.name);
        assertEquals("Melbourne Airport", cabsApiService.searchAddressByGoogle("melbourne", true, "-37.67,144.84").blockingFirst().result.place.name);
        assertFalse(cabsApiService.searchAddressByGoogle("nowhere street", true, "").blockingFirst().success);
    }

    @Test
    public void postedAddressPointsComeBackAsPointsNotAsPreviousAddresses() {
        // The three points are reverse geocoded first, so the posted points carry the backend's
        // own address data.
        BccAddress carlton = cabsApiService.reverseGeoCoding(-37.8030, 144.9668).blockingFirst().result;
        BccAddress stKilda = cabsApiService.reverseGeoCoding(-37.8676, 144.9770).blockingFirst().result;
        BccAddress southbank = cabsApiService.reverseGeoCoding(-37.8226, 144.9689).blockingFirst().result;
        // Carlton and St Kilda are both posted with point id 1. The list below has two entries and
        // St Kilda comes first, so the later post with the same id replaced the earlier one.
        post(carlton, "Home", 1);
        post(stKilda, "Home", 1);
        post(southbank, "Work", 2);

        // Posting address points leaves the previous-address list empty.
        assertTrue(cabsApiService.getPreviousAddresses().blockingFirst().isEmpty());

        List<BccAddress> points = cabsApiService.getAddressPoints().blockingFirst();
        assertEquals(2, points.size());
        assertEquals("St Kilda", points.get(0).suburb.name);
        assertEquals("Home", points.get(0).name);
        assertEquals(2, points.get(1).addressPointID);
    }

    /**
     * Changes the geocoded address in place before posting it, and fails the test unless the
     * backend reports success.
     */
    private void post(BccAddress address, String name, int addressPointID) {
        address.name = name;
        address.addressPointID = addressPointID;
        assertTrue(cabsApiService.postAddressPoints(address).blockingFirst().success);
    }

    @Test
    public void theFareGrowsWithDistanceFromTheFlagFall() {
        TaxiFareRequest request = new TaxiFareRequest();
        // Pickup and destination are the same point, so the estimate is for zero distance and
        // gives the flag-fall range.
        request.puLat = request.destLat = -37.8183;
        request.puLng = request.destLng = 144.9671;
        request.time = "2024-05-01T10:00:00";
        V2ResponseModel<FareResponse> standing = cabsApiService.getFareEstimation(request).blockingFirst();
        assertTrue(standing.success);
        assertEquals("$4 - $6", standing.result.fare.sedan.range);

        // Moving only the destination gives ranges that depend on distance. For the same trip the
        // maxi range is higher than the sedan range.
        request.destLat = -37.6690;
        request.destLng = 144.8410;
        FareResponse.Fares airport = cabsApiService.getFareEstimation(request).blockingFirst().result.fare;
        assertEquals("$38 - $46", airport.sedan.range);
        assertEquals("$54 - $65", airport.maxi.range);
    }

    @Test
    public void theDriverOfABookingComesFromItsVehicle() {
        // The vehicle and the driver share the value "501", and the booking names only the car T7.
        // The driver's name that comes back shows the driver was found through the vehicle.
        backend.addVehicle("T7", "Sedan", "1", "501", -37.81, 144.96);
        backend.addDriver("501", "1", "Kim Driver", "4.9");
        long bookingId = backend.addBooking(account, "ACCEPTED", "T7");
        assertEquals("Kim Driver", cabsApiService.getDriverDetail(bookingId).blockingFirst().displayName);
    }

    @Test
    public void thePolylineRunsStraightFromOriginToDestination() {
        // Worked example: from (-37.8, 144.9) to (-37.9, 145.0), 11 points make 10 equal steps of
        // 0.01 degree in each direction. So point 5 is (-37.85, 144.95) and point 10 is the
        // destination. The 1e-9 tolerance absorbs floating-point error.
        SnailTrainModel route = cabChargeApiService.getPolylinePoints("-37.800000,144.900000", "-37.900000,145.000000").blockingFirst();
        assertTrue(route.success);
        assertEquals(11, route.polyline.size());
        V3GeoPoint middle = route.polyline.get(5);
        assertEquals(-37.85, middle.latitude, 1e-9);
        assertEquals(144.95, middle.longitude, 1e-9);
        assertEquals(145.0, route.polyline.get(10).longitude, 1e-9);
    }

    @Test
    public void aGooglePayNonceBecomesACardOfTheUser() {
        // Only the nonce is filled in, and the user id is passed as a string.
        AndroidPayCard card = new AndroidPayCard();
        card.nonce = "tokencc_abc_123456";
        MPSNonceResponse reply = gPayApiService.putMPSNonceResponse(card, String.valueOf(account.userId)).blockingFirst();
        // The reply turns into a GPAY display card. The account now holds exactly one card, whose
        // id matches the reply and whose type is GPAY.
        assertEquals(CardType.GPAY, reply.toDisplayCard().cardType);
        assertEquals(1, account.cards.size());
        assertEquals(reply.cardId, account.cards.get(0).get("cardId").getAsString());
        assertEquals("GPAY", account.cards.get(0).get("cardType").getAsString());
    }
}
