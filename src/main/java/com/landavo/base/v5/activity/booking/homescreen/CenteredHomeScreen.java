/*
 * Runs the map-based booking home screen. It finds a pickup address by reverse geocoding or
 * address search, then loads the car types, passenger counts, fares and payment features offered
 * there, and turns a Ready or Book Later tap into a booking request. Network work runs in two
 * ways: AsyncTask subclasses report to handleCallback by AsyncTaskType, and RxJava calls are added
 * to mCompositeDisposable. Many task launches also post the shared stopAsyncTaskRunnable on
 * stopHandler as a 10 s or 30 s timeout. createBooking is re-entrant: it can pause for the SATSS
 * question, a Google Pay card id or device data, and several of those paths call it again once
 * their answer arrives. Nearby taxis are kept moving on the map by a per-car loop that polls,
 * fetches a route and animates.
 */
package com.landavo.base.v5.activity.booking.homescreen;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.transition.AutoTransition;
import android.support.transition.Transition;
import android.support.transition.TransitionListenerAdapter;
import android.support.transition.TransitionManager;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.landavo.api.client.BccApiClient;
import com.landavo.api.global.CarType;
import com.landavo.api.global.CardType;
import com.landavo.api.global.Condition;
import com.landavo.api.global.DispatchStatus;
import com.landavo.api.global.LibUtilities;
import com.landavo.api.global.LocationType;
import com.landavo.api.global.TimeMode;
import com.landavo.api.newmodels.base.V2ResponseModel;
import com.landavo.api.newmodels.base.V3GeoPoint;
import com.landavo.api.newmodels.booking.fare.FareResponse;
import com.landavo.api.newmodels.booking.fare.TaxiFareRequest;
import com.landavo.api.newmodels.booking.polyline.SnailTrainModel;
import com.landavo.api.newmodels.getaddress.BccAddress;
import com.landavo.api.newmodels.getaddress.GeoPoint;
import com.landavo.api.newmodels.passenger.DriverDetails;
import com.landavo.api.response.BookingStatusResponse;
import com.landavo.api.ro.AppFeature;
import com.landavo.api.ro.BccBooking;
import com.landavo.api.ro.BccBookingSummary;
import com.landavo.api.ro.BccLocation;
import com.landavo.api.ro.BccUser;
import com.landavo.api.ro.BccUserV2;
import com.landavo.api.ro.BccVehicle;
import com.landavo.api.ro.BookingRating;
import com.landavo.api.ro.CardToDisplay;
import com.landavo.api.ro.PhoneNumber;
import com.landavo.api.ro.gpay.AndroidPayCard;
import com.landavo.api.ro.gpay.GPayBrainTreeResponseModel;
import com.landavo.api.ro.gpay.MPSNonceResponse;
import com.landavo.api.ro.taxisubsidy.SubsidySchemeDataBinder;
import com.landavo.api.ro.taxisubsidy.SubsidySchemeModel;
import com.landavo.base.v5.R;
import com.landavo.base.v5.StatusBarRemover;
import com.landavo.base.v5.activity.booking.WhereIsMyCabWithConfirmedActivity;
import com.landavo.base.v5.activity.booking.homescreen.adapter.EnhancedCarTypeAdapter;
import com.landavo.base.v5.activity.booking.homescreen.adapter.EnhancedMaxiCarTypeAdapter;
import com.landavo.base.v5.activity.core.BaseDrawerAppCompatActivity;
import com.landavo.base.v5.activity.core.CabsApplication;
import com.landavo.base.v5.activity.illustration.IllustrationActivity;
import com.landavo.base.v5.activity.illustration.IllustrationCategory;
import com.landavo.base.v5.activity.legal.SatssActivity;
import com.landavo.base.v5.activity.payment.cardlist.PaymentCardListActivity;
import com.landavo.base.v5.activity.user.Splash;
import com.landavo.base.v5.analytics.AppEventLogger;
import com.landavo.base.v5.asyctask.AsyncTaskCallback;
import com.landavo.base.v5.asyctask.CreateBookingTask;
import com.landavo.base.v5.asyctask.GetAppFeaturesBySuburbTask;
import com.landavo.base.v5.asyctask.GetBookingDetailTask;
import com.landavo.base.v5.asyctask.GetBookingHistorySummaryTask;
import com.landavo.base.v5.asyctask.GetCarConditionsBySuburbTask;
import com.landavo.base.v5.asyctask.GetCardsTask;
import com.landavo.base.v5.asyctask.GetGoogleRouteWithVehicleIDTask;
import com.landavo.base.v5.asyctask.GetKountClientTokenTask;
import com.landavo.base.v5.asyctask.GetNearbyVehiclesTask;
import com.landavo.base.v5.asyctask.GetVehicleGeoPointsTask;
import com.landavo.base.v5.asyctask.ReverseGeocodeLookupTask;
import com.landavo.base.v5.asyctask.SaveRatingTask;
import com.landavo.base.v5.asyctask.passenger.GetPreferredDrivers;
import com.landavo.base.v5.asyctask.passenger.GetPreferredDriversByBookingID;
import com.landavo.base.v5.asyctask.subsidy.GetSubsidySchemeTask;
import com.landavo.base.v5.chastel.saveDrivers.RateDriver;
import com.landavo.base.v5.getaddress.GetAddressActivity;
import com.landavo.base.v5.global.AsyncTaskType;
import com.landavo.base.v5.global.BuildFlavor;
import com.landavo.base.v5.global.BundleKey;
import com.landavo.base.v5.global.GPayConstants;
import com.landavo.base.v5.global.LogUtil;
import com.landavo.base.v5.global.Params;
import com.landavo.base.v5.global.RequestCodes;
import com.landavo.base.v5.global.RouteWithVehicleID;
import com.landavo.base.v5.global.Utilities;
import com.landavo.base.v5.lib.map.MapUtil;
import com.landavo.base.v5.lib.map.RouteProvider;
import com.landavo.base.v5.lib.markeranimation.LatLngInterpolator;
import com.landavo.base.v5.lib.markeranimation.MarkerAnimation;
import com.landavo.base.v5.util.BitmapUtil;
import com.landavo.base.v5.util.CabUtils;
import com.landavo.base.v5.util.Inject_Booking_status;
import com.landavo.base.v5.view.rating.RatingDialog;
import com.landavo.base.v5.view.recyclerview.DividerItemDecoration;
import com.landavo.pathtrail.MapAnimator;
import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.DataCollector;
import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.braintreepayments.api.interfaces.BraintreeResponseListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.PaymentData;
import com.google.gson.Gson;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.parceler.Parcels;

/**
 * Implements AsyncTaskCallback, so every task started here delivers its result to handleCallback
 * and its error text to setErrorMsg. Public static fields below carry fleet, preferred-driver and
 * booking state beyond this instance.
 */
public class CenteredHomeScreen extends HomeScreenWithMap implements AsyncTaskCallback
{
	/**
	 * Intent extra keys for the screen point the circular reveal grows from. onCreate animates
	 * only when both keys are present.
	 */
	public static final String EXTRA_CIRCULAR_REVEAL_X = "EXTRA_CIRCULAR_REVEAL_X";
	public static final String EXTRA_CIRCULAR_REVEAL_Y = "EXTRA_CIRCULAR_REVEAL_Y";
	/**
	 * Total time in ms for replaying one fetched route of a nearby taxi.
	 * animateMarkerUsingInterpolator divides it evenly over the route's segments.
	 */
	private final int NEARBY_VEHICLE_ANIMATION_DURATION = 29000;
	/**
	 * Booking most recently loaded by GET_BOOKING_DETAIL. It is public and static, so it outlives
	 * this activity instance.
	 */
	public static BccBooking bookingGlobal;
	/**
	 * Fleet of the current pickup: set from reverse geocoding or from a loaded booking, with -1
	 * when unknown. createBooking copies it into the booking, and the preferred-driver filters
	 * compare driver fleet ids against it.
	 */
	public static  int fleetID=-1;
	/**
	 * Becomes true when a "myDriver" app feature arrives for the pickup suburb, and is reset to
	 * false on every reverse-geocode response. It decides whether createBooking sends a requested
	 * driver and whether showRating opens RateDriver.
	 */
	public static  Boolean driverFeatureIsAvailable=false;
	/**
	 * Static, so the expired-default-card illustration triggered from GET_CARDS opens at most once
	 * for the life of the process.
	 */
	public static boolean showOneTime=true;
	public static boolean defaultDriverPresent=false;
	/**
	 * Every preferred driver returned by the preferred-driver tasks. Each response replaces the
	 * reference instead of merging into it.
	 */
	public static List<DriverDetails> driverDetails_list=new ArrayList<DriverDetails>();
	/**
	 * Subset of driverDetails_list whose master fleet id equals fleetID. It is rebuilt in
	 * GET_APP_FEATURE and again before the Book Later sheet opens.
	 */
	public static List<DriverDetails> localDrivers=new ArrayList<DriverDetails>();
	/**
	 * -2 means not computed yet and -1 means no matching driver. Any other value is an index into
	 * localDrivers, which createBooking uses to pick reqDriverNo.
	 */
	public static int default_driver=-2;
	/**
	 * Driver number from the last created or loaded booking; it is only overwritten when that
	 * number is not empty.
	 */
	public static String globalreqDriverNo="";
	/**
	 * String form of the TimeMode of the last Ready tap, Book Later tap or loaded booking.
	 */
	public static String cameFromGlobal="";
	/**
	 * Passenger count picked in the maxi list. prepareBooking copies it into the pickup only when
	 * the car type is MAXI, because setCarType resets pax to 1.
	 */
	private int selectedNumPax = 1;
	/**
	 * Delay in ms before re-polling a car's geo points after a failed poll or a zero-segment
	 * route. Other re-polls in this class wait 20000 ms.
	 */
	private int currentGeoPointsCallInMs = 30000;  // 30s
	/**
	 * Starts as ANY; setCarType replaces it on every car-type choice and also writes it to
	 * preferences.
	 */
	private VehicleType selectedVehicleType = new VehicleType(CarType.ANY);
	private BccLocation puLocation = null;
	private BccLocation destLocation = null;
	private TextView nextAvailableTextView;
	private TextView fareTextView;
	private TextView maxiFareTextView;
	/**
	 * Set only by GET_APP_FEATURE when the suburb lists "PaymentV2". It gates card ids on
	 * bookings, the Google Pay branch and the expired-card prompts.
	 */
	private boolean isPaymentAvailable = false;

	private boolean noPaymentShown = false;
	/**
	 * One-shot flag: onActivityResult sets it because onResume runs right after, and onResume
	 * clears it once it has skipped the booking-status fetch.
	 */
	private boolean skipBookingStatusCall = false;
	/**
	 * One-shot flag that stops the next onResume from reloading cards. It is set after a card
	 * choice or a menu pickup, so the new selection isn't replaced by the server default.
	 */
	private boolean skipGetCardsCall = false;
	/**
	 * Cleared when MAXI is picked from the list without the chevron; together with the chevron
	 * flag it makes initEnhancedCarTypeRV fall back to ANY.
	 */
	private boolean carTypePopUpVisible = false;

	View root;
	private Animation slideUp;
	private Animation slideDown;
	View gpsButton;
	private BccAddress destAddress;
	/**
	 * When true, the next onResume skips the booking-status fetch and resets the flag.
	 */
	private boolean startFromAirport = false;
	/**
	 * Address the booking will be made from. Reverse geocoding, address search or a failed lookup
	 * (an empty BccAddress) replace it.
	 */
	private BccAddress pickupAddress = new BccAddress();
	int revealX;
	int revealY;
	/**
	 * Copied into the booking by prepareBooking; SPECIFIC_TIME also needs selectedDate.
	 */
	private TimeMode selectedTimeMode = TimeMode.NEXT_AVAILABLE;
	private BccUserV2 user;
	private TextView pickupTextView;
	private TextView destinationTextView;

	private CreateBookingTask createBookingTask;
	private String deviceData;
	private GetKountClientTokenTask getKountClientTokenTask;
	private GetPreferredDrivers getPreferredDrivers;
	private GetPreferredDriversByBookingID getPreferredDriversByBookingID;
	private GetAppFeaturesBySuburbTask getAppFeaturesBySuburbTask;
	private GetBookingDetailTask getBookingDetailTask;
	private GetBookingHistorySummaryTask getBookingHistorySummaryTask;
	private GetCarConditionsBySuburbTask getCarConditionsBySuburbTask;
	private GetCardsTask getCardsTask;
	private GetNearbyVehiclesTask getNearbyVehiclesTask;
	private GetVehicleGeoPointsTask getVehicleGeoPointsTask;
	private ReverseGeocodeLookupTask reverseGeocodeLookupTask;
	private SaveRatingTask saveRatingTask;

	private ArrayList<String> numPaxOptions = new ArrayList<>();
	private ArrayList<VehicleType> carTypeOptionsList = new ArrayList<>();

	private Handler animHandler = new Handler();
	private Handler stopHandler = new Handler();
	private Handler updateVehicleGeoPointsHandler = new Handler();
	private Handler updateStatusHandler = new Handler();
	private Handler getNearbyVehiclesRouteHandler = new Handler();
	private boolean satssFirstAsk = false;
	boolean status = false;
	/**
	 * Timeout posted after many task launches. When it fires, it hides the wait dialog and cancels
	 * every listed task still in progress, plus all route tasks. Some checks cancel only RUNNING
	 * tasks, while the others also cancel tasks that are still PENDING. Only a timed-out booking
	 * creation offers a retry, which calls createBooking again with the same booking.
	 */
	private Runnable stopAsyncTaskRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// Cleared first, so no spinner stays up even when no task turns out to be running.
			popupDialogManager.hideWaitMessage();
			// Cancel booking related asysc task
			if (getKountClientTokenTask != null && getKountClientTokenTask.getStatus().equals(AsyncTask.Status.RUNNING))
			{
				getKountClientTokenTask.cancel(true);
			}

			if (getCarConditionsBySuburbTask != null && getCarConditionsBySuburbTask.getStatus().equals(AsyncTask.Status.RUNNING))
			{
				getCarConditionsBySuburbTask.cancel(true);
				popupDialogManager.hideWaitMessage();
			}

			// Cancel booking related asysc task
			if (getBookingHistorySummaryTask != null && getBookingHistorySummaryTask.getStatus().equals(AsyncTask.Status.RUNNING))
			{
				getBookingHistorySummaryTask.cancel(true);
			}

			// Cancel booking related asysc task
			if (getBookingDetailTask != null && getBookingDetailTask.getStatus().equals(AsyncTask.Status.RUNNING))
			{
				getBookingDetailTask.cancel(true);
			}

			// Cancel booking related asysc task
			if (getAppFeaturesBySuburbTask != null && !getAppFeaturesBySuburbTask.getStatus().equals(AsyncTask.Status.FINISHED))
			{
				getAppFeaturesBySuburbTask.cancel(true);
				popupDialogManager.hideWaitMessage();
			}

			// Cancel booking related asysc task
			if (getSubsidySchemeTask != null && !getSubsidySchemeTask.getStatus().equals(AsyncTask.Status.FINISHED))
			{
				getSubsidySchemeTask.cancel(true);
			}

			// Cancel booking related asysc task
			if (createBookingTask != null && createBookingTask.getStatus().equals(AsyncTask.Status.RUNNING))
			{
				createBookingTask.cancel(true);
				popupDialogManager.hideWaitMessage();
				// The positive button retries; the negative button uses stopActivityListener.
				popupDialogManager.showChoiceMessage(DIALOG_TITLE_ERROR, getString(R.string.error_choice_timeout), getString(R.string.btn_try_again), getString(R.string.btn_cancel), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int i)
					{
						createBooking();
					}
				}, stopActivityListener);
			}

			if (getCardsTask != null && !getCardsTask.getStatus().equals(AsyncTask.Status.FINISHED))
			{
				getCardsTask.cancel(true);
				popupDialogManager.hideWaitMessage();
			}

			// Cancel booking related asysc task
			if (saveRatingTask != null && saveRatingTask.getStatus().equals(AsyncTask.Status.RUNNING))
			{
				saveRatingTask.cancel(true);
			}

			// Cancel booking related asysc task
			if (getVehicleGeoPointsTask != null && getVehicleGeoPointsTask.getStatus().equals(AsyncTask.Status.RUNNING))
			{
				getVehicleGeoPointsTask.cancel(true);
			}
			// Cancel booking related asysc task
			if (getPreferredDriversByBookingID != null && getPreferredDriversByBookingID.getStatus().equals(AsyncTask.Status.RUNNING))
			{
				getPreferredDriversByBookingID.cancel(true);
			}
			// Cancel booking related asysc task
			if (getPreferredDrivers != null && getPreferredDrivers.getStatus().equals(AsyncTask.Status.RUNNING))
			{
				getPreferredDrivers.cancel(true);
			}
			if (reverseGeocodeLookupTask != null && !reverseGeocodeLookupTask.getStatus().equals(AsyncTask.Status.FINISHED))
			{
				reverseGeocodeLookupTask.cancel(true);
			}
			// Route tasks are tracked separately in googleRouteWithVehicleIDTaskHashMap.
			stopAllGoogleRouteTasks();
		}
	};
// Views
	private LinearLayout pickupLayout;
	private LinearLayout destinationLayout;
	private ImageView chevron;
	private LinearLayout enhancedCarFrameLayout;
	private RecyclerView enhancedCarTypeView;
	private EnhancedCarTypeAdapter enhancedCarTypeAdapter;
	private RecyclerView enhancedMaxiCarTypeView;
	private EnhancedMaxiCarTypeAdapter enhancedMaxiCarTypeAdapter;
	private TextView passengerTextView;
	private ImageView carTypeIcon;
	private Dialog noJobDialog;
	LinearLayout driver_default_linear;
	private BookingRating rating = new BookingRating();

	private boolean isCarTypeListShown = false;
	private boolean isPassengerNumberListShown = false;
	private ConstraintLayout oneTapConstraintLayout;
	private ConstraintSet constraintSetCarTypeShow;
	private ConstraintSet constraintSetCarTypeHide;
	private ConstraintSet constraintSetPassengerNumberShow;
	private ConstraintSet constraintSetPassengerNumberHide;
	private ConstraintSet constraintSetPickup;
	private ConstraintSet constraintSetDestination;
	private ConstraintSet constraintSetMapSettled; // Pan Mode
	private ConstraintSet constraintSetMapMoving; // Pinch Mode
	private ConstraintLayout addressLayout;
	private Transition transition;
	boolean chevronClicked=false;
	private RelativeLayout centerMarkerLayout;
	private RelativeLayout loadingIndicatorPanel;
	boolean enhancedCarTypeViewClicked = false;
	boolean enhancedMaxiCarTypeViewClicked = false;
	private boolean isCarTypeOptionFromDestinationPanelClicked;
	private boolean isSchemeEnabled;
	private boolean addressEnterManually;
	private Marker carMarker;

	/**
	 * Runs on every onResume, so the preferred-driver list is refreshed before GET_APP_FEATURE
	 * filters it by fleet; the result lands in GET_PREFERRED_DRIVER.
	 */
	private void getPreferred_Driver()
	{
		getPreferredDrivers = new GetPreferredDrivers(getApplicationContext(), this);
		getPreferredDrivers.execute();
		stopHandler.postDelayed(stopAsyncTaskRunnable, 10000);
	}

	private ArrayList<CardToDisplay> cardsList = new ArrayList<>();
	private ArrayList<SubsidySchemeDataBinder> storedSubsidyList = new ArrayList<>();
	private ArrayList<SubsidySchemeDataBinder> updateBinderList = new ArrayList<>();
	private Date selectedDate;
	private ArrayList<SubsidySchemeModel> subsidySchemeDataList;

	/**
	 * Route tasks keyed by string, walked by stopAllGoogleRouteTasks to cancel those still
	 * running.
	 */
	private HashMap<String, GetGoogleRouteWithVehicleIDTask> googleRouteWithVehicleIDTaskHashMap = new HashMap<>();
	/**
	 * Card the booking is charged to. It is null for cash or Google Pay, and it is only used while
	 * isPaymentAvailable is true.
	 */
	private CardToDisplay selectedCard;
	/**
	 * null means Google Pay has not been asked during this booking attempt, "" means go on without
	 * a card, and any other value is the card id from the MPS response. prepareBooking resets it
	 * to null on each attempt.
	 */
	private String gpayCardId;
	AppEventLogger eventLogger;

	/**
	 * Grows a circle from (x, y) to cover the root view over 800 ms. The radius is 1.1 times the
	 * larger side, so a 1080 by 1920 root ends at a radius of 2112 px. Below Lollipop it finishes
	 * the activity instead, but onCreate only calls it on Lollipop or later.
	 */
	protected void revealActivity(int x, int y)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			float finalRadius = (float) (Math.max(root.getWidth(), root.getHeight()) * 1.1);

			// create the animator for this view (the start radius is zero)
			Animator circularReveal = ViewAnimationUtils.createCircularReveal(root, x, y, 0, finalRadius);
			circularReveal.setDuration(800);
			circularReveal.setInterpolator(new AccelerateInterpolator());

			// make the view visible and start the animation
			setVisibility(root, View.VISIBLE);
			circularReveal.start();
		} else
		{
			finish();
		}
	}

	/**
	 * Called while the map is being dragged. It first closes any open car-type or passenger list,
	 * then collapses the buttons with the moving constraint set.
	 */
	@Override
	protected void mapMoving()
	{
		if (oneTapConstraintLayout != null)
		{
			if(isPassengerNumberListShown)
			{
				toggleMaxiRecyclerView();
			}
			if(isCarTypeListShown)
			{
				toggleEnhancedCarView();
			}

			// With both pickup and destination set, the GPS button stays hidden after the map
			// settles. Otherwise it returns, unless addresses are entered manually.
			if (pickupAddress != null && destAddress != null)
			{
				// Editing constraintSetMapSettled here only affects the next mapSettled call,
				// which is when it is applied.
				constraintSetMapSettled.setVisibility(R.id.gpsButton, View.INVISIBLE);
			}
			else
			{
				if (!addressEnterManually)
				{
					constraintSetMapSettled.setVisibility(R.id.gpsButton, View.VISIBLE);
				}
			}
			TransitionManager.beginDelayedTransition(oneTapConstraintLayout, transition);
			constraintSetMapMoving.applyTo(oneTapConstraintLayout);
		}

	}

	/**
	 * Restores the buttons when the map stops, animating with the shared 250 ms transition.
	 */
	@Override
	protected void mapSettled()
	{
		if (oneTapConstraintLayout != null)
		{
			TransitionManager.beginDelayedTransition(oneTapConstraintLayout, transition);
			constraintSetMapSettled.applyTo(oneTapConstraintLayout);
		}
	}

	/**
	 * Builds the screen: reveal animation, starting map position, subsidy flags and user. It then
	 * either hands off to the tracking screen for an existing booking or reads the launch flags.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home_screen_with_drawer);
		StatusBarRemover.remove(this);
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
		Intent intent = getIntent();
		root = findViewById(R.id.drawer_layout);
		slideUp = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up);
		slideDown = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down);
		// Only a fresh start (no saved state) on Lollipop or later with both coordinates animates.
		// Otherwise the root is shown at once.
		if (savedInstanceState == null &&
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
				intent.hasExtra(EXTRA_CIRCULAR_REVEAL_X) && intent.hasExtra(EXTRA_CIRCULAR_REVEAL_Y))
		{
			root.setVisibility(View.INVISIBLE);
			revealX = intent.getIntExtra(EXTRA_CIRCULAR_REVEAL_X, 0);
			revealY = intent.getIntExtra(EXTRA_CIRCULAR_REVEAL_Y, 0);

			// The reveal needs the root's measured size, so it waits for the first layout pass and
			// then removes its listener so the reveal runs once.
			ViewTreeObserver viewTreeObserver = root.getViewTreeObserver();
			if (viewTreeObserver.isAlive())
			{
				viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
				{
					@Override
					public void onGlobalLayout()
					{
						revealActivity(revealX, revealY);
						root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}
				});
			}
		} else
		{
			root.setVisibility(View.VISIBLE);
		}
		// Starts from the stored current-location address when it has a positive database id, and
		// otherwise from Params.MELBOURNE.
		BccAddress currentLocationAddress = sharedPreferencesHelper.getCurrentLocationAddress();
		if (currentLocationAddress != null && currentLocationAddress.addressDbId != null && currentLocationAddress.addressDbId > 0)
		{
			currentLatLng = new LatLng(currentLocationAddress.geoPoint.latitude, currentLocationAddress.geoPoint.longitude);
		} else
		{
			currentLatLng = Params.MELBOURNE;
		}
		// Initial camera zoom; an address picked in search lowers it to 15.
		zoomLevel = 19;

		// A cached subsidy list sets the SA scheme flag right away. With nothing cached, the list
		// is fetched and GET_SUBSIDY_SCHEME sets the flag later.
		this.storedSubsidyList = sharedPreferencesHelper.getACCCVoucherStateList();
		if(storedSubsidyList != null)
		{
			setSouthAustraliaFlagForPrivateHire(storedSubsidyList);
		}
		else
		{
			getSubsidyScheme();
		}
		user = sharedPreferencesHelper.getLoggedInUserV2();

		// When the MTAXI flavor value matches the literal, an update prompt is shown. Its positive
		// button opens a store page, with a toast as the fallback when no activity can handle the
		// link.
		if (BuildFlavor.MTAXI.value.equalsIgnoreCase("goldcoast"))
		{
			popupDialogManager.showChoiceMessage(
					"Update available",
					"mTaxi is now part of 13cabs.\nPlease update to the 13cabs App now.",
					"Update Now",
					"Later",
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialogInterface, int i)
						{
							try
							{
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.cabs")));
							} catch (ActivityNotFoundException e)
							{
								Toast.makeText(getApplicationContext(), "Please install Google Play Store and install 13cabs.", Toast.LENGTH_LONG).show();
							}
							popupDialogManager.hideChoiceMessage();
						}
					},
					null);
		}
		eventLogger = new AppEventLogger();

		// A booking id passed by the caller sends the user straight to the tracking screen. The
		// early return skips the launch flags and the expired-card check.
		existingBookingId = getIntent().getLongExtra("bookingID", -1);
		if (existingBookingId != -1)
		{
			launchWhereIsMyCabWithDriver(existingBookingId);
			return;
		} else
		{
			// Sign-up screens pass this flag as the text "true"/"false", the others as a boolean.
			addressEnterManually = getIntent().getExtras() != null && Boolean.parseBoolean(String.valueOf(getIntent().getExtras().get("addressEnterManually")));
			comingFrom = getIntent().getStringExtra("comingFrom");
		}

		// A default card already found expired by Splash opens the illustration screen. Its result
		// comes back as SELECT_CARD.
		if(Splash.selectedCard != null && Splash.selectedCard.isExpired)
		{
			selectedCard = Splash.selectedCard;
			openPaymentsListForExpired_ILLUSTRATIVE();
		}
	}
	/**
	 * Sets up a hidden panel for replacing the API base URL. The trigger button is GONE and drawn
	 * almost transparent, and the panel only opens on a long press.
	 */
	void injectBaseUrlChangeBtn()
	{
		findViewById(R.id.baseUrlPanel).setVisibility(View.GONE);
		Button backdoorBtn = findViewById(R.id.backdoorBtn);
		backdoorBtn.setBackgroundColor(Color.parseColor("#0FFFFFFF"));
		backdoorBtn.setVisibility(View.GONE);
		findViewById(R.id.saveBaseUrlBtn).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				hideSoftKeyboard();
				findViewById(R.id.baseUrlPanel).setVisibility(View.GONE);
				EditText baseUrlField = findViewById(R.id.baseUrl);
				// Writes the typed URL into the PRODUCTION1 option in place and stores it in
				// preferences.
				BccApiClient.BccApiServerOption.PRODUCTION1.url = baseUrlField.getText().toString();
				sharedPreferencesHelper.setBaseUrl(baseUrlField.getText().toString());

			}
		});

		backdoorBtn.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View view)
			{
				Log.i("ZZZZ", "onLongClick");
				EditText baseUrlField = findViewById(R.id.baseUrl);
				// Prefills the field with the stored base URL when one was saved, and otherwise
				// with the PRODUCTION1 URL.
				if(!sharedPreferencesHelper.getBaseUrl().equals(""))
				{
					baseUrlField.setText(sharedPreferencesHelper.getBaseUrl());
				}
				else
				{
					baseUrlField.setText(BccApiClient.BccApiServerOption.PRODUCTION1.url);
				}
				findViewById(R.id.baseUrlPanel).setVisibility(View.VISIBLE);
				return false;
			}
		});
	}
	/**
	 * Order matters here. initLocations must run before initUI, because initUI ends in setCarType,
	 * which writes puLocation.pax. addListeners must follow initUI, which finds gpsButton and
	 * builds the constraint sets the GPS listener edits.
	 */
	@Override
	protected void initializeCompleteHomeScreen()
	{
		initLocations();
		initUI();
		addListeners();
		syncBookAgainSummary();
		setUpPickUpPanel();
		injectBaseUrlChangeBtn();
	}

	/**
	 * Slides the one-tap panel in. With manual address entry and no booking being tracked or in
	 * progress, it also opens pickup search at once, since there is no GPS position to start from.
	 */
	@Override
	protected void showOneTapPanel()
	{
		if (oneTapConstraintLayout != null)
		{
			oneTapConstraintLayout.startAnimation(slideUp);
			oneTapConstraintLayout.setVisibility(View.VISIBLE);
		}
		if (addressEnterManually && existingBookingId == -1)
		{
			if (booking == null || booking.bookingID == 0)
			{
				placeSearchPickUpAddress(GetAddressActivity.AddressType.PICKUP);
			}
		}
	}

	/**
	 * Hides the loading overlay so it is not showing when the user returns.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		if (loadingIndicatorPanel != null)
		{
			loadingIndicatorPanel.setVisibility(View.GONE);
		}
	}

	/**
	 * Refreshes everything on return: preferred drivers, the pickup (when the app marks the
	 * location dirty), markers, subsidy flag, book-again or menu pickups, booking status and
	 * cards. Which fetches run depends on the one-shot skip flags that onActivityResult and the
	 * menu paths set.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		getPreferred_Driver();
		Log.i("ZZZZZZ", "onResume");
		// The dirty flag is consumed here. The stored location is reverse geocoded again, with
		// Params.MELBOURNE as the fallback.
		if (CabsApplication.instance().isDirty() && pickupTextView != null)
		{
			pickupTextView.setText("Updating...");
			CabsApplication.instance().setDirty(false);
			BccAddress currentLocationAddress = sharedPreferencesHelper.getCurrentLocationAddress();
			if (currentLocationAddress != null && currentLocationAddress.addressDbId != null && currentLocationAddress.addressDbId > 0)
			{
				currentLatLng = new LatLng(currentLocationAddress.geoPoint.latitude, currentLocationAddress.geoPoint.longitude);
			} else
			{
				currentLatLng = Params.MELBOURNE;
			}
			startReverseGeocoding();
		}

		AppEventLogger.logScreen( this,"map_booking");
		// Drops all nearby-taxi markers and their timers, so the marker loop starts fresh.
		clearMarkersAndCallbacks();
		hideSoftKeyboard();
		BaseDrawerAppCompatActivity.setWhereIsMyCabScreen(false);
		popupDialogManager.hideWaitMessage();
		// Without a connection nothing below runs, including the booking-status and card fetches.
		if (!isInternetConnected())
		{
			errorNoInternetConnection();
			return;
		}

		this.storedSubsidyList = sharedPreferencesHelper.getACCCVoucherStateList();
		if(storedSubsidyList != null)
		{
			setSouthAustraliaFlagForPrivateHire(storedSubsidyList);
		}

		if (isCallSync())
		{
			syncBookAgainSummary();
		}
		// A previous booking is reused only when its first pickup has a suburb with a positive id.
		// It then replaces the pickup address, and both the status fetch and reverse geocoding are
		// suppressed for this resume.
		if (isFromBookAgain())
		{
			BccBooking bookingFromPreviousList = getCompletedBookingSummaryItem();
			if (bookingFromPreviousList != null)
			{
				if (bookingFromPreviousList.puLocations.get(0).address.suburb != null && bookingFromPreviousList.puLocations.get(0).address.suburb.id > 0)
				{
					puLocation.address = bookingFromPreviousList.puLocations.get(0).address;
					puLocation.pax = selectedNumPax;
					skipBookingStatusCall = true;
					doReverseGeocode = false;
				} else
				{
					popupDialogManager.showErrorMessage("Invalid pickup location", "Please choose a different pickup location", null);
				}
			} else
			{
				popupDialogManager.showErrorMessage(DIALOG_TITLE_ERROR, getString(R.string.error_address_not_found), null);
			}
		}

		// A pickup chosen from the drawer menu also skips the card reload, unlike the book-again
		// path.
		if (isFromMenu())
		{
			BccAddress menuAddress = getMenuPickUpAddress();
			if (menuAddress != null)
			{
				puLocation.address = menuAddress;
				puLocation.pax = selectedNumPax;
				skipBookingStatusCall = true;
				skipGetCardsCall = true;
			} else
			{
				popupDialogManager.showErrorMessage("Invalid pickup location", "Please choose a different pickup location", null);
			}
		}

		// Status is fetched unless a skip flag is set; startFromAirport suppresses one fetch and
		// then clears itself.
		if (!skipBookingStatusCall)
		{
			if (!startFromAirport)
			{
				getLatestBookingStatus();
			} else
			{
				startFromAirport = false;
			}
		}

		skipBookingStatusCall = false;

		// A card chosen earlier at Splash or in the card list (Splash.selectedCard) wins over a
		// server reload.
		if (Splash.selectedCard == null)
		{
			if (!skipGetCardsCall)
			{
				getCards();
			}
		}
		else
		{
			selectedCard = Splash.selectedCard;
		}
	}
	/**
	 * -1 means the screen was not opened for an existing booking.
	 */
	long existingBookingId = -1;
	String comingFrom = "";
	/**
	 * Stops the location broker, drops the pending timeout, cancels in-flight tasks, stops
	 * nearby-vehicle timers and marker animations, and hides dialogs. Route and geo-point work
	 * then resumes from onResume.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		stopBroker();

		if (stopHandler != null)
		{
			stopHandler.removeCallbacks(stopAsyncTaskRunnable);
		}

		// cancel booking related async task
		if (getKountClientTokenTask != null && getKountClientTokenTask.getStatus().equals(AsyncTask.Status.RUNNING))
		{
			getKountClientTokenTask.cancel(true);
		}
		// Cancel nearby vehicles async task
		if (getNearbyVehiclesTask != null && getNearbyVehiclesTask.getStatus().equals(AsyncTask.Status.RUNNING))
		{
			getNearbyVehiclesTask.cancel(true);
		}
		if (vehiclesHandler != null)
		{
			vehiclesHandler.removeCallbacksAndMessages(null);
		}
		// Cancel booking related asysc task
		if (getBookingHistorySummaryTask != null && !getBookingHistorySummaryTask.getStatus().equals(AsyncTask.Status.FINISHED))
		{
			getBookingHistorySummaryTask.cancel(true);
		}

		// Cancel booking related asysc task
		if (getBookingDetailTask != null && !getBookingDetailTask.getStatus().equals(AsyncTask.Status.FINISHED))
		{
			getBookingDetailTask.cancel(true);
		}
		// stop task timer
		if (getNearbyVehiclesRouteHandler != null)
		{
			getNearbyVehiclesRouteHandler.removeCallbacksAndMessages(null);
		}

		// cancel booking related async task
		if (getCardsTask != null && !getCardsTask.getStatus().equals(AsyncTask.Status.FINISHED))
		{
			getCardsTask.cancel(true);
		}

		// cancel booking related async task
		if (saveRatingTask != null && saveRatingTask.getStatus().equals(AsyncTask.Status.RUNNING))
		{
			saveRatingTask.cancel(true);
		}

		// cancel booking geopoints async task
		if (getVehicleGeoPointsTask != null && getVehicleGeoPointsTask.getStatus().equals(AsyncTask.Status.RUNNING))
		{
			getVehicleGeoPointsTask.cancel(true);
		}
		popupDialogManager.hideAll();
		if (noJobDialog != null && noJobDialog.isShowing())
		{
			noJobDialog.hide();
		}
		checkAndClearAllMarkerAnimations();
	}

	/**
	 * Also stops the booking watchdog. Car-type preferences are cleared so the next launch does
	 * not inherit the last choice.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		vehiclesHandler.removeCallbacksAndMessages(null);
		sharedPreferencesHelper.clearCarTypePref();
		if (amountPopup != null)
		{
			amountPopup.dismiss();
		}
		stopWatchDog();
	}

	/**
	 * Clears the saved car type and nearby-vehicle timers before leaving, as onDestroy does.
	 */
	@Override
	public void onBackPressed()
	{
		vehiclesHandler.removeCallbacksAndMessages(null);
		sharedPreferencesHelper.clearCarTypePref();
		super.onBackPressed();
	}

	/**
	 * Dispatches results from the screens this one starts. It sets skipBookingStatusCall first
	 * because onResume runs next, and most results should not trigger another status fetch.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		skipBookingStatusCall = true;
		// Returning from tracking resets the map: routes and destination are cleared and the
		// pickup is looked up again. With manual entry, the pickup is taken from the tracking
		// screen's location. A fresh status fetch then runs.
		if (RequestCodes.fromValue(requestCode) == RequestCodes.WHERE_IS_MY_CABS && resultCode == RESULT_OK)
		{
			MapAnimator.getInstance().removeRoutes();
			if (loadingIndicatorPanel != null)
			{
				loadingIndicatorPanel.setVisibility(View.GONE);
			}

			if (addressEnterManually)
			{
				BccLocation bccLocation = null;
				try
				{
					// A missing or unreadable location leaves currentLatLng as it was.
					bccLocation = Parcels.unwrap(data.getParcelableExtra(BundleKey.CURRENT_LOCATION.key));
				}
				catch (Throwable throwable)
				{
					
				}

				if (bccLocation != null)
				{
					currentLatLng = new LatLng(bccLocation.geoPoint.latitude, bccLocation.geoPoint.longitude);
				}
			}
			startReverseGeocoding();
			destAddress = null;
			setDropOffAddress(null);
			updateLocation = true;
			if (gpsButton != null)
			{
				gpsButton.setVisibility(View.GONE);
			}
			getLatestBookingStatus();
		}
		else if (requestCode == RequestCodes.ADDRESS_ENTER.value)
		{
			if (gpsButton != null)
			{
				gpsButton.setVisibility(View.GONE);
			}
			MapAnimator.getInstance().removeRoutes();
			callFromOnActivityResult = true;
			zoomLevel = 15;
			if (resultCode == RESULT_OK)
			{
				updateLocation = false;
				// Kept so car types are reloaded only when the suburb changes.
				BccAddress previousAddress = pickupAddress;

				pickupAddress = Parcels.unwrap(data.getParcelableExtra(BundleKey.FROM_PICKUP.key));

				// puLocation may not exist yet if this arrives before initLocations; it is built
				// from the user's contact details.
				if (puLocation == null)
				{
					puLocation = new BccLocation();
					puLocation.customerName = user.firstName;
					puLocation.customerEmail = user.contactEmail;
					puLocation.customerPhone = user.contactPhone;
					puLocation.locationType = LocationType.PICKUP;
				}
				puLocation.address = pickupAddress;
				if (pickupAddress.suburb != null)
				{
					checkPaymentAvailability(pickupAddress.suburb.id);
				} else
				{
					checkPaymentAvailability(-1);
				}
				sharedPreferencesHelper.setSuburbDetails(pickupAddress);
				setMenuBookingAddress(pickupAddress);
				if(pickupAddress != null)
				{
					// Car types are refetched when the suburb name differs or when either address
					// lacks a suburb. For example, picking another street in the same suburb
					// reuses the current car list.
					if (previousAddress != null && previousAddress.suburb != null && pickupAddress.suburb != null && pickupAddress.suburb.name != null)
					{
						if(pickupAddress.suburb != null)
						{
							if(!pickupAddress.suburb.name.equals(previousAddress.suburb.name))
							{
								getCarTypes(pickupAddress);
							}
						}
					} else
					{
						getCarTypes(pickupAddress);
					}
				}

				if (gMap != null && pickupAddress != null && pickupAddress.geoPoint != null)
				{
					currentLatLng = new LatLng(pickupAddress.geoPoint.latitude, pickupAddress.geoPoint.longitude);
					setMenuLatLng(currentLatLng);

					animateCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, zoomLevel), 100, null);
				}

				requestAddressEnter = true;

				isServiceableSuburb(pickupAddress);
				try
				{
					// Camera failures here are ignored, as the map may not be ready.
					animateCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, zoomLevel), 100, null);
				} catch (Exception ex)
				{
				}
				setPickUpAddress(pickupAddress);

				destAddress = Parcels.unwrap(data.getParcelableExtra(BundleKey.DESTINATION_PANEL_DESTINATION_ADDRESS.key));
				// A destination equal to the pickup is rejected, and any stored destination
				// address is cleared before the map is redrawn.
				if (Utilities.isSameAddress(puLocation == null ? pickupAddress : puLocation.address, destAddress))
				{
					popupDialogManager.showErrorMessage(DIALOG_TITLE_ERROR, getString(R.string.fare_estimator_same_address_error_msg), null);
					destAddress = null;
					if (destLocation != null)
					{
						destLocation.address = null;
					}
				}
				setDropOffAddress(destAddress);
				estimateFare();

				startReverseGeocoding();
			}
			// Runs for any result code and only draws when both addresses have coordinates.
			getSnailTrail();
		}
		else if(RequestCodes.fromValue(requestCode) == RequestCodes.SELECT_CARD)
		{
			if(resultCode == RESULT_OK)
			{
				selectedCard = (CardToDisplay)data.getSerializableExtra(BundleKey.CARD_TO_DISPLAY.key);
				Splash.selectedCard = selectedCard;
				skipGetCardsCall = true;
				if(selectedCard != null && (selectedCard.cardType == CardType.GPAY || selectedCard.cardType == CardType.CASH))
				{
					selectedCard = null;
					Splash.selectedCard = null;
				}
			}
			else if( resultCode == 1)
			{
				skipGetCardsCall = true;
				selectedCard = null;
			}
		}
		else if (RequestCodes.fromValue(requestCode) == RequestCodes.UPDATE_TO_AUTO)
		{
			sharedPreferencesHelper.setPropertyShowUpdateCardToAuto(false);
			if (resultCode == RESULT_OK)
			{
				Intent cardListIntent = new Intent(this, PaymentCardListActivity.class);
				cardListIntent.putExtra(BundleKey.MY_CARDS.key, false);
				cardListIntent.putExtra(BundleKey.SHOW_CASH_OPTION.key, true);
				startActivityForResult(cardListIntent, RequestCodes.SELECT_CARD.value);
			}
		}
		else if(RequestCodes.fromValue(requestCode) == RequestCodes.SATSS_ACTIVITY)
		{
			if(resultCode == RESULT_OK)
			{
				satssFirstAsk = true;
				createBooking();
			}
		}
		else if(RequestCodes.fromValue(requestCode) == RequestCodes.GOOGLE_PAY_REQUEST)
		{
			switch (resultCode)
			{
				case RESULT_OK:
					PaymentData paymentData = PaymentData.getFromIntent(data);
					// The payment token is a JSON string parsed into the Braintree response model.
					// Only the first card in it is used.
					String token = paymentData.getPaymentMethodToken().getToken();
					GPayBrainTreeResponseModel model = new Gson().fromJson(token, GPayBrainTreeResponseModel.class);
					if (model.getError() != null)
					{
						popupDialogManager.showErrorMessage("Google Pay Error", model.getError().getMessage(), null);
					}
					else
					{
						if(model.getAndroidPayCards().size() > 0)
						{
							AndroidPayCard androidPayCard = model.getAndroidPayCards().get(0);
							gPayTokenToCardId(androidPayCard);
						}
						else
						{
							switchToPayByCash();
						}
					}
					break;
				case RESULT_CANCELED:
					switchToPayByCash();
					break;
				case AutoResolveHelper.RESULT_ERROR:
					// The error status is read and not shown.
					AutoResolveHelper.getStatusFromIntent(data);
					switchToPayByCash();
					break;
			}
		}
		else if (RequestCodes.fromValue (requestCode) == RequestCodes.GPAY_POPUP)
		{

		}
		else if (RequestCodes.fromValue(requestCode) == RequestCodes.SELECT_DRIVER)
		{

			super.onActivityResult(requestCode, resultCode, data);
			new TimePickerBottomSheet().onActivityResult(requestCode,resultCode,data);
		}

	}

	/**
	 * Marks Google Pay as declined for this attempt, so createBooking proceeds without asking
	 * again. It does not resubmit the booking itself.
	 */
	void switchToPayByCash()
	{
		gpayCardId = "";
	}
	/**
	 * Exchanges the Google Pay card for a card id, sending the user id as the token. Success
	 * stores the id, and the booking is resubmitted on completion. On failure the id becomes ""
	 * and the booking is still submitted without a card.
	 */
	private void gPayTokenToCardId(AndroidPayCard androidPayCard)
	{
		showBusyDots("Authorising...");
		String mpsToken  = String.valueOf(user.userId);
		mCompositeDisposable.add(gPayApiService.putMPSNonceResponse(androidPayCard, mpsToken)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribeWith(new DisposableObserver<MPSNonceResponse>()
				{
					@Override
					public void onNext(MPSNonceResponse mpsNonceResponse)
					{
						Log.d("ZZZZZ", "mps.card = " + mpsNonceResponse);
						gpayCardId = mpsNonceResponse.cardId;
					}

					@Override
					public void onError(Throwable e)
					{
						Log.d("ZZZZZ", "onError");
						gpayCardId = "";
						createBooking();
					}

					@Override
					public void onComplete()
					{
						Log.d("ZZZZZ", "complete");
						createBooking();
					}
				}));

	}

	/**
	 * A missing address or suburb counts as not serviceable.
	 */
	public void isServiceableSuburb(BccAddress bccAddress)
	{
		// When the user agrees, callNSP is run; declining leaves the address in place.
		if (bccAddress == null || bccAddress.suburb == null || !bccAddress.suburb.isServiceable)
		{
			popupDialogManager.showChoiceMessage(getString(R.string.info_title_confirmation), getString(R.string.error_suburb_not_serviceable),
					getString(R.string.btn_yes), getString(R.string.btn_no), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialogInterface, int i)
						{
							callNSP();
						}
					}, null);
		}
	}

	/**
	 * Entry point for every task result. The base class handles it first, then the timeout is
	 * dropped and the wait dialog hidden, before branching on the task type.
	 */
	@Override
	public void handleCallback(Object result, AsyncTaskType asyncTaskType, boolean isError)
	{
		super.handleCallback(result, asyncTaskType, isError);
		// All tasks share one timeout runnable, so any result also clears the timeouts posted by
		// other requests still running.
		stopHandler.removeCallbacks(stopAsyncTaskRunnable);
		popupDialogManager.hideWaitMessage();
		switch (asyncTaskType)
		{
			// Replaces all nearby-taxi markers with the new list. Each marker gets an icon sized
			// for the current zoom and then starts its own geo-point polling loop.
			case NEARBY_VEHICLE:
			 {
				if (isError)
				{
					break;
				}

				ArrayList<BccVehicle> vehicleArrayList = (ArrayList<BccVehicle>) result;

				if (vehicleArrayList != null && !vehicleArrayList.isEmpty())
				{
					clearOldMarkers(markerLinkedHashMap);

					// The bound i <= 7 draws at most 8 taxis. For example, 12 results give markers
					// for indexes 0 to 7.
					for (int i = 0; i <= 7 && i < vehicleArrayList.size(); i++)
					{
						BccVehicle vehicleObj = vehicleArrayList.get(i);
						vehicleObj.carInfo.geoPoints.size();
						MarkerOptions markerOptions = new MarkerOptions()
								.position(new LatLng(vehicleObj.carInfo.geoPoints.get(0).latitude, vehicleObj.carInfo.geoPoints.get(0).longitude))
								.anchor(0.5f, 0.5f).flat(true);

						String markerName;
						if (BuildFlavor.SILVER_SERVICE.value.equalsIgnoreCase("goldcoast") && sharedPreferencesHelper.getIsSilverServiceable())
						{
							markerName = "marker_silver_service";
						} else
						{
							markerName = "marker_white_taxi";
						}

						// Before the map is ready, or without a camera position, a taxi gets no
						// marker and no polling.
						if (mapReady && getCameraPosition() != null)
						{
							markerOptions.icon(IconUtils.findIconByNameAndZoom(this, markerName, getCameraPosition().zoom));
							markerOptions.rotation(vehicleObj.carInfo.direction);
							markerOptions.title(vehicleObj.carInfo.carNumber);
							Marker marker = addMarker(markerOptions);

							CarMarker vehicleMarker = new CarMarker(marker, markerName);

							markerLinkedHashMap.put(vehicleObj.carInfo.carNumber, vehicleMarker);
							getVehicleGeoPoints(vehicleMarker, vehicleObj.carInfo.carNumber);
						}
					}
				} else

				{
					clearOldMarkers(markerLinkedHashMap);
				}
				break;
			}
			// Moves one taxi. The result holds the car number in slot 0 and its recent geo points
			// in slot 1. A failed poll retries after currentGeoPointsCallInMs.
			case GET_VEHICLE_GEO_POINTS:
			 {
				Object[] objects = (Object[]) result;
				String currCarNumber = (String) objects[0];

				if (isError)
				{
					updateVehicleGeoPointsHandler.postDelayed(new UpdateVehicleGeoPointsRunnable(markerLinkedHashMap.get(currCarNumber), currCarNumber), currentGeoPointsCallInMs);
					break;
				}

				ArrayList<GeoPoint> geoPoints = (ArrayList<GeoPoint>) objects[1];

				// Movement needs at least two points. On the first poll the first and last points
				// are compared; later polls compare the last point seen before with the newest
				// last point. For example, a first response [A, B, C] routes A to C, and a next
				// response [C, D, E] routes C to E.
				if (geoPoints != null && geoPoints.size() > 1)
				{
					final CarMarker currMarker = markerLinkedHashMap.get(currCarNumber);

					int geoPointsSize = geoPoints.size() - 1;
					if (currMarker != null)
					{
						ArrayList<GeoPoint> prevGeoPoints = currMarker.getLastGeoPoints();

						if (prevGeoPoints == null)
						{
							if (!MapUtil.geoPointEquals(geoPoints.get(0), geoPoints.get(geoPointsSize)))
							{
								LatLng fromPosition = new LatLng(geoPoints.get(0).latitude, geoPoints.get(0).longitude),
										toPosition = new LatLng(geoPoints.get(geoPointsSize).latitude, geoPoints.get(geoPointsSize).longitude);

								// A route is requested with 0 steps and a 20000 ms duration. Its
								// result comes back as GET_GOOGLE_ROUTE_WITH_VEHICLE_ID, which
								// animates the marker and schedules the next poll.
								getRouteTask(currMarker, currCarNumber, fromPosition, toPosition, 0, 20000);
							} else
							{
								// An unmoved taxi is polled again in 20 s.
								updateVehicleGeoPointsHandler.postDelayed(new UpdateVehicleGeoPointsRunnable(markerLinkedHashMap.get(currCarNumber), currCarNumber), 20000);
							}
						} else
						{
							int geoPointSize = prevGeoPoints.size() - 1;
							if (!(MapUtil.geoPointEquals(prevGeoPoints.get(geoPointSize), geoPoints.get(geoPointsSize))))
							{
								LatLng fromPosition = new LatLng(prevGeoPoints.get(geoPointSize).latitude, prevGeoPoints.get(geoPointSize).longitude),
										toPosition = new LatLng(geoPoints.get(geoPointsSize).latitude, geoPoints.get(geoPointsSize).longitude);
								getRouteTask(currMarker, currCarNumber, fromPosition, toPosition, 0, 20000);
							} else
							{
								updateVehicleGeoPointsHandler.postDelayed(new UpdateVehicleGeoPointsRunnable(markerLinkedHashMap.get(currCarNumber), currCarNumber), 20000);
							}
						}
						currMarker.setLastGeoPoints(geoPoints);
						break;
					}
				} else
				{
					updateVehicleGeoPointsHandler.postDelayed(new UpdateVehicleGeoPointsRunnable(markerLinkedHashMap.get(currCarNumber), currCarNumber), 20000);
				}
				break;
			}
			// Tracks a single vehicle. The first response creates carMarker and centers the camera
			// on it. Later ones move it to the reported coordinates, but only when the second geo
			// point differs from the marker position and the marker is on screen.
			case GET_VEHICLE_DETAILS:
			 {
				if (isError)
				{
					popupDialogManager.showErrorMessage(DIALOG_TITLE_ERROR, errorStringBuilder.toString(), null);
					break;
				}
				BccVehicle vehicleObj = (BccVehicle) result;
				if (vehicleObj != null && getCameraPosition() != null)
				{
					if (carMarker == null)
					{
						MarkerOptions markerOptions = new MarkerOptions()
								.position(new LatLng(vehicleObj.carInfo.coords.latitude, vehicleObj.carInfo.coords.longitude))
								.anchor(0.5f, 0.5f).flat(true);
						String markerName;
						if (vehicleObj.carInfo.type.equalsIgnoreCase(CarType.SILVER_SERVICE.display))
						{
							markerName = "marker_silver_service";
						} else
						{
							markerName = "marker_white_taxi";
						}
						markerOptions.icon(IconUtils.findIconByNameAndZoom(this, markerName, getCameraPosition().zoom));
						carMarker = addMarker(markerOptions);
						markerLinkedHashMap.put(vehicleObj.carInfo.carNumber, new CarMarker(carMarker, markerName));
						animateCamera(CameraUpdateFactory.newLatLngZoom(carMarker.getPosition(), zoomLevel), 300, null);
						break;
					}
					GeoPoint currGeoPoint = new GeoPoint(carMarker.getPosition().latitude, carMarker.getPosition().longitude);
					LogUtil.print(3, getLocalClassName(), "Check route eligibility => " + vehicleObj.carInfo.carNumber + ":" + carMarker.getPosition().toString() + " to " + vehicleObj.carInfo.geoPoints.get(1).toString());
					if (!MapUtil.geoPointEquals(currGeoPoint, vehicleObj.carInfo.geoPoints.get(1)) && isMarkerInsideVisibleRegion(carMarker))
					{
						carMarker.setPosition(new LatLng(vehicleObj.carInfo.coords.latitude, vehicleObj.carInfo.coords.longitude));
					}
				}
				break;
			}
			// A route has arrived for a nearby taxi; errors are shown only while the activity
			// still exists.
			case GET_GOOGLE_ROUTE_WITH_VEHICLE_ID:
			 {
				if (isError)
				{
					if (!isDestroyed())
					{
						popupDialogManager.showErrorMessage(DIALOG_TITLE_ERROR, errorStringBuilder.toString(), null);
					}
					break;
				}
				RouteWithVehicleID routeWithVehicleID = (RouteWithVehicleID) result;
				animateMarkerUsingInterpolator(routeWithVehicleID);
				break;
			}
			// Car conditions for the pickup suburb are turned into option lists. Success also
			// rebuilds the maxi list, restarts nearby-vehicle updates for the flavor check and
			// refreshes fares.
			case GET_CAR_CONDITIONS:
			 {
				popupDialogManager.hideWaitMessage();
				ArrayList<Condition> conditions = (ArrayList<Condition>) result;
				if (isError)
				{
					locationConditionsToOptionArrays(conditions);
				}
				else
				{
					locationConditionsToOptionArrays(conditions);
					initEnhancedMaxiOptionsRV();
					if (BuildFlavor.SILVER_SERVICE.value.equalsIgnoreCase("goldcoast"))
					{
						callNearByTask = true;
						vehiclesHandler.removeCallbacksAndMessages(null);
						getNearByVehicleUpdate(currentLatLng);
					}
					estimateFare();
				}
				break;
			}
			// Reads the app features of the pickup suburb. Payment is reset to unavailable first,
			// so a suburb without "PaymentV2" turns card payment off, and the value is pushed to
			// the tracking screen.
			case GET_APP_FEATURE:
			 {
				if (isError)
				{
					popupDialogManager.showErrorMessage(DIALOG_TITLE_ERROR, errorStringBuilder.toString(), null);
					break;
				}
				isPaymentAvailable = false;
				WhereIsMyCabWithConfirmedActivity.setIsPaymentAvailable(isPaymentAvailable);
				stopHandler.removeCallbacks(stopAsyncTaskRunnable);
				popupDialogManager.hideWaitMessage();
				if (isError)
				{
					popupDialogManager.showErrorMessage(DIALOG_TITLE_ERROR, errorStringBuilder.toString(), null);
					break;
				}
				try
				{
					ArrayList<AppFeature> appFeatures = (ArrayList<AppFeature>) result;
					Log.i("ZZZZZ", "appFeatures.size = " + appFeatures.size());
					for (AppFeature appFeature : appFeatures)
					{
						// localDrivers is rebuilt from driverDetails_list with only drivers of the
						// current fleetID. default_driver ends as the index of the last match,
						// e.g. three matches give 2, or -1 with none. A fleet id that fails to
						// parse jumps to the catch and leaves the remaining features, PaymentV2
						// included, unread.
						if(appFeature.name.equalsIgnoreCase("myDriver") || appFeature.name.contains("myDriver"))
						{
							driverFeatureIsAvailable = true;
							Log.i("ZZZZZ", "CenteredHomeScreen.localDrivers.size = " + localDrivers.size());
								if(localDrivers.size()>0)
								{
									localDrivers.clear();
								}
							default_driver = -1;
							Log.i("ZZZZZ", "CenteredHomeScreen.driverDetails_list.size = " + driverDetails_list.size());
							if (driverDetails_list.size() > 0)
							{
								for (DriverDetails parentDetails : driverDetails_list)
								{
                                    if(driverFeatureIsAvailable && CenteredHomeScreen.fleetID == Integer.parseInt(parentDetails.getMaster_fleet_id()))
									{
										localDrivers.add(parentDetails);
										Log.d("ZXZ","parentDetails.dispatch_driver_number = "+parentDetails.dispatch_driver_number);
										Log.d("ZZZZZ","CenteredHomeScreen.globalreqDriverNo = "+CenteredHomeScreen.globalreqDriverNo);
										default_driver = CenteredHomeScreen.localDrivers.indexOf(parentDetails);
										Log.d("ZXC","index = "+default_driver);

									}

								}
							}
						} else if(appFeature.name.equalsIgnoreCase("PaymentV2"))
						{
							isPaymentAvailable = true;
							WhereIsMyCabWithConfirmedActivity.setIsPaymentAvailable(isPaymentAvailable);
						}
					}
				}
				catch (Exception ex)
				{
				}

				break;
			}
			// Failures are reported and logged as a failed booking with the error text. Success
			// stops the watchdog and clears the rated-booking id. It then copies the server's ids
			// and status into booking and routes it like a loaded booking.
			case CREATE_BOOKING:
			 {
				if (isError)
				{
					hideBusyDots();
					popupDialogManager.showErrorMessage(DIALOG_TITLE_ERROR, errorStringBuilder.toString(), null);
					eventLogger.setValue(AppEventLogger.vFalse, AppEventLogger.kSuccess, AppEventLogger.kEventMakeBooking);
					eventLogger.setValue(errorStringBuilder.toString(), AppEventLogger.kFailReason, AppEventLogger.kEventMakeBooking);
					AppEventLogger.logEventWithName(
							AppEventLogger.kEventMakeBooking,
							eventLogger.logParameters(AppEventLogger.kEventMakeBooking),
							Arrays.asList(
									AppEventLogger.LogProvider.logProviderKochava,
									AppEventLogger.LogProvider.logProviderFirebase
							));
					break;
				}
				currentState = ACTIVITY_STATE.NONE;
				stopWatchDog();
				sharedPreferencesHelper.setRatedBookingId(-1);
				BookingStatusResponse statusResponse = (BookingStatusResponse) result;
				booking.displayStatus = statusResponse.displayStatus;
				booking.dispatchBookingID = statusResponse.dispatchBookingID;
				booking.bookingID = statusResponse.bookingID;
				booking.pickupGeoPoint = statusResponse.pickupGeoPoint;
				booking.dispatchSystemID=statusResponse.dispatchSystemID;
				booking.fleetID = statusResponse.fleetID;
				booking.reqDriverNo =statusResponse.reqdriverNumber;
				// An empty requested driver resets default_driver to -1; otherwise its number is
				// stored for other screens.
				if (booking.reqDriverNo.isEmpty())
				{
					default_driver = -1;
				}else
				{
					globalreqDriverNo = booking.reqDriverNo;
				}
				updateScreenWidget();
				processBooking(booking);

				eventLogger.setValue(AppEventLogger.vTrue, AppEventLogger.kSuccess, AppEventLogger.kEventMakeBooking);
				AppEventLogger.logEventWithName(
						AppEventLogger.kEventMakeBooking,
						eventLogger.logParameters(AppEventLogger.kEventMakeBooking),
						Arrays.asList(
								AppEventLogger.LogProvider.logProviderKochava,
								AppEventLogger.LogProvider.logProviderFirebase
						));
				break;
			}
			// Finds the latest live booking. Cancelled, discarded, no-car, stopped and replaced
			// bookings are skipped, as is the one the user chose to ignore. The first remaining
			// one is loaded in detail.
			case GET_BOOKING_HISTORY:
			 {
				if (isError)
				{
					popupDialogManager.showErrorMessage(DIALOG_TITLE_ERROR, errorStringBuilder.toString(), null);
					break;
				}
				stopWatchDog();
				if (!isError)
				{
					ArrayList<BccBookingSummary> bccBookingSummaryList = (ArrayList<BccBookingSummary>) result;
					int len = bccBookingSummaryList.size();
					for (int i=0; i<len; i++)
					{
						BccBookingSummary bkSummary =bccBookingSummaryList.get(i);
						if(bkSummary.status == DispatchStatus.CANCELLED
								|| bkSummary.status == DispatchStatus.AUTO_DISCARD
								|| bkSummary.status == DispatchStatus.NO_CAR_AVAILABLE
								|| bkSummary.status == DispatchStatus.STOP
								|| bkSummary.status == DispatchStatus.REPLACED
								|| bkSummary.bookingID == sharedPreferencesHelper.getIgnoredCancelledBookingId()
							)
						{
							continue;
						}
						getBookingDetail(bkSummary.bookingID);
						// Returning here skips getKount; the detail response calls it instead.
						return;
					}
					updateScreenWidget();
				}
				else
				{
					popupDialogManager.showErrorMessage(DIALOG_TITLE_ERROR, errorStringBuilder.toString(), null);
				}
				getKount();
				break;
			}
			// Keeps the loaded booking for other screens, records its time mode and requested
			// driver, takes its fleet, and routes it by status.
			case GET_BOOKING_DETAIL:

			 {
				if (isError)
				{
					popupDialogManager.showErrorMessage(DIALOG_TITLE_ERROR, errorStringBuilder.toString(), null);
				} else
				{
					booking = (BccBooking) result;
					bookingGlobal = booking;
					if (booking.timeMode == TimeMode.SPECIFIC_TIME)
					{
						cameFromGlobal=TimeMode.SPECIFIC_TIME.toString();
						if (booking.reqDriverNo.isEmpty())
						{
							default_driver = -1;
						} else
						{
							globalreqDriverNo = booking.reqDriverNo;

						}
					} else if (booking.timeMode == TimeMode.NEXT_AVAILABLE)
					{
						cameFromGlobal = TimeMode.NEXT_AVAILABLE.toString();
					}
					fleetID = booking.fleetID;
					processBooking(booking);
				}
				getKount();
				break;
			}
			// Picks the default card. Blocked cards are skipped without an expiry check and only
			// keep the reason of the last one seen. Every other card gets isExpired set, and the
			// default among them becomes selectedCard, so none means pay without card. An empty
			// list also clears the selection.
			case GET_CARDS:
			 {
				if (isError)
				{
					popupDialogManager.showErrorMessage(DIALOG_TITLE_ERROR, errorStringBuilder.toString(), null);
					break;
				}

				try
				{
					cardsList = (ArrayList<CardToDisplay>)result;
					// check expired date
					if(cardsList.size() == 0)
					{
						selectedCard = null;
					}
					else if(cardsList.size() >= 1)
					{
						String blockReason = "";
						selectedCard = null;
						boolean hasBlocked = false;
						for(CardToDisplay card : cardsList)
						{
							if(card.isBlocked)
							{
								blockReason = card.blockedReason;
								hasBlocked = true;
								continue;
							}
							card.isExpired = checkExpiryManually(card.expiryDate);
							if(card.isDefault)
							{
								selectedCard = card;

								// An expired default card opens the expired-card illustration
								// once, via showOneTime.
								if (showOneTime && card.isExpired && card.isDefault)
								{
									showOneTime = false;
									openPaymentsListForExpired_ILLUSTRATIVE();
								}
							}
							else
							{
								card.isExpired = checkExpiryManually(card.expiryDate);
							}
						}

						// Any blocked card shows one dialog with the last blocked reason, with a
						// button to open the card list.
						if(hasBlocked)
						{
							popupDialogManager.showChoiceMessage(
									"Default Payment Changed",
									blockReason,
									getString(R.string.btn_ok),
									"Go to Payment",
									new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											dialog.dismiss();
										}
									},
									new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											openPaymentsList(isPaymentAvailable);
											dialog.dismiss();
										}
									});
						}
					}

				}
				catch (Exception ex)
				{

				}


				break;
			}
			// A failed phone check still books with the stored contact phone. A valid number books
			// with it. An invalid number stops here without booking.
			case VALIDATE_MOBILE:
			 {
				if (isError)
				{
					if (prepareBooking(null))
					{
						createBooking();
					}
				} else
				{
					PhoneNumber phoneNumber = (PhoneNumber) result;
					if (phoneNumber.isValidMobileNumber)
					{
						if (prepareBooking(phoneNumber))
						{
							createBooking();
						}
					}
				}
				break;
			}
			// Handles the device-data token. forBooking is true when createBooking asked for it
			// and false for the prefetch from getKount.
			case GET_KOUNT_CLIENT_TOKEN:
			 {
				GetKountClientTokenTask.Response response = (GetKountClientTokenTask.Response) result;
				if (!isError)
				{
					String fingerPrint = response.clientToken;

					// For a booking, an empty token drops the card id, so the booking is
					// resubmitted as a non-card booking.
					if (response.forBooking && (fingerPrint == null || fingerPrint.length() == 0))
					{
						if (booking != null)
						{
							booking.paymentCardId = null;
							createBooking();
						}
						break;
					}

					if (fingerPrint != null && fingerPrint.length() > 0)
					{
						try
						{
						// Braintree collects device data with the token. The result is kept for
						// later bookings and, for a waiting booking, attached before resubmitting.
						DataCollector.collectDeviceData(BraintreeFragment.newInstance (CenteredHomeScreen.this, fingerPrint), new BraintreeResponseListener<String>() {
								@Override
								public void onResponse(String deviceData) {
									CenteredHomeScreen.this.deviceData = deviceData;
									if (response.forBooking && booking != null) {
										booking.deviceData = deviceData;
										createBooking();
									}
								}
							});

						}
						catch (InvalidArgumentException ex)
						{
							popupDialogManager.hideWaitMessage();
							popupDialogManager.showErrorMessage(getString(R.string.info_title_error), getString(R.string.error_connection_error) + "..", null);
						}
					}

				} else
				{
					// A failed token request during booking also drops the card and resubmits.
					if(response.forBooking)
					{
						booking.paymentCardId = null;
						createBooking();
					}


				}
				break;
			}
			// Builds binder entries from the schemes, then updates the SA flag and caches the
			// list. Entries are appended to updateBinderList, which is not cleared between calls.
			case GET_SUBSIDY_SCHEME:
			{
				if (isError)
				{
					popupDialogManager.showErrorMessage(DIALOG_TITLE_ERROR, errorStringBuilder.toString(), null);
					return;
				}
				subsidySchemeDataList = (ArrayList<SubsidySchemeModel>) result;
				if(subsidySchemeDataList.size() > 0)
				{
					for(SubsidySchemeModel subsidySchemeModel : subsidySchemeDataList)
					{
						SubsidySchemeDataBinder subsidySchemeDataBinder = new SubsidySchemeDataBinder();
						subsidySchemeDataBinder.schemeId = subsidySchemeModel.schemeId;
						subsidySchemeDataBinder.name = subsidySchemeModel.name;
						subsidySchemeDataBinder.state = subsidySchemeModel.state;
						subsidySchemeDataBinder.isEnabled = subsidySchemeModel.isEnabled;
						updateBinderList.add(subsidySchemeDataBinder);
					}
					setSouthAustraliaFlagForPrivateHire(updateBinderList);
					setAccVoucherListInPref(updateBinderList);
				}

				break;
			}
			// The driver list is taken from slot 0 of the result.
			case GET_PREFERRED_DRIVER:
			{

				Object[] objects = (Object[]) result;

				if(!isError)
				{
					if(objects.length > 0)
					{
						ArrayList<DriverDetails> arrayList = (ArrayList<DriverDetails>) objects[0];
						driverDetails_list  = new ArrayList<>();
						driverDetails_list = arrayList;

					}

				}
				break;

			}
			// This response carries its driver list in slot 2.
			case GET_PREFERRED_DRIVER_BY_BOOKING_ID:
			{

				Object[] objects = (Object[]) result;

				if(!isError)
				{
					if(objects.length > 0)
					{
						ArrayList<DriverDetails> arrayList = (ArrayList<DriverDetails>) objects[2];
						driverDetails_list.clear();
						driverDetails_list = arrayList;
					}

				}

				break;
			}
		}
	}

	/**
	 * Requests preferred drivers for one booking, with the arguments built by
	 * Inject_Booking_status, under the shared 10 s timeout.
	 */
	private void getPreferred_Driver_BY_Booking_ID()
	{
		getPreferredDriversByBookingID = new GetPreferredDriversByBookingID(getApplicationContext(), this);
		getPreferredDriversByBookingID.execute(Inject_Booking_status.booking_id("13705310"), Inject_Booking_status.add_driver("true"));
		stopHandler.postDelayed(stopAsyncTaskRunnable, 10000);
	}


	/**
	 * Expects "MM/yy" and compares it as yyMM with the current yyMM, e.g. "07/26" becomes 2607. A
	 * null value or one with no slash throws.
	 */
	public boolean checkExpiryManually(String expiry)
	{
		String expirydatereturn = "";
		String date = expiry;
		String[] splitted = date.split("/");
		String year = (splitted[1]);
		String month = (splitted[0]);
		expirydatereturn =year+month;
		String dateNolyyyyMM = expirydatereturn;
		String exp = dateNolyyyyMM;
		String now = new SimpleDateFormat("yyMM").format(Calendar.getInstance().getTime());
		// Compares the yyMM values as integers, so a card is expired only from the month after its
		// expiry month; equal values count as valid.
		return (Integer.parseInt(exp) < Integer.valueOf(now)) ? true : false;

	}

	/**
	 * Prefetches device data once per instance. Skipping when deviceData is set also avoids
	 * starting a second request.
	 */
	private void getKount()
	{
		if (deviceData == null)
		{
			getKountClientTokenTask = new GetKountClientTokenTask(this, this, null, false);
			getKountClientTokenTask.execute();
			stopHandler.postDelayed(stopAsyncTaskRunnable, 30000);
		}
	}

	/**
	 * Each marker is removed from the map and its CarMarker disposed before the map entry is
	 * dropped, so the caller's map ends empty.
	 */
	private void clearOldMarkers(LinkedHashMap<String, CarMarker> markerList)
	{
		for (CarMarker carMarker : markerList.values())
		{
			carMarker.marker().remove();
			carMarker.dispose();
		}
		markerList.clear();
	}

	@Override
	public void setErrorMsg(String errorMessage)
	{
		// Resets and fills the shared error buffer that handleCallback's error branches read. A
		// null message becomes the generic connection error followed by "...".
		synchronized (this)
		{
			errorStringBuilder.setLength(0);
			if (errorMessage != null)
			{
				errorStringBuilder.append(errorMessage);
			} else
			{
				errorStringBuilder.append(getString(R.string.error_connection_error) + "...");
			}
		}
	}
	/**
	 * Looks up the one-tap views, builds the constraint sets and applies their collapsed states,
	 * and wires the Ready, Book Later, address and chevron taps. It ends by building the car-type
	 * list.
	 */
	private void initUI()
	{
		centerMarkerLayout = findViewById(R.id.markerA);
		Button readyBtn = findViewById(R.id.readyButton);
		Button bookLaterButton = findViewById(R.id.bookLaterButton);

		passengerTextView = findViewById(R.id.pessengerTextView);
		nextAvailableTextView = findViewById(R.id.nextAvailableTextView);
		maxiFareTextView = findViewById(R.id.maxiFareTextView);
		fareTextView = findViewById(R.id.fareTextView);
		pickupTextView = findViewById(R.id.pickupTextView);
		if(CabsApplication.instance().isDirty())
		{
			pickupTextView.setText("");
			CabsApplication.instance().setDirty(false);
		}
		destinationTextView = findViewById(R.id.destinationTextView);
		carTypeIcon = findViewById(R.id.carTypeIcon);
		chevron = findViewById(R.id.chevron);

		pickupLayout = findViewById(R.id.pickupLayout);
		destinationLayout = findViewById(R.id.destinationLayout);

		oneTapConstraintLayout = findViewById(R.id.oneTapConstraintLayout);
		addressLayout = findViewById(R.id.addressLayout);

		createConstraintSetForAnimation();

		// Both lists start collapsed, pickup sits above destination, and the buttons are shown.
		constraintSetCarTypeHide.applyTo(oneTapConstraintLayout);
		constraintSetPassengerNumberHide.applyTo(oneTapConstraintLayout);
		constraintSetPickup.applyTo(addressLayout);
		constraintSetMapSettled.applyTo(oneTapConstraintLayout);

		errorStringBuilder = new StringBuilder();

		gpsButton = findViewById(R.id.gpsButton);
		gpsButton.setVisibility(View.INVISIBLE);

		enhancedCarFrameLayout = findViewById(R.id.home_screen_car_type_framelayout);
		enhancedCarTypeView = findViewById(R.id.home_screen_car_type_enhanced_view);
		enhancedCarTypeView.setLayoutManager(new LinearLayoutManager(this));
		enhancedCarTypeView.addItemDecoration(new DividerItemDecoration(getApplicationContext(), null, R.drawable.divider_places_recyclerview));

		enhancedMaxiCarTypeView = findViewById(R.id.home_screen_maxi_car_type_enhanced_view);

		enhancedMaxiCarTypeView.addItemDecoration(new DividerItemDecoration(getApplicationContext(), null, R.drawable.divider_places_recyclerview));

		loadingIndicatorPanel = findViewById(R.id.loading_indicator_panel);
		loadingIndicatorPanel.setVisibility(View.GONE);
		// Ready books for now. An expired selected card with payment enabled opens the
		// expired-card popup instead. Otherwise open lists are closed first and the booking is
		// prepared and sent.
		readyBtn.setOnClickListener(v ->
		{
			if(selectedCard != null && isPaymentAvailable && selectedCard.isExpired)
			{
				BitmapUtil.getScreenshot(findViewById(android.R.id.content));
				openPaymentsListForExpired();

			}
			else
			{
				if(isPassengerNumberListShown)
				{
					toggleMaxiRecyclerView();
				}
				if(isCarTypeListShown)
				{
					toggleEnhancedCarView();
				}
				cameFromGlobal=TimeMode.NEXT_AVAILABLE.toString();
				Bundle bundle = new Bundle();

				bundle.putString("eventCategory","Button");
				bundle.putString("eventAction","Touch");
				bundle.putString("eventLabel","Request Taxi");
				CabsApplication.getFirebaseAnalytics().logEvent("view_item",bundle);

				selectedTimeMode = TimeMode.NEXT_AVAILABLE;
				if (prepareBooking(null))
				{
					createBooking();
				}
			}

		});
		// Book Later opens a time picker. The preferred drivers are filtered to the current fleet
		// first so the sheet can offer them, and a chosen time that is not in the past books with
		// SPECIFIC_TIME.
		bookLaterButton.setOnClickListener(v ->
		{
			if(selectedCard != null && isPaymentAvailable && selectedCard.isExpired)
			{
				BitmapUtil.getScreenshot(findViewById(android.R.id.content));
				openPaymentsListForExpired();

			}
			else
			{
				if(isPassengerNumberListShown)
				{
					toggleMaxiRecyclerView();
				}
				if(isCarTypeListShown)
				{
					toggleEnhancedCarView();
				}
				cameFromGlobal=TimeMode.SPECIFIC_TIME.toString();
				if (localDrivers.size()>0)
				{
					localDrivers.clear();
				}
				for (int x = 0; x < driverDetails_list.size(); x++)
				{

					if (fleetID == Integer.parseInt(driverDetails_list.get(x).getMaster_fleet_id()))
					{
						localDrivers.add(driverDetails_list.get(x));

					}

				}
				TimePickerBottomSheet bottomSheet = new TimePickerBottomSheet();
				Bundle bundle = new Bundle();
				// The sheet opens 30 minutes ahead, plus the default-driver setting and the
				// current car type.
				bundle.putSerializable(BundleKey.DATE.key, addMinutesToDate(30, new Date()));
				bundle.putSerializable(BundleKey.DEFAULT_DRIVER.key,sharedPreferencesHelper.isDefaultDriver());
				bundle.putSerializable(BundleKey.CAR_TYPE.key,selectedVehicleType.carType.toString());
				bottomSheet.setArguments(bundle);
				bottomSheet.setTimePickerBottomSheetListener(pickedDate ->
				{
					Log.d("dataX",String.valueOf(pickedDate));

					Bundle eventParams = new Bundle();

					eventParams.putString("eventCategory","Button");
					eventParams.putString("eventAction","Touch");
					eventParams.putString("eventLabel","Set Time");
					CabsApplication.getFirebaseAnalytics().logEvent("view_item",eventParams);
					this.selectedDate = pickedDate;
					Calendar rightNow = GregorianCalendar.getInstance();
					// A time earlier than the moment the choice is made is refused with an error;
					// an equal or later time is accepted.
					if (selectedDate.getTime() >= rightNow.getTimeInMillis())
					{
						selectedTimeMode = TimeMode.SPECIFIC_TIME;
						if (prepareBooking(null))
						{
							createBooking();
						}
					} else
					{
						popupDialogManager.showErrorMessage(DIALOG_TITLE_ERROR,"Bookings cannot be made for a time or date in the past" ,
								(dialog, which) -> {
									popupDialogManager.hideErrorMessage();
								});
					}
				});
				bottomSheet.show(getSupportFragmentManager(),bottomSheet.getTag());
			}

		});

		pickupLayout.setOnClickListener(v ->
		{
			placeSearchPickUpAddress(GetAddressActivity.AddressType.PICKUP);
		});
		destinationLayout.setOnClickListener(v -> placeSearchPickUpAddress(GetAddressActivity.AddressType.DESTINATION));
		// chevronClicked blocks repeat taps until the list transition ends and its listener clears
		// the flag.
		chevron.setOnClickListener(v ->
		{
			synchronized (chevron)
			{
				if (chevronClicked)
				{
					return;
				} else
				{
					chevronClicked = true;
				}
			}
			Bundle bundle = new Bundle();

			bundle.putString("eventCategory","Button");
			bundle.putString("eventAction","Touch");
			bundle.putString("eventLabel","Car Type");
			CabsApplication.getFirebaseAnalytics().logEvent("view_item",bundle);

			isCarTypeOptionFromDestinationPanelClicked = true;
			if(isPassengerNumberListShown)
			{
				toggleMaxiRecyclerView();
			}
			else
			{
				toggleEnhancedCarView();
			}
		});

		// Tapping the car details behaves like tapping the chevron.
		findViewById(R.id.cabDetailContainer).setOnClickListener(v -> chevron.performClick());
		initEnhancedCarTypeRV();
	}
	/**
	 * Adds whole minutes as milliseconds; 30 minutes adds 1,800,000 ms.
	 */
	private static Date addMinutesToDate(int minutes, Date date)
	{
		final long ONE_MINUTE_IN_MILLIS = 60000;//millisecs

		long curTimeInMs = date.getTime();
		return new Date(curTimeInMs + (minutes * ONE_MINUTE_IN_MILLIS));
	}

	@Override
	public void finish()
	{
		super.finish();
	}

	/**
	 * Address of the device's own position, set by reverse geocoding only when
	 * isForCurrentLocation was set, and sent to address search.
	 */
	private BccAddress currentAddress;

	/**
	 * Attaches the car-type list adapter to carTypeOptionsList and handles taps, then picks the
	 * initial car type. That pick depends on the SA subsidy scheme, the stored location's state
	 * and the saved preference.
	 */
	private void initEnhancedCarTypeRV()
	{
		if (enhancedCarTypeView != null)
		{
			enhancedCarTypeView.setHasFixedSize(true);
			enhancedCarTypeAdapter = new EnhancedCarTypeAdapter(this, carTypeOptionsList);
			enhancedCarTypeView.setLayoutManager(new LinearLayoutManager(enhancedCarTypeView.getContext()));
			enhancedCarTypeView.setAdapter(enhancedCarTypeAdapter);
			enhancedCarTypeAdapter.setOnItemClickListener((view, position, viewType) ->
			{
				// enhancedCarTypeViewClicked ignores taps until the toggle transition ends.
				synchronized (enhancedCarTypeView)
				{
					if (enhancedCarTypeViewClicked)
					{
						return;
					} else
					{
						enhancedCarTypeViewClicked = true;
					}
				}
				VehicleType vehicleType = carTypeOptionsList.get(position);
				toggleEnhancedCarView();
				// MAXI opens the passenger-count list instead of selecting right away; the count
				// choice calls setCarType.
				if (vehicleType.carType == CarType.MAXI)
				{
					enhancedCarTypeView.setVisibility(View.GONE);
					enhancedCarFrameLayout.setVisibility(View.GONE);
					if(!isCarTypeOptionFromDestinationPanelClicked)
					{
						carTypePopUpVisible = false;
					}
					toggleMaxiRecyclerView();
				}
				else
				{
					// The old row is redrawn before the new one is marked, and any maxi count
					// selection is cleared.
					int previousSelectedPosition = enhancedCarTypeAdapter.getSelectedItem();

					enhancedCarTypeAdapter.setSelectedItem(-1);
					enhancedCarTypeAdapter.notifyItemChanged(previousSelectedPosition); // redraw previous selected item

					enhancedCarTypeAdapter.setSelectedItem(position);
					enhancedCarTypeAdapter.notifyItemChanged(position); // draw selected item

					previousSelectedPosition = enhancedMaxiCarTypeAdapter.getSelectedItem();
					enhancedMaxiCarTypeAdapter.setSelectedItem(-1);
					enhancedMaxiCarTypeAdapter.notifyItemChanged(previousSelectedPosition); // redraw previous selected item
					setCarType(vehicleType);
				}
				eventLogger.setValue(selectedVehicleType.carType.display, "car_type", AppEventLogger.kEventChangeCarType);
				eventLogger.setValue(isCarTypeOptionFromDestinationPanelClicked ? "ready_to_request_screen" : "set_pickup_screen", "source", AppEventLogger.kEventChangeCarType);
				AppEventLogger.logEventWithName(AppEventLogger.kEventChangeCarType, eventLogger.logParameters(AppEventLogger.kEventChangeCarType));

			});


			// With the scheme enabled, an SA pickup defaults to TAXI. Otherwise the current choice
			// is kept, or ANY when none.
			if (isSchemeEnabled)
			{
				if (pickupAddress.suburb != null && pickupAddress.suburb.state.equals("SA"))
				{
					setDefaultCarVehicleForSA();
				}
				else
				{
					setCarType(selectedVehicleType == null ? new VehicleType(CarType.ANY) : selectedVehicleType);
				}
			} else
			{
				BccAddress currentLocationAddress = sharedPreferencesHelper.getCurrentLocationAddress();
				if (currentLocationAddress != null && currentLocationAddress.suburb != null && currentLocationAddress.suburb.state.equals("SA"))
				{
					setDefaultAnyCarVehicleForSA();
				}
				else
				{
					CarType carType = sharedPreferencesHelper.getCarType();
					// A list opened from the chevron, or a MAXI pick made without it, resets to
					// ANY. Otherwise a saved type that the suburb no longer offers falls back to
					// ANY.
					if(isCarTypeOptionFromDestinationPanelClicked || carTypePopUpVisible)
					{
						setCarType(new VehicleType(CarType.ANY));
					}
					else
					{
						boolean offered = false;
						for (VehicleType vehicleType : carTypeOptionsList)
						{
							offered |= vehicleType.carType == carType;
						}
						if (!offered)
						{
							setDefaultCarVehicle();
						} else
						{
							if (BuildFlavor.SILVER_SERVICE.value.equalsIgnoreCase("goldcoast"))
							{
								setCarType(selectedVehicleType);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Opens or closes the car-type list with a 200 ms transition. Open: black tint and chevron at
	 * 0 degrees. Closed: transparent and 180 degrees. The click guards reset when the transition
	 * ends.
	 */
	public void toggleEnhancedCarView()
	{
		enhancedCarTypeView.setVisibility(View.VISIBLE);
		Transition transition = new AutoTransition();
		transition.setDuration(200);
		transition.addListener(new TransitionListenerAdapter()
		{
			@Override
			public void onTransitionEnd(@NonNull Transition transition)
			{
				enhancedCarTypeViewClicked = false;
				chevronClicked  = false;
			}
		});
		TransitionManager.beginDelayedTransition(oneTapConstraintLayout, transition);
		if (isCarTypeListShown)
		{
			chevron.animate().rotation(180).start();
			constraintSetCarTypeHide.applyTo(oneTapConstraintLayout);
			oneTapConstraintLayout.setBackgroundColor(Color.TRANSPARENT);
		} else
		{
			oneTapConstraintLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.black_tint));
			chevron.animate().rotation(0).start();
			constraintSetCarTypeShow.applyTo(oneTapConstraintLayout);
		}
		isCarTypeListShown = !isCarTypeListShown;
	}

	/**
	 * Clones each constraint set from the current layout, then changes one thing. A height of
	 * WRAP_CONTENT shows a list or button and 0 collapses it. Pickup and destination order is
	 * swapped by reconnecting their tops.
	 */
	private void createConstraintSetForAnimation()
	{
		constraintSetCarTypeShow = new ConstraintSet();
		constraintSetCarTypeShow.clone(oneTapConstraintLayout);
		constraintSetCarTypeShow.constrainHeight(R.id.home_screen_car_type_framelayout, ViewGroup.LayoutParams.WRAP_CONTENT);

		constraintSetCarTypeHide = new ConstraintSet();
		constraintSetCarTypeHide.clone(oneTapConstraintLayout);
		constraintSetCarTypeHide.constrainHeight(R.id.home_screen_car_type_framelayout, 0);

		constraintSetPassengerNumberShow = new ConstraintSet();
		constraintSetPassengerNumberShow.clone(oneTapConstraintLayout);
		constraintSetPassengerNumberShow.constrainHeight(R.id.home_screen_maxi_car_type_frame_layout, ViewGroup.LayoutParams.WRAP_CONTENT);

		constraintSetPassengerNumberHide = new ConstraintSet();
		constraintSetPassengerNumberHide.clone(oneTapConstraintLayout);
		constraintSetPassengerNumberHide.constrainHeight(R.id.home_screen_maxi_car_type_frame_layout, 0);

		constraintSetPickup = new ConstraintSet();
		constraintSetPickup.clone(addressLayout);
		constraintSetPickup.connect(pickupLayout.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
		constraintSetPickup.connect(destinationLayout.getId(), ConstraintSet.TOP, pickupLayout.getId(), ConstraintSet.BOTTOM);

		constraintSetDestination = new ConstraintSet();
		constraintSetDestination.clone(addressLayout);
		constraintSetDestination.connect(pickupLayout.getId(), ConstraintSet.TOP, destinationLayout.getId(), ConstraintSet.BOTTOM);
		constraintSetDestination.connect(destinationLayout.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);

		constraintSetMapSettled = new ConstraintSet();
		constraintSetMapSettled.clone(oneTapConstraintLayout);
		constraintSetMapSettled.constrainHeight(R.id.readyButton, ViewGroup.LayoutParams.WRAP_CONTENT);
		constraintSetMapSettled.constrainHeight(R.id.bookLaterButton, ViewGroup.LayoutParams.WRAP_CONTENT);
		constraintSetMapSettled.constrainHeight(R.id.cabDetailContainer, (int) getResources().getDimension(R.dimen.confirm_booking_detail_button_height));

		constraintSetMapMoving = new ConstraintSet();
		constraintSetMapMoving.clone(oneTapConstraintLayout);
		constraintSetMapMoving.constrainHeight(R.id.readyButton, 0);
		constraintSetMapMoving.constrainHeight(R.id.bookLaterButton, 0);
		constraintSetMapMoving.constrainHeight(R.id.cabDetailContainer, 0);
		constraintSetMapMoving.setVisibility(R.id.gpsButton, View.INVISIBLE);

		transition = new AutoTransition();
		transition.setDuration(250);

		transition.addListener(new TransitionListenerAdapter()
		{
			@Override
			public void onTransitionStart(@NonNull Transition transition)
			{

			}

			@Override
			public void onTransitionEnd(@NonNull Transition transition)
			{
				// When the center pin is hidden (both addresses marked), the map is padded so the
				// route stays above the GPS button.
				if (centerMarkerLayout.getVisibility() == View.INVISIBLE)
				{
					gMap.setPadding(0, 0, 0, root.getHeight() - gpsButton.getBottom());
				}
			}

		});
	}

	/**
	 * Same toggle as toggleEnhancedCarView, for the passenger-count list.
	 */
	private void toggleMaxiRecyclerView()
	{
		enhancedMaxiCarTypeView.setVisibility(View.VISIBLE);
		Transition transition = new AutoTransition();

		transition.addListener(new TransitionListenerAdapter()
		{
			@Override
			public void onTransitionEnd(@NonNull Transition transition)
			{
				enhancedMaxiCarTypeViewClicked = false;
				chevronClicked  = false;
			}
		});

		transition.setDuration(200);
		TransitionManager.beginDelayedTransition(oneTapConstraintLayout, transition);
		if (isPassengerNumberListShown)
		{
			chevron.animate().rotation(180).start();
			constraintSetPassengerNumberHide.applyTo(oneTapConstraintLayout);
			oneTapConstraintLayout.setBackgroundColor(Color.TRANSPARENT);
		} else
		{
			chevron.animate().rotation(0).start();
			constraintSetPassengerNumberShow.applyTo(oneTapConstraintLayout);
			oneTapConstraintLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.black_tint));
		}
		isPassengerNumberListShown = !isPassengerNumberListShown;
	}

	@Override
	protected void addListeners()
	{
		super.addListeners();
		// Recentering hides the GPS button in every constraint set, so later list toggles do not
		// bring it back.
		gpsButton.setOnClickListener(v ->
		{
			gotoGPS();
			constraintSetMapSettled.setVisibility(R.id.gpsButton, View.INVISIBLE);
			constraintSetCarTypeHide.setVisibility(R.id.gpsButton, View.INVISIBLE);
			constraintSetCarTypeShow.setVisibility(R.id.gpsButton, View.INVISIBLE);
			constraintSetPassengerNumberShow.setVisibility(R.id.gpsButton, View.INVISIBLE);
			constraintSetPassengerNumberHide.setVisibility(R.id.gpsButton, View.INVISIBLE);
			constraintSetMapSettled.applyTo(oneTapConstraintLayout);
		});
	}

	/**
	 * Opens address search with the current, pickup and destination addresses and the map
	 * position. The result returns as ADDRESS_ENTER.
	 */
	@SuppressLint("RestrictedApi")
	public void placeSearchPickUpAddress(GetAddressActivity.AddressType addressType)
	{

		Bundle bundle = new Bundle();
		bundle.putString("eventCategory","Form");
		bundle.putString("eventAction","Touch");
		bundle.putString("eventLabel","Pickup Address");

		Intent intent = new Intent(this, GetAddressActivity.class);
		intent.putExtra(BundleKey.CURRENT_LOCATION.key, Parcels.wrap(currentAddress));
		intent.putExtra(BundleKey.DESTINATION_PANEL_DESTINATION_ADDRESS.key, Parcels.wrap(destAddress));
		intent.putExtra(BundleKey.FROM_PICKUP.key, Parcels.wrap(pickupAddress));

		intent.putExtra(BundleKey.ADDRESS_CHOICE_OPTION.key, addressType);
		intent.putExtra(BundleKey.LATITUDE.key, currentLatLng.latitude);
		intent.putExtra(BundleKey.LONGITUDE.key, currentLatLng.longitude);
		intent.putExtra("addressEnterManually", addressEnterManually);

		ActivityOptionsCompat options =
				ActivityOptionsCompat.makeSceneTransitionAnimation(this,
						(addressLayout),
						ViewCompat.getTransitionName(addressLayout));
		// If the shared-element transition cannot start, the search opens without it.
		try
		{
			startActivityForResult(intent, RequestCodes.ADDRESS_ENTER.value, options.toBundle());
		}catch (Throwable e)
		{
			startActivityForResult(intent, RequestCodes.ADDRESS_ENTER.value);
		}
	}

	/**
	 * Both locations are built from the logged-in user's contact details, so user must be loaded
	 * first.
	 */
	private void initLocations()
	{
		initPickupAddress();
		initDropOffAddress();
	}

	private void initDropOffAddress()
	{
		destLocation = new BccLocation();
		destLocation.address = destAddress;
		destLocation.customerName = user.firstName;
		destLocation.customerEmail = user.contactEmail;
		destLocation.customerPhone = user.contactPhone;
		destLocation.locationType = LocationType.DROP_OFF;
	}

	private void initPickupAddress()
	{
		puLocation = new BccLocation();
		puLocation.address = pickupAddress;
		puLocation.customerName = user.firstName;
		puLocation.customerEmail = user.contactEmail;
		puLocation.customerPhone = user.contactPhone;
		puLocation.locationType = LocationType.PICKUP;
	}

	/**
	 * Opens the card list with cash offered and the payment flag; the choice returns as
	 * SELECT_CARD.
	 */
	private void openPaymentsList(boolean isPaymentAvailable)
	{
		Intent intent = new Intent(this, PaymentCardListActivity.class);
		intent.putExtra(BundleKey.MY_CARDS.key, false);
		intent.putExtra(BundleKey.SHOW_CASH_OPTION.key, true);
		intent.putExtra(BundleKey.PAYMENT_AVAILABLE.key, isPaymentAvailable);
		startActivityForResult(intent, RequestCodes.SELECT_CARD.value);
	}

	/**
	 * Opens the expired-card popup after a screenshot of the screen; the choice also returns as
	 * SELECT_CARD.
	 */
	private void openPaymentsListForExpired()
	{
		BitmapUtil.getScreenshot(findViewById(android.R.id.content));

		Intent intent = new Intent(this, ExpiredCardDefault_Popup.class);
		intent.putExtra(BundleKey.ILLUSTRATION_TYPE.key, IllustrationCategory.DEFAULT_CARD_EXPIRED);
		intent.putExtra(BundleKey.MY_CARDS.key, false);
		intent.putExtra(BundleKey.SHOW_CASH_OPTION.key, true);
		intent.putExtra(BundleKey.PAYMENT_AVAILABLE.key, isPaymentAvailable);
		intent.putExtra(BundleKey.DEFAULT_CARD_EXPIRED.key,true);
		startActivityForResult(intent, RequestCodes.SELECT_CARD.value);
		overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
	}
	/**
	 * Same request as the popup, but shows the illustration screen.
	 */
	private void openPaymentsListForExpired_ILLUSTRATIVE()
	{
		Intent intent = new Intent(this, IllustrationActivity.class);
		intent.putExtra(BundleKey.ILLUSTRATION_TYPE.key, IllustrationCategory.DEFAULT_CARD_EXPIRED);
		intent.putExtra(BundleKey.MY_CARDS.key, false);
		intent.putExtra(BundleKey.SHOW_CASH_OPTION.key, true);
		intent.putExtra(BundleKey.PAYMENT_AVAILABLE.key, isPaymentAvailable);
		startActivityForResult(intent, RequestCodes.SELECT_CARD.value);
		overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
	}

	private GetSubsidySchemeTask getSubsidySchemeTask;

	/**
	 * Fetches subsidy schemes under the wait dialog and a 10 s timeout.
	 */
	private void getSubsidyScheme()
	{
		getSubsidySchemeTask = new GetSubsidySchemeTask(this,this);
		getSubsidySchemeTask.execute();
		popupDialogManager.showWaitMessage();
		stopHandler.postDelayed(stopAsyncTaskRunnable, 10000);
	}

	/**
	 * Needs a suburb id; without one no request is made and the car list stays as it was.
	 */
	private void getCarTypes(BccAddress bccAddress)
	{
		if (bccAddress != null && bccAddress.suburb != null && bccAddress.suburb.id != null)
		{
			getCarConditionsBySuburbTask = new GetCarConditionsBySuburbTask(this, this);
			getCarConditionsBySuburbTask.execute(bccAddress.suburb.id);
			stopHandler.postDelayed(stopAsyncTaskRunnable, 10000);
		}
	}

	/**
	 * Rebuilds the car-type and passenger-count options from the suburb conditions. The order is
	 * wheelchair, silver service, MAXI, wagon, scooter, taxi, private hire, limo, sedan, SUV, then
	 * ANY last. For example, conditions FOUR_SEATER and SEDAN give counts ["4"] and the list MAXI,
	 * SEDAN, ANY.
	 */
	private void locationConditionsToOptionArrays(ArrayList<Condition> conditions)
	{
		if (pickupAddress == null)
		{
			return;
		}
		ArrayList<String> numPaxOptions = new ArrayList<>();
		ArrayList<VehicleType> carTypeOptionsList = new ArrayList<>();
		ArrayList<String> wheelchairConditions = new ArrayList<>();

		this.carTypeOptionsList.clear();
		// No conditions leaves only ANY. This path returns before any adapter refresh.
		if (conditions.size() <= 0)
		{
			carTypeOptionsList.add(new VehicleType(CarType.ANY));
			this.carTypeOptionsList.addAll(carTypeOptionsList);
			return;
		}

		if (conditions.contains(Condition.ONE_WHEELCHAIR))
		{
			wheelchairConditions.add(CarType.ONE_WHEELCHAIR.toString());
		}

		if (conditions.contains(Condition.TWO_WHEELCHAIRS))
		{
			wheelchairConditions.add(CarType.TWO_WHEELCHAIRS.toString());
		}

		// One or two wheelchair conditions both add a single ONE_WHEELCHAIR option.
		if (wheelchairConditions.size() > 0)
		{
			carTypeOptionsList.add(new VehicleType(CarType.ONE_WHEELCHAIR));
		}
		if (conditions.contains(Condition.SILVER_SERVICE))
		{
			// For the matching flavor, silver service is not offered and only recorded as
			// serviceable.
			if (BuildFlavor.SILVER_SERVICE.value.equalsIgnoreCase("goldcoast") == false)
			{
                carTypeOptionsList.add(new VehicleType(CarType.SILVER_SERVICE));
				sharedPreferencesHelper.setIsSilverServiceable(false);
			}
			else
			{
				sharedPreferencesHelper.setIsSilverServiceable(true);
			}
		}
		else
		{
			sharedPreferencesHelper.setIsSilverServiceable(false);
		}

		if (conditions.contains(Condition.ONE_SEATER))
		{
			numPaxOptions.add("1");
		}

		if (conditions.contains(Condition.TWO_SEATER))
		{
			numPaxOptions.add("2");

		}

		if (conditions.contains(Condition.THREE_SEATER))
		{
			numPaxOptions.add("3");
		}

		if (conditions.contains(Condition.FOUR_SEATER))
		{
			numPaxOptions.add("4");
		}

		if (conditions.contains(Condition.FIVE_SEATER))
		{
			numPaxOptions.add("5");
		}

		if (conditions.contains(Condition.SIX_SEATER))
		{
			numPaxOptions.add("6");
		}

		if (conditions.contains(Condition.SEVEN_SEATER))
		{
			numPaxOptions.add("7");
		}

		if (conditions.contains(Condition.EIGHT_SEATER))
		{
			numPaxOptions.add("8");
		}

		if (conditions.contains(Condition.NINE_SEATER))
		{
			numPaxOptions.add("9");
		}

		if (conditions.contains(Condition.TEN_SEATER))
		{
			numPaxOptions.add("10");
		}

		if (conditions.contains(Condition.ELEVEN_SEATER))
		{
			numPaxOptions.add("11");
		}

		// MAXI is offered only when at least one seat count is available.
		if (numPaxOptions.size() > 0)
		{
			carTypeOptionsList.add(new VehicleType(CarType.MAXI));
		}

		if (conditions.contains(Condition.WAGON))
		{
			if(BuildFlavor.SILVER_SERVICE.value.equalsIgnoreCase("goldcoast") == false)
			{
				carTypeOptionsList.add(new VehicleType(CarType.WAGON));
			}
		}
		if (conditions.contains(Condition.SCOOTER))
		{
			carTypeOptionsList.add(new VehicleType(CarType.SCOOTER));
		}

		if (conditions.contains(Condition.NON_PRIVATE_HIRE))
		{
			carTypeOptionsList.add(new VehicleType(CarType.TAXI));
		}

		if (conditions.contains(Condition.PRIVATE_HIRE))
		{
			carTypeOptionsList.add(new VehicleType(CarType.PRIVATE_HIRE));
		}

		if(conditions.contains(Condition.LIMO))
		{
			carTypeOptionsList.add(new VehicleType(CarType.LIMO));
		}

		if (conditions.contains(Condition.SEDAN))
		{
			carTypeOptionsList.add(new VehicleType(CarType.SEDAN));
		}

		if (conditions.contains(Condition.SUV))
		{
			carTypeOptionsList.add(new VehicleType(CarType.SUV));
		}

		carTypeOptionsList.add(new VehicleType(CarType.ANY));
		this.numPaxOptions = numPaxOptions;

		// An SA pickup with the subsidy scheme on replaces the list with wheelchair, MAXI and
		// TAXI, and selects TAXI. Everywhere else ANY is selected.
		if (pickupAddress.suburb != null && pickupAddress.suburb.state.equals("SA") && isSchemeEnabled)
		{
			this.carTypeOptionsList.clear();
			this.carTypeOptionsList.add(new VehicleType(CarType.ONE_WHEELCHAIR));
			this.carTypeOptionsList.add(new VehicleType(CarType.MAXI));
			this.carTypeOptionsList.add(new VehicleType(CarType.TAXI));
			selectDefaultCar(enhancedCarTypeAdapter, this.carTypeOptionsList, CarType.TAXI);
		}
		else
		{
			this.carTypeOptionsList.addAll(carTypeOptionsList);
			selectDefaultCar(enhancedCarTypeAdapter, this.carTypeOptionsList, CarType.ANY);
		}
		enhancedCarTypeAdapter.notifyDataSetChanged();
	}

	/**
	 * Sets the car type, then highlights the first row of that type. With no such row, the
	 * previous highlight stays.
	 */
	private void selectDefaultCar(EnhancedCarTypeAdapter enhancedCarTypeAdapter, ArrayList<VehicleType> carTypeOptionsArrayList, CarType carType)
	{
		setCarType(new VehicleType(carType));
		for (int i = 0; i < carTypeOptionsArrayList.size(); i++)
		{
			if (carTypeOptionsArrayList.get(i).carType == carType)
			{
				enhancedCarTypeAdapter.setSelectedItem(i);
				break;
			}
		}
	}

	/**
	 * Rebuilt on each car-conditions response. The panel height is fitted to the number of counts.
	 */
	private void initEnhancedMaxiOptionsRV()
	{
		CabUtils.adjustPanelHeight(this, enhancedMaxiCarTypeView, numPaxOptions);
		enhancedMaxiCarTypeView.setHasFixedSize(true);
		enhancedMaxiCarTypeView.setLayoutManager(new LinearLayoutManager(enhancedMaxiCarTypeView.getContext()));

		enhancedMaxiCarTypeAdapter = new EnhancedMaxiCarTypeAdapter(this, enhancedMaxiCarTypeView);
		enhancedMaxiCarTypeView.setAdapter(enhancedMaxiCarTypeAdapter);
		enhancedMaxiCarTypeAdapter.setEnhancedMaxiCarTypeOptions(numPaxOptions);
		enhancedMaxiCarTypeAdapter.setOnItemClickListener((view, position, viewType) ->
		{
			synchronized (enhancedMaxiCarTypeView)
			{
				if (enhancedMaxiCarTypeViewClicked)
				{
					return;
				} else
				{
					enhancedMaxiCarTypeViewClicked = true;
				}
			}
			// Picking a count moves the car-type highlight back to the MAXI row, found by
			// getMaxiPosition, when there is one.
			int previousFormerSelectedMaxiPosition = enhancedCarTypeAdapter.getMaxiPosition();
			if (previousFormerSelectedMaxiPosition != -1)
			{
				int previousSelectedItem = enhancedCarTypeAdapter.getSelectedItem();
				enhancedCarTypeAdapter.setSelectedItem(-1);
				enhancedCarTypeAdapter.notifyItemChanged(previousSelectedItem);
				enhancedCarTypeAdapter.setSelectedItem(previousFormerSelectedMaxiPosition);
				enhancedCarTypeAdapter.notifyItemChanged(previousFormerSelectedMaxiPosition);
			}


			int previousSelectedItem = enhancedMaxiCarTypeAdapter.getSelectedItem();
			enhancedMaxiCarTypeAdapter.setSelectedItem(-1);
			enhancedMaxiCarTypeAdapter.notifyItemChanged(previousSelectedItem); // redraw previous selected item
			enhancedMaxiCarTypeAdapter.setSelectedItem(position);
			enhancedMaxiCarTypeAdapter.notifyItemChanged(position); // draw selected item
			toggleMaxiRecyclerView();
			// The count comes from the adapter, not from the row position.
			int selectedNumPax = enhancedMaxiCarTypeAdapter.getPaxCount(position);
			Log.i("ZZZZZ", "paxCount = " + selectedNumPax);
			setCarType(new VehicleType(CarType.MAXI), selectedNumPax);
		});
	}

	/**
	 * Records the choice for analytics and saves it to preferences. It also refreshes the summary
	 * icon, hint, name and fare, and resets the pickup to 1 passenger.
	 */
	private void setCarType(VehicleType vehicleType)
	{
		Bundle bundle = new Bundle();

		bundle.putString("eventCategory","Button");
		bundle.putString("eventAction","Touch");
		bundle.putString("eventLabel", vehicleType.carType.toString());
		CabsApplication.getFirebaseAnalytics().logEvent("view_item",bundle);

		selectedVehicleType = vehicleType;

		// Only the MAXI overload restores a larger count, through selectedNumPax.
		puLocation.pax = 1;

		sharedPreferencesHelper.setCarType(selectedVehicleType.carType);
		sharedPreferencesHelper.getCarType();

		if(carTypeIcon != null)
		{
			carTypeIcon.setImageDrawable(CabUtils.getCarIcon(this, vehicleType.carType));
		}
		passengerTextView.setText(CabUtils.getHintText(this, vehicleType.carType));
		nextAvailableTextView.setText(vehicleType.carType.display);
		fareTextView.setText(vehicleType.fare);
	}

	/**
	 * MAXI with a passenger count. The hint reads "1" in its singular form or the formatted count,
	 * and the fare is taken from the MAXI option.
	 */
	private void setCarType(VehicleType carType, int selectedNumPax)
	{
		setCarType(carType);
		this.selectedNumPax = selectedNumPax;
		passengerTextView.setText(selectedNumPax > 1 ? String.format(getString(R.string.enhanced_car_type_maxi_passenger_count), this.selectedNumPax) :
				getString(R.string.enhanced_car_type_maxi_passenger_count_singular));
		for(VehicleType vehicleType : this.carTypeOptionsList)
		{
			if(vehicleType.carType == CarType.MAXI)
			{
				fareTextView.setText(vehicleType.fare);
				break;
			}
		}
	}
	private BccBooking booking;
	private PopupWindow amountPopup;

	/**
	 * popupStatus 1 shows the rating panel and 0 hides it. A blank amount hides the amount. Needs
	 * at least one pickup and one destination location; a destination containing "AS REQUESTED" is
	 * shown as that text.
	 */
	public void setUpAmountPopup(final int popupStatus, String strAmount, BccBooking booking)
	{
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		final View viewPopUp = inflater.inflate(R.layout.window_popup_amount, null, false);
		// Only one amount popup exists at a time, so the previous one is closed first.
		if (amountPopup != null)
		{
			amountPopup.dismiss();
		}
		amountPopup = new PopupWindow(this, null, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen);

		amountPopup.setBackgroundDrawable(null);

		amountPopup.setContentView(viewPopUp);
		amountPopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		amountPopup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		if (!isDestroyed())
		{
			amountPopup.showAtLocation((View) findViewById(R.id.rlayout_root), Gravity.CENTER, 0, 0);
		}

		// dim the background behind the popup
		ViewParent container = amountPopup.getContentView().getParent();
		// Dimming is done by editing the popup window's layout params, fully dimming what lies
		// behind.
		if (container instanceof View)
		{
			View containerView = (View) container;
			WindowManager wm = (WindowManager) this.getSystemService(WINDOW_SERVICE);
			WindowManager.LayoutParams params = (WindowManager.LayoutParams) containerView.getLayoutParams();
			params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
			params.dimAmount = 1.0f;
			wm.updateViewLayout(containerView, params);
		}
		final TextView tvPickupAddress = amountPopup.getContentView().findViewById(R.id.popup_amount_pickup_address);
		final TextView tvDestinationAddress = amountPopup.getContentView().findViewById(R.id.popup_amount_destination_address);

		LinearLayout ratingPanel = amountPopup.getContentView().findViewById(R.id.popup_rating_panel);

		TextView tvDisplayDesc = amountPopup.getContentView().findViewById(R.id.popup_tv_display_desc);
		TextView tvDisplayAmount = amountPopup.getContentView().findViewById(R.id.popup_tv_display_amount);

		tvDisplayDesc.setText(LibUtilities.dateFormat(booking.pickupTime, "EEE dd MMM hh:mma"));
		tvDisplayAmount.setText(strAmount);
		tvPickupAddress.setText(booking.puLocations.get(0).address.toSuburbAddressString());
		tvDestinationAddress.setText(booking.destLocations.get(0).address.toString().contains("AS REQUESTED") == false ?
				booking.destLocations.get(0).address.toSuburbAddressString() : "AS REQUESTED");

		// An empty amount hides the amount field.
		if ("".equalsIgnoreCase(strAmount))
		{
			tvDisplayAmount.setVisibility(View.GONE);
		}

		RatingBar ratingBar = amountPopup.getContentView().findViewById(R.id.popup_rb_rate_ride);
		ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener()
		{
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser)
			{
				updateRatingBar(rating, popupStatus);
			}
		});

		// popupStatus 0 hides the rating panel, so the popup only shows the trip.
		if (popupStatus == 0)
		{
			ratingPanel.setVisibility(View.GONE);
		}

	}

	/**
	 * Rebinds the close button on each rating change. Rating 0 disables it and turns it white; a
	 * positive rating enables it in the primary color.
	 */
	private void  updateRatingBar(final float rating, final int popupStatus)
	{
		Button btnClose = amountPopup.getContentView().findViewById(R.id.popup_tv_close);
		btnClose.setTextColor(rating > 0 ? getResources().getColor(R.color.colorPrimary) : Color.WHITE);

		btnClose.setEnabled(rating > 0);
		btnClose.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{

				// A positive rating in rating mode is saved and the popup closed. The booking is
				// marked rated either way, using the booking field rather than the popup's
				// argument.
				if (popupStatus == 1 && rating > 0)
				{
					BaseDrawerAppCompatActivity.setWhereIsMyCabScreen(false);
					eventLogger.setValue(String.valueOf(rating), "score", AppEventLogger.kEventRateDriver);
					eventLogger.setValue(String.valueOf(rating), "score", AppEventLogger.kEventRatePlayStore);
					rateBooking((int) rating);
					amountPopup.dismiss();
				}
				sharedPreferencesHelper.setRatedBookingId(booking.bookingID);
			}
		});
	}

	private void setDefaultCarVehicle()
	{
		setCarType(new VehicleType(CarType.ANY));
	}

	private void setDefaultCarVehicleForSA()
	{
		setCarType(new VehicleType(CarType.TAXI));
	}

	private void setDefaultAnyCarVehicleForSA()
	{
		setCarType(new VehicleType(CarType.ANY));
	}

	/**
	 * Loads saved cards under a 10 s timeout; the result is handled in GET_CARDS.
	 */
	private void getCards()
	{
		if (isInternetConnected())
		{
			getCardsTask = new GetCardsTask(this, this);
			getCardsTask.execute();
			stopHandler.postDelayed(stopAsyncTaskRunnable, 10000);
		} else
		{
			popupDialogManager.showErrorMessage(DIALOG_TITLE_INTERNET_ERROR, ERROR_INTERNET, null);
		}
	}

	/**
	 * Nearby taxis are requested only once the view is ready.
	 */
	private void setUpPickUpPanel()
	{

		if (viewReady)
		{
			getNearByVehicleUpdate(currentLatLng);
		}
		else
		{
			return;
		}
	}

	/**
	 * Cancels every tracked route task still running; finished ones are left in the map.
	 */
	public void stopAllGoogleRouteTasks()
	{
		for(GetGoogleRouteWithVehicleIDTask task : googleRouteWithVehicleIDTaskHashMap.values())
		{
			if(task != null && task.getStatus().equals(AsyncTask.Status.RUNNING))
			{
				task.cancel(true);
			}
		}
	}

	/**
	 * Starts a route request on the thread pool, so several taxis can fetch routes at once. The
	 * task is handed to the car's marker before it runs. Offline, it shows the no-connection error
	 * and requests nothing.
	 */
	public void getRouteTask(CarMarker carMarker, String currCarNumber, LatLng fromPosition, LatLng toPosition, final int steps,
							 final long duration)
	{
		if (isInternetConnected())
		{
			GetGoogleRouteWithVehicleIDTask getGoogleRouteWithVehicleIDTask = new GetGoogleRouteWithVehicleIDTask(this, currCarNumber, steps, fromPosition, toPosition, duration);
			carMarker.updateRouteTask(getGoogleRouteWithVehicleIDTask);
			String url = RouteProvider.getUrl(fromPosition.latitude, fromPosition.longitude, toPosition.latitude, toPosition.longitude, false);
			getGoogleRouteWithVehicleIDTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
		} else
		{
			errorNoInternetConnection();
		}
	}

	/**
	 * Stops every marker timer and animation, removes all taxi markers and resets the base marker
	 * flags.
	 */
	private void clearMarkersAndCallbacks()
	{
		animHandler.removeCallbacksAndMessages(null);
		getNearbyVehiclesRouteHandler.removeCallbacksAndMessages(null);
		checkAndClearAllMarkerAnimations();
		clearOldMarkers(markerLinkedHashMap);
		isMarkersInitialized = false;
		updateNearByVehicles = false;
		vehiclesHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * Handlers of running marker animations, collected so they can be stopped together.
	 */
	private ArrayList<Handler> markerAnimationHandlers = new ArrayList<>();

	private void checkAndClearAllMarkerAnimations()
	{
		if (markerAnimationHandlers != null)
		{
			if (markerAnimationHandlers.size() > 0)
			{
				for (int i = 0; i < markerAnimationHandlers.size(); i++)
				{
					if (markerAnimationHandlers.get(i) != null)
					{
						markerAnimationHandlers.get(i).removeCallbacksAndMessages(null);
					}
				}
			}
		}
	}

	/**
	 * With a destination set, taxis are removed instead of fetched.
	 */
	@Override
	protected void getNearByVehicleUpdate(LatLng latLng)
	{
		if (destLocation != null && destLocation.address != null)
		{
			clearOldMarkers(markerLinkedHashMap);
		}
		else
		{
			getNearbyVehiclesTask = new GetNearbyVehiclesTask(getApplicationContext(), this);
			getNearbyVehiclesTask.execute(latLng.latitude, latLng.longitude, 10.0);
		}
	}

	/**
	 * Resolves currentLatLng to a pickup address. Success updates the fleet, payment features,
	 * pickup text, menu and serviceability check. Car types are reloaded when the state changes or
	 * the old pickup had no suburb. A failure leaves an empty pickup and shows "address not
	 * found".
	 */
	@Override
	protected void startReverseGeocoding()
	{
		if (currentLatLng != null)
		{
			mCompositeDisposable.add(
					cabsApiService.reverseGeoCoding(currentLatLng.latitude, currentLatLng.longitude)
							.subscribeOn(Schedulers.io())
							.observeOn(AndroidSchedulers.mainThread())
							.subscribeWith(new DisposableObserver<V2ResponseModel<BccAddress>>()
							{
								@Override
								public void onNext(V2ResponseModel<BccAddress> addressV2ResponseModel)
								{
									Log.d("zzz", "Next");
									// The driver feature is cleared so the coming app-feature
									// response sets it again for the new place.
									driverFeatureIsAvailable = false;
									if (addressV2ResponseModel.success)
									{
										BccAddress address = addressV2ResponseModel.result;
										if(address != null)
										{
											if(pickupAddress != null && pickupAddress.suburb != null)
											{
												if(address.suburb != null)
												{
													if(!address.suburb.state.equals(pickupAddress.suburb.state))
													{
														getCarTypes(address);
													}
												}
											}
											else
											{
												getCarTypes(address);
											}
										}
										pickupAddress = address;
										// A null result sets fleetID to -1.
										fleetID=pickupAddress != null ? pickupAddress.fleetId : -1;

										if(isForCurrentLocation)
										{
											currentAddress = address;
										}
										isForCurrentLocation = false;
										checkPaymentAvailability(pickupAddress != null && pickupAddress.suburb != null ? pickupAddress.suburb.id : -1);
										sharedPreferencesHelper.setSuburbDetails(address);
										setPickUpAddress(address);
										if (destAddress != null)
										{
											estimateFare();
										}
										BaseDrawerAppCompatActivity.setMenuBookingAddress(pickupAddress);
										isServiceableSuburb(address);
										if (puLocation == null)
										{
											puLocation = new BccLocation();
											puLocation.customerName = user.firstName;
											puLocation.customerEmail = user.contactEmail;
											puLocation.customerPhone = user.contactPhone;
											puLocation.locationType = LocationType.PICKUP;
										}
										puLocation.address = address;
									} else
									{
										pickupAddress = new BccAddress();
										setText(pickupTextView, getString(R.string.error_address_not_found));
										popupDialogManager.showErrorMessage(getString(R.string.error_address_not_found), addressV2ResponseModel.message, null);
									}
								}

								@Override
								public void onError(Throwable e)
								{
									pickupAddress = new BccAddress();
									setText(pickupTextView, getString(R.string.error_address_not_found));
								}

								@Override
								public void onComplete()
								{
								}
							})
			);
			setMenuLatLng(currentLatLng);
			// Posts the shared 10 s timeout. mCompositeDisposable holds the request, so the
			// timeout does not stop it.
			stopHandler.postDelayed(stopAsyncTaskRunnable, 10000);
		}
	}

	/**
	 * Animates a taxi along its route and schedules the next geo-point poll at the end. A route
	 * flagged exceedSpeed jumps straight to its last point, with the next poll in 20 s.
	 */
	private void animateMarkerUsingInterpolator(final RouteWithVehicleID routeWithVehicleID)
	{
		CarMarker currMarker = markerLinkedHashMap.get(routeWithVehicleID.vehicleID);
		if (currMarker != null)
		{
			final Marker marker = markerLinkedHashMap.get(routeWithVehicleID.vehicleID).marker();
			final List<LatLng> directionPoint = routeWithVehicleID.mRoute.points;
			if (routeWithVehicleID.exceedSpeed && directionPoint != null && directionPoint.size() > 0)
			{
				marker.setPosition(directionPoint.get(directionPoint.size() - 1));
				updateVehicleGeoPointsHandler.postDelayed(new UpdateVehicleGeoPointsRunnable(currMarker, routeWithVehicleID.vehicleID), 20000);
				return;
			} else
			{
				final Handler animationHandler = new Handler();

				if (directionPoint != null && marker != null)
				{
					final int numberOfSteps = directionPoint.size() - 1;
					if (numberOfSteps > 0)
					{
						// The integer split of the total time gives, for 4 route points (3
						// segments), 29000 / 3 = 9666 ms per segment. Each step turns the marker
						// toward the next point and animates to it.
						final int stepDuration = NEARBY_VEHICLE_ANIMATION_DURATION / numberOfSteps;
						markerAnimationHandlers.add(animationHandler);

						animationHandler.post(new Runnable()
						{
							// Step counter and start point live in the runnable, since it reposts
							// itself once per segment.
							int i = 0;
							LatLng fromLatLng = marker.getPosition();

							@Override
							public void run()
							{
								if (i < numberOfSteps)
								{
									LatLng toLatLng = directionPoint.get(i + 1);
									float markerAngle = MapUtil.getBrngLoc(fromLatLng, toLatLng);
									marker.setRotation(markerAngle);

									MarkerAnimation.animateMarkerToICS(marker, toLatLng, new LatLngInterpolator.LinearFixed(), stepDuration);
									i++;
									fromLatLng = toLatLng;
									animationHandler.postDelayed(this, stepDuration);


								} else
								{
									// After the last segment the next poll starts in 100 ms.
									updateVehicleGeoPointsHandler.postDelayed(new UpdateVehicleGeoPointsRunnable(currMarker, routeWithVehicleID.vehicleID), 100);
								}
							}
						});
					} else
					{
						// A single-point route has no segments, so polling resumes after
						// currentGeoPointsCallInMs.
						updateVehicleGeoPointsHandler.postDelayed(new UpdateVehicleGeoPointsRunnable(currMarker, routeWithVehicleID.vehicleID), currentGeoPointsCallInMs);
					}
				}
			}
		}
	}

	@Override
	public void setPickUpAddress(String pickUpAddress)
	{
		if (pickupTextView != null)
		{
			pickupTextView.setText(pickUpAddress);
		}
	}

	/**
	 * Stores the destination and updates the panel. With coordinates for both ends, pickup and
	 * destination markers replace the center pin and the camera fits both. A null address brings
	 * the pin and the GPS button back and clears the fares.
	 */
	public void setDropOffAddress(BccAddress address)
	{
		destAddress = address;
		if (destLocation == null)
		{
			initDropOffAddress();
		}
		destLocation.address = destAddress;

		if (address != null)
		{
			if (constraintSetMapSettled != null)
			{
				constraintSetMapSettled.setVisibility(R.id.gpsButton, View.INVISIBLE);
			}
			if (constraintSetCarTypeHide != null)
			{
				constraintSetCarTypeHide.setVisibility(R.id.gpsButton, View.INVISIBLE);
			}
			if (constraintSetCarTypeShow != null)
			{
				constraintSetCarTypeShow.setVisibility(R.id.gpsButton, View.INVISIBLE);
			}
			if (constraintSetPassengerNumberShow != null)
			{
				constraintSetPassengerNumberShow.setVisibility(R.id.gpsButton, View.INVISIBLE);
			}
			if (constraintSetPassengerNumberHide != null)
			{
				constraintSetPassengerNumberHide.setVisibility(R.id.gpsButton, View.INVISIBLE);
			}
			if (constraintSetMapSettled != null)
			{
				constraintSetMapSettled.applyTo(oneTapConstraintLayout);
			}
			setText(destinationTextView, address.toShortAddressString());
			// Markers and bounds need coordinates on both addresses. Without them the destination
			// text is set but the map behaves as if there is no destination.
			if (gMap != null && address.geoPoint != null && pickupAddress != null && pickupAddress.geoPoint != null)
			{
				if (gpsButton != null)
				{
					gMap.setPadding(0, 0, 0, root.getHeight() - gpsButton.getBottom());
				}

				removePickupAndDestinationMarker();


				destinationMarkerOptions.position(new LatLng(address.geoPoint.latitude, address.geoPoint.longitude)).anchor(0.5f, 0.5f);
				destinationMarker = gMap.addMarker(destinationMarkerOptions);

				pickupMarkerOptions.position(new LatLng(pickupAddress.geoPoint.latitude, pickupAddress.geoPoint.longitude)).anchor(0.5f, 0.5f);
				pickupMarker = gMap.addMarker(pickupMarkerOptions);

				setVisibility(centerMarkerLayout,View.INVISIBLE);

				LatLngBounds.Builder builder = new LatLngBounds.Builder();

				builder.include(new LatLng(address.geoPoint.latitude, address.geoPoint.longitude));
				builder.include(new LatLng(pickupAddress.geoPoint.latitude, pickupAddress.geoPoint.longitude));

				LatLngBounds bounds = builder.build();
				// The bounds are animated only when the two latitudes differ. Two points on
				// exactly the same latitude leave the camera in place.
				if (bounds.northeast.latitude != bounds.southwest.latitude)
				{
					gMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, (int)getResources().getDimension(R.dimen.map_padding)));
				}
				doReverseGeocode = false;
				return;
			}
			doReverseGeocode = true;
			onNoDestinationPlace();
		}
		else
		{
			// With manual entry the GPS button stays hidden even without a destination.
			if(constraintSetMapSettled != null && !addressEnterManually)
			{
				constraintSetMapSettled.setVisibility(R.id.gpsButton, View.VISIBLE);
			}
			if(constraintSetCarTypeHide != null && !addressEnterManually)
			{
				constraintSetCarTypeHide.setVisibility(R.id.gpsButton, View.VISIBLE);
			}
			if(constraintSetCarTypeShow != null && !addressEnterManually)
			{
				constraintSetCarTypeShow.setVisibility(R.id.gpsButton, View.VISIBLE);
			}
			if(constraintSetPassengerNumberShow != null && !addressEnterManually)
			{
				constraintSetPassengerNumberShow.setVisibility(R.id.gpsButton, View.VISIBLE);
			}
			if(constraintSetPassengerNumberHide != null && !addressEnterManually)
			{
				constraintSetPassengerNumberHide.setVisibility(R.id.gpsButton, View.VISIBLE);
			}
			if(constraintSetMapSettled != null && oneTapConstraintLayout != null)
			{
				constraintSetMapSettled.applyTo(oneTapConstraintLayout);
			}
			doReverseGeocode = true;
			setText(destinationTextView, "");
			onNoDestinationPlace();
		}
	}

	/**
	 * Null-safe and skips the call when the visibility is already the requested one.
	 */
	void setVisibility(View v, int visibility)
	{
		if (v != null)
		{
			if (v.getVisibility() != visibility)
			{
				v.setVisibility(visibility);
			}
		}
	}

	void setText(TextView v, String text)
	{
		if (v != null)
		{
			v.setText(text);
		}
	}


	/**
	 * Resets the map to pickup mode: markers removed, every fare shown as "-", the center pin back
	 * and the map padding cleared.
	 */
	private void onNoDestinationPlace()
	{
		removePickupAndDestinationMarker();
		setText(fareTextView, "-");
		setText(maxiFareTextView, "-");
		for(VehicleType vehicleType : carTypeOptionsList)
		{
			vehicleType.fare = "-";
		}
		if(enhancedCarTypeAdapter != null)
		{
			enhancedCarTypeAdapter.notifyDataSetChanged();
		}
		setVisibility(centerMarkerLayout, View.VISIBLE);
		if(gMap != null)
		{
			gMap.setPadding(0,0,0,0);
		}
	}

	private void removePickupAndDestinationMarker()
	{
		if (destinationMarker != null)
		{
			destinationMarker.remove();
		}

		if (pickupMarker != null)
		{
			pickupMarker.remove();
		}
	}

	/**
	 * A null address blanks the pickup text.
	 */
	@Override
	public void setPickUpAddress(BccAddress address)
	{
		if (address != null)
		{
			setText(pickupTextView, address.toShortAddressString());
		} else
		{
			setText(pickupTextView, "");
		}
	}

	/**
	 * Builds a fresh booking from the current screen state and returns false only when the pickup
	 * has no suburb. The phone comes from the validated number if given, else from the stored
	 * user. The destination is included only when set, and the card only when payment is
	 * available.
	 */
	private boolean prepareBooking(PhoneNumber phoneNumber)
	{
		// Resetting the Google Pay id makes each new attempt decide on Google Pay again.
		gpayCardId = null;
		if (pickupAddress == null || pickupAddress.suburb == null)
		{
			popupDialogManager.showErrorMessage(getString(R.string.pickup_text), getString(R.string.pickup_hint), null);
			return false;
		}

		BccUser bccUser = sharedPreferencesHelper.getLoggedInUser();
		booking = new BccBooking();
		if (deviceData != null)
		{
			booking.deviceData = deviceData;
		}
		booking.contactName = bccUser.contactName;

		if (phoneNumber != null)
		{
			// A leading "0" is added to the national number; 412345678 becomes "0412345678".
			booking.contactPhone = "0" + phoneNumber.nationalNumber;
		} else
		{
			booking.contactPhone = bccUser.contactPhone;
		}

		puLocation.customerName = booking.contactName;
		puLocation.customerPhone = booking.contactPhone;

		destLocation.customerName = booking.contactName;
		destLocation.customerPhone = booking.contactPhone;

		booking.puLocations.clear();

		if (selectedVehicleType.carType == CarType.MAXI)
		{
			puLocation.pax = selectedNumPax;
		}
		booking.puLocations.add(puLocation);

		booking.destLocations.clear();
		if (destLocation.address != null)
		{
			booking.destLocations.add(destLocation);
		}

		if(isPaymentAvailable && selectedCard != null)
		{
			booking.paymentCardId = selectedCard.cardId;
		}

		booking.timeMode = selectedTimeMode;
		if (booking.timeMode == TimeMode.SPECIFIC_TIME)
		{
			booking.pickupTime = new GregorianCalendar();
			booking.pickupTime.setTime(selectedDate);
		}
		booking.carType = selectedVehicleType.carType;

		booking.buildFlavour = "goldcoast";

		eventLogger.setValue(booking.timeMode.equals(TimeMode.NEXT_AVAILABLE)? AppEventLogger.vTrue: AppEventLogger.vFalse, "asap_booking", AppEventLogger.kEventMakeBooking);
		eventLogger.setValue(TextUtils.isEmpty(booking.puLocations.get(0).remark) ? AppEventLogger.vFalse : AppEventLogger.vTrue, "note_to_driver", AppEventLogger.kEventMakeBooking);
		eventLogger.setValue(booking.carType.toString(), "car_type", AppEventLogger.kEventMakeBooking);
		// The booking's device data is read here to log whether it is present.
		eventLogger.setValue(booking.deviceData.length() > 0 ? AppEventLogger.vTrue : AppEventLogger.vFalse, "device_data", AppEventLogger.kEventMakeBooking);
		eventLogger.setValue(booking.destLocations.size() > 0 && booking.destLocations.get(0).address != null && booking.destLocations.get(0).address.suburb!= null && booking.destLocations.get(0).address.suburb.id > 0 ? AppEventLogger.vTrue : AppEventLogger.vFalse , AppEventLogger.kBookWithDestinationAddress, AppEventLogger.kEventMakeBooking);

		if (!TextUtils.isEmpty(booking.paymentCardId)) {
			eventLogger.setValue(AppEventLogger.vTrue, "payment_by_card", AppEventLogger.kEventMakeBooking);
			eventLogger.setValue(selectedCard.cardType.toString(), "card_type", AppEventLogger.kEventMakeBooking);
		} else {
			eventLogger.setValue(AppEventLogger.vFalse, "payment_by_card", AppEventLogger.kEventMakeBooking);
		}
		return true;
	}
	/**
	 * Asks the SATSS question; the answer returns through SATSS_ACTIVITY.
	 */
	void askSATSS()
	{
		Intent intent = new Intent(this, SatssActivity.class);
		startActivityForResult(intent, RequestCodes.SATSS_ACTIVITY.value);
	}
	/**
	 * Sends the prepared booking, and may be re-entered from several places. An SA pickup asks
	 * SATSS first, once per stored setting. A Google Pay default with no card fetches a card id,
	 * and a card without device data fetches that first. Each of those detours returns here when
	 * its answer arrives. Only then is the booking validated, the driver chosen and the request
	 * sent.
	 */
	private void createBooking()
	{
		if(pickupAddress.suburb != null && pickupAddress.suburb.state != null && pickupAddress.suburb.state.equals("SA"))
		{
			if (sharedPreferencesHelper.isSATSSAsked() == false)
			{
				askSATSS();
				return;
			}

			// Right after a SATSS answer, a SATSS user's ANY or LIMO choice is changed to TAXI.
			// The flag is then cleared so this runs once.
			if (satssFirstAsk)
			{
				if (sharedPreferencesHelper.isSATSSUser())
				{
					if (booking.carType == CarType.ANY || booking.carType == CarType.LIMO)
					{
						booking.carType = CarType.TAXI;
						setCarType(new VehicleType(CarType.TAXI));
					}
				}
			}
			satssFirstAsk = false;
		}
		if (!isInternetConnected())
		{
			errorNoInternetConnection();
			return;
		}

		// Google Pay is tried only with no selected card, payment available, Google Pay usable and
		// set as default. A null id starts the payment sheet; "" or an id continues.
		if (selectedCard == null && isPaymentAvailable && GPayConstants.isGPayAvailable(this) && sharedPreferencesHelper.isGPayDefault())
		{
			if(gpayCardId == null)
			{
				requestGPayPayment();
				return;
			}
			else
			{
				booking.paymentCardId = gpayCardId;
				Log.i("ZZZZZ", "make.booking.paymentCardId = " + booking.paymentCardId);
			}
		}
		// A card booking without device data waits for the token task under a 30 s timeout. Its
		// callback adds the data and calls back here.
		if (LibUtilities.stringIsNullOrEmptyOrBlank(booking.paymentCardId) == false && LibUtilities.stringIsNullOrEmptyOrBlank(booking.deviceData))
		{
			showBusyDots("Requesting cab...");
			getKountClientTokenTask = new GetKountClientTokenTask(this, this, null, true);
			getKountClientTokenTask.execute();
			stopHandler.postDelayed(stopAsyncTaskRunnable, 30000);
		}
		else
		{
			if (booking.isValid() == false)
			{
				hideBusyDots();
				popupDialogManager.showErrorMessage(DIALOG_TITLE_ERROR, booking.getError(), null);
				return;
			}
			// A requested driver is sent only with the feature on and a valid index into
			// localDrivers.
			if(default_driver == -2 || default_driver == -1 || !driverFeatureIsAvailable)
			{
				booking.reqDriverNo = "";
			}
			else
			{
				 booking.reqDriverNo = localDrivers.get(default_driver).dispatch_driver_number;
			}
			booking.fleetID = fleetID;
			showBusyDots("Requesting cab...");
			createBookingTask = new CreateBookingTask(getApplicationContext(), this);
			createBookingTask.execute(booking);
			stopHandler.postDelayed(stopAsyncTaskRunnable, 30000);
			// Starts the watchdog, which rechecks the booking status if no result arrives.
			currentState = ACTIVITY_STATE.MAKE_BOOKING;
			stateStartTime = System.currentTimeMillis();
			restartWatchDog();
		}
	}

	/**
	 * True when there is no booking or its status is neither picked up nor accepted.
	 */
	@Override
	protected boolean acceptedOrNotPickedUp()
	{
		return booking == null || (booking.status != DispatchStatus.PICKED_UP && booking.status != DispatchStatus.ACCEPTED);
	}

	/**
	 * Held so a newer fare request can dispose the older one, leaving only the latest response to
	 * update the fares.
	 */
	private Disposable fareEstimationObserver;

	/**
	 * Requests fare ranges for the current pickup and destination at the current time, and stores
	 * one on each car option. ANY, TAXI and SEDAN all take the sedan range, and both wheelchair
	 * types the wheelchair range. Types without a case keep their previous fare.
	 */
	private void estimateFare()
	{
		if (isInternetConnected() == false)
		{
			popupDialogManager.showErrorMessage(DIALOG_TITLE_INTERNET_ERROR,
					ERROR_INTERNET, null);
			return;
		}

		if (destAddress == null || destAddress.geoPoint == null || pickupAddress == null || pickupAddress.geoPoint == null)
		{
			return;
		}

		if(fareEstimationObserver != null && fareEstimationObserver.isDisposed() == false)
		{
			fareEstimationObserver.dispose();
		}
		TaxiFareRequest taxiFareRequest = new TaxiFareRequest();
		taxiFareRequest.destLat = destAddress.geoPoint.latitude;
		taxiFareRequest.destLng = destAddress.geoPoint.longitude;
		taxiFareRequest.puLat = pickupAddress.geoPoint.latitude;
		taxiFareRequest.puLng = pickupAddress.geoPoint.longitude;
		taxiFareRequest.time = LibUtilities.dateFormat(new GregorianCalendar(), "yyyy-MM-dd'T'HH:mm:ss");
		fareEstimationObserver = cabsApiService.getFareEstimation(taxiFareRequest)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribeWith(new DisposableObserver<V2ResponseModel<FareResponse>>()
				{
					@Override
					public void onNext(V2ResponseModel<FareResponse> responseModel)
					{
						Log.d("zzz", "Next");
						if (responseModel.success)
						{
							for(VehicleType vehicleType : carTypeOptionsList)
							{
								switch (vehicleType.carType)
								{
									case ANY:
										if(responseModel.result.fare.sedan != null)
										{
											vehicleType.fare = responseModel.result.fare.sedan.range;
										}
										break;
									case LIMO:
										if(responseModel.result.fare.limo != null)
										{
											vehicleType.fare = responseModel.result.fare.limo.range;
										}
										break;
									case SUV:
										if(responseModel.result.fare.suv != null)
										{
											vehicleType.fare = responseModel.result.fare.suv.range;
										}
										break;
									case MAXI:
										if(responseModel.result.fare.maxi != null)
										{
											vehicleType.fare = responseModel.result.fare.maxi.range;
											maxiFareTextView.setText(vehicleType.fare);
										}
										break;
									case TAXI:
										if(responseModel.result.fare.sedan != null)
										{
											vehicleType.fare = responseModel.result.fare.sedan.range;
										}
										break;
									case SEDAN:
										if(responseModel.result.fare.sedan != null)
										{
											vehicleType.fare = responseModel.result.fare.sedan.range;
										}
										break;
									case WAGON:
										if(responseModel.result.fare.wagon != null)
										{
											vehicleType.fare = responseModel.result.fare.wagon.range;
										}
										break;
									case ONE_WHEELCHAIR:
										if(responseModel.result.fare.wheelchair != null)
										{
											vehicleType.fare = responseModel.result.fare.wheelchair.range;
										}
										break;
									case SILVER_SERVICE:
										if(responseModel.result.fare.silverService != null)
										{
											vehicleType.fare = responseModel.result.fare.silverService.range;
										}
										break;
									case TWO_WHEELCHAIRS:
										if(responseModel.result.fare.wheelchair != null)
										{
											vehicleType.fare = responseModel.result.fare.wheelchair.range;
										}
										break;
								}

								// The summary fare changes only for the selected type, so later
								// types in the list do not overwrite it.
								setSelectedVehicleFare(vehicleType);
							}
						}
					}

					@Override
					public void onError(Throwable e)
					{
						fareEstimationObserver.dispose();
					}

					@Override
					public void onComplete()
					{
						Log.d("zzzz", "complete");
						fareEstimationObserver.dispose();
					}

					private void setSelectedVehicleFare(VehicleType vehicleType)
					{
						if (selectedVehicleType != null && selectedVehicleType.carType == vehicleType.carType)
						{
							fareTextView.setText(vehicleType.fare);
						}
					}
				});
	}

	/**
	 * Loads the suburb's app features under a 10 s timeout. The features decide card payment and
	 * preferred drivers in GET_APP_FEATURE.
	 */
	public void checkPaymentAvailability(int suburbId)
	{
		if (isInternetConnected())
		{
			getAppFeaturesBySuburbTask = new GetAppFeaturesBySuburbTask(this, this);
			getAppFeaturesBySuburbTask.execute(suburbId);
			stopHandler.postDelayed(stopAsyncTaskRunnable, 10000);
		} else
		{
			popupDialogManager.showErrorMessage(DIALOG_TITLE_INTERNET_ERROR, ERROR_INTERNET, null);
		}
	}

	/**
	 * Strictly after now; an equal time is refused.
	 */
	private boolean validateSelectedTime()
	{
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTime(selectedDate);
		if (gc.after(GregorianCalendar.getInstance()))
		{
			return true;
		} else
		{
			return false;
		}
	}

	/**
	 * Loads booking summaries under a 10 s timeout. GET_BOOKING_HISTORY then loads the first live
	 * one.
	 */
	private void getLatestBookingStatus()
	{
		if (isInternetConnected())
		{
			getBookingHistorySummaryTask = new GetBookingHistorySummaryTask(CenteredHomeScreen.this, CenteredHomeScreen.this);
			getBookingHistorySummaryTask.execute(true);
			stopHandler.postDelayed(stopAsyncTaskRunnable, 10000);
		} else
		{
			popupDialogManager.showErrorMessage(DIALOG_TITLE_INTERNET_ERROR, "Unable to retrieve booking", null);
		}
	}

	/**
	 * Starts one car's geo-point poll on the thread pool and attaches the task to its marker. It
	 * returns null without starting anything for a blank car number.
	 */
	private GetVehicleGeoPointsTask getVehicleGeoPoints(CarMarker currentMarker, String currCarNumber)
	{

		if (LibUtilities.stringIsNullOrEmptyOrBlank(currCarNumber) == false)
		{
			getVehicleGeoPointsTask = new GetVehicleGeoPointsTask(getApplicationContext(), this);
			if (currentMarker != null)
				currentMarker.updateGeopointsTask(getVehicleGeoPointsTask);
			getVehicleGeoPointsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currCarNumber);
			return getVehicleGeoPointsTask;

		} else
		{
			return null;
		}
	}

	/**
	 * Loads one booking under a 10 s timeout; the result goes to GET_BOOKING_DETAIL.
	 */
	private void getBookingDetail(long bookingId)
	{
		if (isInternetConnected())
		{
			getBookingDetailTask = new GetBookingDetailTask(CenteredHomeScreen.this, CenteredHomeScreen.this);
			getBookingDetailTask.execute(bookingId);
			stopHandler.postDelayed(stopAsyncTaskRunnable, 10000);
		} else
		{
			popupDialogManager.showErrorMessage(DIALOG_TITLE_INTERNET_ERROR, "Unable to retrieve booking details", null);
		}
	}

	/**
	 * The tracking screen's result comes back as WHERE_IS_MY_CABS.
	 */
	void launchWhereIsMyCabWithDriver(long bookingID)
	{
		Intent intent = new Intent(this, WhereIsMyCabWithConfirmedActivity.class);
		intent.putExtra(BundleKey.BOOKING_ID.key, bookingID);


		startActivityForResult(intent, RequestCodes.WHERE_IS_MY_CABS.value);
	}

	/**
	 * Routes a booking by status. Without a toolbar the status is fetched again instead.
	 */
	private void processBooking(BccBooking booking)
	{
		if (toolbar == null)
		{
			getLatestBookingStatus();
			return;
		}
		setVisibility(toolbar, View.VISIBLE);
		// Live statuses open tracking. Completed or covered bookings may ask for a rating, and
		// no-job bookings offer a retry. Finished ones also reset the car selection and resync the
		// book-again list.
		switch (booking.status)
		{
			case NOT_DISPATCHED:
			case DISPATCHING:
			case ACKNOWLEDGED:
			case ASSIGNED:
			case REJECT:
			case RECALL:
			case ACCEPTED:
			case PICKED_UP:
				launchWhereIsMyCabWithDriver(booking.bookingID);
				break;
			case COMPLETED:
				if (isFromBookAgain())
				{
					setFromBookAgain(false);
				}
				showRating(booking);
				resetCarSelection = true;
				syncBookAgainSummary();
				break;
			case COVERED_BY_ALTERNATE:
				resetCarSelection = true;
				showRating(booking);
				syncBookAgainSummary();
				break;
			case NO_JOB:
				popupDialogManager.hideAll();
				resetCarSelection = true;
				syncBookAgainSummary();
				showNoJobDialog(booking);
				break;
		}
	}

	/**
	 * Asks for a rating only when this booking is unrated locally, picked up within 48 hours and
	 * has no driver rating yet. The amount popup shows the fare only when it is positive.
	 */
	public void showRating(BccBooking booking)
	{
		if (sharedPreferencesHelper.getRatedBookingId() == booking.bookingID)
		{
			return;
		}

		if(!in48Hours(booking))
		{
			return;
		}

		if (booking.driverRating <= 0)
		{
			if (driverFeatureIsAvailable)
			{
				// With the preferred-driver feature, the driver is rated on RateDriver.
				startActivity(new Intent(this, RateDriver.class).putExtra(BundleKey.BOOKING_CHASTEL_SUMMARY.key, booking.bookingID));
			}
			else if (booking.total > 0)
			{
				setUpAmountPopup(1, booking.total > 0 ? ("" + LibUtilities.centToString(booking.total)) : "", booking );
			}
			else
			{
				setUpAmountPopup(1, "", booking);
			}
		}
	}

	/**
	 * True while now is before pickup time plus 48 hours; a pickup 47 hours ago qualifies and one
	 * 49 hours ago does not.
	 */
	private boolean in48Hours(BccBooking booking)
	{
		Date pickupTime = booking.pickupTime.getTime();
		Date currentTime = new Date();
		Calendar cal = Calendar.getInstance();
		cal.setTime(pickupTime);
		cal.add(Calendar.HOUR, 48);
		Date twoDaysAfterPickupTime = cal.getTime();
		if(currentTime.getTime() < twoDaysAfterPickupTime.getTime())
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	/**
	 * Saves the rating for the current booking. 0 is raised to 1 and the car rating is fixed at 1.
	 * The cast truncates, so 4.5 stars are sent as 4.
	 */
	private void rateBooking(int rating)
	{
		this.rating.bookingID = booking.bookingID;
		this.rating.driverRating = rating;
		if (this.rating.driverRating == 0)
		{
			this.rating.driverRating = 1;
		}
		this.rating.carRating = 1;

		if (isInternetConnected())
		{
			saveRatingTask = new SaveRatingTask(getApplicationContext(), this);
			saveRatingTask.execute(this.rating);
			stopHandler.postDelayed(stopAsyncTaskRunnable, 10000);
		} else
		{
			popupDialogManager.showErrorMessage(DIALOG_TITLE_INTERNET_ERROR, ERROR_INTERNET, null);
		}
		// A rating of 4 or more also opens the store-rating prompt, even when offline.
		if (this.rating.driverRating >= 4)
		{
			RatingDialog.rate(this);
		}
	}

	/**
	 * Every button stores the booking as ignored, so the dialog appears at most once per booking.
	 * It is built once and reused, and the pickup text is set each time it is shown.
	 */
	private void showNoJobDialog(BccBooking booking)
	{
		// The booking id the user already answered is stored, so the dialog is not shown again for
		// it.
		long ignoredNoJobBookingId = sharedPreferencesHelper.getIgnoredNoJobBookingId();
		if (booking == null || booking.bookingID == ignoredNoJobBookingId)
		{
			return;
		}

		if (booking.puLocations.get(0).address.suburb != null)
		{
			eventLogger.setValue(booking.puLocations.get(0).address.suburb.state, "state", AppEventLogger.kEventNoJob);
			eventLogger.setValue(booking.puLocations.get(0).address.suburb.name, "suburb", AppEventLogger.kEventNoJob);
		}

		if (noJobDialog == null)
		{
			noJobDialog = new Dialog(this);
			noJobDialog.setContentView(R.layout.window_popup_booking_no_job);
			noJobDialog.setTitle("");
			Button btnSameAddress = noJobDialog.findViewById(R.id.btn_same_address);
			Button btnChangeAddress = noJobDialog.findViewById(R.id.btn_change_address);
			Button btnCancelBooking = noJobDialog.findViewById(R.id.btn_cancel_bkg);

			// Retrying resets the booking to a new, undispatched, right-now booking with the same
			// pickup and sends it.
			btnSameAddress.setOnClickListener(v ->
			{
				sharedPreferencesHelper.setIgnoredNoJobBookingId(this.booking.bookingID);
				this.booking.bookingID = 0;
				this.booking.carNumber = "";
				this.booking.status = DispatchStatus.NOT_DISPATCHED;
				this.booking.timeMode = TimeMode.NEXT_AVAILABLE;
				this.booking.pickupTime = new GregorianCalendar();
				eventLogger.setValue("yes at the same address",  "what_is_next", AppEventLogger.kEventNoJob);
				AppEventLogger.logEventWithName( AppEventLogger.kEventNoJob, eventLogger.logParameters(AppEventLogger.kEventNoJob));
				noJobDialog.dismiss();
				createBooking();
			});

			btnChangeAddress.setOnClickListener(v ->
			{
				sharedPreferencesHelper.setIgnoredNoJobBookingId(this.booking.bookingID);
				eventLogger.setValue("yes at different address",  "what_is_next", AppEventLogger.kEventNoJob);
				AppEventLogger.logEventWithName( AppEventLogger.kEventNoJob, eventLogger.logParameters(AppEventLogger.kEventNoJob));
				noJobDialog.dismiss();
			});

			btnCancelBooking.setOnClickListener(v ->
			{
				long bookingId = this.booking.bookingID;
				sharedPreferencesHelper.setIgnoredNoJobBookingId(bookingId);

				eventLogger.setValue("I do not need any more",  "what_is_next", AppEventLogger.kEventNoJob);
				AppEventLogger.logEventWithName( AppEventLogger.kEventNoJob, eventLogger.logParameters(AppEventLogger.kEventNoJob));
				noJobDialog.dismiss();
			});
		}

		TextView pickupAddressText = noJobDialog.findViewById(R.id.popup_booking_no_job_tv_pu_address);
		// The text comes from the booking field, not the argument.
		pickupAddressText.setText(this.booking.puLocations.get(0).address.toShortAddressString());
		if (!isDestroyed())
		{
			noJobDialog.show();
		}
	}

	/**
	 * Caches the list only when at least one fetched scheme is enabled; the enabled check reads
	 * subsidySchemeDataList, not the argument.
	 */
	public void setAccVoucherListInPref(ArrayList<SubsidySchemeDataBinder> schemeDataList)
	{
		boolean isEnabledNow = false;
		for (SubsidySchemeModel subsidySchemeModel : subsidySchemeDataList)
		{
			if(subsidySchemeModel.isEnabled)
			{
				isEnabledNow = true;
			}
		}
		if(isEnabledNow)
		{
			sharedPreferencesHelper.setACCCVoucherStateList(schemeDataList);
		}
	}

	// to set SA flag for taxi
	public void setSouthAustraliaFlagForPrivateHire(ArrayList<SubsidySchemeDataBinder> binderArrayList)
	{
		// The last SA entry decides the flag and it is pushed to the tracking screen. An empty
		// list turns it off. A non-empty list with no SA entry leaves it unchanged.
		if (binderArrayList.size() > 0)
		{
			for (SubsidySchemeDataBinder subsidySchemeDataBinder : binderArrayList)
			{
				if (subsidySchemeDataBinder.state != null && subsidySchemeDataBinder.state.equalsIgnoreCase("SA"))
				{
					// if enabled
					if (subsidySchemeDataBinder.isEnabled)
					{
						isSchemeEnabled = true;
						WhereIsMyCabWithConfirmedActivity.setIsSchemeEnabled(isSchemeEnabled);
					} // if disabled
					else
					{
						isSchemeEnabled = false;
						WhereIsMyCabWithConfirmedActivity.setIsSchemeEnabled(isSchemeEnabled);
					}
				}
			}
		}
		else
		{
			isSchemeEnabled = false;
			WhereIsMyCabWithConfirmedActivity.setIsSchemeEnabled(isSchemeEnabled);
		}
	}

	/**
	 * Animates the route line; without a map a toast says the map is not ready.
	 */
	private void drawPolyLine(List<LatLng> points)
	{

		// Check if we have a valid gMap. If one is not found display error
		// toast.
		if (null != gMap)
		{
			MapAnimator.getInstance().animateRoute(gMap, points);
		} else
		{
			Toast.makeText(getApplicationContext(), "Map not ready", Toast.LENGTH_LONG).show();
		}
	}



	/**
	 * Fetches the route line between pickup and destination and draws it. A failed response shows
	 * its message in a snackbar.
	 */
	private void getSnailTrail()
	{
		if (pickupAddress == null ||
				destAddress == null ||
				pickupAddress.geoPoint == null ||
				destAddress.geoPoint == null)
		{
			return;
		}

		mCompositeDisposable.add(cabChargeApiService.getPolylinePoints(
				String.format(Locale.getDefault(), "%f,%f",
						pickupAddress.geoPoint.latitude,
						pickupAddress.geoPoint.longitude),
				String.format(Locale.getDefault(),
						"%f,%f",
						destAddress.geoPoint.latitude,
						destAddress.geoPoint.longitude)
		)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribeWith(new DisposableObserver<SnailTrainModel>()
				{
					@Override
					public void onNext(SnailTrainModel snailTrainModel) {
						Log.d("ZZZ", "next");
						if (snailTrainModel.success) {
							if (snailTrainModel.polyline != null && snailTrainModel.polyline.size() > 0) {
								List<LatLng> polylineDrawables = new ArrayList<>();
								for (V3GeoPoint geoPoint : snailTrainModel.polyline) {
									polylineDrawables.add(new LatLng(geoPoint.latitude, geoPoint.longitude));
								}

								// A line needs at least two points.
								if(polylineDrawables.size() >= 2) {
									drawPolyLine(polylineDrawables);
								}
							}
						} else {
							showSnackBarMessage(snailTrainModel.message);
						}

					}

					@Override
					public void onError(Throwable e)
					{
						Log.d("ZZZ", "error");
					}

					@Override
					public void onComplete()
					{
						Log.d("ZZZ", "complete");
					}
				}));
	}



	/**
	 * Only the base state is saved, so fields here start over when the activity is recreated.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Watchdog phases: NONE idles, MAKE_BOOKING waits for the create result, and FINISHING_BOOKING
	 * keeps rechecking status.
	 */
	enum ACTIVITY_STATE
	{
		NONE,
		MAKE_BOOKING,
		FINISHING_BOOKING
	};
	ACTIVITY_STATE currentState = ACTIVITY_STATE.NONE;
	Handler watchDogHandler = new Handler();
	/**
	 * Start of the current phase, compared on each watchdog tick.
	 */
	long stateStartTime = System.currentTimeMillis();
	/**
	 * Schedules the next tick in 1 s; each tick reposts itself until stopWatchDog.
	 */
	void restartWatchDog()
	{
		watchDogHandler.postDelayed(watchDogRunner, 1000);
	}

	/**
	 * Returns to NONE and removes the pending tick.
	 */
	void stopWatchDog()
	{
		currentState = ACTIVITY_STATE.NONE;
		watchDogHandler.removeCallbacks(watchDogRunner);
	}

	/**
	 * After booking, the first tick past 10 s moves to FINISHING_BOOKING. From then on, each
	 * further 10 s cancels any history request and fetches the latest status. With 1 s ticks that
	 * works out to about every 11 s, until a result calls stopWatchDog.
	 */
	final Runnable watchDogRunner = new Runnable()
	{
		@Override
		public void run()
		{
			long eslapseTime = System.currentTimeMillis() - stateStartTime;
			Log.i("ZZZZZ", "eslapseTime = " + eslapseTime);
			switch (currentState)
			{
				case MAKE_BOOKING:
					if (eslapseTime > 10000)
					{
						stateStartTime = System.currentTimeMillis();
						currentState = ACTIVITY_STATE.FINISHING_BOOKING;
					}
					break;
				case FINISHING_BOOKING:
					if (eslapseTime > 10000)
					{
						if (getBookingHistorySummaryTask != null)
						{
							getBookingHistorySummaryTask.cancel(true);
						}
						getLatestBookingStatus();
						stateStartTime = System.currentTimeMillis();
					}
					break;
			}
			restartWatchDog();
		}
	};

	/**
	 * Delayed poll for one taxi; it registers with its marker so the marker can reach it.
	 */
	class UpdateVehicleGeoPointsRunnable implements Runnable
	{
		@Override
		public String toString()
		{
			return getClass().getSimpleName() + "@" + System.identityHashCode(this);
		}

		/**
		 * Set to stop a queued poll from running.
		 */
		public boolean cancelled = false;

		CarMarker carMarker;
		String currCarNumber;

		/**
		 * A null marker is allowed; the poll then runs with no marker.
		 */
		public UpdateVehicleGeoPointsRunnable(CarMarker carMarker, String currCarNumber)
		{
			this.carMarker = carMarker;
			this.currCarNumber = currCarNumber;
			if (carMarker != null)
			{
				carMarker.updateRunnable(this);
			}
		}

		/**
		 * Runs the next geo-point poll unless cancelled.
		 */
		@Override
		public void run()
		{
			if (cancelled == false)
			{
				getVehicleGeoPoints(carMarker, currCarNumber);
			}
		}
	}
}
