/*
 * Asks the passenger, after a booking, whether to keep its driver as a preferred driver, and saves
 * the trip rating whichever way they answer. onCreate reads the booking id and the rating from the
 * intent extras. It then starts two tasks, one for the driver's name and photo and one for the
 * booking detail. Every task result arrives in handleCallback, switched on AsyncTaskType. Yes
 * fetches the preferred-driver list and adds this booking's driver, and rates the booking only
 * once the add reply arrives; No rates at once. A successful SAVE_RATING stores the rated booking
 * id and closes the screen, while every started task arms the same timeout runnable.
 */
package com.landavo.base.v5.chastel.saveDrivers;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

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

public class PreferredDriver extends CabsAppCompatActivity implements AsyncTaskCallback {


    @BindView(R.id.main_driver_preferred_linear)
    LinearLayout mainroot;
    Bitmap backgroundBitmap;
    @BindView(R.id.popup_preferred_driver_button_no)
    Button no;
    @BindView(R.id.popup_preferred_driver_button_yes)
    Button yes;
    @BindView(R.id.imageView_preferred_driver_image)
    ImageView imageView_preferred_driver_image;
    @BindView(R.id.driver_preferred_message_textView)
    TextView driver_preferred_message_textView;
    @BindView(R.id.driver_preferred_name)
    TextView driver_preferred_name;
    @BindView(R.id.popup_preferred_driver_rating_bar)
    RatingBar ratingBar;

    BookingDriver bookingDriver;
    private GetDriverDetailsForBookingTask getDriverDetailsForBookingTask;
    private GetPreferredDrivers getPreferredDrivers;
    private GetPreferredDriversByBookingID getPreferredDriversByBookingID;
    private GetBookingDetailTask getBookingDetailTask;
    private PopupDialogManager popupDialogManager = new PopupDialogManager(this);
    private SaveRatingTask saveRatingTask;
    /**
     * The rating arrives in the extras as text. Float.valueOf reads it in onCreate and
     * Integer.parseInt reads it again when rating, so it must hold a whole number such as "4".
     */
    String ratings = "";
    /**
     * A single reused request object: rateBooking overwrites its fields on each call, and
     * SAVE_RATING reads bookingID back from it.
     */
    private BookingRating rating = new BookingRating();
    /**
     * Set only by a successful GET_BOOKING_DETAIL, and null until then.
     */
    private BccBooking bookingGlobal;
    Button ok;
    /**
     * Booking id taken from the BOOKING_CHASTEL_SUMMARY extra; it keeps the default 0 when that
     * extra is absent.
     */
    private long booking;
    /**
     * Created with the activity on the main thread, so the timeout runnable runs there.
     */
    private Handler stopHandler = new Handler();
    /**
     * The timeout shared by every request. It hides the wait dialog and cancels each task that is
     * still RUNNING, leaving finished or never-started tasks alone.
     */
    private Runnable stopAsyncTaskRunnable = new Runnable() {

        @Override
        public void run() {
            popupDialogManager.hideWaitMessage();
            if (getPreferredDriversByBookingID != null && getPreferredDriversByBookingID.getStatus().equals(AsyncTask.Status.RUNNING)) {
                getPreferredDriversByBookingID.cancel(true);
            }

            if (getDriverDetailsForBookingTask != null && getDriverDetailsForBookingTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                getDriverDetailsForBookingTask.cancel(true);
            }

            if (saveRatingTask != null && saveRatingTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                saveRatingTask.cancel(true);
            }

            if (getBookingDetailTask != null && getBookingDetailTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                getBookingDetailTask.cancel(true);
            }

            if (saveRatingTask != null && saveRatingTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                saveRatingTask.cancel(true);
            }


            if (getPreferredDrivers != null && getPreferredDrivers.getStatus().equals(AsyncTask.Status.RUNNING)) {
                getPreferredDrivers.cancel(true);
            }
        }
    };

    /**
     * Cancels, with interruption allowed, each task still running when the screen leaves the
     * foreground; pending timeout posts stay in the handler.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (getPreferredDriversByBookingID != null && getPreferredDriversByBookingID.getStatus().equals(AsyncTask.Status.RUNNING)) {
            getPreferredDriversByBookingID.cancel(true);
        }

        if (getDriverDetailsForBookingTask != null && getDriverDetailsForBookingTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            getDriverDetailsForBookingTask.cancel(true);
        }
        if (saveRatingTask != null && saveRatingTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            saveRatingTask.cancel(true);
        }

        if (getBookingDetailTask != null && getBookingDetailTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            getBookingDetailTask.cancel(true);
        }

        if (saveRatingTask != null && saveRatingTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            saveRatingTask.cancel(true);
        }

        if (getPreferredDrivers != null && getPreferredDrivers.getStatus().equals(AsyncTask.Status.RUNNING)) {
            getPreferredDrivers.cancel(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preferred_drivers);
        ButterKnife.bind(this);

        // The extras can be null when the intent carries none, so both blocks below check for null
        // first.
        Bundle bundle = getIntent().getExtras();

        if (null != bundle && bundle.containsKey(BundleKey.BOOKING_CHASTEL_SUMMARY.key)) {

            booking = bundle.getLong(BundleKey.BOOKING_CHASTEL_SUMMARY.key);
            // Both requests start back to back; each one shows the wait dialog and posts its own
            // timeout.
            getDriverDetailsForBooking();
            getBookingDetail(booking);
        }

        if (null != bundle &&  bundle.containsKey("ratings") ) {
            ratings = bundle.getString("ratings");
           // Float.valueOf throws on text that is not numeric, so the ratings extra must be
           // numeric.
           ratingBar.setRating(Float.valueOf(ratings));

        }

    }

    /**
     * Without a connection only an error is shown and bookingGlobal stays null, so rateBooking
     * falls back to booking.
     */
    private void getBookingDetail(long bookingId) {
        if (isInternetConnected()) {

            popupDialogManager.showWaitMessage();

            getBookingDetailTask = new GetBookingDetailTask(this, this);
            getBookingDetailTask.execute(bookingId);

            stopHandler.postDelayed(stopAsyncTaskRunnable, Params.TIMEOUT_SHORT);
        } else {
            popupDialogManager.showErrorMessage(DIALOG_TITLE_INTERNET_ERROR, "Unable to retrieve booking details", null);
        }
    }
    /**
     * Wraps the booking id and an add_driver flag of "true" with the Inject_Booking_status helpers
     * as the request arguments.
     */
    private void getPreferred_Driver_BY_Booking_ID(final String booking_ID) {

        popupDialogManager.showWaitMessage();
        getPreferredDriversByBookingID = new GetPreferredDriversByBookingID(getApplicationContext(), this);
        getPreferredDriversByBookingID.execute(Inject_Booking_status.booking_id(booking_ID),
                Inject_Booking_status.add_driver("true"));
        stopHandler.postDelayed(stopAsyncTaskRunnable, Params.TIMEOUT_SHORT);

    }

    /**
     * Starts two requests back to back: the full preferred-driver list and the add-by-booking
     * request. The default-driver flag is set before either answers. Rating happens only in the
     * GET_PREFERRED_DRIVER_BY_BOOKING_ID callback, so an error there leaves the booking unrated.
     */
    @OnClick(R.id.popup_preferred_driver_button_yes)
    public void yesClicked() {
        popupDialogManager.showWaitMessage();
        getPreferred_Driver();
        sharedPreferencesHelper.setDefaultDriver(true);

        getPreferred_Driver_BY_Booking_ID(String.valueOf(booking));
    }

    @OnClick(R.id.popup_preferred_driver_button_no )
    public void noClicked() {
        rateBooking(Integer.parseInt(ratings));
    }

    /**
     * Takes the id from GET_BOOKING_DETAIL, or the booking id given to this screen while that has
     * not arrived. When its id is 0, the id from CenteredHomeScreen.bookingGlobal is used instead.
     */
    private void rateBooking(final int rating_value) {
        popupDialogManager.showWaitMessage();
        if (bookingGlobal == null) {
            rating.bookingID = booking;
        } else if (bookingGlobal.bookingID != 0) {
            rating.bookingID = bookingGlobal.bookingID;
        } else {
            rating.bookingID = CenteredHomeScreen.bookingGlobal.bookingID;
        }
        rating.driverRating = rating_value;
        // A rating of 0 is raised to 1, so a ratings extra of "0" is saved as driverRating 1.
        // carRating is always sent as 1.
        if (rating.driverRating == 0) {
            rating.driverRating = 1;
        }
        rating.carRating = 1;
        // check for network connection
        if (isInternetConnected()) {

            saveRatingTask = new SaveRatingTask(getApplicationContext(), PreferredDriver.this);
            saveRatingTask.execute(new BookingRating[]{rating});

            stopHandler.postDelayed(stopAsyncTaskRunnable, Params.TIMEOUT_SHORT);
        } else {
            popupDialogManager.showErrorMessage(DIALOG_TITLE_INTERNET_ERROR, ERROR_INTERNET, null);
        }
    }

    @Override
    public void handleCallback(Object result, AsyncTaskType taskType, boolean hasError) {
        super.handleCallback(result, taskType, hasError);

        // removeCallbacks drops every pending post of the shared runnable, so one task finishing
        // also clears the timeouts of tasks still running.
        stopHandler.removeCallbacks(stopAsyncTaskRunnable);
        popupDialogManager.hideWaitMessage();

        switch (taskType) {
            // On error nothing on screen changes.
            case GET_DRIVER_DETAILS_FOR_BOOKING:
                popupDialogManager.hideWaitMessage();
                if (hasError) {
                    break;
                }

                bookingDriver = (BookingDriver) result;
                driver_preferred_name.setVisibility(View.VISIBLE);
                driver_preferred_name.setText("Add " + bookingDriver.displayName + " as your Preferred Driver?");
                driver_preferred_message_textView.setText("If yes, you'll have the option to request " + bookingDriver.displayName + " for advanced bookings.");

                // A URL is preferred. The Base64 image is decoded only when there is no URL, and
                // when neither is present the image view is left as it is.
                if (!LibUtilities.stringIsNullOrEmptyOrBlank(bookingDriver.imageUrl)) {
                    Picasso.with(PreferredDriver.this)
                            .load(bookingDriver.imageUrl)
                            .placeholder(R.drawable.profile)
                            .error(R.drawable.profile)

                            .into(imageView_preferred_driver_image);
                } else if (!LibUtilities.stringIsNullOrEmptyOrBlank(bookingDriver.imageBase64String)) {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bookingDriver.getImageByteArray(), 0, bookingDriver.getImageByteArray().length);
                    imageView_preferred_driver_image.setImageBitmap(bitmap);
                }

                break;

            case GET_BOOKING_DETAIL:

                popupDialogManager.hideWaitMessage();

                if (hasError) {
                    popupDialogManager.showErrorMessage(DIALOG_TITLE_ERROR, errorStringBuilder.toString(), null);

                } else {


                    bookingGlobal = (BccBooking) result;

                }

                break;

            case SAVE_RATING:

                popupDialogManager.hideWaitMessage();

                // Runs before the error check, so it applies on failure as well.
                BaseDrawerAppCompatActivity.setWhereIsMyCabScreen(false);
                if (hasError) {
                    popupDialogManager.showErrorMessage(DIALOG_TITLE_ERROR, errorStringBuilder.toString(), stopActivityListener);
                    break;
                }
                // The recorded id is whichever one rateBooking chose: bookingGlobal's,
                // CenteredHomeScreen's, or the one from the extras.
                sharedPreferencesHelper.setRatedBookingId(rating.bookingID);
                sharedPreferencesHelper.setDefaultDriver(true);
                finish();
                break;

            case GET_PREFERRED_DRIVER: {
                popupDialogManager.hideWaitMessage();
                // The cast runs before the error check; a null result still casts, and the break
                // means it is never read.
                Object[] results = (Object[]) result;
                if (hasError) {
                    break;
                }
                ArrayList<DriverDetails> drivers = (ArrayList<DriverDetails>) results[0];
                Log.d("GET_PREFERRED_DRIVER", results[0].toString());
                // Replaces the home screen's shared list reference. default_driver becomes index 0
                // only when the new list is not empty; otherwise it keeps its earlier value.
                CenteredHomeScreen.driverDetails_list = drivers;
                if(CenteredHomeScreen.driverDetails_list.size() > 0) {
                    CenteredHomeScreen.default_driver = 0;
                }

                break;
            }

            case GET_PREFERRED_DRIVER_BY_BOOKING_ID: {
                popupDialogManager.hideWaitMessage();
                Object[] results = (Object[]) result;
                if (hasError) {
                    break;
                }
                Log.d("GET_PRE_DRIVER_BID", results[2].toString());
                // Here the driver list sits at index 2 of the result array, whereas
                // GET_PREFERRED_DRIVER finds it at index 0.
                ArrayList<DriverDetails> drivers = (ArrayList<DriverDetails>) results[2];
                if(drivers.size() > 0) {
                    // clear empties the previous list object in place, so any other holder of that
                    // same reference sees it empty. When the new list is empty the old one is left
                    // intact, but the field is reassigned either way.
                    CenteredHomeScreen.driverDetails_list.clear();
                }
                CenteredHomeScreen.driverDetails_list = drivers;
                BaseDrawerAppCompatActivity.setWhereIsMyCabScreen(false);
                // Rating only follows a successful add reply, and its SAVE_RATING success then
                // finishes the screen.
                rateBooking(Integer.parseInt(ratings));
                break;
            }
        }
    }

    /**
     * Without a connection no request is made, and the driver's name and photo are not filled in.
     */
    private void getDriverDetailsForBooking() {
        if (isInternetConnected()) {
            getDriverDetailsForBookingTask = new GetDriverDetailsForBookingTask(this, this);
            popupDialogManager.showWaitMessage();
            getDriverDetailsForBookingTask.execute(booking);
            stopHandler.postDelayed(stopAsyncTaskRunnable, Params.TIMEOUT_SHORT);
        }

    }

    private void getPreferred_Driver() {
        getPreferredDrivers = new GetPreferredDrivers(getApplicationContext(), this);
        // Fetches the whole preferred-driver list with an empty argument array.
        getPreferredDrivers.execute(new String[]{});
        stopHandler.postDelayed(stopAsyncTaskRunnable, Params.TIMEOUT_SHORT);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // The blur source is the window's root view, so whatever is currently drawn becomes
        // mainroot's blurred background.
        final View content = findViewById(android.R.id.content).getRootView();
        // Blurring needs a laid-out root. Until its width is known, the blur waits for the first
        // global layout pass.
        if (content.getWidth() > 0) {
             Bitmap bitmap = BitmapUtil.blur(content);


            mainroot.setBackground(new BitmapDrawable(getResources(), bitmap));
        } else {
            final Activity activity = this;
            content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself first, so the blur runs on the first layout pass
                    // only and not on every later one.
                    content.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                     Bitmap bitmap = BitmapUtil.blur(content);
                    mainroot.setBackground(new BitmapDrawable(activity.getResources(), bitmap));


                }
            });
        }

    }
}
