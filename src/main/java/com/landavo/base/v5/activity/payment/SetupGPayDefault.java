/*
 * Full-screen prompt that makes Google Pay the default payment now or leaves it for later. "Later"
 * logs the choice and closes the screen. "Now" saves the preference, fetches the saved cards and
 * marks Google Pay as default in that list. If another card was default, it is saved as
 * non-default through SaveCardSettingTask; the screen closes when that save succeeds or when no
 * other default exists. A delayed runnable on stopHandler times out slow work, and onPause removes
 * it and cancels the tasks. Error text from the tasks arrives through setErrorMsg and is shown by
 * handleCallback.
 */
package com.landavo.base.v5.activity.payment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.landavo.api.global.CardType;
import com.landavo.api.global.SecurityOption;
import com.landavo.api.ro.Card;
import com.landavo.api.ro.CardToDisplay;
import com.landavo.base.v5.R;
import com.landavo.base.v5.analytics.AppEventLogger;
import com.landavo.base.v5.asyctask.AsyncTaskCallback;
import com.landavo.base.v5.asyctask.GetCardsTask;
import com.landavo.base.v5.asyctask.SaveCardSettingTask;
import com.landavo.base.v5.base.CabsBaseActivity;
import com.landavo.base.v5.global.AsyncTaskType;
import com.landavo.base.v5.global.GPayConstants;
import com.landavo.base.v5.global.Params;
import com.landavo.base.v5.util.NetworkOperator;

import java.util.ArrayList;

public class SetupGPayDefault extends CabsBaseActivity implements AsyncTaskCallback {

    AppEventLogger eventLogger;
    @BindView(R.id.activity_addcard_confirm_button_skip)
    Button skip_btn;
    @BindView(R.id.activity_addcard_confirm_button_default)
    Button default_btn;


    private GetCardsTask getCardsTask;
    private SaveCardSettingTask saveCardTask;
    private ArrayList<CardToDisplay> listItems = new ArrayList<>();


    /**
     * Timeout runnable. An unfinished fetch is cancelled with a connection error that uses
     * stopActivityListener, while a running save is cancelled without any message.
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
    private Handler stopHandler = new Handler();
    /**
     * Holds the latest message passed to setErrorMsg; handleCallback shows it when a task reports
     * an error.
     */
    private StringBuilder errorSb = new StringBuilder();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_setuppaydefault);
        // Bound after the layout is set, because the bound views are looked up in it.
        ButterKnife.bind(this);
        eventLogger = new AppEventLogger();
        eventLogger.setValue(AppEventLogger.vManual, AppEventLogger.kMethod, AppEventLogger.kEventWhatisNew);
    }

    /**
     * Logs the "do it later" choice and closes the screen without changing the preference or any
     * card.
     */
    @OnClick(R.id.activity_addcard_confirm_button_skip)
    public void clickSkipPayment() {

        eventLogger.setValue("google_pay", "feature", "do_it_later");
        eventLogger.setValue("what_is_new", "screen_view", "do_it_later");
        AppEventLogger.logEventWithName("do_it_later", eventLogger.logParameters("do_it_later"));
        finish();
        overridePendingTransition(R.anim.stay, R.anim.slide_down);

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Removes the timeout, then cancels a fetch that has not finished and a save that is
        // running. The wait dialog is hidden because its hiding callback may never come.
        stopHandler.removeCallbacks(mStopSyncTask);
        if (getCardsTask != null && !getCardsTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
            getCardsTask.cancel(true);
        }
        if (saveCardTask != null && saveCardTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            saveCardTask.cancel(true);
        }
        popupDialogManager.hideWaitMessage();
    }

    /**
     * The preference is set to true before the fetch; only a failed save resets it.
     */
    @OnClick(R.id.activity_addcard_confirm_button_default)
    public void clicksetGpayDefault() {

        eventLogger.setValue("google_pay", "feature", "do_it_now");
        eventLogger.setValue("what_is_new", "screen_view", "do_it_now");
        AppEventLogger.logEventWithName("do_it_now", eventLogger.logParameters("do_it_now"));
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
            // Lets handleCallback know this fetch opened the wait dialog, so it hides it exactly
            // once.
            getCardsTask.messageShown = true;
            getCardsTask.execute();

            // If no callback arrives within Params.TIMEOUT_LONG, mStopSyncTask cancels the fetch.
            stopHandler.postDelayed(mStopSyncTask, Params.TIMEOUT_LONG);
        } else {
            popupDialogManager.showErrorMessage(getString(R.string.info_title_internet_error), getString(R.string.error_internet_error), null);
        }

    }

    /**
     * Same copy as prepareCardAsNonDefault, but with isDefault set to true.
     */
    private Card prepareCardAsDefault(CardToDisplay cardToDisplay) {
        Card card = new Card();
        card.cardId = cardToDisplay.cardId;
        card.cardType = cardToDisplay.cardType;
        card.cardNumber = cardToDisplay.cardNumberDisplay;
        card.cardName = cardToDisplay.cardName;
        card.securityOption = SecurityOption.AUTO;
        card.isDefault = true;
        return card;
    }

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
     * Sets the preference to true again and walks the list: cash is marked not default, Google Pay
     * is marked default, and the last other card marked default becomes selectedCard. For example,
     * [Visa(default), GPAY] leads to Visa being saved as non-default, while [CASH, GPAY] or an
     * empty list closes the screen at once.
     */
    private void setGPayAsDefaultCard() {
        CardToDisplay selectedCard = null;
        sharedPreferencesHelper.setPropertyGPayDefault(true);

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
        // Clear the previous default card, or leave if there is none
        if (selectedCard != null) {
            showProgress("Updating...");
            removeDefaultCard(selectedCard);

        } else {
            backToHomeScreen();
        }
    }

    void backToHomeScreen() {
        finish();
        overridePendingTransition(R.anim.stay, R.anim.slide_down);
    }

    private void removeDefaultCard(CardToDisplay cardToDisplay) {
        if (cardToDisplay.isDefault) {
            Card card = prepareCardAsNonDefault(cardToDisplay);
            saveCard(card);
        }
    }

    /**
     * Only an editable card starts a save; otherwise the card's errors are shown and false is
     * returned.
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
     * Shared callback for the fetch and the save. The timeout is removed first, whichever task
     * answered.
     */
    @Override
    public void handleCallback(Object outputObject, AsyncTaskType taskType, boolean isError) {

        stopHandler.removeCallbacks(mStopSyncTask);

        switch (taskType) {
            case GET_CARDS:
                if (getCardsTask != null && getCardsTask.messageShown) {
                    popupDialogManager.hideWaitMessage();
                    getCardsTask.messageShown = false;
                }
                if (isError) {
                    popupDialogManager.showErrorMessage(DIALOG_TITLE_ERROR, errorSb.toString(), null);
                } else {
                    try {
                        // An output that is not an ArrayList falls back to an empty list, which
                        // setGPayAsDefaultCard answers by closing the screen.
                        listItems = (ArrayList<CardToDisplay>) outputObject;
                    } catch (Exception e) {
                        listItems = new ArrayList<>();
                    }
                    setGPayAsDefaultCard();
                }
                break;
            case SAVE_CARD_SETTING:  //On Success/failure
                // An error keeps the old card the default, so Google Pay is not, and the error is
                // shown; a saved result closes the screen.
                hideProgress();
                if (isError) {
                    sharedPreferencesHelper.setPropertyGPayDefault(false);
                    popupDialogManager.showErrorMessage(DIALOG_TITLE_ERROR, errorSb.toString(), null);
                    break;
                }
                // A successful save of the old default card ends the flow.
                backToHomeScreen();
        }

    }

    void showProgress(String message) {
    }

    void hideProgress() {
    }

    /**
     * Replaces the whole buffer, so only the latest message is kept; on an empty buffer this
     * simply inserts msg.
     */
    @Override
    public void setErrorMsg(String msg) {
        errorSb.replace(0, errorSb.length(), msg);

    }


}
