/*
 * Takes the registration model from the previous screen, adds the full name, email and password
 * after local checks, and runs CreateAccountTask with it. During the request a wait dialog shows,
 * and a delayed runnable serves as a timeout that cancels a still-running task and offers a retry.
 * The task reports through setErrorMsg and handleCallback: a fault shows the stored message, and
 * success saves the returned user as signed in. onPause cancels both the timeout and any running
 * task.
 */
package com.landavo.base.v5.activity.user.signup;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnFocusChange;

import com.landavo.api.global.LibUtilities;
import com.landavo.api.ro.BccUserV2;
import com.landavo.base.v5.R;
import com.landavo.base.v5.activity.core.CabsAppCompatActivity;
import com.landavo.base.v5.activity.payment.PaymentChoice;
import com.landavo.base.v5.activity.user.model.RegistrationInputsModel;
import com.landavo.base.v5.analytics.AppEventLogger;
import com.landavo.base.v5.asyctask.AsyncTaskCallback;
import com.landavo.base.v5.asyctask.account.CreateAccountTask;
import com.landavo.base.v5.global.AsyncTaskType;
import com.landavo.base.v5.global.BundleKey;
import com.landavo.base.v5.global.Params;
import com.landavo.base.v5.global.SignInMethod;
import com.landavo.base.v5.widget.CustomEditText;

/**
 * Last registration step: name, email and password complete the verified phone number of the
 * registration inputs and the account is created. A new account goes on to the payment choice.
 */
public class CreateAccount extends CabsAppCompatActivity implements AsyncTaskCallback {

    @BindView(R.id.toplayout)
    LinearLayout toplayout;
    @BindView(R.id.dropdown_image)
    ImageView dropdown;
    @BindView(R.id.activity_create_account_toolbar_create)
    TextView createMenuItem;
    @BindView(R.id.activity_create_account_container_password)
    CustomEditText pwdField;
    @BindView(R.id.activity_create_account_btn)
    Button btnCreateAccount;
    @BindView(R.id.bottom_linear)
    LinearLayout bottom;
    @BindView(R.id.bottomlayout)
    LinearLayout bottomlayout;
    @BindView(R.id.mainparent)
    LinearLayout mainparent;
    @BindView(R.id.activity_create_account_scrollview)
    ScrollView scrollView;
    @BindView(R.id.setlogin_linear)
    LinearLayout setlogin_linear;
    @BindView(R.id.activity_create_account_container_email)
    CustomEditText emailField;
    @BindView(R.id.activity_create_account_container_fullname)
    CustomEditText fullNameField;
    @BindView(R.id.activity_create_account_container_referralcode)
    CustomEditText referralcode;

    private RegistrationInputsModel registrationInputsModel;
    private boolean addressEnterManually;
    /**
     * Kept so the timeout and onPause can cancel a running request; each submit makes a new task,
     * since an AsyncTask executes only once.
     */
    private CreateAccountTask createAccountTask;
    /**
     * Last message from setErrorMsg, replaced each time and shown when handleCallback reports a
     * fault.
     */
    private final StringBuilder errors = new StringBuilder();
    /**
     * Created on the main thread with the activity, so the timeout runs on the UI thread.
     */
    private final Handler stopHandler = new Handler();
    private final AppEventLogger eventLogger = new AppEventLogger();

    /**
     * Always hides the wait dialog, but only a task still RUNNING is cancelled and answered with
     * Try again, which reruns the whole submit with a fresh timeout. A cancelled AsyncTask skips
     * onPostExecute, so handleCallback does not also run.
     */
    private final Runnable mStopTaskRunnable = new Runnable() {
        @Override
        public void run() {
            popupDialogManager.hideWaitMessage();
            if (createAccountTask != null && createAccountTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                createAccountTask.cancel(true);
                popupDialogManager.showChoiceMessage(getString(R.string.info_title_error), getString(R.string.error_connection_error),
                        getString(R.string.btn_try_again), getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                createAccountButtonClicked();
                            }
                        }, null);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        shouldStatusBarRemoved = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_account);
        ButterKnife.bind(this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The starting screen must supply the model under this key; without it the next line fails
        // on null.
        registrationInputsModel = getIntent().getParcelableExtra(BundleKey.REGISTRATION_INPUTS_MODEL.key);
        addressEnterManually = getIntent().getBooleanExtra("addressEnterManually", false);
        if (registrationInputsModel.getFullName() != null) {
            fullNameField.setText(registrationInputsModel.getFullName());
        }
        pwdField.setPasswordIcon(true);
        createMenuItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createAccountButtonClicked();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppEventLogger.logScreen(this, AppEventLogger.vProfileSignUpDetailsScreen);
    }

    /**
     * Checks only when a non-empty field loses focus, so moving past a blank field shows nothing;
     * a blank email is caught at submit instead.
     */
    @OnFocusChange(R.id.activity_create_account_container_email)
    void onEmailFocusChange(View view, boolean hasFocus) {
        if (!hasFocus && !emailField.getText().isEmpty() && !LibUtilities.validateEmailAddress(emailField.getText().trim())) {
            showFieldError(emailField, "Invalid email address");
        }
    }

    @OnFocusChange(R.id.activity_create_account_container_password)
    void onPasswordFocusChange(View view, boolean hasFocus) {
        // The password is checked untrimmed, so spaces count.
        if (!hasFocus && !pwdField.getText().isEmpty() && !LibUtilities.validatePassword(pwdField.getText())) {
            showFieldError(pwdField, "Password must be at least 4 characters long");
        }
    }

    /**
     * Shared by the button, the toolbar item and the timeout's retry. Every field is checked
     * before returning, so all faults show together. For example, a name of three spaces trims to
     * empty and gets Full name is required, and a failing email gets the enter-your-email text
     * when empty or the invalid text otherwise.
     */
    @OnClick(R.id.activity_create_account_btn)
    void createAccountButtonClicked() {
        hideSoftKeyboard();
        String fullName = fullNameField.getText().trim();
        String email = emailField.getText().trim();
        String password = pwdField.getText();
        boolean valid = true;
        if (fullName.isEmpty()) {
            showFieldError(fullNameField, "Full name is required");
            valid = false;
        }
        if (!LibUtilities.validateEmailAddress(email)) {
            showFieldError(emailField, email.isEmpty() ? "Please enter your email address" : "Invalid email address");
            valid = false;
        }
        if (!LibUtilities.validatePassword(password)) {
            showFieldError(pwdField, "Password must be at least 4 characters long");
            valid = false;
        }
        if (!valid) {
            return;
        }
        // The connection is checked only after validation passes, and the model is written only
        // after both pass, so a rejected attempt leaves it unchanged.
        if (!isInternetConnected()) {
            popupDialogManager.showErrorMessage(getString(R.string.info_title_internet_error), getString(R.string.error_internet_error), null);
            return;
        }
        registrationInputsModel.setFullName(fullName);
        registrationInputsModel.setEmail(email);
        registrationInputsModel.setPassword(password);
        createAccountTask = new CreateAccountTask(this, this);
        popupDialogManager.showWaitMessage();
        createAccountTask.execute(registrationInputsModel);
        // Posted after execute; handleCallback and onPause remove it, so it fires only if neither
        // runs within Params.TIMEOUT_LONG.
        stopHandler.postDelayed(mStopTaskRunnable, Params.TIMEOUT_LONG);
    }

    private void showFieldError(CustomEditText field, String error) {
        field.setErrorLabel(error);
        field.addErrorLabel();
    }

    @Override
    public void handleCallback(Object result, AsyncTaskType type, boolean isFault) {
        // Cleared before the type check, so any callback ends the waiting state.
        stopHandler.removeCallbacks(mStopTaskRunnable);
        popupDialogManager.hideWaitMessage();
        if (type != AsyncTaskType.CREATE_ACCOUNT) {
            return;
        }
        // A fault is logged as a failed create-account event, shows the message last passed to
        // setErrorMsg and leaves the form open for another try.
        if (isFault) {
            eventLogger.setValue(AppEventLogger.vFalse, AppEventLogger.kSuccess, AppEventLogger.kEventCreateAccount);
            AppEventLogger.logEventWithName(AppEventLogger.kEventCreateAccount, eventLogger.logParameters(AppEventLogger.kEventCreateAccount));
            popupDialogManager.showErrorMessage(DIALOG_TITLE_ERROR, errors.toString(), null);
            return;
        }
        eventLogger.setValue(AppEventLogger.vTrue, AppEventLogger.kSuccess, AppEventLogger.kEventCreateAccount);
        AppEventLogger.logEventWithName(AppEventLogger.kEventCreateAccount, eventLogger.logParameters(AppEventLogger.kEventCreateAccount));
        // Success casts the result to BccUserV2, saves it as the signed-in user with the BCC
        // method and resets the stored sign-in token.
        sharedPreferencesHelper.setLoggedInUserV2((BccUserV2) result);
        sharedPreferencesHelper.setSignInMethod(SignInMethod.BCC);
        sharedPreferencesHelper.setSignInSecretToken("");

        Intent intent = new Intent(this, PaymentChoice.class);
        intent.putExtra(BundleKey.REGISTRATION_INPUTS_MODEL.key, registrationInputsModel);
        intent.putExtra(BundleKey.LINK_PAYMENT_LATER.key, true);
        intent.putExtra("addressEnterManually", String.valueOf(addressEnterManually));
        // Clearing the task stops back navigation from returning to the sign-up screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public void setErrorMsg(String msg) {
        // Replaces rather than appends, so only the latest message is shown.
        errors.setLength(0);
        errors.append(msg);
    }

    /**
     * Leaving mid-request drops the request: with the timeout removed and the task cancelled,
     * neither a result nor the retry dialog appears later.
     */
    @Override
    protected void onPause() {
        stopHandler.removeCallbacks(mStopTaskRunnable);
        if (createAccountTask != null && createAccountTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            createAccountTask.cancel(true);
        }
        popupDialogManager.hideWaitMessage();
        super.onPause();
    }
}
