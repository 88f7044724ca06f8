/*
 * Offers a new user three payment paths: use Google Pay, add a credit card, or put the choice off.
 * Choosing Google Pay saves the preference, fetches saved cards with GetCardsTask and passes them
 * to setGPayAsDefaultCard. That method either opens the Google Pay setup screen, when there are no
 * cards, or sends the previous default card to SaveCardSettingTask as non-default. Both tasks
 * report back through handleCallback. A delayed runnable on stopHandler acts as a timeout, and it
 * is removed in onPause and at the top of every callback. The skip paths open IllustrationActivity
 * for a result, and a returned ADD_CARD choice leads into addCreditCard.
 */
package com.landavo.base.v5.activity.payment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.landavo.api.global.CardType;
import com.landavo.api.global.SecurityOption;
import com.landavo.api.ro.BccUserV2;
import com.landavo.api.ro.Card;
import com.landavo.api.ro.CardToDisplay;
import com.landavo.base.v5.R;
import com.landavo.base.v5.activity.core.CabsAppCompatActivity;
import com.landavo.base.v5.activity.core.CabsApplication;
import com.landavo.base.v5.activity.illustration.IllustrationActivity;
import com.landavo.base.v5.activity.illustration.IllustrationCategory;
import com.landavo.base.v5.analytics.AppEventLogger;
import com.landavo.base.v5.asyctask.AsyncTaskCallback;
import com.landavo.base.v5.asyctask.GetCardsTask;
import com.landavo.base.v5.asyctask.SaveCardSettingTask;
import com.landavo.base.v5.global.AsyncTaskType;
import com.landavo.base.v5.global.BundleKey;
import com.landavo.base.v5.global.GPayConstants;
import com.landavo.base.v5.global.Params;
import com.landavo.base.v5.global.RequestCodes;
import com.landavo.base.v5.util.NetworkOperator;

import java.util.ArrayList;

public class PaymentChoice extends CabsAppCompatActivity implements AsyncTaskCallback {

    /**
     * Runs mStopSyncTask as a timeout after a fetch starts. Removing the callback here and in
     * handleCallback keeps a late timeout from cancelling work that has already answered.
     */
    private Handler stopHandler = new Handler();
    private StringBuilder errorSb = new StringBuilder();
    private GetCardsTask getCardsTask;
    private SaveCardSettingTask saveCardTask;
    /**
     * Replaced by the card fetch result in handleCallback; setGPayAsDefaultCard then changes the
     * isDefault flags of its items in place.
     */
    private ArrayList<CardToDisplay> listItems = new ArrayList<>();
    /**
     * Passed on unchanged to AddCard and to the Google Pay setup screen.
     */
    String addressEnterManually = "";
    boolean linkPaymentLater = false;
    AppEventLogger eventLogger;

    @BindView(R.id.activity_payment_choice_use_gpay)
    Button use_gpay;
    @BindView(R.id.activity_payment_choice_add_card)
    Button add_credit;
    @BindView(R.id.activity_addcard_confirm_button_skip)
    Button skip_now;

    /**
     * Logs the skip choice and opens the add-card-later illustration for a result under
     * ADD_CARD_LATER_REQUEST, so onActivityResult can turn an add-card answer into addCreditCard.
     */
    @OnClick(R.id.activity_payment_choice_toolbar_skip_submit)
    public void doneClicked() {

        eventLogger.setValue("skip", "payment", "selected_payment_choice");
        AppEventLogger.logEventWithName("selected_payment_choice", eventLogger.logParameters("selected_payment_choice"));
        Bundle bundle = new Bundle();
        bundle.putString("eventCategory", "Button");
        bundle.putString("eventAction", "Touch");
        bundle.putString("eventLabel", "Done");
        CabsApplication.getFirebaseAnalytics().logEvent("view_item", bundle);

        Intent intent = new Intent(this, IllustrationActivity.class);
        intent.putExtra(BundleKey.ILLUSTRATION_TYPE.key, IllustrationCategory.ADD_CARD_LATER);
        intent.putExtra(BundleKey.ILLUSTRATION_SRC.key, false);
        startActivityForResult(intent, RequestCodes.ADD_CARD_LATER_REQUEST.value);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so it already holds false while the base class's
        // onCreate runs.
        shouldStatusBarRemoved = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_choice);
        // Must follow setContentView, because the binding looks up every required view by id in
        // the window and would fail on an empty one.
        ButterKnife.bind(this);

        Toolbar toolbar = findViewById(R.id.toolbar_payment_choice);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setTitle("Payment choice");
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        toolbar.setVerticalFadingEdgeEnabled(true);
        eventLogger = new AppEventLogger();
        eventLogger.setValue(AppEventLogger.vManual, AppEventLogger.kMethod, AppEventLogger.kEventPaymentChoice);

        // Toolbar menu clicks take the same path as doneClicked, except that no ILLUSTRATION_SRC
        // extra is set on the intent.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {

                Bundle bundle = new Bundle();
                bundle.putString("eventCategory", "Button");
                bundle.putString("eventAction", "Touch");
                bundle.putString("eventLabel", "skip");
                CabsApplication.getFirebaseAnalytics().logEvent("view_item", bundle);
                // Handle item selection
                eventLogger.setValue("skip", "payment", "selected_payment_choice");
                AppEventLogger.logEventWithName("selected_payment_choice", eventLogger.logParameters("selected_payment_choice"));
                Intent intent = new Intent(PaymentChoice.this, IllustrationActivity.class);
                intent.putExtra(BundleKey.ILLUSTRATION_TYPE.key, IllustrationCategory.ADD_CARD_LATER);
                startActivityForResult(intent, RequestCodes.ADD_CARD_LATER_REQUEST.value);

                // Returning false reports the menu click as not consumed by this listener.
                return false;
            }
        });


        Bundle extras = getIntent().getExtras();
        // Both values are read only when the registration model key is present. Otherwise
        // addressEnterManually stays "" and linkPaymentLater false. A missing
        // "addressEnterManually" key gives null.
        if (extras != null && extras.containsKey(BundleKey.REGISTRATION_INPUTS_MODEL.key)) {
            addressEnterManually = extras.getString("addressEnterManually");
            linkPaymentLater = extras.getBoolean(BundleKey.LINK_PAYMENT_LATER.key);
        }

        //Show Gpay button only when Google Pay is available
        if (GPayConstants.isGPayAvailable(this)) {
            // Only an INVISIBLE button is switched to VISIBLE, so a button laid out as GONE stays
            // hidden even when Google Pay is available.
            if (use_gpay.getVisibility() == View.INVISIBLE) {
                use_gpay.setVisibility(View.VISIBLE);
            }
        } else {
            use_gpay.setVisibility(View.INVISIBLE);
        }
    }


    @Override
    protected void onPause() {
        super.onPause();

        // The timeout is removed before the tasks are cancelled, so it cannot fire after the
        // pause. The fetch is cancelled unless it has already FINISHED, but the save is cancelled
        // only while RUNNING, so a save that is still PENDING goes ahead.
        stopHandler.removeCallbacks(mStopSyncTask);
        if (getCardsTask != null && !getCardsTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
            getCardsTask.cancel(true);
        }
        if (saveCardTask != null && saveCardTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            saveCardTask.cancel(true);
        }
        // Hides the wait dialog opened by setupGPayDefault, since the fetch that would lead to
        // hiding it may have just been cancelled.
        popupDialogManager.hideWaitMessage();
    }

    @OnClick(R.id.activity_payment_choice_use_gpay)
    public void setupGPayDefault() {
        eventLogger.setValue("google_pay", "payment", "selected_payment_choice");
        AppEventLogger.logEventWithName("selected_payment_choice", eventLogger.logParameters("selected_payment_choice"));
        // The preference is set to true before any card is fetched; only a failed save in
        // handleCallback turns it back to false.
        sharedPreferencesHelper.setPropertyGPayDefault(true);

        if (GPayConstants.isGPayAvailable(this)) {
            CardToDisplay gPayCard = new CardToDisplay();
            gPayCard.cardType = CardType.GPAY;
            gPayCard.cardName = "Paying with Google Pay";
            gPayCard.cardNumberDisplay = "Google Pay";
            gPayCard.isDefault = true;

        }
        //Fetch the cards, then make GPAY the default


        if (isInternetConnected()) {
            getCardsTask = new GetCardsTask(this, this);
            popupDialogManager.showWaitMessage();
            // Marks that this fetch opened the wait dialog, so handleCallback hides it exactly
            // once.
            getCardsTask.messageShown = true;
            getCardsTask.execute();

            // Armed after the fetch starts. If no callback arrives within Params.TIMEOUT_LONG,
            // mStopSyncTask cancels the fetch and shows a connection error.
            stopHandler.postDelayed(mStopSyncTask, Params.TIMEOUT_LONG);
        } else {
            popupDialogManager.showErrorMessage(getString(R.string.info_title_internet_error), getString(R.string.error_internet_error), null);
        }

    }

    /**
     * Opens AddCard with the logged-in user and addressEnterManually. LINK_PAYMENT_LATER is always
     * sent as true, whatever the field holds. The activity is started without waiting for a
     * result.
     */
    @OnClick(R.id.activity_payment_choice_add_card)
    public void addCreditCard() {
        eventLogger.setValue("credit_card", "payment", "selected_payment_choice");
        AppEventLogger.logEventWithName("selected_payment_choice", eventLogger.logParameters("selected_payment_choice"));
        BccUserV2 userModel = sharedPreferencesHelper.getLoggedInUserV2();
        Intent intent = new Intent(PaymentChoice.this, AddCard.class);
        intent.putExtra(BundleKey.USER.key, userModel);
        intent.putExtra(BundleKey.LINK_PAYMENT_LATER.key, true);
        intent.putExtra("addressEnterManually", addressEnterManually);
        startActivity(intent);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK answer to the add-card-later request with a non-null intent leads on.
        // Its ILLUSTRATION_RESULT extra must also be the ADD_CARD constant; any other answer is
        // ignored.
        if (requestCode == RequestCodes.ADD_CARD_LATER_REQUEST.value && resultCode == RESULT_OK && data != null
                && data.getSerializableExtra("ILLUSTRATION_RESULT") == AddCard.ILLUSTRATION_RESULT.ADD_CARD) {
            addCreditCard();
        }
    }

    /**
     * Shared callback for both tasks, which tell them apart by taskType. The timeout is removed
     * first, because whichever task answered no longer needs it.
     */
    @Override
    public void handleCallback(Object outputObject, AsyncTaskType taskType, boolean isError) {

        stopHandler.removeCallbacks(mStopSyncTask);

        switch (taskType) {
            case GET_CARDS:
                // The dialog is hidden only if this fetch showed it, and the flag is then cleared
                // so a repeated callback does not hide it again.
                if (getCardsTask != null && getCardsTask.messageShown) {
                    popupDialogManager.hideWaitMessage();
                    getCardsTask.messageShown = false;
                }
                if (isError) {
                    popupDialogManager.showErrorMessage(DIALOG_TITLE_ERROR, errorStringBuilder.toString(), null);
                } else {
                    try {
                        // An output that is not an ArrayList throws ClassCastException and is
                        // treated as an empty list. setGPayAsDefaultCard then answers an empty
                        // list by opening the Google Pay setup screen.
                        listItems = (ArrayList<CardToDisplay>) outputObject;
                    } catch (Exception e) {
                        listItems = new ArrayList<>();
                    }
                    setGPayAsDefaultCard();
                }
                break;
            case SAVE_CARD_SETTING:  //On Success/failure
                // A failed save keeps the old card the default, so Google Pay is not, and the error
                // is shown instead of the setup screen.
                if (isError) {
                    sharedPreferencesHelper.setPropertyGPayDefault(false);
                    popupDialogManager.showErrorMessage(DIALOG_TITLE_ERROR, errorStringBuilder.toString(), null);
                    break;
                }
                // A successful save of the old default card moves on to the Google Pay setup
                // screen, carrying addressEnterManually.
                Intent intent = new Intent(PaymentChoice.this, IllustrationActivity.class);
                intent.putExtra(BundleKey.ILLUSTRATION_TYPE.key, IllustrationCategory.GPAY_SETUP);
                intent.putExtra("addressEnterManually", addressEnterManually);
                startActivityForResult(intent, RequestCodes.GPAY_SETUP_SERVICE.value);
        }


    }

    /**
     * Walks the fetched cards: cash is marked not default, Google Pay is marked default, and any
     * other card that is default becomes selectedCard. If several are default, the last one wins.
     * For example, [Visa(default), CASH, GPAY] sets selectedCard to Visa, which is then sent to be
     * saved as non-default. The flag changes stay in listItems and are not saved by themselves.
     */
    private void setGPayAsDefaultCard() {
        CardToDisplay selectedCard = null;

        for (int index = 0; index < listItems.size(); index++) {
            CardToDisplay cardToDisplay = listItems.get(index);
            switch (cardToDisplay.cardType) {
                case CASH:
                    cardToDisplay.isDefault = false;
                    break;
                case GPAY:
                    cardToDisplay.isDefault = true;
                    break;
                default:
                    if (cardToDisplay.isDefault) {
                        selectedCard = cardToDisplay;
                    }
            }

        }
        // No saved cards: go straight to the GPay setup screen
        if (listItems.size() == 0) {

            sharedPreferencesHelper.setPropertyGPayDefault(true);

            Intent intent = new Intent(PaymentChoice.this, IllustrationActivity.class);
            intent.putExtra(BundleKey.ILLUSTRATION_TYPE.key, IllustrationCategory.GPAY_SETUP);
            // NEW_TASK together with CLEAR_TASK clears the current task before the setup screen
            // starts, so this screen is not left behind it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivityForResult(intent, RequestCodes.GPAY_SETUP_SERVICE.value);

        } else if (selectedCard != null) {

            removeDefaultCard(selectedCard);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppEventLogger.logScreen(this, AppEventLogger.vPaymentChoice);
    }

    /**
     * Closes the screen, keeping it in place while the next one slides down.
     */
    void backToHomeScreen() {
        finish();
        overridePendingTransition(R.anim.stay, R.anim.slide_down);
    }

    /**
     * Only a card still marked default is turned into a non-default Card and sent to be saved.
     */
    private void removeDefaultCard(CardToDisplay cardToDisplay) {
        if (cardToDisplay.isDefault) {
            Card card = prepareCardAsNonDefault(cardToDisplay);
            saveCard(card);
        }
    }

    /**
     * Only an editable card is handed to SaveCardSettingTask on NetworkOperator's executor.
     * Otherwise the card's own errors are shown. The return value tells whether a save started.
     */
    private boolean saveCard(Card card) {
        if (card.isEditable()) {
            saveCardTask = new SaveCardSettingTask(this, this);
            saveCardTask.executeOnExecutor(NetworkOperator.executor(), card);
            return true;
        }
        popupDialogManager.showErrorMessage(getString(R.string.info_title_error), card.errors.toString(), null);
        return false;
    }


    /**
     * Copies the card's id, type, name and display number into a Card with AUTO security and
     * isDefault false. The number sent is the display string, not a full card number.
     */
    private Card prepareCardAsNonDefault(CardToDisplay cardToDisplay) {
        Card card = new Card();
        card.cardId = cardToDisplay.cardId;
        card.cardType = cardToDisplay.cardType;
        card.cardNumber = cardToDisplay.cardNumberDisplay;
        card.cardName = cardToDisplay.cardName;
        card.securityOption = SecurityOption.AUTO;
        card.isDefault = false;
        return card;
    }

    /**
     * Timeout for the background work. Cancelling an unfinished fetch also hides the wait dialog
     * and shows a connection error with stopActivityListener, while a running save is cancelled
     * without any message.
     */
    protected Runnable mStopSyncTask = new Runnable() {
        @Override
        public void run() {

            if (getCardsTask != null && !getCardsTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
                getCardsTask.cancel(true);
                popupDialogManager.hideWaitMessage();
                popupDialogManager.showErrorMessage(getString(R.string.info_title_error), getString(R.string.error_connection_error), stopActivityListener);
            }
            if (saveCardTask != null && saveCardTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                saveCardTask.cancel(true);
            }
        }
    };

}
