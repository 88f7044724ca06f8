/*
 * Runs the launch screen: it checks the app version, signs in a stored BCC user, finds the latest
 * booking and its details, and loads app features for that booking's pickup suburb. It also asks
 * for location permission and a location fix, and opens CenteredHomeScreen once initializeDone is
 * set. Each step starts an AsyncTask whose result comes back through handleCallback, which records
 * the step in currentState and starts the next one. stopHandler cancels unfinished tasks after a
 * timeout, and watchDogRunner polls every 3 seconds and repeats the step after currentState when
 * nothing has happened for 20 seconds. Cards and preferred drivers load in parallel on every
 * resume and write into static fields of this class and CenteredHomeScreen.
 */
package com.landavo.base.v5.activity.user;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.location.GpsStatus;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.landavo.api.global.CardType;
import com.landavo.api.global.TimeMode;
import com.landavo.api.newmodels.getaddress.Suburb;
import com.landavo.api.newmodels.passenger.DriverDetails;
import com.landavo.api.ro.AppFeature;
import com.landavo.api.ro.BccBooking;
import com.landavo.api.ro.BccBookingSummary;
import com.landavo.api.ro.BccLocation;
import com.landavo.api.ro.BccUserV2;
import com.landavo.api.ro.CardToDisplay;
import com.landavo.api.ro.appversion.AppVersion;
import com.landavo.base.v5.R;
import com.landavo.base.v5.StatusBarRemover;
import com.landavo.base.v5.activity.AppStateDetector;
import com.landavo.base.v5.activity.booking.homescreen.CenteredHomeScreen;
import com.landavo.base.v5.activity.core.CabsAppCompatActivity;
import com.landavo.base.v5.activity.core.CabsApplication;
import com.landavo.base.v5.activity.illustration.IllustrationActivity;
import com.landavo.base.v5.activity.illustration.IllustrationCategory;
import com.landavo.base.v5.activity.user.mobile.MobileNumberActivity;
import com.landavo.base.v5.analytics.AppEventLogger;
import com.landavo.base.v5.asyctask.AsyncTaskCallback;
import com.landavo.base.v5.asyctask.FacebookSignInTask;
import com.landavo.base.v5.asyctask.GetAppFeaturesBySuburbTask;
import com.landavo.base.v5.asyctask.GetBookingDetailTask;
import com.landavo.base.v5.asyctask.GetBookingHistorySummaryTask;
import com.landavo.base.v5.asyctask.GetCardsTask;
import com.landavo.base.v5.asyctask.GoogleSignInTask;
import com.landavo.base.v5.asyctask.SignInUserTask;
import com.landavo.base.v5.asyctask.appversion.GetLatestAppVersionTask;
import com.landavo.base.v5.asyctask.passenger.GetPreferredDrivers;
import com.landavo.base.v5.common.NotificationSetting;
import com.landavo.base.v5.global.AsyncTaskType;
import com.landavo.base.v5.global.BuildFlavor;
import com.landavo.base.v5.global.BundleKey;
import com.landavo.base.v5.global.GPayConstants;
import com.landavo.base.v5.global.Params;
import com.landavo.base.v5.global.RequestCodes;
import com.landavo.base.v5.global.SignInMethod;
import com.landavo.base.v5.lib.LocationStrategy.LocationServiceBroker;
import com.landavo.base.v5.lib.LocationStrategy.LocationServiceBrokerCallback;
import com.landavo.base.v5.lib.LocationStrategy.LocationServiceErrorType;
import com.landavo.base.v5.lib.PopupDialogManager;
import com.landavo.base.v5.service.ReverseGeocodeIntentService;
import com.landavo.base.v5.service.firebase.CabFirebaseRegistrationService;
import com.landavo.base.v5.util.CabUtils;
import com.landavo.base.v5.wear.listener.MessageListenerService;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity is its own AsyncTaskCallback and LocationServiceBrokerCallback, so every task and
 * the location broker report back into handleCallback, onLocationUpdate and onError here.
 */
public class Splash extends CabsAppCompatActivity implements AsyncTaskCallback, LocationServiceBrokerCallback, GpsStatus.NmeaListener, GpsStatus.Listener {
    /**
     * Delay in milliseconds before the login panel appears when no stored BCC sign-in can be
     * attempted.
     */
    private static final int SPLASH_DISPLAY_LENGTH = 2000;
    /**
     * Static, so other screens can read the default card chosen in the GET_CARDS branch. When
     * several cards qualify, the last one in the list wins.
     */
    public static CardToDisplay selectedCard;
    /**
     * Runs the frame animation and is also the lock runSplashAnimation synchronizes on.
     */
    final Handler handler = new Handler();
    final Runnable watchDogRunner = new Runnable() {
        @Override
        public void run() {
            // Elapsed time is measured from splashStartTime. That field is set when the activity
            // is built and reset only after a retry, so each retry gives the flow another 20
            // seconds. Example: with initializeDone false, a check at 21 s repeats a step, and the
            // next retry can come no earlier than 20 s later.
            long elapsedTime = System.currentTimeMillis() - splashStartTime;
            // Once initialization is finished, the home screen opens on the first poll after 10 s.
            // This branch does not repost the runnable, so polling stops here.
            if (initializeDone && elapsedTime > (10 * 1000)) {
                processToMainScreen();
            } else if (elapsedTime > (20 * 1000)) {
                //Uh oh..the app is idle.
                switch (currentState) {
                    // currentState names the last step that finished, so each case repeats the
                    // step that should follow it. FIRST_TIME repeats the version check,
                    // CHECK_APP_VERSION the sign-in, and the booking states fetch the booking
                    // history again.
                    case FIRST_TIME:
                        checkLatestAppVersion();
                        break;
                    case CHECK_APP_VERSION:
                        startSignInProcess();
                        break;
                    case VALIDATE_USER:
                        getLatestBookingStatus();
                        break;
                    case GET_BOOKING_STATUS:
                        getLatestBookingStatus();
                        break;
                    case GET_BOOKING_DETAILS:
                        // currentBooking is set only for an active booking that has a requested
                        // driver, so this repeats the suburb feature lookup for that booking
                        // before fetching the history again.
                        if (currentBooking != null && !currentBooking.reqDriverNo.isEmpty()) {
                            ArrayList<BccLocation> pickupLocations = new ArrayList<BccLocation>(currentBooking.puLocations);
                            Suburb suburb = pickupLocations.get(0).address.suburb;
                            checkSuburb(suburb.id);
                            getLatestBookingStatus();
                        } else {
                            getLatestBookingStatus();
                            getLatestBookingStatus();
                        }
                        break;
                    case GET_APP_FEATURES:
                        getLatestBookingStatus();
                        break;
                }
                // Restarting the clock makes the next retry wait another full 20 seconds.
                splashStartTime = System.currentTimeMillis();
                watchDogHandler.postDelayed(watchDogRunner, 3 * 1000);
            } else {
                watchDogHandler.postDelayed(watchDogRunner, 3 * 1000);
            }
        }
    };
    @BindView(R.id.splash_logo)
    ImageView splashLogo;
    @BindView(R.id.splash_login_panel)
    RelativeLayout loginPanel;
    @BindView(R.id.progress_bar)
    ProgressBar progressBar;
    @BindView(R.id.btn_splash_sign_in)
    TextView signin_textView;
    /**
     * The shared gate for leaving the splash. It is set by the app-feature result, by an active
     * booking without a requested driver, by a location fix for a complete profile, and by
     * choosing to enter the address manually.
     */
    boolean initializeDone = false;
    /**
     * Holds the update popup built in onCreate. Its two button handlers dismiss it through this
     * field.
     */
    Dialog alertDialog;
    /**
     * Holds the text last passed to setErrorMsg. The VALIDATE_USER and GET_APP_FEATURE fault
     * branches read it.
     */
    String errorMsg;
    private GetAppFeaturesBySuburbTask getAppFeaturesBySuburbTask;
    private SignInUserTask signInUserTask;
    private GoogleSignInTask googleSignInTask;
    private FacebookSignInTask facebookSignInTask;
    private GetBookingDetailTask getBookingDetailTask;
    /**
     * The booking whose id is passed to the home screen. It is set for any booking in an active
     * status.
     */
    private BccBooking activeBooking;
    /**
     * Set only when an active booking has a requested driver. The watchdog uses it to repeat the
     * suburb feature lookup.
     */
    private BccBooking currentBooking;
    private BccUserV2 user;
    private String facebookAccessToken = "";
    private String googleIDToken = "";
    private SignInMethod signInMethod;
    private GetLatestAppVersionTask getLatestAppVersionTask;
    private Handler stopHandler = new Handler();
    private GetCardsTask getCardsTask;
    private GetPreferredDrivers getPreferredDrivers;
    /**
     * Timeout guard, posted with a delay after each task starts and removed at the top of
     * handleCallback. The first three tasks are cancelled when not FINISHED, which includes
     * PENDING. The last three are cancelled only while RUNNING.
     */
    private Runnable mStopTaskRunnable = new Runnable() {
        @Override
        public void run() {

            if (signInUserTask != null && !signInUserTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
                signInUserTask.cancel(true);
                // A sign-in that times out also deactivates the stored user, so the next attempt
                // cannot proceed as already signed in.
                sharedPreferencesHelper.deactivateLoggedInUser();
            }
            if (getLatestAppVersionTask != null && !getLatestAppVersionTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
                getLatestAppVersionTask.cancel(true);
            }
            if (getCardsTask != null && !getCardsTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
                getCardsTask.cancel(true);
            }
            if (getPreferredDrivers != null && getPreferredDrivers.getStatus().equals(AsyncTask.Status.RUNNING)) {
                getPreferredDrivers.cancel(true);
            }
            if (getBookingHistorySummaryTask != null && getBookingHistorySummaryTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                getBookingHistorySummaryTask.cancel(true);
            }
            if (getBookingDetailTask != null && getBookingDetailTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                getBookingDetailTask.cancel(true);
            }
        }
    };
    /**
     * Shows the error, wait and choice dialogs used throughout the flow.
     */
    private PopupDialogManager popupDialogManager = new PopupDialogManager(this);
    /**
     * True when the user chose to type an address instead of using location. It suppresses the
     * location-service illustration in onError and is passed to the home screen.
     */
    private boolean addressEnterManually = false;
    private GetBookingHistorySummaryTask getBookingHistorySummaryTask;
    private Integer bookingSuburbId;
    private AppEventLogger eventLogger = new AppEventLogger();

    /**
     * Card list from GET_CARDS. It falls back to the cash and Google Pay entries when processing
     * the result throws.
     */
    private ArrayList<CardToDisplay> listItems = new ArrayList<>();
    /**
     * Set by registerClick. Once true, onLocationUpdate no longer decides whether initialization
     * is done.
     */
    private boolean clickRegister;
    private FirebaseAnalytics firebaseAnalytics;


    /**
     * The states that handleCallback records and that watchDogRunner switches on to choose which
     * step to repeat.
     */
    enum SPLASH_STATE {
        FIRST_TIME, CHECK_APP_VERSION, VALIDATE_USER, GET_BOOKING_STATUS, GET_BOOKING_DETAILS, GET_APP_FEATURES
    }

    /**
     * Values returned by the illustration and sign-in screens. The constant's name is stored under
     * the enum's class name as the bundle key.
     */
    public enum LOCATION_SELECT {
        ENTER_MANUALLY, TURN_ON_LOCATION
    }


    /**
     * Opens CenteredHomeScreen with a shared-element transition from center_view, then finishes
     * this activity. It is reached from the watchdog or the frame animation once initializeDone is
     * true.
     */
    void processToMainScreen() {
        int x, y; // (x,y) are coordinates of centre point of the view
        View centerView = findViewById(R.id.center_view);

        ActivityOptionsCompat options =
                ActivityOptionsCompat.
                        makeSceneTransitionAnimation(this, centerView, "transition");
        // The reveal origin is the view's centre in its parent. Example: x = 100 with width 200
        // gives 100 + 100 = 200.
        x = (int) (centerView.getX() + (centerView.getWidth() / 2));
        y = (int) (centerView.getY() + (centerView.getHeight() / 2));

        final Intent i = new Intent(Splash.this, CenteredHomeScreen.class);
        if (activeBooking != null) {
            i.putExtra("bookingID", activeBooking.bookingID);
        }
        // The home screen receives whether the address is to be entered manually. It also gets a
        // fixed "SignUp" origin marker.
        i.putExtra("addressEnterManually", addressEnterManually);
        i.putExtra("comingFrom", "SignUp");
        i.putExtra("EXTRA_CIRCULAR_REVEAL_X", x);
        i.putExtra("EXTRA_CIRCULAR_REVEAL_Y", y);
        // CLEAR_TOP means that if a home screen is already in the task, the activities above it
        // are removed rather than a second copy being stacked on top.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // If the animated start throws, a plain start is tried, but only while this activity is
        // still alive. Any failure there is ignored.
        try {
            ActivityCompat.startActivity(this, i, options.toBundle());
        } catch (Throwable ex) {
            if (!this.isDestroyed()) {
                try {
                    startActivity(i);
                } catch (Throwable ex2) {
                }
            }
        }
        // Finishing one second later lets the transition start before the splash closes. The Timer
        // runs the task on its own background thread.
        new Timer().schedule(new TimerTask() {

            @Override
            public void run() {

                finish();
            }
        }, 1000);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);


        // Must run before setContentView so the layout is laid out without the status bar.
        StatusBarRemover.remove(this);
        setContentView(R.layout.activity_splash);

        ButterKnife.bind(this);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // The update popup is inflated and shown on every creation of this activity, independent
        // of the version check in the task flow.
        View updatePopup = inflater.inflate(R.layout.activity_update_popup_gold_coast, null);
        // The install button dismisses the popup and opens the store page. When no installed app
        // can handle the link, it shows a toast instead.
        updatePopup.findViewById(R.id.activity_gold_coast_install_button).setOnClickListener(v -> {
            alertDialog.dismiss();
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.cabs")));
            } catch (ActivityNotFoundException anfe) {
                Toast.makeText(getApplicationContext(), "Please install Google Play Store and install 13cabs.", Toast.LENGTH_LONG).show();
            }
        });
        updatePopup.findViewById(R.id.activity_gold_coast_not_now_button).setOnClickListener(v -> {
            alertDialog.dismiss();
        });
        // Not cancelable, so back presses and outside touches do not close it; only its two
        // buttons do.
        alertDialog = new Dialog(this, R.style.transparent_dialog_borderless) {
        };
        alertDialog.setCancelable(false);
        alertDialog.setContentView(updatePopup);
        alertDialog.show();

        // Starts the registration and message-listener services, subject to the foreground check
        // in callService.
        callService();

        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        firebaseAnalytics.setAnalyticsCollectionEnabled(true);
        ERROR_CONNECTION = getString(R.string.error_connection_error);
        ERROR_INTERNET = getString(R.string.error_internet_error);

        // A notification switch of 0 is treated as "never configured", and the fixed default
        // setting is written once.
        if (sharedPreferencesHelper.getNotificationSetting().notificationSwitch == 0) {
            NotificationSetting defaultNotificationSetting = new NotificationSetting(100, 111, 120, 131, 140);
            sharedPreferencesHelper.setNotificationSetting(defaultNotificationSetting);
        }


        // Defaults to running the splash. Extras can turn it off and show the login panel at once,
        // or set firstTime to false to skip the version check.
        boolean runSplash = true;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey(BundleKey.APP_VERSION_SHOW.key)) {
                firstTime = extras.getBoolean(BundleKey.APP_VERSION_SHOW.key, false);
            }

            // When extras exist but lack this key, the default true keeps the splash running.
            runSplash = extras.getBoolean(BundleKey.RUN_SPLASH.key, true);

        }


        if (runSplash) {
            loginPanel.setVisibility(View.GONE);


            // Only the flavor whose BCC value is "goldcoast" plays the frame animation. Others
            // just show the spinner and rely on the watchdog to reach the home screen.
            if (BuildFlavor.BCC.value.equalsIgnoreCase("goldcoast")) {
                TypedArray typedArray = getResources().obtainTypedArray(R.array.ani_array);
                runSplashAnimation(typedArray, 0);
            } else progressBar.setVisibility(View.VISIBLE);
        } else {
            // Without the splash, the logo is hidden and the login panel is shown straight away.
            // The task flow from onResume still runs.
            progressBar.setVisibility(View.VISIBLE);
            splashLogo.setVisibility(View.GONE);

            loginPanel.setVisibility(View.VISIBLE);
        }


        //signin  click handling.

        String text = "Log In Here";
        // The span covers the whole string, indices 0 to text length, so the entire label is
        // underlined.
        SpannableString underlinedText = new SpannableString(text);
        underlinedText.setSpan(new UnderlineSpan(), 0, text.length(), 0);

        signin_textView.setText(underlinedText);

        LinearLayout signInContainer = findViewById(R.id.signin_container);
        // The tap logs a login-start event both to AppEventLogger and to Firebase before opening
        // the sign-in form for a result.
        signInContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                eventLogger.setValue(AppEventLogger.vSignUpLoginScreen, AppEventLogger.kScreenView, AppEventLogger.kEventLoginStart);
                AppEventLogger.logEventWithName(AppEventLogger.kEventLoginStart, eventLogger.logParameters(AppEventLogger.kEventLoginStart));

                Bundle bundle = new Bundle();
                bundle.putString("eventCategory", "Button");
                bundle.putString("eventAction", "Touch");
                bundle.putString("eventLabel", "Sign In");

                CabsApplication.getFirebaseAnalytics().logEvent("view_item", bundle);

                Intent signInIntent = new Intent(Splash.this, SignInFormActivity.class);
                startActivityForResult(signInIntent, RequestCodes.SIGNIN_ACTIVITY.value);
            }
        });

    }


    /**
     * Starts the app-feature lookup for one suburb id; its result arrives as GET_APP_FEATURE.
     * Without a connection it only shows an error, so initializeDone is left untouched on that
     * path.
     */
    public void checkSuburb(int suburbId) {
        Log.i("ZZZZZ", "checkSuburb = " + suburbId);

        if (isInternetConnected()) {
            getAppFeaturesBySuburbTask = new GetAppFeaturesBySuburbTask(this, this);
            getAppFeaturesBySuburbTask.execute(suburbId);

            stopHandler.postDelayed(mStopTaskRunnable, Params.TIMEOUT_SHORT);
        } else {
            popupDialogManager.showErrorMessage(DIALOG_TITLE_INTERNET_ERROR, ERROR_INTERNET, null);
        }
    }

    /**
     * Shows one frame every 40 ms by reposting itself with the next index. Indices below 30 always
     * post a frame. From index 30 on, each step first checks initializeDone and opens the home
     * screen once it is set.
     */
    private void runSplashAnimation(final TypedArray typedArray, final int index) {
        // Synchronizing on handler keeps concurrent invocations from interleaving their checks and
        // posts.
        synchronized (handler) {
            // Example: with 45 frames, frames 0 to 29 take about 1.2 s. Frames 30 to 44 then keep
            // playing while initialization is pending. At index 45 the array is exhausted, and the
            // method polls every 200 ms with the same index.
            if (index >= 30) {
                progressBar.setVisibility(View.VISIBLE);

                // The TypedArray is recycled only on this exit, after the last frame it will ever
                // be asked for.
                if (initializeDone) {
                    processToMainScreen();
                    typedArray.recycle();
                    return;
                }
                if (index < typedArray.length())
                    ;
                else {

                    // all frames have been shown; keep polling until initialisation is complete
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            runSplashAnimation(typedArray, typedArray.length());
                        }
                    }, 200);
                    return;
                }
            }

            // The frame is set inside the posted runnable, so all view updates happen on the
            // handler's thread, 40 ms apart.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    // -1 is the value getResourceId returns when the entry holds no resource.
                    splashLogo.setImageResource(typedArray.getResourceId(index, -1));
                    runSplashAnimation(typedArray, index + 1);

                }
            }, 40);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    /**
     * Loads the user's payment cards; the result arrives as GET_CARDS. It uses the long timeout,
     * unlike the short one used for the booking and feature lookups.
     */
    protected void doSync() {

        if (isInternetConnected()) {
            getCardsTask = new GetCardsTask(this, this);
            getCardsTask.execute();
            stopHandler.postDelayed(mStopTaskRunnable, Params.TIMEOUT_LONG);
        } else {
            popupDialogManager.showErrorMessage(getString(R.string.info_title_internet_error), getString(R.string.error_internet_error), null);
        }

    }

    /**
     * Each resume restarts the whole flow: it reloads the stored user, restarts the watchdog and
     * starts validation, card loading and the preferred-driver lookup together.
     */
    @Override
    public void onResume() {


        super.onResume();


        user = sharedPreferencesHelper.getLoggedInUserV2();
        signInMethod = sharedPreferencesHelper.getSignInMethod();
        startLoginWatchDog();
        validateUser();
        doSync();
        getPreferred_Driver();
        // Clears the static driver state left on CenteredHomeScreen by an earlier run.
        // default_driver keeps -2 until GET_APP_FEATURE finds the requested driver in the list.
        CenteredHomeScreen.default_driver = -2;
        CenteredHomeScreen.localDrivers.clear();
        CenteredHomeScreen.driverDetails_list.clear();
    }

    /**
     * Starts the preferred-driver lookup, whose result arrives as GET_PREFERRED_DRIVER. It has no
     * connectivity check, unlike the other task starters.
     */
    private void getPreferred_Driver() {

        getPreferredDrivers = new GetPreferredDrivers(getApplicationContext(), this);
        getPreferredDrivers.execute();
        stopHandler.postDelayed(mStopTaskRunnable, Params.TIMEOUT_SHORT);

    }

    /**
     * Reference time for the watchdog, set when the activity is built and reset after each retry.
     */
    long splashStartTime = System.currentTimeMillis();
    Handler watchDogHandler = new Handler();

    /**
     * onPause removes the pending runnable, so each resume posts a single fresh poll 3 seconds
     * later.
     */
    void startLoginWatchDog() {
        watchDogHandler.postDelayed(watchDogRunner, 3 * 1000);
    }

    /**
     * From Android O, apps in the background may not start background services, so the services
     * are started only when AppStateDetector reports the app in the foreground.
     */
    public void callService() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AppStateDetector appStateDetector = AppStateDetector.getInstance();
            if (appStateDetector != null && appStateDetector.isForeground()) {
                startService(new Intent(this, CabFirebaseRegistrationService.class));
                startService(new Intent(this, MessageListenerService.class));
            }
        } else {
            startService(new Intent(this, CabFirebaseRegistrationService.class));
            startService(new Intent(this, MessageListenerService.class));
        }

    }

    /**
     * finishAffinity closes this activity and every activity below it in the same task, leaving
     * the app rather than returning to an earlier screen.
     */
    @Override
    public void onBackPressed() {
        finishAffinity();
    }

    public void signInClick(View v) {
    }

    /**
     * Both timers are removed so that no timeout cancels tasks and no watchdog retry runs while
     * the screen is not visible.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (stopHandler != null) {
            stopHandler.removeCallbacks(mStopTaskRunnable);
        }

        if (watchDogHandler != null)
            watchDogHandler.removeCallbacks(watchDogRunner);
    }


    /**
     * Starts at FIRST_TIME, so a watchdog retry before any callback repeats the version check.
     */
    SPLASH_STATE currentState = SPLASH_STATE.FIRST_TIME;

    /**
     * Single entry point for every task result. taskType selects the branch, and isFault tells
     * success from failure.
     */
    @Override
    public void handleCallback(Object result, AsyncTaskType taskType, boolean isFault) {

        // removeCallbacks drops every pending post of this runnable. Any result therefore clears
        // the timeouts of all tasks still in flight, not only the one that finished.
        stopHandler.removeCallbacks(mStopTaskRunnable);

        switch (taskType) {
            case GET_PREFERRED_DRIVER:
                // The result is an array whose first element is the driver list. It is cast before
                // the fault check, so a faulted result must still be an Object[] or null.
                Object[] resultArray = (Object[]) result;
                if (isFault) return;
                ArrayList<DriverDetails> response_driver_details_list = (ArrayList<DriverDetails>) resultArray[0];

                // Replaces the static list wholesale. Drivers are copied into localDrivers only if
                // GET_APP_FEATURE has already switched the driver feature on; otherwise that
                // branch fills localDrivers when it arrives.
                CenteredHomeScreen.driverDetails_list = response_driver_details_list;
                if (CenteredHomeScreen.localDrivers.size() > 0) {
                    CenteredHomeScreen.localDrivers.clear();
                }
                for (int i = 0; i < CenteredHomeScreen.driverDetails_list.size(); i++) {
                    if (CenteredHomeScreen.driverFeatureIsAvailable)
                        CenteredHomeScreen.localDrivers.add(CenteredHomeScreen.driverDetails_list.get(i));
                }
                break;
            // A successful version result goes to showAppVersionPanel. A failed one skips straight
            // to the login panel without trying to sign in.
            case GET_LATEST_APP_VERSION:
                progressBar.getIndeterminateDrawable().setColorFilter(0x4fffffff, PorterDuff.Mode.MULTIPLY);
                if (!isFault) {
                    AppVersion appVersion = (AppVersion) result;
                    showAppVersionPanel(appVersion);
                    currentState = SPLASH_STATE.CHECK_APP_VERSION;
                } else {
                    showLoginPanel();
                }
                break;
            // A successful sign-in stores the returned user and moves on to the booking history. A
            // failure either opens ServerDown or drops the stored user and shows the login panel.
            case VALIDATE_USER:
                progressBar.getIndeterminateDrawable().setColorFilter(0x3fffffff, PorterDuff.Mode.MULTIPLY);
                if (!isFault) {
                    BccUserV2 user = (BccUserV2) result;
                    sharedPreferencesHelper.setLoggedInUserV2(user);
                    currentState = SPLASH_STATE.VALIDATE_USER;
                    getLatestBookingStatus();
                } else {
                    // The code is read from errorMsg after its six-character "Error " prefix.
                    // Example: "Error 500" gives 500 and opens ServerDown. "Error 401" and "Error
                    // abc" fall through to the login panel, the latter through the swallowed parse
                    // exception.
                    if (errorMsg != null && errorMsg.startsWith("Error ")) {
                        String errorCode = errorMsg.substring(6);
                        try {
                            int code = Integer.parseInt(errorCode);
                            if (code > 0 && code != 401) {
                                Intent intent = new Intent(Splash.this, ServerDown.class);
                                startActivity(intent);
                                return;
                            }
                        } catch (Exception e1) {
                        }
                    }
                    // Any other failure, including a missing or unparsable errorMsg, clears the
                    // stored user so the login panel starts from signed out.
                    sharedPreferencesHelper.deactivateLoggedInUser();
                    AppEventLogger.logScreen(Splash.this, AppEventLogger.vSignUpLoginScreen);
                    showLoginPanel();
                }
                break;
            // This is the last network step of the booking path. Success sets initializeDone; a
            // fault only starts the location check and leaves initializeDone for the location or
            // watchdog paths.
            case GET_APP_FEATURE:
                Log.i("ZZZZZ", "GET_APP_FEATURE");
                if (isFault) {
                    popupDialogManager.showErrorMessage(DIALOG_TITLE_ERROR, errorMsg, null);
                    checkingLocationPermission();
                    return;
                } else if (isFault) {
                    popupDialogManager.showErrorMessage(DIALOG_TITLE_ERROR, errorStringBuilder.toString(), null);
                    checkingLocationPermission();
                } else {
                    // Any exception inside, for example from a cast or from parsing a fleet id,
                    // abandons the remaining features silently and still falls through to set
                    // initializeDone.
                    try {
                        ArrayList<AppFeature> appFeatures = (ArrayList<AppFeature>) result;
                        Log.i("ZZZZZ", "appFeatures.size = " + appFeatures.size());
                        for (AppFeature feature : appFeatures) {
                            // The equalsIgnoreCase test is a case-insensitive exact match, while
                            // contains accepts any name with the exact-case substring "myDriver".
                            if (feature.name.equalsIgnoreCase("myDriver") || feature.name.contains("myDriver")) {
                                CenteredHomeScreen.driverFeatureIsAvailable = true;
                                Log.i("ZZZZZ", "CenteredHomeScreen.localDrivers.size = " + CenteredHomeScreen.localDrivers.size());
                                if (CenteredHomeScreen.localDrivers.size() > 0) {
                                    CenteredHomeScreen.localDrivers.clear();
                                }
                                Log.i("ZZZZZ", "CenteredHomeScreen.driverDetails_list.size = " + CenteredHomeScreen.driverDetails_list.size());
                                if (CenteredHomeScreen.driverDetails_list.size() > 0) {
                                    for (DriverDetails parentDetails : CenteredHomeScreen.driverDetails_list) {
                                        // Only drivers whose master fleet id equals the booking's
                                        // fleetID are kept. A non-numeric id throws
                                        // NumberFormatException, which the outer catch absorbs.
                                        if (CenteredHomeScreen.driverFeatureIsAvailable && CenteredHomeScreen.fleetID == Integer.parseInt(parentDetails.getMaster_fleet_id())) {
                                            CenteredHomeScreen.localDrivers.add(parentDetails);

                                            Log.d("ZXZ", "parentDetails.dispatch_driver_number = " + parentDetails.dispatch_driver_number);
                                            Log.d("ZZZZZ", "CenteredHomeScreen.globalreqDriverNo = " + CenteredHomeScreen.globalreqDriverNo);
                                            // default_driver becomes the position in localDrivers
                                            // of the driver whose dispatch number matches the
                                            // booking's requested driver. With no match it keeps
                                            // the -2 set in onResume.
                                            if (parentDetails.dispatch_driver_number.equals(CenteredHomeScreen.globalreqDriverNo)) {
                                                CenteredHomeScreen.default_driver = CenteredHomeScreen.localDrivers.indexOf(parentDetails);
                                                Log.d("ZXC", "index = " + CenteredHomeScreen.default_driver);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {

                    }
                }
                // Reached after a successful result even if it contained no myDriver feature, so
                // the splash can proceed either way.
                initializeDone = true;
                checkingLocationPermission();
                break;
            // A faulted detail result does nothing further; the watchdog later repeats the history
            // fetch.
            case GET_BOOKING_DETAIL:
                progressBar.getIndeterminateDrawable().setColorFilter(0x1fffffff, PorterDuff.Mode.MULTIPLY);
                if (!isFault) {

                    BccBooking booking = (BccBooking) result;

                    // The booking, its fleet, its time mode and any requested driver are published
                    // through static fields of CenteredHomeScreen for the home screen to read.
                    CenteredHomeScreen.bookingGlobal = booking;
                    currentState = SPLASH_STATE.GET_BOOKING_DETAILS;

                    CenteredHomeScreen.fleetID = booking.fleetID;
                    if (booking.timeMode == TimeMode.SPECIFIC_TIME) {
                        CenteredHomeScreen.cameFromGlobal = TimeMode.SPECIFIC_TIME.toString();

                        if (!booking.reqDriverNo.isEmpty()) {
                            CenteredHomeScreen.globalreqDriverNo = booking.reqDriverNo;
                        }
                    } else if (booking.timeMode == TimeMode.NEXT_AVAILABLE) {
                        CenteredHomeScreen.cameFromGlobal = TimeMode.NEXT_AVAILABLE.toString();
                    }

                    // The listed statuses count as active: the booking is handed to the home
                    // screen. A booking with a requested driver also needs its pickup suburb's
                    // features.
                    switch (booking.status) {

                        case ACCEPTED:
                        case PICKED_UP:
                        case NOT_DISPATCHED:
                        case DISPATCHING:
                        case ACKNOWLEDGED:
                        case REJECT:
                        case RECALL:
                        case ASSIGNED:
                            activeBooking = booking;
                            // Only the first pickup location's suburb is used for the feature
                            // lookup.
                            if (!booking.reqDriverNo.isEmpty()) {
                                ArrayList<BccLocation> pickupLocations = new ArrayList<BccLocation>(booking.puLocations);
                                Suburb suburb = pickupLocations.get(0).address.suburb;
                                currentBooking = booking;
                                checkSuburb(suburb.id);

                            } else {
                                // An active booking without a requested driver needs no feature
                                // lookup, so initialization ends here without a location check.
                                initializeDone = true;
                            }
                            break;

                        // Bookings in any status not listed above are not carried forward, and the
                        // flow moves to the location check.
                        default:
                            checkingLocationPermission();
                            break;

                    }
                }

                break;
            // Walks the summaries in list order and fetches details for the first one whose id
            // differs from the stored ignored-cancelled id. Example: ids [101, 102] with 101
            // ignored fetches 102.
            case GET_BOOKING_HISTORY:
                progressBar.getIndeterminateDrawable().setColorFilter(0x2fffffff, PorterDuff.Mode.MULTIPLY);
                if (!isFault) {
                    currentState = SPLASH_STATE.GET_BOOKING_STATUS;
                    ArrayList<BccBookingSummary> bookings = (ArrayList<BccBookingSummary>) result;
                    int count = bookings.size();
                    for (int i = 0; i < count; i++) {
                        BccBookingSummary summary = bookings.get(i);
                        if (summary.bookingID != sharedPreferencesHelper.getIgnoredCancelledBookingId()) {
                            getBookingDetail(summary.bookingID);
                            return;
                        }
                    }
                    // Reached only when every summary is the ignored one or the list is empty; the
                    // widget is refreshed before the location check.
                    super.updateScreenWidget();
                }
                //start location check
                checkingLocationPermission();
                break;
            // Hides the wait message only if the card task reports that it showed one, and resets
            // the flag so it is not hidden twice.
            case GET_CARDS:
                if (getCardsTask != null) {
                    if (getCardsTask.messageShown) {
                        popupDialogManager.hideWaitMessage();
                        getCardsTask.messageShown = false;
                    }
                }

                if (!isFault) {
                    try {
                        listItems = (ArrayList<CardToDisplay>) result;

                        for (CardToDisplay cardToDisplay : listItems) {
                            // Cash and Google Pay entries have no expiry date, so only real cards
                            // are checked and considered as the default.
                            if (cardToDisplay.cardType != CardType.CASH && cardToDisplay.cardType != CardType.GPAY) {
                                cardToDisplay.isExpired = checkExpiryManually(cardToDisplay.expiryDate);
                                if (!cardToDisplay.isBlocked && cardToDisplay.isDefault) {
                                    Log.i("ZZZZZZ", "selectedCard === " + cardToDisplay);
                                    // Picks a card that is the default and not blocked. Expiry is
                                    // computed just above but not tested here.
                                    selectedCard = cardToDisplay;

                                }
                            }
                        }
                    } catch (Exception e) {
                        // On any exception while processing the result, the list is rebuilt from
                        // an empty one, leaving only the cash entry and, where available, Google
                        // Pay.
                        listItems = new ArrayList<>();
                        listItems = injectCashAndGPay(listItems);
                    }
                }
                break;
        }
    }

    @Override
    public void setErrorMsg(String msg) {
        errorMsg = msg;
    }

    /**
     * Builds the payment list: cash first, Google Pay when available, then the given cards.
     * Whatever is default moves to the front. Example: [A default, B] with Google Pay available
     * but not default gives [A, Cash, Google Pay, B], with cash's default flag cleared.
     */
    private ArrayList<CardToDisplay> injectCashAndGPay(ArrayList<CardToDisplay> listItems) {
        ArrayList<CardToDisplay> newArr = new ArrayList();
        // Cash starts as the default, so it is the default whenever neither Google Pay nor any
        // card claims it.
        CardToDisplay cashpayment = new CardToDisplay();
        cashpayment.cardType = CardType.CASH;
        cashpayment.cardName = "Paying the Driver Directly";
        cashpayment.cardNumberDisplay = "Cash/ETFPOS";
        cashpayment.isDefault = true;
        newArr.add(0, cashpayment);
        CardToDisplay gPay = null;
        // Google Pay goes to the front when the stored preference makes it the default, and to the
        // end otherwise.
        if (GPayConstants.isGPayAvailable(this)) {

            gPay = new CardToDisplay();
            gPay.cardType = CardType.GPAY;
            gPay.cardName = "Paying with Google Pay";
            gPay.cardNumberDisplay = "Google Pay";
            gPay.isDefault = sharedPreferencesHelper.isGPayDefault();
            if (gPay.isDefault) {
                cashpayment.isDefault = false;
                newArr.add(0, gPay);

            } else
                newArr.add(gPay);
        }

        // A default card is inserted at index 0 and clears the default flags on cash and Google
        // Pay. With several default cards, the last one ends up first.
        for (CardToDisplay display : listItems) {
            if (display.isDefault) {
                cashpayment.isDefault = false;
                if (gPay != null) gPay.isDefault = false;
                newArr.add(0, display);
            } else {
                newArr.add(display);
            }
        }
        return newArr;
    }

    /**
     * Expects "MM/YY" with two digits in each part. The parts are swapped into a YYMM number and
     * compared with today's yyMM. "08/27" becomes 2708 and counts as expired once today formats as
     * 2709 or higher, so a card stays valid through its expiry month. A value without "/" or with
     * non-digits throws.
     */
    public boolean checkExpiryManually(String cardExpiration) {
        boolean isExpired = false;
        String expYear = "", expMonth = "";

        String[] expire = cardExpiration.split("/");
        expMonth = expire[0];
        expYear = expire[1];

        String newCardExpiry = expYear + expMonth;
        int intNewCardExpiry = Integer.parseInt(newCardExpiry);

        DateFormat dateFormat = new SimpleDateFormat("yyMM");
        Date dateObj = Calendar.getInstance().getTime();
        String CurDate = dateFormat.format(dateObj);

        int InCurDate = Integer.valueOf(CurDate);
        if (intNewCardExpiry < InCurDate) {
            isExpired = true;
        }

        return isExpired;
    }

    /**
     * Each fix starts the reverse-geocode service with its latitude and longitude, only while the
     * app is in the foreground. Unless registration was started, it then decides whether
     * initialization is done.
     */
    @Override
    public void onLocationUpdate(Location location) {
        Log.i("ZZZZZ", "onLocationUpdate");
        Intent mIntent = new Intent(Splash.this, ReverseGeocodeIntentService.class);
        mIntent.putExtra(BundleKey.LATITUDE.key, location.getLatitude());
        mIntent.putExtra(BundleKey.LONGITUDE.key, location.getLongitude());

        AppStateDetector appStateDetector = AppStateDetector.getInstance();
        if (appStateDetector != null && appStateDetector.isForeground()) {
            startService(mIntent);
        }
        if (!clickRegister) {
            BccUserV2 p = sharedPreferencesHelper.getLoggedInUserV2();
            // Only a stored user with a non-zero id, a verified phone and a non-empty first name
            // counts as complete; such a user just sets initializeDone. Every other case calls
            // showHomeScreen instead.
            if (p.userId != 0 && p.isContactPhoneVerified) {
                if (!"".equalsIgnoreCase(p.firstName)) {
                    initializeDone = true;
                } else {
                    showHomeScreen();
                }
            } else {
                showHomeScreen();
            }
        }
    }

    /**
     * Disabled location services and a timeout both open the location-service illustration, unless
     * the user already chose manual entry. Other errors show their detail text.
     */
    @Override
    public void onError(LocationServiceErrorType locationServiceErrorType, String additionalInfo) {
        switch (locationServiceErrorType) {
            case LOCATION_SERVICES_DISABLED:
                if (!addressEnterManually) {
                    Intent intentLocationServiceIllustration = new Intent(this, IllustrationActivity.class);
                    intentLocationServiceIllustration.putExtra(BundleKey.ILLUSTRATION_TYPE.key, IllustrationCategory.LOCATION_SERVICE);
                    startActivityForResult(intentLocationServiceIllustration, RequestCodes.ILLUSTRATION_LOCATION_SERVICE.value);
                }
                break;
            case TIMED_OUT:
                if (!addressEnterManually) {
                    Intent intent = new Intent(this, IllustrationActivity.class);
                    intent.putExtra(BundleKey.ILLUSTRATION_TYPE.key, IllustrationCategory.LOCATION_SERVICE);
                    startActivityForResult(intent, RequestCodes.ILLUSTRATION_LOCATION_SERVICE.value);
                }
                break;
            case DEFAULT:
                popupDialogManager.showErrorMessage(DIALOG_TITLE_ERROR, additionalInfo, null);
                break;
        }

    }

    /**
     * Routes returning screens by request code. The network-down screen always retries validation,
     * whatever its result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("ZZZZZ", "onActivityResult");
        if (requestCode == RequestCodes.ILLUSTRATION_NETWORK_DOWN.value) {
            validateUser();
        } else if (requestCode == RequestCodes.ILLUSTRATION_LOCATION_SERVICE.value) {
            if (resultCode == RESULT_OK) {
                Bundle bundle = data.getExtras();
                String result = bundle.getString(LOCATION_SELECT.class.getName());
                if (LOCATION_SELECT.TURN_ON_LOCATION.name().equals(result)) {
                } else if (LOCATION_SELECT.ENTER_MANUALLY.name().equals(result)) {
                    addressEnterManually = true;
                    initializeDone = true;
                }
            }
        } else if (requestCode == RequestCodes.SIGNIN_ACTIVITY.value) {
            // From the sign-in form, any returned value other than TURN_ON_LOCATION, including a
            // missing one, is treated as manual address entry.
            if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
                Bundle bundle = data.getExtras();
                String result = bundle.getString(LOCATION_SELECT.class.getName());
                if (LOCATION_SELECT.TURN_ON_LOCATION.name().equals(result)) {
                    addressEnterManually = false;
                } else {
                    addressEnterManually = true;

                }
            }
        }

    }

    /**
     * True until validateUser runs the version check once. Later validations go straight to
     * sign-in. The APP_VERSION_SHOW extra can set it beforehand.
     */
    private boolean firstTime = true;
    /**
     * Ensures the system permission prompt is requested at most once per activity instance.
     */
    private boolean firstTimePermissionRequest = true;

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.i("ZZZZZ", "onRequestPermissionsResult");
        // Only LOCATION_PERMISSION_REQUEST is handled here. A grant needs exactly one result, and
        // anything else counts as denial.
        if (requestCode == LOCATION_PERMISSION_REQUEST) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i("ZZZZZ", "PERMISSION_GRANTED");
                locationPermissionComplete(true);
            } else {
                Log.i("ZZZZZ", "userDenyPermission");
                userDenyPermission();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    /**
     * A denied permission leads to the same location-service illustration, whose result comes back
     * under ILLUSTRATION_LOCATION_SERVICE.
     */
    void userDenyPermission() {
        Intent intentLocationServiceIllustration = new Intent(this, IllustrationActivity.class);
        intentLocationServiceIllustration.putExtra(BundleKey.ILLUSTRATION_TYPE.key, IllustrationCategory.LOCATION_SERVICE);
        startActivityForResult(intentLocationServiceIllustration, RequestCodes.ILLUSTRATION_LOCATION_SERVICE.value);
    }

    /**
     * Without a connection it opens the network-down illustration, whose result retries this
     * method. Otherwise it reloads the stored user and runs the version check the first time, or
     * sign-in on later calls.
     */
    private void validateUser() {

        if (!super.isInternetConnected()) {
            Intent intent = new Intent(this, IllustrationActivity.class);
            intent.putExtra(BundleKey.ILLUSTRATION_TYPE.key, IllustrationCategory.NETWORK_DOWN);
            startActivityForResult(intent, RequestCodes.ILLUSTRATION_NETWORK_DOWN.value);
            return;
        }

        user = sharedPreferencesHelper.getLoggedInUserV2();
        signInMethod = sharedPreferencesHelper.getSignInMethod();

        if (firstTime) {
            checkLatestAppVersion();
            firstTime = false;
        } else {
            startSignInProcess();
        }


    }

    /**
     * Starts a stored BCC sign-in whose result arrives as VALIDATE_USER. Otherwise the login panel
     * appears after SPLASH_DISPLAY_LENGTH.
     */
    private void startSignInProcess() {

        sharedPreferencesHelper.getSignInSecretToken();
        // Only SignInMethod.BCC with a stored email starts a task here; any other method shows
        // the login panel, as a missing email does.
        if (signInMethod == SignInMethod.BCC && !user.contactEmail.equals("")) {
            signInUserTask = new SignInUserTask(this, this);
            signInUserTask.execute(user.contactEmail, user.password);


            stopHandler.postDelayed(mStopTaskRunnable, Params.TIMEOUT_SHORT);
        } else {
            // A new Handler created here posts to the thread this method runs on, so the panel is
            // shown after the 2000 ms delay on the same thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    showLoginPanel();
                }
            }, SPLASH_DISPLAY_LENGTH);
        }
    }

    /**
     * When CabUtils.compare ranks the server's latest version above the fixed "5.3.1", an update
     * choice is shown; otherwise sign-in continues directly.
     */
    private void showAppVersionPanel(final AppVersion version) {
        if (CabUtils.compare(version.latestAppVersion, "5.3.1") > 0) {
            //showing the app version popup
            hideLoginPanel();
            popupDialogManager.showChoiceMessage(getString(R.string.act_splash_update_new_version_header),
                    getString(R.string.act_splash_update_new_version_label),
                    getString(R.string.act_splash_update_new_version_button1),
                    getString(R.string.act_splash_update_new_version_button2), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The update button opens the store URL from the version result and
                            // closes the dialog, ignoring a missing handler app. It does not
                            // continue sign-in.
                            try {
                                Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(version.appStoreUrl));
                                startActivity(myIntent);
                            } catch (ActivityNotFoundException ex) {

                            }
                            popupDialogManager.hideChoiceMessage();
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The second button closes the dialog and continues with the normal
                            // sign-in.
                            popupDialogManager.hideChoiceMessage();
                            startSignInProcess();
                        }
                    });
        } else {
            startSignInProcess();
        }
    }

    /**
     * Shows a wait message and starts the Facebook sign-in with the long timeout. Without a
     * connection it shows an error instead.
     */
    private void loginWithFacebook(String fbToken, String tokenUnique) {
        if (isInternetConnected()) {
            facebookSignInTask = new FacebookSignInTask(this, this);
            popupDialogManager.showWaitMessage();
            facebookSignInTask.execute(fbToken, tokenUnique);

            stopHandler.postDelayed(mStopTaskRunnable, Params.TIMEOUT_LONG);
        } else {
            popupDialogManager.showErrorMessage(getString(R.string.info_title_error), getString(R.string.error_internet_error), null);
        }
    }

    /**
     * Same shape as loginWithFacebook, with a single Google token.
     */
    private void loginWithGoogle(String googleToken) {
        if (isInternetConnected()) {
            googleSignInTask = new GoogleSignInTask(this, this);
            popupDialogManager.showWaitMessage();
            googleSignInTask.execute(googleToken);

            stopHandler.postDelayed(mStopTaskRunnable, Params.TIMEOUT_LONG);
        } else {
            popupDialogManager.showErrorMessage(getString(R.string.info_title_error), getString(R.string.error_internet_error), null);
        }
    }


    /**
     * Logs a sign-up start event, then opens the mobile-number screen for a result.
     */
    public void registerClick(View view) {

        Bundle bundle = new Bundle();
        bundle.putString("eventCategory", "Button");
        bundle.putString("eventAction", "Touch");
        bundle.putString("eventLabel", "Register");

        eventLogger.setValue(AppEventLogger.vSignUpLoginScreen, AppEventLogger.kScreenView, AppEventLogger.kEventSignUpStart);
        AppEventLogger.logEventWithName(AppEventLogger.kEventSignUpStart, eventLogger.logParameters(AppEventLogger.kEventSignUpStart));
        //  Firebase Analytics
        CabsApplication.getFirebaseAnalytics().logEvent("view_item", bundle);

        Intent intent = new Intent(this, MobileNumberActivity.class);
        startActivityForResult(intent, RequestCodes.MOBILE_NUMBER_ACTIVITY.value);
        // Set after the screen is started, so later location fixes stop driving initialization
        // while registration is in progress.
        clickRegister = true;
    }

    /**
     * The logo is hidden only for flavors whose value equals "goldcoast"; the panel itself is
     * always shown.
     */
    protected void showLoginPanel() {
        if (BuildFlavor.BCC.value.equalsIgnoreCase("goldcoast") || BuildFlavor.BCCTEST.value.equalsIgnoreCase("goldcoast") || BuildFlavor.MTAXI.value.equalsIgnoreCase("goldcoast"))
            splashLogo.setVisibility(View.GONE);
        loginPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Reverses showLoginPanel, and it additionally tests the SILVER_SERVICE flavor when deciding
     * whether to show the logo.
     */
    protected void hideLoginPanel() {
        if (BuildFlavor.BCC.value.equalsIgnoreCase("goldcoast") || BuildFlavor.BCCTEST.value.equalsIgnoreCase("goldcoast") || BuildFlavor.MTAXI.value.equalsIgnoreCase("goldcoast") || BuildFlavor.SILVER_SERVICE.value.equalsIgnoreCase("goldcoast"))
            splashLogo.setVisibility(View.VISIBLE);
        loginPanel.setVisibility(View.GONE);
    }

    /**
     * Starts the version check with the long timeout; its result arrives as
     * GET_LATEST_APP_VERSION. Without a connection it shows an error and sets no state.
     */
    private void checkLatestAppVersion() {
        if (isInternetConnected()) {
            getLatestAppVersionTask = new GetLatestAppVersionTask(this, this);
            getLatestAppVersionTask.execute();

            stopHandler.postDelayed(mStopTaskRunnable, Params.TIMEOUT_LONG);
        } else {
            popupDialogManager.showErrorMessage(getString(R.string.info_title_error), getString(R.string.error_internet_error), null);
        }
    }


    /**
     * Fetches the booking history with the short timeout; its result arrives as
     * GET_BOOKING_HISTORY.
     */
    private void getLatestBookingStatus() {
        if (isInternetConnected()) {
            getBookingHistorySummaryTask = new GetBookingHistorySummaryTask(this, this);
            getBookingHistorySummaryTask.execute();

            stopHandler.postDelayed(mStopTaskRunnable, Params.TIMEOUT_SHORT);
        } else {
            popupDialogManager.showErrorMessage(DIALOG_TITLE_INTERNET_ERROR, "Unable to retrieve booking", null);
        }
    }

    /**
     * Fetches one booking's details with the short timeout; its result arrives as
     * GET_BOOKING_DETAIL.
     */
    private void getBookingDetail(long bookingId) {
        Log.i("ZZZZZ", "getBookingDetail(" + bookingId + ")");

        if (isInternetConnected()) {
            getBookingDetailTask = new GetBookingDetailTask(this, this);
            getBookingDetailTask.execute(bookingId);

            stopHandler.postDelayed(mStopTaskRunnable, Params.TIMEOUT_SHORT);
        } else {
            popupDialogManager.showErrorMessage(DIALOG_TITLE_INTERNET_ERROR, "Unable to retrieve booking details", null);
        }
    }

    @Override
    public void onGpsStatusChanged(int event) {

    }

    /**
     * Entry point of the location stage, called after the booking history, booking detail and
     * app-feature results.
     */
    void checkingLocationPermission() {
        // Prints the current call stack to the log without throwing, showing which path reached
        // this method.
        new Exception("checkingLocationPermmission").printStackTrace();

        Log.i("ZZZZZ", "checkingLocationPermmission");

        // If permission is missing, it is requested only the first time. Later calls with the
        // permission still missing do nothing until onRequestPermissionsResult runs.
        if (!checkLocationPermission(this)) {
            if (firstTimePermissionRequest) {
                requestLocationPermission();
                firstTimePermissionRequest = false;
            }
        } else {

            locationPermissionAlreadyGranted();
        }
    }

    /**
     * With the permission already held, the location request starts at once, skipping the prompt.
     */
    @Override
    protected void locationPermissionAlreadyGranted() {
        callBrokerToSetLocation();

    }

    /**
     * Called from onRequestPermissionsResult with true on a grant. A false value shows the denial
     * message instead of starting the broker.
     */
    @Override
    public void locationPermissionComplete(boolean value) {
        if (value) {
            callBrokerToSetLocation();
        } else {
            showPermissionDeniedMessage();
        }

    }

    /**
     * Any exception from creating or starting the broker is printed and ignored, so no location
     * callback follows. Initialization then relies on the other paths that set initializeDone.
     */
    private void callBrokerToSetLocation() {
        try {
            LocationServiceBroker locationServiceBroker = new LocationServiceBroker(this, this);
            locationServiceBroker.start(10000, false, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each NMEA sentence received is only written to the debug log.
     */
    @Override
    public void onNmeaReceived(long timestamp, String nmea) {
        Log.d("nmea", nmea);
    }

}
