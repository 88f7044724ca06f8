/*
 * Runs RateDriver, PreferredDriver, EditDriver, SelectDriver and ChastelPopup under Robolectric
 * against a BackendStandIn server started with start(0), with the production API URLs pointed at
 * it. setUp runs every AsyncTask's background work on the calling thread and seeds one account
 * with two drivers, their vehicles and a completed booking. It also stores the signed-in user and
 * resets the static lists and ids that CenteredHomeScreen shares with these screens, since static
 * fields outlive a single test. Most tests then build a screen from the intent its caller would
 * send and call idle() to deliver queued main-looper work. They check the account's stored
 * bookings and preferred drivers, the preferences and the screen's result. tearDown stops the
 * server, drops Picasso's singleton and resets the task executor.
 */
package com.landavo.base.v5.drivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.landavo.api.client.BccApiClient;
import com.landavo.api.global.CarType;
import com.landavo.api.newmodels.passenger.DriverDetails;
import com.landavo.api.ro.BccUserV2;
import com.landavo.backend.BackendStandIn;
import com.landavo.base.v5.ButterKnifeClicks;
import com.landavo.base.v5.R;
import com.landavo.base.v5.activity.booking.homescreen.CenteredHomeScreen;
import com.landavo.base.v5.activity.core.CabsApplication;
import com.landavo.base.v5.asyctask.AsyncTaskCallback;
import com.landavo.base.v5.asyctask.passenger.GetPreferredDrivers;
import com.landavo.base.v5.chastel.ChastelPopup;
import com.landavo.base.v5.chastel.preferredDrivers.EditDriver;
import com.landavo.base.v5.chastel.saveDrivers.PreferredDriver;
import com.landavo.base.v5.chastel.saveDrivers.RateDriver;
import com.landavo.base.v5.chastel.selectDrivers.SelectDriver;
import com.landavo.base.v5.global.AsyncTaskType;
import com.landavo.base.v5.global.BundleKey;
import com.landavo.base.v5.lib.SharedPreferencesHelper;
import com.squareup.picasso.Picasso;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * The preferred-driver screens, opened with the intents their callers give, against the backend
 * stand-in. Tasks run in line.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferredDriversTest {

    /**
     * Answers the screens' API calls; setUp makes a new one for every test.
     */
    private BackendStandIn backend;
    /**
     * The signed-in account; its bookings and preferredDrivers lists hold what the server changed,
     * so tests assert on them directly.
     */
    private BackendStandIn.Account account;
    private Context context;
    private SharedPreferencesHelper prefs;
    /**
     * Id of the completed booking on vehicle T7, passed to the rating screens under
     * BOOKING_CHASTEL_SUMMARY.
     */
    private long booking;

    @Before
    public void setUp() throws Exception {
        // Background work finishes inside execute(), but results posted back to the main looper
        // still wait for idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ButterKnifeClicks.enable();
        backend = new BackendStandIn();
        backend.start(0);
        // Both API base URLs point at the local server, the MPS one under its mps/ path.
        BccApiClient.BccApiServerOption.PRODUCTION1.url = backend.url();
        BccApiClient.BccApiServerOption.MPS_PROD.url = backend.url() + "mps/";
        context = RuntimeEnvironment.getApplication();
        account = backend.addAccount("ann@example.com", "secret1", "Ann Lee");
        BccUserV2 user = new BccUserV2();
        user.userId = account.userId;
        user.contactEmail = "ann@example.com";
        user.password = "secret1";
        prefs = new SharedPreferencesHelper(context);
        prefs.setLoggedInUserV2(user);
        // Vehicle T7 carries driver 501 with "1" and T8 carries 502 with "2", matching each
        // driver's second value; the booking is on T7, so the rated driver is 501.
        backend.addVehicle("T7", "Sedan", "1", "501", -37.81, 144.96);
        backend.addDriver("501", "1", "Kim Driver", "4.9");
        backend.addVehicle("T8", "Sedan", "2", "502", -37.82, 144.97);
        backend.addDriver("502", "2", "Lou Driver", "4.7");
        booking = backend.addBooking(account, "COMPLETED", "T7");
        // Every test starts from empty driver lists, default_driver at -2, no requested driver,
        // the driver feature off and fleetID -1, so values the screens set later show up as
        // changes.
        CenteredHomeScreen.driverDetails_list = new ArrayList<>();
        CenteredHomeScreen.localDrivers = new ArrayList<>();
        CenteredHomeScreen.default_driver = -2;
        CenteredHomeScreen.globalreqDriverNo = "";
        CenteredHomeScreen.bookingGlobal = null;
        CenteredHomeScreen.driverFeatureIsAvailable = false;
        CenteredHomeScreen.fleetID = -1;
    }

    @After
    public void tearDown() {
        // the shared Picasso keeps two threads alive and only a non-default instance may shut down
        Picasso picasso = ReflectionHelpers.getStaticField(Picasso.class, "singleton");
        if (picasso != null) {
            ReflectionHelpers.setStaticField(Picasso.class, "singleton", null);
            picasso.shutdown();
        }
        backend.stop();
        // Restores the default executor so the inline override does not carry into other test
        // classes.
        ShadowPausedAsyncTask.reset();
    }

    private static void idle() {
        // Delivers everything queued on the main looper, including task results posted back from
        // the inline executor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JsonObject storedBooking() {
        // The account's first booking, the one setUp added; its JSON is where the server saves
        // ratings and status.
        return account.bookings.get(0);
    }

    private Intent rateIntent() {
        return new Intent(context, RateDriver.class).putExtra(BundleKey.BOOKING_CHASTEL_SUMMARY.key, booking);
    }

    /** The preferred-driver offer for four stars given to this booking. */
    private Intent offerIntent() {
        return new Intent(context, PreferredDriver.class).putExtra("ratings", "4").putExtra(BundleKey.BOOKING_CHASTEL_SUMMARY.key, booking);
    }

    /**
     * Opens RateDriver, lets its lookups finish, sets the stars and submits, then idles again so
     * the submit's tasks and their replies complete before the caller asserts.
     */
    private RateDriver rateWithStars(int stars) {
        RateDriver screen = Robolectric.buildActivity(RateDriver.class, rateIntent()).setup().get();
        idle();
        ((RatingBar) screen.findViewById(R.id.act_bkg_summary_rb_driver_rating)).setRating(stars);
        screen.findViewById(R.id.activity_rate_driver_submit).performClick();
        idle();
        return screen;
    }

    /** The preferred drivers the server holds, fetched the way the home screen fetches them. */
    private List<DriverDetails> fetchPreferredDrivers() {
        // A one-slot holder lets the anonymous callback hand back its result; the task's result is
        // an array whose first element is the driver list.
        final Object[][] reply = new Object[1][];
        new GetPreferredDrivers(context, new AsyncTaskCallback() {
            @Override
            public void handleCallback(Object result, AsyncTaskType taskType, boolean hasError) {
                reply[0] = (Object[]) result;
            }

            @Override
            public void setErrorMsg(String error) {
            }
        }).execute();
        idle();
        // If the callback never ran, reply[0] is null and this line throws, so a task that did not
        // finish within idle() fails the test.
        return (List<DriverDetails>) reply[0][0];
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String dialogMessage() {
        // Reads the message view of the most recent dialog, where the screens show server errors
        // and confirmations.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static void navigateUp(Toolbar toolbar) {
        // Every ImageButton child of the toolbar is clicked; the navigation button is one of them.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
    }

    private static String lastAnalyticsLabel() {
        // The label joins the last logged event's name and its eventLabel, for example
        // view_item:Back.
        List<Pair<String, Bundle>> events = CabsApplication.getFirebaseAnalytics().getLoggedEvents();
        Pair<String, Bundle> last = events.get(events.size() - 1);
        return last.first + ":" + last.second.getString("eventLabel");
    }

    @Test
    public void rateDriverNamesTheDriverAndSavesALowRating() {
        RateDriver screen = Robolectric.buildActivity(RateDriver.class, rateIntent()).setup().get();
        idle();
        assertEquals("How was your trip with Kim Driver?", text(screen, R.id.driverName));
        // Submit stays disabled until a star count is picked.
        assertFalse(screen.findViewById(R.id.activity_rate_driver_submit).isEnabled());

        ((RatingBar) screen.findViewById(R.id.act_bkg_summary_rb_driver_rating)).setRating(2);
        // Two stars is titled Bad and enables submit.
        assertEquals("Bad", text(screen, R.id.activity_rate_driver_rating_title));
        assertTrue(screen.findViewById(R.id.activity_rate_driver_submit).isEnabled());
        screen.findViewById(R.id.activity_rate_driver_submit).performClick();
        idle();

        // Two stars are saved on the booking at once, the booking is recorded as rated, and no
        // offer screen follows.
        assertEquals(2, storedBooking().get("driverRating").getAsInt());
        assertEquals(booking, prefs.getRatedBookingId());
        assertTrue(screen.isFinishing());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void aHighRatingOffersTheDriverWhoIsAddedOnYes() {
        // Five stars for a driver not yet preferred saves nothing yet: RateDriver passes the count
        // to PreferredDriver as a string extra and closes.
        RateDriver rate = rateWithStars(5);
        Intent offer = shadowOf(rate).getNextStartedActivity();
        assertEquals(PreferredDriver.class.getName(), offer.getComponent().getClassName());
        assertEquals("5", offer.getStringExtra("ratings"));
        assertTrue(rate.isFinishing());
        assertFalse(storedBooking().has("driverRating"));

        PreferredDriver screen = Robolectric.buildActivity(PreferredDriver.class, offer).setup().get();
        idle();
        assertEquals("Add Kim Driver as your Preferred Driver?", text(screen, R.id.driver_preferred_name));
        assertEquals("If yes, you'll have the option to request Kim Driver for advanced bookings.",
                text(screen, R.id.driver_preferred_message_textView));
        // The offer shows the rating it was given in its own rating bar.
        assertEquals(5f, ((RatingBar) screen.findViewById(R.id.popup_preferred_driver_rating_bar)).getRating(), 0f);

        screen.findViewById(R.id.popup_preferred_driver_button_yes).performClick();
        idle();
        // Yes adds driver 501 to the account, refreshes the home screen's driver list, saves the
        // rating from the offer and marks a default driver in preferences.
        assertEquals(1, account.preferredDrivers.size());
        assertEquals("501", account.preferredDrivers.get(0));
        assertEquals("Kim Driver", CenteredHomeScreen.driverDetails_list.get(0).driver_name);
        assertEquals(5, storedBooking().get("driverRating").getAsInt());
        assertEquals(booking, prefs.getRatedBookingId());
        assertTrue(prefs.isDefaultDriver());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void noOnTheOfferOnlySavesTheRating() {
        PreferredDriver screen = Robolectric.buildActivity(PreferredDriver.class, offerIntent()).setup().get();
        idle();
        screen.findViewById(R.id.popup_preferred_driver_button_no).performClick();
        idle();
        // No still saves the 4 stars from the ratings extra, adds no driver and records the
        // booking as rated.
        assertEquals(4, storedBooking().get("driverRating").getAsInt());
        assertTrue(account.preferredDrivers.isEmpty());
        assertEquals(booking, prefs.getRatedBookingId());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aHighRatingOfADriverAlreadyPreferredIsSavedWithoutAsking() {
        // Driver 501 is already preferred on the server and in the home screen list, and
        // globalreqDriverNo is set to 501.
        account.preferredDrivers.add("501");
        CenteredHomeScreen.driverDetails_list = fetchPreferredDrivers();
        CenteredHomeScreen.globalreqDriverNo = "501";
        int[] tasks = {0};
        // Counts the tasks that pass through the executor while still running each one in line.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            tasks[0]++;
            task.run();
        });

        RateDriver screen = rateWithStars(4);
        // the driver and the booking, then the preferred list and one save
        assertEquals(4, tasks[0]);
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals(4, storedBooking().get("driverRating").getAsInt());
        // The already-preferred driver sits at index 0 of the home screen list and becomes
        // default_driver without the offer screen.
        assertEquals(0, CenteredHomeScreen.default_driver);
        assertTrue(prefs.isDefaultDriver());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aRatingGivenBeforeTheBookingArrivesIsSavedOnBothScreens() {
        // Tasks are held instead of run, so both screens submit before any booking data has
        // loaded.
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        RateDriver rate = Robolectric.buildActivity(RateDriver.class, rateIntent()).setup().get();
        ((RatingBar) rate.findViewById(R.id.act_bkg_summary_rb_driver_rating)).setRating(2);
        rate.findViewById(R.id.activity_rate_driver_submit).performClick();
        PreferredDriver screen = Robolectric.buildActivity(PreferredDriver.class, offerIntent()).setup().get();
        screen.findViewById(R.id.popup_preferred_driver_button_no).performClick();

        // Once the held tasks run, both screens finish their saves; the booking ends with the
        // offer's 4 stars, the later of the two submissions.
        held.forEach(Runnable::run);
        idle();
        assertEquals(4, storedBooking().get("driverRating").getAsInt());
        assertEquals(booking, prefs.getRatedBookingId());
        assertTrue(rate.isFinishing());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aRatingTheServerRefusesOnTheOfferIsNotRecordedAsRated() {
        // Setting the booking to ACCEPTED makes the server refuse the rating.
        storedBooking().addProperty("status", "ACCEPTED");
        PreferredDriver screen = Robolectric.buildActivity(PreferredDriver.class, offerIntent()).setup().get();
        idle();
        screen.findViewById(R.id.popup_preferred_driver_button_no).performClick();
        idle();
        assertEquals("Only a completed trip can be rated.", dialogMessage());
        // A refused rating leaves the rated booking id at -1 and the screen open until the error
        // dialog's positive button is pressed.
        assertEquals(-1, prefs.getRatedBookingId());
        assertFalse(screen.isFinishing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theBlurredBackgroundIsMadeOnceAndNotAtEveryLayout() {
        // No booking extra is needed here; only the backgrounds of the two screens are compared.
        Intent offer = new Intent(context, PreferredDriver.class).putExtra("ratings", "4");
        Activity[] screens = {Robolectric.buildActivity(PreferredDriver.class, offer).setup().get(),
                Robolectric.buildActivity(RateDriver.class, rateIntent()).setup().get()};
        int[] roots = {R.id.main_driver_preferred_linear, R.id.mainroot_rate_driver_linear};
        idle();
        for (int i = 0; i < 2; i++) {
            View root = screens[i].findViewById(roots[i]);
            Drawable blurred = root.getBackground();
            // A forced global layout pass must leave the same Drawable, so the blur is set once
            // rather than on each layout callback.
            root.getRootView().getViewTreeObserver().dispatchOnGlobalLayout();
            assertSame(blurred, root.getBackground());
        }
    }

    @Test
    public void starsDraggedBackToNoneAreAskedForAndBackForgetsTheCarType() {
        // A stored car type lets the later back press show that it clears the setting.
        prefs.setCarType(CarType.MAXI);
        RateDriver screen = Robolectric.buildActivity(RateDriver.class, rateIntent()).setup().get();
        idle();
        RatingBar stars = screen.findViewById(R.id.act_bkg_summary_rb_driver_rating);
        stars.setRating(1);
        // Dragging back to zero restores the hint title; submitting then shows a toast and keeps
        // the screen open.
        stars.setRating(0);
        assertEquals(context.getString(R.string.drivers_rate_hint), text(screen, R.id.activity_rate_driver_rating_title));
        screen.findViewById(R.id.activity_rate_driver_submit).performClick();
        assertEquals("Please select ratings for the driver.", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        // Back closes the screen and clears the stored car type.
        assertNull(prefs.getCarType());
    }

    @Test
    public void aRatingTheServerRefusesShowsItsMessageAndClosesTheScreen() {
        storedBooking().addProperty("status", "ACCEPTED");
        // The refusal comes after submit; the dialog shows the server's message, and only its
        // positive button closes RateDriver.
        RateDriver screen = rateWithStars(3);
        assertEquals("Only a completed trip can be rated.", dialogMessage());
        assertFalse(screen.isFinishing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(screen.isFinishing());
    }

    private static String row(RecyclerView list, int row, int id) {
        // Reads a TextView in a row; only rows already laid out as children of the list can be
        // reached.
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void editDriverListsThePreferredDriversAndRemovesOne() {
        account.preferredDrivers.add("501");
        account.preferredDrivers.add("502");
        CenteredHomeScreen.driverDetails_list = fetchPreferredDrivers();
        // EditDriver lists the home screen's driverDetails_list, filled from the server with both
        // drivers in order.
        EditDriver screen = Robolectric.buildActivity(EditDriver.class, new Intent(context, EditDriver.class)).setup().get();
        idle();
        assertEquals("Preferred Drivers", screen.getSupportActionBar().getTitle());
        RecyclerView list = screen.findViewById(R.id.my_recycler_view);
        assertEquals(2, list.getChildCount());
        assertEquals("Kim Driver", row(list, 0, R.id.driver_name_one));
        assertEquals("Lou Driver", row(list, 1, R.id.driver_name_one));

        View remove = list.getChildAt(0).findViewById(R.id.activity_edit_driver_remove_item);
        remove.performClick();
        // The row's remove button shows a popup, so the test builds the same card_menu itself and
        // passes its remove item to onMenuItemClick.
        PopupMenu menu = new PopupMenu(screen, remove);
        menu.inflate(R.menu.card_menu);
        assertTrue(screen.onMenuItemClick(menu.getMenu().findItem(R.id.card_remove)));
        assertEquals(context.getString(R.string.info_confirmation_delete_card), dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming removes the first driver from the static list and from the adapter, leaving
        // the second driver in row 0.
        idle();
        assertEquals(1, CenteredHomeScreen.driverDetails_list.size());
        assertEquals(1, list.getChildCount());
        assertEquals("Lou Driver", row(list, 0, R.id.driver_name_one));

        navigateUp(screen.findViewById(R.id.toolbar_edit_drivers));
        // Going up logs a view_item event labelled Back before finishing.
        assertEquals("view_item:Back", lastAnalyticsLabel());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void selectDriverOffersTheFleetsDriversAndReturnsTheChoice() {
        account.preferredDrivers.add("501");
        account.preferredDrivers.add("502");
        CenteredHomeScreen.driverDetails_list = fetchPreferredDrivers();
        CenteredHomeScreen.driverFeatureIsAvailable = true;
        // Only drivers in fleet 2 are listed, so of the two preferred drivers only 502 remains.
        CenteredHomeScreen.fleetID = 2;
        SelectDriver screen = Robolectric.buildActivity(SelectDriver.class, new Intent(context, SelectDriver.class)).setup().get();
        idle();
        assertEquals("Select Preferred Driver", screen.getSupportActionBar().getTitle());
        RecyclerView list = screen.findViewById(R.id.my_recycler_view);
        assertEquals(1, list.getChildCount());
        assertEquals("Lou Driver", row(list, 0, R.id.driver_name_one));

        // the row's click target takes its position as id
        list.getChildAt(0).findViewById(0).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The chosen position is returned as the string 0 and also stored in default_driver.
        assertEquals("0", shadowOf(screen).getResultIntent().getStringExtra(BundleKey.SELECT_DRIVER.key));
        assertEquals(0, CenteredHomeScreen.default_driver);
    }

    @Test
    public void withTheDriverFeatureOffOnlyAnyDriverIsOfferedAndBackCancels() {
        account.preferredDrivers.add("501");
        CenteredHomeScreen.driverDetails_list = fetchPreferredDrivers();
        // With the feature off, the preferred list stays empty even though driver 501 is in fleet
        // 1; only the separate any-driver list has a row.
        CenteredHomeScreen.fleetID = 1;
        SelectDriver any = Robolectric.buildActivity(SelectDriver.class, new Intent(context, SelectDriver.class)).setup().get();
        idle();
        assertEquals(0, ((RecyclerView) any.findViewById(R.id.my_recycler_view)).getChildCount());
        RecyclerView anyList = any.findViewById(R.id.my_recycler_view11x);
        anyList.getChildAt(0).findViewById(R.id.main_layout_2_any).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(any).getResultCode());
        // Picking any driver returns the string -1 and sets default_driver to -1.
        assertEquals("-1", shadowOf(any).getResultIntent().getStringExtra(BundleKey.SELECT_DRIVER.key));
        assertEquals(-1, CenteredHomeScreen.default_driver);

        SelectDriver back = Robolectric.buildActivity(SelectDriver.class, new Intent(context, SelectDriver.class)).setup().get();
        navigateUp(back.findViewById(R.id.toolbar_select_drivers));
        assertEquals("view_item:Back", lastAnalyticsLabel());
        assertTrue(back.isFinishing());
        // Going up from SelectDriver cancels instead of returning a choice.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
    }

    @Test
    public void whatsNewShowsTwoPagesAndSkipCloses() {
        ChastelPopup screen = Robolectric.buildActivity(ChastelPopup.class, new Intent(context, ChastelPopup.class)).setup().get();
        idle();
        assertEquals("What's New?", screen.getSupportActionBar().getTitle());
        // The carousel view holds its ViewPager as its first child.
        ViewPager pager = (ViewPager) ((ViewGroup) screen.findViewById(R.id.carouselView)).getChildAt(0);
        assertEquals(2, pager.getAdapter().getCount());
        pager.setCurrentItem(1);
        idle();
        // After moving to the second page both pages are attached and the skip button is visible;
        // skip then closes the screen.
        assertEquals(2, pager.getChildCount());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.activity_chastel_skip).getVisibility());
        screen.findViewById(R.id.activity_chastel_skip).performClick();
        idle();
        assertTrue(screen.isFinishing());
    }
}
