/*
 * Drives a signed-in user's account screens through Robolectric, with the user stored in
 * preferences before each test. Tests chain screens: each takes the intent one activity started
 * and builds the next activity from it. Each then checks both the backend's stored account and the
 * user held in preferences. One test runs while the server is down, and another lets a number
 * check pass its timeout and retries from the dialog. The last runs the reverse-geocode service on
 * a fixed position and reads the stored address.
 */
package com.landavo.base.v5.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.landavo.api.ro.BccUserV2;
import com.landavo.base.v5.R;
import com.landavo.base.v5.activity.user.VerifyMobileNoActivity;
import com.landavo.base.v5.activity.user.signup.CreateProfile;
import com.landavo.base.v5.activity.user.update.ChangeMobileFormActivity;
import com.landavo.base.v5.activity.user.update.MyDetailsActivity;
import com.landavo.base.v5.global.BundleKey;
import com.landavo.base.v5.service.ReverseGeocodeIntentService;
import com.landavo.base.v5.widget.CustomEditText;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * A signed-in user's details: name, mobile number, sign-out, and the address of their position.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountDetailsTest extends UserScreensBase {

    @Before
    public void signInAnn() {
        // Granted before each test, so any code under test that checks the fine-location
        // permission finds it already held.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        BccUserV2 user = new BccUserV2();
        // The id comes from the base class's account, so the stored user matches an account the
        // backend knows; tests later look that account up by the contact email set next.
        user.userId = account.userId;
        user.contactEmail = "ann@example.com";
        user.password = "secret1";
        user.firstName = "Ann";
        user.lastName = "Lee";
        user.contactPhone = "+61412345678";
        user.twoLetterRegionCode = "AU";
        // Marked verified, so the mobile-change test replaces a number that was already verified.
        user.isContactPhoneVerified = true;
        // Storing the user in preferences is what signs Ann in; the tests read this stored copy
        // back to see what each screen changed.
        prefs.setLoggedInUserV2(user);
    }

    @Test
    public void aNewMobileNumberIsVerifiedByCodeAndKept() {
        // setup() runs create, start and resume, so the fields are filled from the stored user
        // before the name is read.
        MyDetailsActivity details = Robolectric.buildActivity(MyDetailsActivity.class).setup().get();
        assertEquals("Ann Lee", ((TextView) details.findViewById(R.id.act_sign_up_et_full_name)).getText().toString());
        details.findViewById(R.id.act_sign_up_et_mobile).performClick();
        Intent change = started(details);

        ChangeMobileFormActivity form = Robolectric.buildActivity(ChangeMobileFormActivity.class, change).setup().get();
        ((CustomEditText) form.findViewById(R.id.activity_change_mobile_number_value)).setText("0498765432");
        // The local number is expected back in international form: with region AU, "0498765432"
        // loses its leading zero and gains +61, giving "+61498765432".
        form.findViewById(R.id.activity_change_mobile_toolbar_next_button).performClick();
        idle();
        Intent verify = started(form);
        assertEquals("+61498765432", verify.getStringExtra(BundleKey.MY_DETAILS_UPDATE_PHONE_NUMBER.key));

        VerifyMobileNoActivity verifying = Robolectric.buildActivity(VerifyMobileNoActivity.class, verify).setup().get();
        idle();
        // The code is read from the backend's record of codes sent to the new number and typed in
        // with RegistrationTest's helper.
        RegistrationTest.typeCode(verifying, backend.sentCodes.get("+61498765432"));
        assertEquals("com.landavo.base.v5.activity.user.update.MyDetailsActivity", target(started(verifying)));
        // Both the server account and the stored user must hold the new number.
        assertEquals("+61498765432", backend.account("ann@example.com").phone);
        assertEquals("+61498765432", prefs.getLoggedInUserV2().contactPhone);
    }

    @Test
    public void aChangedNameIsSavedAndLeadsHome() {
        // With this extra set, the test expects the profile screen to update the existing user and
        // then open the home screen.
        Intent intent = new Intent(app, CreateProfile.class).putExtra(BundleKey.UPDATE_CONTACT_NAME.key, true);
        CreateProfile profile = Robolectric.buildActivity(CreateProfile.class, intent).setup().get();
        ((CustomEditText) profile.findViewById(R.id.activity_create_profile_first_name)).setText("Annie");
        ((CustomEditText) profile.findViewById(R.id.activity_create_profile_last_name)).setText("Leigh");
        profile.findViewById(R.id.activity_create_profile_toolbar_next_button).performClick();
        idle();
        assertEquals("com.landavo.base.v5.activity.booking.homescreen.CenteredHomeScreen", target(started(profile)));
        assertEquals("Leigh", backend.account("ann@example.com").lastName);
        assertEquals("Annie", prefs.getLoggedInUserV2().firstName);
        // The phone is checked so that a name change leaves the other stored fields as they were.
        assertEquals("+61412345678", prefs.getLoggedInUserV2().contactPhone);
    }

    /**
     * Opens the change form with both VERIFY_ONLY and IS_FROM_CHANGE_PHONE_NUMBER set, types the
     * number and taps Next. It returns without idling, so each caller decides when pending work
     * runs.
     */
    private ChangeMobileFormActivity changeMobile(String number) {
        ChangeMobileFormActivity form = Robolectric.buildActivity(ChangeMobileFormActivity.class, new Intent(app, ChangeMobileFormActivity.class)
                .putExtra(BundleKey.VERIFY_ONLY.key, true).putExtra(BundleKey.IS_FROM_CHANGE_PHONE_NUMBER.key, true)).setup().get();
        ((CustomEditText) form.findViewById(R.id.activity_change_mobile_number_value)).setText(number);
        form.findViewById(R.id.activity_change_mobile_toolbar_next_button).performClick();
        return form;
    }

    @Test
    public void aServerFailureOnANameOrNumberChangeKeepsTheUserSignedIn() throws Exception {
        // The finally block stops this server with no delay, so later tests do not meet it.
        HttpServer down = serverDown();
        try {
            CreateProfile profile = Robolectric.buildActivity(CreateProfile.class,
                    new Intent(app, CreateProfile.class).putExtra(BundleKey.UPDATE_CONTACT_NAME.key, true)).setup().get();
            ((CustomEditText) profile.findViewById(R.id.activity_create_profile_first_name)).setText("Annie");
            ((CustomEditText) profile.findViewById(R.id.activity_create_profile_last_name)).setText("Leigh");
            profile.findViewById(R.id.activity_create_profile_toolbar_next_button).performClick();
            idle();
            // Null here means the profile screen opened nothing after the failed save.
            assertNull(started(profile));
            // The email is still stored, so the failure did not sign the user out.
            assertEquals("ann@example.com", prefs.getLoggedInUserV2().contactEmail);

            ChangeMobileFormActivity form = changeMobile("0498765432");
            idle();
            // The error label on the number field is the visible result of the failed check.
            assertEquals("Please check your number and retry.",
                    ((CustomEditText) form.findViewById(R.id.activity_change_mobile_number_value)).getErrorLabel().toString());
            assertEquals("ann@example.com", prefs.getLoggedInUserV2().contactEmail);
        } finally {
            down.stop(0);
        }
    }

    @Test
    public void aNumberCheckRetriedAfterItsTimeoutChecksTheNumberTyped() {
        ChangeMobileFormActivity form = changeMobile("0498765432");
        // Moving the main looper 31 seconds ahead passes the check's timeout, which is expected to
        // raise an alert; its positive button retries.
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The retry must use the typed number, giving the same "+61498765432" that a first try
        // would.
        assertEquals("+61498765432", started(form).getStringExtra(BundleKey.MY_DETAILS_UPDATE_PHONE_NUMBER.key));
    }

    @Test
    public void signingOutForgetsTheUserAndShowsTheLoginPanel() {
        MyDetailsActivity details = Robolectric.buildActivity(MyDetailsActivity.class).setup().get();
        details.findViewById(R.id.sign_out).performClick();
        Intent splash = started(details);
        assertEquals("com.landavo.base.v5.activity.user.Splash", target(splash));
        // The default passed here is true, so this passes only if the extra is present and false.
        assertFalse(splash.getBooleanExtra(BundleKey.RUN_SPLASH.key, true));
        // An empty email on the stored user is how the signed-out state shows.
        assertEquals("", prefs.getLoggedInUserV2().contactEmail);
        assertTrue(details.isFinishing());
    }

    @Test
    public void aPositionIsStoredAsItsAddress() {
        Intent intent = new Intent(app, ReverseGeocodeIntentService.class)
                .putExtra(BundleKey.LATITUDE.key, -37.8035).putExtra(BundleKey.LONGITUDE.key, 144.9660);
        // handleIntent runs the service's work directly on the test thread after create, so the
        // address is stored before the next line.
        Robolectric.buildIntentService(ReverseGeocodeIntentService.class, intent).create().handleIntent();
        // The result is read back from preferences, not from the service, so the test checks what
        // was kept.
        assertEquals("12 Lygon St, Carlton", prefs.getCurrentLocationAddress().toShortAddressString());
    }
}
