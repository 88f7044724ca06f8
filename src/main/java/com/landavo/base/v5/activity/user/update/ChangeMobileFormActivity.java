/*
 * Lets the logged-in user enter or change a mobile number, checks it with
 * ValidateMobileNumberTask, and on a valid result hands off to VerifyMobileNoActivity. onCreate
 * wires the field, the buttons and the country picker, and may start one automatic validation of
 * the stored number. validateMobile shows a wait message, runs the task with the number and the
 * current region code, and posts a 30-second timeout runnable. handleCallback receives the result,
 * cancels that timeout and either fills the field or shows an error. onPause removes the timeout
 * and cancels any running task.
 */
package com.landavo.base.v5.activity.user.update;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import com.landavo.api.global.LibUtilities;
import com.landavo.api.ro.BccUserV2;
import com.landavo.api.ro.PhoneNumber;
import com.landavo.base.v5.R;
import com.landavo.base.v5.activity.core.CabsAppCompatActivity;
import com.landavo.base.v5.activity.core.CabsApplication;
import com.landavo.base.v5.activity.user.VerifyMobileNoActivity;
import com.landavo.base.v5.activity.user.countrycodes.CountriesListActivity;
import com.landavo.base.v5.asyctask.AsyncTaskCallback;
import com.landavo.base.v5.asyctask.ValidateMobileNumberTask;
import com.landavo.base.v5.global.AsyncTaskType;
import com.landavo.base.v5.global.BundleKey;
import com.landavo.base.v5.global.RequestCodes;
import com.landavo.base.v5.widget.CustomEditText;

/**
 * Activity to edit User Mobile Number
 */
public class ChangeMobileFormActivity extends CabsAppCompatActivity implements AsyncTaskCallback {

    /**
     * Loaded from shared preferences in onCreate and reloaded in onResume; it is sent to the
     * verification screen and saved back once verified.
     */
    public BccUserV2 user;
    private TextView nextButton;
    private CustomEditText newMobileNumber;
    private TextView tvExplanation;
    private Toolbar toolbar;
    private TextView toolbarTitle;
    /**
     * Holds only the latest message from setErrorMsg, because each call clears it first.
     */
    private final StringBuilder errorSb = new StringBuilder();
    /**
     * Stays false until the first text change, so the empty-field error appears only after the
     * user has typed.
     */
    private boolean currentlyBeenEdited;
    /**
     * Gates navigation after a valid result: only when true does handleCallback open the
     * verification screen. Button and Go presses set it to true.
     */
    private boolean isFromChangeMobileNumber;
    /**
     * Read from the launch extras and forwarded unchanged to the verification screen.
     */
    boolean verifyOnly = false;
    private TextView tvCountryCode;
    private ImageView ivCountry;
    /**
     * Region code sent with every validation; starts as AU and is replaced by a country pick.
     */
    private String twoLetterISORegionName;


    //Handlers
    private Handler stopHandler = new Handler();

    // Runnables
    protected Runnable mStopTaskRunnable = new Runnable() {
        // Posted by validateMobile to run 30 seconds later; handleCallback and onPause remove it,
        // so it acts only when no result has arrived in time.
        public void run() {
            // stop wait indicator
            popupDialogManager.hideWaitMessage();

            // The retry dialog is offered only if the task is still running; a task that has
            // already finished or been cancelled is left alone.
            if (validateMobileNumberTask != null && validateMobileNumberTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                validateMobileNumberTask.cancel(true);

                popupDialogManager.showChoiceMessage
                        (
                                getString(R.string.info_title_error),
                                getString(R.string.error_connection_error),
                                getString(R.string.btn_try_again),
                                getString(R.string.btn_cancel),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Retry validates the number in the field, the one
                                        // just sent.
                                        validateMobile(newMobileNumber.getText().toString());
                                    }
                                },
                                null
                        );
            }
        }
    };

    // Tasks
    private ValidateMobileNumberTask validateMobileNumberTask;

    /**
     * Called when the activity is first created.
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, presumably because the base class reads it during its own
        // creation.
        shouldStatusBarRemoved = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_mobile_number);

        // The user must already be in preferences; the contact phone and verification flag below
        // are read directly from it.
        user = sharedPreferencesHelper.getLoggedInUserV2();
        String loggedInPhoneNumber = user.contactPhone;
        twoLetterISORegionName = "AU";


        // Set up event handlers for UI elements
        toolbar = findViewById(R.id.toolbar);
        toolbarTitle = findViewById(R.id.toolbar_title);
        toolbar.setVerticalFadingEdgeEnabled(true);
        toolbar.setTitle("");
        toolbarTitle.setText("");
        setSupportActionBar(toolbar);

        // An unverified user gets no up arrow, which keeps them on this screen until a number is
        // entered.
        if (!user.isContactPhoneVerified) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        } else {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Bundle bundle = new Bundle();
                bundle.putString("eventCategory", "Button");
                bundle.putString("eventAction", "Touch");
                bundle.putString("eventLabel", "Back");
                // The back tap is logged to Firebase Analytics before the screen closes.
                CabsApplication.getFirebaseAnalytics().logEvent("view_item", bundle);

                finish();
            }
        });

        tvExplanation = findViewById(R.id.act_change_mobile_tv_explanation);
        nextButton = findViewById(R.id.activity_change_mobile_toolbar_next_button);
        newMobileNumber = findViewById(R.id.activity_change_mobile_number_value);
        // The next button starts out unclickable when the field is empty; setButtonTheme changes
        // only clickability, not appearance.
        if (TextUtils.isEmpty(newMobileNumber.getText())) {
            setButtonTheme(false);
        }

        newMobileNumber.setTextListener(new CustomEditText.ErrorTextListener() {

            @Override
            public void textUpdated(String text, boolean hasLostFocus, boolean isFocused) {
                // Shows the required error only after real editing has begun, so an initially
                // empty field shows no error.
                if (TextUtils.isEmpty(newMobileNumber.getText()) && currentlyBeenEdited) {
                    newMobileNumber.setErrorLabel("Mobile number is required");
                    setButtonTheme(false);
                }
            }

            @Override
            public void onTextChanged(boolean hasText) {
                currentlyBeenEdited = true;
                if (newMobileNumber.getText().length() > 0) {
                    // The button is enabled and the tick shown only when
                    // LibUtilities.isValidDigitOnly accepts the text; otherwise both are turned
                    // off with an error label.
                    if (LibUtilities.isValidDigitOnly(newMobileNumber.getText())) {
                        newMobileNumber.setErrorLabel("");
                        setButtonTheme(true);
                        newMobileNumber.setTickIcon(true);
                    } else {
                        newMobileNumber.setErrorLabel("Please check the number entered and retry.");
                        setButtonTheme(false);
                        newMobileNumber.setTickIcon(false);
                    }
                } else {
                    setButtonTheme(false);
                    newMobileNumber.setTickIcon(false);
                }
            }
        });

        newMobileNumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the Go key submits; returning false for other actions leaves them to the
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    updateNewMobileNumber();
                    handled = true;
                }
                return handled;
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateNewMobileNumber();
            }
        });

        // Without extras the activity finishes, yet the rest of onCreate still runs before it
        // closes.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey(BundleKey.VERIFY_ONLY.key)) {
                verifyOnly = bundle.getBoolean(BundleKey.VERIFY_ONLY.key, false);
            }
            if (bundle.containsKey(BundleKey.IS_FROM_CHANGE_PHONE_NUMBER.key)) {
                // containsKey ensures the stored value is used, so the true default applies only
                // if the key holds a non-boolean.
                isFromChangeMobileNumber = bundle.getBoolean(BundleKey.IS_FROM_CHANGE_PHONE_NUMBER.key, true);
            }
        } else {
            finish();
        }

        //Auto validate & verify just once, when on launch.
        if (!user.isContactPhoneVerified && !LibUtilities.stringIsNullOrEmptyOrBlank(user.contactPhone)) {
            validateMobile(loggedInPhoneNumber);
        }


        // prepare for country code + flag
        tvCountryCode = findViewById(R.id.activity_change_mobile_number_country_code);
        ivCountry = findViewById(R.id.activity_change_mobile_number_country_flag);

        ivCountry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openCountriesList();
            }
        });
        tvCountryCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openCountriesList();
            }
        });

    }

    public void openCountriesList() {
        Intent intent = new Intent(ChangeMobileFormActivity.this, CountriesListActivity.class);
        // The result returns to onActivityResult under COUNTRY_SELECT.
        startActivityForResult(intent, RequestCodes.COUNTRY_SELECT.value);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-reads the user on each resume, so a verification saved elsewhere changes the labels.
        user = sharedPreferencesHelper.getLoggedInUserV2();
        if (!user.isContactPhoneVerified) {
            nextButton.setText("Next");
            toolbarTitle.setText("Enter mobile number");
            // For an unverified user this resets the field to the stored phone on every resume,
            // replacing any text typed before the pause.
            newMobileNumber.setText(user.contactPhone);
            tvExplanation.setVisibility(View.VISIBLE);
        } else {
            nextButton.setText("Update");
            toolbarTitle.setText(R.string.act_change_mobile_title);
            tvExplanation.setVisibility(View.GONE);
        }

    }

    @Override
    protected void onPause() {
        if (stopHandler != null) {
            // Removing the timeout before cancelling prevents an error dialog from appearing after
            // the screen is no longer visible.
            stopHandler.removeCallbacks(mStopTaskRunnable);
        }
        stopTasks();
        popupDialogManager.hideWaitMessage();
        super.onPause();
    }

    private void stopTasks() {
        if (validateMobileNumberTask != null && validateMobileNumberTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            validateMobileNumberTask.cancel(true);
        }
    }

    /**
     * Back button clicked
     *
     * @param item
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();
        switch (itemId) {
            case android.R.id.home:
                // A verified user just closes the screen; an unverified one is sent to the
                // launcher home, leaving this screen in the task.
                if (user.isContactPhoneVerified) {
                    finish();
                } else {
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Call verification Activity
     *
     * @param newPhoneNumberFormatted
     * @param countryRegionalCode
     */
    private void verifyMobileNumber(String newPhoneNumberFormatted, String countryRegionalCode) {
        Intent verifyMobileNoIntent = new Intent(this, VerifyMobileNoActivity.class);
        verifyMobileNoIntent.putExtra(BundleKey.MY_DETAILS_UPDATED_USER.key, user);
        verifyMobileNoIntent.putExtra(BundleKey.VERIFY_ONLY.key, verifyOnly);
        verifyMobileNoIntent.putExtra(BundleKey.MY_DETAILS_UPDATE_PHONE_NUMBER.key, newPhoneNumberFormatted);
        verifyMobileNoIntent.putExtra(BundleKey.MY_DETAILS_UPDATE_REGION_CODE.key, countryRegionalCode);
        startActivity(verifyMobileNoIntent);
        // Finishing here means this screen is not returned to after verification.
        finish();
    }

    /**
     * Response back from Verification activity or country list
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (RequestCodes.fromValue(requestCode)) {
            case VERIFY_MOBILE:
                if (resultCode == RESULT_OK) {
                    //mobile is verified
                    user.isContactPhoneVerified = resultCode == RESULT_OK;
                    sharedPreferencesHelper.setLoggedInUserV2(user);
                    finish();
                } else if (resultCode == 1) {
                    finish();
                }
                break;
            case COUNTRY_SELECT: {
                if (resultCode == RESULT_OK) {
                    // Extract the selection from result extras: "<phone code>,<two letter ISO>"
                    String countryCodeSelection = data.getStringExtra(BundleKey.COUNTRY_CODE.key);
                    // For example "61,AU" splits into "61" and "AU", which gives the label +61,
                    // region AU and the drawable looked up by the name au.
                    String[] countryCodeParts = countryCodeSelection.split(",");

                    // A selection without a comma leaves no second part, so the index access
                    // throws and the catch path runs.
                    try {
                        tvCountryCode.setText("+" + countryCodeParts[0]);
                        twoLetterISORegionName = countryCodeParts[1];
                        ivCountry.setImageResource(getResources().getIdentifier(twoLetterISORegionName.toLowerCase(), "drawable", this.getPackageName()));

                    } catch (Exception e) {
                        // Set default to Australia.
                        tvCountryCode.setText("+61");
                        ivCountry.setImageResource(R.drawable.au);
                    }
                }
                break;
            }
        }
    }

    public void updateNewMobileNumber() {
        // Setting the flag makes a user-triggered validation continue to the verification screen
        // once the result is valid.
        isFromChangeMobileNumber = true;
        validateMobile(newMobileNumber.getText().toString());
    }

    public void setButtonTheme(boolean isEnable) {
        nextButton.setClickable(isEnable);
    }

    @Override
    public void onBackPressed() {
        // do nothing
    }

    @Override
    public void handleCallback(Object obj, AsyncTaskType asyncTaskType, boolean hasError) {
        // Cancels the pending timeout so a result that arrives in time does not also trigger the
        // retry dialog.
        stopHandler.removeCallbacks(mStopTaskRunnable);

        popupDialogManager.hideWaitMessage();
        switch (asyncTaskType) {
            case VALIDATE_MOBILE:
                if (!hasError) {
                    PhoneNumber phoneNumber = (PhoneNumber) obj;
                    if (phoneNumber.isValidMobileNumber) {
                        // Replaces the typed text with the national number returned by the task.
                        newMobileNumber.setText(phoneNumber.nationalNumber);

                        if (isFromChangeMobileNumber) {
                            // Passes the international format and the region code chosen by the
                            // task, not the typed text.
                            verifyMobileNumber(phoneNumber.intlFormat, phoneNumber.twoLetterISORegionName);
                        }
                    } else {
                        newMobileNumber.setErrorLabel("Please check your number and retry.");
                    }
                } else {
                    // Any task error shows the field error; the user stays signed in.
                    newMobileNumber.setErrorLabel("Please check your number and retry.");
                }
                break;
        }

    }

    @Override
    public void setErrorMsg(String errorMessage) {
        errorSb.setLength(0);
        errorSb.append(errorMessage);
    }

    /**
     * With no connection it shows an error dialog and starts no task; otherwise each call creates
     * a new task that replaces the field.
     */
    private void validateMobile(String mobileNumber) {
        if (!isInternetConnected()) {
            popupDialogManager.showErrorMessage(getString(R.string.info_title_internet_error), getString(R.string.error_internet_error), null);
        } else {
            validateMobileNumberTask = new ValidateMobileNumberTask(ChangeMobileFormActivity.this, this);
            popupDialogManager.showWaitMessage();
            validateMobileNumberTask.execute(new String[]{mobileNumber, twoLetterISORegionName});
            // DateUtils.SECOND_IN_MILLIS × 30 gives 30000 ms before mStopTaskRunnable checks
            // whether the task is still running.
            stopHandler.postDelayed(mStopTaskRunnable, DateUtils.SECOND_IN_MILLIS * 30L);
        }
    }
}
