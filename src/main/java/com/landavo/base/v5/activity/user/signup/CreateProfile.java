/*
 * Collects a first and last name, either as a step of sign-up or to change the name of a signed-in
 * user. Intent extras set the mode in onCreate. In sign-up, Next joins the names into the
 * registration model and opens CreateAccount; otherwise Next sends both names through
 * UpdateContactNameTask, and the result comes back in handleCallback. Typing, focus and clear
 * events run a local check that turns Next's click on or off and sets the first name's error
 * label. A Handler timeout, onPause and handleCallback share the running task and the wait dialog,
 * and each of them hides that dialog.
 */
package com.landavo.base.v5.activity.user.signup;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.landavo.api.ro.BccUserV2;
import com.landavo.base.v5.R;
import com.landavo.base.v5.StatusBarRemover;
import com.landavo.base.v5.activity.booking.homescreen.CenteredHomeScreen;
import com.landavo.base.v5.activity.core.CabsAppCompatActivity;
import com.landavo.base.v5.activity.core.CabsApplication;
import com.landavo.base.v5.activity.user.model.RegistrationInputsModel;
import com.landavo.base.v5.activity.user.userutil.ContactNameValidationErrorResult;
import com.landavo.base.v5.analytics.AppEventLogger;
import com.landavo.base.v5.asyctask.AsyncTaskCallback;
import com.landavo.base.v5.asyctask.UpdateContactNameTask;
import com.landavo.base.v5.global.AsyncTaskType;
import com.landavo.base.v5.global.BundleKey;
import com.landavo.base.v5.global.Params;
import com.landavo.base.v5.lib.PopupDialogManager;
import com.landavo.base.v5.widget.CustomEditText;

/**
 * Passed to UpdateContactNameTask as its callback, which reports back through handleCallback and
 * setErrorMsg.
 */
public class CreateProfile extends CabsAppCompatActivity implements AsyncTaskCallback {


    /**
     * Toolbar text used as Next, or as Update in edit-name mode; the name check sets whether it
     * can be clicked.
     */
    @BindView(R.id.activity_create_profile_toolbar_next_button)
    TextView nextButton;
    @BindView(R.id.activity_create_profile_first_name)
    CustomEditText firstName;
    @BindView(R.id.activity_create_profile_last_name)
    CustomEditText lastName;

    private byte[] b = null;
    /**
     * True only when the extras carry the registration flag set to true; it makes Next create an
     * account instead of updating the name.
     */
    private boolean fromRegister;
    /**
     * Read from the extras only when the registration flag key is present, so it is used only in
     * the fromRegister flow.
     */
    private RegistrationInputsModel registrationInputsModel;
    /**
     * Passed on unchanged to the next screen in both flows.
     */
    private boolean addressEnterManually;
    /**
     * Read only when UPDATE_CONTACT_NAME is absent from the extras; it switches in a back arrow
     * and the Update label.
     */
    private boolean editName = false;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.toolbar_title)
    TextView toolbarTitle;
    private UpdateContactNameTask updateContactNameTask;
    /**
     * After a successful update, true restarts at the home screen on a cleared task and false only
     * finishes. On Up, true finishes and false calls finishAffinity.
     */
    private boolean updateContactName = false;
    private Cursor cursor = null;
    /**
     * Posts mStopTaskRunnable as a timeout once a name update starts.
     */
    private Handler stopHandler = new Handler();
    /**
     * Holds the latest error message from the task, shown if the update fails.
     */
    private StringBuilder errors = new StringBuilder();
    private PopupDialogManager popupDialogManager = new PopupDialogManager(this);
    /**
     * Shared validation state. contactNameLocalValidation changes this same object and returns it.
     */
    private ContactNameValidationErrorResult contactNameResults;
    StatusBarRemover statusBarRemover;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the value is already set when the base class's
        // onCreate runs.
        shouldStatusBarRemoved = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_profile);
        // Binding must come after setContentView, because the views are looked up in the layout
        // that was just set.
        ButterKnife.bind(this);

        // This local shadows the bound toolbar field; both are looked up by the same id.
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setVerticalFadingEdgeEnabled(true);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // The registration flag and its model are read together, and only when the flag key
            // exists.
            if (bundle.containsKey(BundleKey.FROM_REGISTRATION_STATE.key)) {
                fromRegister = bundle.getBoolean(BundleKey.FROM_REGISTRATION_STATE.key, false);
                registrationInputsModel = bundle.getParcelable(BundleKey.REGISTRATION_INPUTS_MODEL.key);
            }
            // UPDATE_CONTACT_NAME takes precedence: when it is present, EDIT_NAME is never read
            // and editName stays false.
            if (bundle.containsKey(BundleKey.UPDATE_CONTACT_NAME.key)) {
                updateContactName = bundle.getBoolean(BundleKey.UPDATE_CONTACT_NAME.key, false);
            } else if (bundle.containsKey(BundleKey.EDIT_NAME.key)) {
                editName = bundle.getBoolean(BundleKey.EDIT_NAME.key, false);
            }
        }
        contactNameResults = new ContactNameValidationErrorResult();
        firstName.setTextListener(new CustomEditText.ErrorTextListener() {
            @Override
            public void textUpdated(String text, boolean hasLostFocus, boolean isFocused) {
                // Having lost focus once is recorded as "edited". That flag gates the "First name
                // is required" error, so a fresh, untouched screen shows no error.
                contactNameResults.setFullNameHasBeenEdited(hasLostFocus);
                // Passes 1 for the first-name field; updateEditFieldAndSubmit turns it into 0 once
                // focus has left.
                updateEditFieldAndSubmit(isFocused, 1, true);
            }

            @Override
            public void onTextChanged(boolean hasText) {
                // Only a change that leaves text in the field revalidates here. An emptied field
                // is revalidated by the clear button or on the next focus change.
                if (hasText) {
                    contactNameInputValidation(firstName, lastName, true, 1);
                }
            }
        });

        firstName.setOnClearClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                contactNameInputValidation(firstName, lastName, true, 1);
            }
        });

        // Edit-name mode only: adds a grey back arrow that logs an analytics event and finishes,
        // since the system back button does nothing on this screen.
        if (editName) {
            toolbarTitle.setText("Change name");
            Drawable d = ResourcesCompat.getDrawable(getResources(), R.drawable.nav_back_icon, null);
            d.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);
            toolbar.setNavigationIcon(d);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle bundle = new Bundle();
                    bundle.putString("eventCategory", "Button");
                    bundle.putString("eventAction", "Touch");
                    bundle.putString("eventLabel", "Back");
                    CabsApplication.getFirebaseAnalytics().logEvent("view_item", bundle);
                    finish();
                }
            });

            // Resizes the window when the keyboard shows instead of panning it.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.
                    SOFT_INPUT_ADJUST_RESIZE);
            nextButton.setText("Update");
        }
        // Read apart from the bundle checks, so it is taken whatever other extras are present.
        addressEnterManually = getIntent().getBooleanExtra("addressEnterManually", false);
    }

    @Override
    public void onBackPressed() {
        // Supress back button
    }

    /**
     * The flow depends only on fromRegister; no validation is repeated here.
     */
    @OnClick(R.id.activity_create_profile_toolbar_next_button)
    public void nextButtonClicked() {
        if (!fromRegister) {
            updateContactName();
        } else {
            requestCreateAccount();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logs the screen on every resume, including returns from other screens.
        AppEventLogger.logScreen(this, "account_details");
    }

    private void requestCreateAccount() {
        // First and last name, separated by a space, are stored as the full name.
        registrationInputsModel.setFullName(firstName.getText() + " " + lastName.getText());
        Intent intent = new Intent(CreateProfile.this, CreateAccount.class);
        intent.putExtra(BundleKey.REGISTRATION_INPUTS_MODEL.key, registrationInputsModel);
        intent.putExtra("addressEnterManually", addressEnterManually);
        startActivity(intent);
    }

    private void updateEditFieldAndSubmit(boolean focused, int field, boolean isFirstNameField) {
        // The field number is kept only while that field has focus, otherwise 0. Example: while
        // the first name has focus it gives 1; once focus leaves it gives 0, which lets the
        // leading-space error show.
        contactNameResults.setCurrentlyEditedField(focused ? field : 0);
        contactNameInputValidation(firstName, lastName, isFirstNameField, contactNameResults.getCurrentlyEditedField());
    }

    /**
     * Enables or disables Next from the local check. isFirstNameField picks the field whose error
     * label is updated. Text colour changes only on API 23+, where getColor(int) exists.
     */
    public void contactNameInputValidation(CustomEditText firstName, CustomEditText lastName, boolean isFirstNameField, int editedField) {
        contactNameResults = contactNameLocalValidation(firstName, lastName, editedField);
        if (contactNameResults.isNextEnable()) {
            // On success only the chosen field's label is cleared; the other field keeps whatever
            // it showed.
            if (isFirstNameField) {
                firstName.setErrorLabel("");
            } else {
                lastName.setErrorLabel("");
            }
            nextButton.setClickable(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                nextButton.setTextColor(getColor(R.color.colorPrimary));
            }

        } else {
            nextButton.setClickable(false);
            // On failure only the first-name label is set. With isFirstNameField false, no label
            // changes and only the button is updated.
            if (isFirstNameField) {
                firstName.setErrorLabel(contactNameResults.getFullNameError());
                firstName.setTickIcon(false);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                nextButton.setTextColor(getColor(R.color.white));
            }
        }

    }

    /**
     * Works out whether Next may be enabled and what the first-name error is, writes both into
     * contactNameResults and returns that object.
     */
    public ContactNameValidationErrorResult contactNameLocalValidation(CustomEditText firstName, CustomEditText lastName, int editedField) {
        // Next needs both fields non-empty and neither starting with a space. Example: "Ann" and "
        // Lee" gives false, though no message names the last name.
        contactNameResults.isNextEnable = (!TextUtils.isEmpty(firstName.getText()) && !TextUtils.isEmpty(lastName.getText())) && !firstName.getText().startsWith(" ") && !lastName.getText().startsWith(" ");
        // An empty first name that has not yet lost focus skips both branches and leaves the
        // stored error text as it was; Next is already false from the line above.
        if (TextUtils.isEmpty(firstName.getText()) && contactNameResults.isFullNameHasBeenEdited()) {
            contactNameResults.setFullNameError("First name is required");
            contactNameResults.isNextEnable = false;
        } else if (firstName.getText().length() > 0) {
            if (firstName.getText().startsWith(" ")) {
                // The space error is shown only if the field was edited and editedField is not 1.
                // Otherwise the label is blanked, but Next stays disabled.
                contactNameResults.setFullNameError(contactNameResults.isFullNameHasBeenEdited() && editedField != 1 ? "Name cannot start with space" : "");
                contactNameResults.isNextEnable = false;
            } else {
                contactNameResults.setFullNameError("");
                // A first name with no leading space gets the tick even while the last name still
                // blocks Next.
                firstName.setTickIcon(true);
            }

        }
        return contactNameResults;
    }

    @Override
    protected void onPause() {
        // The timeout is removed before tasks stop, so it cannot fire later for a task that is
        // stopped here.
        if (stopHandler != null) {
            stopHandler.removeCallbacks(mStopTaskRunnable);
        }
        // Hides all popups and cancels the update only if it is still running.
        stopTasks();
        popupDialogManager.hideWaitMessage();
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                hideSoftKeyboard();
                // Up finishes only this screen in the update-contact-name flow; otherwise
                // finishAffinity also closes the activities below it in the task that share its
                // affinity.
                if (updateContactName) {
                    finish();
                } else {
                    finishAffinity();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void handleCallback(Object data, AsyncTaskType type, boolean error) {
        // Any callback ends the timeout first, so the retry dialog cannot follow a result.
        stopHandler.removeCallbacks(mStopTaskRunnable);
        popupDialogManager.hideWaitMessage();
        // Only UPDATE_CONTACT_NAME is handled; other types end here with only the timeout removed
        // and the wait dialog hidden.
        switch (type) {

            case UPDATE_CONTACT_NAME:
                popupDialogManager.hideWaitMessage();
                if (!error) {
                    BccUserV2 bccUserV2 = (BccUserV2) data;
                    // Only the first and last names are copied from the server result into the
                    // stored user; the other stored fields are kept.
                    BccUserV2 userV2 = sharedPreferencesHelper.getLoggedInUserV2();
                    userV2.firstName = bccUserV2.firstName;
                    userV2.lastName = bccUserV2.lastName;
                    sharedPreferencesHelper.setLoggedInUserV2(userV2);

                    if (updateContactName) {
                        Intent intent = new Intent(this, CenteredHomeScreen.class);
                        // These flags start the home screen as the root of a fresh task, clearing
                        // this screen and the rest of the back stack.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.putExtra("addressEnterManually", addressEnterManually);
                        startActivity(intent);
                        finish();
                    } else {
                        finish();
                    }
                } else {
                    // A failed update keeps the user signed in. The message shown is the one last
                    // passed to setErrorMsg.
                    popupDialogManager.showErrorMessage(getString(R.string.info_title_error), errors.toString(), null);
                }
                break;
        }

    }

    @Override
    public void setErrorMsg(String msg) {
        // Cleared before appending, so only the latest message is kept.
        errors.setLength(0);
        errors.append(msg);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (cursor != null) {
            cursor.close();
        }
    }

    public void updateContactName() {
        // With no connection nothing starts, and an error popup is shown instead.
        if (isInternetConnected()) {
            updateContactNameTask = new UpdateContactNameTask(this, this);
            popupDialogManager.showWaitMessage();
            updateContactNameTask.execute(firstName.getText(), lastName.getText());
            // Posted after execute. If the task is still running after Params.TIMEOUT_LONG,
            // mStopTaskRunnable cancels it and offers a retry.
            stopHandler.postDelayed(mStopTaskRunnable, Params.TIMEOUT_LONG);
        } else {
            popupDialogManager.showErrorMessage(getString(R.string.info_title_error), getString(R.string.error_internet_error), null);
        }
    }

    private void stopTasks() {
        popupDialogManager.hideAll();
        // A running task is cancelled with interruption allowed; a pending or finished task is
        // left alone.
        if (updateContactNameTask != null && updateContactNameTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            updateContactNameTask.cancel(true);
        }
    }

    /**
     * Timeout for the name update. It always hides the wait dialog, and only when the task is
     * still running does it cancel it and offer Try again, which calls updateContactName again, or
     * Cancel, which has no listener.
     */
    private Runnable mStopTaskRunnable = new Runnable() {
        @Override
        public void run() {
            popupDialogManager.hideWaitMessage();
            if (updateContactNameTask != null && updateContactNameTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                updateContactNameTask.cancel(true);
                popupDialogManager.showChoiceMessage(getString(R.string.info_title_error), getString(R.string.error_connection_error), getString(R.string.btn_try_again), getString(R.string.btn_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                updateContactName();
                            }
                        }, null);
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // Created on every start, and its listener is removed in onStop, which relies on onStart
        // having set it.
        statusBarRemover = StatusBarRemover.create(this).setListener();
    }

    @Override
    protected void onStop() {
        super.onStop();
        statusBarRemover.removeListener();
    }

}
