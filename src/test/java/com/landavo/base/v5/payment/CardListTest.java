/*
 * Drives PaymentCardListActivity in its two uses: My cards, where MY_CARDS is true, and the
 * booking screens, where extra flags decide what a tap does. Cards are put on the server with
 * backend.addCard before the screen opens, and open waits until the list holds every server card
 * plus the cash row. Tests tap rows, use a row's menu, or leave by back, home or skip. They then
 * check the server through isServersDefault, the CardToDisplay in the result intent, and any
 * started activity.
 */
package com.landavo.base.v5.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.landavo.api.global.CardType;
import com.landavo.api.ro.CardToDisplay;
import com.landavo.base.v5.R;
import com.landavo.base.v5.activity.booking.homescreen.ExpiredCardDefault_Popup_ok;
import com.landavo.base.v5.activity.payment.AddCard;
import com.landavo.base.v5.activity.payment.DisplayCard;
import com.landavo.base.v5.activity.payment.cardlist.PaymentCardListActivity;
import com.landavo.base.v5.activity.user.Splash;
import com.landavo.base.v5.global.BundleKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/**
 * The card list as the drawer ("My cards") and the booking screens open it.
 */
@RunWith(RobolectricTestRunner.class)
public class CardListTest extends BackendScreenTest {

    private PaymentCardListActivity screen;
    private RecyclerView list;

    /** As the booking screens open it to choose how to pay. */
    private static Intent booking(boolean paymentAvailable, String... options) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PaymentCardListActivity.class)
                .putExtra(BundleKey.MY_CARDS.key, false)
                .putExtra(BundleKey.SHOW_CASH_OPTION.key, true)
                .putExtra(BundleKey.PAYMENT_AVAILABLE.key, paymentAvailable);
        // Each extra name passed is set to true, e.g. DONT_UPDATE_DEFAULT or DEFAULT_CARD_EXPIRED;
        // the cash option is always shown.
        for (String option : options) {
            intent.putExtra(option, true);
        }
        return intent;
    }

    private void open(Intent intent) {
        screen = Robolectric.buildActivity(PaymentCardListActivity.class, intent).setup().get();
        list = screen.findViewById(R.id.recycler_view_list);
        // The count is server cards plus one cash row, e.g. two cards give three rows. This is
        // also why the removal test waits for 2 after one card is deleted.
        until(() -> list.getAdapter().getItemCount() == ann.cards.size() + 1);
    }

    private void openMyCards() {
        open(new Intent(RuntimeEnvironment.getApplication(), PaymentCardListActivity.class).putExtra(BundleKey.MY_CARDS.key, true));
    }

    private String text(int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    private void tap(int position) {
        // Clicks the row's card_list_panel, not the row view itself.
        row(list, position).findViewById(R.id.card_list_panel).performClick();
    }

    private JsonObject serverCard(String id) {
        // Looks through the server's cards by cardId and returns null when none matches.
        for (JsonObject card : ann.cards) {
            if (card.get("cardId").getAsString().equals(id)) {
                return card;
            }
        }
        return null;
    }

    private boolean isServersDefault(String id) {
        // Reads under the backend's monitor, since the screen's calls reach the server while the
        // test polls. A card with no "isDefault" property counts as not default.
        synchronized (backend) {
            JsonObject card = serverCard(id);
            return card.has("isDefault") && card.get("isDefault").getAsBoolean();
        }
    }

    private String visa(boolean isDefault) {
        // Returns the id the server gave the new card. The Visa is named "Personal" and the AMEX
        // "Work", which the row assertions check.
        return backend.addCard(ann, "VISA", "4111111111111111", "Personal", "12/29", isDefault);
    }

    private String amex(boolean isDefault) {
        return backend.addCard(ann, "AMEX", "378282246310005", "Work", "01/30", isDefault);
    }

    private CardToDisplay returned() {
        return (CardToDisplay) shadowOf(screen).getResultIntent().getSerializableExtra(BundleKey.CARD_TO_DISPLAY.key);
    }

    /** Remove from the row's menu; returns the confirmation. */
    private AlertDialog remove(int position) {
        // Opens the row's option menu, then hands the remove item straight to the screen's menu
        // listener. The confirmation is the latest alert.
        row(list, position).findViewById(R.id.card_list_option).performClick();
        screen.onMenuItemClick(new RoboMenuItem(R.id.card_remove));
        return shownAlert();
    }

    @Test
    public void myCardsShowsTheServersCardsWithTheDefaultFirstAndCash() {
        // The default card comes first, then cash, then the rest. The AMEX default is row 0 with a
        // visible checkbox and the number shown as "AMEX *** 0005", cash is row 1 with its
        // checkbox invisible, and the Visa is row 2.
        visa(false);
        amex(true);
        openMyCards();

        assertEquals("Work", text(0, R.id.card_list_row_name));
        assertEquals("AMEX *** 0005", text(0, R.id.card_list_row_number));
        assertEquals("Expiry 01/30", text(0, R.id.card_list_row_expiry));
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.item_detault_checkbox).getVisibility());
        assertEquals("Cash/ETFPOS", text(1, R.id.card_list_row_number));
        assertEquals(View.INVISIBLE, row(list, 1).findViewById(R.id.item_detault_checkbox).getVisibility());
        assertEquals("Personal", text(2, R.id.card_list_row_name));
    }

    @Test
    public void tappingACardInMyCardsMakesItTheServersDefault() {
        String visa = visa(true);
        String amex = amex(false);
        openMyCards();

        // Row 2 is the non-default AMEX. The tap makes it the server's default and clears the
        // Visa's flag, then the list reloads with AMEX first. Back then returns it as the result.
        tap(2);
        until(() -> isServersDefault(amex));
        until(() -> "Work".equals(text(0, R.id.card_list_row_name)));
        assertFalse(isServersDefault(visa));
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.item_detault_checkbox).getVisibility());
        assertEquals(View.INVISIBLE, row(list, 1).findViewById(R.id.item_detault_checkbox).getVisibility());

        screen.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(amex, returned().cardId);
    }

    @Test
    public void choosingCashClearsTheServersDefaultCard() {
        String visa = visa(true);
        // booking(true) without DONT_UPDATE_DEFAULT. Tapping cash in row 1 clears the server's
        // default card, the Google Pay default and Splash.selectedCard, and moves cash to row 0.
        // Leaving by home returns CASH.
        open(booking(true));

        tap(1);
        until(() -> !isServersDefault(visa));
        until(() -> "Cash/ETFPOS".equals(text(0, R.id.card_list_row_number)));
        assertFalse(prefs.isGPayDefault());
        assertNull(Splash.selectedCard);

        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(CardType.CASH, returned().cardType);
    }

    @Test
    public void whileBookedATappedCardIsReturnedAndTheServerKeepsItsDefault() {
        String visa = visa(true);
        String amex = amex(false);
        // With DONT_UPDATE_DEFAULT a tap returns the card and finishes at once; the assertions
        // follow with no wait, and the Visa stays the server's default.
        open(booking(true, BundleKey.DONT_UPDATE_DEFAULT.key));

        tap(2);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(amex, returned().cardId);
        assertTrue(isServersDefault(visa));
    }

    @Test
    public void withoutPaymentInTheAppATapOnlyExplains() {
        String visa = visa(true);
        amex(false);
        // With PAYMENT_AVAILABLE false a tap only shows the not-supported message, and nothing
        // changes on the server.
        open(booking(false));

        tap(2);
        assertEquals(screen.getString(R.string.error_app_payment_not_supported), alertText(shownAlert()));
        assertTrue(isServersDefault(visa));
    }

    @Test
    public void whenTheDefaultHasExpiredSkipLeavesWithIt() {
        // An expiry of 01/20 has passed. DEFAULT_CARD_EXPIRED shows the skip button, and skipping
        // finishes with that expired default as the result.
        String old = backend.addCard(ann, "VISA", "4111111111111111", "Old", "01/20", true);
        open(booking(true, BundleKey.DEFAULT_CARD_EXPIRED.key));

        View skip = screen.findViewById(R.id.activity_card_list_toolbar_skip_submit);
        assertEquals(View.VISIBLE, skip.getVisibility());
        skip.performClick();
        assertTrue(screen.isFinishing());
        assertEquals(old, returned().cardId);
    }

    @Test
    public void anExpiredCardIsMarkedAndWhileBookedOpensTheExpiredPopupInstead() {
        backend.addCard(ann, "VISA", "4111111111111111", "Old", "01/20", true);
        open(booking(true, BundleKey.DONT_UPDATE_DEFAULT.key));

        // The expired card's row says "Card expired" in place of its expiry. Tapping it opens
        // ExpiredCardDefault_Popup_ok instead of returning the card.
        assertEquals("Card expired", text(0, R.id.card_list_row_expiry));
        tap(0);
        assertFalse(screen.isFinishing());
        assertEquals(ExpiredCardDefault_Popup_ok.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aBlockedCardOpensItsDetails() {
        String visa = visa(true);
        // The card is marked blocked on the server before the screen loads. Tapping it opens
        // DisplayCard without changing the default, and a DisplayCard built from that intent shows
        // the name and the blocked reason.
        serverCard(visa).addProperty("isBlocked", true);
        serverCard(visa).addProperty("blockedReason", "Card declined");
        openMyCards();

        tap(0);
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(DisplayCard.class.getName(), started.getComponent().getClassName());
        assertTrue(isServersDefault(visa));
        DisplayCard details = Robolectric.buildActivity(DisplayCard.class, started).setup().get();
        assertEquals("Personal", ((TextView) details.findViewById(R.id.display_card_name)).getText().toString());
        assertEquals("Card declined", ((TextView) details.findViewById(R.id.display_card_blocked)).getText().toString());
    }

    @Test
    public void aConfirmedRemoveDeletesTheCardOnTheServerAndReloads() {
        visa(true);
        amex(false);
        openMyCards();

        // Row 2 is the AMEX. Confirming deletes it on the server, the list reloads to the Visa
        // plus cash, and the Visa sits at row 0.
        AlertDialog confirm = remove(2);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.info_confirmation_delete_card), alertText(confirm));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        until(() -> ann.cards.size() == 1);
        until(() -> list.getAdapter().getItemCount() == 2);
        assertEquals("Personal", text(0, R.id.card_list_row_name));
    }

    @Test
    public void removingACardAlreadyGoneShowsTheServersMessageAndNoLongerWaits() {
        visa(true);
        amex(false);
        openMyCards();
        // Removes the second card added, the AMEX, from the server after the list has loaded, so
        // the screen's delete targets a card that no longer exists.
        ann.cards.remove(1);

        remove(2).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> shownAlert() != null);
        assertEquals("No such card.", alertText(shownAlert()));
        // Once the server's message is shown, no dialog except an alert may still be showing, so
        // nothing is left waiting.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertTrue(dialog instanceof AlertDialog || !dialog.isShowing());
        }
    }

    @Test
    public void addPaymentMethodOpensTheCardForm() {
        openMyCards();
        // The add button starts AddCard.
        screen.findViewById(R.id.fab_add_new).performClick();
        assertEquals(AddCard.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
