/*
 * Drives GetAddressActivity as the home screen opens it and checks what the activity sends back in
 * its result intent. The intent carries the current location, any pickup and destination, which
 * end is being chosen and a position. Searches go through the editor's search action and are
 * answered by the backend, and idle and until wait while those calls run. List rows are read
 * through BackendScreenTest.row, and results come back as Parcels-wrapped BccAddress extras under
 * the same keys the intent used.
 */
package com.landavo.base.v5.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.landavo.api.newmodels.getaddress.BccAddress;
import com.landavo.api.newmodels.getaddress.Place;
import com.landavo.api.newmodels.getaddress.Suburb;
import com.landavo.base.v5.R;
import com.landavo.base.v5.getaddress.GetAddressActivity;
import com.landavo.base.v5.getaddress.GetAddressActivity.AddressType;
import com.landavo.base.v5.global.BundleKey;
import com.landavo.base.v5.rest.ApiModule;
import com.landavo.base.v5.rest.CabsApiService;
import com.landavo.base.v5.view.clearableedittext.ClearableEditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Pickup and destination entry as the home screen opens it for one end or the other.
 */
@RunWith(RobolectricTestRunner.class)
public class AddressTest extends BackendScreenTest {

    /**
     * Both fields are replaced by every open; homeIsSavedOnTheServerThenOfferedInItsRow opens
     * twice, so references from the first screen are not reused.
     */
    private GetAddressActivity screen;
    private RecyclerView rows;

    /**
     * Fills only the place name and suburb name, which toShortAddressString joins as "name,
     * suburb", e.g. "Here, Southbank".
     */
    private static BccAddress place(String name, String suburb) {
        BccAddress address = new BccAddress();
        address.place = new Place();
        address.place.name = name;
        address.suburb = new Suburb();
        address.suburb.name = suburb;
        return address;
    }

    private void open(AddressType choice, BccAddress pickup, BccAddress destination) {
        // A null pickup or destination is wrapped as it is, so the screen opens with that end
        // empty. The current location is always "Here, Southbank".
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GetAddressActivity.class)
                .putExtra(BundleKey.CURRENT_LOCATION.key, Parcels.wrap(place("Here", "Southbank")))
                .putExtra(BundleKey.DESTINATION_PANEL_DESTINATION_ADDRESS.key, Parcels.wrap(destination))
                .putExtra(BundleKey.FROM_PICKUP.key, Parcels.wrap(pickup))
                .putExtra(BundleKey.ADDRESS_CHOICE_OPTION.key, choice)
                .putExtra(BundleKey.LATITUDE.key, -37.82)
                .putExtra(BundleKey.LONGITUDE.key, 144.96)
                .putExtra("addressEnterManually", false);
        screen = Robolectric.buildActivity(GetAddressActivity.class, intent).setup().get();
        rows = screen.findViewById(R.id.recyclerView);
        // Waits for the screen's first loads, so tests can read rows right after open.
        idle();
    }

    /** Until the screen's calls are answered: its progress bar shows while they run. */
    private void idle() {
        until(() -> screen.findViewById(R.id.progress_bar).getVisibility() != View.VISIBLE);
    }

    /**
     * Sends the search action after setting the text, as the keyboard's search key would. The
     * answer arrives later, so callers wait with until before they check anything.
     */
    private void search(int field, String query) {
        ClearableEditText edit = screen.findViewById(field);
        edit.setText(query);
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Reads the result the screen set. It only makes sense once the screen has finished or is
     * finishing, which is why tests wait for isFinishing first.
     */
    private BccAddress returned(String key) {
        return Parcels.unwrap(shadowOf(screen).getResultIntent().getParcelableExtra(key));
    }

    /**
     * Reads a row's address line; the home row shows the saved home address there.
     */
    private String rowText(int position) {
        return ((TextView) row(rows, position).findViewById(R.id.tv_item_place_address)).getText().toString();
    }

    @Test
    public void aSearchedDestinationIsReturnedWithThePickup() {
        // When the destination is chosen and a pickup already exists, the first search match
        // finishes the screen. The pickup comes back unchanged beside it.
        open(AddressType.DESTINATION, place("Flinders Street Station", "Melbourne"), null);
        search(R.id.destinationEditText, "Lygon");
        until(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("12 Lygon St, Carlton", returned(BundleKey.DESTINATION_PANEL_DESTINATION_ADDRESS.key).toShortAddressString());
        assertEquals("Flinders Street Station, Melbourne", returned(BundleKey.FROM_PICKUP.key).toShortAddressString());
    }

    @Test
    public void aSearchedPickupMovesOnToTheDestinationWhereTheAirportRowFinishes() {
        // While the pickup is chosen, row 0 is the current location. A pickup search fills the
        // pickup field with the match and moves focus to the destination field without finishing
        // the screen.
        open(AddressType.PICKUP, null, null);
        assertEquals("Current location", ((TextView) row(rows, 0).findViewById(R.id.tv_item_place_name)).getText().toString());
        search(R.id.pickupEditText, "Collins");
        until(() -> text(R.id.pickupEditText).equals("120 Collins St, Melbourne"));
        assertFalse(screen.isFinishing());
        assertTrue(screen.findViewById(R.id.destinationEditText).hasFocus());

        // Once the destination field has focus, row 0 is the airport row. Tapping it finishes the
        // screen with the airport as destination, with suburb "Melbourne Airport".
        assertEquals("Airport", ((TextView) row(rows, 0).findViewById(R.id.tv_item_place_name)).getText().toString());
        row(rows, 0).performClick();
        until(screen::isFinishing);
        assertEquals("Melbourne Airport", returned(BundleKey.DESTINATION_PANEL_DESTINATION_ADDRESS.key).suburb.name);
    }

    @Test
    public void theCurrentLocationRowGivesThePickup() {
        // Tapping the current location row finishes the screen at once, with no wait, returning
        // the intent's current location as the pickup.
        open(AddressType.PICKUP, null, place("Flinders Street Station", "Melbourne"));
        row(rows, 0).performClick();
        assertTrue(screen.isFinishing());
        assertEquals("Here, Southbank", returned(BundleKey.FROM_PICKUP.key).toShortAddressString());
    }

    @Test
    public void reverseSwapsTheEnds() {
        open(AddressType.DESTINATION, place("Flinders Street Station", "Melbourne"), null);
        // Reverse swaps the two fields. The destination was empty, so the pickup field becomes
        // empty and the old pickup moves to the destination field.
        screen.findViewById(R.id.addressReverse).performClick();
        assertEquals("", text(R.id.pickupEditText));
        assertEquals("Flinders Street Station, Melbourne", text(R.id.destinationEditText));
    }

    @Test
    public void homeIsSavedOnTheServerThenOfferedInItsRow() {
        open(AddressType.PICKUP, null, null);
        // With no home saved, row 1 offers to add one. Tapping it and then searching saves the
        // match as home on the server, and row 1 then shows that address.
        assertEquals(screen.getString(R.string.add_home_address), rowText(1));
        row(rows, 1).performClick();
        search(R.id.pickupEditText, "Acland");
        until(() -> rowText(1).equals("8 Acland St, St Kilda"));

        // The second screen reads the home back from the server. Picking it returns an address
        // named "Home" with the address point id the server gave it, 1.
        open(AddressType.DESTINATION, place("Flinders Street Station", "Melbourne"), null);
        assertEquals("8 Acland St, St Kilda", rowText(1));
        row(rows, 1).performClick();
        assertTrue(screen.isFinishing());
        BccAddress home = returned(BundleKey.DESTINATION_PANEL_DESTINATION_ADDRESS.key);
        assertEquals("Home", home.name);
        assertEquals(1, home.addressPointID);
    }

    /** Gives Ann a past booking between two points, their addresses as the stand-in's geocoder gives them. */
    private void booked(double pickupLat, double pickupLng, double destinationLat, double destinationLng) {
        // The addresses below are written into ann.bookings.get(0), so each call fills whichever
        // booking is first in that list.
        backend.addBooking(ann, "COMPLETED", null);
        // Reverse-geocodes each point through the app's own API service against the backend, so
        // each stored address has the shape the screen receives. blockingFirst waits for the
        // answer on this thread.
        CabsApiService api = new ApiModule(RuntimeEnvironment.getApplication()).provideCabsApiService();
        double[][] ends = {{pickupLat, pickupLng}, {destinationLat, destinationLng}};
        for (int i = 0; i < 2; i++) {
            JsonObject location = new JsonObject();
            location.add("address", new Gson().toJsonTree(api.reverseGeoCoding(ends[i][0], ends[i][1]).blockingFirst().result));
            JsonArray locations = new JsonArray();
            locations.add(location);
            // i == 0 is the pickup end and i == 1 the destination end.
            ann.bookings.get(0).add(i == 0 ? "puLocations" : "destLocations", locations);
        }
    }

    @Test
    public void pastPickupsAndDestinationsAreOfferedOnceEachNewestFirst() {
        // The point (-37.8183, 144.9671) is the first trip's pickup and the second trip's
        // destination. Rows 4 to 6 expect the second trip's pickup, then the shared point, then
        // the first trip's destination: the shared point appears once, where it first occurs, and
        // the list has 8 rows in all.
        booked(-37.8183, 144.9671, -37.6690, 144.8410);
        booked(-37.8030, 144.9668, -37.8183, 144.9671);
        open(AddressType.DESTINATION, place("Flinders Street Station", "Melbourne"), null);
        assertEquals(8, rows.getAdapter().getItemCount());
        String[] previous = {"12 Lygon St, Carlton", "Flinders St, Melbourne", "Departure Dr, Melbourne Airport"};
        for (int i = 0; i < previous.length; i++) {
            assertEquals(previous[i], ((TextView) row(rows, 4 + i).findViewById(R.id.tv_item_place_name)).getText().toString());
        }
    }

    @Test
    public void anAddressTheServerCannotFindShowsItsMessage() {
        // A search the server cannot match shows the server's message in an alert, and the screen
        // stays open.
        open(AddressType.DESTINATION, place("Flinders Street Station", "Melbourne"), null);
        search(R.id.destinationEditText, "Nowhere Lane");
        until(() -> shownAlert() != null);
        assertEquals("No address matches \"Nowhere Lane\".", alertText(shownAlert()));
        assertFalse(screen.isFinishing());
    }
}
