/*
 * Checks making Google Pay the default from two screens: PaymentChoice as afterSignUp builds it,
 * and SetupGPayDefault. A test may register the wallet package, give the backend account a default
 * card, or change the account's password. It then clicks a button and uses until to wait for a
 * started activity, an alert or the screen finishing. Results are read from three places: the
 * prefs flag, the card JSON the backend keeps for the account, and the next intent the activity's
 * shadow recorded. The backend, the account, prefs and the alert helpers are inherited from
 * BackendScreenTest.
 */
package com.landavo.base.v5.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;

import com.landavo.base.v5.R;
import com.landavo.base.v5.activity.illustration.IllustrationActivity;
import com.landavo.base.v5.activity.illustration.IllustrationCategory;
import com.landavo.base.v5.activity.payment.AddCard;
import com.landavo.base.v5.activity.payment.PaymentChoice;
import com.landavo.base.v5.activity.payment.SetupGPayDefault;
import com.landavo.base.v5.activity.user.model.RegistrationInputsModel;
import com.landavo.base.v5.global.BundleKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Google Pay as the default: offered by the payment choice after sign-up and by the "what's new"
 * screen. The choice is kept on the device, and a default card on the server is cleared.
 */
@RunWith(RobolectricTestRunner.class)
public class GooglePayTest extends BackendScreenTest {

    /**
     * Registers a package with this name in the shadow package manager. The first test shows the
     * Google Pay choice is invisible on a screen built before this call and visible on one built
     * after it.
     */
    private static void installGooglePay() {
        PackageInfo wallet = new PackageInfo();
        wallet.packageName = "com.google.android.apps.walletnfcrel";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wallet);
    }

    /** As CreateAccount opens it once the account is made. */
    static PaymentChoice afterSignUp() {
        // LINK_PAYMENT_LATER is a boolean true, while addressEnterManually is passed as the string
        // "true", not as a boolean.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PaymentChoice.class)
                .putExtra(BundleKey.REGISTRATION_INPUTS_MODEL.key, new RegistrationInputsModel())
                .putExtra(BundleKey.LINK_PAYMENT_LATER.key, true)
                .putExtra("addressEnterManually", "true");
        // setup() runs create, start and resume and makes the activity visible, so its views can
        // be clicked as soon as it is returned.
        return Robolectric.buildActivity(PaymentChoice.class, intent).setup().get();
    }

    /**
     * Takes the next started intent off the queue, so two calls check two different starts. If
     * nothing was started, started is null and the first assertEquals throws a
     * NullPointerException instead of failing an assertion.
     */
    private static void assertStarted(PaymentChoice screen, IllustrationCategory category) {
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(IllustrationActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(category, started.getSerializableExtra(BundleKey.ILLUSTRATION_TYPE.key));
    }

    @Test
    public void theGooglePayChoiceShowsOnlyWithGooglePayInstalled() {
        PaymentChoice without = afterSignUp();
        assertEquals("Payment choice", without.getSupportActionBar().getTitle());
        // The expected state is INVISIBLE, not GONE, so the check fails if the choice is hidden in
        // any other way.
        assertEquals(View.INVISIBLE, without.findViewById(R.id.activity_payment_choice_use_gpay).getVisibility());

        installGooglePay();
        // A second, new activity is built after installing, and only that one is checked for a
        // visible choice.
        assertEquals(View.VISIBLE, afterSignUp().findViewById(R.id.activity_payment_choice_use_gpay).getVisibility());
    }

    @Test
    public void googlePayWithNoCardsGoesToItsSetupScreen() {
        installGooglePay();
        PaymentChoice screen = afterSignUp();
        screen.findViewById(R.id.activity_payment_choice_use_gpay).performClick();
        // peekNextStartedActivity leaves the intent in the queue, so assertStarted can still take
        // it after the wait. With no card on the server, the flag is still set and the GPAY_SETUP
        // illustration still follows.
        until(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertTrue(prefs.isGPayDefault());
        assertStarted(screen, IllustrationCategory.GPAY_SETUP);
    }

    @Test
    public void googlePayClearsTheServersDefaultCardFirst() {
        installGooglePay();
        // The card is added with the last argument true. After the choice, the check below expects
        // this card's isDefault to read false.
        backend.addCard(ann, "VISA", "4111111111111111", "Personal", "12/29", true);
        PaymentChoice screen = afterSignUp();
        screen.findViewById(R.id.activity_payment_choice_use_gpay).performClick();
        until(() -> shadowOf(screen).peekNextStartedActivity() != null);
        // cards.get(0) is the account's only card, read as JSON from the backend.
        assertFalse(ann.cards.get(0).get("isDefault").getAsBoolean());
        assertTrue(prefs.isGPayDefault());
        assertStarted(screen, IllustrationCategory.GPAY_SETUP);
    }

    @Test
    public void aRefusedCardFetchShowsTheServersMessage() {
        installGooglePay();
        // After the password changes on the server, the credentials the app sends no longer match,
        // so the card fetch is refused with the server's message.
        ann.password = "changed";
        PaymentChoice screen = afterSignUp();
        screen.findViewById(R.id.activity_payment_choice_use_gpay).performClick();
        until(() -> shownAlert() != null);
        assertEquals("Username or password incorrect.", alertText(shownAlert()));
        // getNextStartedActivity returns null when nothing was started, which shows the refusal
        // stopped the flow before the setup screen.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void skipOffersToAddACardLaterAndAddACardNowOpensTheCardForm() {
        PaymentChoice screen = afterSignUp();
        screen.findViewById(R.id.activity_payment_choice_toolbar_skip_submit).performClick();
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(IllustrationCategory.ADD_CARD_LATER, started.getSerializableExtra(BundleKey.ILLUSTRATION_TYPE.key));
        // The extra is compared with Boolean.FALSE because getSerializableExtra returns the boxed
        // value, and a missing extra would give null.
        assertEquals(Boolean.FALSE, started.getSerializableExtra(BundleKey.ILLUSTRATION_SRC.key));

        // The illustration is built from the exact intent the choice started. Its button is
        // clicked, and its result code and data go back through receiveResult, which calls
        // onActivityResult on the choice for that request.
        IllustrationActivity later = Robolectric.buildActivity(IllustrationActivity.class, started).setup().get();
        later.findViewById(R.id.borderButton).performClick();
        shadowOf(screen).receiveResult(started, shadowOf(later).getResultCode(), shadowOf(later).getResultIntent());
        assertEquals(AddCard.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void whatsNewDoItNowMakesGooglePayTheDefaultAndCloses() {
        installGooglePay();
        backend.addCard(ann, "VISA", "4111111111111111", "Personal", "12/29", true);
        SetupGPayDefault screen = Robolectric.buildActivity(SetupGPayDefault.class).setup().get();
        screen.findViewById(R.id.activity_addcard_confirm_button_default).performClick();
        // until is given the isFinishing method reference, so the checks run only after the screen
        // reports that it is finishing.
        until(screen::isFinishing);
        assertFalse(ann.cards.get(0).get("isDefault").getAsBoolean());
        assertTrue(prefs.isGPayDefault());
    }

    @Test
    public void whatsNewDoItLaterJustCloses() {
        SetupGPayDefault screen = Robolectric.buildActivity(SetupGPayDefault.class).setup().get();
        screen.findViewById(R.id.activity_addcard_confirm_button_skip).performClick();
        // There is no wait on the skip path: the screen is already finishing after the click, and
        // the flag stays unset.
        assertTrue(screen.isFinishing());
        assertFalse(prefs.isGPayDefault());
    }

    @Test
    public void whatsNewShowsTheServersMessageWhenTheFetchIsRefused() {
        ann.password = "changed";
        SetupGPayDefault screen = Robolectric.buildActivity(SetupGPayDefault.class).setup().get();
        screen.findViewById(R.id.activity_addcard_confirm_button_default).performClick();
        until(() -> shownAlert() != null);
        assertEquals("Username or password incorrect.", alertText(shownAlert()));
        // After a refused fetch the screen stays open with the alert showing.
        assertFalse(screen.isFinishing());
    }
}
