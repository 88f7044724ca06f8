/*
 * An activity that makes Google Pay the default payment method once a card list arrives through
 * handleCallback as a GET_CARDS result. setGPayAsDefaultCard saves the preference, flags GPay
 * entries as default and cash entries as not, and looks for another card that is still default. If
 * it finds one, it starts a SaveCardSettingTask to clear that card's flag, and the
 * SAVE_CARD_SETTING callback either closes the screen or undoes the preference. The fields shared
 * by these steps are listItems, the two task references, the stopHandler timeout runnable and
 * errorSb, which setErrorMsg fills and handleCallback shows. onPause cancels whatever is still
 * running.
 */
package com.landavo.base.v5.activity.payment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import butterknife.ButterKnife;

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
import com.landavo.base.v5.util.NetworkOperator;

import java.util.ArrayList;

public class SetupGPayDefaultChastel extends CabsBaseActivity implements AsyncTaskCallback {
    /********************************************************************************
     *	LifeCycle methods
     ***********************************************************************************/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set up the screen
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // requestWindowFeature above must run before setContentView, because Android throws if a
        // window feature is requested after content is added.
        setContentView(R.layout.activity_setuppaydefaultchastel);
        ButterKnife.bind(this);

        eventLogger = new AppEventLogger();
        // Records one event through the logger each time the activity is created, including
        // re-creation after a configuration change.
        eventLogger.setValue(AppEventLogger.vManual, AppEventLogger.kMethod, AppEventLogger.kEventWhatisNew);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removes a pending timeout so mStopSyncTask cannot show its dialog after the screen has
        // paused.
        stopHandler.removeCallbacks(mStopSyncTask);
        if (getCardsTask != null) {
            if (!getCardsTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
                getCardsTask.cancel(true);
            }
        }

        if (saveCardTask != null) {
            // The save task is cancelled only while RUNNING, so a save that is still PENDING is
            // left to run.
            if (saveCardTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                saveCardTask.cancel(true);
            }
        }
        popupDialogManager.hideWaitMessage();
    }

    /**
     * The GET_CARDS result replaces this whole list, and setGPayAsDefaultCard then changes the
     * isDefault flags of its entries in place.
     */
    private ArrayList<CardToDisplay> listItems = new ArrayList<CardToDisplay>();
    private GetCardsTask getCardsTask;
    private SaveCardSettingTask saveCardTask;

    private Card prepareCardAsDefault(CardToDisplay card) {
        Card bccCard = new Card();
        bccCard.cardId = card.cardId;
        bccCard.cardType = card.cardType;
        bccCard.cardNumber = card.cardNumberDisplay;
        bccCard.cardName = card.cardName;
        bccCard.securityOption = SecurityOption.AUTO;
        bccCard.isDefault = true;
        return bccCard;
    }

    /**
     * Builds the request that clears one card's default flag, copying id, type, name and the
     * display number. securityOption is fixed to AUTO.
     */
    private Card prepareCardAsNonDefault(CardToDisplay card) {
        Card bccCard = new Card();
        bccCard.cardId = card.cardId;
        bccCard.cardType = card.cardType;
        bccCard.cardNumber = card.cardNumberDisplay;
        bccCard.cardName = card.cardName;
        bccCard.securityOption = SecurityOption.AUTO;
        bccCard.isDefault = false;
        return bccCard;
    }

    private void setGPayAsDefaultCard() {
        // The preference is saved before any server update is known, and the SAVE_CARD_SETTING
        // error branch sets it back to false.
        sharedPreferencesHelper.setPropertyGPayDefault(true);

        CardToDisplay defaultCard = null;

        // get default card
        for (int i = 0; i < listItems.size(); i++) {
            CardToDisplay card = listItems.get(i);
            // Only the last non-cash, non-GPay card still flagged default is kept, so only that
            // one is updated. Example: with [VISA default, GPAY, CASH default], CASH is cleared
            // locally, GPAY is flagged and VISA is chosen for the save.
            switch (card.cardType) {
                case CASH:
                    card.isDefault = false;
                    break;
                case GPAY:
                    card.isDefault = true;
                    break;
                default:
                    if (card.isDefault) {
                        defaultCard = card;
                    }
                    break;
            }
        }

        // When a save starts, the screen closes only after a SAVE_CARD_SETTING callback without
        // error. If the card is not editable, saveCard shows an error and the screen stays open.
        if (defaultCard != null) {
            showProgress("Updating...");
            removeDefaultCard(defaultCard);
        } else {
            backToHomeScreen();
        }
    }

    void backToHomeScreen() {
        // back to home screen
        finish();
        overridePendingTransition(R.anim.stay, R.anim.slide_down);
    }

    private void removeDefaultCard(CardToDisplay card) {
        // Always true for the card passed in from setGPayAsDefaultCard, because that card was
        // chosen for being default.
        if (card.isDefault) {
            saveCard(prepareCardAsNonDefault(card));
        }
    }

    /**
     * Returns true once the task has started and false after showing the card's own errors. The
     * task reports back through handleCallback, because this activity is passed in as the
     * callback.
     */
    private boolean saveCard(Card bccCard) {
        if (bccCard.isEditable()) {
            saveCardTask = new SaveCardSettingTask(this, this);
            // Runs on NetworkOperator's executor and not on AsyncTask's default serial one.
            saveCardTask.executeOnExecutor(NetworkOperator.executor(), bccCard);
        } else {
            popupDialogManager.showErrorMessage(getString(R.string.info_title_error), bccCard.errors.toString(), null);
            return false;
        }
        return true;
    }

    /********************************************************************************
     *	Interface definitions
     ***********************************************************************************/
    protected Runnable mStopSyncTask = new Runnable() {
        @Override
        public void run() {
            // Serves as a timeout. It cancels an unfinished card fetch and shows a connection
            // error whose listener is stopActivityListener, and it quietly cancels a running save.
            if (getCardsTask != null) {
                if (!getCardsTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
                    getCardsTask.cancel(true);
                    popupDialogManager.hideWaitMessage();
                    popupDialogManager.showErrorMessage(
                            getString(R.string.info_title_error),
                            getString(R.string.error_connection_error),
                            stopActivityListener);
                }
            }

            if (saveCardTask != null) {
                if (saveCardTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                    saveCardTask.cancel(true);
                }
            }
        }
    };
    /**
     * Created during field initialisation, so it posts to the looper of the thread that builds the
     * activity.
     */
    private Handler stopHandler = new Handler();

    @Override
    public void handleCallback(Object result, AsyncTaskType type, boolean hasError) {
        // clear handlers
        stopHandler.removeCallbacks(mStopSyncTask);

        switch (type) {
            case GET_CARDS:
                if (getCardsTask != null) {
                    // The wait message is hidden only if the task flagged it as shown, and the
                    // flag is reset so it is not hidden twice.
                    if (getCardsTask.messageShown) {
                        popupDialogManager.hideWaitMessage();
                        getCardsTask.messageShown = false;
                    }
                }

                if (hasError) {
                    popupDialogManager.showErrorMessage(DIALOG_TITLE_ERROR, errorSb.toString(), null);
                } else {
                    try {
                        // If the result is not an ArrayList, the cast throws and the list becomes
                        // empty. setGPayAsDefaultCard then finds no default card, keeps the
                        // preference true and closes the screen.
                        listItems = (ArrayList<CardToDisplay>) result;
                    } catch (Exception ex) {
                        listItems = new ArrayList<CardToDisplay>();
                    }

                    // set default card
                    setGPayAsDefaultCard();
                }
                break;

            // The screen closes after a saved result. An error keeps the old card the default, so
            // Google Pay is not, and the error is shown.
            case SAVE_CARD_SETTING:
                hideProgress();
                if (hasError) {
                    // Undoes the true value written at the start of setGPayAsDefaultCard.
                    sharedPreferencesHelper.setPropertyGPayDefault(false);
                    popupDialogManager.showErrorMessage(DIALOG_TITLE_ERROR, errorSb.toString(), null);
                    break;
                }
                backToHomeScreen();
                break;
            default:
                break;
        }
    }

    void showProgress(String message) {
    }

    void hideProgress() {
    }

    private StringBuilder errorSb = new StringBuilder();

    @Override
    public void setErrorMsg(String msg) {
        // Replaces the whole buffer, so only the most recent message is shown.
        errorSb.replace(0, errorSb.length(), msg);
    }

    AppEventLogger eventLogger;

}
