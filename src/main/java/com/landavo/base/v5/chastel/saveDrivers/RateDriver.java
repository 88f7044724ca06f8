/*
 * Shows a screen where a passenger rates the driver of the booking whose id arrives in the intent
 * extras, then saves that rating. On creation it fetches the driver's name and picture and the
 * booking record, and the rating bar keeps a rounded score that submit reads. A score of 4 or 5
 * leads either to a preferred-driver fetch, whose result triggers the save, or to the
 * PreferredDriver screen; lower scores are saved at once. Each task reports through
 * handleCallback, and each start arms one shared timeout runnable that hides the wait dialog and
 * cancels whatever still runs.
 */
package com.landavo.base.v5.chastel.saveDrivers;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.landavo.api.global.LibUtilities;
import com.landavo.api.newmodels.passenger.DriverDetails;
import com.landavo.api.response.BookingDriver;
import com.landavo.api.ro.BccBooking;
import com.landavo.api.ro.BookingRating;
import com.landavo.base.v5.R;
import com.landavo.base.v5.activity.booking.homescreen.CenteredHomeScreen;
import com.landavo.base.v5.activity.core.BaseDrawerAppCompatActivity;
import com.landavo.base.v5.activity.core.CabsAppCompatActivity;
import com.landavo.base.v5.asyctask.AsyncTaskCallback;
import com.landavo.base.v5.asyctask.GetBookingDetailTask;
import com.landavo.base.v5.asyctask.GetDriverDetailsForBookingTask;
import com.landavo.base.v5.asyctask.SaveRatingTask;
import com.landavo.base.v5.asyctask.passenger.GetPreferredDrivers;
import com.landavo.base.v5.asyctask.passenger.GetPreferredDriversByBookingID;
import com.landavo.base.v5.global.AsyncTaskType;
import com.landavo.base.v5.global.BundleKey;
import com.landavo.base.v5.global.Params;
import com.landavo.base.v5.lib.PopupDialogManager;
import com.landavo.base.v5.util.BitmapUtil;
import com.landavo.base.v5.util.Inject_Booking_status;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class RateDriver extends CabsAppCompatActivity implements AsyncTaskCallback {

    /**
     * Labels for whole scores 1 to 5, read at index score minus one; a score of 2 shows "Bad".
     */
    String[] ratings = {"Disappointing", "Bad", "OK", "Good", "Excellent"};
    @BindView(R.id.act_bkg_summary_rb_driver_rating)
    RatingBar ratingBar;
    @BindView(R.id.activity_rate_driver_rating_title)
    TextView rating_title;
    @BindView(R.id.activity_rate_driver_submit)
    Button activity_rate_driver_submit;
    /**
     * Filled by the GET_BOOKING_DETAIL callback and also published to
     * CenteredHomeScreen.bookingGlobal; it stays null until that fetch succeeds.
     */
    BccBooking bookingGlobal;
    @BindView(R.id.act_bkg_summary_driver_iv_avatar)
    ImageView driverAvatar;
    @BindView(R.id.driverName)
    TextView driverName;
    @BindView(R.id.act_bkg_summary_tv_to)
    TextView address;
    @BindView(R.id.mainroot_rate_driver_linear)
    LinearLayout mainroot;
    Button ok;
    BookingDriver bookingDriver;
    Bitmap backgroundBitmap;
    /**
     * Booking id from the intent extras, used for the driver fetch, the booking fetch and the
     * hand-off to PreferredDriver.
     */
    private long booking;
    /**
     * One rating object is reused by every save; rateBooking overwrites its id and both ratings
     * before each send.
     */
    private BookingRating rating = new BookingRating();
    private GetDriverDetailsForBookingTask getDriverDetailsForBookingTask;
    private GetBookingDetailTask getBookingDetailTask;
    private SaveRatingTask saveRatingTask;
    private GetPreferredDrivers getPreferredDrivers;
    private GetPreferredDriversByBookingID getPreferredDriversByBookingID;
    String resetEmail = "";
    /**
     * Rounded score from the rating bar, 0 until the user touches it; the submit handler branches
     * on it.
     */
    int globalRatings = 0;
    /**
     * Assigned true only when a cached driver matches, and nothing sets it back, so a later submit
     * on this screen takes the matched path even without a new match.
     */
    private Boolean driverFound = false;
    /**
     * This popup is for displaying the progress indicator and also for the error dialog
     */
    private PopupDialogManager popupDialogManager = new PopupDialogManager(this);

    /**
     * Used to stop the async task after a certain time out period.
     */
    private Handler stopHandler = new Handler();
    /**
     * Runnable that is posted with a delay that will stop the async task.
     */
    private Runnable stopAsyncTaskRunnable = new Runnable() {
        // Runs once a request outlives Params.TIMEOUT_SHORT: it hides the wait dialog and cancels,
        // with interruption allowed, each task still RUNNING, while tasks that finished or never
        // started are left alone.
        @Override
        public void run() {
            popupDialogManager.hideWaitMessage();

            if (getDriverDetailsForBookingTask != null && getDriverDetailsForBookingTask.getStatus().equals(AsyncTask.Status.RUNNING))
                getDriverDetailsForBookingTask.cancel(true);

            if (getBookingDetailTask != null && getBookingDetailTask.getStatus().equals(AsyncTask.Status.RUNNING))
                getBookingDetailTask.cancel(true);

            if (getPreferredDriversByBookingID != null && getPreferredDriversByBookingID.getStatus().equals(AsyncTask.Status.RUNNING))
                getPreferredDriversByBookingID.cancel(true);

            if (getPreferredDrivers != null && getPreferredDrivers.getStatus().equals(AsyncTask.Status.RUNNING))
                getPreferredDrivers.cancel(true);

            if (saveRatingTask != null && saveRatingTask.getStatus().equals(AsyncTask.Status.RUNNING))
                saveRatingTask.cancel(true);
        }
    };


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rate_drivers);
        // Binding has to follow setContentView, because the bound ids are looked up in that
        // layout.
        ButterKnife.bind(this);

        Bundle bundle = getIntent().getExtras();
        // Without the booking id the screen finishes, but finish only schedules the close, so the
        // listeners below are still set up.
        if (bundle.containsKey(BundleKey.BOOKING_CHASTEL_SUMMARY.key)) {
            booking = bundle.getLong(BundleKey.BOOKING_CHASTEL_SUMMARY.key);
            // Both fetches start together, and each posts the same timeout runnable.
            getDriverDetailsForBooking();
            getBookingDetail(booking);
        } else {
            finish();
        }

        // Submit stays disabled until the first rating change enables it.
        activity_rate_driver_submit.setEnabled(false);
        activity_rate_driver_submit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // A score of 0 can occur after the user drags the bar back to empty.
                if (globalRatings == 0) {
                    Toast.makeText(RateDriver.this, "Please select ratings for the driver.", Toast.LENGTH_SHORT).show();
                } else {

                    // Only 4 and 5 take the preferred-driver path; a 3, for example, is saved
                    // straight away.
                    if (globalRatings > 3) {

                        //show the popup window of preferred driver
                        if (CenteredHomeScreen.driverDetails_list.size() > 0) {
                            // The wait dialog stays up while the matched case refetches the list;
                            // handleCallback or the timeout hides it.
                            popupDialogManager.showWaitMessage();


                            // matches() reads globalreqDriverNo as a regular expression that must
                            // cover the whole driver number. The first match records that driver's
                            // list index and starts the preferred-driver fetch, and the rating is
                            // saved from that fetch's callback.
                            for (DriverDetails driverDetail : CenteredHomeScreen.driverDetails_list) {
                                if (driverDetail.dispatch_driver_number.matches(CenteredHomeScreen.globalreqDriverNo) || driverDetail.dispatch_driver_number.matches(CenteredHomeScreen.globalreqDriverNo)) {
                                    CenteredHomeScreen.default_driver = CenteredHomeScreen.driverDetails_list.indexOf(driverDetail);
                                    driverFound = true;
                                    getPreferred_Driver();
                                    sharedPreferencesHelper.setDefaultDriver(true);
                                    break;
                                }
                            }

                            // With no cached driver matching, BitmapUtil.getScreenshot is called
                            // on the content view, then PreferredDriver opens with the score as a
                            // string and the booking id, sliding up while this screen finishes.
                            if (!driverFound) {
                                popupDialogManager.hideWaitMessage();

                                BitmapUtil.getScreenshot(findViewById(android.R.id.content));

                                Intent intent = new Intent(RateDriver.this, PreferredDriver.class);
                                intent.putExtra("ratings", String.valueOf(globalRatings));
                                intent.putExtra(BundleKey.BOOKING_CHASTEL_SUMMARY.key, booking);
                                startActivity(intent);
                                overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
                                finish();

                            } else if (driverFound) {
                                // A match leaves the save to the GET_PREFERRED_DRIVER callback, so
                                // nothing is saved here.
                                BaseDrawerAppCompatActivity.setWhereIsMyCabScreen(false);
                            }

                        } else {

                            // An empty cached list gets the same hand-off to PreferredDriver as an
                            // unmatched one.
                            BitmapUtil.getScreenshot(findViewById(android.R.id.content));

                            Intent intent = new Intent(RateDriver.this, PreferredDriver.class);
                            intent.putExtra("ratings", String.valueOf(globalRatings));
                            intent.putExtra(BundleKey.BOOKING_CHASTEL_SUMMARY.key, booking);
                            startActivity(intent);
                            overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
                            finish();
                        }

                    } else {
                        // Scores 1 to 3 are saved directly with no preferred-driver step.
                        rateBooking(globalRatings);
                    }

                }

            }
        });
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                //we are saving the ratings in this variable
                globalRatings = Math.round(rating);

                // Any change, including one back to 0, re-enables submit at full opacity; the zero
                // case is caught when submit is pressed.
                activity_rate_driver_submit.setAlpha(1);
                activity_rate_driver_submit.setEnabled(true);

                // Math.round rounds halves up. A bar at 3.5 stores 4 and shows ratings[3], "Good".
                // A bar dragged back to none shows the hint again; submit then asks for a rating.
                rating_title.setText(globalRatings == 0 ? getString(R.string.drivers_rate_hint) : ratings[globalRatings - 1]);

                activity_rate_driver_submit.setTextColor(Color.WHITE);
                activity_rate_driver_submit.setBackground(getResources().getDrawable(
                        R.drawable.border_signup_btn_bg));

                activity_rate_driver_submit.setEnabled(true);


            }
        });

    }

    /**
     * Asks for the preferred drivers tied to the given booking id with the add_driver flag set to
     * "true", and arms the shared timeout.
     */
    private void getPreferred_Driver_BY_Booking_ID(String bookingID) {
        getPreferredDriversByBookingID = new GetPreferredDriversByBookingID(getApplicationContext(), this);
        getPreferredDriversByBookingID.execute(Inject_Booking_status.booking_id(bookingID), Inject_Booking_status.add_driver("true"));

        stopHandler.postDelayed(stopAsyncTaskRunnable, Params.TIMEOUT_SHORT);

    }

    /**
     * Fetches the preferred-driver list; its result arrives as GET_PREFERRED_DRIVER, which
     * refreshes the cached list and then saves the rating.
     */
    private void getPreferred_Driver() {
        getPreferredDrivers = new GetPreferredDrivers(getApplicationContext(), this);
        getPreferredDrivers.execute();

        stopHandler.postDelayed(stopAsyncTaskRunnable, Params.TIMEOUT_SHORT);
    }

    /**
     * Acts as a call back when the async tasks have completed
     *
     * @param result    The result set from the Async Task
     * @param taskType  The task type of the Async Task that has completed
     * @param hasErrors True if there were errors while executing the request, False otherwise
     */
    @Override
    public void handleCallback(Object result, AsyncTaskType taskType, boolean hasErrors) {
        // removeCallbacks drops every pending post of the shared runnable, so with two requests in
        // flight, as after onCreate, the first callback also disarms the timeout for the other.
        stopHandler.removeCallbacks(stopAsyncTaskRunnable);
        popupDialogManager.hideWaitMessage();

        // Any error ends here with the error dialog and stopActivityListener, before the task type
        // is examined.
        if (hasErrors) {
            popupDialogManager.showErrorMessage(DIALOG_TITLE_ERROR, errorStringBuilder.toString(), stopActivityListener);
            return;
        }
        switch (taskType) {
            case GET_DRIVER_DETAILS_FOR_BOOKING:
                if (!hasErrors) {

                    bookingDriver = (BookingDriver) result;
                    driverName.setVisibility(View.VISIBLE);
                    driverName.setText("How was your trip with " + bookingDriver.displayName + "?");
                    // A non-blank imageUrl is loaded by Picasso, with the profile drawable shown
                    // while loading and on failure; otherwise a non-blank base64 image is decoded
                    // to a bitmap, and with neither the avatar keeps its layout image.
                    if (!LibUtilities.stringIsNullOrEmptyOrBlank(bookingDriver.imageUrl)) {//if in case the URL is with us

                        Picasso.with(this).load(bookingDriver.imageUrl).placeholder(R.drawable.profile).error(R.drawable.profile).into(driverAvatar);
                    } else if (!LibUtilities.stringIsNullOrEmptyOrBlank(bookingDriver.imageBase64String)) {
                        Bitmap bmp = BitmapFactory.decodeByteArray(bookingDriver.getImageByteArray(), 0, bookingDriver.getImageByteArray().length);
                        driverAvatar.setImageBitmap(bmp);
                    }
                }
                break;
            case GET_BOOKING_DETAIL:
                if (hasErrors) {
                    popupDialogManager.showErrorMessage(DIALOG_TITLE_ERROR, errorStringBuilder.toString(), null);
                } else {
                    bookingGlobal = (BccBooking) result;
                    CenteredHomeScreen.bookingGlobal = bookingGlobal;


                }
                break;
            case SAVE_RATING:
                popupDialogManager.hideWaitMessage();

                // The rated id is stored before the screen closes.
                sharedPreferencesHelper.setRatedBookingId(rating.bookingID);
                finish();


                break;
            case GET_PREFERRED_DRIVER:
                // results[0] carries the driver list, which replaces CenteredHomeScreen's list;
                // when it is non-empty default_driver is reset to 0, overwriting the index the
                // submit handler matched.
                Object[] results = (Object[]) result;
                if (!hasErrors) {
                    ArrayList<DriverDetails> driverArrayList = (ArrayList<DriverDetails>) results[0];

                    CenteredHomeScreen.driverDetails_list = driverArrayList;
                    if (CenteredHomeScreen.driverDetails_list.size() > 0) {
                        CenteredHomeScreen.default_driver = 0;
                    }
                    BaseDrawerAppCompatActivity.setWhereIsMyCabScreen(false);
                    // The rating is saved only after the list has been refreshed.
                    rateBooking(globalRatings);


                }
                break;

        }


    }


    /**
     * Takes the id from the booking-detail fetch, or the booking id given to this screen while
     * that has not arrived. A driver rating of 0 is sent as 1, and the car rating is always sent
     * as 1.
     */
    private void rateBooking(int driverRating) {
        rating.bookingID = bookingGlobal != null ? bookingGlobal.bookingID : booking;

        rating.driverRating = driverRating;
        if (rating.driverRating == 0) {
            rating.driverRating = 1;
        }
        rating.carRating = 1;

        // Offline, no save starts and the error dialog shows; the screen stays open so submit can
        // be pressed again.
        if (isInternetConnected()) {
            saveRatingTask = new SaveRatingTask(getApplicationContext(), this);
            saveRatingTask.execute(rating);

            stopHandler.postDelayed(stopAsyncTaskRunnable, Params.TIMEOUT_SHORT);
        } else {
            popupDialogManager.showErrorMessage(DIALOG_TITLE_INTERNET_ERROR, ERROR_INTERNET, null);
        }

    }


    /**
     * Leaving the screen, whether for PreferredDriver or another app, disarms the timeout and
     * cancels every task still running, and onResume does not start them again.
     */
    protected void onPause() {
        super.onPause();
        if (stopHandler != null)
            stopHandler.removeCallbacks(stopAsyncTaskRunnable);

        if (getDriverDetailsForBookingTask != null && getDriverDetailsForBookingTask.getStatus().equals(AsyncTask.Status.RUNNING))
            getDriverDetailsForBookingTask.cancel(true);

        if (getBookingDetailTask != null && getBookingDetailTask.getStatus().equals(AsyncTask.Status.RUNNING))
            getBookingDetailTask.cancel(true);
        if (getPreferredDriversByBookingID != null && getPreferredDriversByBookingID.getStatus().equals(AsyncTask.Status.RUNNING))
            getPreferredDriversByBookingID.cancel(true);

        if (getPreferredDrivers != null && getPreferredDrivers.getStatus().equals(AsyncTask.Status.RUNNING))
            getPreferredDrivers.cancel(true);

        if (saveRatingTask != null && saveRatingTask.getStatus().equals(AsyncTask.Status.RUNNING))
            saveRatingTask.cancel(true);
    }

    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Overridden because we need to clear the car type preference in case the activity is killed
     */
    @Override
    public void onBackPressed() {

        sharedPreferencesHelper.clearCarTypePref();
        super.onBackPressed();
    }

    /**
     * Fetches the booking record, answered as GET_BOOKING_DETAIL; offline it shows an error and
     * starts nothing.
     */
    private void getBookingDetail(long bookingID) {

        if (isInternetConnected()) {
            getBookingDetailTask = new GetBookingDetailTask(this, this);
            getBookingDetailTask.execute(bookingID);

            stopHandler.postDelayed(stopAsyncTaskRunnable, Params.TIMEOUT_SHORT);
        } else {
            popupDialogManager.showErrorMessage(DIALOG_TITLE_INTERNET_ERROR, "Unable to retrieve booking details", null);

        }

    }


    /**
     * Starts the driver-details fetch with the wait dialog showing. Offline it does nothing and
     * shows no message; the booking fetch that onCreate calls next reports the missing connection.
     */
    private void getDriverDetailsForBooking() {

        if (isInternetConnected()) {
            getDriverDetailsForBookingTask = new GetDriverDetailsForBookingTask(this, this);
            popupDialogManager.showWaitMessage();
            getDriverDetailsForBookingTask.execute(booking);

            stopHandler.postDelayed(stopAsyncTaskRunnable, Params.TIMEOUT_SHORT);

        }

    }

    private void getBookingDetail(long bookingID, boolean stopActivityOnRefresh) {
        if (isInternetConnected()) {
            getBookingDetailTask = new GetBookingDetailTask(this, this);
            getBookingDetailTask.execute(bookingID);

            stopHandler.postDelayed(stopAsyncTaskRunnable, Params.TIMEOUT_SHORT);
        } else {
            popupDialogManager.showErrorMessage(DIALOG_TITLE_INTERNET_ERROR, "Unable to retrieve booking details", null);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The root of the content view is blurred into mainroot's background.
        final View content = findViewById(android.R.id.content).getRootView();
        // Before the first layout the view has width 0, so the blur waits for layout; once the
        // view has been laid out, a later resume finds a positive width and blurs at once.
        if (content.getWidth() > 0) {
            Bitmap image = BitmapUtil.blur(content);
            mainroot.setBackground(new BitmapDrawable(getResources(), image));
        } else {
            final Activity activity = this;
            content.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // The listener removes itself before blurring, so each registration
                            // blurs once instead of on every later layout pass.
                            content.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            Bitmap image = BitmapUtil.blur(content);
                            mainroot.setBackground(new BitmapDrawable(activity.getResources(), image));
                        }
                    });
        }
    }

}
