/*
 * Shows a legal menu screen with two entries: one opens the privacy policy page straight away,
 * using a title and URL from string resources; the other fetches the terms and conditions over the
 * network before opening them. The terms request runs as a GetTermsAndConditionsTask that reports
 * back through handleCallback. A delayed runnable on stopHandler acts as a timeout that hides the
 * wait dialog and cancels the task. handleCallback and onPause both remove that runnable, so the
 * timeout only fires if neither runs first.
 */
package com.landavo.base.v5.activity.legal;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.landavo.api.ro.TermsAndConditions;
import com.landavo.base.v5.R;
import com.landavo.base.v5.activity.core.CabsApplication;
import com.landavo.base.v5.activity.payment.TermsAndConditionsActivity;
import com.landavo.base.v5.asyctask.AsyncTaskCallback;
import com.landavo.base.v5.asyctask.GetTermsAndConditionsTask;
import com.landavo.base.v5.base.CabsBaseActivity;
import com.landavo.base.v5.global.AsyncTaskType;
import com.landavo.base.v5.global.BundleKey;
import com.landavo.base.v5.global.Params;

public class LegalActivity extends CabsBaseActivity implements AsyncTaskCallback {

    /**
     * Filled in by ButterKnife.bind in onCreate, so it is null before that call.
     */
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    /**
     * Holds the latest request so the timeout runnable can check its status and cancel it; each
     * tap on the terms entry replaces it.
     */
    private GetTermsAndConditionsTask getTermsAndConditionsTask;
    /**
     * Filled only by setErrorMsg, which clears it first, so it holds just the most recent message.
     */
    protected StringBuilder errorStringBuilder = new StringBuilder();
    /**
     * Created on the thread that builds the activity, so the timeout runnable runs there too and
     * can touch the dialogs.
     */
    private Handler stopHandler = new Handler();


    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_legal);
        // Must run before the toolbar is used below, or the toolbar field is still null.
        ButterKnife.bind(this);
        setSupportActionBar(toolbar);
        // getSupportActionBar returns the toolbar set on the line above, so it is not null here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.act_legal_title);
        toolbar.setVerticalFadingEdgeEnabled(true);
        // Replaces the default up navigation: it logs a view_item event with category Button,
        // action Touch and label Back, then closes this screen.
        toolbar.setNavigationOnClickListener(v -> {

            Bundle bundle = new Bundle();
            bundle.putString("eventCategory", "Button");
            bundle.putString("eventAction", "Touch");
            bundle.putString("eventLabel", "Back");
            CabsApplication.getFirebaseAnalytics().logEvent("view_item", bundle);

            finish();
        });

    }


    @OnClick(R.id.act_legal_legal_container)
    void callLegal() {
        // The privacy policy needs no request, so it opens directly with a fixed title and URL.
        Intent intent = new Intent(this, PrivatePolicyActivity.class);
        intent.putExtra(BundleKey.WEB_VIEW_TITLE.key, getString(R.string.act_create_account_lbl_private_policy));
        intent.putExtra(BundleKey.WEB_VIEW_URL.key, getString(R.string.act_private_policy_url));
        startActivity(intent);
    }

    @Override
    protected void onPause() {
        // Leaving the screen drops a pending timeout, so a task still running is not cancelled by
        // it while paused.
        if (stopHandler != null) {
            stopHandler.removeCallbacks(mStopTaskRunnable);
        }
        super.onPause();
    }


    // Hides the wait dialog and cancels the request if it is still running after the timeout
    private Runnable mStopTaskRunnable = new Runnable() {
        @Override
        public void run() {
            popupDialogManager.hideWaitMessage();
            if (getTermsAndConditionsTask != null) {
                // Only a task that is still RUNNING is cancelled; cancel(true) may also interrupt
                // its background thread.
                if (getTermsAndConditionsTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                    getTermsAndConditionsTask.cancel(true);
                }
            }
        }
    };

    @OnClick(R.id.act_legal_tnc_container)
    void getTermsAndConditions() {

        // With no connection, no task starts, no timeout is posted and only an error dialog is
        // shown.
        if (isInternetConnected()) {
            // A new task is built on every tap because an AsyncTask instance can execute only
            // once.
            getTermsAndConditionsTask = new GetTermsAndConditionsTask(this, this);
            // The dialog is shown before execute so it is on screen before any result can arrive.
            popupDialogManager.showWaitMessage();
            getTermsAndConditionsTask.execute();
            // TIMEOUT_SHORT is 10 seconds. If no callback arrives by then, mStopTaskRunnable hides
            // the wait dialog and cancels the task if it is still running.
            stopHandler.postDelayed(mStopTaskRunnable, Params.TIMEOUT_SHORT);
        } else {
            popupDialogManager.showErrorMessage(getString(R.string.info_title_error),
                    getString(R.string.error_internet_error), null);
        }
    }

    @Override
    public void handleCallback(Object response, AsyncTaskType requestType, boolean hasError) {
        // Removing the timeout first stops it from later hiding a dialog or cancelling a task
        // after the result is already in.
        stopHandler.removeCallbacks(mStopTaskRunnable);
        popupDialogManager.hideWaitMessage();

        // Only GET_TERMS_AND_CONDITIONS is handled; any other request type just leaves the wait
        // dialog hidden.
        switch (requestType) {

            case GET_TERMS_AND_CONDITIONS:
                popupDialogManager.hideWaitMessage();
                if (!hasError) {
                    TermsAndConditions termsAndConditions = ((TermsAndConditions) response);

                    // A success with a null body opens nothing and shows no error.
                    if (termsAndConditions != null) {

                        Intent intent = new Intent(this, TermsAndConditionsActivity.class);
                        // The URL and id come from the server response, and WEB_VIEW_SHOW_MENU
                        // false asks the next screen to hide its menu.
                        intent.putExtra(BundleKey.WEB_VIEW_URL.key, termsAndConditions.tncUrl);
                        intent.putExtra(BundleKey.WEB_VIEW_TITLE.key, getString(R.string.act_tnc_title));
                        intent.putExtra(BundleKey.TXN_ID.key, termsAndConditions.tncId);
                        intent.putExtra(BundleKey.WEB_VIEW_SHOW_MENU.key, false);
                        startActivity(intent);

                    }
                } else {
                    popupDialogManager.hideWaitMessage();
                    popupDialogManager.showErrorMessage(getString(R.string.info_title_error),
                            "Something went wrong. Please try again later.", null);
                }
                break;

        }
    }

    @Override
    public void setErrorMsg(String errorMessage) {
        // setLength(0) drops the previous text; a null message falls back to the connection error
        // string.
        errorStringBuilder.setLength(0);
        if (errorMessage != null) {
            errorStringBuilder.append(errorMessage);
        } else {
            errorStringBuilder
                    .append(getString(R.string.error_connection_error));
        }
    }

}
