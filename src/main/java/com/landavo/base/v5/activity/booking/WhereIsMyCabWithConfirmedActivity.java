/*
 * Shows a booking after it is placed and follows it until it ends. It loads the booking detail,
 * polls its status, and re-lays out the screen for each dispatch status. Once a car has accepted
 * or picked up, it polls that vehicle's positions and animates a car marker on a Google map.
 * Positions flow from vehicleLocationQueue through generateAnimationPoints into
 * animationPointQueue, which animateMarker consumes; long jumps are replaced by a road route. It
 * also handles payment card changes (including Google Pay and Braintree device data), driver
 * notes, cancellation with a watchdog retry, and a preferred-driver status polled from a
 * background thread. Every task reports to handleCallback, and each start posts
 * stopAsyncTaskRunnable as a timeout; onResume starts the polling and onPause stops handlers and
 * tasks.
 */
package com.landavo.base.v5.activity.booking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.landavo.api.global.CarType;
import com.landavo.api.global.CardType;
import com.landavo.api.global.Condition;
import com.landavo.api.global.DispatchStatus;
import com.landavo.api.global.LibUtilities;
import com.landavo.api.global.TimeMode;
import com.landavo.api.newmodels.booking.DriverDetail;
import com.landavo.api.newmodels.getaddress.BccAddress;
import com.landavo.api.newmodels.getaddress.GeoPoint;
import com.landavo.api.newmodels.passenger.DriverDetails;
import com.landavo.api.newmodels.passenger.PreferredDriverStatus;
import com.landavo.api.response.BookingDriver;
import com.landavo.api.response.BookingStatusResponse;
import com.landavo.api.ro.AppFeature;
import com.landavo.api.ro.BccBooking;
import com.landavo.api.ro.BccLocation;
import com.landavo.api.ro.CardToDisplay;
import com.landavo.api.ro.gpay.AndroidPayCard;
import com.landavo.api.ro.gpay.GPayBrainTreeResponseModel;
import com.landavo.api.ro.gpay.MPSNonceResponse;
import com.landavo.base.v5.R;
import com.landavo.base.v5.StatusBarRemover;
import com.landavo.base.v5.activity.booking.homescreen.CenteredHomeScreen;
import com.landavo.base.v5.activity.booking.homescreen.CustomMapFragment;
import com.landavo.base.v5.activity.booking.homescreen.DriverNotesActivity;
import com.landavo.base.v5.activity.booking.homescreen.IconUtils;
import com.landavo.base.v5.activity.booking.homescreen.MapTouchListener;
import com.landavo.base.v5.activity.core.BaseDrawerAppCompatActivity;
import com.landavo.base.v5.activity.core.CabsApplication;
import com.landavo.base.v5.activity.illustration.IllustrationActivity;
import com.landavo.base.v5.activity.illustration.IllustrationCategory;
import com.landavo.base.v5.activity.payment.cardlist.PaymentCardListActivity;
import com.landavo.base.v5.analytics.AppEventLogger;
import com.landavo.base.v5.asyctask.AssignBookingToCarTask;
import com.landavo.base.v5.asyctask.AsyncTaskCallback;
import com.landavo.base.v5.asyctask.GetAppFeaturesBySuburbTask;
import com.landavo.base.v5.asyctask.GetBookingDetailTask;
import com.landavo.base.v5.asyctask.GetBookingStatusTask;
import com.landavo.base.v5.asyctask.GetCardsTask;
import com.landavo.base.v5.asyctask.GetDriverDetailsForBookingTask;
import com.landavo.base.v5.asyctask.GetGoogleRouteTask;
import com.landavo.base.v5.asyctask.GetGoogleRouteWithVehicleIDTask;
import com.landavo.base.v5.asyctask.GetKountClientTokenTask;
import com.landavo.base.v5.asyctask.GetPaxConnectPhoneTask;
import com.landavo.base.v5.asyctask.GetVehicleDetailsTask;
import com.landavo.base.v5.asyctask.GetVehicleGeoPointsTask;
import com.landavo.base.v5.asyctask.ReverseGeocodeLookupTask;
import com.landavo.base.v5.asyctask.UpdatePaymentCardTask;
import com.landavo.base.v5.asyctask.WrongPickupTask;
import com.landavo.base.v5.asyctask.booking.SaveNotesTask;
import com.landavo.base.v5.asyctask.passenger.GetPreferredDriverStatus;
import com.landavo.base.v5.chastel.utility.Inject_Get_Preferred_Driver_Status;
import com.landavo.base.v5.global.AsyncTaskType;
import com.landavo.base.v5.global.BuildFlavor;
import com.landavo.base.v5.global.BundleKey;
import com.landavo.base.v5.global.LogUtil;
import com.landavo.base.v5.global.Params;
import com.landavo.base.v5.global.PushMessageType;
import com.landavo.base.v5.global.RequestCodes;
import com.landavo.base.v5.global.RouteWithVehicleID;
import com.landavo.base.v5.global.Utilities;
import com.landavo.base.v5.lib.map.AnimationPoint;
import com.landavo.base.v5.lib.map.MapUtil;
import com.landavo.base.v5.lib.map.Route;
import com.landavo.base.v5.lib.map.RouteProvider;
import com.landavo.base.v5.lib.markeranimation.LatLngInterpolator;
import com.landavo.base.v5.lib.markeranimation.MarkerAnimation;
import com.landavo.base.v5.util.CustomPopup;
import com.landavo.base.v5.util.Injection;
import com.landavo.base.v5.view.InactiveImageView;
import com.landavo.base.v5.view.TouchControlView;
import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.DataCollector;
import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.braintreepayments.api.interfaces.BraintreeResponseListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.PaymentData;
import com.google.gson.Gson;
import com.skyfishjy.library.RippleBackground;
import com.squareup.picasso.Picasso;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.parceler.Parcels;

/**
 * Implements OnMapReadyCallback so onMapReady receives the map that setUpMapIfNeeded requests, and
 * AsyncTaskCallback so every task started here reports through handleCallback (keyed by
 * AsyncTaskType) and setErrorMsg.
 */
public class WhereIsMyCabWithConfirmedActivity extends BaseDrawerAppCompatActivity implements OnMapReadyCallback,

        AsyncTaskCallback {


    /**
     * Bound by ButterKnife in onCreate. It is revealed together with the driver panel in
     * showDriverPanel, and processBooking switches its text to the pick-up title once the
     * passenger is picked up.
     */
    @BindView(R.id.n_my_booking_details_cab_title)
    TextView bookingDetailsCabTitle;


    /**
     * Shared by all instances and used only by tasks started with executeOnExecutor: the client
     * token fetch and the payment card update. A ThreadPoolExecutor grows past the 60 core threads
     * only once the 80-slot queue is full, and idle threads above the core count end after 180
     * seconds.
     */
    static int corePoolSize = 60;
    static int maximumPoolSize = 80;
    static int keepAliveTime = 180;
    static BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>(maximumPoolSize);
    static Executor threadPoolExecutor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime, TimeUnit.SECONDS, workQueue);
    /**
     * Poll delay for active statuses, from dispatching through picked up. NOT_DISPATCHED uses the
     * 60-second value below, because dispatch is further away.
     */
    private final int UPDATE_BOOKING_STATUS_INTERVAL = 3000; //3 second
    private final int UPDATE_BOOKING_STATUS_INTERVAL_LONG = 60000; //60 second
    /**
     * Bounds used by handleCallback to clamp the server's suggested delay before the next vehicle
     * position poll.
     */
    private final int TRACK_VEHICLE_MIN_INTERVAL = 1000; // 1 second
    private final int TRACK_VEHICLE_MAX_INTERVAL = 12000; // 12 second
    /**
     * Delay after which generateAnimationPoints runs again once it has drained
     * vehicleLocationQueue without asking for a road route.
     */
    private final int GENERATE_ANIMATION_POINTS_INTERVAL = 3000; // 3 second
    /**
     * Wait used by animateMarker when animationPointQueue is empty, before it checks the queue
     * again.
     */
    private final int ANIMATE_MARKER_DEFAULT_INTERVAL = 1000; // 1 second
    /**
     * Passed as the card id to updateSelectedCard to switch the booking to cash. It is used on
     * every path that falls back from a failed or cancelled card choice.
     */
    private final String SELECTED_CASH_EFTPOS = "Cash";

    /**
     * Boxed so that null means not checked yet: onResume calls checkPaymentAvailability only while
     * it is null. The GET_APP_FEATURE callback sets it to true. Being static, the value is kept
     * across instances of this screen.
     */
    private static Boolean paymentAvailableObject;

    /**
     * Static flag read and written only through the accessors below.
     */
    private static boolean isSchemeEnabled;
    AppEventLogger eventLogger;
    TextView activity_whereismycab_driver_confirmation;
    /**
     * Created lazily by setupNotificationTimer. Null means the reassurance messages were never
     * scheduled, which cancelNotificationTimer checks before touching the panel.
     */
    Handler notificationHandler;
    /**
     * Created once by setupSATSSNotificationTimer. Because the message is posted only while this
     * handler is null, it appears at most once per activity instance.
     */
    Handler satssNotificationHandler;
    /**
     * First reassurance message, posted 40 s after setupNotificationTimer. It slides the panel up
     * first and changes the text only in the end callback, so the new text never shows on a
     * half-hidden panel. It then slides the panel down and schedules notificationMsgDismiss 10 s
     * later.
     */
    final Runnable notificationMsg1 = new Runnable() {
        @Override
        public void run() {
            slideUp(nMyBookingDetailsNotiPanel, new Runnable() {
                @Override
                public void run() {
                    nMyBookingDetailsNotiText.setText("Thank you for choosing ExampleCabs\nPlease bear with us while we find you a Driver. We're working on it.");
                    slideDown(nMyBookingDetailsNotiPanel, () -> notificationHandler.postDelayed(notificationMsgDismiss, 10 * 1000));
                }
            });

        }
    };

    /**
     * Carries updateStatusRunnable. Each status response schedules the next poll through
     * processBooking, and error and timeout paths repost it, so the polling is one post at a time
     * rather than a fixed timer.
     */
    private Handler updateStatusHandler = new Handler();



    /**
     * True while the scroll view fills the screen (swipeDown) and false after swipeUp. The details
     * button and viewClicked read it to choose the next layout.
     */
    boolean isExpanded = false;
    boolean isAnimating = false;
    /**
     * Carries the timeout runnable for the tasks.
     */
    private Handler stopHandler = new Handler();
    private Handler updateVehicleGeoPointsHandler = new Handler();
    private Handler generateAnimationPointsHandler = new Handler();
    private Handler animationHandler = new Handler();
    /**
     * Pickup position taken from booking.pickupGeoPoint in processBooking. The first geo point
     * callback includes it with the car position to frame both on the map.
     */
    private LatLng puLatLng;



    /**
     * Makes one status request per post and does not repost itself; the next post comes from
     * processBooking, the push receiver, an error or the timeout. It skips the request while the
     * booking id is not yet a positive value.
     */
    private Runnable updateStatusRunnable = new Runnable() {
        @Override
        public void run() {
            if (booking != null && booking.bookingID > 0) {
                getBookingStatus(booking.bookingID);
            }
        }
    };
    /**
     * One request per post. The GET_VEHICLE_GEO_POINTS callback reposts it after the delay that
     * the server asks for.
     */
    private Runnable updateVehicleGeoPointsRunnable = new Runnable() {
        @Override
        public void run() {
            getVehicleGeoPoints();
        }
    };
    /**
     * Wrapper that lets generateAnimationPoints be posted; generateAnimationPoints reposts it when
     * it finishes a pass.
     */
    private Runnable getAnimationPointsRunnable = new Runnable() {
        @Override
        public void run() {
            generateAnimationPoints();
        }
    };
    // Cancels tasks that are still running after the timeout and retries the ones that poll
    private Runnable stopAsyncTaskRunnable = new Runnable() {
        @Override
        public void run() {
            // Every task start posts this runnable with a timeout, and handleCallback removes it
            // as its first step. Handler.removeCallbacks drops every pending post of the runnable,
            // so a callback from any task also clears the timeouts posted by others.
            if (getBookingDetailTask != null && getBookingDetailTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                getBookingDetailTask.cancel(true);
            }
            if (getBookingStatusTask != null && getBookingStatusTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                getBookingStatusTask.cancel(true);
                // A timed-out status poll is cancelled and tried again in 3 s, so the status
                // polling chain keeps going even when a response is lost.
                updateStatusHandler.postDelayed(updateStatusRunnable, UPDATE_BOOKING_STATUS_INTERVAL);
            }
            if (getPaxConnectPhoneTask != null && getPaxConnectPhoneTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                getPaxConnectPhoneTask.cancel(true);
            }
            if (wrongPickupTask != null && wrongPickupTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                wrongPickupTask.cancel(true);
            }
            if (getVehicleDetailsTask != null && getVehicleDetailsTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                getVehicleDetailsTask.cancel(true);
                // Restarts tracking from the vehicle details call, which leads on to the position
                // polling and point generation in its callback.
                startTrackingVehicle();
            }
            if (getVehicleGeoPointsTask != null && getVehicleGeoPointsTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                getVehicleGeoPointsTask.cancel(true);
                // The position poll is retried at once instead of after the usual server-driven
                // delay.
                getVehicleGeoPoints();
            }
            if (getKountClientTokenTask != null && getKountClientTokenTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                getKountClientTokenTask.cancel(true);
                // A timed-out token fetch or card update reloads the booking detail, so the
                // payment shown again matches what the server holds.
                getBookingDetail(booking.bookingID, true);
            }
            if (updatePaymentCardTask != null && updatePaymentCardTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                updatePaymentCardTask.cancel(true);
                getBookingDetail(booking.bookingID, true);
            }
            if (getGoogleRouteTask != null && getGoogleRouteTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                getGoogleRouteTask.cancel(true);
            }
            if (getGoogleRouteWithVehicleIDTask != null && getGoogleRouteWithVehicleIDTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                getGoogleRouteWithVehicleIDTask.cancel(true);
                // generateAnimationPoints returns without rescheduling itself when it asks for a
                // road route. Calling it here restarts the point processing that would otherwise
                // wait for the cancelled route callback.
                generateAnimationPoints();
            }
            if (getCardsTask != null && getCardsTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                getCardsTask.cancel(true);
            }
            // These three are checked against FINISHED rather than RUNNING, so a task that is
            // still PENDING is cancelled too.
            if (reverseGeocodeLookupTask != null && !reverseGeocodeLookupTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
                reverseGeocodeLookupTask.cancel(true);
            }
            if (getAppFeaturesBySuburbTask != null && !getAppFeaturesBySuburbTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
                getAppFeaturesBySuburbTask.cancel(true);
            }
            if (getPreferredDriverStatus != null && !getPreferredDriverStatus.getStatus().equals(AsyncTask.Status.FINISHED)) {
                getPreferredDriverStatus.cancel(true);
            }
            if (getDriverDetailsForBookingTask != null && getDriverDetailsForBookingTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                getDriverDetailsForBookingTask.cancel(true);
            }
        }
    };

    private RelativeLayout loadingIndicatorPanel;
    private RelativeLayout nMyBookingDetailsScreen;
    private RelativeLayout nMyBookingDetailsPanel;
    private LinearLayout nMyBookingDetailsInfo;
    private LinearLayout nMyBookingDriverInfoPanel;
    private LinearLayout nMyBookingInfoPanel;
    private RelativeLayout nMyBookingInfoPanel_main;
    /**
     * Slid in and out by slideUp and slideDown. Its layout params must be
     * RelativeLayout.LayoutParams, because both methods cast to that type to move its top margin.
     */
    private RelativeLayout nMyBookingDetailsNotiPanel;
    private ImageView nMyBookingDetailsCarTypeImage;
    private ImageView nMyBookingDetailsArrow;
    private InactiveImageView nMyBookingDetailsPaymentImage;
    private TextView nMyBookingDetailsNumber;
    private TextView nMyBookingDetailsAddress;
    private TextView nMyBookingDetailsDropOffAddress;
    private TextView nMyBookingDetailsTime;
    private TextView nMyBookingDetailsNow;
    private TextView nMyBookingDetailsCarSeats;
    private TextView nMyBookingDetailsCarTypeName;
    private TextView nMyBookingDetailsThankYou;
    private TextView nMyBookingDetailsTitle;
    private TextView nMyBookingDetailsWeSend;
    private TextView nMyBookingDetailsNotiText;
    private ProgressBar nMyBookingDetailsProgressBar;
    private ScrollView nMyBookingDetailsScrollView;
    private View nMyBookingDetailsMapOverlay;
    private RelativeLayout nMyBookingDetailsMarkerPanel;
    private RippleBackground nMyBookingDetailsSoundWave;
    private InactiveImageView rivDriverAvatar;
    private RelativeLayout ivDriverPanelInfoCallDriver;
    private TextView tvDriverPanelInfoDriverName;
    private TextView tvDriverPanelInfoCarNumber;
    private TextView tvEnRouteEstimatedTime;
    /**
     * Set from the PAX_CONNECT_PHONE callback and passed to callDriver when the call icon is in
     * call-driver mode.
     */
    private String driverPhoneNumber;
    /**
     * Set to false just before a cancel request. In the CANCEL_BOOKING callback it selects which
     * analytics event records the result.
     */
    private boolean isFromLiveTracking;
    /**
     * Starts as an empty placeholder holding only the id. The GET_BOOKING_DETAIL callback replaces
     * it, and GET_BOOKING_STATUS overwrites its status, car number, vehicle position and timing
     * fields in place.
     */
    private BccBooking booking;
    /**
     * Camera target saved in onStop and onPause. The next booking detail callback clears it and,
     * while it is set, skips resetting the map padding.
     */
    private LatLng previousPosition;
    private GoogleMap gMap;
    private CustomMapFragment mapFragment;
    /**
     * vehicleLocationQueue holds raw positions from the vehicle polls. generateAnimationPoints
     * turns them into timed AnimationPoint entries in animationPointQueue, and the loop in
     * animateMarker consumes those.
     */
    private Queue<GeoPoint> vehicleLocationQueue;
    private Queue<AnimationPoint> animationPointQueue;
    /**
     * Car number, dispatch system id and pickup coordinates used by the tracking calls.
     * processBooking sets them, onPause and onStop null them, and the tracking methods do nothing
     * while the car number is blank.
     */
    private String currCarNumber;
    private String dispatchSystemId;
    private String latitude;
    private String longitude;
    /**
     * Zoom used by recenter when it centres on the car.
     */
    private float zoomLevel = 16;
    /**
     * Most recent vehicle point already turned into animation. Each new point is compared with it
     * to drop older timestamps and repeated positions, and the time gap to it sets the animation
     * duration.
     */
    private GeoPoint lastGeoPoint = new GeoPoint();
    /**
     * Last clamped poll delay. A failed position poll is retried after this delay, which is 30 s
     * until the first successful response sets it.
     */
    private int currentGeoPointsCallInMs = 30000; // 30 second
    private GetGoogleRouteTask getGoogleRouteTask;
    private GetGoogleRouteWithVehicleIDTask getGoogleRouteWithVehicleIDTask;
    private GetVehicleDetailsTask getVehicleDetailsTask;
    private GetBookingDetailTask getBookingDetailTask;
    private GetBookingStatusTask getBookingStatusTask;
    private GetPaxConnectPhoneTask getPaxConnectPhoneTask;
    private WrongPickupTask wrongPickupTask;
    private GetVehicleGeoPointsTask getVehicleGeoPointsTask;
    private GetCardsTask getCardsTask;
    private GetDriverDetailsForBookingTask getDriverDetailsForBookingTask;
    private ReverseGeocodeLookupTask reverseGeocodeLookupTask;
    private RelativeLayout rlTopNotificationWindow;
    private LinearLayout llayoutEnRoute;
    CardToDisplay currentCardToDisplay; // This is the card for display only
    /**
     * Set to 1 when an ACCEPTED status is processed and reset to 0 on DISPATCHING. Its value is
     * logged with the job recall event.
     */
    private int bookingStatusReverse = 0;
    /**
     * Car number stored at each ACCEPTED or PICKED_UP update. The dispatching group resets the
     * animation flag when the current car differs from it.
     */
    private String prevAcceptedCarNumber = "";
    /**
     * Car number seen at the last DISPATCHING status. Seeing the same car dispatching again logs a
     * job recall event.
     */
    private String acceptedCarNumber;
    /**
     * Filled by setErrorMsg and read by the error paths of GET_BOOKING_STATUS and
     * GET_KOUNT_CLIENT_TOKEN. It is null only if the activity started without extras.
     */
    private StringBuilder errorStringBuilder;
    private GetKountClientTokenTask getKountClientTokenTask;
    private UpdatePaymentCardTask updatePaymentCardTask;
    /**
     * Guards the one-time start of tracking in the ACCEPTED and PICKED_UP branches. onPause and
     * onStop reset it, so tracking starts again after the screen comes back.
     */
    private boolean carAnimationStarted = false;
    /**
     * Card chosen for the booking. Null stands for cash, and updateCard compares its id with
     * booking.paymentCardId to decide whether to reload the card.
     */
    private CardToDisplay selectedCard = null;
    /**
     * Set when a card selection result arrives; onCreate reads it and resets it before deciding
     * whether to load the booking detail.
     */
    private boolean selectingCard = false;
    private GetPreferredDriverStatus getPreferredDriverStatus;
    private SaveNotesTask saveNotesTask;
    BookingDriver bookingDriver;
    private GetAppFeaturesBySuburbTask getAppFeaturesBySuburbTask;
    /**
     * First pickup location of the booking. finish returns it to the caller, and
     * checkPaymentAvailability reads its suburb id.
     */
    BccLocation pickupLocation;
    /**
     * Shown 3 s after setup for pickups in state SA. It slides the panel down straight away
     * without a slide up first, then dismisses it after 10 s.
     */
    final Runnable satssNotificationMsg = new Runnable() {
        @Override
        public void run() {
            nMyBookingDetailsNotiText.setText("If you use SATSS dockets...\nOr prefer taxis only, please cancel this request and choose a taxi option.");
            slideDown(nMyBookingDetailsNotiPanel, new Runnable() {
                @Override
                public void run() {
                    satssNotificationHandler.postDelayed(notificationMsgDismiss, 10 * 1000);
                }
            });
        }
    };
    /**
     * Hides the notification panel; posted 10 s after each message is shown.
     */
    final Runnable notificationMsgDismiss = new Runnable() {
        @Override
        public void run() {
            slideUp(nMyBookingDetailsNotiPanel, null);
        }
    };
    /**
     * Second reassurance message, posted 120 s after setupNotificationTimer; it follows the same
     * hide, swap text, show and dismiss order as the first.
     */
    final Runnable notificationMsg2 = new Runnable() {
        @Override
        public void run() {
            slideUp(nMyBookingDetailsNotiPanel, new Runnable() {
                @Override
                public void run() {
                    nMyBookingDetailsNotiText.setText("Thank for waiting\nDrivers are busy! We're still working on finding you a suitable taxi.");
                    slideDown(nMyBookingDetailsNotiPanel, () -> notificationHandler.postDelayed(notificationMsgDismiss, 10 * 1000));
                }
            });

        }
    };
    /**
     * Third reassurance message, posted 300 s after setupNotificationTimer.
     */
    final Runnable notificationMsg3 = new Runnable() {
        @Override
        public void run() {
            slideUp(nMyBookingDetailsNotiPanel, new Runnable() {
                @Override
                public void run() {
                    nMyBookingDetailsNotiText.setText("We apologise for the inconvenience\nWe are tagging your booking as our highest priority.");
                    slideDown(nMyBookingDetailsNotiPanel, () -> notificationHandler.postDelayed(notificationMsgDismiss, 10 * 1000));
                }
            });

        }
    };
    /**
     * Lets zoomToCarLocation run its destination pin and camera fit once, on the first picked up
     * update.
     */
    boolean firstZoomAfterPickedUp = true;
    /**
     * Becomes true when the preferred driver is reported as ACCEPTED and stays true. It changes
     * how REJECTED, RELEASED and EXPIRED are shown.
     */
    private boolean driverConfirmed = false;
    LinearLayout driver_present_linear;
    LinearLayout driver_not_present_linear;
    ImageView activity_whereismycab_driver_image;
    TextView activity_whereismycab_driver_name;
    ImageView activity_whereismycab_driver_image_tick;
    LinearLayout driver_not_present_linear_text;
    /**
     * Schedules delayed retries of the booking detail and driver phone requests. A java.util.Timer
     * runs its tasks on its own background thread, not on the main thread.
     */
    Timer timer = new Timer();
    /**
     * Shared by both marker animators. In animateMarker the first two points only move the marker;
     * in the route animator the first two steps always rotate it.
     */
    private int animationStepCount = 0;
    /**
     * Loop flag of the driver-status thread. onPause clears it, so the thread ends after its
     * current 2 s sleep.
     */
    private boolean runningThread = true;
    Thread threadForDriverStatus;

    /**
     * Note to the driver. It is filled from the booking's first pickup remark or from
     * DriverNotesActivity, and sent with SaveNotesTask.
     */
    private String bookingNotes = "";
    /**
     * driverPanelShown makes showDriverPanel run once; dispatching statuses and recenter reset it.
     * driverAvatarUpdated marks that driver details arrived, so PICKED_UP skips fetching them
     * again.
     */
    boolean driverPanelShown = false;
    boolean driverAvatarUpdated = false;



    /**
     * Sliding container whose open status (CLOSED, STEP1, STEP2) moves the booking panel over the
     * map; its status listener reports progress from 0 to 1.
     */
    @BindView(R.id.rlayout_root)
    OuterLayout rootLayout;
    @BindView(R.id.chevron)
    ImageView chevron;
    @BindView(R.id.callText)
    TextView callText;
    /**
     * Tint over the map whose alpha follows rootLayout progress. It takes touches only after the
     * booking is ACCEPTED or PICKED_UP.
     */
    @BindView(R.id.map_tinter)
    TouchControlView mapTinter;
    @BindView(R.id.markerA)
    RelativeLayout markerLayoutImage;

    /**
     * destMarker is added by zoomToCarLocation and removed on CANCELLED. carMarker is created from
     * the first vehicle position and is the marker both animators move.
     */
    private Marker destMarker;
    private Marker carMarker;

    /**
     * Braintree device data kept from the last card update. checkDeviceDataAndProceed reuses it so
     * a later change can skip the client token fetch.
     */
    private String deviceData;
    /**
     * Cancelled and cleared in onPause, and cancelled again when setUpDispatching runs.
     */
    private CountDownTimer dispatchCdTimer;

    /**
     * Options for the pickup pin, built once by createMarkerOptions and reused. pickupMarker is
     * removed when the passenger is picked up.
     */
    MarkerOptions pickupMarkerOptions;
    Marker pickupMarker;
    Marker dropOffMarker;


    /**
     * Once set, the boxed value is no longer null, so onResume stops asking the server about
     * payment features.
     */
    public static void setIsPaymentAvailable(boolean isPaymentAvailable) {
        WhereIsMyCabWithConfirmedActivity.paymentAvailableObject = isPaymentAvailable;
    }

    /**
     * Null, meaning not yet checked, counts as unavailable.
     */
    public static boolean isPaymentAvailable() {
        return paymentAvailableObject != null && paymentAvailableObject;
    }

    public static boolean isSchemeEnabled() {
        return isSchemeEnabled;
    }

    public static void setIsSchemeEnabled(boolean isSchemeEnabled) {
        WhereIsMyCabWithConfirmedActivity.isSchemeEnabled = isSchemeEnabled;
    }

    // slide the view from above itself down to the current position
    public static void slideDown(final View view, final Runnable endCallback) {
        // The measured height is how far the view has to travel. The view starts with a top margin
        // of minus that height, fully above its place, before it becomes visible.
        view.measure(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        final int targetHeight = view.getMeasuredHeight();

        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
        layoutParams.setMargins(0, -targetHeight, 0, 0);
        view.setLayoutParams(layoutParams);

        view.setVisibility(View.VISIBLE);

        final Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
                // The last frame sets the margin exactly to 0 so no rounding remainder is left.
                // For a 200 px panel, at interpolated time 0.25 the margin is -(int)(200 * 0.75) =
                // -150.
                if (interpolatedTime == 1) {
                    lp.setMargins(0, 0, 0, 0);
                } else {
                    lp.setMargins(0, -(int) (targetHeight * (1.0f - interpolatedTime)), 0, 0);
                }
                view.setLayoutParams(lp);
                view.requestLayout();
            }
        };

        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (endCallback != null) {
                    endCallback.run();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // The slide takes one second. endCallback runs from onAnimationEnd, which is how the
        // notification runnables chain hide, text change, show and the dismiss timer.
        a.setDuration(1000);
        view.startAnimation(a);
    }

    // Slide up the view from the current position then hide the view
    public static void slideUp(final View view, final Runnable endCallback) {
        view.measure(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        final int targetHeight = view.getMeasuredHeight();

        // Only a visible view is animated. A hidden view just gets the hidden margin, and its
        // callback runs at once, so chained steps still go on.
        if (view.getVisibility() == View.VISIBLE) {
            Animation a = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
                    if (interpolatedTime == 1) {
                        // On the last frame the view is fully above its place and is made
                        // INVISIBLE, which keeps its layout space, so a later slideDown can
                        // measure it again.
                        lp.setMargins(0, -targetHeight, 0, 0);
                        view.setVisibility(View.INVISIBLE);
                    } else {
                        // The margin grows with time. For a 200 px panel, at interpolated time 0.5
                        // the margin is -100.
                        lp.setMargins(0, -(int) (targetHeight * (interpolatedTime)), 0, 0);
                    }
                    view.setLayoutParams(lp);
                    view.requestLayout();
                }
            };

            a.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (endCallback != null) {
                        endCallback.run();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            a.setDuration(1000);
            view.startAnimation(a);
        } else {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
            lp.setMargins(0, -targetHeight, 0, 0);
            view.setLayoutParams(lp);
            view.requestLayout();

            if (endCallback != null) {
                endCallback.run();
            }
        }
    }

    public static void expand(final View v) {
        // The view is measured first, because its height is 1 and it is visible before the
        // animation starts, and the target height must come from its content.
        v.measure(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        final int targetHeight = v.getMeasuredHeight();

        v.getLayoutParams().height = 1;
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // The final frame sets WRAP_CONTENT instead of the measured number, so content
                // that changes later still fits.
                v.getLayoutParams().height = interpolatedTime == 1 ? RelativeLayout.LayoutParams.WRAP_CONTENT : (int) (targetHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // Expansion speed of 1dp/ms
        a.setDuration((int) (targetHeight / v.getContext().getResources().getDisplayMetrics().density));
        v.startAnimation(a);
    }

    public static void collapse(final View v) {
        // Starts from the current measured height and shrinks to 0; the last frame sets GONE. The
        // height param is left small, and expand sets it again before it grows the view.
        final int initialHeight = v.getMeasuredHeight();
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    v.setVisibility(View.GONE);
                } else {
                    v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // Collapse speed of 1dp/ms
        a.setDuration((int) (initialHeight / v.getContext().getResources().getDisplayMetrics().density));
        v.startAnimation(a);
    }

    /**
     * Hook from the base activity. Showing the recenter button makes inCenterMode false, so the
     * route animation stops moving the camera after the car.
     */
    @Override
    protected void mapMoving() {
        recenterBtn.setVisibility(View.VISIBLE);
    }

    @Override
    protected void mapSettled() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_where_is_my_cab_with_confirmed_booking);
        StatusBarRemover.remove(this);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        ButterKnife.bind(this);
        // The driver panel stays hidden until showDriverPanel slides it in and slides the booking
        // info panel out.
        nMyBookingDriverInfoPanel = (LinearLayout) findViewById(R.id.n_my_booking_driver_info_panel);
        nMyBookingDriverInfoPanel.setVisibility(View.INVISIBLE);
        nMyBookingInfoPanel = (LinearLayout) findViewById(R.id.n_my_booking_info_panel);
        nMyBookingInfoPanel_main = (RelativeLayout) findViewById(R.id.n_my_booking_info_panel_main);
        nMyBookingInfoPanel.setVisibility(View.VISIBLE);
        RelativeLayout btnNotes = (RelativeLayout) findViewById(R.id.n_my_booking_details_notes_btn);
        btnNotes.setOnClickListener(view -> {
            getNotes();
        });

        nMyBookingDetailsNotiPanel = (RelativeLayout) findViewById(R.id.panel_booking_notification);
        nMyBookingDetailsNotiPanel.setVisibility(View.GONE);
        // A swipe up on the notification panel dismisses it early; only onSwipeUp is overridden,
        // so taps and swipes down do nothing.
        nMyBookingDetailsNotiPanel.setOnTouchListener(new SwipeAdapter() {
            @Override
            void onSwipeUp() {
                slideUp(nMyBookingDetailsNotiPanel, null);
            }
        });
        // INVISIBLE rather than VISIBLE, so a slideUp before the first message takes the
        // no-animation path in slideUp.
        nMyBookingDetailsNotiPanel.setVisibility(View.INVISIBLE);
        nMyBookingDetailsNotiText = (TextView) findViewById(R.id.panel_booking_notification_text);

        nMyBookingDetailsMarkerPanel = (RelativeLayout) findViewById(R.id.confirm_booking_center_marker_panel);
        nMyBookingDetailsMapOverlay = findViewById(R.id.where_is_my_cab_toolbar_map_overlay);
        nMyBookingDetailsNow = (TextView) findViewById(R.id.n_my_booking_details_now);
        nMyBookingDetailsProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        nMyBookingDetailsPaymentImage = (InactiveImageView) findViewById(R.id.n_my_booking_details_payment_image);
        nMyBookingDetailsSoundWave = (RippleBackground) findViewById(R.id.n_my_booking_details_sound_wave);

        RelativeLayout rlBottomPadding = (RelativeLayout) findViewById(R.id.screen_booking_confirmed_padding);
        rlBottomPadding.setBackgroundColor(Color.TRANSPARENT);
        nMyBookingDetailsScrollView = (ScrollView) findViewById(R.id.n_my_booking_details_scrollview);
        LinearLayout.LayoutParams mainParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        nMyBookingDetailsScrollView.setLayoutParams(mainParam);
        nMyBookingDetailsCarSeats = (TextView) findViewById(R.id.n_my_booking_details_car_seats);
        nMyBookingDetailsCarTypeImage = (ImageView) findViewById(R.id.n_my_booking_details_cartype_image);
        nMyBookingDetailsCarTypeName = (TextView) findViewById(R.id.n_my_booking_details_cartype_name);
        nMyBookingDetailsThankYou = (TextView) findViewById(R.id.n_my_booking_details_thank_you);
        nMyBookingDetailsWeSend = (TextView) findViewById(R.id.n_my_booking_details_we_send);
        nMyBookingDetailsTitle = (TextView) findViewById(R.id.n_my_booking_details_title);
        loadingIndicatorPanel = (RelativeLayout) findViewById(R.id.loading_indicator_panel);
        if (loadingIndicatorPanel != null) {
            loadingIndicatorPanel.setVisibility(View.GONE);
        }
        TextView loadingIndicatorText = (TextView) findViewById(R.id.loading_indicator_text);
        // Text of the loading panel; the SAVE_NOTES callback hides the panel.
        loadingIndicatorText.setText("Updating...");
        nMyBookingDetailsScreen = (RelativeLayout) findViewById(R.id.screen_booking_confirmed_placeholder);
        if (nMyBookingDetailsScreen != null) {
            nMyBookingDetailsScreen.setVisibility(View.INVISIBLE);
        }
        nMyBookingDetailsPanel = (RelativeLayout) findViewById(R.id.screen_booking_confirmed_panel);
        nMyBookingDetailsNumber = (TextView) findViewById(R.id.n_my_booking_details_number);
        nMyBookingDetailsAddress = (TextView) findViewById(R.id.n_my_booking_details_address);
        nMyBookingDetailsDropOffAddress = (TextView) findViewById(R.id.n_my_booking_details_dropoff_address);
        nMyBookingDetailsTime = (TextView) findViewById(R.id.n_my_booking_details_time);
        driver_present_linear = (LinearLayout) findViewById(R.id.driver_present_linear);
        driver_not_present_linear = (LinearLayout) findViewById(R.id.driver_not_present_linear);
        activity_whereismycab_driver_image = (ImageView) findViewById(R.id.activity_whereismycab_driver_image);
        activity_whereismycab_driver_name = (TextView) findViewById(R.id.activity_whereismycab_driver_name);
        activity_whereismycab_driver_confirmation = (TextView) findViewById(R.id.activity_whereismycab_driver_confirmation);
        activity_whereismycab_driver_image_tick = (ImageView) findViewById(R.id.activity_whereismycab_driver_image_tick);
        driver_not_present_linear_text = (LinearLayout) findViewById(R.id.driver_not_present_linear_text);
        rootLayout.setStatusListener(progress -> { // 0 = closed, 1 = fully open
            // Progress 0 (closed) gives full tint alpha 255, 0.5 gives 127 and 1 (open) gives 0,
            // which clears the map.
            mapTinter.getBackground().setAlpha((int) (255 * (1 - progress)));
            if (progress == 1f) {
                // The ripple is started only for a booking to be dispatched now, where
                // dispatchInSec is 0, not for a future one.
                if (booking.dispatchInSec == 0) {
                    nMyBookingDetailsSoundWave.startRippleAnimation();
                }
                if (chevron.getRotation() == 0) {
                    chevron.setRotation(180f);
                }
            } else if (progress == 0f) {
                nMyBookingDetailsSoundWave.stopRippleAnimation();
                if (chevron.getRotation() == 180f) {
                    chevron.setRotation(0f);
                }
            }
        });
        findViewById(R.id.n_my_booking_details_title_panel).setOnClickListener(v -> {
            // A tap on the title opens the panel to STEP1 from CLOSED, and closes it from either
            // open step.
            if (rootLayout.getOpenStatus() == OuterLayout.OPEN_STATUS.CLOSED) {
                rootLayout.setOpenStatus(OuterLayout.OPEN_STATUS.STEP1);
            } else if (rootLayout.getOpenStatus() == OuterLayout.OPEN_STATUS.STEP1 || rootLayout.getOpenStatus() == OuterLayout.OPEN_STATUS.STEP2) {
                rootLayout.setOpenStatus(OuterLayout.OPEN_STATUS.CLOSED);
            }
        });

        // Placeholder so handlers and listeners can read fields before the detail arrives; only
        // the id comes from the intent.
        booking = new BccBooking();


        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A missing id reads as 0, which makes the check further down finish the activity.
            booking.bookingID = extras.getLong(BundleKey.BOOKING_ID.key, 0);


            // Reads static state left by CenteredHomeScreen: the time mode string, whether the
            // driver feature is on, and default_driver, where -1 means no driver was chosen and
            // any other value indexes localDrivers. onResume repeats this block.
            if (CenteredHomeScreen.cameFromGlobal.equals("SpecificTime") && CenteredHomeScreen.driverFeatureIsAvailable == true) {
                Log.d("ZZZZZ", "default_driver = " + CenteredHomeScreen.default_driver);
                if (CenteredHomeScreen.default_driver == -1) {
                    driver_present_linear.setVisibility(View.GONE);
                    driver_not_present_linear.setVisibility(View.VISIBLE);
                    driver_not_present_linear_text.setVisibility(View.GONE);
                } else {
                    driver_present_linear.setVisibility(View.VISIBLE);
                    driver_not_present_linear.setVisibility(View.GONE);
                    driver_not_present_linear_text.setVisibility(View.GONE);
                    Picasso.with(getApplicationContext())
                            .load(CenteredHomeScreen.localDrivers.get(CenteredHomeScreen.default_driver).getDriver_profile_image_url())
                            .placeholder(R.drawable.menu_ic_profile_empty_state)
                            .error(R.drawable.menu_ic_profile_empty_state)
                            .into(activity_whereismycab_driver_image);
                    activity_whereismycab_driver_name.setText(CenteredHomeScreen.localDrivers.get(CenteredHomeScreen.default_driver).getDriver_name());
                }
            } else if (CenteredHomeScreen.cameFromGlobal.equals("SpecificTime") && CenteredHomeScreen.driverFeatureIsAvailable == false) {
                //If we came as SpecificTime and there is no driver available, we need to show no driver available button
                driver_present_linear.setVisibility(View.GONE);
                driver_not_present_linear.setVisibility(View.VISIBLE);
                driver_not_present_linear_text.setVisibility(View.GONE);
            } else if (CenteredHomeScreen.cameFromGlobal.equals("NextAvailable")) {
                driver_present_linear.setVisibility(View.GONE);
                driver_not_present_linear.setVisibility(View.VISIBLE);
                driver_not_present_linear_text.setVisibility(View.GONE);
            }

            // These are set only when the intent has extras; without extras the activity finishes
            // in the else branch.
            errorStringBuilder = new StringBuilder();
            currCarNumber = "";
            dispatchSystemId = "";
            latitude = "";
            longitude = "";
            vehicleLocationQueue = new LinkedList<>();
            animationPointQueue = new LinkedList<>();
            recenterBtn = (ImageView) findViewById(R.id.reCenterBtn);
            recenterBtn.setOnClickListener(view -> recenter(view));
            rlTopNotificationWindow = (RelativeLayout) findViewById(R.id.act_where_is_my_cab_rl_notification);
            llMapContainer = (RelativeLayout) findViewById(R.id.ll_map_container);
            llayoutEnRoute = (LinearLayout) findViewById(R.id.notification_llayout_en_route);
            ivDriverPanelInfoCallDriver = (RelativeLayout) findViewById(R.id.act_where_is_my_cab_iv_call_driver);
            ivDriverPanelInfoCallDriver.setVisibility(View.INVISIBLE);
            callText.setText(R.string.call);
            View callIcon = findViewById(R.id.callIcon);
            // The call target follows callText: after setUpDriverPhoneNumber receives a non-blank
            // number, the text is call_driver and the driver is called; otherwise callNSP from the
            // base class runs. The status is then logged.
            callIcon.setOnClickListener(view -> {
                if (callText.getText().equals(getString(R.string.call_driver))) {
                    callDriver(driverPhoneNumber);
                } else {
                    callNSP();
                }
                setStatusAndLogger(booking.status, eventLogger);
            });

            rivDriverAvatar = (InactiveImageView) findViewById(R.id.act_where_is_my_cab_iv_driver_avatar);
            tvDriverPanelInfoDriverName = (TextView) findViewById(R.id.driver_name);
            tvDriverPanelInfoCarNumber = (TextView) findViewById(R.id.taxi_number);
            tvEnRouteEstimatedTime = (TextView) findViewById(R.id.popup_tv_en_route_estimated_time);
            RelativeLayout btnPaymentOption = (RelativeLayout) findViewById(R.id.n_my_booking_details_payment_btn);
            btnPaymentOption.setOnClickListener(view -> {
                openPaymentsList();
            });
            // The map tint ignores touches until processBooking turns it on for ACCEPTED or
            // PICKED_UP.
            mapTinter.enableTouch = false;
            Button btnCancel = (Button) findViewById(R.id.n_cancel_request_btn);
            btnCancel.setOnClickListener(view -> {
                // A positive dispatchInSec means dispatch lies in the future. The cancel button
                // only logs here; the cancel request itself is sent from onActivityResult once the
                // illustration screen returns RESULT_OK.
                if (booking.dispatchInSec > 0) {
                    eventLogger.setValue(AppEventLogger.beforeDispatchingTime(booking.dispatchInSec), "before_dispatching", AppEventLogger.kEventCancelBooking);

                    eventLogger.trackAttemptCountForEvent(AppEventLogger.kEventCancelBooking);
                    eventLogger.setValue(booking.displayStatus.toString(), AppEventLogger.kBookingStatus, AppEventLogger.kEventCancelBooking);
                    eventLogger.setIntegerValue((int) booking.dispatchInSec, "before_dispatch_in_sec", AppEventLogger.kEventCancelBooking);
                } else {
                    try {
                        long dispatched = System.currentTimeMillis() - booking.dispatchInSec;
                        eventLogger.setValue(AppEventLogger.afterDispatchingTime(booking.dispatchInSec), "after_dispatching", AppEventLogger.kEventCancelBooking);
                        eventLogger.trackAttemptCountForEvent(AppEventLogger.kEventCancelBooking);
                        eventLogger.setValue(booking.displayStatus.toString(), AppEventLogger.kBookingStatus, AppEventLogger.kEventCancelBooking);
                        eventLogger.setIntegerValue((int) dispatched, "after_dispatch_in_sec", AppEventLogger.kEventCancelBooking);
                    } catch (Exception e) {
                    }
                }
                Intent cancelBook = new Intent(this, IllustrationActivity.class);
                cancelBook.putExtra(BundleKey.ILLUSTRATION_TYPE.key, IllustrationCategory.CANCEL_BOOKING);
                startActivityForResult(cancelBook, RequestCodes.ILLUSTRATION_CANCEL_BOOKING.value);
                popupDialogManager.showConfirmMessage("Cancel request", "We'd love to get you there. Are you sure you want to cancel?", (dialog, which) -> { });
            });
            LinearLayout btnDetails = (LinearLayout) findViewById(R.id.n_my_booking_details_btn);

            nMyBookingDetailsInfo = (LinearLayout) findViewById(R.id.n_my_booking_details_info);
            nMyBookingDetailsInfo.setVisibility(View.GONE);

            nMyBookingDetailsArrow = (ImageView) findViewById(R.id.n_my_booking_details_arrow);
            btnDetails.setOnClickListener(view -> {
                int visibility = nMyBookingDetailsInfo.getVisibility();
                // The details block is expanded when it is not visible and collapsed when it is.
                showBookingDetails(visibility != View.VISIBLE);

                if (isExpanded && visibility == View.INVISIBLE) {
                    swipeUp();
                }
            });

            toolbar = (Toolbar) findViewById(R.id.toolbar);
            toolbar.setVisibility(View.INVISIBLE);
            eventLogger = new AppEventLogger();
            // Looks up the address of the stored current location; the result arrives in
            // handleCallback, which has no case for that type.
            startReverseGeocoding();

            // A non-positive id ends the screen; otherwise the booking detail load starts the
            // whole flow through GET_BOOKING_DETAIL.
            if (booking.bookingID <= 0) {
                finish();
            } else {
                if (!selectingCard) {
                    getBookingDetail(booking.bookingID, true);
                }
                selectingCard = false;
            }

            // Hidden. When clicked it hands the booking to AssignBookingToCarTask, with this
            // activity as the callback.
            Button backdoorButton = (Button) findViewById(R.id.backdoorButton);
            backdoorButton.setVisibility(View.GONE);
            backdoorButton.setBackgroundColor(Color.parseColor("#0FFFFFFF"));
            backdoorButton.setOnClickListener(v -> {
                if (booking != null) {
                    AssignBookingToCarTask task = new AssignBookingToCarTask(this, this);
                    task.execute(booking);
                }
            });

            // Re-poll the booking status when the accepted push message arrives
            LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                    new IntentFilter(PushMessageType.PUSH_ON_ACCEPTED.name));

            // Both stored flags are set by processBooking, for DISPATCHING and ACCEPTED. When both
            // are true and the driver feature is on, the no-driver block is shown with its text
            // line.
            if (sharedPreferencesHelper.getAcceptedStatus() == true && sharedPreferencesHelper.getDispatchStatus() == true) {
                if (CenteredHomeScreen.driverFeatureIsAvailable == true) {
                    driver_present_linear.setVisibility(View.GONE);
                    driver_not_present_linear.setVisibility(View.VISIBLE);
                    driver_not_present_linear_text.setVisibility(View.VISIBLE);
                }
            }
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    // Handler for the accepted push broadcast; polls the status again while the booking is not dispatched
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            String message = intent.getStringExtra("message");
            Log.d("receiver", "Got message: " + message);
            // Only a booking still waiting for dispatch reacts: a running status poll is
            // cancelled, and a fresh one is scheduled in 3 s instead of waiting out the 60 s
            // NOT_DISPATCHED interval.
            if (booking != null && booking.status == DispatchStatus.NOT_DISPATCHED) {
                if (getBookingStatusTask != null && getBookingStatusTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                    getBookingStatusTask.cancel(true);
                }
                updateStatusHandler.postDelayed(updateStatusRunnable, UPDATE_BOOKING_STATUS_INTERVAL);
            }
        }
    };

    @Override
    public void onDestroy() {
        // Unregister since the activity is about to be closed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    /**
     * Used instead of a cancel once the passenger is picked up. The WRONG_PICKUP callback logs the
     * result and finishes, whatever the outcome.
     */
    private void wrongPickup(long bookingId) {
        boolean isConnected = isInternetConnected();
        if (isConnected) {
            wrongPickupTask = new WrongPickupTask(this, this);
            wrongPickupTask.execute(bookingId);
            stopHandler.postDelayed(stopAsyncTaskRunnable, Params.TIMEOUT_SHORT);
        } else {
            popupDialogManager.showErrorMessage(DIALOG_TITLE_INTERNET_ERROR, ERROR_INTERNET, null);
        }
    }

    ImageView recenterBtn;
    private RelativeLayout llMapContainer;

    private void showDriverPanel(OuterLayout.OPEN_STATUS  status) {
        // recenter clears driverPanelShown before calling this, so its open status change still
        // goes through.
        if (driverPanelShown) {
            // do nothing if it is shown already
            return;
        }
        driverPanelShown = true;

        if (nMyBookingDriverInfoPanel.getVisibility() != View.VISIBLE) {
            // When the driver panel is first revealed, it slides in while the booking info panel
            // and title slide out. The progress bar is set to its thinner, determinate form.
            nMyBookingDetailsProgressBar.setScaleY(0.8f);
            nMyBookingDetailsProgressBar.setIndeterminate(false);
            nMyBookingDriverInfoPanel.setVisibility(View.VISIBLE);
            bookingDetailsCabTitle.setVisibility(View.VISIBLE);
            // run the transition animation
            Animation animL2R = AnimationUtils.loadAnimation(this, R.anim.left_to_right_in);
            Animation animR2L = AnimationUtils.loadAnimation(this, R.anim.left_to_right_out);
            nMyBookingDriverInfoPanel.startAnimation(animL2R);
            bookingDetailsCabTitle.startAnimation(animL2R);
            nMyBookingInfoPanel.startAnimation(animR2L);
            nMyBookingDetailsTitle.startAnimation(animR2L);
        }

        // The open status is set only when it differs from the current one, so the panel is not
        // re-laid out for no change.
        if (rootLayout.getOpenStatus() != status) {
            rootLayout.setOpenStatus(status);
        }
    }

    private void getNotes() {
        // The current notes go to the editor; the reply returns through onActivityResult under
        // GET_NOTES.
        Intent i = new Intent(this, DriverNotesActivity.class);
        i.putExtra(BundleKey.NOTES_TO_DRIVER.key, bookingNotes);
        startActivityForResult(i, RequestCodes.GET_NOTES.value);
    }

    void showBookingDetails(boolean show) {
        if (show) {
            expand(nMyBookingDetailsInfo);
        } else {
            collapse(nMyBookingDetailsInfo);
        }
        // The arrow points up (-180) while the details are open and down (0) while they are
        // closed.
        final int rotation = show ? -180 : 0;
        nMyBookingDetailsArrow.setRotation(rotation);
    }

    @BindView(R.id.textViewDriverNote)
    TextView textViewDriverNote;

    protected void startReverseGeocoding() {
        // Runs only when a stored current location with coordinates exists. It also passes that
        // point to the side menu through setMenuLatLng.
        BccAddress currAddress = sharedPreferencesHelper.getCurrentLocationAddress();
        if (currAddress != null && currAddress.geoPoint != null) {
            reverseGeocodeLookupTask = new ReverseGeocodeLookupTask(this, this);
            LatLng latLng = new LatLng(currAddress.geoPoint.latitude, currAddress.geoPoint.longitude);
            reverseGeocodeLookupTask.execute(latLng);
            setMenuLatLng(latLng);
            stopHandler.postDelayed(stopAsyncTaskRunnable, Params.TIMEOUT_SHORT);
        }
    }


    private void checkPaymentAvailability() {
        // Needs a suburb on the pickup location. It is called from onResume while availability is
        // unknown and after each booking detail load; the result arrives as GET_APP_FEATURE.
        if (pickupLocation != null && pickupLocation.address != null && pickupLocation.address.suburb != null) {

            boolean isConnected = isInternetConnected();
            if (isConnected) {
                getAppFeaturesBySuburbTask = new GetAppFeaturesBySuburbTask(this, this);
                getAppFeaturesBySuburbTask.execute(pickupLocation.address.suburb.id);
                stopHandler.postDelayed(stopAsyncTaskRunnable, Params.TIMEOUT_SHORT);
            } else {
                popupDialogManager.showErrorMessage(DIALOG_TITLE_INTERNET_ERROR, ERROR_INTERNET, null);
            }
        }
    }

    void viewClicked() {
        // Toggles between the expanded and compact scroll view layouts, and is ignored while
        // isAnimating is set.
        if (!isAnimating) {
            isAnimating = true;

            if (isExpanded)
                swipeUp();
            else
                swipeDown();
        }
    }

    void swipeUp() {
        if (isExpanded) {
            // WRAP_CONTENT shrinks the scroll view back to its content height and stops the ripple
            // started by swipeDown.
            LinearLayout.LayoutParams mainParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            nMyBookingDetailsScrollView.setLayoutParams(mainParam);

            nMyBookingDetailsSoundWave.stopRippleAnimation();

            isExpanded = false;
        }
    }

    void swipeDown() {
        if (!isExpanded) {
            // MATCH_PARENT with weight 1 makes the scroll view take the remaining space of its
            // LinearLayout parent. The details block is collapsed first.
            LinearLayout.LayoutParams mainParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
            nMyBookingDetailsScrollView.setLayoutParams(mainParam);

            showBookingDetails(false);

            if (booking.dispatchInSec == 0) {
                nMyBookingDetailsSoundWave.startRippleAnimation();
            }

            isExpanded = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();


        // Re-reads the static CenteredHomeScreen driver choice at each resume, as in onCreate, so
        // a selection changed elsewhere is shown.
        if (CenteredHomeScreen.cameFromGlobal.equals("SpecificTime") && CenteredHomeScreen.driverFeatureIsAvailable == true) {
            if (CenteredHomeScreen.default_driver == -1) {
                driver_present_linear.setVisibility(View.GONE);
                driver_not_present_linear.setVisibility(View.VISIBLE);
                driver_not_present_linear_text.setVisibility(View.GONE);
            } else {
                driver_present_linear.setVisibility(View.VISIBLE);
                driver_not_present_linear.setVisibility(View.GONE);
                driver_not_present_linear_text.setVisibility(View.GONE);
                Picasso.with(getApplicationContext())
                        .load(CenteredHomeScreen.localDrivers.get(CenteredHomeScreen.default_driver).getDriver_profile_image_url())
                        .placeholder(R.drawable.menu_ic_profile_empty_state)
                        .error(R.drawable.menu_ic_profile_empty_state)
                        .into(activity_whereismycab_driver_image);
                activity_whereismycab_driver_name.setText(CenteredHomeScreen.localDrivers.get(CenteredHomeScreen.default_driver).getDriver_name());
            }
        } else if (CenteredHomeScreen.cameFromGlobal.equals("SpecificTime") && CenteredHomeScreen.driverFeatureIsAvailable == false) {
            //If we came as SpecificTime and there is no driver available, we need to show no driver available button
            driver_present_linear.setVisibility(View.GONE);
            driver_not_present_linear.setVisibility(View.VISIBLE);
            driver_not_present_linear_text.setVisibility(View.GONE);
        } else if (CenteredHomeScreen.cameFromGlobal.equals("NextAvailable")) {
            driver_present_linear.setVisibility(View.GONE);
            driver_not_present_linear.setVisibility(View.VISIBLE);
            driver_not_present_linear_text.setVisibility(View.GONE);
        }

        AppEventLogger.logScreen(this, "live_tracking");

        // Without a connection an error is shown and nothing is started; stopActivityListener
        // handles the dialog's dismissal.
        if (!isInternetConnected()) {
            popupDialogManager.showErrorMessage(getString(R.string.info_title_internet_error), getString(R.string.error_internet_error), stopActivityListener);
            return;
        }

        // checkGooglePlayServices comes from the base class. -2 stops, -1 sets up the map but
        // skips polling, and 1 sets up the map and goes on. 0 goes on without touching the map.
        // Any other value shows an error and still starts polling.
        int playServicesStatus = checkGooglePlayServices();
        if (playServicesStatus == -2) {
            if (!isDestroyed()) {
                popupDialogManager.showErrorMessage(DIALOG_TITLE_ERROR, getString(R.string.error_google_play_services), stopActivityListener);
            }
            return;
        }
        if (playServicesStatus == -1) {
            setUpMapIfNeeded();
            return;
        }
        if (playServicesStatus == 1) {
            setUpMapIfNeeded();
        } else if (playServicesStatus != 0 && !isDestroyed()) {
            popupDialogManager.showErrorMessage(DIALOG_TITLE_ERROR, getString(R.string.error_google_play_services), stopActivityListener);
        }

        // The first status poll runs 3 s after resume; each response schedules the next one.
        updateStatusHandler.postDelayed(updateStatusRunnable, UPDATE_BOOKING_STATUS_INTERVAL);

        if (paymentAvailableObject == null) {
            checkPaymentAvailability();
        }

        // The driver-status thread calls getPreferredDriverStatus every 2 s until onPause clears
        // runningThread. A new thread is started on each resume.
        runningThread = true;
        threadForDriverStatus = new Thread(new Runnable() {
            @Override
            public void run() {
                while (runningThread) {
                    try {
                        Thread.sleep(2000);
                        getPreferredDriverStatus(String.valueOf(booking.bookingID));
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        threadForDriverStatus.start();
    }

    private void getPreferredDriverStatus(String booking_id) {

        // The first task built here is new and so PENDING, which lets the check pass. The instance
        // built inside the block is the one that is executed, and its result arrives as
        // GET_PREFERRED_DRIVER_STATUS.
        getPreferredDriverStatus = new GetPreferredDriverStatus(getApplicationContext(), this);
        try {
            if (getPreferredDriverStatus.getStatus() != AsyncTask.Status.RUNNING && (getPreferredDriverStatus.getStatus() == AsyncTask.Status.FINISHED || getPreferredDriverStatus.getStatus() == AsyncTask.Status.PENDING)) {
                getPreferredDriverStatus = new GetPreferredDriverStatus(getApplicationContext(), this);
                getPreferredDriverStatus.execute(Inject_Get_Preferred_Driver_Status.booking_id(booking_id));
                stopHandler.postDelayed(stopAsyncTaskRunnable, Params.TIMEOUT_SHORT);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void finish() {
        // Every exit path goes through here. It re-enables the side menu and returns RESULT_OK,
        // with the pickup location as a parcel when it has coordinates.
        enableSideMenu(true);
        Intent intent = new Intent();
        if (pickupLocation != null && pickupLocation.geoPoint != null)
            intent.putExtra(BundleKey.CURRENT_LOCATION.key, Parcels.wrap(pickupLocation));
        setResult(RESULT_OK, intent);
        super.finish();
    }

    @Override
    public void onBackPressed() {
        // Back does not close the screen; it asks in a popup whose exit button calls exitApp.
        showConfirmDialog();
    }

    CustomPopup exitConfirmPopup;

    void showConfirmDialog() {
        exitConfirmPopup = new CustomPopup();

        exitConfirmPopup.setExitListener(v -> exitApp());

        exitConfirmPopup.show(getSupportFragmentManager(), "tag");
    }

    void exitApp() {
        {
            // finishAffinity closes this task's activities, and System.exit then ends the process.
            setResult(RESULT_CANCELED);
            finishAffinity();
            System.exit(0);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clearing the car identity and the animation flag makes the next ACCEPTED or PICKED_UP
        // update start tracking again. The camera target is kept for the next booking detail
        // callback.
        cancelNotificationTimer();

        currCarNumber = null;
        dispatchSystemId = null;
        latitude = null;
        longitude = null;
        setCarAnimationStarted(false);

        if (gMap != null) {
            CameraPosition camera = gMap.getCameraPosition();
            if (camera != null) {
                previousPosition = camera.target;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Related to updating dispatching booking
        if (dispatchCdTimer != null) {
            dispatchCdTimer.cancel();
            dispatchCdTimer = null;
        }
        if (stopHandler != null) {
            stopHandler.removeCallbacks(stopAsyncTaskRunnable);
        }
        if (updateStatusHandler != null) {
            updateStatusHandler.removeCallbacks(updateStatusRunnable);
        }
        if (updateVehicleGeoPointsHandler != null) {
            updateVehicleGeoPointsHandler.removeCallbacks(updateVehicleGeoPointsRunnable);
        }
        if (generateAnimationPointsHandler != null) {
            generateAnimationPointsHandler.removeCallbacks(getAnimationPointsRunnable);
        }
        if (animationHandler != null) {
            // The animation runnables are anonymous and created on each call, so clearing all
            // callbacks and messages is the only way to stop them.
            animationHandler.removeCallbacksAndMessages(null);
        }
        if (getBookingDetailTask != null && getBookingDetailTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            getBookingDetailTask.cancel(true);
        }
        if (getBookingStatusTask != null && getBookingStatusTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            getBookingStatusTask.cancel(true);
        }
        if (getPaxConnectPhoneTask != null && getPaxConnectPhoneTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            getPaxConnectPhoneTask.cancel(true);
        }
        if (wrongPickupTask != null && wrongPickupTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            wrongPickupTask.cancel(true);
        }
        if (getVehicleDetailsTask != null && getVehicleDetailsTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            getVehicleDetailsTask.cancel(true);
        }
        if (getVehicleGeoPointsTask != null && getVehicleGeoPointsTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            getVehicleGeoPointsTask.cancel(true);
        }
        if (getKountClientTokenTask != null && getKountClientTokenTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            getKountClientTokenTask.cancel(true);
        }
        if (updatePaymentCardTask != null && updatePaymentCardTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            updatePaymentCardTask.cancel(true);
        }

        if (getGoogleRouteTask != null && getGoogleRouteTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            getGoogleRouteTask.cancel(true);
        }
        if (getGoogleRouteWithVehicleIDTask != null && getGoogleRouteWithVehicleIDTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            getGoogleRouteWithVehicleIDTask.cancel(true);
        }
        if (getCardsTask != null && getCardsTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            getCardsTask.cancel(true);
        }
        if (reverseGeocodeLookupTask != null && !reverseGeocodeLookupTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
            reverseGeocodeLookupTask.cancel(true);
        }
        if (getDriverDetailsForBookingTask != null && getDriverDetailsForBookingTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            getDriverDetailsForBookingTask.cancel(true);
        }

        currCarNumber = null;
        dispatchSystemId = null;
        latitude = null;
        longitude = null;
        setCarAnimationStarted(false);

        if (gMap != null) {
            CameraPosition camera = gMap.getCameraPosition();
            if (camera != null) {
                previousPosition = camera.target;
            }
        }

        popupDialogManager.hideAll();

        // Ends the driver-status loop after its current sleep; onResume starts a new thread.
        runningThread = false;
    }

    private void gPayTokenToCardId(AndroidPayCard gPayCard) {
        // Sends the Google Pay card to gPayApiService and stores the returned card as
        // selectedCard. In RxJava onComplete does not follow onError, so a failure switches to
        // cash and does not go on to the device data step.
        showBusyDots("Authorising...");
        String userID = String.valueOf(sharedPreferencesHelper.getLoggedInUserV2().userId);

        mCompositeDisposable.add(gPayApiService.putMPSNonceResponse(gPayCard, userID)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<MPSNonceResponse>() {
                    @Override
                    public void onNext(MPSNonceResponse mpsNonceResponse) {
                        Log.d("ZZZZZ", "mps.card = " + mpsNonceResponse);
                        selectedCard = mpsNonceResponse.toDisplayCard();

                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.d("ZZZZZ", "onError");
                        updateSelectedCard(SELECTED_CASH_EFTPOS, "");
                    }

                    @Override
                    public void onComplete() {
                        Log.d("ZZZZZ", "complete");
                        checkDeviceDataAndProceed();
                    }
                }));
    }

    void checkDeviceDataAndProceed() {
        // Cached device data lets the card update run at once. Without it a client token is
        // fetched first, and the GET_KOUNT_CLIENT_TOKEN callback collects device data through
        // Braintree and then updates the card. The token path uses the long timeout.
        if (deviceData != null && deviceData.length() > 0) {
            if (selectedCard != null)
                updateSelectedCard(selectedCard.cardId, deviceData);
            else
                hideBusyDots();
        } else {
            // no device data yet, get a client token first
            getKountClientTokenTask = new GetKountClientTokenTask(this, this, null, false);
            getKountClientTokenTask.executeOnExecutor(threadPoolExecutor);
            stopHandler.postDelayed(stopAsyncTaskRunnable, Params.TIMEOUT_LONG);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RequestCodes.SELECT_CARD.value) { // it will come from Payment List Screen as Card Selection list
            selectingCard = true;
            CardToDisplay chosen = data == null ? null : (CardToDisplay) data.getSerializableExtra(BundleKey.CARD_TO_DISPLAY.key);
            if (resultCode == RESULT_OK && chosen != null && chosen.cardType == CardType.CASH) {
                // The card list returns Cash as a CASH card with no id: it takes the cash path.
                resultCode = RESULT_FIRST_USER;
            }
            if (resultCode == RESULT_OK) {
                selectedCard = (CardToDisplay) data.getSerializableExtra(BundleKey.CARD_TO_DISPLAY.key);
                // While the confirm screen is hidden and the booking is neither accepted nor
                // picked up, the choice is not sent; the booking detail is reloaded instead.
                // Otherwise Google Pay goes through requestGPayPayment in the base class, and its
                // result comes back under GOOGLE_PAY_REQUEST.
                if (!isConfirmBookingScreenOn() && (!(booking.status == DispatchStatus.PICKED_UP || booking.status == DispatchStatus.ACCEPTED))) {
                    getBookingDetail(booking.bookingID, false);
                } else {
                    eventLogger.trackAttemptCountForEvent(AppEventLogger.kEventChangePaymentMethod);
                    if (selectedCard != null && selectedCard.cardType == CardType.GPAY) {
                        eventLogger.setValue("gpay", "to_payment_method", AppEventLogger.kEventChangePaymentMethod);
                        super.requestGPayPayment();
                    } else {
                        showBusyDots("Updating...");
                        eventLogger.setValue("cash payment", "from_payment_method", AppEventLogger.kEventChangePaymentMethod);
                        eventLogger.setValue("card payment", "to_payment_method", AppEventLogger.kEventChangePaymentMethod);
                        checkDeviceDataAndProceed();
                    }
                    eventLogger.setValue(booking.status.toString(), AppEventLogger.kBookingStatus, AppEventLogger.kEventChangePaymentMethod);
                }
            } else if (resultCode == RESULT_FIRST_USER) {
                // Cash clears selectedCard and shows the cash row; it is sent to the server with
                // the same visibility and status rule as a card.
                selectedCard = null;
                displayCard(null);
                if (!isConfirmBookingScreenOn() && (!(booking.status == DispatchStatus.PICKED_UP || booking.status == DispatchStatus.ACCEPTED))) {
                    getBookingDetail(booking.bookingID, false);
                } else {
                    eventLogger.setValue("cash payment", "to_payment_method", AppEventLogger.kEventChangePaymentMethod);
                    eventLogger.setValue("card payment", "from_payment_method", AppEventLogger.kEventChangePaymentMethod);
                    eventLogger.setValue(booking.status.toString(), AppEventLogger.kBookingStatus, AppEventLogger.kEventChangePaymentMethod);
                    updateSelectedCard(SELECTED_CASH_EFTPOS, "");
                }
            } else {
                // A cancelled card list reloads the booking so the payment row matches the server.
                getBookingDetail(booking.bookingID, false);
            }
        } else if (RequestCodes.fromValue(requestCode) == RequestCodes.GOOGLE_PAY_REQUEST) {

            switch (resultCode) {
                // In the Google Pay API this result code means an error, and the payment falls
                // back to cash.
                case RESULT_FIRST_USER:
                    AutoResolveHelper.getStatusFromIntent(data);
                    updateSelectedCard(SELECTED_CASH_EFTPOS, "");
                    break;
                case RESULT_OK:
                    // The payment token is a JSON string parsed into GPayBrainTreeResponseModel.
                    // An error in it is shown; otherwise the first card is used, and with no cards
                    // the payment falls back to cash.
                    PaymentData paymentData = PaymentData.getFromIntent(data);
                    String rawToken = paymentData.getPaymentMethodToken().getToken();
                    Log.i("ZZZZ", "gpay token received");

                    // now convert rawToken to gPayResponse
                    GPayBrainTreeResponseModel gPayBTResponse = new Gson().fromJson(rawToken, GPayBrainTreeResponseModel.class);
                    if (gPayBTResponse.getError() != null) {
                        popupDialogManager.showErrorMessage("Google Pay Error", gPayBTResponse.getError().getMessage(), null);
                    } else if (gPayBTResponse.getAndroidPayCards().size() > 0) {
                        gPayTokenToCardId(gPayBTResponse.getAndroidPayCards().get(0));
                    } else {
                        updateSelectedCard(SELECTED_CASH_EFTPOS, "");
                    }
                    break;

                case RESULT_CANCELED:
                    // A cancelled Google Pay sheet only hides the busy indicator and leaves the
                    // payment as it was.
                    hideBusyDots();
                    break;
            }
        } else if (requestCode == RequestCodes.GET_NOTES.value) {
            if (resultCode == RESULT_OK) {
                // The label shows the default driver_note text when the notes are empty. The notes
                // are saved straight away, with the long timeout.
                bookingNotes = data.getStringExtra(BundleKey.NOTES_TO_DRIVER.key);
                if (TextUtils.isEmpty(bookingNotes)) {
                    textViewDriverNote.setText(R.string.driver_note);
                } else {
                    textViewDriverNote.setText(bookingNotes);
                }
                saveNotesTask = new SaveNotesTask(this, this);
                saveNotesTask.execute(booking.bookingID, bookingNotes);
                stopHandler.postDelayed(stopAsyncTaskRunnable, Params.TIMEOUT_LONG);

            }
        } else if (resultCode == RESULT_OK && requestCode == RequestCodes.ILLUSTRATION_CANCEL_BOOKING.value) {
            // RESULT_OK from the cancel illustration confirms the cancel. A picked up booking is
            // reported as a wrong pickup, and any other status is cancelled.
            try {
                popupDialogManager.hideAll();
            } catch (Exception e) {

            }
            Bundle params = new Bundle();
            params.putString("eventCategory", "Button");
            params.putString("eventAction", "Touch");
            params.putString("eventLabel", "Cancel Booking");
            CabsApplication.getFirebaseAnalytics().logEvent("view_item", params);

            BaseDrawerAppCompatActivity.setWhereIsMyCabScreen(false);
            this.isFromLiveTracking = false;
            if (booking.status == DispatchStatus.PICKED_UP) {
                // need to alert if it is a wrong pickup or not
                wrongPickup(booking.bookingID);
            } else {
                // The state must be CANCEL_BOOKING before restartWatchDog, because watchDogRunner
                // stops as soon as it sees NONE.
                currentState = ACTIVITY_STATE.CANCEL_BOOKING;
                cancelBookingStartTime = System.currentTimeMillis();
                cancelBooking(booking.bookingID, isFromLiveTracking);
                restartWatchDog();
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The fragment gets the map too, and its touch listener shows the recenter button when the
        // map is touched during PICKED_UP, which leaves center mode.
        mapFragment.onMapReady(googleMap);
        this.gMap = googleMap;
        mapFragment.setMapTouchListener(new MapTouchListener() {
            @Override
            public void MapTouched() {
                if (booking != null && booking.status == DispatchStatus.PICKED_UP) {
                    recenterBtn.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void MapReleased() {
            }

            @Override
            public void MapUnSettled() {
            }

            @Override
            public void MapSettled() {
            }
        });
        if (gMap != null) {
            gMap.setTrafficEnabled(false);
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                gMap.setMyLocationEnabled(true);
            }
            gMap.getUiSettings().setCompassEnabled(false);
            gMap.getUiSettings().setTiltGesturesEnabled(false);
            gMap.getUiSettings().setMyLocationButtonEnabled(false);
            gMap.setMyLocationEnabled(false);

            // Centre the map on the pickup location if we have one.
            if (booking.pickupGeoPoint.latitude != null && booking.pickupGeoPoint.longitude != null) {
                LatLng position = new LatLng(booking.pickupGeoPoint.latitude, booking.pickupGeoPoint.longitude);
                gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 14));
            }

            gMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            // The listener returns true, which consumes marker taps, so the map does not open info
            // windows or move the camera for them.
            gMap.setOnMarkerClickListener(marker -> true);
        }

        ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Set up map as necessary by checking map object and obtaining a reference to
     * it if we do not yet have one.
     */
    private void setUpMapIfNeeded() {
        if (gMap == null) {
            // The map arrives later in onMapReady; until then gMap is null and the map steps that
            // check it are skipped.
            mapFragment = ((CustomMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_booking_frg));
            mapFragment.getMapAsync(this);
        } else {
            ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION);
        }
    }


    /**
     * Moves the car marker through the queued animation points, polling the queue again when it is empty.
     */
    private void animateMarker() {
        // Starts a loop on animationHandler that keeps reposting itself and consumes
        // animationPointQueue. It runs until animationHandler callbacks are cleared: by onPause,
        // by a fresh ACCEPTED or PICKED_UP tracking start, or at the end of a road animation.
        // The last two start it again.
        // carMarker must exist before the call, because its position is read when the runnable is
        // built.
        Runnable markerAnimator = new Runnable() {
            // Starting point of the next step; it is updated after each animated move so the
            // bearing is always taken from where the marker is going next.
            LatLng fromLatLng = carMarker.getPosition();

            public void run() {
                // Each tick takes at most one point, so points are shown in order and one at a
                // time.
                if (!animationPointQueue.isEmpty()) {
                    LogUtil.print(Log.DEBUG, getLocalClassName(), "Animation start!");
                    AnimationPoint animationPoint = animationPointQueue.poll();
                    LatLng toLatLng = new LatLng(animationPoint.lat, animationPoint.lng);

                    // the first two points only move the marker without animating
                    if (animationStepCount++ > 1) {
                        // An unchanged position is checked again after 50 ms without rotating.
                        // Otherwise the marker is turned toward the new point, moved over the
                        // point's duration, and the next tick is posted after that duration plus
                        // 50 ms, so a 2000 ms point reposts at 2050 ms.
                        if (!MapUtil.latLngEquals(fromLatLng, toLatLng)) {
                            float bearing = MapUtil.getBrngLoc(fromLatLng, toLatLng);

                            carMarker.setRotation(bearing);

                            MarkerAnimation.animateMarkerToICS(carMarker, toLatLng, new LatLngInterpolator.LinearFixed(), animationPoint.durationMs);

                            fromLatLng = toLatLng;

                            animationHandler.postDelayed(this, animationPoint.durationMs + 50);
                            // After pickup the camera follows the car over the same duration, and
                            // the info window is hidden so it does not cover the route.
                            if (booking.status == DispatchStatus.PICKED_UP) {
                                try {
                                    if (carMarker != null) {
                                        if (carMarker.isInfoWindowShown()) {
                                            carMarker.hideInfoWindow();
                                        }
                                    }
                                } catch (Exception ex) {
                                }
                                Log.i("ZZZZZ", "animateMarker.gMap.animateCamera");
                                gMap.animateCamera(CameraUpdateFactory.newLatLng(fromLatLng), animationPoint.durationMs, null);
                            }
                        } else {
                            animationHandler.postDelayed(this, 50);
                        }
                    } else {

                        // The first two points place the marker directly, so it does not glide in
                        // from a stale position.
                        carMarker.setPosition(toLatLng);
                        animationHandler.postDelayed(this, 50);
                    }
                } else {
                    // Set a timer to wait if if there are any points in the queue
                    LogUtil.print(Log.DEBUG, getLocalClassName(), "Animation skipped!");
                    animationHandler.postDelayed(this, ANIMATE_MARKER_DEFAULT_INTERVAL);
                }
            }
        };
        markerAnimator.run();
    }

    private void animateMarkerFromGoogleRoute(Route route) {
        // The marker must exist. A route with fewer than two points has no segment and is ignored.
        if (carMarker == null) return;
        List<LatLng> routePoints = route.points;
        if (routePoints != null) {
            final int segmentCount = routePoints.size() - 1;
            if (segmentCount <= 0) return;
            Queue<LatLng> latLngQueue = new LinkedList<>();
            latLngQueue.addAll(routePoints);
            // The route is played over about 11 s split evenly by integer division: 23 points give
            // 22 segments of 500 ms, and 4 points give 3 segments of 3666 ms.
            final int segmentDuration = 11000 / segmentCount;
            Runnable markerAnimator = new Runnable() {
                int i = 1;
                // The initializer takes the route's first point, the start, off the queue. run
                // then polls exactly segmentCount further points.
                LatLng toLatLng = latLngQueue.poll();
                LatLng fromLatLng = carMarker.getPosition();

                public void run() {
                    // i runs from 1 to segmentCount, taking one more point per step; after the
                    // last segment the else branch hands control back to animateMarker.
                    if (i++ <= segmentCount) {
                        toLatLng = latLngQueue.poll();

                        // The marker tag holds the point where the heading was last updated, so
                        // short hops are measured from that point instead of from the last step.
                        LatLng previousLatLng = (LatLng) carMarker.getTag();
                        if (previousLatLng == null) {
                            previousLatLng = carMarker.getPosition(); // first run, use the current latlng
                        }

                        float[] results = new float[1];
                        Location.distanceBetween(fromLatLng.latitude,
                                fromLatLng.longitude,
                                toLatLng.latitude,
                                toLatLng.longitude, results);

                        // only change rotation every 5 meters.
                        if (animationStepCount++ <= 1 || results[0] >= 5) {
                            float bearing = MapUtil.getBrngLoc(previousLatLng, toLatLng);
                            carMarker.setRotation(bearing);
                            // Moves the info window anchor around the marker's edge to follow the
                            // heading. Bearing 0 gives u 0.5, v 0 (top centre); bearing 90 gives
                            // angle -π/2, so u 0 and v 0.5 (left middle).
                            double angle = -bearing * Math.PI / 180;
                            double anchorU = 0.5 + 0.5 * Math.sin(angle);
                            double anchorV = 0.5 - 0.5 * Math.cos(angle);

                            carMarker.setInfoWindowAnchor((float) anchorU, (float) anchorV);
                            carMarker.setTag(toLatLng); // ensure we update current latlng every five meters
                        }

                        MarkerAnimation.animateMarkerToICS(carMarker, toLatLng, new LatLngInterpolator.LinearFixed(), segmentDuration);
                        fromLatLng = toLatLng;

                        // After pickup, in center mode, the camera follows with duration
                        // max(segment - 500, 500): a 2000 ms segment pans in 1500 ms, and a 700 ms
                        // segment in 500 ms. Otherwise the info window is shown.
                        if (booking.status == DispatchStatus.PICKED_UP && inCenterMode()) {
                            Log.i("ZZZZZ", "animateMarkerFromGoogleRoute.gMap.animateCamera");
                            gMap.animateCamera(CameraUpdateFactory.newLatLng(fromLatLng), Math.max(segmentDuration - 500, 500), null);
                        } else {
                            carMarker.showInfoWindow();
                        }
                        animationHandler.postDelayed(this, segmentDuration);
                    } else {
                        // The route is done. This clears every pending callback on
                        // animationHandler, including any queued step of the animateMarker loop,
                        // then starts that loop again from where the route left the car.
                        animationHandler.removeCallbacksAndMessages(null);
                        animateMarker();
                    }
                }
            };

            // The first step starts 500 ms after the route arrives.
            animationHandler.postDelayed(markerAnimator, 500);
        }
    }

    boolean inCenterMode() {
        // Center mode means the recenter button is hidden; mapMoving shows it, and recenter hides
        // it again.
        return recenterBtn.getVisibility() != View.VISIBLE;
    }

    void progressBarRunning(boolean run) {
        // Running shows a thick indeterminate bar while a driver is sought; stopped shows a thin
        // determinate one.
        if (run) {
            nMyBookingDetailsProgressBar.setIndeterminate(true);
            nMyBookingDetailsProgressBar.setScaleY(2f);
        } else {
            nMyBookingDetailsProgressBar.setIndeterminate(false);
            nMyBookingDetailsProgressBar.setScaleY(0.5f);
        }
    }

    private void setUpPopupFutureBooking() {
        // Screen for a booking with dispatch still in the future: no busy bar, no we-send line, a
        // scheduled title, and the pickup clock time shown.
        progressBarRunning(false);

        setupSATSSNotificationTimer();


        ivDriverPanelInfoCallDriver.setVisibility(View.VISIBLE);

        if (nMyBookingDetailsWeSend.getVisibility() != View.GONE) {
            nMyBookingDetailsWeSend.setVisibility(View.GONE);
        }
        if (!nMyBookingDetailsTitle.getText().equals("Booking scheduled")) {
            nMyBookingDetailsTitle.setText("Booking scheduled");
        }
        if (!nMyBookingDetailsThankYou.getText().equals(getString(R.string.thanks_for_booking_cab))) {
            nMyBookingDetailsThankYou.setText(R.string.thanks_for_booking_cab);
        }
        nMyBookingDetailsNumber.setText("" + booking.dispatchBookingID);

        // A named place wins over the short street address for the pickup line.
        if (booking.puLocations.size() > 0) {
            String puAddress = booking.puLocations.get(0).address.toShortAddressString();
            if (booking.puLocations.get(0).address.place != null && !LibUtilities.stringIsNullOrEmptyOrBlank(booking.puLocations.get(0).address.place.name)) {
                puAddress = booking.puLocations.get(0).address.place.name;
            }

            nMyBookingDetailsAddress.setText(puAddress);
        }

        if (booking.destLocations != null && booking.destLocations.size() > 0) {
            String doAddress = booking.destLocations.get(0).address.toSuburbAddressString();
            // A destination whose text starts with "AS REQUESTED" (any case) is shown as "To be
            // confirmed"; otherwise a named place wins over the suburb text.
            if (doAddress.toUpperCase().startsWith("AS REQUESTED")) {
                doAddress = "To be confirmed";
            } else if (booking.destLocations.get(0).address.place != null && !LibUtilities.stringIsNullOrEmptyOrBlank(booking.destLocations.get(0).address.place.name)) {
                doAddress = booking.destLocations.get(0).address.place.name;
            }

            nMyBookingDetailsDropOffAddress.setText(doAddress);
        }

        // The day of week comes from the raw calendar. The time is formatted and parsed back into
        // a new calendar, then shown as "hh:mm aa", for example 14:05 as "02:05 PM", and as a day
        // label plus "dd MMM", for example "05 MAR".
        int dow = booking.pickupTime.get(Calendar.DAY_OF_WEEK);
        String pickupTime = LibUtilities.dateFormat(booking.pickupTime, "yyyy-MM-dd'T'HH:mm:ss");

        GregorianCalendar calendar = LibUtilities.dateFromDBDateTime(pickupTime);

        String bookingNow = LibUtilities.dateFormat(calendar, "hh:mm aa").toUpperCase();
        nMyBookingDetailsNow.setText(bookingNow);

        pickupTime = Utilities.intToStringDay(dow).toUpperCase() + " " + LibUtilities.dateFormat(calendar, "dd MMM").toUpperCase();

        nMyBookingDetailsTime.setText(pickupTime);

        resolveCarType(booking.carType, nMyBookingDetailsCarTypeImage, nMyBookingDetailsCarTypeName, nMyBookingDetailsCarSeats);
    }

    private String resolveCarSeats() {
        // "1-11" is shown unless a seat condition is present. The shown code derives the count
        // from the condition id by subtracting 100 or 10, and a later matching condition overrides
        // an earlier one.
        String seats = "1-11";
        for (Condition condition : booking.getConditions()) {
            switch (condition) {
                case ONE_SEATER:
                case TWO_SEATER:
                case THREE_SEATER:
                case FOUR_SEATER:
                    seats = String.valueOf(condition.id - 100);
                    break;
                case FIVE_SEATER:
                    seats = "5";
                    break;
                case SIX_SEATER:
                case SEVEN_SEATER:
                case EIGHT_SEATER:
                case NINE_SEATER:
                case TEN_SEATER:
                case ELEVEN_SEATER:
                    seats = String.valueOf(condition.id - 10);
                    break;
                default:
                    break;
            }
        }
        return seats;
    }

    private void resolveCarType(CarType carType, ImageView carTypeImage, TextView carTypeName,
                                TextView carSeats) {
        // Only MAXI reads the booking's seat conditions; any type not listed falls back to the
        // sedan icon, name and "1-4".
        switch (carType) {
            case ANY:
                carTypeImage.setImageResource(R.drawable.car_icon_sedan);
                carTypeName.setText(getResources().getString(R.string.closest));
                carSeats.setText("1-4");
                break;

            case SEDAN:
                carTypeImage.setImageResource(R.drawable.car_icon_sedan);
                carTypeName.setText("Sedan");
                carSeats.setText("1-4");
                break;

            case WAGON:
                carTypeImage.setImageDrawable(getResources().getDrawable(R.drawable.car_icon_wagon));
                carTypeName.setText("Wagon");
                carSeats.setText("1-4");
                break;

            case MAXI:
                carTypeImage.setImageResource(R.drawable.car_icon_maxi);
                carTypeName.setText("MAXI TAXI");
                carSeats.setText(resolveCarSeats());
                break;

            case ONE_WHEELCHAIR:
                carTypeImage.setImageDrawable(getResources().getDrawable(R.drawable.car_icon_wheelchair));
                carTypeName.setText("Wheelchair");
                carSeats.setText("1");
                break;

            case TWO_WHEELCHAIRS:
                carTypeImage.setImageDrawable(getResources().getDrawable(R.drawable.car_icon_wheelchair));
                carTypeName.setText("Wheelchair");
                carSeats.setText("1");
                break;

            case SILVER_SERVICE:
                carTypeImage.setImageDrawable(getResources().getDrawable(R.drawable.car_icon_silver_service));
                carTypeName.setText("Silver Service");
                carSeats.setText("1-4");
                break;

            case TAXI:
                carTypeImage.setImageResource(R.drawable.car_icon_sedan);
                carTypeName.setText("Taxi");
                carSeats.setText("1-4");
                break;
            case PRIVATE_HIRE:
                carTypeImage.setImageDrawable(getResources().getDrawable(R.drawable.icon_private_hire));
                carTypeName.setText("Private Hire");
                carSeats.setText("1-4");
                break;
            case LIMO:
                carTypeImage.setImageDrawable(getResources().getDrawable(R.drawable.icon_limo));
                carTypeName.setText("ExampleLimo");
                carSeats.setText("1-4");
                break;
            case SUV:
                carTypeImage.setImageDrawable(getResources().getDrawable(R.drawable.car_icon_suv));
                carTypeName.setText("SUV");
                carSeats.setText("1-4");
                break;


            default:
                carTypeImage.setImageResource(R.drawable.car_icon_sedan);
                carTypeName.setText("Sedan");
                carSeats.setText("1-4");
        }
    }

    void cancelNotificationTimer() {
        // Hides a visible panel and removes the three queued messages. The handler itself is kept,
        // so setupNotificationTimer does not schedule them again.
        if (notificationHandler != null) {
            if (nMyBookingDetailsNotiPanel.getVisibility() == View.VISIBLE) {
                slideUp(nMyBookingDetailsNotiPanel, null);
            }
            notificationHandler.removeCallbacks(notificationMsg1);
            notificationHandler.removeCallbacks(notificationMsg2);
            notificationHandler.removeCallbacks(notificationMsg3);
        }
    }

    void setupSATSSNotificationTimer() {
        // Applies only when the first pickup's suburb is in state SA. It assumes the pickup has an
        // address with a suburb and a state.
        if (booking.puLocations.size() > 0) {
            if (booking.puLocations.get(0).address.suburb.state.equalsIgnoreCase("SA")) {
                if (satssNotificationHandler == null) {
                    satssNotificationHandler = new Handler();
                    satssNotificationHandler.postDelayed(satssNotificationMsg, 3 * 1000);
                }
            }
        }
    }

    void setupNotificationTimer() {
        // Schedules messages at 40, 120 and 300 s after the first dispatching or delay screen; the
        // null check keeps repeated status polls from scheduling them twice.
        if (notificationHandler == null) {
            notificationHandler = new Handler();
            notificationHandler.postDelayed(notificationMsg1, 40 * 1000);
            notificationHandler.postDelayed(notificationMsg2, 120 * 1000);
            notificationHandler.postDelayed(notificationMsg3, 300 * 1000);
        }
    }

    private void setUpDispatching() {
        // Also runs for ACCEPTED and PICKED_UP, which then call cancelNotificationTimer right
        // after it, so the reassurance messages are scheduled and removed in the same pass.
        progressBarRunning(true);

        if (gMap != null) {
            // Map panning is turned off while the driver is being sought.
            gMap.getUiSettings().setScrollGesturesEnabled(false);
        }

        setupSATSSNotificationTimer();
        setupNotificationTimer();
        if (dispatchCdTimer != null) {
            dispatchCdTimer.cancel();
        }

        setupBookingDetails();
        if (nMyBookingDetailsWeSend.getVisibility() != View.VISIBLE) {
            nMyBookingDetailsWeSend.setVisibility(View.VISIBLE);
        }
        if (!nMyBookingDetailsThankYou.getText().equals(getString(R.string.driver_being_contacted))) {
            nMyBookingDetailsThankYou.setText(R.string.driver_being_contacted);
        }
    }

    void checkAndSetOff(View view) {
        // These helpers change a view only when its state differs, so repeated status polls do not
        // trigger needless layout passes.
        if (view.getVisibility() == View.VISIBLE) {
            view.setVisibility(View.INVISIBLE);
        }
    }

    void checkAndSetOn(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
        }
    }

    void checkAndSet(TextView view, String str) {
        if (!view.getText().toString().equals(str)) {
            view.setText(str);
        }
    }

    void setupBookingDetails() {
        // Same pickup, drop-off and date rules as setUpPopupFutureBooking, but written through
        // checkAndSet and without the clock line. The car type is resolved once per activity.
        String puAddress = "";
        String doAddress = "";
        String bookingId = "";
        String pickupTime = "";

        bookingId = "" + booking.dispatchBookingID;
        checkAndSet(nMyBookingDetailsNumber, bookingId);
        if (booking.puLocations.size() > 0) {
            puAddress = booking.puLocations.get(0).address.toShortAddressString();
            if (booking.puLocations.get(0).address.place != null && !LibUtilities.stringIsNullOrEmptyOrBlank(booking.puLocations.get(0).address.place.name)) {
                puAddress = booking.puLocations.get(0).address.place.name;
            }
        }
        checkAndSet(nMyBookingDetailsAddress, puAddress);

        if (booking.destLocations != null && booking.destLocations.size() > 0) {
            doAddress = booking.destLocations.get(0).address.toSuburbAddressString();
            if (doAddress.toUpperCase().startsWith("AS REQUESTED")) {
                doAddress = "To be confirmed";
            } else if (booking.destLocations.get(0).address.place != null && !LibUtilities.stringIsNullOrEmptyOrBlank(booking.destLocations.get(0).address.place.name)) {
                doAddress = booking.destLocations.get(0).address.place.name;
            }
            checkAndSet(nMyBookingDetailsDropOffAddress, doAddress);
        }

        int dow = booking.pickupTime.get(Calendar.DAY_OF_WEEK);
        pickupTime = LibUtilities.dateFormat(booking.pickupTime, "yyyy-MM-dd'T'HH:mm:ss");

        GregorianCalendar calendar = LibUtilities.dateFromDBDateTime(pickupTime);

        pickupTime = Utilities.intToStringDay(dow).toUpperCase() + " " + LibUtilities.dateFormat(calendar, "dd MMM").toUpperCase();

        checkAndSet(nMyBookingDetailsTime, pickupTime);

        if (!carTypeDisplayed) {
            carTypeDisplayed = true;
            resolveCarType(booking.carType, nMyBookingDetailsCarTypeImage, nMyBookingDetailsCarTypeName, nMyBookingDetailsCarSeats);
        }
    }

    public void setUpDelay() {
        // Used instead of setUpDispatching when the booking's delay is over 15 minutes; it adds no
        // SATSS message and changes no texts.
        progressBarRunning(true);

        setupNotificationTimer();

        setupBookingDetails();
    }

    private void setUpDriverPhoneNumber(String value) {
        // A non-blank number switches the call icon to calling the driver; a blank one leaves it
        // on the general call action.
        boolean isNotEmptyCarNo = !LibUtilities.stringIsNullOrEmptyOrBlank(value);
        callText.setText(isNotEmptyCarNo ? R.string.call_driver : R.string.call);
    }

    Handler watchDogHandler = new Handler();
    /**
     * Time of the last cancel attempt; watchDogRunner compares against it to space retries 10 s
     * apart.
     */
    long cancelBookingStartTime = System.currentTimeMillis();

    /**
     * NONE stops the watchdog; CANCEL_BOOKING keeps it retrying until a successful cancel callback
     * resets it.
     */
    enum ACTIVITY_STATE {
        NONE,
        CANCEL_BOOKING,
    }

    ACTIVITY_STATE currentState = ACTIVITY_STATE.NONE;

    // Retries the cancel request every 10 seconds while a cancellation is pending
    final Runnable watchDogRunner = new Runnable() {
        @Override
        public void run() {
            // Ticks every second once started and keeps posting itself while CANCEL_BOOKING is
            // set, and the cancel is sent again once more than 10 s have passed since the last
            // attempt. A successful callback sets NONE, which ends the ticks.
            switch (currentState) {
                case CANCEL_BOOKING:
                    if ((System.currentTimeMillis() - cancelBookingStartTime) > 10 * 1000) {
                        cancelBooking(booking.bookingID, isFromLiveTracking);
                        cancelBookingStartTime = System.currentTimeMillis();
                    }
                    break;
                default:
                    return;
            }
            restartWatchDog();
        }
    };

    void restartWatchDog() {
        // Each call adds one more pending tick, and the ticks repost themselves while the state is
        // CANCEL_BOOKING.
        watchDogHandler.postDelayed(watchDogRunner, 1000);
    }

    boolean isConfirmBookingScreenOn() {
        // The confirm screen becomes visible once processBooking sees a live status; payment
        // changes are sent and card rows drawn only while it is.
        return nMyBookingDetailsScreen.getVisibility() == View.VISIBLE;
    }

    private void displayCard(CardToDisplay cardToDisplay) {
        Log.i("ZZZZZ", "cardToDisplay = " + cardToDisplay);
        // The card is stored even while the screen is hidden, so the status callback can draw it
        // later. The branch order is Google Pay, Apple Pay, a card with an id while payment is
        // available, then cash. A longer card number shows only its last four digits, so
        // "123456789" shows "6789".
        this.currentCardToDisplay = cardToDisplay;
        if (isConfirmBookingScreenOn()) {
            if (cardToDisplay != null && cardToDisplay.isGPay()) {
                nMyBookingDetailsPaymentImage.setImageResource(Utilities.getCardResourceIdByCardType(CardType.GPAY));
                if (cardToDisplay.cardNumberDisplay.length() > 4) {
                    nMyBookingDetailsPaymentText.setText(cardToDisplay.cardType + " " + cardToDisplay.cardNumberDisplay.substring(cardToDisplay.cardNumberDisplay.length() - 4) + " is selected");
                } else {
                    nMyBookingDetailsPaymentText.setText(cardToDisplay.cardType + " " + cardToDisplay.cardNumberDisplay + " is selected");
                }
                paymentTitle.setText(R.string.gpay_payment_title);
                paymentOptionLabel.setText(R.string.pay_option);
            } else if (cardToDisplay != null && cardToDisplay.isApplePay()) {
                nMyBookingDetailsPaymentImage.setImageResource(Utilities.getCardResourceIdByCardType(CardType.APPLEPAY));
                nMyBookingDetailsPaymentText.setText(R.string.apple_pay_payment_subtitle);
                paymentTitle.setText(R.string.apple_pay_payment_title);
                paymentOptionLabel.setText(R.string.pay_option);
            } else if (cardToDisplay != null && !LibUtilities.stringIsNullOrEmptyOrBlank(cardToDisplay.cardId) && isPaymentAvailable()) {
                nMyBookingDetailsPaymentImage.setImageResource(Utilities.getCardResourceIdByCardType(cardToDisplay.cardType));

                if (cardToDisplay.cardNumberDisplay.length() > 4) {
                    nMyBookingDetailsPaymentText.setText(cardToDisplay.cardType + " " + cardToDisplay.cardNumberDisplay.substring(cardToDisplay.cardNumberDisplay.length() - 4) + " is selected");
                } else {
                    nMyBookingDetailsPaymentText.setText(cardToDisplay.cardType + " " + cardToDisplay.cardNumberDisplay + " is selected");
                }
                paymentTitle.setText(R.string.card_payment_title);
                paymentOptionLabel.setText(R.string.pay_option);
            } else {
                Drawable cashIcon = DrawableCompat.wrap(getResources().getDrawable(R.drawable.icon_payment_cash));
                nMyBookingDetailsPaymentImage.setImageDrawable(cashIcon);
                nMyBookingDetailsPaymentText.setText(R.string.default_payment_sub_title);
                paymentTitle.setText(R.string.default_payment_title);
                paymentOptionLabel.setText(R.string.card_pay_option);
            }
        }
    }
    @BindView(R.id.paymentTitle)
    TextView paymentTitle;
    @BindView(R.id.paymentOptionLabel)
    TextView paymentOptionLabel;
    @BindView(R.id.n_my_booking_details_payment_text)
    TextView nMyBookingDetailsPaymentText;

    private void openPaymentsList() {
        // Without the payment feature an illustration is shown instead of the card list. A
        // non-empty paymentCardId is logged as card payment and an empty one as cash.
        if (!isPaymentAvailable()) {
            Intent paymentNotAvailable = new Intent(this, IllustrationActivity.class);
            paymentNotAvailable.putExtra(BundleKey.ILLUSTRATION_TYPE.key, IllustrationCategory.PAYMENT_NOT_AVAILABLE);
            startActivity(paymentNotAvailable);
            return;
        }

        eventLogger.trackAttemptCountForEvent(AppEventLogger.kEventAttemptChangePaymentMethod);
        eventLogger.setValue(booking.status.toString(), AppEventLogger.kBookingStatus, AppEventLogger.kEventAttemptChangePaymentMethod);
        eventLogger.setValue(booking.paymentCardId.length() > 0 ? "card payment" : "cash payment", "current_payment_method", AppEventLogger.kEventAttemptChangePaymentMethod);

        AppEventLogger.logEventWithName(AppEventLogger.kEventAttemptChangePaymentMethod, eventLogger.logParameters(AppEventLogger.kEventAttemptChangePaymentMethod));

        Intent intent = new Intent(this, PaymentCardListActivity.class);
        // The list is opened for selection only: cash is offered and the default card is left as
        // it is. The choice returns under SELECT_CARD.
        intent.putExtra(BundleKey.MY_CARDS.key, false);
        intent.putExtra(BundleKey.SHOW_CASH_OPTION.key, true);
        intent.putExtra(BundleKey.PAYMENT_AVAILABLE.key, isPaymentAvailable());
        intent.putExtra(BundleKey.DONT_UPDATE_DEFAULT.key, true);
        startActivityForResult(intent, RequestCodes.SELECT_CARD.value);
        overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
    }

    void setCarAnimationStarted(boolean value) {
        carAnimationStarted = value;
    }


    private MarkerOptions createMarkerOptions(MarkerOptions markerOptions, int iconResId) {
        // Builds the marker options once and reuses them on later calls.
        if (markerOptions == null) {
            return MapUtil.createMarker(this, iconResId);
        }

        return markerOptions;
    }


    private void showMarkers() {
        if (gMap != null) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            LatLng puLatLng = null;
            // The A pin is added once, only while the booking is ACCEPTED and its first pickup has
            // coordinates.
            boolean hasPickUpLocation = booking != null && booking.puLocations != null && booking.puLocations.size() > 0;
            boolean hasPickUpAddress = booking != null && hasPickUpLocation && booking.puLocations.get(0).address != null;
            if (hasPickUpAddress && booking.puLocations.get(0).address.geoPoint != null) { //update PU location
                puLatLng = new LatLng(booking.puLocations.get(0).address.geoPoint.latitude, booking.puLocations.get(0).address.geoPoint.longitude);
            }

            if (pickupMarker == null && this.booking != null) { // the A pin is only added for an accepted booking
                if (puLatLng != null) {
                    if (booking.status == DispatchStatus.ACCEPTED) {
                        pickupMarkerOptions = createMarkerOptions(pickupMarkerOptions, R.drawable.pin_a);

                        pickupMarkerOptions.position(puLatLng).anchor(0.5f, 0.5f);
                        pickupMarker = gMap.addMarker(pickupMarkerOptions);
                        builder.include(puLatLng);
                    }
                }
            }
            // Added to display DROPOFF Location PIN when booking status is PICKED UP

            if (!bMarkerShown && booking != null && dropOffMarker == null) {
                if (booking.status == DispatchStatus.PICKED_UP) {
                    bMarkerShown = true;
                    if (booking.destLocations.size() > 0) {
                        if (booking.destLocations.get(0).address != null) {
                            if (booking.destLocations.get(0).address.geoPoint != null) {
                                if (booking.destLocations.get(0).address.geoPoint.latitude != 0.0) {
                                    final MarkerOptions markerOptions = createMarkerOptions(null, R.drawable.pin_b);
                                    LatLng dropOffLatLng = new LatLng(booking.destLocations.get(0).address.geoPoint.latitude, booking.destLocations.get(0).address.geoPoint.longitude);
                                    markerOptions.position(dropOffLatLng).anchor(0.5f, 0.5f);
                                    dropOffMarker = gMap.addMarker(markerOptions);
                                    builder.include(dropOffLatLng);
                                }
                            }
                        }
                    }
                    recenter(null);
                }
            }
            // The camera jumps to the pickup at zoom 14 only on the first call; markerShown then
            // blocks further jumps.
            if (puLatLng != null && !markerShown) {
                Log.i("ZZZZZ", "showMarkers.gMap.animateCamera");
                gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(puLatLng, 14));
            }
            markerShown = true;
        }


    }

    boolean carTypeDisplayed = false;
    boolean markerShown = false;
    boolean bMarkerShown = false;


    private void findDriverAndAssignToGlobalList_local() {
        // Matches the requested driver number against each local driver by equality or
        // containment; the last match wins. A request "12" matches both "12" and "112", so
        // whichever comes later in localDrivers becomes default_driver.
        if (CenteredHomeScreen.globalreqDriverNo != null && !CenteredHomeScreen.globalreqDriverNo.isEmpty()) {
            if (CenteredHomeScreen.localDrivers.size() > 0) {
                for (DriverDetails driverDetails : CenteredHomeScreen.localDrivers) {
                    if (driverDetails.dispatch_driver_number.equals(CenteredHomeScreen.globalreqDriverNo) || driverDetails.dispatch_driver_number.contains(CenteredHomeScreen.globalreqDriverNo)) {
                        CenteredHomeScreen.default_driver = CenteredHomeScreen.localDrivers.indexOf(driverDetails);
                        CenteredHomeScreen.defaultDriverPresent = true;
                    }
                }
            }
        }
    }

    private void processBooking() {
        // Single place where the screen reacts to a status. Each active branch schedules the next
        // status poll itself, which keeps the polling going; the ending statuses finish the
        // activity instead.
        toolbar.setVisibility(View.INVISIBLE);
        currCarNumber = booking.carNumber;

        dispatchSystemId = String.valueOf(booking.dispatchSystemID);

        if (booking.pickupGeoPoint.latitude != null && booking.pickupGeoPoint.longitude != null) {
            puLatLng = new LatLng(booking.pickupGeoPoint.latitude, booking.pickupGeoPoint.longitude);
            latitude = String.valueOf(booking.pickupGeoPoint.latitude);
            longitude = String.valueOf(booking.pickupGeoPoint.longitude);
        }

        switch (booking.status) {
            case NOT_DISPATCHED:
                showMarkers();
                enableSideMenu(false);
                if (nMyBookingDetailsScreen.getVisibility() != View.VISIBLE) {
                    nMyBookingDetailsScreen.setVisibility(View.VISIBLE);
                }
                BaseDrawerAppCompatActivity.setWhereIsMyCabScreen(true);
                // A positive dispatchInSec means a future booking, shown as scheduled; otherwise
                // the screen shows the driver search.
                if (this.booking.dispatchInSec > 0) {
                    setUpPopupFutureBooking();
                } else {
                    setUpDispatching();
                }
                checkAndSetOn(nMyBookingDetailsMarkerPanel);
                // Waiting for dispatch changes slowly, so the next poll comes in 60 s unless the
                // accepted push shortens it.
                updateStatusHandler.postDelayed(updateStatusRunnable, UPDATE_BOOKING_STATUS_INTERVAL_LONG);
                break;
            case DISPATCHING:
                sharedPreferencesHelper.setDispatchStatus(true);
                if (sharedPreferencesHelper.getAcceptedStatus() == true && sharedPreferencesHelper.getDispatchStatus() == true) {
                    driver_present_linear.setVisibility(View.GONE);
                    driver_not_present_linear.setVisibility(View.VISIBLE);
                }
                // The same car seen dispatching again counts as a job recall and is logged with
                // bookingStatusReverse, which is 1 if an ACCEPTED came in between.
                if (acceptedCarNumber != null && booking.carNumber.equals(acceptedCarNumber)) {
                    eventLogger.setIntegerValue(bookingStatusReverse, "booking_status_reverse", AppEventLogger.kEventJobRecall);
                    AppEventLogger.logEventWithName(AppEventLogger.kEventJobRecall, eventLogger.logParameters(AppEventLogger.kEventJobRecall));
                }
                acceptedCarNumber = booking.carNumber;
                bookingStatusReverse = 0;
                checkAndSetOn(nMyBookingDetailsMarkerPanel);

                showMarkers();
            // DISPATCHING has no break, so it continues into this group after logging and showing
            // markers.
            case ACKNOWLEDGED:
            case ASSIGNED:
            case REJECT:
            case RECALL:
                driverPanelShown = false;
                driverAvatarUpdated = false;
                checkAndSetOn(nMyBookingDetailsMarkerPanel);
                enableSideMenu(false);
                // A different car from the one last accepted resets the animation flag so tracking
                // starts again for it.
                if (!currCarNumber.equalsIgnoreCase(prevAcceptedCarNumber)) {
                    setCarAnimationStarted(false);
                }
                if (nMyBookingDetailsScreen.getVisibility() != View.VISIBLE) {
                    nMyBookingDetailsScreen.setVisibility(View.VISIBLE);
                }
                BaseDrawerAppCompatActivity.setWhereIsMyCabScreen(true);
                // Over 900 s of delay selects the delay screen: 1200 s shows the delay screen, 600
                // s the dispatching one.
                if (this.booking.delayInSec > (15 * 60)) { //delay in sec > 15min
                    setUpDelay();
                } else {
                    setUpDispatching();
                }
                updateStatusHandler.postDelayed(updateStatusRunnable, UPDATE_BOOKING_STATUS_INTERVAL);

                showMarkers();
                break;
            case ACCEPTED:
                sharedPreferencesHelper.setAcceptedStatus(true);
                setUpDispatching();
                checkAndSetOn(ivDriverPanelInfoCallDriver);
                mapTinter.enableTouch = true;
                cancelNotificationTimer();
                bookingStatusReverse = 1;

                enableSideMenu(true);
                prevAcceptedCarNumber = currCarNumber;
                if (!currCarNumber.equalsIgnoreCase(prevAcceptedCarNumber)) {
                    setCarAnimationStarted(!carAnimationStarted);
                }
                checkAndSetOn(toolbar);
                BaseDrawerAppCompatActivity.setWhereIsMyCabScreen(true);
                checkAndSetOff(nMyBookingDetailsMarkerPanel);
                checkAndSetOn(nMyBookingDetailsScreen);
                checkAndSetOff(nMyBookingDetailsThankYou);
                checkAndSetOff(nMyBookingDriverInfoPanel);
                checkAndSetOff(nMyBookingInfoPanel);
                checkAndSetOff(nMyBookingDetailsMapOverlay);
                checkAndSetOff(nMyBookingDetailsSoundWave);


                // Asks for a road route from the vehicle to the first pickup; GET_GOOGLE_ROUTE
                // turns its duration into the minutes-away text.
                getDistanceFromDriver();
                checkAndSetOn(llayoutEnRoute);
                checkAndSetOn(rlTopNotificationWindow);
                // Runs once per tracking start: it logs the accepted event, clears old animation
                // steps, restarts the marker loop if the marker exists, and fetches the driver
                // phone and details.
                if (!carAnimationStarted && booking.puLocations.size() > 0) {
                    eventLogger.setValue(AppEventLogger.afterDispatchingTime(booking.dispatchInSec), "after_dispatching", AppEventLogger.kEventJobAccepted);
                    eventLogger.setValue(booking.puLocations.get(0).address.suburb.state, "state", AppEventLogger.kEventJobAccepted);
                    AppEventLogger.logEventWithName(AppEventLogger.kEventJobAccepted, eventLogger.logParameters(AppEventLogger.kEventJobAccepted));
                    carAnimationStarted = true;
                    // Drops pending animation steps of the previous tracking before it restarts,
                    // and starts the marker loop again when the marker is already there.
                    animationHandler.removeCallbacksAndMessages(null);
                    if (carMarker != null) {
                        animateMarker();
                    }

                    getDriverMobileNumber();
                    getDriverDetailsForBooking();

                    // Stop tracking then start tracking using the car number in dispatch update
                    stopTrackingVehicle();
                    startTrackingVehicle();
                }
                if (!tvDriverPanelInfoCarNumber.getText().equals(booking.carNumber)) {
                    tvDriverPanelInfoCarNumber.setText(booking.carNumber);
                }
                updateStatusHandler.postDelayed(updateStatusRunnable, UPDATE_BOOKING_STATUS_INTERVAL);

                showMarkers();
                break;
            case PICKED_UP:
                // The pickup pin is removed once the passenger is on board.
                if (pickupMarker != null) {
                    pickupMarker.remove();
                    pickupMarker = null;
                }
                mapTinter.enableTouch = true;
                setUpDispatching();
                checkAndSetOn(ivDriverPanelInfoCallDriver);
                cancelNotificationTimer();
                enableSideMenu(true);
                progressBarRunning(false);
                if (!bookingDetailsCabTitle.getText().equals(getString(R.string.pick_up_title))) {
                    bookingDetailsCabTitle.setText(R.string.pick_up_title);
                }
                // Opens the driver panel to its first step; after its first call, driverPanelShown
                // keeps later polls from changing the open status.
                showDriverPanel(OuterLayout.OPEN_STATUS.STEP1);
                prevAcceptedCarNumber = currCarNumber;
                if (!currCarNumber.equalsIgnoreCase(prevAcceptedCarNumber)) {
                    setCarAnimationStarted(!carAnimationStarted);
                }
                checkAndSetOn(toolbar);
                BaseDrawerAppCompatActivity.setWhereIsMyCabScreen(true);

                checkAndSetOff(nMyBookingDetailsMapOverlay);
                checkAndSetOff(nMyBookingDetailsMarkerPanel);
                checkAndSetOff(nMyBookingDetailsSoundWave);
                checkAndSetOn(nMyBookingDetailsScreen);

                if (!carAnimationStarted) {
                    carAnimationStarted = true;
                    animationHandler.removeCallbacksAndMessages(null);
                    if (carMarker != null) {
                        animateMarker();
                    }
                    getDriverMobileNumber();
                    if (!driverAvatarUpdated) {
                        getDriverDetailsForBooking();
                    }

                    // Stop tracking then start tracking using the car number in dispatch update
                    stopTrackingVehicle();
                    startTrackingVehicle();
                }
                if (!tvDriverPanelInfoCarNumber.getText().equals(booking.carNumber)) {
                    tvDriverPanelInfoCarNumber.setText(booking.carNumber);
                }
                checkAndSetOff(rlTopNotificationWindow);
                updateStatusHandler.postDelayed(updateStatusRunnable, UPDATE_BOOKING_STATUS_INTERVAL);

                // Adds the destination pin and fits the car and destination on the first picked up update
                zoomToCarLocation();
                if(!bMarkerShown) showMarkers();
                break;

            case COMPLETED:

                // Completion resets the static driver selection shared with CenteredHomeScreen and
                // both stored status flags, then leaves.
                CenteredHomeScreen.driverFeatureIsAvailable = false;
                CenteredHomeScreen.default_driver = -2;
                CenteredHomeScreen.driverDetails_list.clear();
                CenteredHomeScreen.localDrivers.clear();
                sharedPreferencesHelper.setAcceptedStatus(false);
                sharedPreferencesHelper.setDispatchStatus(false);
                finish();
                break;
            case CANCELLED:
                CenteredHomeScreen.driverFeatureIsAvailable = false;
                CenteredHomeScreen.default_driver = -2;
                CenteredHomeScreen.driverDetails_list.clear();
                CenteredHomeScreen.localDrivers.clear();

                enableSideMenu(true);
                if (destMarker != null) {
                    destMarker.remove();
                    destMarker = null;
                }
                // CANCELLED has no break: after removing the destination pin it continues into the
                // next group, which resets the driver globals and finishes.
                super.updateScreenWidget();
            case NO_JOB:
            case UNKNOWN:
            case AUTO_DISCARD:
            case NO_CAR_AVAILABLE:
            case STOP:
                CenteredHomeScreen.driverFeatureIsAvailable = false;
                CenteredHomeScreen.default_driver = -2;
                CenteredHomeScreen.driverDetails_list.clear();
                CenteredHomeScreen.localDrivers.clear();
                finish();
                break;
            default:
                finish();
                break;
        }

    }

    // On the first picked up update, add the destination pin and fit it together with the car on the map
    private void zoomToCarLocation() {
        // Needs a non-zero vehicle position and destination. It adds the destination pin and
        // animates the camera to fit both points with 20 px padding.
        if (firstZoomAfterPickedUp) {
            firstZoomAfterPickedUp = false;
            if (booking.destLocations != null && booking.destLocations.size() > 0) {
                if (booking.vehicleGeoPoint != null && booking.vehicleGeoPoint.latitude != 0 && booking.vehicleGeoPoint.longitude != 0) {
                    if (booking.destLocations != null && booking.destLocations.size() > 0) {
                        BccLocation bccLocation = booking.destLocations.get(0); // We only handle processing of first destination
                        if (bccLocation != null && bccLocation.geoPoint != null && bccLocation.geoPoint.latitude != 0 && bccLocation.geoPoint.longitude != 0) {
                            destMarker = gMap.addMarker(new MarkerOptions()
                                    .position(new LatLng(bccLocation.geoPoint.latitude, bccLocation.geoPoint.longitude))
                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_pin_destination))
                            );

                            LatLngBounds.Builder builder = LatLngBounds.builder();
                            builder.include(new LatLng(bccLocation.geoPoint.latitude, bccLocation.geoPoint.longitude));
                            builder.include(new LatLng(booking.vehicleGeoPoint.latitude, booking.vehicleGeoPoint.longitude));
                            Log.i("ZZZZZ", "booking.vehicleGeoPoint = " + booking.vehicleGeoPoint.latitude + ", " + booking.vehicleGeoPoint.longitude);
                            LatLngBounds bounds = builder.build();
                            Log.i("ZZZZZ", "zoomToCarLocation.gMap.animateCamera");
                            gMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 20));
                        }
                    }
                }
            }
        }
    }

    private void getBookingDetail(long bookingID, boolean showDialogOnDone) {
        // The result arrives as GET_BOOKING_DETAIL, which sets up the whole screen; a failed load
        // is retried after 3 s from there.
        boolean isConnected = isInternetConnected();
        if (isConnected) {
            getBookingDetailTask = new GetBookingDetailTask(this, this);
            getBookingDetailTask.execute(bookingID);
            stopHandler.postDelayed(stopAsyncTaskRunnable, Params.TIMEOUT_SHORT);
        } else {
            popupDialogManager.showErrorMessage(DIALOG_TITLE_INTERNET_ERROR, "Unable to retrieve booking details", null);
        }
    }

    private void getBookingStatus(long bookingID) {
        // Without a connection an error is shown unless the activity is destroyed, and the polling
        // chain stops until another path posts a poll again.
        boolean isConnected = isInternetConnected();
        if (isConnected) {
            getBookingStatusTask = new GetBookingStatusTask(this, this);
            getBookingStatusTask.execute(bookingID);
            stopHandler.postDelayed(stopAsyncTaskRunnable, Params.TIMEOUT_SHORT);
        } else if (!isDestroyed()) {
            popupDialogManager.showErrorMessage(DIALOG_TITLE_INTERNET_ERROR, "Unable to retrieve booking status", null);
        }
    }

    private void getDriverMobileNumber() {
        // The result arrives as PAX_CONNECT_PHONE, which retries every 5 s on error.
        boolean isConnected = isInternetConnected();
        if (isConnected) {
            getPaxConnectPhoneTask = new GetPaxConnectPhoneTask(this, this);
            getPaxConnectPhoneTask.execute(booking.bookingID);
            stopHandler.postDelayed(stopAsyncTaskRunnable, Params.TIMEOUT_SHORT);
        } else {
            popupDialogManager.showErrorMessage(DIALOG_TITLE_INTERNET_ERROR, "Unable to retrieve booking details", null);
        }
    }

    private void startTrackingVehicle() {
        // Skipped while the car number is blank. Its GET_VEHICLE_DETAILS callback starts both the
        // position polling and the point generation.
        if (!LibUtilities.stringIsNullOrEmptyOrBlank(currCarNumber)) {
            getVehicleDetailsTask = new GetVehicleDetailsTask(getApplicationContext(), this);
            getVehicleDetailsTask.execute(currCarNumber);
            stopHandler.postDelayed(stopAsyncTaskRunnable, Params.TIMEOUT_SHORT);
        }
    }

    private void stopTrackingVehicle() {
        // Removes the pending poll and generation posts and cancels a running poll, so a fresh
        // start does not overlap with old ones.
        if (updateVehicleGeoPointsHandler != null) {
            updateVehicleGeoPointsHandler.removeCallbacks(updateVehicleGeoPointsRunnable);
        }
        if (generateAnimationPointsHandler != null) {
            generateAnimationPointsHandler.removeCallbacks(getAnimationPointsRunnable);
        }
        if (getVehicleGeoPointsTask != null && getVehicleGeoPointsTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            getVehicleGeoPointsTask.cancel(true);
        }
    }

    private void getVehicleGeoPoints() {
        // Sends the car number, dispatch system id and pickup coordinates, each wrapped by
        // Injection; the reply arrives as GET_VEHICLE_GEO_POINTS.
        if (!LibUtilities.stringIsNullOrEmptyOrBlank(currCarNumber)) {
            getVehicleGeoPointsTask = new GetVehicleGeoPointsTask(getApplicationContext(), this);
            getVehicleGeoPointsTask.execute(Injection.carNumber(currCarNumber), Injection.dispatchSystemID(dispatchSystemId),
                    Injection.Latitude(latitude), Injection.Longitude(longitude));
            stopHandler.postDelayed(stopAsyncTaskRunnable, Params.TIMEOUT_SHORT);
        }
    }

    private void getBookingPaymentCard(String cardId) {
        // The result arrives as GET_ONE_CARD, which stores and shows the card.
        boolean isConnected = isInternetConnected();
        if (isConnected) {
            getCardsTask = new GetCardsTask(this, this);
            getCardsTask.execute(cardId);

            stopHandler.postDelayed(stopAsyncTaskRunnable, Params.TIMEOUT_SHORT);
        } else {
            popupDialogManager.showErrorMessage(DIALOG_TITLE_INTERNET_ERROR, ERROR_INTERNET, null);
        }
    }

    private void updateSelectedCard(String cardId, String deviceData) {
        // Keeps the device data so the next card change can skip the token fetch. The update runs
        // on the shared pool, and its result, success or not, reloads the booking detail.
        this.deviceData = deviceData;
        boolean isConnected = isInternetConnected();
        if (!isConnected) {
            hideBusyDots();
            popupDialogManager.showErrorMessage(DIALOG_TITLE_INTERNET_ERROR, ERROR_INTERNET, null);
            return;
        }
        loadingIndicatorPanel.getVisibility();
        showBusyDots("Updating...");
        updatePaymentCardTask = new UpdatePaymentCardTask(this, this);
        updatePaymentCardTask.setCardID(cardId);
        updatePaymentCardTask.setDeviceData(deviceData);
        updatePaymentCardTask.executeOnExecutor(threadPoolExecutor, booking.bookingID);
        stopHandler.postDelayed(stopAsyncTaskRunnable, Params.TIMEOUT_SHORT);
    }


    private void getDriverDetailsForBooking() {
        // Uses the Rx service instead of the task. On success it fills the driver name and avatar
        // and opens the driver panel; errors are shown as a message.
        mCompositeDisposable.add(cabsApiService.getDriverDetail(booking.bookingID).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribeWith(new DisposableObserver<DriverDetail>() {
                    @Override
                    public void onNext(DriverDetail driverDetail) {
                        driverAvatarUpdated = true;
                        tvDriverPanelInfoDriverName.setText(Html.fromHtml(getString(R.string.drivers_name, driverDetail.displayName)));
                        if (!TextUtils.isEmpty(driverDetail.imageUrl)) {
                            rivDriverAvatar.setImageUrl(driverDetail.imageUrl);
                        }
                        showDriverPanel(OuterLayout.OPEN_STATUS.STEP1);
                    }
                    @Override
                    public void onError(Throwable e) {
                        Log.d("zzzz","error");
                        showErrorMessage(e.getMessage());
                    }

                    @Override
                    public void onComplete() {
                        Log.d("zzzz","driver detail complete");
                    }
                }));
    }

    private void getDistanceFromDriver() {
        // Requires a first pickup with coordinates and a vehicle position in the booking.
        if (booking.puLocations.size() > 0) {
            getGoogleRoute(new LatLng(booking.vehicleGeoPoint.latitude, booking.vehicleGeoPoint.longitude),
                    new LatLng(booking.puLocations.get(0).address.geoPoint.latitude, booking.puLocations.get(0).address.geoPoint.longitude));
        }
    }

    private void getGoogleRoute(LatLng src, LatLng dest) {
        // The plain route is only used for the minutes-away text; its result arrives as
        // GET_GOOGLE_ROUTE.
        String googleRouteRequestURL = RouteProvider.getUrl(src.latitude, src.longitude, dest.latitude, dest.longitude, false);
        getGoogleRouteTask = new GetGoogleRouteTask(this);
        getGoogleRouteTask.execute(googleRouteRequestURL);
        stopHandler.postDelayed(stopAsyncTaskRunnable, Params.TIMEOUT_SHORT);
    }

    private void getGoogleRouteForVehicleAnimation(LatLng src, LatLng dest) {
        // A previous route request is cancelled first, so only the newest jump is animated; the
        // result arrives as GET_GOOGLE_ROUTE_WITH_VEHICLE_ID.
        synchronized (this) {
            if (getGoogleRouteWithVehicleIDTask != null) {
                getGoogleRouteWithVehicleIDTask.cancel(true);
            }
        }
        getGoogleRouteWithVehicleIDTask = new GetGoogleRouteWithVehicleIDTask(this, Injection.carNumber(booking.carNumber), 0, src, dest);
        String googleRouteRequestURL = RouteProvider.getUrl(src.latitude, src.longitude, dest.latitude, dest.longitude, false);
        getGoogleRouteWithVehicleIDTask.execute(googleRouteRequestURL);
        stopHandler.postDelayed(stopAsyncTaskRunnable, Params.TIMEOUT_SHORT);
    }

    private void generateAnimationPoints() {
        LogUtil.print(Log.DEBUG, getLocalClassName(), "Start to process vehicle points.");

        try {
            // Drains the queue in arrival order. Points older than the last one are dropped, and
            // repeated positions only update lastGeoPoint.
            while (!vehicleLocationQueue.isEmpty()) {
                GeoPoint geoPoint = vehicleLocationQueue.poll();
                LogUtil.print(Log.DEBUG, getLocalClassName(), "Processing vehicle point " + geoPoint.toString() + ". UpdatedTime: " + LibUtilities.toLogDateString(geoPoint.updatedTime));
                if (geoPoint.updatedTime.before(lastGeoPoint.updatedTime)) {
                    LogUtil.print(Log.DEBUG, getLocalClassName(), "Old time!!! " + LibUtilities.toLogDateString(lastGeoPoint.updatedTime));
                    continue;
                }
                if (MapUtil.geoPointEquals(geoPoint, lastGeoPoint)) {
                    lastGeoPoint = geoPoint;
                    continue; // Ensure not being called by Google Maps API repeatedly
                }
                LogUtil.print(Log.DEBUG, getLocalClassName(), "LastGeoPoint UpdatedTime: " + LibUtilities.toLogDateString(lastGeoPoint.updatedTime));
                long timeDiffInMs = geoPoint.updatedTime.getTimeInMillis() - lastGeoPoint.updatedTime.getTimeInMillis();

                LatLng previousPoint = new LatLng(lastGeoPoint.latitude, lastGeoPoint.longitude);
                LatLng nextPoint = new LatLng(geoPoint.latitude, geoPoint.longitude);

                lastGeoPoint = geoPoint;

                // A gap under 2.5 s, or a move under 10 m, becomes one straight step lasting the
                // gap: 2 s gives 2000 ms, and 8 s with 6 m gives 8000 ms. A longer move, such as 8
                // s with 150 m, asks for a road route and returns.
                if (timeDiffInMs < 2500) {
                    // Less than 2.5 seconds, then move to point directly
                    animationPointQueue.offer(new AnimationPoint(geoPoint.latitude, geoPoint.longitude, (int) timeDiffInMs));
                    LogUtil.print(Log.DEBUG, getLocalClassName(), "Point " + geoPoint.toString() + " has been added into the Animation Queue (time threshold).");
                } else {
                    float distance = MapUtil.distanceBetweenLatLngs(previousPoint, nextPoint);
                    if ((int) distance < 10) {
                        animationPointQueue.offer(new AnimationPoint(geoPoint.latitude, geoPoint.longitude, (int) timeDiffInMs));
                        LogUtil.print(Log.DEBUG, getLocalClassName(), "Point " + geoPoint.toString() + " has been added into the Animation Queue (distance threshold).");
                    } else {
                        getGoogleRouteForVehicleAnimation(previousPoint, nextPoint);
                        LogUtil.print(Log.DEBUG, getLocalClassName(), "Start to call Google for " + previousPoint.toString() + " => " + nextPoint.toString());
                        // Returning skips the reschedule at the end; the route callback calls this
                        // method again, and any remaining points wait in the queue until then.
                        return;
                    }
                }
            }
        } catch (Exception ex) {
        }

        generateAnimationPointsHandler.postDelayed(getAnimationPointsRunnable, GENERATE_ANIMATION_POINTS_INTERVAL);
    }

    void addCarMarker(LatLng center) {
        // The marker icon name depends on the build flavour and is sized for the current zoom. The
        // marker is flat, so its rotation stays aligned with the map.
        String markerIconName = BuildFlavor.SILVER_SERVICE.value.equalsIgnoreCase("goldcoast") ? "marker_silver_service" : "marker_white_taxi";

        BitmapDescriptor icon = IconUtils.findIconByNameAndZoom(this, markerIconName, gMap.getCameraPosition().zoom);

        MarkerOptions markerOptions = new MarkerOptions()
                .position(center)
                .anchor(0.5f, 0.5f)
                .icon(icon)
                .title(currCarNumber)
                .flat(true);

        carMarker = gMap.addMarker(markerOptions); // Set a car marker
    }


    @Override
    public void handleCallback(Object obj, AsyncTaskType taskType, boolean isErrorOccurred) {
        Log.i("ZZZZZ", "handleCallback: " + taskType);
        // Clears the pending timeout before handling any result.
        stopHandler.removeCallbacks(stopAsyncTaskRunnable);
        switch (taskType) {
            case WRONG_PICKUP:
                eventLogger.setValue(isErrorOccurred ? AppEventLogger.vFalse : AppEventLogger.vTrue, AppEventLogger.kSuccess, AppEventLogger.kEventWrongPickup);
                AppEventLogger.logEventWithName(AppEventLogger.kEventWrongPickup, eventLogger.logParameters(AppEventLogger.kEventWrongPickup));
                // A wrong pickup closes the screen whether or not the report succeeded.
                resetCarSelection = true;
                finish();
                break;
            case CANCEL_BOOKING:
                if (isFromLiveTracking) {
                    eventLogger.setValue(isErrorOccurred ? AppEventLogger.vFalse : AppEventLogger.vTrue, AppEventLogger.kSuccess, AppEventLogger.kEventWrongPickup);
                    AppEventLogger.logEventWithName(AppEventLogger.kEventWrongPickup, eventLogger.logParameters(AppEventLogger.kEventWrongPickup));
                } else {
                    eventLogger.setValue(isErrorOccurred ? AppEventLogger.vFalse : AppEventLogger.vTrue, AppEventLogger.kSuccess, AppEventLogger.kEventCancelBooking);
                    if (isErrorOccurred) {
                        eventLogger.setValue(AppEventLogger.vFailReasonServerError, AppEventLogger.kFailReason, AppEventLogger.kEventCancelBooking);
                    }
                    AppEventLogger.logEventWithName(AppEventLogger.kEventCancelBooking, eventLogger.logParameters(AppEventLogger.kEventCancelBooking));
                }
                super.updateScreenWidget();
                // A failed cancel keeps the watchdog in CANCEL_BOOKING, so it sends the request
                // again after 10 s.
                if (isErrorOccurred) {
                    return;
                }
                currentState = ACTIVITY_STATE.NONE;
                // Recording the id lets other screens ignore this booking's cancellation later.
                sharedPreferencesHelper.setIgnoredCancelledBookingId(booking.bookingID);
                resetCarSelection = true;
                finish();
                break;
            case GET_VEHICLE_DETAILS:
                getVehicleGeoPoints();
                generateAnimationPoints();
                break;

            case GET_VEHICLE_GEO_POINTS:
                // The reply is an array whose second element is the list of points. The last point
                // is used only when the list has more than one entry; otherwise the vehicle
                // position from the last status is used.
                Object[] paramsGetVehicleGeoPoints = (Object[]) obj;
                if (isErrorOccurred) {
                    updateVehicleGeoPointsHandler.postDelayed(updateVehicleGeoPointsRunnable, currentGeoPointsCallInMs);
                    return;
                }
                GeoPoint geoPoint = booking.vehicleGeoPoint;

                ArrayList points = (ArrayList) paramsGetVehicleGeoPoints[1];
                if (points != null && points.size() > 1) {
                    geoPoint = (GeoPoint) points.get(points.size() - 1);
                }
                // The first position creates the car marker. After pickup the view recenters;
                // otherwise the car and pickup are framed together.
                if (carMarker == null && gMap != null) {
                    LatLng center = new LatLng(geoPoint.latitude, geoPoint.longitude);
                    addCarMarker(center);
                    if (booking.status == DispatchStatus.PICKED_UP) {
                        recenter(null);
                    } else {
                        LatLngBounds bounds = LatLngBounds.builder()
                                .include(center)
                                .include(puLatLng)
                                .build();
                        float infoWindowHeight = getResources().getDimension(R.dimen.confirm_booking_layout_info_panel);
                        float actionBarHeight = getResources().getDimension(R.dimen.confirm_booking_layout_title);

                        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

                        // Padding is the info panel plus title height, capped at 40% of the
                        // shorter screen side: 200 + 56 px on a 1080 x 1920 screen gives min(256,
                        // 432) = 256.
                        int maxPadding = (int) (Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels) * 0.4);
                        int padding = Math.min((int) (infoWindowHeight + actionBarHeight), maxPadding);

                        // Bounds with a shared latitude or longitude, such as car and pickup at
                        // the same point, are skipped, and the camera is not moved.
                        if (isNotZero(bounds)) {
                            gMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
                        }
                    }

                    lastGeoPoint = geoPoint;

                    // The loop is started here, when the marker is created, and again only where
                    // it was just cleared (a tracking restart or a road animation's end), so one
                    // marker never gets two loops.
                    animateMarker();
                } else {
                    // While the car is on its way, the info window is refreshed with the car
                    // number on each poll.
                    if (booking.status == DispatchStatus.ACCEPTED) {
                        try {
                            if (carMarker != null) {
                                if (carMarker.isInfoWindowShown()) {
                                    carMarker.hideInfoWindow();
                                }
                                carMarker.setTitle(booking.carNumber);
                                if (!carMarker.isInfoWindowShown()) {
                                    carMarker.showInfoWindow();
                                }
                            }
                        } catch (Exception ex) {
                        }
                    }
                }

                boolean offerSuccess = vehicleLocationQueue.offer(geoPoint);
                LogUtil.print(Log.DEBUG, getLocalClassName(), "Point " + geoPoint.toString() + " has been added into the VL Queue " + (offerSuccess ? "successfully." : "unsuccessfully."));

                int nextCallTimeInMs;
                // The server's callBackInSec becomes the next delay, clamped to 1 to 12 s: 5 gives
                // 5000 ms and 20 gives 12000. Zero or less gives 12000, and a missing value
                // becomes 30000, which the clamp also cuts to 12000.
                if (geoPoint.callBackInSec != null) {
                    nextCallTimeInMs = geoPoint.callBackInSec.intValue() * 1000;
                } else {
                    nextCallTimeInMs = 30000; // 30 second, the default will be 30 second
                }
                if (nextCallTimeInMs > 0) {
                    if (nextCallTimeInMs < TRACK_VEHICLE_MIN_INTERVAL) {
                        nextCallTimeInMs = TRACK_VEHICLE_MIN_INTERVAL;
                    } else if (nextCallTimeInMs > TRACK_VEHICLE_MAX_INTERVAL) {
                        nextCallTimeInMs = TRACK_VEHICLE_MAX_INTERVAL;
                    }
                } else {
                    nextCallTimeInMs = TRACK_VEHICLE_MAX_INTERVAL;
                }
                LogUtil.print(Log.DEBUG, getLocalClassName(), "Next call in " + nextCallTimeInMs + " ms.");
                currentGeoPointsCallInMs = nextCallTimeInMs;
                updateVehicleGeoPointsHandler.postDelayed(updateVehicleGeoPointsRunnable, currentGeoPointsCallInMs);
                break;

            case GET_VEHICLE_GEO_POINTS_TLC:
                // Same handling as GET_VEHICLE_GEO_POINTS for replies of this type: marker
                // creation, queueing and the clamped next poll.
                Object[] paramsGetVehicleGeoPoints2 = (Object[]) obj;
                if (isErrorOccurred) {
                    updateVehicleGeoPointsHandler.postDelayed(updateVehicleGeoPointsRunnable, currentGeoPointsCallInMs);
                    return;
                }
                GeoPoint geoPoint2 = booking.vehicleGeoPoint;

                ArrayList points2 = (ArrayList) paramsGetVehicleGeoPoints2[1];
                if (points2 != null && points2.size() > 1) {
                    geoPoint2 = (GeoPoint) points2.get(points2.size() - 1);
                }
                if (carMarker == null && gMap != null) {
                    LatLng center = new LatLng(geoPoint2.latitude, geoPoint2.longitude);
                    addCarMarker(center);

                    if (booking.status == DispatchStatus.PICKED_UP) {
                        recenter(null);
                    } else {
                        LatLngBounds bounds = LatLngBounds.builder()
                                .include(center)
                                .include(puLatLng)
                                .build();
                        float infoWindowHeight = getResources().getDimension(R.dimen.confirm_booking_layout_info_panel);
                        float actionBarHeight = getResources().getDimension(R.dimen.confirm_booking_layout_title);

                        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

                        int maxPadding = (int) (Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels) * 0.4);
                        int padding = Math.min((int) (infoWindowHeight + actionBarHeight), maxPadding);

                        if (isNotZero(bounds)) {
                            gMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
                        }
                    }

                    lastGeoPoint = geoPoint2;

                    animateMarker();
                } else {
                    if (booking.status == DispatchStatus.ACCEPTED) {
                        try {
                            if (carMarker != null) {
                                if (carMarker.isInfoWindowShown()) {
                                    carMarker.hideInfoWindow();
                                }
                                carMarker.setTitle(booking.carNumber);
                                if (!carMarker.isInfoWindowShown()) {
                                    carMarker.showInfoWindow();
                                }
                            }
                        } catch (Exception ex) {
                        }
                    }
                }

                boolean offerSuccess2 = vehicleLocationQueue.offer(geoPoint2);
                LogUtil.print(Log.DEBUG, getLocalClassName(), "Point " + geoPoint2.toString() + " has been added into the VL Queue " + (offerSuccess2 ? "successfully." : "unsuccessfully."));

                int nextCallTimeInMs2;
                if (geoPoint2.callBackInSec != null) {
                    nextCallTimeInMs2 = geoPoint2.callBackInSec.intValue() * 1000;
                } else {
                    nextCallTimeInMs2 = 30000; // 30 second, the default will be 30 second
                }
                if (nextCallTimeInMs2 > 0) {
                    if (nextCallTimeInMs2 < TRACK_VEHICLE_MIN_INTERVAL) {
                        nextCallTimeInMs2 = TRACK_VEHICLE_MIN_INTERVAL;
                    } else if (nextCallTimeInMs2 > TRACK_VEHICLE_MAX_INTERVAL) {
                        nextCallTimeInMs2 = TRACK_VEHICLE_MAX_INTERVAL;
                    }
                } else {
                    nextCallTimeInMs2 = TRACK_VEHICLE_MAX_INTERVAL;
                }
                LogUtil.print(Log.DEBUG, getLocalClassName(), "Next call in " + nextCallTimeInMs2 + " ms.");
                currentGeoPointsCallInMs = nextCallTimeInMs2;
                updateVehicleGeoPointsHandler.postDelayed(updateVehicleGeoPointsRunnable, currentGeoPointsCallInMs);
                break;

            case GET_GOOGLE_ROUTE:
                if (isErrorOccurred) {
                    return;
                }

                try {
                    Route route = (Route) obj;
                    // Whole minutes. For example, 420 gives 7 and 3900 gives 65. Anything under
                    // 60 is shown as 1 min.
                    int minutes = route.getDuration() / 60;

                    if (minutes <= 0) {
                        minutes = 1;
                    }
                    String minString;
                    // Singular text for exactly one minute, plural for anything more.
                    if (minutes == 1) {
                        minString = minutes + " min away";
                    } else {
                        minString = minutes + " mins away";
                    }
                    tvEnRouteEstimatedTime.setText(minString);
                } catch (Exception ex) {
                }
                break;
            case GET_GOOGLE_ROUTE_WITH_VEHICLE_ID:
                // The route animation runs when it arrived. Point processing resumes either way,
                // because generateAnimationPoints stopped rescheduling itself when it asked for
                // this route.
                if (!isErrorOccurred) {
                    try {
                        RouteWithVehicleID routeWithVehicleID = (RouteWithVehicleID) obj;
                        animateMarkerFromGoogleRoute(routeWithVehicleID.mRoute);
                    } catch (Exception ex) {
                    }
                }
                generateAnimationPoints();
                break;
            case GET_BOOKING_DETAIL:
                if (isErrorOccurred) {
                    // A failed detail load is retried after 3 s on the timer thread, and again on
                    // each failure.
                    TimerTask retry = new TimerTask() {
                        @Override
                        public void run() {
                            getBookingDetail(booking.bookingID, false);
                        }
                    };
                    timer.schedule(retry, 3000);
                    return;
                }
                // The loaded booking replaces the placeholder and any earlier copy.
                booking = (BccBooking) obj;

                if (booking.puLocations.size() > 0) {
                    pickupLocation = booking.puLocations.get(0);
                    // For pickups in state ACT the notes button is hidden.
                    if (pickupLocation != null && pickupLocation.address != null && pickupLocation.address.suburb != null && pickupLocation.address.suburb.state.equals("ACT")) {
                        RelativeLayout btnNotes = (RelativeLayout) findViewById(R.id.n_my_booking_details_notes_btn);
                        btnNotes.setVisibility(View.GONE);
                    }
                    // Other screens read this booking, its fleet and the requested driver number
                    // through these static fields.
                    CenteredHomeScreen.fleetID = booking.fleetID;
                    CenteredHomeScreen.bookingGlobal = booking;
                    CenteredHomeScreen.globalreqDriverNo = booking.reqDriverNo;
                    String notes = booking.puLocations.get(0).remark;
                    // Server notes replace the local ones only when they differ, ignoring case; a
                    // null remark leaves the local notes unchanged.
                    if (notes != null && !notes.equalsIgnoreCase(bookingNotes)) {
                        bookingNotes = notes;
                        if (TextUtils.isEmpty(bookingNotes)) {
                            textViewDriverNote.setText(R.string.driver_note);
                        } else {
                            textViewDriverNote.setText(bookingNotes);
                        }
                    }
                    checkPaymentAvailability();
                }

                // With no saved camera and the car not yet accepted or picked up, the map padding
                // is reset to zero. A saved camera is used up once and cleared.
                if (gMap != null) {
                    if (previousPosition == null) {
                        if (booking.status != DispatchStatus.ACCEPTED && booking.status != DispatchStatus.PICKED_UP) {
                            llMapContainer.getHeight();
                            getResources().getDimension(R.dimen.confirm_booking_center_marker_view_height);
                            setMapPadding(0, 0, 0, 0);
                        }
                    } else {
                        previousPosition = null;
                    }
                }

                CenteredHomeScreen.fleetID = booking.fleetID;
                // Lays out the screen for the status and then reconciles the payment card with the
                // booking.
                processBooking();
                updateCard();
                // For a specific-time booking, the preferred driver status is requested once as
                // well as by the polling thread.
                if (CenteredHomeScreen.cameFromGlobal.equals(TimeMode.SPECIFIC_TIME.toString())) {
                    getPreferredDriverStatus(String.valueOf(booking.bookingID));
                }
                break;
            case GET_BOOKING_STATUS:
                if (isErrorOccurred) {
                    // A not-found message ends the screen. Any other error shows the network-down
                    // illustration and polls again in 3 s.
                    if (errorStringBuilder != null && errorStringBuilder.toString().startsWith("The requested bookings not found.")) {
                        finish();
                    } else {
                        if (!isDestroyed()) {
                            Intent networkDown = new Intent(this, IllustrationActivity.class);
                            networkDown.putExtra(BundleKey.ILLUSTRATION_TYPE.key, IllustrationCategory.NETWORK_DOWN);
                            startActivityForResult(networkDown, RequestCodes.ILLUSTRATION_NETWORK_DOWN.value);
                            updateStatusHandler.postDelayed(updateStatusRunnable, UPDATE_BOOKING_STATUS_INTERVAL); // delay a while to poll again
                        }
                    }
                    return;
                }
                BookingStatusResponse statusResponse = (BookingStatusResponse) obj;
                // Only these fields change between polls; the rest of the booking stays as the
                // detail call loaded it.
                booking.status = statusResponse.status;
                booking.displayStatus = statusResponse.displayStatus;
                booking.carNumber = statusResponse.carNumber;
                booking.vehicleGeoPoint = statusResponse.vehicleGeoPoint;
                booking.delayInSec = statusResponse.delayInSec;
                booking.dispatchInSec = statusResponse.dispatchInSec;

                findDriverAndAssignToGlobalList_local();

                // Starts the driver status loop only when none is running, so polls add no threads.
                if (CenteredHomeScreen.driverFeatureIsAvailable && (threadForDriverStatus == null || !threadForDriverStatus.isAlive())) {
                    threadForDriverStatus = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            while (runningThread) {
                                try {
                                    Thread.sleep(2000);
                                    getPreferredDriverStatus(String.valueOf(booking.bookingID));
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                    threadForDriverStatus.start();
                }


                // The booking's time mode becomes the static mode string that the driver block and
                // preferred-driver checks compare against.
                if (booking.timeMode == TimeMode.SPECIFIC_TIME) {
                    CenteredHomeScreen.cameFromGlobal = TimeMode.SPECIFIC_TIME.toString();
                } else if (booking.timeMode == TimeMode.NEXT_AVAILABLE) {
                    CenteredHomeScreen.cameFromGlobal = TimeMode.NEXT_AVAILABLE.toString();
                }


                processBooking();
                // Redraws the stored card, since the confirm screen may have become visible in
                // processBooking.
                if (currentCardToDisplay != null) {
                    displayCard(currentCardToDisplay);
                }
                if (CenteredHomeScreen.cameFromGlobal.equals(TimeMode.SPECIFIC_TIME.toString())) {
                    getPreferredDriverStatus(String.valueOf(booking.bookingID));
                }

                break;
            case GET_ONE_CARD:
                if (!isErrorOccurred) {
                    // Reply to getBookingPaymentCard; a failure leaves the card shown as it was.
                    selectedCard = (CardToDisplay) obj;
                    displayCard(selectedCard);
                }
                break;

            case GET_DRIVER_DETAILS_FOR_BOOKING:
                if (!isErrorOccurred) {
                    driverAvatarUpdated = true;
                    bookingDriver = (BookingDriver) obj;
                    // The display name is inserted into an HTML string and rendered with
                    // Html.fromHtml; the avatar is set only for a non-blank URL.
                    tvDriverPanelInfoDriverName.setText(Html.fromHtml(getString(R.string.drivers_name, bookingDriver.displayName)));
                    if (!LibUtilities.stringIsNullOrEmptyOrBlank(bookingDriver.imageUrl)) {
                        rivDriverAvatar.setImageUrl(bookingDriver.imageUrl != null ? bookingDriver.imageUrl : "");
                    }
                }
                break;

            case GET_KOUNT_CLIENT_TOKEN:
                if (!isErrorOccurred) {
                    GetKountClientTokenTask.Response kountResponse = (GetKountClientTokenTask.Response) obj;
                    String tokenString = kountResponse.clientToken;

                    BraintreeFragment braintreeFragment;
                    try {
                        // BraintreeFragment is built from the client token, and DataCollector
                        // gathers device data asynchronously. Its reply updates the selected card
                        // or just hides the busy indicator when there is none.
                        braintreeFragment = BraintreeFragment.newInstance(this, tokenString);
                        DataCollector.collectDeviceData(braintreeFragment, new BraintreeResponseListener<String>() {
                            @Override
                            public void onResponse(String deviceDataSetup) {
                                LogUtil.print(Log.DEBUG, getLocalClassName(), "onResponse: " + deviceDataSetup);
                                if (selectedCard != null) {
                                    updateSelectedCard(selectedCard.cardId, deviceDataSetup);
                                } else {
                                    hideBusyDots();
                                }
                            }
                        });
                    } catch (InvalidArgumentException e) {
                        // A token Braintree rejects shows a connection error tagged "2" and
                        // reloads the booking.
                        hideBusyDots();
                        popupDialogManager.showErrorMessage(getString(R.string.info_title_error), getString(R.string.error_connection_error) + "2", null);
                        getBookingDetail(booking.bookingID, false);
                    }
                } else {
                    hideBusyDots();
                    // A failed token fetch shows the task's error text tagged "3" and reloads the
                    // booking.
                    popupDialogManager.showErrorMessage(getString(R.string.info_title_error), errorStringBuilder.toString() + "3", null);
                    getBookingDetail(booking.bookingID, true);
                }
                break;
            case UPDATE_PAYMENT_CARD:
                hideBusyDots();
                // Logs whether the change succeeded and whether device data was sent. On success
                // the new card is drawn; either way the booking is reloaded.
                eventLogger.setValue(isErrorOccurred ? AppEventLogger.vFalse : AppEventLogger.vTrue, AppEventLogger.kSuccess, AppEventLogger.kEventChangePaymentMethod);
                if (!isErrorOccurred) {
                    eventLogger.setValue(deviceData != null && deviceData.length() > 0 ? AppEventLogger.vTrue : AppEventLogger.vFalse, "device_data", AppEventLogger.kEventChangePaymentMethod);
                    AppEventLogger.logEventWithName(AppEventLogger.kEventChangePaymentMethod, eventLogger.logParameters(AppEventLogger.kEventChangePaymentMethod));

                    displayCard(selectedCard);
                } else {
                    AppEventLogger.logEventWithName(AppEventLogger.kEventChangePaymentMethod, eventLogger.logParameters(AppEventLogger.kEventChangePaymentMethod));
                }
                getBookingDetail(booking.bookingID, true);
                break;

            case PAX_CONNECT_PHONE:
                // A failed phone lookup is retried every 5 s until it succeeds.
                if (isErrorOccurred) {

                    TimerTask retry = new TimerTask() {
                        @Override
                        public void run() {
                            getDriverMobileNumber();
                        }
                    };
                    timer.schedule(retry, 5000);
                    return;
                }
                driverPhoneNumber = (String) obj;
                setUpDriverPhoneNumber(driverPhoneNumber);
                break;
            case GET_PREFERRED_DRIVER_STATUS:
                // The third element holds the statuses, and only the first is shown. It is shown
                // only when a requested driver number exists.
                Object[] params = (Object[]) obj;
                if (isErrorOccurred) {
                    return;
                }
                ArrayList<PreferredDriverStatus> statuses = (ArrayList<PreferredDriverStatus>) params[2];
                if (statuses.size() > 0 && !CenteredHomeScreen.globalreqDriverNo.isEmpty()) {
                    showPreferredDriverStatus(statuses.get(0));
                }
                break;
            case GET_APP_FEATURE:
                if (!isErrorOccurred) {
                    try {
                        for (AppFeature feature : (ArrayList<AppFeature>) obj) {
                            // The payment feature is on when any feature is named PaymentV2, in
                            // any case. If none matches, the value stays unknown, and onResume
                            // asks again next time.
                            if ("PaymentV2".equalsIgnoreCase(feature.name)) {
                                setIsPaymentAvailable(true);
                                break;
                            }
                        }
                    } catch (Exception e) {
                    }
                }
                break;
            case SAVE_NOTES:
                // Hides the loading panel whatever the result; a failed save is not reported.
                loadingIndicatorPanel.setVisibility(View.INVISIBLE);
                if (!isErrorOccurred) {
                    Log.i("ZZZZZ", "notes saved");
                }
                break;
            default:
                break;
        }
    }

    private void getDriverDetailsForBooking(long bookingId) {
        // Task-based fetch of the driver details, showing a wait message; its result arrives as
        // GET_DRIVER_DETAILS_FOR_BOOKING.
        boolean isConnected = isInternetConnected();
        if (isConnected) {
            getDriverDetailsForBookingTask = new GetDriverDetailsForBookingTask(this, this);
            popupDialogManager.showWaitMessage();
            getDriverDetailsForBookingTask.execute(bookingId);
            stopHandler.postDelayed(stopAsyncTaskRunnable, Params.TIMEOUT_SHORT);
        }
    }

    private void showPreferredDriverStatus(PreferredDriverStatus driverStatus) {
        // Maps the status string to a code. OFFERED (5) and any unknown string (-1) have no branch
        // below, so the view stays as it was.
        int statusCase = -1;
        switch (driverStatus.preferred_status) {
            case "ACCEPTED":
                statusCase = 0;
                break;
            case "UNASSIGNED":
                statusCase = 1;
                break;
            case "REJECTED":
                statusCase = 2;
                break;
            case "RELEASED":
                statusCase = 3;
                break;
            case "EXPIRED":
                statusCase = 4;
                break;
            case "OFFERED":
                statusCase = 5;
                break;
        }

        switch (statusCase) {
            case 1:
                // Unassigned shows the no-driver block with its explanatory text.
                driver_present_linear.setVisibility(View.GONE);
                driver_not_present_linear.setVisibility(View.VISIBLE);
                driver_not_present_linear_text.setVisibility(View.VISIBLE);
                break;

            case 0:
                // driverConfirmed stays true from here on. A later REJECTED, RELEASED or EXPIRED then
                // blanks the driver.
                driverConfirmed = true;
                // Shows the confirmed driver with a tick, and fills the name and photo from the
                // local driver whose number equals or contains the reported one.
                activity_whereismycab_driver_confirmation.setText("Driver \n Confirmed");
                activity_whereismycab_driver_confirmation.setTextColor(getColor(R.color.primaryConfigColor));
                activity_whereismycab_driver_image_tick.setVisibility(View.VISIBLE);
                driver_present_linear.setVisibility(View.VISIBLE);
                driver_not_present_linear.setVisibility(View.GONE);
                driver_not_present_linear_text.setVisibility(View.GONE);
                for (DriverDetails driverDetails : CenteredHomeScreen.localDrivers) {
                    if (driverDetails.dispatch_driver_number.equals(driverStatus.dispatch_driver_number) || driverDetails.dispatch_driver_number.contains(driverStatus.dispatch_driver_number)) {
                        activity_whereismycab_driver_name.setText(driverDetails.driver_name);
                        Picasso.with(getApplicationContext())
                                .load(driverDetails.driver_profile_image_url)
                                .placeholder(R.drawable.menu_ic_profile_empty_state)
                                .error(R.drawable.menu_ic_profile_empty_state)
                                .into(activity_whereismycab_driver_image);
                    }
                }
                break;


            case 2:
                // Before any confirmation a rejection shows the default driver again; after one,
                // the driver is blanked. These branches index localDrivers with default_driver.
                if (driverConfirmed == false) {
                    Picasso.with(getApplicationContext())
                            .load(CenteredHomeScreen.localDrivers.get(CenteredHomeScreen.default_driver).getDriver_profile_image_url())
                            .placeholder(R.drawable.menu_ic_profile_empty_state)
                            .error(R.drawable.menu_ic_profile_empty_state)
                            .into(activity_whereismycab_driver_image);
                    activity_whereismycab_driver_name.setText(CenteredHomeScreen.localDrivers.get(CenteredHomeScreen.default_driver).getDriver_name());
                } else {
                    blank();
                }
                break;


            case 3:
                // A release matters only after a confirmation; it blanks the driver.
                if (driverConfirmed == true) {
                    blank();
                }
                break;

            case 4:
                if (driverConfirmed == false) {
                    Picasso.with(getApplicationContext())
                            .load(CenteredHomeScreen.localDrivers.get(CenteredHomeScreen.default_driver).getDriver_profile_image_url())
                            .placeholder(R.drawable.menu_ic_profile_empty_state)
                            .error(R.drawable.menu_ic_profile_empty_state)
                            .into(activity_whereismycab_driver_image);
                    activity_whereismycab_driver_name.setText(CenteredHomeScreen.localDrivers.get(CenteredHomeScreen.default_driver).getDriver_name());
                } else {
                    blank();
                }
                break;
        }
    }

    private void blank() {
        // Returns the driver block to an empty awaiting-confirmation state: black text, an empty
        // profile image, no name and no tick.
        activity_whereismycab_driver_confirmation.setTextColor(getColor(R.color.black));
        driver_present_linear.setVisibility(View.VISIBLE);
        driver_not_present_linear.setVisibility(View.GONE);
        driver_not_present_linear_text.setVisibility(View.GONE);
        activity_whereismycab_driver_confirmation.setText("Awaiting \n Confirmation");
        activity_whereismycab_driver_image.setImageDrawable(getResources().getDrawable(R.drawable.menu_ic_profile_empty_state));
        activity_whereismycab_driver_name.setText("");
        activity_whereismycab_driver_image_tick.setVisibility(View.INVISIBLE);
    }

    void recenter(View v) {
        Log.i("ZZZZZ", "recenter");
        // Forces the driver panel to STEP2. With both car and drop-off pins, the camera fits both
        // over 2 s and then zooms to the car at zoomLevel over 2 s; with the car only, it zooms in
        // 1 s. Hiding the button puts the screen back in center mode.
        driverPanelShown = false;
        showDriverPanel(OuterLayout.OPEN_STATUS.STEP2);
        if (carMarker != null) {
            if (dropOffMarker != null) {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                builder.include(carMarker.getPosition());
                builder.include(dropOffMarker.getPosition());
                LatLngBounds bounds = builder.build();

                final int MAP_PADDING = (int) getResources().getDimension(R.dimen.map_padding);
                gMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, MAP_PADDING), 2000, new GoogleMap.CancelableCallback() {
                    @Override
                    public void onFinish() {
                        gMap.animateCamera(CameraUpdateFactory.newLatLngZoom(carMarker.getPosition(), zoomLevel), 2000, null);
                    }

                    @Override
                    public void onCancel() {
                    }
                });
            } else {
                gMap.animateCamera(CameraUpdateFactory.newLatLngZoom(carMarker.getPosition(), zoomLevel), 1000, null);
            }
        }
        recenterBtn.setVisibility(View.INVISIBLE);
    }


    @Override
    public void setErrorMsg(String error) {
        // Replaces the stored message with the given one, or with the generic connection error
        // when it is null; the error paths in handleCallback read it.
        errorStringBuilder.setLength(0);
        if (error != null)
            errorStringBuilder.append(error);
        else
            errorStringBuilder.append(getString(R.string.error_connection_error));
    }

    private boolean isNotZero(LatLngBounds bounds) {
        // False for null bounds or bounds with no height or no width, where framing by padding has
        // no area to fit.
        if (bounds == null) return false;
        if (bounds.northeast.latitude == bounds.southwest.latitude) return false;
        if (bounds.northeast.longitude == bounds.southwest.longitude) return false;
        return true;
    }

    protected void setMapPadding(int left, int top, int right, int bottom) {
        // Skipped until the map is ready.
        if (gMap != null) gMap.setPadding(left, top, right, bottom);
    }

    void updateCard() {
        Log.i("ZZZZZ", "booking.paymentCardId = " + booking.paymentCardId);
        // With no card chosen, the cash row is drawn and the booking's card, if any, is fetched. A
        // booking without a card clears the choice. A different card id, compared ignoring case,
        // is fetched again.
        if (selectedCard == null) {
            displayCard(null);
            if (!LibUtilities.stringIsNullOrEmptyOrBlank(booking.paymentCardId))
                getBookingPaymentCard(booking.paymentCardId);
        } else if (LibUtilities.stringIsNullOrEmptyOrBlank(booking.paymentCardId)) {
            selectedCard = null;
            displayCard(null);
        } else if (!selectedCard.cardId.equalsIgnoreCase(booking.paymentCardId)) {
            getBookingPaymentCard(booking.paymentCardId);
        }
    }

    class SwipeAdapter implements View.OnTouchListener {

        /**
         * Positions and times of the last press and release; a tap is a release within 10 px of
         * the press on both axes.
         */
        float x1, y1, x2, y2, t1, t2;
        Handler myTapHandler;
        int clickCount = 0;
        private int tappedItemId = -1;

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            int action = event.getAction();

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    x1 = event.getX();
                    y1 = event.getY();
                    t1 = System.currentTimeMillis();
                    clickCount++;
                    break;

                case MotionEvent.ACTION_UP:
                    x2 = event.getX();
                    y2 = event.getY();
                    t2 = System.currentTimeMillis();


                    // A second tap within 150 ms finds the first tap's message still queued. It
                    // removes it and calls viewClicked directly instead of onViewClicked.
                    if (myTapHandler != null && myTapHandler.hasMessages(nMyBookingDetailsPanel.getId())) {

                        // We do not want to handle other presses apart from the last one. We will remove the message and force
                        // a timeout here
                        myTapHandler.removeMessages(tappedItemId);

                        tappedItemId = -1; // Reset it to -1
                        viewClicked();
                        return true;
                    }

                    if (Math.abs(x2 - x1) < 10 && Math.abs(y2 - y1) < 10) {


                        tappedItemId = nMyBookingDetailsPanel.getId();
                        // A single tap waits 150 ms; if no second tap comes, the handler calls
                        // onViewClicked.
                        myTapHandler = new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                onViewClicked();
                            }
                        };

                        Message tapMessage = Message.obtain();
                        tapMessage.what = tappedItemId;
                        tapMessage.obj = (Runnable) () -> tappedItemId = -1;
                        myTapHandler.sendMessageDelayed(tapMessage, 150); // wait briefly to see whether a second tap follows
                    } else {
                        // A swipe needs more than 10 px of vertical travel: pressing at y 300 and
                        // releasing at y 250 is a swipe up, and 300 to 350 a swipe down.
                        if ((y1 - 10) > (y2)) {
                            onSwipeUp();
                        } else if ((y2 - 10) > (y1)) {
                            onSwipeDown();
                        }
                    }
                    break;

                default:
                    // Other actions, such as moves, are not consumed.
                    return false;
            }

            return true;
        }

        /**
         * The three hooks do nothing by default; subclasses override the ones they need, as
         * onCreate does for onSwipeUp.
         */
        void onViewClicked() {

        }

        void onSwipeUp() {

        }

        void onSwipeDown() {

        }
    }
}
