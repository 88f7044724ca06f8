/*
 * Base activity that each screen extends for shared setup and error handling. onCreate injects the
 * REST and preference services through the app component, loads the localized dialog titles and
 * error texts, and keeps the screen on. Loading state is shown by toggling an optional progress
 * bar. Errors are shown as a snackbar, a popup dialog or a full-screen network-down illustration.
 * RxJava subscriptions that subclasses add to mCompositeDisposable are cleared in onDestroy. The
 * coordinator layout and progress bar are filled only when a subclass binds views, and the methods
 * that use them do nothing while they are null.
 */
package com.landavo.base.v5.base;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;

import butterknife.BindView;

import com.landavo.base.v5.R;
import com.landavo.base.v5.activity.core.CabsApplication;
import com.landavo.base.v5.activity.illustration.IllustrationActivity;
import com.landavo.base.v5.activity.illustration.IllustrationCategory;
import com.landavo.base.v5.global.BundleKey;
import com.landavo.base.v5.global.RequestCodes;
import com.landavo.base.v5.lib.PopupDialogManager;
import com.landavo.base.v5.lib.SharedPreferencesHelper;
import com.landavo.base.v5.rest.CabChargeApiService;
import com.landavo.base.v5.rest.CabsApiService;
import com.landavo.base.v5.rest.GPayApiService;

import io.reactivex.disposables.CompositeDisposable;

import javax.inject.Inject;

@SuppressLint("Registered")
public class CabsBaseActivity extends AppCompatActivity implements BaseContract.View {

    //Service Classes
    @Inject
    protected SharedPreferencesHelper sharedPreferencesHelper;
    @Inject
    protected CabsApiService cabsApiService;
    @Inject
    protected CabChargeApiService cabChargeApiService;
    @Inject
    protected GPayApiService gPayApiService;

    //Error dialog properties
    protected String DIALOG_TITLE_ERROR;
    /**
     * These strings stay null until onCreate runs, so subclasses must read them only after calling
     * super.onCreate.
     */
    protected String DIALOG_TITLE_WAITING;
    protected String DIALOG_TITLE_CONFIRMATION;
    protected String DIALOG_TITLE_INTERNET_ERROR;
    protected String ERROR_CONNECTION;
    protected String ERROR_INTERNET;
    /**
     * Dismisses the dialog and then finishes the activity, so a dialog given this listener closes
     * the whole screen when its button is pressed.
     */
    protected final DialogInterface.OnClickListener stopActivityListener = (dialog, which) -> {
        dialog.dismiss();
        finish();
    };

    /**
     * Null unless a subclass binds views and its layout has this id; showSnackBarMessage then
     * drops the message.
     */
    @Nullable
    @BindView(R.id.coordinatorLayout)
    protected CoordinatorLayout coordinatorLayout;

    @Nullable
    @BindView(R.id.progress_bar)
    protected ProgressBar progressBar;

    protected PopupDialogManager popupDialogManager;
    /**
     * Subclasses add their subscriptions here so that onDestroy can dispose all of them at once.
     */
    protected CompositeDisposable mCompositeDisposable = new CompositeDisposable();

    public CabsBaseActivity() {
        super();
        // Built in the constructor, so it exists before onCreate and wraps this activity.
        popupDialogManager = new PopupDialogManager(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The @Inject fields are null until this call, so subclasses must call super.onCreate
        // before using any service.
        CabsApplication.getAppComponent().inject(this);

        // keep screen on while the activity is shown
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Init the strings properties
        DIALOG_TITLE_ERROR = getString(R.string.info_title_error);
        DIALOG_TITLE_WAITING = getString(R.string.info_title_waiting);
        DIALOG_TITLE_CONFIRMATION = getString(R.string.info_title_confirmation);
        DIALOG_TITLE_INTERNET_ERROR = getString(R.string.info_title_internet_error);
        ERROR_CONNECTION = getString(R.string.error_connection_error);
        ERROR_INTERNET = getString(R.string.error_internet_error);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar up arrow closes the screen and plays any shared-element exit transition;
        // every other item goes to the default handling.
        if (id == android.R.id.home) {
            supportFinishAfterTransition();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected boolean isInternetConnected() {
        ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo();
        // Returns false when there is no active network, for example in airplane mode. It checks
        // only the network state, not whether a server can be reached.
        return (activeNetwork != null && activeNetwork.isConnectedOrConnecting());
    }

    public void hideSoftKeyboard() {
        // With no focused view there is no window token to close the keyboard against, so nothing
        // happens.
        if(getCurrentFocus()!=null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    // show progress bar for loading
    @Override
    public void showDialog() {
        // No dialog is shown: only the progress bar becomes visible and indeterminate, and nothing
        // happens if the layout has no progress bar.
        if (progressBar != null) {
            if (progressBar.getVisibility() != ProgressBar.VISIBLE) {
                progressBar.setVisibility(ProgressBar.VISIBLE);
            }
            progressBar.setIndeterminate(true);
        }
    }

    // hide progress bar for loading
    @Override
    public void hideDialog() {
        if (progressBar != null) {
            if (progressBar.getVisibility() != ProgressBar.INVISIBLE) {
                // INVISIBLE keeps the bar's space in the layout, so the views around it do not
                // move.
                progressBar.setVisibility(ProgressBar.INVISIBLE);
            }
            progressBar.setIndeterminate(false);
        }
    }

    protected void errorNoInternetConnection() {
        Intent illustration = new Intent(this, IllustrationActivity.class);
        illustration.putExtra(BundleKey.ILLUSTRATION_TYPE.key, IllustrationCategory.NETWORK_DOWN);
        // The result comes back to onActivityResult with the ILLUSTRATION_NETWORK_DOWN request
        // code, where a subclass can retry.
        startActivityForResult(illustration, RequestCodes.ILLUSTRATION_NETWORK_DOWN.value);
    }

    @Override
    public void showErrorMessage(String message) {
        // The message-only form shows the snackbar and also always opens the network-down screen,
        // so each call with a message alone leaves this screen.
        showSnackBarMessage(message);
        errorNoInternetConnection();
    }

    @Override
    public void showErrorMessage(String title, String message) {
        popupDialogManager.showErrorMessage(title, message, null);
    }

    @Override
    public void showErrorMessage(int titleId, String message) {
        // The resource id is resolved to text before delegating, so the popup path is the same as
        // for two strings.
        showErrorMessage(getString(titleId), message);
    }

    @Override
    public void showErrorMessage(int titleId, int messageId){
        showErrorMessage(getString(titleId), getString(messageId));
    }

    @Override
    public void showSnackBarMessage(String message) {
        if (coordinatorLayout != null) {
            Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    public void showSnackBarMessage(int messageId) {
        showSnackBarMessage(getString(messageId));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // clear disposes every pending subscription so that no callback reaches this destroyed
        // activity, and the container can still be used afterwards.
        mCompositeDisposable.clear();
    }
}
