/*
 * Collects a mobile number for sign-up and checks it on the server. On success it passes the
 * number, region and last known location to the verification screen. The number field's listeners,
 * the terms switch and the Next menu item keep the item's title colour, its enabled flag and the
 * keyboard action in step. With the switch on, Next or the keyboard action leads to clickNext,
 * which normalises the number and starts MobileNumberVerificationTask. Results come back through
 * handleCallback, which first removes the watchdog runnable that would otherwise cancel running
 * tasks after a timeout. onStart either asks for location permission or starts the location
 * broker, whose updates fill the coordinates sent with the number.
 */
package com.landavo.base.v5.activity.user.mobile;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

import com.landavo.api.global.LibUtilities;
import com.landavo.api.ro.TermsAndConditions;
import com.landavo.base.v5.R;
import com.landavo.base.v5.StatusBarRemover;
import com.landavo.base.v5.activity.core.CabsAppCompatActivity;
import com.landavo.base.v5.activity.core.CabsApplication;
import com.landavo.base.v5.activity.legal.PrivatePolicyActivity;
import com.landavo.base.v5.activity.payment.TermsAndConditionsActivity;
import com.landavo.base.v5.activity.user.SignInFormActivity;
import com.landavo.base.v5.activity.user.VerifyMobileNoActivity;
import com.landavo.base.v5.activity.user.countrycodes.CountriesListActivity;
import com.landavo.base.v5.activity.user.model.RegistrationInputsModel;
import com.landavo.base.v5.analytics.AppEventLogger;
import com.landavo.base.v5.asyctask.AgreeTermsAndConditionsTask;
import com.landavo.base.v5.asyctask.AsyncTaskCallback;
import com.landavo.base.v5.asyctask.GetTermsAndConditionsTask;
import com.landavo.base.v5.asyctask.mobilenumber.MobileNumberVerificationTask;
import com.landavo.base.v5.global.AsyncTaskType;
import com.landavo.base.v5.global.BundleKey;
import com.landavo.base.v5.global.Params;
import com.landavo.base.v5.global.RequestCodes;
import com.landavo.base.v5.lib.LocationStrategy.LocationServiceBroker;
import com.landavo.base.v5.lib.PopupDialogManager;
import com.landavo.base.v5.service.ReverseGeocodeIntentService;
import com.landavo.base.v5.widget.CustomEditText;

import java.util.HashMap;

/**
 * Implements AsyncTaskCallback so the tasks it starts report back through handleCallback and
 * setErrorMsg, and OnEditorActionListener so the keyboard action key on the number field can
 * submit.
 */
public class MobileNumberActivity extends CabsAppCompatActivity implements AsyncTaskCallback, TextView.OnEditorActionListener {
    /**
     * Assigned in onCreateOptionsMenu, so it is null until the menu exists; the null checks
     * elsewhere guard the time before that.
     */
    private MenuItem nextMenuItem;
    @BindView(R.id.activity_mobile_number_value)
    CustomEditText mobileNumber;
    @BindView(R.id.activity_mobile_number_country_code)
    TextView countryCode;
    @BindView(R.id.activity_mobile_number_country_flag)
    ImageView countryFlag;
    @BindView(R.id.activity_mobile_number_already_have_account_button)
    Button alreadyHaveAccountButton;
    StatusBarRemover statusBarRemover;
    @BindView(R.id.view_line)
    View view_line;
    @BindView(R.id.act_create_account_switch_tnc)
    Switch switchTNC;
    @BindView(R.id.create_account_tnc_private_policy)
    TextView tvTNCPP;
    private Toolbar toolbar;
    protected PopupDialogManager popupDialogManager = new PopupDialogManager(this);
    /**
     * Reused buffer for the latest server error text: setErrorMsg overwrites it and handleCallback
     * shows it under the field when validation fails.
     */
    private final StringBuilder errorSb = new StringBuilder();
    private MobileNumberVerificationTask mobileNumberVerificationTask;
    private GetTermsAndConditionsTask getTermsAndConditionsTask;
    private AgreeTermsAndConditionsTask agreeTermsAndConditionsTask;
    /**
     * Region code sent with the number; it starts as "AU" and is replaced by the second part of a
     * country selection.
     */
    private String twoLetterISORegionName;
    private RegistrationInputsModel registrationInputsModel;
    /**
     * Set when location permission is denied, and passed on to the verification screen as the
     * addressEnterManually extra.
     */
    private boolean addressEnterManually = false;
    public static boolean locationPermissionGranted = false;
    /**
     * Stay 0.0 until onLocationUpdate runs, and are sent with validation and stored in the
     * registration model in whatever state they are in.
     */
    private double latitude;
    private double longitude;
    /**
     * Built during field initialisation on the activity's thread, so the watchdog runs on the UI
     * thread, where hiding the dialog is allowed.
     */
    private Handler stopHandler = new Handler();
    /**
     * Becomes true on the first text change and is never reset, so the empty-field error in
     * textUpdated appears only after the user has typed.
     */
    private boolean currentlyBeenEdited;

    /**
     * A watchdog Runnable that will dismiss the progress dialog
     * if the TXN will be pending for too long
     * and also stop the async task
     */
    protected Runnable mStopTaskRunnable = new Runnable() {
        @Override
        public void run() {
            // The dialog is hidden first, so the screen becomes usable again even when neither
            // task is still running.
            popupDialogManager.hideWaitMessage();
            // Only tasks still in RUNNING are cancelled; cancel(true) also interrupts the worker
            // thread.
            if (mobileNumberVerificationTask != null
                    && mobileNumberVerificationTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                mobileNumberVerificationTask.cancel(true);
            }
            if (getTermsAndConditionsTask != null
                    && getTermsAndConditionsTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                getTermsAndConditionsTask.cancel(true);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        shouldStatusBarRemoved = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobile_number);
        // Binding must follow setContentView, because the @BindView fields and the @OnClick and
        // @OnCheckedChanged handlers are looked up in that layout.
        ButterKnife.bind(this);

        // Default region; it matches the "+61" code and au flag fallback that onActivityResult
        // uses when a country selection cannot be parsed.
        twoLetterISORegionName = "AU";

        registrationInputsModel = new RegistrationInputsModel();

        toolbar = findViewById(R.id.toolbar);
        toolbar.setVerticalFadingEdgeEnabled(true);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.activity_mobile_number_toolbar_text);
        toolbar.setVerticalFadingEdgeEnabled(true);

        // Static and reset on every creation. It becomes true only when
        // LOCATION_PERMISSION_REQUEST is granted.
        locationPermissionGranted = false;

        // setButtonTheme ignores a null nextMenuItem, which is its value before the menu is
        // created.
        if(TextUtils.isEmpty(mobileNumber.getText())){
            setButtonTheme(false);
        }

        mobileNumber.requestFocus();
        // Shows the keyboard as the screen opens, with focus already on the number field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        mobileNumber.setOnEditorActionListener(this);

        mobileNumber.setTextListener(new CustomEditText.ErrorTextListener() {
            @Override
            public void textUpdated(String text, boolean hasLostFocus, boolean isFocused) {

                // Each call logs an analytics event, whether or not an error follows.
                Bundle params = new Bundle();
                params.putString("eventCategory", "Form");
                params.putString("eventAction", "Touch");
                params.putString("eventLabel", "Phone");
                CabsApplication.getFirebaseAnalytics().logEvent("view_item", params);

                // currentlyBeenEdited is required, so an untouched empty field shows no error
                // here.
                if(android.text.TextUtils.isEmpty(mobileNumber.getText()) && currentlyBeenEdited) {

                    mobileNumber.setErrorLabel("Mobile number is required");
                    setButtonTheme(false);
                }
            }

            @Override
            public void onTextChanged(boolean hasText) {

                // The keyboard action is reset to none on every edit and is raised to next only
                // when the checks below pass.
                mobileNumber.setImeOptions(EditorInfo.IME_ACTION_NONE);
                currentlyBeenEdited = true;
                // Nine or more characters count as long enough. For example, "412345678" (9
                // digits) with the switch on sets the next action and the orange title, while
                // "41234567" (8) takes the last branch and goes grey.
                if(mobileNumber.getText().length() >= 9) {

                    //if all validations were a success,
                    if(!LibUtilities.isValidDigitOnly(mobileNumber.getText())){
                        mobileNumber.setErrorLabel("Please check the number entered and retry.");
                        setButtonTheme(false);
                        mobileNumber.setTickIcon(false);
                    } else {
                        // With the switch off, a valid number leaves the action at none and the
                        // title unchanged; switchCheckChanged repeats this check when the switch
                        // is turned on.
                        if (switchTNC.isChecked()) {
                            mobileNumber.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                            nextMenuItem.setEnabled(true);
                            nextMenuItem.setTitle(Html.fromHtml("<font color='#e78732'>Next</font>"));
                        }
                    }
                }else if(mobileNumber.getText().length() > 10){
                    mobileNumber.setErrorLabel("Please check the number entered and retry.");
                    setButtonTheme(false);
                    mobileNumber.setTickIcon(false);
                }else {
                    // This disables the item, but the lines below re-enable it with the grey
                    // title, so isMenuEnabled is true again and only the colour marks the number
                    // as short.
                    setButtonTheme(false);
                    mobileNumber.setTickIcon(false);
                    mobileNumber.setEditText_BottomLine_Background_grey();

                    if (nextMenuItem != null) {
                        nextMenuItem.setEnabled(true); // grey
                        nextMenuItem.setTitle(Html.fromHtml("<font color='#e9e8e9'>Next</font>"));
                    }
                    mobileNumber.setImeOptions(EditorInfo.IME_ACTION_NONE);
                }
            }

        });

        // The parameter post is the new focus state; leaving the field while it is empty shows the
        // required error even if the user never typed.
        mobileNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean post) {
                if(android.text.TextUtils.isEmpty(mobileNumber.getText()) && !post)
                {
                    mobileNumber.setErrorLabel("Mobile number is required");
                    setButtonTheme(false);
                }
            }
        });

        mobileNumber.setOnClearClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // After a clear, Next is disabled only if the field is actually empty.
                if(mobileNumber.getText().length() == 0){

                    setButtonTheme(false);
                }

            }
        });
    }

    /**
     * Span ranges are taken from tncText.length() right after each append, so each span covers
     * exactly the text just added. For example, an agree label of 14 characters plus " " gives 15,
     * and a 5-character terms label is then spanned 15..20. The text is rebuilt on every onResume.
     */
    public void tncPrivatePolicyTextViewBuilder(TextView tvTNCPP) {
        String tncPPAgree = getString(R.string.act_create_account_lbl_agree_tnc);
        String tncPPTNC = getString(R.string.act_create_account_lbl_tnc);
        String tncPPPP = getString(R.string.act_create_account_lbl_private_policy);

        SpannableStringBuilder tncText = new SpannableStringBuilder(tncPPAgree + " ");
        tncText.append(tncPPTNC);
        // The colour span and the click span share one range, so the terms label is both blue and
        // tappable.
        tncText.setSpan(new ForegroundColorSpan(Color.BLUE),
                tncText.length() - tncPPTNC.length(),
                tncText.length(),
                0);

        tncText.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                getTermsAndConditions();

            }
        }, tncText.length() - tncPPTNC.length(), tncText.length(), 0);


        // The connector text gets no span, so the policy spans begin right after it.
        tncText.append(" and ");
        tncText.append(tncPPPP);
        tncText.setSpan(new ForegroundColorSpan(Color.BLUE),
                tncText.length() - tncPPPP.length(),
                tncText.length(),
                0);
        tncText.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                getPrivatePolicy();

            }
        }, tncText.length() - tncPPPP.length(), tncText.length(), 0);

        // LinkMovementMethod routes taps to the ClickableSpans; without it the labels would be
        // coloured but not clickable.
        tvTNCPP.setMovementMethod(LinkMovementMethod.getInstance());
        tvTNCPP.setText(tncText, TextView.BufferType.SPANNABLE);
    }

    /**
     * Fetches the current terms from the server. The result arrives in handleCallback as
     * GET_TERMS_AND_CONDITIONS, and the watchdog cancels the fetch if TIMEOUT_SHORT passes first.
     */
    private void getTermsAndConditions() {
        Bundle params = new Bundle();
        params.putString("eventCategory", "Link");
        params.putString("eventAction", "Touch");
        params.putString("eventLabel", "T & C's");
        CabsApplication.getFirebaseAnalytics().logEvent("view_item", params);

        if(isInternetConnected()){
            getTermsAndConditionsTask = new GetTermsAndConditionsTask(this, this);
            popupDialogManager.showWaitMessage();
            getTermsAndConditionsTask.execute();
            stopHandler.postDelayed(mStopTaskRunnable, Params.TIMEOUT_SHORT);
        } else {
            // When offline, no task is started and no watchdog is posted.
            popupDialogManager.showErrorMessage(getString(R.string.info_title_error),
                    getString(R.string.error_internet_error), null);
        }
    }

    /**
     * Opens the policy page without a network check; its TNC request code falls to the default
     * branch in onActivityResult, which acts only on COUNTRY_SELECT.
     */
    private void getPrivatePolicy() {
        Bundle params = new Bundle();
        params.putString("eventCategory", "Link");
        params.putString("eventAction", "Touch");
        params.putString("eventLabel", "Privacy Policy");
        CabsApplication.getFirebaseAnalytics().logEvent("view_item", params);

        Intent i = new Intent(this, PrivatePolicyActivity.class);
        i.putExtra(BundleKey.WEB_VIEW_TITLE.key, getString(R.string.act_create_account_lbl_private_policy));
        i.putExtra(BundleKey.WEB_VIEW_URL.key, getString(R.string.act_private_policy_url));
        startActivityForResult(i, RequestCodes.TNC.value);
    }

    /**
     * Returns true, consuming the key, only when the action is not none and the terms switch is
     * on; otherwise it returns false so default handling runs. Unlike onTextChanged there is no
     * length check here, so any non-empty, all-digit number submits through clickNext.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {


        if(actionId != EditorInfo.IME_ACTION_NONE)
        {

            if(switchTNC.isChecked())
            {
                if (mobileNumber.getText().length() > 0) {

                    //if all validations were a success,
                    if(!LibUtilities.isValidDigitOnly(mobileNumber.getText())) {
                        mobileNumber.setErrorLabel("Please check the number entered and retry.");
                        setButtonTheme(false);
                        mobileNumber.setTickIcon(false);
                    }else{
                        // Clears the error and marks the field valid before submitting.
                        mobileNumber.setErrorLabel("");
                        setButtonTheme(true);
                        mobileNumber.setTickIcon(true);
                        clickNext();
                    }
                }
                else{
                    // For an empty field it shows the required error with the red tick and sends
                    // nothing.
                    mobileNumber.setErrorLabel("Mobile number is required");
                    setButtonTheme(false);
                    mobileNumber.setTickIcon(false);
                    mobileNumber.setTickIconRed(true);
                }

                return true;
            }
        }
        return false;
    }

    /**
     * Returns false while the menu does not yet exist, so onOptionsItemSelected does nothing
     * before the menu is created.
     */
    private boolean isMenuEnabled() {
        if (nextMenuItem != null) {
            return nextMenuItem.isEnabled();
        } else {
            return false;
        }
    }

    private boolean isMenuDisabled() {
        if (nextMenuItem != null) {
            return !nextMenuItem.isEnabled();
        } else {
            return false;
        }
    }

    /**
     * Runs on each toggle of the switch. The orange title and next action need nine or more
     * characters, digits only and the switch on, matching onTextChanged; any other case sets the
     * grey title and no action.
     */
    @OnCheckedChanged(R.id.act_create_account_switch_tnc)
    public void switchCheckChanged() {

        Bundle params = new Bundle();
        params.putString("eventCategory", "Form");
        params.putString("eventAction", "Touch");
        params.putString("eventLabel", "T & C's");
        CabsApplication.getFirebaseAnalytics().logEvent("view_item", params);

        if (mobileNumber.getText().length() >= 9
                && LibUtilities.isValidDigitOnly(mobileNumber.getText()) && switchTNC.isChecked()) {

            // The updates are posted to the field's message queue, so they run after this change
            // handler returns.
            mobileNumber.post(new Runnable() {
                @Override
                public void run() {
                    if (nextMenuItem != null) {
                        nextMenuItem.setEnabled(true); //  orange
                        nextMenuItem.setTitle(Html.fromHtml("<font color='#e78732'>Next</font>"));
                    }

                    mobileNumber.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                }
            });
        } else {
            mobileNumber.post(new Runnable() {
                @Override
                public void run() {
                    if (nextMenuItem != null) {
                        nextMenuItem.setEnabled(true); // grey
                        nextMenuItem.setTitle(Html.fromHtml("<font color='#e9e8e9'>Next</font>"));
                    }

                    mobileNumber.setImeOptions(EditorInfo.IME_ACTION_NONE);
                }
            });
        }
    }

    /**
     * The item starts enabled with the grey title; returning hasVisibleItems shows the menu only
     * if the inflated menu has a visible item.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.next, menu);
        nextMenuItem = menu.findItem(R.id.action_next);
        nextMenuItem.setEnabled(true); // grey
        menu.findItem(R.id.action_next).setTitle(
                Html.fromHtml("<font color='#e9e8e9'>Next</font>"));
        return menu.hasVisibleItems();
    }

    /**
     * Next submits only when the item is enabled and the switch is on. If it is enabled but the
     * switch is off, a prompt is shown; if it is disabled, nothing happens. The event is consumed
     * in every case.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_next: {
                if(isMenuEnabled() && switchTNC.isChecked()) {
                    clickNext();
                } else if(isMenuEnabled() && !switchTNC.isChecked()){
                    popupDialogManager.showErrorMessage("Please check",
                            "Please accept the terms & conditions and privacy policy.", null);
                }

                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Changes only the enabled flag of Next, not its title colour; a null item before menu
     * creation is ignored.
     */
    public void setButtonTheme(boolean isFormattedPhoneValid) {
        if(nextMenuItem != null)
            nextMenuItem.setEnabled(isFormattedPhoneValid);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logs the screen view each time the screen returns to the foreground.
        AppEventLogger.logScreen(this, AppEventLogger.vMobilePhoneEntryScreen);
        tncPrivatePolicyTextViewBuilder(tvTNCPP);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Applies the same cancellation rule as the watchdog, but leaves the wait dialog as it is.
     */
    private void stopTasks() {
        if (mobileNumberVerificationTask != null
                && mobileNumberVerificationTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            mobileNumberVerificationTask.cancel(true);
        }
        if (getTermsAndConditionsTask != null
                && getTermsAndConditionsTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            getTermsAndConditionsTask.cancel(true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // fromValue maps the raw request code back to the enum; only COUNTRY_SELECT is acted on.
        RequestCodes callbackCode = RequestCodes.fromValue(requestCode);
        switch (callbackCode) {
            case COUNTRY_SELECT:
                // check result code to be RESULT_OK
                if (resultCode == RESULT_OK) {

                    // The selection reads as "dial code,region". For example, "64,NZ" gives "+64",
                    // region NZ and the drawable named "nz".
                    String countryCodeSelection = data.getStringExtra(BundleKey.COUNTRY_CODE.key);
                    String countryCodeParts[] = countryCodeSelection.split(",");

                    // A selection without a comma throws on index 1 after the code text is already
                    // set. The catch then resets the text to "+61" and the flag to au, but the
                    // region keeps its earlier value.
                    try {
                        countryCode.setText("+" + countryCodeParts[0]);
                        twoLetterISORegionName = countryCodeParts[1];
                        countryFlag.setImageResource(getResources().getIdentifier(twoLetterISORegionName.toLowerCase(), "drawable", getPackageName()));
                    } catch (Exception e) {
                        countryCode.setText("+61");
                        countryFlag.setImageResource(R.drawable.au);

                    }
                }

                break;

            default:
                break;
        }

    }

    @OnClick(R.id.activity_mobile_number_already_have_account_button)
    public void alreadyHaveAccountClicked() {
        HashMap<String, String> properties = new HashMap<String, String>();

        AppEventLogger.logEventWithName(AppEventLogger.kEventAlreadyHaveAccount, properties);

        Bundle params = new Bundle();
        params.putString("eventCategory", "Link");
        params.putString("eventAction", "Touch");
        params.putString("eventLabel", "I already have an account");
        CabsApplication.getFirebaseAnalytics().logEvent("view_item", params);

        Intent signInFormActivity = new Intent(this, SignInFormActivity.class);
        // CLEAR_TOP removes activities above an existing sign-in screen in the task, so that
        // screen comes forward instead of a second copy being stacked.
        signInFormActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(signInFormActivity);
    }

    /**
     * Builds the number sent for validation. With a "+61" code, a missing leading 0 is added, so
     * "412345678" becomes "0412345678" with no dial code. Any other code is prefixed, so "+64" and
     * "211234567" give "+64211234567".
     */
    public void clickNext() {

        Bundle params = new Bundle();
        params.putString("eventCategory", "Button");
        params.putString("eventAction", "Touch");
        params.putString("eventLabel", "Next");
        // Logged to Firebase only, with a null property map, next to the generic view_item event.
        AppEventLogger.logEventWithName("registration_start_v2", null, AppEventLogger.LogProvider.logProviderFirebase);
        CabsApplication.getFirebaseAnalytics().logEvent("view_item", params);

        String countryCodeString = countryCode.getText().toString();
        String mobileNoString = mobileNumber.getText().toString();

        if (countryCodeString != null && countryCodeString.startsWith("+61")) {
            if (mobileNoString != null && !mobileNoString.startsWith("0")) {
                mobileNoString = "0" + mobileNoString;
            }
        } else {
            mobileNoString = countryCodeString + mobileNoString;
        }

        validateMobile(mobileNoString);
    }

    @OnClick({R.id.activity_mobile_number_country_code, R.id.activity_mobile_number_country_flag})
    public void flagSelected() {

        Bundle params = new Bundle();
        params.putString("eventCategory", "Form");
        params.putString("eventAction", "Touch");
        params.putString("eventLabel", "Change Country");
        CabsApplication.getFirebaseAnalytics().logEvent("view_item", params);

        Intent intent = new Intent(this, CountriesListActivity.class);
        startActivityForResult(intent, RequestCodes.COUNTRY_SELECT.value);
    }

    /**
     * Opens the verification screen once the server accepts the number. The stored phone joins the
     * raw dial code text and field text, for example "+61" and "412345678" give "+61412345678",
     * which is not the form clickNext sent to validateMobile.
     */
    private void callVerifyMobileNumber() {
        Intent intent = new Intent(this, VerifyMobileNoActivity.class);

        // The model can be null after onRestoreInstanceState if the saved bundle held none, so it
        // is recreated here.
        if (registrationInputsModel == null) {
            registrationInputsModel = new RegistrationInputsModel();
        }

        registrationInputsModel.setLatitude(latitude);
        registrationInputsModel.setLongitude(longitude);
        registrationInputsModel.setTwoLetterRegionName(twoLetterISORegionName);
        registrationInputsModel.setPhoneNumber(countryCode.getText() + mobileNumber.getText());

        intent.putExtra(BundleKey.REGISTRATION_INPUTS_MODEL.key, registrationInputsModel);
        // Uses a plain string key, unlike the BundleKey constant used for the model.
        intent.putExtra("addressEnterManually", addressEnterManually);
        startActivity(intent);
    }

    /**
     * Errors from starting the broker are printed and dropped, so latitude and longitude keep
     * their previous values, which are 0.0 if no fix has arrived.
     */
    private void callBrokerToSetLocation() {
        try {
            new LocationServiceBroker(this, this).start(10000L, false,
                    false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only records the denial; no message is shown here.
     */
    void userDenyPermission() {
        addressEnterManually = true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only a single-entry result is read; any other length, such as the empty arrays of an
        // interrupted request, changes nothing.
        if (requestCode == LOCATION_PERMISSION_REQUEST) {
            if (grantResults.length == 1
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Public static flag that onCreate resets on every creation.
                locationPermissionGranted = true;
                locationPermissionComplete(true);
            } else if (grantResults.length == 1
                    && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                userDenyPermission();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Granted permission starts location updates; a denial shows the base class message that has a
     * single button.
     */
    @Override
    public void locationPermissionComplete(boolean granted) {
        if (granted) {
            callBrokerToSetLocation();
        } else {
            showPermissionDeniedMessageWithOnlyButton();
        }
    }

    /**
     * Stores each fix for later validation and registration, and asks ReverseGeocodeIntentService
     * to resolve an address for the same point.
     */
    @Override
    public void onLocationUpdate(final Location location) {

        latitude = location.getLatitude();
        longitude = location.getLongitude();

        Intent locationAddressIntent = new Intent(this, ReverseGeocodeIntentService.class);
        locationAddressIntent.putExtra(BundleKey.LATITUDE.key, location.getLatitude());
        locationAddressIntent.putExtra(BundleKey.LONGITUDE.key, location.getLongitude());
        startService(locationAddressIntent);
    }

    @Override
    public void handleCallback(final Object data, final AsyncTaskType type,
                               final boolean hasError) {

        // The watchdog is removed first so it cannot cancel tasks or hide a dialog after the
        // result is already in.
        stopHandler.removeCallbacks(mStopTaskRunnable);
        popupDialogManager.hideWaitMessage();

        switch (type) {

            case MOBILE_NUMBER_VALIDATE:
                // A true hasError counts as a failed validation. The message shown is whatever
                // setErrorMsg last stored. When hasError is false, data is cast to Boolean and
                // must be non-null.
                if(!hasError) {

                    // For example, true opens the verification screen, while false shows the
                    // stored server message under the field.
                    if ((Boolean) data) {
                        callVerifyMobileNumber();
                    } else {
                        mobileNumber.setErrorLabel(errorSb.toString());
                        mobileNumber.addErrorLabel();
                    }
                } else {

                    mobileNumber.setErrorLabel(errorSb.toString());
                    mobileNumber.addErrorLabel();
                }
                break;
            case GET_TERMS_AND_CONDITIONS:
                popupDialogManager.hideWaitMessage();
                tvTNCPP.setEnabled(true);
                if(!hasError) {

                    TermsAndConditions tnc = (TermsAndConditions) data;
                    // Opens nothing for a null result or for terms already agreed. Otherwise the
                    // terms screen opens with its URL and id, and its TNC result falls to the
                    // default branch in onActivityResult.
                    if (tnc != null && !tnc.agreed) {

                        Intent intent = new Intent(this, TermsAndConditionsActivity.class);
                        intent.putExtra(BundleKey.WEB_VIEW_URL.key, tnc.tncUrl);
                        intent.putExtra(BundleKey.WEB_VIEW_TITLE.key, getString(R.string.act_tnc_title));
                        intent.putExtra(BundleKey.TXN_ID.key, tnc.tncId);
                        intent.putExtra(BundleKey.WEB_VIEW_SHOW_MENU.key, false);
                        startActivityForResult(intent, RequestCodes.TNC.value);
                    }
                } else {
                    // For the terms request, a true hasError closes this screen.
                    finish();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Sends agreement for tnc.tncId behind the wait dialog and a TIMEOUT_SHORT watchdog; when
     * offline it only shows the internet error.
     */
    private void acceptTnc(TermsAndConditions tnc) {
        if (isInternetConnected()) {
            popupDialogManager.showWaitMessage();
            agreeTermsAndConditionsTask = new AgreeTermsAndConditionsTask(this, this);
            agreeTermsAndConditionsTask.execute(tnc.tncId);
            stopHandler.postDelayed(mStopTaskRunnable, Params.TIMEOUT_SHORT);
        } else {
            popupDialogManager.showErrorMessage(getString(R.string.info_title_error),
                    getString(R.string.error_internet_error), null);
        }
    }

    /**
     * The buffer is cleared before appending, so only the latest message is kept; a null message
     * appends the text "null".
     */
    @Override
    public void setErrorMsg(String message) {
        errorSb.setLength(0);
        errorSb.append(message);
    }

    /**
     * Sends the region, the full number and the current coordinates to
     * MobileNumberVerificationTask. TIMEOUT_LONG gives validation more time than the terms fetch
     * before the watchdog cancels it. When offline, an internet error dialog is shown and no task
     * starts.
     */
    private void validateMobile(final String fullMobile) {

        if (isInternetConnected()) {
            mobileNumberVerificationTask = new MobileNumberVerificationTask(this, this);
            popupDialogManager.showWaitMessage();
            mobileNumberVerificationTask.execute(twoLetterISORegionName, fullMobile, latitude, longitude);
            stopHandler.postDelayed(mStopTaskRunnable, Params.TIMEOUT_LONG);
        } else {
            popupDialogManager.showErrorMessage(getString(R.string.info_title_internet_error), getString(R.string.error_internet_error), null);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The listener set here is removed in onStop, so each start is paired with one stop.
        statusBarRemover = StatusBarRemover.create(this)
                .setListener();
        // The permission is requested again on every start for as long as it is not granted. Once
        // granted, as Splash does, the broker starts at once.
        boolean permit = CabsAppCompatActivity.checkLocationPermission(this);
        if (!permit) {
            requestLocationPermission();
        } else {
            callBrokerToSetLocation();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        statusBarRemover.removeListener();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the registration model across recreation; onRestoreInstanceState reads it back
        // under the same key.
        outState.putParcelable("registrationInputsModel", registrationInputsModel);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        registrationInputsModel = savedInstanceState.getParcelable("registrationInputsModel");
    }

}
