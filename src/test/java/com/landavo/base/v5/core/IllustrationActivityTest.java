/*
 * Drives IllustrationActivity under Robolectric, covering one IllustrationCategory or a pair of
 * them in each test. Each test opens the screen through show(), which puts the category in the
 * intent under ILLUSTRATION_TYPE and runs the full setup. It then clicks the solid or border
 * button and checks the result code, result intent, started activity, tracked events or stored
 * preferences. Booking flags and the signed-in user are seeded through SharedPreferencesHelper
 * before the screen opens, because the screens read or clear them.
 */
package com.landavo.base.v5.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import com.kochava.base.Tracker;
import com.landavo.api.ro.BccUserV2;
import com.landavo.base.v5.R;
import com.landavo.base.v5.activity.booking.homescreen.CenteredHomeScreen;
import com.landavo.base.v5.activity.illustration.IllustrationActivity;
import com.landavo.base.v5.activity.illustration.IllustrationCategory;
import com.landavo.base.v5.activity.payment.AddCard;
import com.landavo.base.v5.activity.payment.cardlist.PaymentCardListActivity;
import com.landavo.base.v5.activity.user.Splash;
import com.landavo.base.v5.global.BundleKey;
import com.landavo.base.v5.lib.SharedPreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The illustration screen: what each category shows and what its two buttons do.
 */
@RunWith(RobolectricTestRunner.class)
public class IllustrationActivityTest {

    /**
     * setup() carries the activity through create, start and resume, so the category's layout and
     * button texts exist before any click.
     */
    private static ActivityController<IllustrationActivity> show(IllustrationCategory category) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IllustrationActivity.class)
                .putExtra(BundleKey.ILLUSTRATION_TYPE.key, category);
        return Robolectric.buildActivity(IllustrationActivity.class, intent).setup();
    }

    /**
     * performClick runs the button's click listener at once on the test thread.
     */
    private static void click(Activity activity, int buttonId) {
        activity.findViewById(buttonId).performClick();
    }

    private static String text(Activity activity, int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    @Test
    public void cancellingABookingClearsItsStoredStateOnlyWhenConfirmed() {
        SharedPreferencesHelper prefs = new SharedPreferencesHelper(RuntimeEnvironment.getApplication());
        // Both flags start true so the test can tell which button clears them.
        prefs.setDispatchStatus(true);
        prefs.setAcceptedStatus(true);

        IllustrationActivity keep = show(IllustrationCategory.CANCEL_BOOKING).get();
        // The solid button keeps the booking: the screen closes with RESULT_CANCELED and the
        // dispatch flag stays set.
        click(keep, R.id.solidButton);
        assertTrue(keep.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(keep).getResultCode());
        assertTrue(prefs.getDispatchStatus());

        IllustrationActivity cancel = show(IllustrationCategory.CANCEL_BOOKING).get();
        // The border button confirms the cancel: it returns RESULT_OK and clears both the dispatch
        // and accepted flags.
        click(cancel, R.id.borderButton);
        assertEquals(Activity.RESULT_OK, shadowOf(cancel).getResultCode());
        assertFalse(prefs.getDispatchStatus());
        assertFalse(prefs.getAcceptedStatus());
    }

    @Test
    public void networkDownCallsTheNetworkOrRetries() {
        // On the network-down screen the border button is the retry and only reports RESULT_OK to
        // the caller.
        IllustrationActivity retry = show(IllustrationCategory.NETWORK_DOWN).get();
        click(retry, R.id.borderButton);
        assertEquals(Activity.RESULT_OK, shadowOf(retry).getResultCode());

        IllustrationActivity call = show(IllustrationCategory.NETWORK_DOWN).get();
        click(call, R.id.solidButton);
        // Without the CALL_PHONE permission, the first press of the call button requests it
        // instead of dialling.
        ShadowActivity.PermissionsRequest request = shadowOf(call).getLastRequestedPermission();
        assertEquals(Manifest.permission.CALL_PHONE, request.requestedPermissions[0]);

        // With the permission granted, the same button now starts an ACTION_CALL intent with a
        // tel: URI.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        click(call, R.id.solidButton);
        Intent dial = shadowOf(call).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:5550100", dial.getDataString());
    }

    @Test
    public void locationServiceOffersSettingsOrManualEntry() {
        IllustrationActivity manual = show(IllustrationCategory.LOCATION_SERVICE).get();
        click(manual, R.id.borderButton);
        // The border button returns ENTER_MANUALLY as a string extra keyed by the enum class's
        // name.
        assertEquals(Splash.LOCATION_SELECT.ENTER_MANUALLY.name(),
                shadowOf(manual).getResultIntent().getStringExtra(Splash.LOCATION_SELECT.class.getName()));

        IllustrationActivity settings = show(IllustrationCategory.LOCATION_SERVICE).get();
        click(settings, R.id.solidButton);
        Intent opened = shadowOf(settings).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, opened.getAction());
        // Even a RESULT_CANCELED from the location settings screen comes back to the caller as
        // TURN_ON_LOCATION.
        shadowOf(settings).receiveResult(opened, Activity.RESULT_CANCELED, null);
        assertEquals(Splash.LOCATION_SELECT.TURN_ON_LOCATION.name(),
                shadowOf(settings).getResultIntent().getStringExtra(Splash.LOCATION_SELECT.class.getName()));
    }

    @Test
    public void addedCardGreetsTheUserByNameAndReturnsTheChoice() {
        BccUserV2 user = new BccUserV2();
        // The padded first name checks trimming: the trailing space must go so the name sits
        // directly before the exclamation mark in the title.
        user.firstName = " Ann ";
        new SharedPreferencesHelper(RuntimeEnvironment.getApplication()).setLoggedInUserV2(user);

        IllustrationActivity done = show(IllustrationCategory.ADD_CARD_SUCCESS).get();
        assertTrue(text(done, R.id.title).contains("Ann!"));
        click(done, R.id.solidButton);
        // The choice comes back as a serializable AddCard.ILLUSTRATION_RESULT under the literal
        // key ILLUSTRATION_RESULT; the solid button means GET_OUT.
        assertEquals(AddCard.ILLUSTRATION_RESULT.GET_OUT, shadowOf(done).getResultIntent().getSerializableExtra("ILLUSTRATION_RESULT"));

        IllustrationActivity another = show(IllustrationCategory.ADD_CARD_SUCCESS).get();
        click(another, R.id.borderButton);
        // The border button asks for another card.
        assertEquals(AddCard.ILLUSTRATION_RESULT.ANOTHER_CARD, shadowOf(another).getResultIntent().getSerializableExtra("ILLUSTRATION_RESULT"));
    }

    @Test
    public void addingACardLaterGoesHomeOrBackToTheCardForm() {
        IllustrationActivity later = show(IllustrationCategory.ADD_CARD_LATER).get();
        assertTrue(text(later, R.id.title).contains("customer"));
        // Choosing later starts the home screen directly, tagged as coming from SignUp, rather
        // than returning a result.
        click(later, R.id.solidButton);
        Intent home = shadowOf(later).getNextStartedActivity();
        assertEquals(CenteredHomeScreen.class.getName(), home.getComponent().getClassName());
        assertEquals("SignUp", home.getStringExtra("comingFrom"));

        IllustrationActivity now = show(IllustrationCategory.ADD_CARD_LATER).get();
        click(now, R.id.borderButton);
        // The border button returns ADD_CARD to the caller instead of starting anything.
        assertEquals(AddCard.ILLUSTRATION_RESULT.ADD_CARD, shadowOf(now).getResultIntent().getSerializableExtra("ILLUSTRATION_RESULT"));
    }

    @Test
    public void anExpiredDefaultCardLeadsToTheCardList() {
        IllustrationActivity expired = show(IllustrationCategory.DEFAULT_CARD_EXPIRED).get();
        click(expired, R.id.borderButton);
        Intent list = shadowOf(expired).getNextStartedActivity();
        assertEquals(PaymentCardListActivity.class.getName(), list.getComponent().getClassName());
        // The card list opens outside its My Cards mode and is told the default card has expired;
        // each default is the opposite of the expected value, so a missing extra fails.
        assertFalse(list.getBooleanExtra(BundleKey.MY_CARDS.key, true));
        assertTrue(list.getBooleanExtra(BundleKey.DEFAULT_CARD_EXPIRED.key, false));
    }

    @Test
    public void googlePaySetUpFinishesSignUpAtHome() {
        IllustrationActivity gpay = show(IllustrationCategory.GPAY_SETUP).get();
        click(gpay, R.id.solidButton);
        assertEquals(CenteredHomeScreen.class.getName(), shadowOf(gpay).getNextStartedActivity().getComponent().getClassName());
        // The last event recorded by Tracker must be registration_complete.
        assertEquals("registration_complete", Tracker.getSentEvents().get(Tracker.getSentEvents().size() - 1).first);
    }

    @Test
    public void anErrorOnAnyScreenAlsoOpensTheNetworkDownScreen() {
        IllustrationActivity screen = show(IllustrationCategory.PAYMENT_NOT_AVAILABLE).get();
        // showErrorMessage opens a separate IllustrationActivity for NETWORK_DOWN; the original
        // screen keeps its own buttons, and its solid button then closes it.
        screen.showErrorMessage("Server unreachable");
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(IllustrationCategory.NETWORK_DOWN, opened.getSerializableExtra(BundleKey.ILLUSTRATION_TYPE.key));
        click(screen, R.id.solidButton);
        assertTrue(screen.isFinishing());
    }
}
