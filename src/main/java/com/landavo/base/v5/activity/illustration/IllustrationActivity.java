/*
 * Shows a full-screen illustration with a title, image, message and two buttons, chosen by an
 * IllustrationCategory taken from saved state or the launching intent. onCreate reads the extras,
 * then a switch fills the views and wires each button to finish, return RESULT_OK with an extra
 * for the caller, or start another screen. screenView, set inside the switch, is logged by
 * onResume, and showLater decides whether ADD_CARD_SUCCESS taps send analytics. The phone path
 * runs call13CABS, then a permission request with code 111, then onRequestPermissionsResult, which
 * calls call13CABS again. The location path opens system settings with REQUEST_LOCATION_SETTINGS
 * and onActivityResult reports back.
 */
package com.landavo.base.v5.activity.illustration;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.ImageViewCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.landavo.api.ro.BccUserV2;
import com.landavo.base.v5.R;
import com.landavo.base.v5.activity.booking.homescreen.CenteredHomeScreen;
import com.landavo.base.v5.activity.payment.AddCard;
import com.landavo.base.v5.activity.payment.cardlist.PaymentCardListActivity;
import com.landavo.base.v5.activity.user.Splash;
import com.landavo.base.v5.analytics.AppEventLogger;
import com.landavo.base.v5.base.CabsBaseActivity;
import com.landavo.base.v5.global.BundleKey;

import java.util.Arrays;

public class IllustrationActivity extends CabsBaseActivity {
    /**
     * Request code for the system location settings screen; onActivityResult matches it to return
     * TURN_ON_LOCATION to the caller.
     */
    public static final int REQUEST_LOCATION_SETTINGS = 9999;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.imageView)
    ImageView imageView;
    @BindView(R.id.title)
    TextView title;
    @BindView(R.id.message)
    TextView message;
    @BindView(R.id.solidButton)
    Button solidButton;
    @BindView(R.id.borderButton)
    Button borderButton;

    /**
     * True only when the first launch's extras hold ILLUSTRATION_SRC set to true. After recreation
     * it stays false because it is neither saved nor read again.
     */
    private boolean showLater = false;

    /**
     * Screen name set by some switch branches and logged on every onResume; it stays null, and
     * nothing is logged, for categories that never set it.
     */
    String screenView = null;

    // Illustration category
    private IllustrationCategory illustrationCategory;

    /**
     * Forwarded to CenteredHomeScreen by the ADD_CARD_LATER and GPAY_SETUP solid buttons; keeps
     * its empty default unless the extras contain REGISTRATION_INPUTS_MODEL.
     */
    String addressEnterManually = "";
    AppEventLogger eventLogger;
    /**
     * Copied from the PAYMENT_AVAILABLE extra and passed on to PaymentCardListActivity by the
     * DEFAULT_CARD_EXPIRED border button.
     */
    private boolean isPaymentAvailable;
    private boolean isMyCards = true;
    private boolean showCashOption = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_illustralated_screen);
        // Binding must come after setContentView so the @BindView fields resolve against the
        // inflated layout; setSupportActionBar on the next line needs the bound toolbar.
        ButterKnife.bind(this);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // After recreation the category comes from onSaveInstanceState, and the intent's category
        // and showLater are skipped; only a first creation reads them.
        if (savedInstanceState != null) {
            illustrationCategory = (IllustrationCategory) savedInstanceState.getSerializable("illustrationCategory");
        } else {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                if (bundle.containsKey(BundleKey.ILLUSTRATION_TYPE.key)) {
                    illustrationCategory = (IllustrationCategory) bundle.getSerializable(BundleKey.ILLUSTRATION_TYPE.key);
                }
                if (bundle.containsKey(BundleKey.ILLUSTRATION_SRC.key)) {
                    // The stored value is unboxed into a boolean, so it must be a non-null
                    // Boolean.
                    showLater = (Boolean) bundle.getSerializable(BundleKey.ILLUSTRATION_SRC.key);
                }


            }
        }
        // Read outside the saved-state check, so the address and the flags below come from the
        // intent on every creation.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The key checked here differs from the key read; getString returns null when
            // "addressEnterManually" is absent, which replaces the empty default.
            if (extras.containsKey(BundleKey.REGISTRATION_INPUTS_MODEL.key)) {
                addressEnterManually = extras.getString("addressEnterManually");
            }

        }
        Intent intent = getIntent();
        if (intent != null) {
            // Defaults apply when an extra is missing: true for MY_CARDS, false for
            // SHOW_CASH_OPTION and PAYMENT_AVAILABLE.
            isMyCards = intent.getBooleanExtra(BundleKey.MY_CARDS.key, true);
            showCashOption = intent.getBooleanExtra(BundleKey.SHOW_CASH_OPTION.key, false);
            isPaymentAvailable = intent.getBooleanExtra(BundleKey.PAYMENT_AVAILABLE.key, false);
        }



        eventLogger = new AppEventLogger();
        // With no category from either source, the layout's own texts stay and neither button gets
        // a listener.
        if (illustrationCategory != null) {
            switch (illustrationCategory) {
                case CANCEL_BOOKING:
                    title.setText(R.string.cancel_bokking_illustrated_title);
                    imageView.setImageResource(R.drawable.illust_cancel);
                    message.setText(R.string.cancel_bokking_illustrated_messagee);
                    solidButton.setText(R.string.cancel_bokking_illustrated_solid_button_text);
                    borderButton.setText(R.string.cancel_bokking_illustrated_border_button_text);
                    // No result is set here, so the caller receives RESULT_CANCELED.
                    solidButton.setOnClickListener(view -> {
                        finish();
                    });
                    borderButton.setOnClickListener(view -> {
                        // Both preference flags are cleared before RESULT_OK is returned, so the
                        // caller sees the cleared state when it handles the result.
                        sharedPreferencesHelper.setDispatchStatus(false);
                        sharedPreferencesHelper.setAcceptedStatus(false);
                        setResult(RESULT_OK);
                        finish();
                    });
                    break;
                case NETWORK_DOWN:
                    title.setText(R.string.network_down_illustrated_title);
                    imageView.setImageResource(R.drawable.illust_networkdown);
                    message.setText(R.string.network_down_illustrated_messagee);
                    solidButton.setText(R.string.network_down_illustrated_solid_button_text);
                    borderButton.setText(R.string.network_down_illustrated_border_button_text);
                    // Places the call directly when CALL_PHONE is granted; otherwise it asks for
                    // the permission and the call follows from onRequestPermissionsResult.
                    solidButton.setOnClickListener(view -> {
                        call13CABS();
                    });
                    borderButton.setOnClickListener(view -> {
                        setResult(RESULT_OK);
                        finish();
                    });
                    break;
                case BOOKING_NOT_THROUGH:
                    title.setText(R.string.booking_not_through_illustrated_title);
                    imageView.setImageResource(R.drawable.illust_booking_fail);
                    message.setText(R.string.booking_not_through_illustrated_messagee);
                    solidButton.setText(R.string.booking_not_through_illustrated_solid_button_text);
                    borderButton.setText(R.string.booking_not_through_illustrated_border_button_text);
                    solidButton.setOnClickListener(view -> {
                    });
                    borderButton.setOnClickListener(view -> {
                    });
                    break;
                case CAB_CANT_TRACK:
                    title.setText(R.string.cab_cant_track_illustrated_title);
                    imageView.setImageResource(R.drawable.illust_live_tracking);
                    message.setText(R.string.cab_cant_track_illustrated_messagee);
                    solidButton.setText(R.string.cab_cant_track_illustrated_solid_button_text);
                    borderButton.setText(R.string.cab_cant_track_illustrated_border_button_text);
                    solidButton.setOnClickListener(view -> {
                    });
                    borderButton.setOnClickListener(view -> {
                    });
                    break;
                case LOCATION_SERVICE:
                    title.setText(R.string.location_service_illustrated_title);
                    imageView.setImageResource(R.drawable.illust_find_you);
                    message.setText(R.string.location_service_illustrated_messagee);
                    solidButton.setText(R.string.location_service_illustrated_solid_button_text);
                    borderButton.setText(R.string.location_service_illustrated_border_button_text);
                    solidButton.setOnClickListener(view -> {
                        // Disabled so a second tap cannot launch settings twice; it is never
                        // re-enabled because the screen finishes once settings returns.
                        solidButton.setEnabled(false);
                        Intent locationSettingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivityForResult(locationSettingsIntent, REQUEST_LOCATION_SETTINGS);
                    });
                    borderButton.setOnClickListener(view -> {
                        // Logged only to the Firebase provider, with no parameters.
                        AppEventLogger.logEventWithName("enter_address_manually", null, AppEventLogger.LogProvider.logProviderFirebase);
                        borderButton.setEnabled(false);
                        Intent intent1 = new Intent();
                        // The key is the LOCATION_SELECT class name and the value is the
                        // constant's name() string, so the caller must compare strings, not enum
                        // values.
                        intent1.putExtra(Splash.LOCATION_SELECT.class.getName(), Splash.LOCATION_SELECT.ENTER_MANUALLY.name());
                        setResult(RESULT_OK, intent1);
                        finish();
                    });
                    break;
                case TECHNICAL_ISSUE:
                    title.setText(R.string.technical_issue_illustrated_title);
                    imageView.setImageResource(R.drawable.illust_technical_difficulty);
                    message.setText(R.string.technical_issue_illustrated_messagee);
                    solidButton.setText(R.string.technical_issue_illustrated_solid_button_text);
                    borderButton.setText(R.string.technical_issue_illustrated_border_button_text);
                    solidButton.setOnClickListener(view -> {
                    });
                    borderButton.setOnClickListener(view -> {
                    });
                    break;
                case PAYMENT_NOT_AVAILABLE:
                    title.setText(R.string.payment_not_availale_illustrated_title);
                    imageView.setImageResource(R.drawable.illust_payment_not_available);
                    message.setText(R.string.payment_not_availale_illustrated_message);
                    // INVISIBLE keeps the button's space in the layout while hiding it and
                    // blocking its clicks.
                    borderButton.setVisibility(View.INVISIBLE);
                    solidButton.setText("OK");
                    solidButton.setOnClickListener(view -> finish());
                    break;
                case ADD_CARD_SUCCESS:
                    // Screen name for onResume; the events fired from the buttons below use
                    // vPaymentConfirmationScreen instead.
                    screenView = AppEventLogger.vProfileSignUpConfirmationScreen;
                    String successTitle = getResources().getString(R.string.add_card_success_illustrated_title);
                    // The title resource holds a $name placeholder that becomes the trimmed first
                    // name, or "customer" when there is no logged-in user or no first name; a
                    // first name with surrounding spaces appears without them.
                    BccUserV2 user = sharedPreferencesHelper.getLoggedInUserV2();
                    if (user != null && user.firstName != null) {
                        successTitle = successTitle.replace("$name", user.firstName.trim());
                    } else {
                        successTitle = successTitle.replace("$name", "customer");
                    }
                    title.setText(successTitle);
                    // Clears any tint on the image view so the drawable shows in its own colours.
                    ImageViewCompat.setImageTintList(imageView, null);
                    imageView.setImageResource(R.drawable.illust_payment_success);
                    message.setText(R.string.add_card_success_illustrated_message);
                    solidButton.setText(R.string.add_card_solid_button_text);
                    solidButton.setOnClickListener(view -> {

                        // Analytics are sent only when showLater arrived as true on first launch.
                        if (showLater) {
                            eventLogger.setValue(AppEventLogger.vPaymentConfirmationScreen, AppEventLogger.kScreenView, AppEventLogger.kEventSignUpFinish);
                            AppEventLogger.logEventWithName(AppEventLogger.kEventSignUpFinish, eventLogger.logParameters(AppEventLogger.kEventSignUpFinish));
                        }

                        Intent intent1 = new Intent();
                        // The caller reads ILLUSTRATION_RESULT as an AddCard.ILLUSTRATION_RESULT
                        // value; GET_OUT and ANOTHER_CARD from the two buttons tell it which path
                        // the user chose.
                        intent1.putExtra("ILLUSTRATION_RESULT", AddCard.ILLUSTRATION_RESULT.GET_OUT);
                        setResult(RESULT_OK, intent1);
                        finish();

                    });
                    borderButton.setText(R.string.add_card_border_button_text);
                    borderButton.setOnClickListener(view -> {
                        if (showLater) {
                            eventLogger.setValue(AppEventLogger.vPaymentConfirmationScreen, AppEventLogger.kScreenView, AppEventLogger.kEventPaymentAdditional);
                            AppEventLogger.logEventWithName(AppEventLogger.kEventPaymentAdditional, eventLogger.logParameters(AppEventLogger.kEventPaymentAdditional));
                        }

                        Intent intent1 = new Intent();
                        intent1.putExtra("ILLUSTRATION_RESULT", AddCard.ILLUSTRATION_RESULT.ANOTHER_CARD);
                        setResult(RESULT_OK, intent1);
                        finish();

                    });

                    break;



                case ADD_CARD_LATER:
                    screenView = AppEventLogger.vPaymentConfirmationScreen;

                    // These events fire while the screen is being built, before any tap, so each
                    // recreation logs do_it_now again.
                    eventLogger.setValue("google_pay", "feature", "do_it_now");
                    eventLogger.setValue("what_is_new", "screen_view", "do_it_now");
                    AppEventLogger.logEventWithName("do_it_now", eventLogger.logParameters("do_it_now"));
                    String laterTitle = getResources().getString(R.string.add_card_later_illustrated_title);
                    BccUserV2 laterUser = sharedPreferencesHelper.getLoggedInUserV2();
                    // Same $name substitution as ADD_CARD_SUCCESS, with "customer" as the
                    // fallback.
                    if (laterUser != null && laterUser.firstName != null) {
                        laterTitle = laterTitle.replace("$name", laterUser.firstName.trim());
                    } else {
                        laterTitle = laterTitle.replace("$name", "customer");
                    }
                    title.setText(laterTitle);

                    ImageViewCompat.setImageTintList(imageView, null);
                    imageView.setImageResource(R.drawable.illust_add_card_later);
                    message.setText(R.string.add_card_later_illustrated_message);
                    solidButton.setText(R.string.add_card_later_solid_button_text);
                    solidButton.setOnClickListener(view -> {

                        // Sent on every tap here, with no showLater check.
                        eventLogger.setValue(AppEventLogger.vProfileSignUpConfirmationScreen, AppEventLogger.kScreenView, AppEventLogger.kEventSignUpFinish);
                        AppEventLogger.logEventWithName(AppEventLogger.kEventSignUpFinish, eventLogger.logParameters(AppEventLogger.kEventSignUpFinish));

                        Intent intent1 = new Intent(IllustrationActivity.this, CenteredHomeScreen.class);
                        // NEW_TASK with CLEAR_TASK empties the task, so the home screen becomes
                        // its root and back cannot return to the sign-up screens.
                        intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent1.putExtra("addressEnterManually", addressEnterManually);
                        intent1.putExtra("comingFrom", "SignUp");
                        startActivity(intent1);
                        finish();

                    });
                    borderButton.setText(R.string.add_card_later_border_button_text);
                    borderButton.setOnClickListener(view -> {

                        eventLogger.setValue(AppEventLogger.vProfileSignUpConfirmationScreen, AppEventLogger.kScreenView, AppEventLogger.kEventPaymentAdditional);
                        AppEventLogger.logEventWithName(AppEventLogger.kEventPaymentAdditional, eventLogger.logParameters(AppEventLogger.kEventPaymentAdditional));

                        Intent intent1 = new Intent();
                        // ADD_CARD tells the caller the user chose to add a card now rather than
                        // go to the home screen.
                        intent1.putExtra("ILLUSTRATION_RESULT", AddCard.ILLUSTRATION_RESULT.ADD_CARD);
                        setResult(RESULT_OK, intent1);
                        finish();

                    });

                    break;
                case DEFAULT_CARD_EXPIRED:
                    // Screen name logged by onResume; this branch sends no events of its own.
                    screenView = "DEFAULT_CARD_EXPIRED";
                    String expiredTitle = getResources().getString(R.string.default_card_expired_illustrated_title);
                    title.setText(expiredTitle);

                    ImageViewCompat.setImageTintList(imageView, null);
                    imageView.setImageResource(R.drawable.illust_payment_not_available);
                    message.setText(R.string.default_card_message_illustrated_message);
                    solidButton.setText(R.string.default_card_solid_button_text);
                    // Closing without a result gives the caller RESULT_CANCELED.
                    solidButton.setOnClickListener(view -> finish());
                    borderButton.setText(R.string.default_card_border_button_text);
                    borderButton.setOnClickListener(view -> {
                        Intent intent1 = new Intent(IllustrationActivity.this, PaymentCardListActivity.class);
                        // Opens the card list with MY_CARDS false, cash option shown and
                        // DEFAULT_CARD_EXPIRED set, passing on the payment availability this
                        // screen received.
                        intent1.putExtra(BundleKey.MY_CARDS.key, false);
                        intent1.putExtra(BundleKey.SHOW_CASH_OPTION.key, true);
                        intent1.putExtra(BundleKey.PAYMENT_AVAILABLE.key, isPaymentAvailable);
                        intent1.putExtra(BundleKey.DEFAULT_CARD_EXPIRED.key, true);
                        startActivity(intent1);
                        // Called right after startActivity so the card list slides up while this
                        // screen stays in place until finish removes it.
                        overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
                        finish();
                    });


                    break;
                case GPAY_SETUP:
                    screenView = "wallet_confirmation";
                    String gpayTitle = getResources().getString(R.string.add_card_success_illustrated_title_gpay);
                    BccUserV2 gpayUser = sharedPreferencesHelper.getLoggedInUserV2();
                    // Same $name substitution as the other card branches, using the gpay title
                    // resource.
                    if (gpayUser != null && gpayUser.firstName != null) {
                        gpayTitle = gpayTitle.replace("$name", gpayUser.firstName.trim());
                    } else {
                        gpayTitle = gpayTitle.replace("$name", "customer");
                    }
                    title.setText(gpayTitle);
                    ImageViewCompat.setImageTintList(imageView, null);
                    imageView.setImageResource(R.drawable.gpay_tick);
                    message.setText(R.string.add_card_success_illustrated_message_gpay);
                    solidButton.setText(R.string.add_card_solid_button_text);
                    solidButton.setOnClickListener(view -> {


                        // The event's screen value is the literal "wallet_confirmation", matching
                        // this branch's screenView.
                        eventLogger.setValue("wallet_confirmation", AppEventLogger.kScreenView, AppEventLogger.kEventSignUpFinish);
                        AppEventLogger.logEventWithName(AppEventLogger.kEventSignUpFinish, eventLogger.logParameters(AppEventLogger.kEventSignUpFinish));

                        // No clear-task flags here, unlike ADD_CARD_LATER, so the home screen goes
                        // on top of the existing back stack and only this screen is removed.
                        Intent intent1 = new Intent(IllustrationActivity.this, CenteredHomeScreen.class);
                        // Registration-complete is logged with no parameters to two providers at
                        // once.
                        AppEventLogger.logEventWithName(AppEventLogger.kEventRegistrationComplete, null, Arrays.asList(AppEventLogger.LogProvider.logProviderFirebase, AppEventLogger.LogProvider.logProviderKochava));

                        intent1.putExtra("addressEnterManually", addressEnterManually);
                        intent1.putExtra("comingFrom", "SignUp");
                        startActivity(intent1);
                        finish();

                    });
                    // Hidden with INVISIBLE, so the border button takes no taps even though text
                    // and a listener are set below.
                    borderButton.setVisibility(View.INVISIBLE);

                    borderButton.setText(R.string.add_card_border_button_text);
                    borderButton.setOnClickListener(view -> {

                        Intent intent1 = new Intent();
                        // Same ANOTHER_CARD result as the ADD_CARD_SUCCESS border button.
                        intent1.putExtra("ILLUSTRATION_RESULT", AddCard.ILLUSTRATION_RESULT.ANOTHER_CARD);
                        setResult(RESULT_OK, intent1);
                        finish();

                    });
                    break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so returning from the phone app logs the screen again.
        if (screenView != null)
            AppEventLogger.logScreen(this, screenView);
    }

    /**
     * ACTION_CALL dials without a confirmation step and needs CALL_PHONE; without it the method
     * asks for the permission and onRequestPermissionsResult calls back here once granted.
     */
    protected void call13CABS() {
        if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            requestPhonePermission();
        } else {
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse("tel:" + "5550100"));
            startActivity(intent);
        }
    }

    protected void requestPhonePermission() {
        // Both branches send the same request with code 111, the code onRequestPermissionsResult
        // checks.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CALL_PHONE)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 111);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 111);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 111) {
            // Retries only when exactly one result came back and it was granted; a denial or an
            // empty result from a dismissed dialog does nothing.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                call13CABS();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the category is saved; the other fields are read from the intent again or keep
        // their defaults after recreation.
        outState.putSerializable("illustrationCategory", illustrationCategory);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode and data are not checked, so leaving settings by any route reports
        // TURN_ON_LOCATION, and the caller must see whether location is actually on.
        if (requestCode == REQUEST_LOCATION_SETTINGS) {
            Intent intent1 = new Intent();
            intent1.putExtra(Splash.LOCATION_SELECT.class.getName(), Splash.LOCATION_SELECT.TURN_ON_LOCATION.name());
            setResult(RESULT_OK, intent1);
            finish();
        }
    }

    /**
     * Back does nothing, so the screen closes only through its buttons or the settings result.
     */
    @Override
    public void onBackPressed() {
        // Disable back press
    }
}
