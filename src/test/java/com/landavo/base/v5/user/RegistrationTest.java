/*
 * Drives the registration screens under Robolectric, using the app, backend, prefs and helper
 * methods of UserScreensBase. codeSentFor takes the mobile-number screen through the country
 * picker and the Next menu item and returns the intent it starts. Each later stage is built from
 * the intent the stage before it started, so the RegistrationInputsModel extra is carried from
 * screen to screen. typeCode fills the four digit boxes of the verification screen. The remaining
 * tests work on the country list alone (filtering, adding and removing entries, pause and resume,
 * a failed fetch with retry) and on the profile screen's name handling.
 */
package com.landavo.base.v5.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.landavo.api.client.BccApiClient;
import com.landavo.base.v5.R;
import com.landavo.base.v5.activity.user.VerifyMobileNoActivity;
import com.landavo.base.v5.activity.user.countrycodes.CountriesListActivity;
import com.landavo.base.v5.activity.user.countrycodes.CountryRVAdapter;
import com.landavo.base.v5.activity.user.mobile.MobileNumberActivity;
import com.landavo.base.v5.activity.user.model.RegistrationInputsModel;
import com.landavo.base.v5.activity.user.signup.CreateAccount;
import com.landavo.base.v5.activity.user.signup.CreateProfile;
import com.landavo.base.v5.global.BundleKey;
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
 * Registering: mobile number and country, the SMS code, and the new account.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest extends UserScreensBase {

    /**
     * JUnit runs this before each test, so every screen built afterwards finds fine location
     * granted, GPS enabled and one simulated fix. The Australian-number test expects these
     * coordinates back in the inputs model to within 1e-9.
     */
    @Before
    public void allowLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-37.8143);
        fix.setLongitude(144.9695);
        shadowOf(locationManager).simulateLocation(fix);
    }

    /**
     * Puts one character in each digit box, so code must have at least four characters or
     * substring throws; for example "4821" puts 4, 8, 2 and 1 into boxes 1 to 4. It is static so
     * it can be called without a test instance.
     */
    static void typeCode(Activity screen, String code) {
        int[] boxes = {R.id.enter_car_number_digit_1, R.id.enter_car_number_digit_2, R.id.enter_car_number_digit_3, R.id.enter_car_number_digit_4};
        for (int i = 0; i < 4; i++) {
            ((EditText) screen.findViewById(boxes[i])).setText(code.substring(i, i + 1));
        }
        // Lets the work the screen posts in reply to the typed digits run before the caller checks
        // started() or the error text.
        idle();
    }

    private Intent codeSentFor(String country, String number) {
        // A new number screen is built on each call, and idle() lets its start-up work finish
        // before the country-code field is clicked.
        MobileNumberActivity mobile = Robolectric.buildActivity(MobileNumberActivity.class).setup().get();
        idle();
        mobile.findViewById(R.id.activity_mobile_number_country_code).performClick();
        // The picker intent is used twice: to build the list activity, and again in receiveResult
        // so that the result answers this request.
        Intent pick = started(mobile);

        CountriesListActivity countries = Robolectric.buildActivity(CountriesListActivity.class, pick).setup().get();
        idle();
        // An extra 100 ms of main-looper time lets the country rows be laid out before the
        // adapter's count is read.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        RecyclerView list = countries.findViewById(R.id.act_countrylist_country_recycler_view);
        // Rows are scanned in adapter order and each is scrolled into view first, because
        // findViewHolderForAdapterPosition returns null for a position that is not laid out. The
        // first row whose name equals country is clicked. If no row matches, nothing is clicked
        // and the isFinishing assertion fails.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            if (((TextView) row.itemView.findViewById(R.id.txtViewCountryName)).getText().toString().equals(country)) {
                row.itemView.performClick();
                break;
            }
        }
        // A row tap is expected to finish the list with a result. Its result code and intent are
        // then handed to the number screen by hand, because the two activities were built
        // separately.
        assertTrue(countries.isFinishing());
        shadowOf(mobile).receiveResult(pick, shadowOf(countries).getResultCode(), shadowOf(countries).getResultIntent());

        ((Switch) mobile.findViewById(R.id.act_create_account_switch_tnc)).setChecked(true);
        ((CustomEditText) mobile.findViewById(R.id.activity_mobile_number_value)).setText(number);
        // The terms switch is turned on and the number typed before Next is pressed. The returned
        // intent is whatever the number screen started, which the tests expect to be the
        // verification screen.
        shadowOf(mobile).clickMenuItem(R.id.action_next);
        idle();
        return started(mobile);
    }

    @Test
    public void aNumberFromThePickedCountryGetsACodeThatLeadsToANewAccount() {
        // The picked country's dialling code is put in front of the local number: "211234567"
        // under New Zealand becomes "+64211234567", which is also the key under which
        // backend.sentCodes holds the sent code.
        Intent verify = codeSentFor("New Zealand", "211234567");
        assertEquals("com.landavo.base.v5.activity.user.VerifyMobileNoActivity", target(verify));
        RegistrationInputsModel inputs = verify.getParcelableExtra(BundleKey.REGISTRATION_INPUTS_MODEL.key);
        assertEquals("NZ", inputs.getTwoLetterRegionName());
        assertEquals("+64211234567", inputs.getPhoneNumber());
        // The code is read back from the backend, so the test never depends on its value.
        String code = backend.sentCodes.get("+64211234567");

        // The verification screen is built from the exact intent the number screen started, so it
        // gets the same inputs model.
        VerifyMobileNoActivity verifying = Robolectric.buildActivity(VerifyMobileNoActivity.class, verify).setup().get();
        typeCode(verifying, code);
        Intent create = started(verifying);
        assertEquals("com.landavo.base.v5.activity.user.signup.CreateAccount", target(create));
        inputs = create.getParcelableExtra(BundleKey.REGISTRATION_INPUTS_MODEL.key);
        // The verified code is carried on inside the inputs model to the account form.
        assertEquals(code, inputs.getVerificationCode());

        CreateAccount form = Robolectric.buildActivity(CreateAccount.class, create).setup().get();
        ((CustomEditText) form.findViewById(R.id.activity_create_account_container_fullname)).setText("Bo Tran");
        ((CustomEditText) form.findViewById(R.id.activity_create_account_container_email)).setText("bo@example.com");
        ((CustomEditText) form.findViewById(R.id.activity_create_account_container_password)).setText("pass99");
        // Submitting is expected to create the account with the verified phone, store the second
        // word of the full name as the last name, save the new user as the logged-in user and open
        // the payment choice screen.
        form.findViewById(R.id.activity_create_account_btn).performClick();
        idle();
        assertEquals("com.landavo.base.v5.activity.payment.PaymentChoice", target(started(form)));
        assertEquals("+64211234567", backend.account("bo@example.com").phone);
        assertEquals("Tran", backend.account("bo@example.com").lastName);
        assertEquals(backend.account("bo@example.com").userId, prefs.getLoggedInUserV2().userId);
    }

    @Test
    public void anAustralianNumberIsSentInItsLocalFormWithTheDevicesPosition() {
        // "412345678" under Australia becomes "+61412345678". The latitude and longitude must
        // match the fix from allowLocation, which shows that the device position went into the
        // inputs.
        Intent verify = codeSentFor("Australia", "412345678");
        RegistrationInputsModel inputs = verify.getParcelableExtra(BundleKey.REGISTRATION_INPUTS_MODEL.key);
        assertEquals("+61412345678", inputs.getPhoneNumber());
        assertEquals(-37.8143, inputs.getLatitude(), 1e-9);
        assertEquals(144.9695, inputs.getLongitude(), 1e-9);
        assertTrue(backend.sentCodes.containsKey("+61412345678"));
    }

    @Test
    public void aNumberTypedWithItsLeadingZeroVerifiesWithTheCodeSentToIt() {
        // The typed trunk zero is dropped: "0412555666" under Australia is keyed as
        // "+61412555666", and the code sent to that key passes verification.
        Intent verify = codeSentFor("Australia", "0412555666");
        VerifyMobileNoActivity verifying = Robolectric.buildActivity(VerifyMobileNoActivity.class, verify).setup().get();
        typeCode(verifying, backend.sentCodes.get("+61412555666"));
        assertEquals("com.landavo.base.v5.activity.user.signup.CreateAccount", target(started(verifying)));
    }

    @Test
    public void aWrongCodeIsRefusedAndTheBoxesEmpty() {
        Intent verify = codeSentFor("Australia", "412345678");
        // Always yields a code that differs from the real one: 1111 if the sent code is 0000,
        // otherwise 0000.
        String wrong = backend.sentCodes.get("+61412345678").equals("0000") ? "1111" : "0000";
        VerifyMobileNoActivity verifying = Robolectric.buildActivity(VerifyMobileNoActivity.class, verify).setup().get();
        typeCode(verifying, wrong);
        // A wrong code must start nothing and must show the retry message.
        assertNull(started(verifying));
        TextView error = verifying.findViewById(R.id.verification_error_msg);
        assertEquals("Please check your code and retry.", error.getText().toString());
        // 1300 ms of looper time passes before the last box is checked, so the screen must clear
        // the boxes within that delay.
        ShadowLooper.idleMainLooper(1300, TimeUnit.MILLISECONDS);
        assertEquals("", ((EditText) verifying.findViewById(R.id.enter_car_number_digit_4)).getText().toString());
    }

    @Test
    public void anEmailAlreadyInUseKeepsTheFormWithTheServersMessage() {
        // Builds the account form directly from a hand-made inputs model that holds only region
        // and phone, with no verification code, and skips the earlier screens.
        RegistrationInputsModel inputs = new RegistrationInputsModel();
        inputs.setTwoLetterRegionName("AU");
        inputs.setPhoneNumber("+61400111222");
        CreateAccount form = Robolectric.buildActivity(CreateAccount.class,
                new Intent(app, CreateAccount.class).putExtra(BundleKey.REGISTRATION_INPUTS_MODEL.key, inputs)).setup().get();
        ((CustomEditText) form.findViewById(R.id.activity_create_account_container_fullname)).setText("Ann Other");
        ((CustomEditText) form.findViewById(R.id.activity_create_account_container_email)).setText("ann@example.com");
        ((CustomEditText) form.findViewById(R.id.activity_create_account_container_password)).setText("pass99");
        form.findViewById(R.id.activity_create_account_btn).performClick();
        idle();
        // The test expects the backend to refuse this email, so the form starts nothing and the
        // server's text appears as the message of the latest dialog.
        assertNull(started(form));
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("An account with this email address already exists.", message.getText().toString());
    }

    /**
     * Scrolls the position into view and gives the looper a second so its ViewHolder exists. A
     * position past the adapter's count leaves row null, and the next line then throws
     * NullPointerException.
     */
    private static String rowText(RecyclerView list, int position) {
        list.scrollToPosition(position);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(position);
        return ((TextView) row.itemView.findViewById(R.id.txtViewCountryName)).getText().toString();
    }

    @Test
    public void aCountryTappedInAFilteredListIsTheOneReturned() {
        CountriesListActivity countries = Robolectric.buildActivity(CountriesListActivity.class).setup().get();
        idle();
        RecyclerView list = countries.findViewById(R.id.act_countrylist_country_recycler_view);
        // After the first query the looper runs for a second. The second call passes "i" alone, so
        // the list is filtered by that query and not by "ni".
        countries.onQueryTextChange("n");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        countries.onQueryTextChange("i");
        assertEquals("Ireland", rowText(list, 0));
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The result must come from the row tapped in the filtered list: dialling code and region
        // joined by a comma.
        assertEquals("353,IE", shadowOf(countries).getResultIntent().getStringExtra(BundleKey.COUNTRY_CODE.key));
    }

    @Test
    public void anEntryAddedToOrRemovedFromTheShownListIsLaidOut() {
        CountriesListActivity countries = Robolectric.buildActivity(CountriesListActivity.class).setup().get();
        idle();
        RecyclerView list = countries.findViewById(R.id.act_countrylist_country_recycler_view);
        CountryRVAdapter adapter = (CountryRVAdapter) list.getAdapter();
        // List entries are "dialling code,region" strings. The unfiltered list is expected to hold
        // 10 entries with Australia first, so an insert at 0 must show at the top and raise the
        // count to 11.
        adapter.add(0, "27,ZA");
        assertEquals("South Africa", rowText(list, 0));
        assertEquals(11, adapter.getItemCount());
        // Removing by the same string must bring back Australia at position 0 and the count of 10.
        adapter.remove("27,ZA");
        assertEquals("Australia", rowText(list, 0));
        assertEquals(10, adapter.getItemCount());
    }

    @Test
    public void aCountryFetchStoppedByAPauseStartsAgainOnResume() {
        // The activity is paused and resumed before the looper runs, and it must still end up with
        // an adapter and a first row.
        CountriesListActivity countries = Robolectric.buildActivity(CountriesListActivity.class).setup().pause().resume().get();
        idle();
        RecyclerView list = countries.findViewById(R.id.act_countrylist_country_recycler_view);
        assertNotNull(list.getAdapter());
        assertEquals("Australia", rowText(list, 0));
    }

    @Test
    public void aFailedCountryFetchIsShownWithARetry() throws Exception {
        // The fetch runs while serverDown() is in effect. The server is stopped in finally so that
        // it stops even if building the activity throws.
        HttpServer down = serverDown();
        CountriesListActivity countries;
        try {
            countries = Robolectric.buildActivity(CountriesListActivity.class).setup().get();
            idle();
        } finally {
            down.stop(0);
        }
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.error_connection_error), ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        // PRODUCTION1's url is a static field, so pointing it back at the backend before pressing
        // the positive button makes the retried fetch succeed.
        BccApiClient.BccApiServerOption.PRODUCTION1.url = backend.url();
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Australia", rowText(countries.findViewById(R.id.act_countrylist_country_recycler_view), 0));
    }

    @Test
    public void bothNamesOfANewProfileGoOnToTheAccount() {
        RegistrationInputsModel inputs = new RegistrationInputsModel();
        inputs.setTwoLetterRegionName("AU");
        inputs.setPhoneNumber("+61400111222");
        // FROM_REGISTRATION_STATE puts the profile screen in registration mode with a ready-made
        // inputs model.
        CreateProfile profile = Robolectric.buildActivity(CreateProfile.class, new Intent(app, CreateProfile.class)
                .putExtra(BundleKey.FROM_REGISTRATION_STATE.key, true).putExtra(BundleKey.REGISTRATION_INPUTS_MODEL.key, inputs)).setup().get();
        ((CustomEditText) profile.findViewById(R.id.activity_create_profile_first_name)).setText("Bo");
        ((CustomEditText) profile.findViewById(R.id.activity_create_profile_last_name)).setText("Tran");
        // Toolbar Next is expected to join the first and last names with one space into the full
        // name of the inputs it passes on.
        profile.findViewById(R.id.activity_create_profile_toolbar_next_button).performClick();
        inputs = started(profile).getParcelableExtra(BundleKey.REGISTRATION_INPUTS_MODEL.key);
        assertEquals("Bo Tran", inputs.getFullName());
    }
}
