/*
 * Runs the screen where a user proves ownership of a phone number by entering a four-digit code.
 * onCreate reads one of three kinds of intent extras (a My Details change, an unverified user, or
 * sign-up inputs) and, for the first two, asks the server to send a code through
 * MobileNumberVerificationTask. The code is typed into four boxes or filled from a local
 * "VerificationSMS" broadcast; filling the fourth box sends it through
 * MobileNumberCheckVerificationCodeTask. Both tasks report back through handleCallback, keyed by
 * AsyncTaskType. Each request posts mStopSyncTask as a timeout, which handleCallback and onPause
 * remove, and the broadcast receiver is registered only between onResume and onPause.
 */
package com.landavo.base.v5.activity.user;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.landavo.api.ro.BccUserV2;
import com.landavo.base.v5.R;
import com.landavo.base.v5.activity.booking.homescreen.CenteredHomeScreen;
import com.landavo.base.v5.activity.core.CabsAppCompatActivity;
import com.landavo.base.v5.activity.core.CabsApplication;
import com.landavo.base.v5.activity.user.model.RegistrationInputsModel;
import com.landavo.base.v5.activity.user.signup.CreateAccount;
import com.landavo.base.v5.activity.user.update.ChangeMobileFormActivity;
import com.landavo.base.v5.activity.user.update.MyDetailsActivity;
import com.landavo.base.v5.analytics.AppEventLogger;
import com.landavo.base.v5.asyctask.AsyncTaskCallback;
import com.landavo.base.v5.asyctask.mobilenumber.MobileNumberCheckVerificationCodeTask;
import com.landavo.base.v5.asyctask.mobilenumber.MobileNumberVerificationTask;
import com.landavo.base.v5.global.AsyncTaskType;
import com.landavo.base.v5.global.BundleKey;
import com.landavo.base.v5.global.Params;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Serves as the AsyncTaskCallback for both tasks it starts, so every server answer arrives in
 * handleCallback and the wait dialog is hidden there.
 */
public class VerifyMobileNoActivity extends CabsAppCompatActivity implements AsyncTaskCallback {
  @BindView(R.id.verification_error_msg)
  TextView errorMsg;

  @BindView(R.id.activity_verify_greentick_imageview)
  ImageView activity_verify_greentick_imageview;

  private BccUserV2 bccUserV2;

  @BindView(R.id.activity_verify_phone_no_txt_info)
  TextView phoneNumberCodeLabel;

  @BindView(R.id.activity_verify_no_resend_code_button)
  Button btnResendCode;

  @BindView(R.id.activity_verify_no_submit_button)
  Button submit;
  @BindView(R.id.enter_car_number_digit_1)
  EditText firstDigit;
  @BindView(R.id.enter_car_number_digit_2)
  EditText secondDigit;
  @BindView(R.id.enter_car_number_digit_3)
  EditText thirdDigit;
  @BindView(R.id.enter_car_number_digit_4)
  EditText fourthDigit;

  /**
   * Together with isFromRegister and verifyOnly, this chooses where handleCallback goes after a
   * code is accepted.
   */
  private boolean contactPhoneVerified;
  private boolean verifyOnly;
  /**
   * Set only when sign-up inputs arrived in the intent; a successful check then continues to
   * CreateAccount.
   */
  private boolean isFromRegister;
  private boolean addressEnterManually;
  /**
   * When true, both back paths send the user to ChangeMobileFormActivity instead of just closing
   * this screen.
   */
  private boolean isUserNotVerified;
  private String mobileNumber;
  private String twoLetterRegionCode;
  private StringBuilder errorSb;
  /**
   * Latitude and longitude stay 0.0 unless sign-up inputs supplied them, and both are passed to
   * each server request.
   */
  private double latitude;
  private double longitude;
  private MobileNumberVerificationTask mobileNumberVerificationTask;
  private MobileNumberCheckVerificationCodeTask mobileNumberCheckVerificationCodeTask;
  private boolean currentlyBeenEdited;
  private RegistrationInputsModel registrationInputsModel;
  boolean status = false;
  /**
   * Timeout posted after each request: it cancels whichever task is still RUNNING after
   * Params.TIMEOUT_LONG. The wait dialog is hidden here only when the code-check task is
   * cancelled.
   */
  protected Runnable mStopSyncTask = new Runnable() {
    @Override
    public void run() {
      if (mobileNumberVerificationTask != null && mobileNumberVerificationTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
        mobileNumberVerificationTask.cancel(true);
      }
      if (mobileNumberCheckVerificationCodeTask != null && mobileNumberCheckVerificationCodeTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
        mobileNumberCheckVerificationCodeTask.cancel(true);
        popupDialogManager.hideWaitMessage();
      }
    }
  };

  /**
   * A single handler holds every pending timeout, so one removeCallbacks call clears all posts of
   * mStopSyncTask at once.
   */
  private Handler stopHandler = new Handler();
  boolean receiverRegistered = false;
  AppEventLogger eventLogger;
  /**
   * Start of the timing reported by doVerifyTheCode; it is set when the activity object is created
   * and reset on each resend.
   */
  private long verificationStartTime = System.currentTimeMillis();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    shouldStatusBarRemoved = false;
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_verify_phone_number);
    ButterKnife.bind(this);
    Toolbar myToolbar = findViewById(R.id.toolbar);
    setSupportActionBar(myToolbar);

    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setTitle(R.string.act_verify_phone_no_label);

    myToolbar.setVerticalFadingEdgeEnabled(true);

    // Back
    myToolbar.setNavigationOnClickListener(view -> {
      Bundle analyticsBundle = new Bundle();
      analyticsBundle.putString("eventCategory", "Button");
      analyticsBundle.putString("eventAction", "Touch");
      analyticsBundle.putString("eventLabel", "Back");
      CabsApplication.getFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.VIEW_ITEM, analyticsBundle);
      if (isUserNotVerified) {
        callChangeMobileForm();
      } else {
        finish();
      }
    });

    this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

    // hide error message
    errorMsg.setVisibility(View.INVISIBLE);
    errorSb = new StringBuilder();


    // The three extras branches are checked one after another, so when several keys are present
    // the later branch overwrites mobileNumber and the region code.
    Bundle extras = getIntent().getExtras();
    addressEnterManually = getIntent().getBooleanExtra("addressEnterManually", false);
    if (extras != null) {
      // My Details path: the number and region come from dedicated keys, and the number is treated
      // as not yet verified.
      if (extras.containsKey(BundleKey.VERIFY_ONLY.key)) {
        // accessed in My Details to verify a new mobile number
        verifyOnly = extras.getBoolean(BundleKey.VERIFY_ONLY.key, false);
        mobileNumber = extras.getString(BundleKey.MY_DETAILS_UPDATE_PHONE_NUMBER.key, "");
        twoLetterRegionCode = extras.getString(BundleKey.MY_DETAILS_UPDATE_REGION_CODE.key, "");
        contactPhoneVerified = false;
        if (extras.containsKey(BundleKey.MY_DETAILS_UPDATED_USER.key)) {
          bccUserV2 = (BccUserV2) extras.getSerializable(BundleKey.MY_DETAILS_UPDATED_USER.key);
        }
        // automatically request verification code
        requestVerificationCode();
      }
      // Unverified-user path: the number, region and verified flag come from the serialized user,
      // and an empty RegistrationInputsModel is created so sendVerificationCode has somewhere to
      // store the code.
      if (extras.containsKey(BundleKey.USER.key)) {
        //Verifying mobile number incase if number not verified
        isUserNotVerified = extras.getBoolean(BundleKey.USER_NOT_VERIFIED.key);
        registrationInputsModel = new RegistrationInputsModel();
        bccUserV2 = (BccUserV2) extras.getSerializable(BundleKey.USER.key);
        contactPhoneVerified = bccUserV2.isContactPhoneVerified;
        twoLetterRegionCode = bccUserV2.twoLetterRegionCode;
        mobileNumber = bccUserV2.contactPhone;

        // automatically request verification code
        requestVerificationCode();
      }
      // Sign-up path: no code is requested here, unlike the two branches above, and location
      // values are taken from the model.
      if (extras.containsKey(BundleKey.REGISTRATION_INPUTS_MODEL.key)) {
        isFromRegister = true;
        registrationInputsModel = extras.getParcelable(BundleKey.REGISTRATION_INPUTS_MODEL.key);
        mobileNumber = registrationInputsModel.getPhoneNumber();
        twoLetterRegionCode = registrationInputsModel.getTwoLetterRegionName();
        latitude = registrationInputsModel.getLatitude();
        longitude = registrationInputsModel.getLongitude();
      }
      // Needs a non-null mobileNumber, so at least one of the branches above must have set it.
      phoneNumberCodeLabel.setText(String.format(getString(R.string.act_verify_phone_no_lbl_info), printMobileNo(mobileNumber.length())));

    } else {
      // nothing to do, there was no intent
      finish();
    }
     eventLogger = new AppEventLogger();
    this.firstDigit.requestFocus();
    // Replaces the hidden keyboard mode set earlier, so the keyboard opens on the first box.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

    // Moves focus between the digit boxes and verifies once the last one is filled
    class DigitWatcher implements TextWatcher {
      EditText editText;

      public DigitWatcher(EditText editText) {
        this.editText = editText;
      }

      @Override
      public void afterTextChanged(Editable editable) {
        // Any change hides the error text; handleCallback shows it again after it clears the boxes
        // for this reason.
        errorMsg.setVisibility(View.INVISIBLE);
        if (editText.getText().toString().length() > 0) {
          // setTextAppearance(int) exists only from API 23, so older devices use the Context
          // overload.
          if (Build.VERSION.SDK_INT < 23) {
            editText.setTextAppearance(VerifyMobileNoActivity.this, R.style.BtnBackground_green);
          } else {
            editText.setTextAppearance(R.style.BtnBackground_green);
          }
          if (editText == firstDigit) {
            secondDigit.requestFocus();
          } else if (editText == secondDigit) {
            thirdDigit.requestFocus();
          } else if (editText == thirdDigit) {
            fourthDigit.requestFocus();
          } else {
            // Reached only for the fourth box, because each other box matches an earlier branch.
            doVerifyTheCode();
          }
          // Any non-empty box enables submit, even when the other boxes are still empty.
          submit.setEnabled(true);
          submit.setBackground(ContextCompat.getDrawable(VerifyMobileNoActivity.this, R.drawable.border_orange_whitebg_all_corners));
          submit.setTextColor(Color.WHITE);
        } else {
          if (activity_verify_greentick_imageview.isShown()) {
            activity_verify_greentick_imageview.setVisibility(View.INVISIBLE);
          }
          // Emptying a box, including programmatic clears on resend or after a failed check,
          // resets its border to white.
          editText.setBackground(getResources().getDrawable(R.drawable.border_white_whitebg_all_corners));
          if (editText == fourthDigit) {
            thirdDigit.requestFocus();
          } else if (editText == thirdDigit) {
            secondDigit.requestFocus();
          } else if (editText == secondDigit) {
            firstDigit.requestFocus();
          }
        }
      }

      @Override
      public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence sequence, int start, int before, int count) {
      }
    }

    firstDigit.addTextChangedListener(new DigitWatcher(firstDigit));
    secondDigit.addTextChangedListener(new DigitWatcher(secondDigit));
    thirdDigit.addTextChangedListener(new DigitWatcher(thirdDigit));
    fourthDigit.addTextChangedListener(new DigitWatcher(fourthDigit));
    submit.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Concatenates the boxes as typed; an empty box adds nothing, so the sent code can be
        // shorter than four characters.
        String code = "" + firstDigit.getText() + secondDigit.getText() + thirdDigit.getText() + fourthDigit.getText();///submit verification code API call
        sendVerificationCode(code);
        eventLogger.setValue(code, AppEventLogger.kCode, AppEventLogger.kEventVerifyMobileNumber);
          if (status) {
              Intent intent = new Intent(VerifyMobileNoActivity.this, CreateAccount.class);
              intent.putExtra(BundleKey.REQUEST_LOCATION.key, true);
              intent.putExtra(BundleKey.FROM_REGISTRATION_STATE.key, true);
              intent.putExtra(BundleKey.REGISTRATION_INPUTS_MODEL.key, registrationInputsModel);
              intent.putExtra("addressEnterManually", addressEnterManually);
              intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
              startActivity(intent);
              finish();
          }
      }
    });


  }

  /**
   * Groups the number for display in the info label, based on the length passed in. With 12
   * characters, "+44123456789" becomes "+44 123 456 789" plus four trailing spaces. With 13
   * characters the character at index 3 is skipped, so "+440123456789" gives the same output. Any
   * other length is shown unchanged. The three-character prefix is read before the length check,
   * so mobileNumber must have at least three characters.
   */
  public String printMobileNo(int length) {

    String mobileNoPrint = "";
    String prefix = mobileNumber.substring(0, 3);
    Log.d("justno", prefix.toString());
    Log.d("mobileno", mobileNumber.toString());
    if (length == 13) {

      String firstThree = mobileNumber.substring(4, 7);
      Log.d("firstFour", firstThree.toString());
      String secondThree = mobileNumber.substring(7, 10);
      Log.d("secondThree", secondThree.toString());
      String thirdThree = mobileNumber.substring(10, 13);
      Log.d("thirdThree", thirdThree.toString());
      mobileNoPrint = prefix + " " + firstThree + " " + secondThree + " " + thirdThree + "    ";

    } else if (length == 12) {

      String firstThree = mobileNumber.substring(3, 6);
      Log.d("firstFour", firstThree.toString());
      String secondThree = mobileNumber.substring(6, 9);
      Log.d("secondThree", secondThree.toString());
      String thirdThree = mobileNumber.substring(9, 12);
      Log.d("thirdThree", thirdThree.toString());
      mobileNoPrint = prefix + " " + firstThree + " " + secondThree + " " + thirdThree + "    ";

    } else {

      mobileNoPrint = mobileNumber.toString();

    }
    return mobileNoPrint;

  }

  //Do verify the verification code
  void doVerifyTheCode() {

    long verificationEndTime = System.currentTimeMillis();
    long verificationTime = (verificationEndTime - verificationStartTime) / 1000;
    eventLogger.setIntegerValue((int)verificationTime, AppEventLogger.kTime, AppEventLogger.kEventVerificationCodeTime);
    AppEventLogger.logEventWithName(AppEventLogger.kEventVerificationCodeTime, eventLogger.logParameters(AppEventLogger.kEventVerificationCodeTime));
    String code = "" + firstDigit.getText() + secondDigit.getText() + thirdDigit.getText() + fourthDigit.getText();
    ///submit verification code API call
    sendVerificationCode(code);
  }


  /**
   * The hardware back key follows the same rule as the toolbar arrow.
   */
  @Override
  public void onBackPressed() {
    //Back button
    if(isUserNotVerified){
        callChangeMobileForm();
    }else {
        super.onBackPressed();
    }

  }

    /**
     * Sends VERIFY_ONLY as false to the change-number form and closes this screen so it is not
     * left on the back stack.
     */
    public void callChangeMobileForm(){
        Intent changeMobileNoIntent = new Intent(VerifyMobileNoActivity.this, ChangeMobileFormActivity.class);
        changeMobileNoIntent.putExtra(BundleKey.VERIFY_ONLY.key, false);
        startActivity(changeMobileNoIntent);
        finish();
    }

  //Resend button clicked
  @OnClick(R.id.activity_verify_no_resend_code_button)
  public void resendButtonClicked() {
    verificationStartTime = System.currentTimeMillis();
    Bundle analyticsBundle = new Bundle();
    analyticsBundle.putString("eventCategory", "Link");
    analyticsBundle.putString("eventAction", "Touch");
    analyticsBundle.putString("eventLabel", "Resend Code");
    CabsApplication.getFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.VIEW_ITEM, analyticsBundle);

    // Each clear runs that box's watcher, which sets a white border; the grey borders below are
    // applied after this and replace it.
    firstDigit.setText("");
    secondDigit.setText("");
    thirdDigit.setText("");
    fourthDigit.setText("");
    // setBackground needs API 16, so older devices use the deprecated setBackgroundDrawable.
    if (Build.VERSION.SDK_INT < 16) {
      firstDigit.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.border_grey2_whitebg_all_corners));
      secondDigit.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.border_grey2_whitebg_all_corners));
      thirdDigit.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.border_grey2_whitebg_all_corners));
      fourthDigit.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.border_grey2_whitebg_all_corners));

    } else {
      firstDigit.setBackground(ContextCompat.getDrawable(this, R.drawable.border_grey2_whitebg_all_corners));
      secondDigit.setBackground(ContextCompat.getDrawable(this, R.drawable.border_grey2_whitebg_all_corners));
      thirdDigit.setBackground(ContextCompat.getDrawable(this, R.drawable.border_grey2_whitebg_all_corners));
      fourthDigit.setBackground(ContextCompat.getDrawable(this, R.drawable.border_grey2_whitebg_all_corners));
    }
    activity_verify_greentick_imageview.setVisibility(View.INVISIBLE);
    // Submit stays disabled until a watcher sees a typed digit again.
    submit.setEnabled(false);
    submit.setBackground(ContextCompat.getDrawable(this, R.drawable.border_orange_whitebg_all_corners));
    submit.setTextColor(Color.BLACK);
    requestVerificationCode();
  }

  /**
   * When offline, it shows an error and returns before any task or timeout is started. Otherwise
   * the wait dialog stays up until handleCallback or the timeout hides it.
   */
  private void requestVerificationCode() {
    if (!isInternetConnected()) {
      popupDialogManager.showErrorMessage(getString(R.string.info_title_internet_error), getString(R.string.error_internet_error), null);
      return;
    }
    //call the task here
    mobileNumberVerificationTask = new MobileNumberVerificationTask(this, this);
    popupDialogManager.showWaitMessage();
    // Arguments are passed in the order region code, number, latitude, longitude.
    mobileNumberVerificationTask.execute(twoLetterRegionCode, mobileNumber, latitude, longitude);
    stopHandler.postDelayed(mStopSyncTask, Params.TIMEOUT_LONG);
  }

  /**
   * Checks only that the code has exactly four characters; nothing in this class calls it.
   */
  private boolean codeComplete(String code) {
    // TODO validate it properly
    if (code.length() != 4) return false;
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Toolbar home closes the screen without the unverified-user redirect used by the back paths.
    if (item.getItemId() == android.R.id.home) {
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause() {

    super.onPause();
    LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    if (stopHandler != null) {
      stopHandler.removeCallbacks(mStopSyncTask);
    }
    if (mobileNumberVerificationTask != null && mobileNumberVerificationTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
      mobileNumberVerificationTask.cancel(true);
    }
    if (mobileNumberCheckVerificationCodeTask != null && mobileNumberCheckVerificationCodeTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
      mobileNumberCheckVerificationCodeTask.cancel(true);
    }
    popupDialogManager.hideWaitMessage();
  }

  /**
   * Tags the analytics event as a change of number when a user with a positive id is loaded, and
   * as an added number otherwise. The code is stored in the registration model so CreateAccount
   * receives it. When offline, only an error is shown and no task runs.
   */
  private void sendVerificationCode(String code) {
    eventLogger.setValue(code, "code", AppEventLogger.kEventVerifyMobileNumber);
    eventLogger.setValue((bccUserV2 != null && bccUserV2.userId > 0) ? "verify_change_number" : "verify_add_number", AppEventLogger.kVerifyReason, AppEventLogger.kEventVerifyMobileNumber);
    if (registrationInputsModel != null) {
      registrationInputsModel.setVerificationCode(code);
    }
    if (isInternetConnected()) {
      mobileNumberCheckVerificationCodeTask = new MobileNumberCheckVerificationCodeTask(this, this);
      popupDialogManager.showWaitMessage();
      // Arguments are passed in the order code, region code, number, latitude, longitude; the
      // result comes back as VERIFY_CONTACT_PHONE.
      mobileNumberCheckVerificationCodeTask.execute(code, twoLetterRegionCode, mobileNumber, latitude, longitude);
      stopHandler.postDelayed(mStopSyncTask, Params.TIMEOUT_LONG);
    } else {
      popupDialogManager.showErrorMessage(getString(R.string.info_title_error), getString(R.string.error_internet_error), null);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Registered here and unregistered in onPause, so codes broadcast while the screen is in the
    // background are not received.
    LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("VerificationSMS"));
    AppEventLogger.logScreen(this, AppEventLogger.vMobilePhoneVerificationScreen);
  }

  /**
   * Fills the digit boxes from a code carried in a local broadcast under the SMS_VERIFICATION_CODE
   * key, so the user does not have to type it.
   */
  private BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent.hasExtra(BundleKey.SMS_VERIFICATION_CODE.key)) {
        String code = intent.getStringExtra(BundleKey.SMS_VERIFICATION_CODE.key);
        // Both tests reduce to "code is non-empty". Only the first four characters fill the boxes,
        // and those are what gets sent.
        if (!code.isEmpty() || !code.equalsIgnoreCase("")) {
          try {
            // Splits the code into one-character strings, one per box.
            final String[] codesArray = new String[code.length()];
            for (int i = 0; i < code.length(); i++) {
              codesArray[i] = String.valueOf(code.charAt(i));
            }
            // Each setText is posted to the view's queue, so the boxes are filled after onReceive
            // returns. The watchers then fire for each box, and the fourth one sends the code.
            firstDigit.post(new Runnable() {
              @Override
              public void run() {
                firstDigit.setText(codesArray[0]);
              }
            });
            secondDigit.post(new Runnable() {
              @Override
              public void run() {
                secondDigit.setText(codesArray[1]);
              }
            });
            thirdDigit.post(new Runnable() {
              @Override
              public void run() {
                thirdDigit.setText(codesArray[2]);
              }
            });
            fourthDigit.post(new Runnable() {
              @Override
              public void run() {
                fourthDigit.setText(codesArray[3]);
              }
            });
            // Sets a flat colour on submit, replacing the bordered drawable used elsewhere.
            submit.setBackgroundColor(Color.parseColor("#e78732"));
            submit.setTextColor(Color.WHITE);
          } catch (Exception e) {
            Log.d("code", "asdasdasd");
          }
        }
      }
    }
  };


  @Override
  public void onDestroy() {
    super.onDestroy();

  }

  @Override
  public void handleCallback(Object object, AsyncTaskType asyncTaskType, boolean isError) {
    popupDialogManager.hideWaitMessage();
    stopHandler.removeCallbacks(mStopSyncTask);

    if (asyncTaskType == AsyncTaskType.VERIFY_CONTACT_PHONE) {
      // Rejected code: the boxes turn red and a cross is shown. After 1200 ms the boxes are
      // cleared, which runs the watchers, and are then set back to grey with focus on the first
      // box. The fail reason is removed after logging so later events for this key do not carry
      // it.
      if (isError) {
        errorMsg.setText("Please check your code and retry.");
        errorMsg.setVisibility(View.VISIBLE);
        status = false;
        Drawable drawable = getResources().getDrawable(R.drawable.border_red_whitebg_all_corners);
        firstDigit.setBackground(drawable);
        secondDigit.setBackground(drawable);
        thirdDigit.setBackground(drawable);
        fourthDigit.setBackground(drawable);
        activity_verify_greentick_imageview.setImageDrawable(getResources().getDrawable(R.drawable.error_cross));
        activity_verify_greentick_imageview.setVisibility(View.VISIBLE);
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            firstDigit.setText("");
            secondDigit.setText("");
            thirdDigit.setText("");
            fourthDigit.setText("");
            Drawable drawable = getResources().getDrawable(R.drawable.border_grey2_whitebg_all_corners);
            firstDigit.setBackground(drawable);
            secondDigit.setBackground(drawable);
            thirdDigit.setBackground(drawable);
            fourthDigit.setBackground(drawable);
            activity_verify_greentick_imageview.setVisibility(View.INVISIBLE);
            firstDigit.requestFocus();
            errorMsg.setVisibility(View.VISIBLE);
          }
        }, 1200);
        eventLogger.setValue(AppEventLogger.vFalse, AppEventLogger.kSuccess, AppEventLogger.kEventVerifyMobileNumber);
        eventLogger.setValue("invalid code", AppEventLogger.kFailReason, AppEventLogger.kEventVerifyMobileNumber);
        AppEventLogger.logEventWithName(AppEventLogger.kEventVerifyMobileNumber, eventLogger.logParameters(AppEventLogger.kEventVerifyMobileNumber));
        eventLogger.removeParameter(AppEventLogger.kFailReason, AppEventLogger.kEventVerifyMobileNumber);

      } else {
        // code accepted
        errorMsg.setVisibility(View.INVISIBLE);
        // Accepted for a number not yet verified outside sign-up: the user object is marked
        // verified with this number and saved. The user then goes to My Details, clearing the
        // screens above it, when verifying only, and to the home screen otherwise.
        if (!contactPhoneVerified && !isFromRegister) {
          bccUserV2.isContactPhoneVerified = true;
          bccUserV2.contactPhone = mobileNumber;
          Intent intent;
          if (verifyOnly) {
            intent = new Intent(this, MyDetailsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          } else {
            intent = new Intent(this, CenteredHomeScreen.class);
          }
          sharedPreferencesHelper.setLoggedInUserV2(bccUserV2);
          startActivity(intent);
          finish();
        } else {

          activity_verify_greentick_imageview.setImageDrawable(getResources().getDrawable(R.drawable.success_tick));
          activity_verify_greentick_imageview.setVisibility(View.VISIBLE);
          eventLogger.setValue(AppEventLogger.vTrue, AppEventLogger.kSuccess, AppEventLogger.kEventVerifyMobileNumber);
          AppEventLogger.logEventWithName(AppEventLogger.kEventVerifyMobileNumber, eventLogger.logParameters(AppEventLogger.kEventVerifyMobileNumber));
          try {
            Thread.sleep(1000); // in ms
          } catch (Exception ex) {
          }

          Intent intent = new Intent(VerifyMobileNoActivity.this, CreateAccount.class);
          intent.putExtra(BundleKey.REQUEST_LOCATION.key, true);
          intent.putExtra(BundleKey.FROM_REGISTRATION_STATE.key, true);
          intent.putExtra(BundleKey.REGISTRATION_INPUTS_MODEL.key, registrationInputsModel);
          intent.putExtra("addressEnterManually", addressEnterManually);
          intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          startActivity(intent);
          finish();
        }
      }


    } else if (asyncTaskType == AsyncTaskType.MOBILE_NUMBER_VALIDATE) {
      if (isError) {
        eventLogger.setValue(AppEventLogger.vFalse, AppEventLogger.kSuccess, AppEventLogger.kEventResendCode);
        eventLogger.setValue(AppEventLogger.vFailReasonServerError, AppEventLogger.kFailReason, AppEventLogger.kEventResendCode);
        AppEventLogger.logEventWithName(AppEventLogger.kEventResendCode, eventLogger.logParameters(AppEventLogger.kEventResendCode));
        eventLogger.removeParameter(AppEventLogger.kFailReason, AppEventLogger.kEventResendCode);
      } else {
        eventLogger.setValue(AppEventLogger.vTrue, AppEventLogger.kSuccess, AppEventLogger.kEventResendCode);
        AppEventLogger.logEventWithName(AppEventLogger.kEventResendCode, eventLogger.logParameters(AppEventLogger.kEventResendCode));
      }
    }

  }


  @Override
  public void setErrorMsg(String message) {
    errorSb.setLength(0);
    if (message != null) {
      errorSb.append(message);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putParcelable("registrationInputsModel", registrationInputsModel);
    outState.putString("twoLetterRegionCode", twoLetterRegionCode);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    registrationInputsModel = savedInstanceState.getParcelable("registrationInputsModel");
    twoLetterRegionCode = savedInstanceState.getString("twoLetterRegionCode");

  }
}
