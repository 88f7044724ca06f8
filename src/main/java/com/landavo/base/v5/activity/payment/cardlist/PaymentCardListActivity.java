/*
 * Shows the rider's payment methods in a list and lets them pick one, delete one or make one the
 * default, then returns the choice to the calling screen. Each resume starts a GetCardsTask. Its
 * result comes back through handleCallback, where the server cards are merged with a locally built
 * Cash entry and, when available, a Google Pay entry, checked for expiry and pushed to the
 * adapter. Changing the default either updates the local entries and the stored Google Pay
 * preference, or sends a SaveCardSettingTask whose result rewrites the default flags in listItems.
 * The fetch and delete tasks post one shared timeout, mStopSyncTask, on stopHandler;
 * handleCallback and onPause remove it, and the chosen method is mirrored into the static
 * Splash.selectedCard.
 */
package com.landavo.base.v5.activity.payment.cardlist;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.landavo.api.global.CardType;
import com.landavo.api.global.LibUtilities;
import com.landavo.api.global.SecurityOption;
import com.landavo.api.ro.Card;
import com.landavo.api.ro.CardToDisplay;
import com.landavo.base.v5.R;
import com.landavo.base.v5.activity.booking.homescreen.ExpiredCardDefault_Popup_ok;
import com.landavo.base.v5.activity.core.CabsApplication;
import com.landavo.base.v5.activity.core.CabsRecyclerViewActivity;
import com.landavo.base.v5.activity.payment.AddCard;
import com.landavo.base.v5.activity.payment.DisplayCard;
import com.landavo.base.v5.activity.user.Splash;
import com.landavo.base.v5.analytics.AppEventLogger;
import com.landavo.base.v5.asyctask.AsyncTaskCallback;
import com.landavo.base.v5.asyctask.DeleteCardTask;
import com.landavo.base.v5.asyctask.GetCardsTask;
import com.landavo.base.v5.asyctask.SaveCardSettingTask;
import com.landavo.base.v5.global.AsyncTaskType;
import com.landavo.base.v5.global.BundleKey;
import com.landavo.base.v5.global.GPayConstants;
import com.landavo.base.v5.global.Params;
import com.landavo.base.v5.lib.SharedPreferencesHelper;
import com.landavo.base.v5.util.BitmapUtil;
import com.landavo.base.v5.util.NetworkOperator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Receives task results through AsyncTaskCallback and the long-press popup's choice through
 * OnMenuItemClickListener.
 */
public class PaymentCardListActivity extends CabsRecyclerViewActivity
        implements AsyncTaskCallback,
        PopupMenu.OnMenuItemClickListener {

    /**
     * Toolbar Skip action, shown and enabled only when the caller reports an expired default card;
     * a click runs skipClicked.
     */
    @BindView(R.id.activity_card_list_toolbar_skip_submit)
    TextView activity_card_list_toolbar_skip_submit;

    /**
     * The current card fetch; doSync replaces it, and onPause or the timeout cancels it while it
     * is unfinished.
     */
    private GetCardsTask getCardsTask;
    private DeleteCardTask deleteCardTask;

    private RelativeLayout loadingPanel;
    private TextView loadingText;

    private TextView empty;
    private Button fabAddNew;

    /**
     * Callbacks the adapter calls for row taps and menus; built in initializeAdapter.
     */
    private PaymentCardListCardViewInterface paymentCardListCardViewInterface;

    /**
     * Keeps its own list reference, so reloadData must hand it listItems again after every
     * reassignment.
     */
    private PaymentCardListRVAdapter adapter;

    /**
     * Stays true unless the caller passes MY_CARDS as false; it gates the row edit menu and picks
     * which branch a row tap takes.
     */
    private boolean isMyCards = true;
    /**
     * Starts true, but onCreate overwrites it with the SHOW_CASH_OPTION extra, which defaults to
     * false; only reloadData reads it.
     */
    private boolean showCashOption = true;

    /**
     * When true the screen only picks a card: a tap returns the card and finishes, and
     * onBackPressed sets no result.
     */
    private boolean dontUpdateDefault = false;

    private SaveCardSettingTask saveCardTask;

    /**
     * The current default method, copied into Splash.selectedCard wherever it changes; null while
     * none is chosen.
     */
    CardToDisplay selectedCard;

    /**
     * Created on the UI thread when the activity is constructed, so the timeout Runnable runs on
     * the main thread.
     */
    private Handler stopHandler = new Handler();
    /**
     * Backing list for the adapter; the fetch and save handlers replace it with a new list rather
     * than editing it in place.
     */
    private ArrayList<CardToDisplay> listItems = new ArrayList<>();
    /**
     * Filled by setErrorMsg and shown by the error dialogs in handleCallback.
     */
    private StringBuilder errorSb = new StringBuilder();

    private enum TASK_STATE {
        READY,
        UPDATE_DEFAULT
    }

    /**
     * Set to UPDATE_DEFAULT before a default change started from a row tap.
     */
    private TASK_STATE currentTaskState = TASK_STATE.READY;

    private AppEventLogger eventLogger;

    /**
     * Row index captured by showMenu for the card_remove item; -1 until a menu has been shown.
     */
    int removedCardIdx = -1;
    /**
     * From the PAYMENT_AVAILABLE extra; outside my-cards mode, a row tap may change the default
     * only when this is true.
     */
    private boolean isPaymentAvailable;
    private SharedPreferencesHelper sharedPreferencesHelper;
    /**
     * From the DEFAULT_CARD_EXPIRED extra; it switches the toolbar to show Skip and hide the up
     * arrow.
     */
    private boolean isDefaultCardExpired;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_list);
        // bind views
        ButterKnife.bind(this);

        // read the launch options from the extras
        Intent intent = getIntent();
        // Only Intent extras configure the screen; without them the field defaults above stay in
        // force.
        if (intent != null) {
            isMyCards = intent.getBooleanExtra(BundleKey.MY_CARDS.key, true);
            showCashOption = intent.getBooleanExtra(BundleKey.SHOW_CASH_OPTION.key, false);
            isPaymentAvailable = intent.getBooleanExtra(BundleKey.PAYMENT_AVAILABLE.key, false);
            dontUpdateDefault = intent.getBooleanExtra(BundleKey.DONT_UPDATE_DEFAULT.key, false);
            isDefaultCardExpired = intent.getBooleanExtra(BundleKey.DEFAULT_CARD_EXPIRED.key, false);
        }

        sharedPreferencesHelper = new SharedPreferencesHelper(this);

        // With an expired default card the user leaves through Skip instead of the up arrow; both
        // branches otherwise set the same title and log the same Back event before calling onback.
        if (isDefaultCardExpired) {
            activity_card_list_toolbar_skip_submit.setVisibility(View.VISIBLE);
            activity_card_list_toolbar_skip_submit.setEnabled(true);
            Toolbar my_toolbar = findViewById(R.id.activity_card_list);
            setSupportActionBar(my_toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setTitle(R.string.nav_item_my_cards);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            my_toolbar.setVerticalFadingEdgeEnabled(true);

            my_toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle params = new Bundle();
                    params.putString("eventCategory", "Button");
                    params.putString("eventAction", "Touch");
                    params.putString("eventLabel", "Back");
                    CabsApplication.getFirebaseAnalytics().logEvent("view_item", params);

                    onback();
                }
            });
        } else {

            // Normal launch: Skip is hidden and disabled, and the up arrow is shown.
            activity_card_list_toolbar_skip_submit.setVisibility(View.INVISIBLE);
            activity_card_list_toolbar_skip_submit.setEnabled(false);
            Toolbar my_toolbar = findViewById(R.id.activity_card_list);
            setSupportActionBar(my_toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.nav_item_my_cards);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            my_toolbar.setVerticalFadingEdgeEnabled(true);

            my_toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle params = new Bundle();
                    params.putString("eventCategory", "Button");
                    params.putString("eventAction", "Touch");
                    params.putString("eventLabel", "Back");
                    CabsApplication.getFirebaseAnalytics().logEvent("view_item", params);

                    onback();
                }
            });
        }


        // Builds the local options (Cash, plus Google Pay when available) before the adapter
        // exists, so the list has entries before the first fetch returns.
        listItems = injectCashAndGPay(listItems);

        TextView myTextView = findViewById(R.id.default_card_notes);
        // Re-parses the layout's own text as HTML so markup in the string resource renders.
        myTextView.setText(Html.fromHtml(myTextView.getText().toString()));

        loadingPanel = findViewById(R.id.loading_indicator_panel);
        loadingText = findViewById(R.id.loading_indicator_text);
        // The panel starts hidden; showProgress reveals it during default changes.
        hideProgress();

        mSwipeRefreshWidget = findViewById(R.id.swipe_refresh_widget);
        mSwipeRefreshWidget.setColorSchemeResources(R.color.swipe_refresh_color1, R.color.swipe_refresh_color2, R.color.swipe_refresh_color3, R.color.swipe_refresh_color4);
        mSwipeRefreshWidget.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull to refresh refetches from the server through the same path that onResume
                // uses.
                doSync();
            }
        });
        fabAddNew = findViewById(R.id.fab_add_new);
        fabAddNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle params = new Bundle();
                params.putString("eventCategory", "Button");
                params.putString("eventAction", "Touch");
                params.putString("eventLabel", "Add payment Method");
                CabsApplication.getFirebaseAnalytics().logEvent("view_item", params);

                addCard();
            }
        });
        empty = findViewById(R.id.empty);

        initializeControls();
        // Must follow the injection above, because the adapter is created around the current
        // listItems.
        initializeAdapter();


        eventLogger = new AppEventLogger();

    }

    @OnClick(R.id.activity_card_list_toolbar_skip_submit)
    public void skipClicked() {
        Bundle params = new Bundle();
        params.putString("eventCategory", "Button");
        params.putString("eventAction", "Touch");
        params.putString("eventLabel", "Skip");
        CabsApplication.getFirebaseAnalytics().logEvent("view_item", params);

        onback();

    }

    /**
     * If nothing was chosen, the first entry flagged default becomes the selection before leaving,
     * so the caller still gets a method back. It may be Cash or Google Pay: with [Cash*, GPay] and
     * selectedCard null, Cash is returned.
     */
    public void onback() {

        if (selectedCard == null) {
            for (int i = 0; i < listItems.size(); i++) {
                CardToDisplay tmp = listItems.get(i);
                if (tmp.isDefault) {
                    selectedCard = tmp;
                    Splash.selectedCard = tmp;
                    break;
                }
            }
            onBackPressed();
        } else {
            onBackPressed();
        }

    }

    public void showMenu(View v, int position) {
        // Remembers the row so onMenuItemClick can remove it after the popup closes.
        removedCardIdx = position;

        PopupMenu popup = new PopupMenu(this, v);
        popup.setOnMenuItemClickListener(this);
        popup.getMenuInflater().inflate(R.menu.card_menu, popup.getMenu());
        popup.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.card_remove:
                // Wraps the stored index in the one-element array that removeRVItem expects.
                removeRVItem(new int[]{removedCardIdx});
                return true;
            default:
                return false;
        }

    }

    void showProgress(String message) {
        loadingText.setText(message);
        loadingPanel.setVisibility(View.VISIBLE);
    }

    void hideProgress() {
        loadingPanel.setVisibility(View.GONE);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Drops the pending timeout so it cannot fire while the screen is in the background.
        stopHandler.removeCallbacks(mStopSyncTask);

        // Fetch and delete tasks are cancelled if not yet finished; the save task is cancelled
        // only while RUNNING, so a pending one is left alone.
        if (getCardsTask != null && !getCardsTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
            getCardsTask.cancel(true);
        }

        if (deleteCardTask != null && !deleteCardTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
            deleteCardTask.cancel(true);
        }
        if (mSwipeRefreshWidget != null && mSwipeRefreshWidget.isRefreshing()) {
            mSwipeRefreshWidget.setRefreshing(false);
        }

        if (saveCardTask != null && saveCardTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            saveCardTask.cancel(true);
        }

        // Closes any wait dialog opened by doSync or deleteCard.
        popupDialogManager.hideWaitMessage();
    }

    @Override
    public void onResume() {
        super.onResume();
        AppEventLogger.logScreen(this, "payment_list");
        // Reloads on every resume, which also refreshes the list after returning from AddCard or
        // DisplayCard.
        doSync();
    }

    // initialize the adapter and its item callbacks
    private void initializeAdapter() {
        // Every row callback indexes into listItems at call time, so it sees whichever list
        // reloadData last pushed.
        paymentCardListCardViewInterface = new PaymentCardListCardViewInterface() {

            // edit menu item was clicked

            @Override
            public void openEditMenu(final int selectedPosition, View view) {
                // The edit menu is offered only in my-cards mode.
                if (!isMyCards)
                    return;
                // Themed wrapper so the popup takes the MyPopupMenu style.
                ContextThemeWrapper wrapper = new ContextThemeWrapper(getApplicationContext(), R.style.MyPopupMenu);
                PopupMenu popupMenu = new PopupMenu(wrapper, view);
                popupMenu.getMenuInflater().inflate(R.menu.card_list_context_menu, popupMenu.getMenu());

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.edit_card_item:
                                // Default change from the menu: no progress panel is shown, and a
                                // false return is ignored.
                                setDefaultCard(listItems.get(selectedPosition));
                                return true;
                            case R.id.delete_card_item:
                                // prompt the dialog
                                String msg = getString(R.string.info_confirmation_delete_card);
                                // Deletion runs only on Yes; No passes a null listener.
                                popupDialogManager.showChoiceMessage(DIALOG_TITLE_CONFIRMATION,
                                        msg,
                                        getString(R.string.btn_yes),
                                        getString(R.string.btn_no),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                deleteCard(listItems.get(selectedPosition));
                                            }
                                        },
                                        null);
                                return true;
                            default:
                                // Unknown items are still reported as handled.
                                return true;
                        }
                    }
                });
                popupMenu.show();
            }

            @Override
            public void showOptionMenu(View view, int position) {
                showMenu(view, position);
            }

            @Override
            public void setSelectedPosition(int selectedPosition) {
                // A tap is resolved in order: blocked card, pick-only mode, my-cards mode, then
                // the payment-availability check.
                final CardToDisplay card = listItems.get(selectedPosition);

                // Blocked cards open the detail screen instead of being selected.
                if (card.isBlocked) {
                    // show the card
                    displayCard(card);

                } else {
                    // selection only: return the chosen card to the caller
                    if (dontUpdateDefault) {
                        // Pick-only mode hands back a non-expired card as RESULT_OK and closes
                        // this screen.
                        if (!listItems.get(selectedPosition).isExpired) {
                            Intent returnIntent = new Intent();
                            returnIntent.putExtra(BundleKey.CARD_TO_DISPLAY.key, card);
                            setResult(RESULT_OK, returnIntent);

                            finish();
                        } else {
                            // Captures the current content view before opening the expired-card
                            // popup, which slides up over this screen.
                            BitmapUtil.getScreenshot(findViewById(android.R.id.content));
                            Intent intent = new Intent(PaymentCardListActivity.this, ExpiredCardDefault_Popup_ok.class);
                            startActivity(intent);
                            overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
                        }
                    } else if (isMyCards) {

                        Bundle params = new Bundle();
                        params.putString("eventCategory", "Button");
                        params.putString("eventAction", "Touch");
                        // The analytics label uses the 1-based row, so a tap on row 0 logs "Method
                        // 1".
                        params.putString("eventLabel", "Method " + (selectedPosition + 1));
                        CabsApplication.getFirebaseAnalytics().logEvent("view_item", params);

                        currentTaskState = TASK_STATE.UPDATE_DEFAULT;
                        showProgress("Updating...");

                        // A false return means saveCard refused the card before any task started,
                        // so nothing else would hide the panel.
                        if (!setDefaultCard(card))
                            hideProgress();
                    } else {
                        // otherwise set as default
                        if (isPaymentAvailable) {
                            // Outside my-cards mode the default can change only when the caller
                            // says payments are available.
                            currentTaskState = TASK_STATE.UPDATE_DEFAULT;
                            showProgress("Updating...");
                            if (!setDefaultCard(card))
                                hideProgress();
                        } else {
                            popupDialogManager.showErrorMessage(DIALOG_TITLE_ERROR,
                                    getString(R.string.error_app_payment_not_supported),
                                    null);
                        }
                    }
                }
            }

            @Override
            public void setSelectedObject(Object selectedObject) {

            }
        };

        // rv comes from the base class; the adapter gets this activity, the list and the callbacks
        // above.
        adapter = new PaymentCardListRVAdapter(this, listItems, paymentCardListCardViewInterface);
        rv.setAdapter(adapter);
    }


    @Override
    public void onBackPressed() {
        // In pick-only mode no result is set here, so backing out gives the caller
        // RESULT_CANCELED.
        if (!dontUpdateDefault) {
            Intent returnIntent = new Intent();
            if (selectedCard != null) {

                returnIntent.putExtra(BundleKey.CARD_TO_DISPLAY.key, selectedCard);
            }

            // RESULT_OK is sent even when nothing is selected; the card extra is then simply
            // absent.
            setResult(RESULT_OK, returnIntent);
        }
        finish();
    }

    /**
     * Returns a new list ordered for display. Cash starts as default, so there is a default even
     * when the server list has none. A remembered Google Pay default takes Cash's place at the
     * top, and a server default then overrides both local entries. Trace: origin [A, B*] with
     * Google Pay available but not remembered goes [Cash*] → [Cash*, GPay] → [Cash*, GPay, A] →
     * [B*, Cash, GPay, A].
     */
    private ArrayList<CardToDisplay> injectCashAndGPay(ArrayList<CardToDisplay> origin) {
        ArrayList<CardToDisplay> re = new ArrayList<>();
        CardToDisplay card = new CardToDisplay();
        card.cardType = CardType.CASH;
        card.cardName = "Paying the Driver Directly";
        card.cardNumberDisplay = "Cash/ETFPOS";
        card.isDefault = true;

        re.add(0, card);

        CardToDisplay gPayCard = null;
        if(GPayConstants.isGPayAvailable(this)){
            gPayCard = new CardToDisplay();
            gPayCard.cardType = CardType.GPAY;
            gPayCard.cardName = "Paying with Google Pay";
            gPayCard.cardNumberDisplay = "Google Pay";
            gPayCard.isDefault = sharedPreferencesHelper.isGPayDefault();
            if (gPayCard.isDefault) {
                card.isDefault = false;
                re.add(0, gPayCard);
            } else {
                re.add(gPayCard);
            }
        }

        for (CardToDisplay item : origin) {
            // Each server default goes to index 0, so with several defaults the last one seen ends
            // up first.
            if (item.isDefault) {
                card.isDefault = false;
                if(gPayCard != null){
                    gPayCard.isDefault = false;
                }
                re.add(0, item);
            } else {
                re.add(item);
            }
        }
        // The origin list is not reordered, but its items are shared with the result.
        return re;
    }

    /**
     * Non-defaults keep their order, and each default goes to index 0, so several defaults end in
     * reverse order: [X, Y*, Z] becomes [Y*, X, Z].
     */
    private ArrayList<CardToDisplay> moveDefaultToTop(ArrayList<CardToDisplay> origin) {
        ArrayList<CardToDisplay> re = new ArrayList<>();
        for (CardToDisplay item : origin) {
            if (item.isDefault) {
                re.add(0, item);
            } else {
                re.add(item);
            }
        }
        return re;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // The toolbar up arrow follows the same exit path as the navigation click.
            Bundle params = new Bundle();
            params.putString("eventCategory", "Button");
            params.putString("eventAction", "Touch");
            params.putString("eventLabel", "onOptionsItemSelected");
            CabsApplication.getFirebaseAnalytics().logEvent("view_item", params);

            onback();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    private void reloadData() {

        // Hands the current listItems to the adapter; this is required after every reassignment,
        // or the adapter keeps showing the old list.
        adapter.updateList(listItems);

        // The empty message appears only for an empty list while the cash option is hidden.
        if (listItems.size() <= 0) {
            if (!showCashOption) {
                empty.setVisibility(View.VISIBLE);
            }

        } else {
            empty.setVisibility(View.GONE);
        }
    }


    /**
     * Expects "MM/YY" and compares it as a YYMM integer against the current yyMM. For example,
     * "03/25" becomes 2503. A card stays valid through its expiry month. Input without "/" or with
     * non-digits throws.
     */
    public boolean checkExpiryManually(String expiryOfCard) {

        // A null expiry throws NullPointerException and a string without "/" throws
        // ArrayIndexOutOfBoundsException; the GET_CARDS handler catches these along with
        // number-format errors.
        String monthAndYear[] = expiryOfCard.split("/");
        int expiryDate = Integer.parseInt(monthAndYear[1] + monthAndYear[0]);

        Date date = Calendar.getInstance().getTime();
        // Formatted per call in the device's default time zone, with a two-digit year, so both
        // sides compare within one century.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyMM");
        String formattedDate = dateFormat.format(date);


        if (expiryDate < Integer.valueOf(formattedDate)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void handleCallback(Object result, AsyncTaskType taskType, boolean hasError) {
        // Any task result removes the pending timeout, even a task type that did not post it.
        stopHandler.removeCallbacks(mStopSyncTask);
        switch (taskType) {
            case GET_CARDS:
                if (getCardsTask != null) {
                    // Closes the wait dialog that doSync opened; clearing messageShown keeps it
                    // from being closed twice.
                    if (getCardsTask.messageShown) {
                        popupDialogManager.hideWaitMessage();
                        getCardsTask.messageShown = false;
                    }
                }
                if (hasError) {
                    // errorSb holds the text last passed to setErrorMsg.
                    popupDialogManager.showErrorMessage(DIALOG_TITLE_ERROR, errorSb.toString(), null);
                } else {
                    try {
                        // An unchecked cast; a null result fails inside injectCashAndGPay and
                        // lands in the catch below.
                        listItems = (ArrayList<CardToDisplay>) result;
                        // always inject Cash and Google Pay options
                        listItems = injectCashAndGPay(listItems);
                        for (CardToDisplay card : listItems) {
                            if (card.cardType != CardType.CASH && card.cardType != CardType.GPAY) {
                                // Expiry is computed only for server cards; Cash and Google Pay
                                // carry no expiry date.
                                card.isExpired = checkExpiryManually(card.expiryDate);
                                // A non-blocked default server card becomes the selection;
                                // otherwise selectedCard keeps its earlier value.
                                if (!card.isBlocked && card.isDefault) {
                                    Log.i("ZZZZZZ", "selectedCard === " + card);
                                    selectedCard = card;
                                    Splash.selectedCard = card;
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any failure while processing, including one unparsable expiry, discards
                        // the whole server list, leaving only the local options.
                        listItems = new ArrayList<>();
                        // always inject Cash and Google Pay options
                        listItems = injectCashAndGPay(listItems);
                    }
                    // Stops the pull-to-refresh spinner before redrawing.
                    mSwipeRefreshWidget.setRefreshing(false);
                    reloadData();
                }
                break;

            case DELETE_CARD:
                if (hasError) {
                    // Closes the wait dialog that deleteCard opened before showing the error.
                    popupDialogManager.hideWaitMessage();
                    popupDialogManager.showErrorMessage(getString(R.string.info_title_error), errorSb.toString(), null);
                } else {
                    // On success the removal is logged and the list is fetched again instead of
                    // removing the row locally.
                    eventLogger.trackAttemptCountForEvent(AppEventLogger.kEventRemovePaymentCard);
                    eventLogger.setValue(AppEventLogger.vTrue, AppEventLogger.kSuccess, AppEventLogger.kEventRemovePaymentCard);
                    AppEventLogger.logEventWithName(AppEventLogger.kEventRemovePaymentCard, eventLogger.logParameters(AppEventLogger.kEventRemovePaymentCard));
                    // re-load list
                    doSync();
                }
                break;

            case SAVE_CARD_SETTING:
                this.hideProgress();
                if (!hasError) {
                    // The card the server returns replaces the selection, and its default flag
                    // decides how the other entries change.
                    final Card savedCard = (Card) result;
                    selectedCard = cardToDisplay(savedCard);
                    Splash.selectedCard = selectedCard;
                    for (CardToDisplay item : listItems) {
                        // The saved card takes the returned flag, other server cards are always
                        // cleared, and Cash and Google Pay are cleared only when the saved card
                        // became default. Switching from card X to Cash sends X as non-default: X
                        // is cleared, and Cash keeps the default set in setDefaultCard.
                        if (selectedCard.cardId.equals(item.cardId)) {
                            item.isDefault = selectedCard.isDefault;
                        } else {
                            if (item.cardType == CardType.GPAY || item.cardType == CardType.CASH) {
                                if (selectedCard.isDefault) {
                                    item.isDefault = false;
                                }
                            } else {
                                item.isDefault = false;
                            }
                        }
                    }
                    // Here a non-default save comes only from removeDefaultCard, the second half
                    // of a switch to Cash or Google Pay, so nothing stays selected.
                    if (!selectedCard.isDefault) {
                        selectedCard = null;
                        Splash.selectedCard = null;
                    }
                    // Moves the new default to the top before redrawing.
                    listItems = moveDefaultToTop(listItems);
                    reloadData();
                } else {
                    this.hideProgress();
                    popupDialogManager.showErrorMessage(getString(R.string.info_title_error), errorSb.toString(), null);
                }
                break;
            default:
                break;
        }

    }


    @Override
    public void setErrorMsg(String errMsg) {
        // Cleared first so each message replaces the last one; blank input leaves the buffer
        // empty.
        errorSb.setLength(0);
        if (!LibUtilities.stringIsNullOrEmptyOrBlank(errMsg)) {
            errorSb.append(errMsg);
        }
    }

    @Override
    protected void removeRVItem(final int selectedPositions[]) {
        // Only the first index is used. The attempt event is logged before confirmation, while the
        // removal event's values are set only after Yes.
        final int selectedPosition = selectedPositions[0];
        eventLogger.trackAttemptCountForEvent(AppEventLogger.kEventAttemptRemovePaymentCard);
        eventLogger.setValue(listItems.get(selectedPosition).cardType.toString(), AppEventLogger.kCardType, AppEventLogger.kEventAttemptRemovePaymentCard);
        eventLogger.setValue(listItems.get(selectedPosition).getCardClass(), AppEventLogger.kCardClass, AppEventLogger.kEventAttemptRemovePaymentCard);
        AppEventLogger.logEventWithName(AppEventLogger.kEventAttemptRemovePaymentCard, eventLogger.logParameters(AppEventLogger.kEventAttemptRemovePaymentCard));

        // prompt the dialog
        String msg = getString(R.string.info_confirmation_delete_card);
        popupDialogManager.showChoiceMessage(DIALOG_TITLE_CONFIRMATION,
                msg,
                getString(R.string.btn_yes),
                getString(R.string.btn_no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        eventLogger.setValue(listItems.get(selectedPosition).cardType.toString(), AppEventLogger.kCardType, AppEventLogger.kEventRemovePaymentCard);
                        eventLogger.setValue(listItems.get(selectedPosition).getCardClass(), AppEventLogger.kCardClass, AppEventLogger.kEventRemovePaymentCard);
                        deleteCard(listItems.get(selectedPosition));
                    }
                },
                null);
    }

    @Override
    protected void doSync() {
        // When offline, an error dialog is shown and no task is created.
        if (isInternetConnected()) {
            getCardsTask = new GetCardsTask(this, this);
            popupDialogManager.showWaitMessage();
            // Tells handleCallback that this fetch owns the wait dialog.
            getCardsTask.messageShown = true;
            getCardsTask.execute();
            // If no callback arrives within Params.TIMEOUT_LONG, mStopSyncTask cancels the work.
            stopHandler.postDelayed(mStopSyncTask, Params.TIMEOUT_LONG);

        } else {
            popupDialogManager.showErrorMessage(getString(R.string.info_title_internet_error),
                    getString(R.string.error_internet_error),
                    null);
        }
    }


    /**
     * Timeout posted by doSync and deleteCard. An unfinished fetch or delete is cancelled and
     * reported as a connection error through stopActivityListener; a running save is cancelled
     * with no dialog.
     */
    protected Runnable mStopSyncTask = new Runnable() {
        public void run() {
            if (getCardsTask != null && !getCardsTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
                mSwipeRefreshWidget.setRefreshing(false);
                getCardsTask.cancel(true);
                popupDialogManager.hideWaitMessage();
                popupDialogManager.showErrorMessage(getString(R.string.info_title_error),
                        getString(R.string.error_connection_error),
                        stopActivityListener);
            }
            if (deleteCardTask != null && !deleteCardTask.getStatus().equals(AsyncTask.Status.FINISHED)) {

                deleteCardTask.cancel(true);
                popupDialogManager.hideWaitMessage();
                popupDialogManager.showErrorMessage(getString(R.string.info_title_error),
                        getString(R.string.error_connection_error),
                        stopActivityListener);
            }
            if (saveCardTask != null && saveCardTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                saveCardTask.cancel(true);
            }
        }
    };

    /**
     * Makes the given entry the default. A server card is saved through SaveCardSettingTask. Cash
     * and Google Pay are flipped locally and stored in the preference, and an old server default
     * is cleared on the server first. Returns false only when the direct save of a server card is
     * refused.
     */
    private boolean setDefaultCard(CardToDisplay card) {
        CardToDisplay defaultCard = null;
        if (!card.isDefault) {
            switch (card.cardType) {
                case CASH:
                    // The preference remembers a Google Pay choice; when it is false,
                    // injectCashAndGPay makes Cash the default.
                    sharedPreferencesHelper.setPropertyGPayDefault(false);

                    // Cash becomes default and Google Pay is cleared, and any server card still
                    // flagged default is kept so the server can be told.
                    for (int i = 0; i < listItems.size(); i++) {
                        CardToDisplay tmp = listItems.get(i);
                        switch (tmp.cardType) {
                            case CASH:
                                tmp.isDefault = true;
                                break;
                            case GPAY:
                                tmp.isDefault = false;
                                break;
                            default:
                                if (tmp.isDefault) {
                                    defaultCard = tmp;
                                }
                                break;
                        }
                    }
                    break;
                case GPAY:
                    sharedPreferencesHelper.setPropertyGPayDefault(true);

                    // Mirror of the Cash case: Google Pay becomes default, Cash is cleared, and an
                    // old server default is kept.
                    for (int i = 0; i < listItems.size(); i++) {
                        CardToDisplay tmp = listItems.get(i);
                        switch (tmp.cardType) {
                            case CASH:
                                tmp.isDefault = false;
                                break;
                            case GPAY:
                                tmp.isDefault = true;
                                break;
                            default:
                                if (tmp.isDefault) {
                                    defaultCard = tmp;
                                }
                                break;
                        }
                    }
                    break;
                default:
                    // Choosing a server card clears the remembered Google Pay choice before
                    // saving; the return value says whether the save task started.
                    if (sharedPreferencesHelper.isGPayDefault()) {
                        sharedPreferencesHelper.setPropertyGPayDefault(false);
                    }

                    return saveCard(prepareCardAsDefault(card));
            }
        } else {
            // Already default: nothing goes to the server, but the code below still moves the
            // entry to the top and selects it.
            this.hideProgress();
        }

        // With an old server default, the switch completes only when saving that card as
        // non-default reaches handleCallback.
        if (defaultCard != null) {
            currentTaskState = TASK_STATE.UPDATE_DEFAULT;
            showProgress("Updating...");
            // The selection is cleared while the old default is cleared on the server, and the
            // result handler leaves it cleared: Cash and Google Pay are no selected card.
            selectedCard = null;
            Splash.selectedCard = null;
            removeDefaultCard(defaultCard);
        } else {
            this.hideProgress();

            // No server default to clear, so the entry is made the only default, selected and
            // moved to index 0 locally. Tapping Google Pay in [Cash*, GPay] gives [Cash] after
            // removal, then [GPay*, Cash].
            listItems.remove(card);
            // set others to false
            for (CardToDisplay c : listItems) {
                c.isDefault = false;
            }
            selectedCard = card;
            Splash.selectedCard = selectedCard;
            selectedCard.isDefault = true;
            listItems.add(0, card);
            reloadData();
        }

        // True here even if removeDefaultCard's save was refused.
        return true;
    }

    private void removeDefaultCard(CardToDisplay defaultCard) {
        // Only a card still flagged default is sent, and setDefaultCard passes such a card.
        if (defaultCard.isDefault) {
            saveCard(prepareCardAsNonDefault(defaultCard));
        }
    }

    private boolean saveCard(Card card) {

        // When isEditable() is false, no task starts and card.errors is shown instead.
        if (card.isEditable()) {
            saveCardTask = new SaveCardSettingTask(this, this);
            // Runs on NetworkOperator's executor, unlike the fetch and delete tasks, which use
            // execute().
            saveCardTask.executeOnExecutor(NetworkOperator.executor(), card);
            return true;
        } else {
            popupDialogManager.showErrorMessage(getString(R.string.info_title_error), card.errors.toString(), null);
            return false;
        }

    }

    /**
     * Copies the server fields into a display item. isBlocked is not copied, and the security
     * option is fixed to AUTO.
     */
    private CardToDisplay cardToDisplay(Card savedCard) {
        CardToDisplay re = new CardToDisplay();
        re.cardId = savedCard.cardId;
        re.cardType = savedCard.cardType;
        re.cardNumberDisplay = savedCard.cardNumber;
        re.cardName = savedCard.cardName;
        re.securityOption = SecurityOption.AUTO;
        re.isDefault = savedCard.isDefault;
        // Month and year are joined with "/" so checkExpiryManually can split them.
        re.expiryDate = savedCard.expiryMonth + "/" + savedCard.expiryYear;
        re.isExpired = savedCard.isExpired;
        return re;
    }

    /**
     * Sends only the id, type, number, name, security option and expiry flag; the displayed number
     * goes into cardNumber.
     */
    private Card prepareCardAsDefault(CardToDisplay card) {
        // build the card to save
        Card saveCard = new Card();
        saveCard.cardId = card.cardId;
        saveCard.cardType = card.cardType;
        saveCard.cardNumber = card.cardNumberDisplay;
        saveCard.cardName = card.cardName;
        saveCard.securityOption = SecurityOption.AUTO;
        saveCard.isExpired = card.isExpired;
        saveCard.isDefault = true;
        return saveCard;
    }

    private Card prepareCardAsNonDefault(CardToDisplay card) {
        // build the card to save
        Card saveCard = new Card();
        saveCard.cardId = card.cardId;
        saveCard.cardType = card.cardType;
        saveCard.cardNumber = card.cardNumberDisplay;
        saveCard.cardName = card.cardName;
        saveCard.securityOption = SecurityOption.AUTO;
        saveCard.isExpired = card.isExpired;
        // This is the only difference from prepareCardAsDefault.
        saveCard.isDefault = false;
        return saveCard;
    }

    private void deleteCard(CardToDisplay card) {
        if (isInternetConnected()) {
            deleteCardTask = new DeleteCardTask(this, this);

            // make a call to server api
            popupDialogManager.showWaitMessage();
            // Uses the same offline check and timeout as doSync; the result arrives in
            // handleCallback as DELETE_CARD.
            deleteCardTask.execute(card.cardId);
            stopHandler.postDelayed(mStopSyncTask, Params.TIMEOUT_LONG);

        } else {
            popupDialogManager.showErrorMessage(getString(R.string.info_title_error),
                    getString(R.string.error_internet_error),
                    null);
        }
    }

    private void addCard() {
        // No result is requested; onResume refetches when the user comes back.
        Intent i = new Intent(this, AddCard.class);
        startActivity(i);
    }

    private void displayCard(CardToDisplay card) {
        Intent i = new Intent(this, DisplayCard.class);

        // Passes the whole display item to the detail screen.
        i.putExtra(BundleKey.CARD_TO_DISPLAY.key, card);
        startActivity(i);
    }
}
