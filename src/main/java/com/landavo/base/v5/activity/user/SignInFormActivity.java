/*
 * An email and password login screen that checks both fields as the user types, enables the
 * toolbar "Next" item only when they pass, and then runs a sign-in background task. Every task
 * started here reports to handleCallback, keyed by task type: a successful sign-in stores the user
 * and fetches terms and conditions, and that result opens the centered home screen. One shared
 * Handler holds mStopTaskRunnable as a timeout. It is posted after each task starts, and when it
 * fires it cancels whichever tasks are still running and offers a retry where one applies. The
 * screen also loads preferred drivers into static lists on the home screen class, asks for
 * location permission on start, and opens mobile-number registration when a local broadcast
 * arrives.
 */
package com.landavo.base.v5.activity.user;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.landavo.api.global.LibUtilities;
import com.landavo.api.global.SecurityUtil;
import com.landavo.api.global.UserSettingType;
import com.landavo.api.ro.BccUserV2;
import com.landavo.api.ro.TermsAndConditions;
import com.landavo.api.ro.UserSetting;
import com.landavo.base.v5.R;
import com.landavo.base.v5.activity.booking.homescreen.CenteredHomeScreen;
import com.landavo.base.v5.activity.core.CabsAppCompatActivity;
import com.landavo.base.v5.activity.core.CabsApplication;
import com.landavo.base.v5.activity.user.mobile.MobileNumberActivity;
import com.landavo.base.v5.activity.user.model.RegistrationInputsModel;
import com.landavo.base.v5.activity.user.update.ForgotPasswordForm;
import com.landavo.base.v5.activity.user.userutil.SignInValidationErrorResult;
import com.landavo.base.v5.analytics.AppEventLogger;
import com.landavo.base.v5.asyctask.AgreeTermsAndConditionsTask;
import com.landavo.base.v5.asyctask.AsyncTaskCallback;
import com.landavo.base.v5.asyctask.GetTermsAndConditionsTask;
import com.landavo.base.v5.asyctask.GetUserSettingsTask;
import com.landavo.base.v5.asyctask.SignInUserTask;
import com.landavo.base.v5.asyctask.passenger.GetPreferredDrivers;
import com.landavo.base.v5.global.AsyncTaskType;
import com.landavo.base.v5.global.BundleKey;
import com.landavo.base.v5.global.Params;
import com.landavo.base.v5.global.RequestCodes;
import com.landavo.base.v5.global.SignInMethod;
import com.landavo.base.v5.lib.LocationStrategy.LocationServiceBroker;
import com.landavo.base.v5.lib.PopupDialogManager;
import com.landavo.base.v5.service.ReverseGeocodeIntentService;
import com.landavo.base.v5.widget.CustomEditText;

import java.util.ArrayList;

/**
 * Because the class implements AsyncTaskCallback, each task created with "this, this" sends its
 * outcome to handleCallback and its failure text to setErrorMsg.
 */
public class SignInFormActivity extends CabsAppCompatActivity implements AsyncTaskCallback {
    /**
     * The task references are kept so that stopTasks and mStopTaskRunnable can check whether each
     * one is still running and cancel it.
     */
    private SignInUserTask signInTask;
    private GetTermsAndConditionsTask getTermsAndConditionsTask;
    private GetUserSettingsTask getUserSettingsTask;
    private AgreeTermsAndConditionsTask agreeTermsAndConditionsTask;
    /**
     * onActivityResult reads this field; when it is null after the terms screen returns OK, the
     * screen shows an error and the stored user is replaced with an empty one.
     */
    private TermsAndConditions tnc;
    /**
     * isNewUser picks the branch in locationPermissionComplete; isFromForgotPassword makes Back
     * call finishAffinity instead of the default behaviour.
     */
    private boolean isNewUser,isFromForgotPassword;
    /**
     * removeCallbacks(mStopTaskRunnable) drops every pending post of that runnable, so one call
     * clears all the timeouts posted by the different task starters.
     */
    private Handler stopHandler = new Handler();
    private String forgotEmail;
    /**
     * setErrorMsg empties and refills this buffer, so it holds only the latest task error, which
     * the VALIDATE_USER and AGREE_TERMS_AND_CONDITIONS failure branches read.
     */
    private StringBuilder errors = new StringBuilder();
    private PopupDialogManager popupDialogManager = new PopupDialogManager(this);
    /**
     * These stay at 0.0 until onLocationUpdate runs, and the create-account receiver copies
     * whatever they hold into the registration model.
     */
    private double latitude,longitude;
    private GetPreferredDrivers getPreferredDrivers;

    @BindView(R.id.activity_sign_in_container_email)
    CustomEditText emailField;

    @BindView(R.id.activity_sign_in_container_password)
    CustomEditText pwdField;

    @BindView(R.id.sign_in_form_forgot_password)
    Button forgotbtn;
    AppEventLogger eventLogger;


    /**
     * signInLocalValidation returns this same instance, so the assignment in signInInputValidation
     * keeps one object, and its "has been edited" flags persist between validations.
     */
    private SignInValidationErrorResult signInResults;
    boolean email_status=false;
    boolean pwd_status=false;
    /**
     * Set to true after an incorrect-credentials response; the next tap on a clear icon then
     * empties that field and resets the flag instead of revalidating.
     */
    boolean error_status=false;

    /**
     * Stays null until onCreateOptionsMenu runs, which is why every use below checks for null
     * first.
     */
    private MenuItem signinMenuItem;

    /**
     * Holds the email given by an EMAIL extra or captured on a clear-icon tap; the email listener
     * writes it back into the field when the field gains focus.
     */
    private String existingEmail;
    private String emailUserName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        shouldStatusBarRemoved = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in_form);
        // Binding must follow setContentView so that the @BindView fields point at views in this
        // layout; every emailField, pwdField and forgotbtn use below relies on it.
        ButterKnife.bind(this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Log in");
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        toolbar.setVerticalFadingEdgeEnabled(true);

        final Bundle extras = getIntent().getExtras();

        if (extras != null && extras.containsKey(BundleKey.EMAIL.key)) {
            existingEmail = extras.getString(BundleKey.EMAIL.key);
            // The posted runnable runs after onCreate returns, so an EMAIL extra replaces any
            // stored contactEmail that is written into the field synchronously further down.
            emailField.post(new Runnable() {
                @Override
                public void run() {
                    emailField.setText(extras.getString(BundleKey.EMAIL.key));
                }
            });
        }

        signInResults=new SignInValidationErrorResult();
        // OR-ing in UNDERLINE_TEXT_FLAG keeps the button's existing paint flags and only adds the
        // underline.
        forgotbtn.setPaintFlags(forgotbtn.getPaintFlags() |   Paint.UNDERLINE_TEXT_FLAG);
        pwdField.setPasswordIcon(true);


        emailField.requestFocus();

        // With the email field focused and SOFT_INPUT_STATE_VISIBLE set, the keyboard opens as
        // soon as the screen appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        emailField.setTextListener(new CustomEditText.ErrorTextListener() {
            // Each update logs an analytics event, may restore existingEmail, records the blur
            // state and then revalidates as field 1.
            @Override
            public void textUpdated(String text,boolean hasLostFocus,boolean isFocused) {
                Bundle analyticsBundle=new Bundle();
                analyticsBundle.putString("eventCategory","Form");
                analyticsBundle.putString("eventAction","Touch");
                analyticsBundle.putString("eventLabel","Email");
                CabsApplication.getFirebaseAnalytics().logEvent("view_item",analyticsBundle);


                // Gaining focus replaces whatever the field shows with existingEmail, so a
                // preloaded or captured email comes back each time the field is entered.
                if (isFocused) {
                    emailField.setText(existingEmail);
                }

                // hasLostFocus is used as the "edited" flag; signInLocalValidation only produces
                // the empty or invalid email messages once this is true, so errors stay hidden
                // while the user first types.
                signInResults.setEmailHasBeenEdited(hasLostFocus);
                updateEditFieldAndSubmit(isFocused, 1, true);
            }

            // This only ever enables Next or greys the email field; disabling Next is left to
            // signInLocalValidation and signInInputValidation.
            @Override
            public void onTextChanged(boolean hasText) {
                if (emailField.getText().length() > 0) {
                    emailField.setErrorLabel("");
                    emailField.removeErrorLabel();
                    boolean isEmailValid= LibUtilities.validateEmailAddress(emailField.getText());
                    if (isEmailValid) {
                        // The password must be at least 4 characters and pass
                        // LibUtilities.validatePassword; for example "abc" (length 3) fails before
                        // validatePassword is even called.
                        if (pwdField.getText().length()>=4 && LibUtilities.validatePassword(pwdField.getText()))
                        {
                            if (signinMenuItem != null) {

                                signinMenuItem.setEnabled(true);
                                signinMenuItem.setTitle(Html.fromHtml("<font color='#e78732'>Next</font>"));
                            }


                        }

                      }
                    else if(!LibUtilities.validateEmailAddress(emailField.getText().toString()))
                    {
                        emailField.setTickIcon(false);
                        emailField.setEditText_BottomLine_Background_grey();
                    }


                }

            }


        });
        // Tapping clear after a failed login wipes the field; otherwise the trimmed text is saved
        // as existingEmail and the email is revalidated.
        emailField.setOnClearClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (error_status)
                {
                    emailField.setText("");
                    error_status=false;
                }
                else {
                    existingEmail = emailField.getText().trim();
                    signInInputValidation(emailField, pwdField, true, 1);
                }
            }
        });

        pwdField.setTextListener(new CustomEditText.ErrorTextListener() {
            // Same flow as the email listener but for field 2, with no focus-driven text restore.
            @Override
            public void textUpdated(String text,boolean hasLostFocus,boolean isFocused) {
                Bundle analyticsBundle=new Bundle();
                analyticsBundle.putString("eventCategory","Form");
                analyticsBundle.putString("eventAction","Touch");
                analyticsBundle.putString("eventLabel","Password");
                CabsApplication.getFirebaseAnalytics().logEvent("view_item",analyticsBundle);
                signInResults.setPasswordHasBeenEdited(hasLostFocus);
                updateEditFieldAndSubmit(isFocused, 2, false);
            }

            @Override
            public void onTextChanged(boolean hasText) {

                // Revalidation runs only when text is present, so emptying the field through
                // typing leaves labels and the Next state as they were.
                if (hasText)
                    signInInputValidation(emailField, pwdField, false, 2);

            }


        });

        pwdField.setOnClearClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (error_status)
                {
                    pwdField.setText("");
                    error_status=false;

                }
                else {
                    signInInputValidation(emailField, pwdField, false, 2);
                }
            }
        });

        // Done on the keyboard submits only when Next is enabled, the same gate as the menu tap;
        // it skips the analytics and attempt counting done in signInButtonClicked. Returning false
        // lets the IME handle the action normally.
        pwdField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE && isMenuEnabled()) {
                    hideSoftKeyboard();
                    validateUser();
                    return true;
                } else {
                    return false;
                }

            }
        });
        // Credentials are prefilled only when both contactEmail and password are stored; the
        // failure and terms paths below replace the stored user, which affects what this finds
        // next time.
        BccUserV2 storedUser=sharedPreferencesHelper.getLoggedInUserV2();
        if (storedUser.contactEmail!=null && storedUser.password!=null){
            emailField.setText(storedUser.contactEmail);
            pwdField.setText(storedUser.password);

        }


        eventLogger = new AppEventLogger();


        // Preferred drivers are requested on every creation, before any sign-in.
        getPreferred_Driver();
    }

    private void  getPreferred_Driver()
    {
        // handleCallback does not remove the timeout for GET_PREFERRED_DRIVER, so the runnable
        // posted here still fires after TIMEOUT_SHORT unless validateUser or another result
        // removes it first.
        getPreferredDrivers = new GetPreferredDrivers(getApplicationContext(), this);
        getPreferredDrivers.execute();
        stopHandler.postDelayed(mStopTaskRunnable, Params.TIMEOUT_SHORT);

    }

    private boolean isMenuEnabled() {
        // Returns false before the menu exists, which blocks both the Done key and the menu tap
        // until onCreateOptionsMenu has run.
        return signinMenuItem != null ? signinMenuItem.isEnabled() : false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.next, menu);
        signinMenuItem = menu.findItem(R.id.action_next);
        // The item starts disabled with a grey title; validation later enables it and, in some
        // paths, turns the title orange.
        signinMenuItem.setEnabled(false);
        menu.findItem(R.id.action_next).setTitle(Html.fromHtml("<font color='#e9e8e9'>Next</font>"));

        return menu.hasVisibleItems();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only an enabled Next starts sign-in; every item, including Up, still goes to super.
        if (item.getItemId() == R.id.action_next && isMenuEnabled()) {
            signInButtonClicked();
        }
        return super.onOptionsItemSelected(item);
    }




    public void signInButtonClicked() {
        hideSoftKeyboard();
        Bundle analyticsBundle=new Bundle();
        analyticsBundle.putString("eventCategory","Button");
        analyticsBundle.putString("eventAction","Touch");
        analyticsBundle.putString("eventLabel","Sign In");
        CabsApplication.getFirebaseAnalytics().logEvent("view_item",analyticsBundle);
        eventLogger.trackAttemptCountForEvent(AppEventLogger.kEventSignIn);
        validateUser();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppEventLogger.logScreen(this, AppEventLogger.vLoginScreen);
        // Registered for the "message" action here and unregistered in onPause, so broadcasts
        // arrive only while the screen is resumed.
        LocalBroadcastManager.getInstance(this).registerReceiver(createAccountReceiver,
                new IntentFilter("message"));


    }



    @Override
    protected void onStart() {
        super.onStart();
        // Checked on every start; the answer to the request comes back through
        // onRequestPermissionsResult.
        boolean is_permission = CabsAppCompatActivity.checkLocationPermission(this);

        if (!is_permission) {
            requestLocationPermission();
        }

    }

    @Override
    public void onBackPressed() {
        if (isFromForgotPassword)
            finishAffinity();
        else

            super.onBackPressed();
    }

    /**
     * Opens the mobile number registration step with the last known location.
     */
    private BroadcastReceiver createAccountReceiver = new BroadcastReceiver() {
        // Nothing in the received intent is read; the coordinates come from the activity fields
        // and are 0.0 if no location update has arrived yet.
        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle analyticsBundle = new Bundle();
            analyticsBundle.putString("eventCategory", "Link");
            analyticsBundle.putString("eventAction", "Touch");
            analyticsBundle.putString("eventLabel", "Create Account");
            CabsApplication.getFirebaseAnalytics().logEvent("view_item", analyticsBundle);

            RegistrationInputsModel inputsModel = new RegistrationInputsModel();
            Intent mobileIntent = new Intent(getApplicationContext(), MobileNumberActivity.class);

            inputsModel.setLatitude(SignInFormActivity.this.latitude);
            inputsModel.setLongitude(SignInFormActivity.this.longitude);

            mobileIntent.putExtra(BundleKey.REGISTRATION_INPUTS_MODEL.key, inputsModel);
            // FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing MobileNumberActivity in
            // the stack instead of stacking a second one.
            mobileIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mobileIntent);

        }
    };

    /**
     * Set when location permission is refused, then passed to the home screen as the
     * "addressEnterManually" extra.
     */
    private boolean addressEnterManually = false;
    void userDenyPermission() {
        addressEnterManually = true;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        if (requestCode == LOCATION_PERMISSION_REQUEST)
        {
            // Only a single granted result counts; a denial or an empty array (an interrupted
            // request) marks the address as manual.
            if (grantResults.length == 1
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Location permission was granted.
                locationPermissionComplete(true);
            } else {
                userDenyPermission();
            }
        }
        else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    private void callBrokerToSetLocation() {
        try {
            final LocationServiceBroker mLocationServiceBroker = new LocationServiceBroker(
                    this, this);
            // Any exception from creating or starting the broker is only printed, so latitude and
            // longitude stay at their last values.
            mLocationServiceBroker.start(10000, false,false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onLocationUpdate(Location location) {
        // The coordinates are kept for the registration receiver and also sent to
        // ReverseGeocodeIntentService as LATITUDE and LONGITUDE extras.
        latitude=location.getLatitude();
        longitude=location.getLongitude();
        Intent locationIntent = new Intent(this, ReverseGeocodeIntentService.class);
        locationIntent.putExtra(BundleKey.LATITUDE.key, location.getLatitude());
        locationIntent.putExtra(BundleKey.LONGITUDE.key, location.getLongitude());

        startService(locationIntent);

    }


    /**
     * To understand which field is last edited and submit the input validation
     *
     * @param focused
     * @param fieldNumber
     */
    private void updateEditFieldAndSubmit(boolean focused, int fieldNumber, boolean isemail) {
        // A focused field passes its own number and a blurred one passes 0; signInLocalValidation
        // hides the "invalid" message only for the field whose number matches. For example, typing
        // in the email field gives 1, so "Invalid email address" stays empty until focus leaves
        // and 0 is passed.
        signInResults.setCurrentlyEditedField(focused ? fieldNumber : 0);
        signInInputValidation(emailField, pwdField, isemail, signInResults.getCurrentlyEditedField());
    }

    /**
     * To check and enable/disable the sign in button by calling local validation
     */
    public void signInInputValidation(CustomEditText emailED,
                                      CustomEditText pwdED, boolean isemail, int editFieldNo) {
        // The final enabled state comes from isSignInEnable and overrides any setEnabled calls
        // made inside signInLocalValidation, while the title colour is set only there. Only the
        // field named by isemail has its label cleared or filled.
        signInResults = signInLocalValidation(emailED, pwdED, editFieldNo);
        if (signInResults.isSignInEnable()) {
            if (isemail) {
                emailED.setErrorLabel("");
                emailED.removeErrorLabel();
            } else {
                pwdED.setErrorLabel("");
                pwdED.removeErrorLabel();
            }

            if (signinMenuItem != null)
                signinMenuItem.setEnabled(true);
        } else {
            if (signinMenuItem != null)
                signinMenuItem.setEnabled(false);
            if (isemail) {
                emailED.setErrorLabel(signInResults.getEmailError());
                emailED.setTickIcon(false);
            }
            else
            {
                pwdED.setErrorLabel(signInResults.getPasswordError());
                pwdED.setTickIcon(false);
            }
        }
    }

    /**
     * To check error in sign in and update error label in view when needed.
     *
     * @return
     */
    public SignInValidationErrorResult signInLocalValidation(CustomEditText emailED, CustomEditText pwdED, int editFieldNo) {
        // Starts true only when both fields are non-empty; every later check can only turn it
        // false.
        signInResults.isSignInEnable = !(TextUtils.isEmpty(emailED.getText())
                || TextUtils.isEmpty(pwdED.getText()));



        // An empty email shows a message only after the field has been edited; before that,
        // sign-in is still off because of the starting value.
        if (TextUtils.isEmpty(emailED.getText()) && signInResults.isEmailHasBeenEdited()) {
            signInResults.setEmailError("Please enter your email address");
            signInResults.isSignInEnable = false;
        }
 else if (emailED.getText().length() > 0) {
       boolean    isEmailValid = LibUtilities.validateEmailAddress(emailED.getText().trim());

            if (!isEmailValid) {
                // For example, an email that was edited and left while the password is focused
                // (editFieldNo 2) gets "Invalid email address", but during typing in the email
                // field (editFieldNo 1) it gets "".
                signInResults.setEmailError((signInResults.isEmailHasBeenEdited() &&
                        editFieldNo != 1) ? "Invalid email address" : "");
                signInResults.isSignInEnable = false;

                // The label is removed here even on error; the stored message reaches the view
                // only through signInInputValidation's setErrorLabel.
                emailED.removeErrorLabel();
                emailED.setEditText_BottomLine_Background_grey();

            }
            else
            {
                emailED.removeErrorLabel();

                // A valid email also sets the Next item's enabled state and colour from the
                // password's length and validity.
                if (pwdED.getText().length() >= 4 && LibUtilities.validatePassword(pwdED.getText())) {
                  if (signinMenuItem != null) {
                      signinMenuItem.setEnabled(true);
                      signinMenuItem.setTitle(Html.fromHtml("<font color='#e78732'>Next</font>"));

                  }


                } else {
                    if (signinMenuItem != null) {
                        signinMenuItem.setEnabled(false);
                        signinMenuItem.setTitle(Html.fromHtml("<font color='#e9e8e9'>Next</font>"));
                    }
                }


            }
        }

        // The password checks mirror the email ones, using field number 2 and the password-edited
        // flag.
        if (TextUtils.isEmpty(pwdED.getText()) && signInResults.isPasswordHasBeenEdited()) {
            signInResults.setPasswordError("Password is required");
            signInResults.isSignInEnable = false;
        } else if (pwdED.getText().length() > 0) {
            if (!LibUtilities.validatePassword(pwdED.getText())) {
                signInResults.setPasswordError((signInResults.isPasswordHasBeenEdited() &&
                        editFieldNo != 2) ? "Password must be at least 4 characters long" : "");
                signInResults.isSignInEnable = false;
                pwdED.removeErrorLabel();
                pwdED.setEditText_BottomLine_Background_grey();

            }
            else {
                // A valid password turns the title orange only when the trimmed email is valid
                // too; otherwise the title is greyed without changing the enabled state here.
                if (emailED.getText().length() > 0
                        && LibUtilities.validateEmailAddress(emailED.getText().trim())) {
                    if (signinMenuItem != null) {
                        signinMenuItem.setEnabled(true);
                        signinMenuItem.setTitle(Html.fromHtml("<font color='#e78732'>Next</font>"));

                    }
                } else {
                    if (signinMenuItem != null) {
                        signinMenuItem.setTitle(Html.fromHtml("<font color='#e9e8e9'>Next</font>"));
                    }
                }
                pwdED.removeErrorLabel();
            }
        }
        return signInResults;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
       // Only the terms-and-conditions request code is handled. Any result other than OK, or OK
       // without loaded terms, replaces the stored user with a new BccUserV2, so the login is not
       // kept.
       if (requestCode == RequestCodes.TNC.value) {
            if (resultCode == RESULT_OK) {
                if (tnc != null) {
                    acceptTnc(tnc);
                } else {
                    popupDialogManager.showErrorMessage(DIALOG_TITLE_ERROR,
                            "Something went wrong. Please try again later.", null);
                    sharedPreferencesHelper.setLoggedInUserV2(new BccUserV2());
                }
            } else {
                sharedPreferencesHelper.setLoggedInUserV2(new BccUserV2());
            }

        }
    }

    /**
     * To stop background tasks
     */
    private void stopTasks() {
        // Only tasks in the RUNNING state are cancelled, with interruption allowed; PENDING or
        // finished tasks are left alone.
        if (signInTask != null && signInTask.getStatus().equals(AsyncTask.Status.RUNNING))
            signInTask.cancel(true);
        if (getUserSettingsTask != null && getUserSettingsTask.getStatus().equals(AsyncTask.Status.RUNNING))
            getUserSettingsTask.cancel(true);
        if (getTermsAndConditionsTask != null && getTermsAndConditionsTask.getStatus().equals(AsyncTask.Status.RUNNING))
            getTermsAndConditionsTask.cancel(true);
        if (agreeTermsAndConditionsTask != null && agreeTermsAndConditionsTask.getStatus().equals(AsyncTask.Status.RUNNING))
            agreeTermsAndConditionsTask.cancel(true);
        if (getPreferredDrivers != null && getPreferredDrivers.getStatus().equals(AsyncTask.Status.RUNNING))
            getPreferredDrivers.cancel(true);
    }

    @Override
    protected void onPause() {
        if (stopHandler != null) {
            // Pending timeouts are removed before cancelling, so the runnable cannot fire later
            // and show dialogs over a paused screen.
            stopHandler.removeCallbacks(mStopTaskRunnable);
        }
        stopTasks();
        popupDialogManager.hideWaitMessage();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                createAccountReceiver);

        super.onPause();
    }

    protected void gotoMainMenu() {
        // RESULT_OK is set before locationPermissionAlreadyGranted opens the home screen and
        // finishes this activity.
        setResult(RESULT_OK);
        locationPermissionAlreadyGranted();
    }

    @Override
    public void locationPermissionComplete(boolean granted) {
        // In this class onRequestPermissionsResult calls this only with true, because a denial
        // goes to userDenyPermission. A new user who grants permission starts location tracking;
        // an existing user who grants it gets nothing further here.
        if (isNewUser) {
            if (granted) {
                /**
                 * Call this method when user allow Location Permission
                 */
                callBrokerToSetLocation();

            } else {
                /**
                 * Call this method when user denied Location Permission
                 */

                showPermissionDeniedMessage();
            }
        } else {
            if (!granted) {
                showPermissionDeniedMessageWithOnlyButton();

            }
        }

    }

    @Override

    protected void locationPermissionAlreadyGranted() {
        // showHomeScreen runs before finish, so the home screen replaces this one rather than
        // sitting under it.
        showHomeScreen();
        finish();
    }

    public void resetPwdOnClick(View v) {
        eventLogger.setValue(AppEventLogger.vLoginScreen, AppEventLogger.kScreenView, AppEventLogger.kEventForgotPassword);
        AppEventLogger.logEventWithName(AppEventLogger.kEventForgotPassword, eventLogger.logParameters(AppEventLogger.kEventForgotPassword));
        Bundle analyticsBundle=new Bundle();
        analyticsBundle.putString("eventCategory","Link");
        analyticsBundle.putString("eventAction","Touch");
        analyticsBundle.putString("eventLabel","Forgot Password");
        CabsApplication.getFirebaseAnalytics().logEvent("view_item",analyticsBundle);



        Intent intent = new Intent(getApplicationContext(), ForgotPasswordForm.class);

        // The trimmed email is passed on as the EMAIL extra, and this screen finishes, so Back
        // from the forgot-password form does not return here.
        intent.putExtra(BundleKey.EMAIL.key,emailField.getText().trim());
        startActivity(intent);
        finish();

    }

    /**
     * Get latest terms and conditions from server
     */
    private void getTermsAndConditions() {
        // When the terms task is still running as the short timeout fires, mStopTaskRunnable
        // cancels it and goes straight to the main menu, so a slow terms fetch does not block
        // login.
        if (isInternetConnected()) {
            getTermsAndConditionsTask = new GetTermsAndConditionsTask(this, this);
            getTermsAndConditionsTask.execute();

            stopHandler.postDelayed(mStopTaskRunnable, Params.TIMEOUT_SHORT);
        } else {
            popupDialogManager.showErrorMessage(getString(R.string.info_title_error),
                    getString(R.string.error_internet_error), null);
        }
    }

    /**
     * To get the user settings, such as the payment passcode, after login
     */
    private void getUserSettings() {
        // After the settings result, handleCallback always moves on to the terms fetch, whether
        // the settings call failed or not. In the code shown, only the retry button of
        // mStopTaskRunnable starts this task.
        if (isInternetConnected()) {
            getUserSettingsTask = new GetUserSettingsTask(this, this);
            getUserSettingsTask.execute();
            stopHandler.postDelayed(mStopTaskRunnable, Params.TIMEOUT_SHORT);
        } else {
            popupDialogManager.showErrorMessage(getString(R.string.info_title_error),
                    getString(R.string.error_internet_error), null);
        }
    }

    /**
     * To call the task to login user after successful local validation
     */
    private void validateUser() {
        // When offline, no task starts and an error dialog is shown instead.
        if (!isInternetConnected()) {
            popupDialogManager.showErrorMessage(getString(R.string.info_title_internet_error),
                    getString(R.string.error_internet_error), null);
            return;
        }
        signInTask = new SignInUserTask(this, this);
        popupDialogManager.showWaitMessage();
        // The email is trimmed but the password is sent as typed, so leading or trailing spaces
        // count.
        signInTask.execute(emailField.getText().trim().toString(),pwdField.getText().toString()
                );
        // Any pending shorter timeout, such as the one posted for preferred drivers, is removed
        // first so only the TIMEOUT_LONG wait covers the sign-in.
        stopHandler.removeCallbacks(mStopTaskRunnable);
        stopHandler.postDelayed(mStopTaskRunnable, Params.TIMEOUT_LONG);

    }

    /**
     * Task background stopper runnable
     */
    private Runnable mStopTaskRunnable = new Runnable() {
        // Each task is checked on its own, so one firing can cancel several tasks. A running
        // sign-in or settings task gets a try-again dialog that restarts it; a running terms fetch
        // is treated as done and leads to the main menu; the agree and driver tasks are only
        // cancelled.
        @Override
        public void run() {
            popupDialogManager.hideWaitMessage();
            final DialogInterface.OnClickListener yesClick = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    validateUser();
                }
            };
            if (signInTask != null && signInTask.getStatus().equals(AsyncTask.Status.RUNNING)) {

                signInTask.cancel(true);
                popupDialogManager.showChoiceMessage(getString(R.string.info_title_error),
                        getString(R.string.error_connection_error),
                        getString(R.string.btn_try_again),
                        getString(R.string.btn_cancel), yesClick, null);

            }
            final DialogInterface.OnClickListener yesClick2 = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    getUserSettings();
                }
            };
            if (getUserSettingsTask != null && getUserSettingsTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                getUserSettingsTask.cancel(true);
                popupDialogManager.showChoiceMessage(getString(R.string.info_title_error),
                        getString(R.string.error_connection_error),
                        getString(R.string.btn_try_again),
                        getString(R.string.btn_cancel), yesClick2, null);
            }
            if (getTermsAndConditionsTask != null && getTermsAndConditionsTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                getTermsAndConditionsTask.cancel(true);
                gotoMainMenu();
            }
            if (agreeTermsAndConditionsTask != null && agreeTermsAndConditionsTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                agreeTermsAndConditionsTask.cancel(true);
            }
            if (getPreferredDrivers != null && getPreferredDrivers.getStatus().equals(AsyncTask.Status.RUNNING)) {
                getPreferredDrivers.cancel(true);
            }


        }
    };

    @SuppressWarnings("unchecked")
    /**
     * handle background tasks result
     */
    @Override
    public void handleCallback(Object result, AsyncTaskType taskType, boolean hasError) {
        // The driver result is excluded so that, if it arrives during a sign-in, it does not
        // cancel the sign-in's pending timeout.
        if (taskType != AsyncTaskType.GET_PREFERRED_DRIVER)
            stopHandler.removeCallbacks(mStopTaskRunnable);
        // The wait dialog is hidden for every result, so the terms fetch started after sign-in
        // runs without it.
        popupDialogManager.hideWaitMessage();
        String paymentPasscode="";


        switch (taskType) {


            case SOCIAL_EVENT_CHECK:
                popupDialogManager.hideWaitMessage();
                gotoMainMenu();
                break;

            case GET_USER_SETTINGS:
                if (!hasError) {
                    // result is cast unchecked to a list of UserSetting. If no PAYMENT_PASSCODE
                    // entry exists, "" is stored over any previous value; if several exist, the
                    // last one wins, passed through SecurityUtil.md5.
                    for (UserSetting setting : (ArrayList<UserSetting>) result) {
                        if (setting.type == UserSettingType.PAYMENT_PASSCODE) {
                            paymentPasscode= SecurityUtil.md5(setting.value);
                        }
                    }

                    sharedPreferencesHelper.setPaymentPasscode(paymentPasscode);
                }
                // The terms fetch follows even when the settings call failed.
                getTermsAndConditions();
                break;
            case GET_TERMS_AND_CONDITIONS:
                popupDialogManager.hideWaitMessage();
                if (!hasError) {
                    // The result object is not used; success opens CenteredHomeScreen with
                    // NEW_TASK and CLEAR_TOP and the two extras, while an error only closes this
                    // screen.
                    Intent centeredintent  = new Intent(SignInFormActivity.this, CenteredHomeScreen.class);
                    centeredintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    centeredintent.putExtra("addressEnterManually",addressEnterManually);
                    centeredintent.putExtra("comingFrom","SignIn");
                    startActivity(centeredintent);


                    finish();
                }
                else
                   finish();

                break;

            case VALIDATE_USER:

                if (!hasError) {
                    eventLogger.setValue(AppEventLogger.vTrue, AppEventLogger.kSuccess, AppEventLogger.kEventLoginFinish);
                    BccUserV2 user = (BccUserV2) result;
                    eventLogger.setValue(AppEventLogger.vTrue, AppEventLogger.kSuccess, AppEventLogger.kEventSignIn);
                    AppEventLogger.logEventWithName(AppEventLogger.kEventSignIn, eventLogger.logParameters(AppEventLogger.kEventSignIn));
                    // After success the user, the sign-in method and an empty secret token are
                    // stored before the widget refresh and the terms fetch.
                    sharedPreferencesHelper.setLoggedInUserV2(user);
                    sharedPreferencesHelper.setSignInMethod(SignInMethod.BCC);
                    sharedPreferencesHelper.setSignInSecretToken("");
                    super.updateScreenWidget();
                    getTermsAndConditions();

                } else {
                    eventLogger.setValue(AppEventLogger.vFalse, AppEventLogger.kSuccess, AppEventLogger.kEventLoginFinish);
                    eventLogger.setValue(errors.toString(), AppEventLogger.kFailReason, AppEventLogger.kEventLoginFinish);
                    sharedPreferencesHelper.deactivateLoggedInUser();
                    eventLogger.setValue(AppEventLogger.vFalse, AppEventLogger.kSuccess, AppEventLogger.kEventSignIn);
                    eventLogger.setValue("Incorrect username or password - please retry", AppEventLogger.kFailReason, AppEventLogger.kEventSignIn);
                    AppEventLogger.logEventWithName(AppEventLogger.kEventSignIn, eventLogger.logParameters(AppEventLogger.kEventSignIn));
                    eventLogger.removeParameter(AppEventLogger.kFailReason, AppEventLogger.kEventSignIn);
                    // Only this exact server text, ignoring case, marks both fields red and sets
                    // error_status; any other message is shown under the email field alone.
                    if (errors.toString().equalsIgnoreCase("Username or password incorrect.")) {
                        emailField.setErrorLabel("Incorrect username or password - please retry");
                        emailField.addErrorLabel();
                        pwdField.setErrorLabel("Incorrect username or password - please retry");
                        pwdField.addErrorLabel();
                        emailField.setTickIconRed(true);
                        pwdField.setTickIconRed(true);
                        error_status=true;

                    } else {
                        emailField.setErrorLabel(errors.toString());
                        emailField.addErrorLabel();
                    }
                }
                // The login-finish event is logged for both the success and failure paths.
                AppEventLogger.logEventWithName(AppEventLogger.kEventLoginFinish, eventLogger.logParameters(AppEventLogger.kEventLoginFinish));
                break;
            case AGREE_TERMS_AND_CONDITIONS:
                popupDialogManager.hideWaitMessage();
                if (!hasError) {
                    // Success opens the home screen and closes this one; failure shows the latest
                    // text held in errors.
                    showHomeScreen();
                    finish();
                } else {
                    popupDialogManager.showErrorMessage(DIALOG_TITLE_ERROR, errors.toString(), null);
                }
                break;
            case GET_PREFERRED_DRIVER:
                // The cast runs before the error check, so result must be an Object array, or
                // null, on both paths; element 0 holds the driver list.
                Object[] objects = (Object[]) result;

                if (!hasError) {


                    ArrayList driverDetails_list = (ArrayList) objects[0];
                    // The static list on CenteredHomeScreen is replaced outright, and localDrivers
                    // is cleared before being refilled.
                    CenteredHomeScreen.driverDetails_list = driverDetails_list;
                    if (CenteredHomeScreen.localDrivers.size() > 0)
                        CenteredHomeScreen.localDrivers.clear();
                    for (int i = 0; i < CenteredHomeScreen.driverDetails_list.size(); i++) {
                        // Entries are copied only when driverFeatureIsAvailable is true; otherwise
                        // localDrivers stays empty, even if the list has drivers.
                        if (CenteredHomeScreen.driverFeatureIsAvailable)
                        {
                            CenteredHomeScreen.localDrivers.add(CenteredHomeScreen.driverDetails_list.get(i));
                        }

                    }
                    // With at least one driver, the first becomes the default (index 0); an empty
                    // list leaves default_driver unchanged.
                    if (driverDetails_list.size() > 0)
                        CenteredHomeScreen.default_driver = 0;


                }
                break;

        }

    }

    @Override
    public void setErrorMsg(String errorMsg) {
        // Clearing before appending means each task error replaces the previous one instead of
        // adding to it.
        errors.setLength(0);
        errors.append(errorMsg);
    }

    /**
     * To call the task to accept terms and coditions by user
     *
     * @param tnc
     */
    private void acceptTnc(TermsAndConditions tnc) {

        // Starting the agree task also restarts the preferred-driver fetch, which posts its own
        // timeout, so two short timeouts end up pending.
        if (isInternetConnected()) {
            popupDialogManager.showWaitMessage();
            agreeTermsAndConditionsTask = new AgreeTermsAndConditionsTask(this, this);
            agreeTermsAndConditionsTask.execute(tnc.tncId);
            getPreferred_Driver();
            stopHandler.postDelayed(mStopTaskRunnable, Params.TIMEOUT_SHORT);
        } else {
            popupDialogManager.showErrorMessage(getString(R.string.info_title_error),
                    getString(R.string.error_internet_error), null);
        }

    }


}
