package com.landavo.base.v5.asyctask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.landavo.api.client.BccApiClient;
import com.landavo.api.global.CardType;
import com.landavo.api.global.UserSettingType;
import com.landavo.api.ro.BccUserV2;
import com.landavo.api.ro.Card;
import com.landavo.api.ro.CountryCode;
import com.landavo.api.ro.PhoneNumber;
import com.landavo.api.ro.TermsAndConditions;
import com.landavo.api.ro.UserSetting;
import com.landavo.api.ro.appversion.AppVersion;
import com.landavo.backend.BackendStandIn;
import com.landavo.base.v5.asyctask.TasksAgainstBackendTest.Recorder;
import com.landavo.base.v5.asyctask.appversion.GetLatestAppVersionTask;
import com.landavo.base.v5.asyctask.mobilenumber.MobileNumberCheckVerificationCodeTask;
import com.landavo.base.v5.asyctask.mobilenumber.MobileNumberVerificationTask;
import com.landavo.base.v5.global.AsyncTaskType;
import com.landavo.base.v5.lib.SharedPreferencesHelper;
import com.landavo.base.v5.user.UserScreensBase;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.function.Function;

/**
 * The sign-in, account, mobile number, terms, settings and card tasks against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class UserTasksTest {

    /**
     * Recreated before each test; the account is the one the stored credentials sign in as.
     */
    private BackendStandIn backend;
    private BackendStandIn.Account account;
    private Context context;

    @Before
    public void startBackend() throws Exception {
        backend = new BackendStandIn();
        backend.start(0);
        // Static, so it is reset each time in case an earlier test pointed it elsewhere.
        BccApiClient.BccApiServerOption.PRODUCTION1.url = backend.url();
        context = RuntimeEnvironment.getApplication();
        account = backend.addAccount("ann@example.com", "secret1", "Ann Lee");
        signIn("ann@example.com", "secret1");
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /**
     * Tasks authenticate with this stored user, so a wrong password here makes every later
     * signed-in call fail.
     */
    private void signIn(String email, String password) {
        BccUserV2 user = new BccUserV2();
        user.contactEmail = email;
        user.password = password;
        new SharedPreferencesHelper(context).setLoggedInUserV2(user);
    }

    /**
     * The factory lets a test configure the task (setters, extra constructor arguments) while run
     * still owns the Recorder; the looper idle ensures the callback has landed before it is
     * returned.
     */
    @SafeVarargs
    private static <P> Recorder run(Function<Recorder, AsyncTask<P, ?, ?>> task, P... params) {
        Recorder recorder = new Recorder();
        task.apply(recorder).executeOnExecutor(Runnable::run, params);
        shadowOf(Looper.getMainLooper()).idle();
        return recorder;
    }

    /**
     * The card id and device data go in through setters, so the task is built inside the factory;
     * the booking id is the only execute parameter.
     */
    private Recorder payWith(long bookingId, String cardId, String deviceData) {
        return run(r -> {
            UpdatePaymentCardTask task = new UpdatePaymentCardTask(context, r);
            task.setCardID(cardId);
            task.setDeviceData(deviceData);
            return task;
        }, bookingId);
    }

    /**
     * Builds a three-part, dot-joined token: unpadded URL-safe Base64 of a header and of a payload
     * naming the email, plus a fixed last part, so a test chooses which account the token names.
     */
    private static String identityToken(String email) {
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        return encoder.encodeToString("{\"alg\":\"RS256\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + encoder.encodeToString(("{\"email\":\"" + email + "\"}").getBytes(StandardCharsets.UTF_8)) + ".sig";
    }

    @Test
    public void signInGivesTheUserWithItsPasswordAndRefusesAWrongOne() {
        // An upper-case email still signs in, and the returned user carries the password given.
        Recorder ok = run(r -> new SignInUserTask(context, r), "ANN@example.com", "secret1");
        assertEquals(AsyncTaskType.VALIDATE_USER, ok.type);
        assertFalse(ok.hasError);
        BccUserV2 user = (BccUserV2) ok.result;
        assertEquals(account.userId, user.userId);
        assertEquals("Ann", user.firstName);
        assertEquals("secret1", user.password);

        Recorder refused = run(r -> new SignInUserTask(context, r), "ann@example.com", "wrong");
        assertTrue(refused.hasError);
        assertEquals("Username or password incorrect.", refused.errorMsg);
    }

    @Test
    public void aServerErrorWithoutMessageReachesSplashAsItsCode() throws Exception {
        // The server returned here makes sign-in fail with status 503 and no message, so the task
        // reports "Error " followed by the code; finally stops it whatever the outcome.
        HttpServer bare = UserScreensBase.serverDown();
        try {
            Recorder recorder = run(r -> new SignInUserTask(context, r), "ann@example.com", "secret1");
            assertTrue(recorder.hasError);
            assertEquals("Error 503", recorder.errorMsg);
        } finally {
            bare.stop(0);
        }
    }

    @Test
    public void socialSignInFindsTheAccountOfTheTokensEmail() {
        Recorder google = run(r -> new GoogleSignInTask(context, r), identityToken("ann@example.com"));
        assertEquals(AsyncTaskType.GOOGLE_SIGN_IN, google.type);
        assertEquals(account.userId, ((BccUserV2) google.result).userId);

        // The Facebook task takes a second parameter; a token naming an email with no account
        // comes back as an error with the server's message.
        Recorder facebook = run(r -> new FacebookSignInTask(context, r), identityToken("nobody@example.com"), "n1");
        assertEquals(AsyncTaskType.FACEBOOK_SIGN_IN, facebook.type);
        assertTrue(facebook.hasError);
        assertEquals("No account uses this email address.", facebook.errorMsg);
    }

    @Test
    public void termsOnceAgreedStayAgreedAndOnlyTheCurrentOnesCanBe() {
        Recorder before = run(r -> new GetTermsAndConditionsTask(context, r));
        assertEquals(AsyncTaskType.GET_TERMS_AND_CONDITIONS, before.type);
        TermsAndConditions tnc = (TermsAndConditions) before.result;
        assertFalse(tnc.agreed);
        assertNotNull(tnc.tncUrl);

        // One less than the current terms id is refused, so only the terms currently returned can
        // be agreed to.
        Recorder old = run(r -> new AgreeTermsAndConditionsTask(context, r), tnc.tncId - 1);
        assertTrue(old.hasError);
        Recorder agree = run(r -> new AgreeTermsAndConditionsTask(context, r), tnc.tncId);
        assertEquals(AsyncTaskType.AGREE_TERMS_AND_CONDITIONS, agree.type);
        assertFalse(agree.hasError);

        // Fetching again shows the agreement persisted on the server.
        assertTrue(((TermsAndConditions) run(r -> new GetTermsAndConditionsTask(context, r)).result).agreed);
    }

    @Test
    public void settingsCountriesAndAppVersionComeBack() {
        // The stored key string comes back mapped to the PAYMENT_PASSCODE setting type with its
        // value.
        account.settings.put("PAYMENT_PASSCODE", "2468");
        Recorder settings = run(r -> new GetUserSettingsTask(context, r));
        assertEquals(AsyncTaskType.GET_USER_SETTINGS, settings.type);
        UserSetting setting = ((List<UserSetting>) settings.result).get(0);
        assertEquals(UserSettingType.PAYMENT_PASSCODE, setting.type);
        assertEquals("2468", setting.value);

        Recorder countries = run(r -> new GetCountryCodesTask(context, r));
        assertEquals(AsyncTaskType.GET_COUNTRY_CODES, countries.type);
        // The pair is the dial code then the region, joined by a comma.
        assertEquals("61,AU", ((List<CountryCode>) countries.result).get(0).toCountryCodePair());

        Recorder version = run(r -> new GetLatestAppVersionTask(context, r));
        assertEquals(AsyncTaskType.GET_LATEST_APP_VERSION, version.type);
        assertEquals("5.3.1", ((AppVersion) version.result).latestAppVersion);
    }

    @Test
    public void signedInCallsRefuseAnUnknownUser() {
        signIn("ann@example.com", "wrong");
        Recorder settings = run(r -> new GetUserSettingsTask(context, r));
        assertTrue(settings.hasError);
        // This refusal's wording differs from the sign-in task's "Username or password
        // incorrect.", so each call passes on its own server text.
        assertEquals("Invalid username or password.", settings.errorMsg);

        // Even on failure the result is a Response whose forBooking matches the true passed to the
        // constructor.
        Recorder token = run(r -> new GetKountClientTokenTask(context, r, null, true));
        assertTrue(token.hasError);
        assertTrue(((GetKountClientTokenTask.Response) token.result).forBooking);
    }

    @Test
    public void theContactNameIsChangedOnTheServer() {
        Recorder recorder = run(r -> new UpdateContactNameTask(context, r), "Anna", "Leigh");
        assertEquals(AsyncTaskType.UPDATE_CONTACT_NAME, recorder.type);
        assertEquals("Leigh", ((BccUserV2) recorder.result).lastName);
        assertEquals("Anna", account.firstName);
    }

    @Test
    public void aMobileNumberIsCheckedInLocalOrInternationalForm() {
        // Spaces and the leading 0 are dropped: "0412 345 678" in AU gives national number
        // "412345678" and "+61412345678" internationally.
        Recorder local = run(r -> new ValidateMobileNumberTask(context, r), "0412 345 678", "AU");
        assertEquals(AsyncTaskType.VALIDATE_MOBILE, local.type);
        PhoneNumber number = (PhoneNumber) local.result;
        assertTrue(number.isValidMobileNumber);
        assertEquals("412345678", number.nationalNumber);
        assertEquals("+61412345678", number.intlFormat);

        // A landline is a valid number but not a mobile, so it is no error; only
        // isValidMobileNumber is false.
        Recorder landline = run(r -> new ValidateMobileNumberTask(context, r), "+61298765432", "AU");
        assertFalse(landline.hasError);
        assertFalse(((PhoneNumber) landline.result).isValidMobileNumber);
    }

    @Test
    public void onlyTheTextedCodeVerifiesTheNumber() {
        // "12345" is refused before any code is sent.
        Recorder bad = run(r -> new MobileNumberVerificationTask(context, r), "AU", "12345", -37.8, 144.9);
        assertTrue(bad.hasError);
        assertEquals("Please enter a valid mobile number.", bad.errorMsg);

        Recorder sent = run(r -> new MobileNumberVerificationTask(context, r), "AU", "0412345678", -37.8, 144.9);
        assertEquals(AsyncTaskType.MOBILE_NUMBER_VALIDATE, sent.type);
        assertEquals(Boolean.TRUE, sent.result);
        String code = backend.sentCodes.get("+61412345678");
        String wrong = code.equals("0000") ? "1111" : "0000";

        Recorder refused = run(r -> new MobileNumberCheckVerificationCodeTask(context, r), wrong, "AU", "+61412345678", -37.8, 144.9);
        assertTrue(refused.hasError);
        assertEquals("The verification code is incorrect.", refused.errorMsg);
        // A wrong code leaves the account unverified.
        assertFalse(account.phoneVerified);

        Recorder verified = run(r -> new MobileNumberCheckVerificationCodeTask(context, r), code, "AU", "+61412345678", -37.8, 144.9);
        assertEquals(AsyncTaskType.VERIFY_CONTACT_PHONE, verified.type);
        assertFalse(verified.hasError);
        assertTrue(account.phoneVerified);
        assertEquals("+61412345678", account.phone);
    }

    @Test
    public void aCardIsMadeDefaultThenRemoved() {
        // Amex is the default at index 0 and Visa sits at index 1; saving Visa with isDefault true
        // must move the default to it on the server.
        backend.addCard(account, "AMEX", "378282246310005", "Work", "01/30", true);
        String visaId = backend.addCard(account, "VISA", "4111111111111111", "Personal", "12/29", false);
        Card visa = new Card();
        visa.cardId = visaId;
        visa.cardType = CardType.VISA;
        visa.cardNumber = "**** 1111";
        visa.isDefault = true;

        Recorder saved = run(r -> new SaveCardSettingTask(context, r), visa);
        assertEquals(AsyncTaskType.SAVE_CARD_SETTING, saved.type);
        assertEquals(visaId, ((Card) saved.result).cardId);
        assertTrue(account.cards.get(1).get("isDefault").getAsBoolean());
        assertFalse(account.cards.get(0).get("isDefault").getAsBoolean());

        Recorder deleted = run(r -> new DeleteCardTask(context, r), visaId);
        assertEquals(AsyncTaskType.DELETE_CARD, deleted.type);
        assertFalse(deleted.hasError);
        assertEquals(1, account.cards.size());
        // Deleting the same card again is refused because it no longer exists.
        assertEquals("No such card.", run(r -> new DeleteCardTask(context, r), visaId).errorMsg);
    }

    @Test
    public void aBookingIsPaidWithTheChosenCardOrCash() {
        String cardId = backend.addCard(account, "VISA", "4111111111111111", "Personal", "12/29", true);
        long bookingId = backend.addBooking(account, "ACCEPTED", null);

        Recorder token = run(r -> new GetKountClientTokenTask(context, r, null, false));
        assertEquals(AsyncTaskType.GET_KOUNT_CLIENT_TOKEN, token.type);
        GetKountClientTokenTask.Response response = (GetKountClientTokenTask.Response) token.result;
        assertFalse(response.forBooking);
        // The client token is Base64 of JSON whose customerId is the signed-in account's user id.
        JsonObject authorization = JsonParser.parseString(new String(Base64.getDecoder().decode(response.clientToken), StandardCharsets.UTF_8)).getAsJsonObject();
        assertEquals(String.valueOf(account.userId), authorization.get("customerId").getAsString());

        Recorder paid = payWith(bookingId, cardId, "{\"device_session_id\":\"abc\"}");
        assertEquals(AsyncTaskType.UPDATE_PAYMENT_CARD, paid.type);
        assertFalse(paid.hasError);
        assertEquals(cardId, account.bookings.get(0).get("paymentCardId").getAsString());

        // "Cash" clears the booking's card to an empty string, while an unknown card id is refused
        // with the server's message.
        payWith(bookingId, "Cash", "");
        assertEquals("", account.bookings.get(0).get("paymentCardId").getAsString());
        assertEquals("No such card.", payWith(bookingId, "C1", "").errorMsg);
    }
}
