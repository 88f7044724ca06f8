/*
 * Drives the AddCard form in Robolectric against the backend that BackendScreenTest starts, and
 * checks what a submitted card becomes on the server and where the screen goes next. Each test
 * opens the form with an intent: either the one PaymentChoice starts after sign-up, or a plain one
 * as the card list sends. Each test fills all four fields through enter, which also clicks
 * confirm, then waits with until for ann.cards or a started activity. The illustration screen's
 * answer is fed back with receiveResult to see how the form leaves.
 */
package com.landavo.base.v5.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.google.gson.JsonObject;
import com.landavo.base.v5.R;
import com.landavo.base.v5.activity.booking.homescreen.CenteredHomeScreen;
import com.landavo.base.v5.activity.illustration.IllustrationActivity;
import com.landavo.base.v5.activity.illustration.IllustrationCategory;
import com.landavo.base.v5.activity.payment.AddCard;
import com.landavo.base.v5.activity.payment.PaymentChoice;
import com.landavo.base.v5.global.BundleKey;
import com.landavo.base.v5.widget.CustomEditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Adding a card: from the payment choice during sign-up, or from the card list.
 */
@RunWith(RobolectricTestRunner.class)
public class AddCardTest extends BackendScreenTest {

    /**
     * Replaced by every call to open, so each test must open the form before reading or filling
     * any field.
     */
    private AddCard screen;

    private void open(Intent intent) {
        // setup() takes the activity through creation and resume, so its views exist when
        // findViewById is called right after.
        screen = Robolectric.buildActivity(AddCard.class, intent).setup().get();
    }

    private CustomEditText field(int id) {
        return screen.findViewById(id);
    }

    /**
     * Always sets all four fields and then clicks confirm, so validation and any request run on
     * exactly these values. A second call in the same test overwrites every field rather than only
     * the wrong ones.
     */
    private void enter(String number, String expiry, String cvv, String name) {
        field(R.id.et_add_card_card_number).setText(number);
        field(R.id.et_add_card_expiry).setText(expiry);
        field(R.id.et_add_card_cvv).setText(cvv);
        field(R.id.et_add_card_nickname).setText(name);
        screen.findViewById(R.id.activity_addcard_confirm_button_skip).performClick();
    }

    /**
     * The choice goes under the "ILLUSTRATION_RESULT" key; the tests expect AddCard to read it
     * from there when the illustration screen returns.
     */
    private Intent illustrationResult(AddCard.ILLUSTRATION_RESULT what) {
        return new Intent().putExtra("ILLUSTRATION_RESULT", what);
    }

    @Test
    public void duringSignUpACardIsSavedAndGettingOutGoesHome() {
        // Reaches the form the way sign-up does, so the started intent must carry
        // LINK_PAYMENT_LATER set to true. With that intent the toolbar's skip/submit button shows,
        // while the plain intent in the next test leaves it gone.
        PaymentChoice choice = GooglePayTest.afterSignUp();
        choice.findViewById(R.id.activity_payment_choice_add_card).performClick();
        Intent toForm = shadowOf(choice).getNextStartedActivity();
        assertTrue(toForm.getBooleanExtra(BundleKey.LINK_PAYMENT_LATER.key, false));
        open(toForm);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.activity_add_card_toolbar_skip_submit).getVisibility());

        // Spaces in the number are accepted. The server keeps the type, the masked last four
        // digits, the expiry and the name: 4111 1111 1111 1111 is stored as VISA with "**** 1111".
        enter("4111 1111 1111 1111", "12/29", "123", "Personal");
        until(() -> ann.cards.size() == 1);
        JsonObject saved = ann.cards.get(0);
        assertEquals("VISA", saved.get("cardType").getAsString());
        assertEquals("**** 1111", saved.get("cardNumberDisplay").getAsString());
        assertEquals("12/29", saved.get("expiryDate").getAsString());
        assertEquals("Personal", saved.get("cardName").getAsString());

        // The save runs off the main thread, so the success screen is awaited instead of being
        // checked right after the click.
        until(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent success = shadowOf(screen).getNextStartedActivity();
        assertEquals(IllustrationActivity.class.getName(), success.getComponent().getClassName());
        assertEquals(IllustrationCategory.ADD_CARD_SUCCESS, success.getSerializableExtra(BundleKey.ILLUSTRATION_TYPE.key));

        // After sign-up, GET_OUT starts CenteredHomeScreen with comingFrom "SignUp" and finishes
        // the form.
        shadowOf(screen).receiveResult(success, Activity.RESULT_OK, illustrationResult(AddCard.ILLUSTRATION_RESULT.GET_OUT));
        Intent home = shadowOf(screen).getNextStartedActivity();
        assertEquals(CenteredHomeScreen.class.getName(), home.getComponent().getClassName());
        assertEquals("SignUp", home.getStringExtra("comingFrom"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void fromTheCardListTheFormIsEmptiedAndGettingOutGoesBack() {
        // A plain intent without LINK_PAYMENT_LATER, as from the card list, so the skip/submit
        // button is gone.
        open(new Intent(RuntimeEnvironment.getApplication(), AddCard.class));
        assertEquals(View.GONE, screen.findViewById(R.id.activity_add_card_toolbar_skip_submit).getVisibility());
        // A 15-digit number that the server stores as AMEX, entered with a four-digit CVV.
        enter("378282246310005", "01/30", "1234", "Work");
        until(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals("AMEX", ann.cards.get(0).get("cardType").getAsString());
        Intent success = shadowOf(screen).getNextStartedActivity();

        // After a save from the card list the number field is already emptied, and GET_OUT
        // finishes the form without starting anything.
        assertEquals("", field(R.id.et_add_card_card_number).getText());
        shadowOf(screen).receiveResult(success, Activity.RESULT_OK, illustrationResult(AddCard.ILLUSTRATION_RESULT.GET_OUT));
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void everyWrongFieldIsMarkedAndNothingIsSent() {
        open(new Intent(RuntimeEnvironment.getApplication(), AddCard.class));
        // One submit with four wrong values: a number that differs from the valid one only in its
        // last digit, month 13, a two-digit CVV and a blank name. Every field gets its own error
        // in the same pass, and the CVV message carries the expected length, 3 for this number.
        enter("4111 1111 1111 1112", "13/29", "12", " ");
        assertError(R.id.et_add_card_card_number, screen.getString(R.string.add_card_error_card_number));
        assertError(R.id.et_add_card_expiry, screen.getString(R.string.add_card_error_expiry));
        assertError(R.id.et_add_card_cvv, screen.getString(R.string.add_card_error_cvv, 3));
        assertError(R.id.et_add_card_nickname, screen.getString(R.string.add_card_error_nickname));

        // A past expiry gets the expired message rather than the format one, and an AMEX number
        // raises the expected CVV length to 4, so "123" now fails.
        enter("378282246310005", "01/20", "123", "Old");
        assertError(R.id.et_add_card_expiry, screen.getString(R.string.add_card_error_expired));
        assertError(R.id.et_add_card_cvv, screen.getString(R.string.add_card_error_cvv, 4));
        enter("6011111111111117", "12/29", "123", "Other");
        assertError(R.id.et_add_card_card_number, screen.getString(R.string.add_card_error_card_type));
        // None of the three submits reached the server.
        assertEquals(0, ann.cards.size());
    }

    private void assertError(int id, String error) {
        assertEquals(error, field(id).getErrorLabel().toString());
    }

    @Test
    public void aCardTheServerRefusesShowsItsMessage() {
        // Changing the password on the server makes the credentials saved at sign-in wrong. The
        // server refuses the card, its message shows in an alert and no success screen starts.
        ann.password = "changed";
        open(new Intent(RuntimeEnvironment.getApplication(), AddCard.class));
        enter("4111111111111111", "12/29", "123", "Personal");
        until(() -> shownAlert() != null);
        assertEquals("Username or password incorrect.", alertText(shownAlert()));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
