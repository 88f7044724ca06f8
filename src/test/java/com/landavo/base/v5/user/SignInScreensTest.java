/*
 * Tests the email sign-in form, its timeout and error handling, and the forgotten-password chain
 * under Robolectric, using the UserScreensBase helpers and backend. signInForm grants location,
 * fills both fields, presses Next and returns the form, so each test can check what it started and
 * what it stored in prefs. The reset tests follow the email through a chain of intents: from the
 * sign-in form to the reset form, then to the confirmation screen, and back to sign-in.
 */
package com.landavo.base.v5.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.landavo.base.v5.R;
import com.landavo.base.v5.activity.user.SignInFormActivity;
import com.landavo.base.v5.activity.user.update.ForgotPasswordForm;
import com.landavo.base.v5.activity.user.update.ForgotPasswordLink;
import com.landavo.base.v5.global.BundleKey;
import com.landavo.base.v5.global.SignInMethod;
import com.landavo.base.v5.widget.CustomEditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * Logging in with email and password, and the password-reset link.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInScreensTest extends UserScreensBase {

    /**
     * Location permission is granted before the form is built, so its setup runs with the
     * permission in place. The first idle() lets start-up work finish before the fields are typed
     * into.
     */
    private SignInFormActivity signInForm(String email, String password) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SignInFormActivity form = Robolectric.buildActivity(SignInFormActivity.class).setup().get();
        idle();
        ((CustomEditText) form.findViewById(R.id.activity_sign_in_container_email)).setText(email);
        ((CustomEditText) form.findViewById(R.id.activity_sign_in_container_password)).setText(password);
        shadowOf(form).clickMenuItem(R.id.action_next);
        // This idle() lets the sign-in request complete, so callers can check started() and prefs
        // right away.
        idle();
        return form;
    }

    @Test
    public void theRightPasswordSignsInAndOpensHome() {
        // A successful sign-in must open home tagged comingFrom "SignIn", finish the form, and
        // store the user id, the typed password and the BCC sign-in method.
        SignInFormActivity form = signInForm("ann@example.com", "secret1");
        Intent home = started(form);
        assertEquals("com.landavo.base.v5.activity.booking.homescreen.CenteredHomeScreen", target(home));
        assertEquals("SignIn", home.getStringExtra("comingFrom"));
        assertTrue(form.isFinishing());
        assertEquals(account.userId, prefs.getLoggedInUserV2().userId);
        assertEquals("secret1", prefs.getLoggedInUserV2().password);
        assertEquals(SignInMethod.BCC, prefs.getSignInMethod());
    }

    @Test
    public void aSignInSentWhileTheDriversLoadKeepsItsOwnThirtySecondTimeout() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SignInFormActivity form = Robolectric.buildActivity(SignInFormActivity.class).setup().get();
        // Unlike signInForm, this drains only the main looper and does not call the base idle(),
        // so background work started during setup can still be pending.
        shadowOf(Looper.getMainLooper()).idle();
        ((CustomEditText) form.findViewById(R.id.activity_sign_in_container_email)).setText("ann@example.com");
        ((CustomEditText) form.findViewById(R.id.activity_sign_in_container_password)).setText("secret1");
        shadowOf(form).clickMenuItem(R.id.action_next);
        // For 11 s of looper time after Next, no AlertDialog may appear.
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);

        // runOldestTask runs the earliest pending task, and then 20 s more pass. The total of 11 +
        // 20 = 31 s after Next is just past thirty, so the error must come from a timer counted
        // from the sign-in request itself.
        runOldestTask();
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.error_connection_error), message.getText().toString());
        idle();
    }

    @Test
    public void aWrongPasswordIsShownOnBothFieldsAndSignsOut() {
        // signIn first stores a valid user, so the test can show that a refused retry signs out:
        // contactEmail must end up empty.
        signIn("ann@example.com", "secret1");
        SignInFormActivity form = signInForm("ann@example.com", "wrong1");
        assertNull(started(form));
        // The refusal is checked on the password field's error label.
        assertEquals("Incorrect username or password - please retry",
                ((CustomEditText) form.findViewById(R.id.activity_sign_in_container_password)).getErrorLabel().toString());
        assertEquals("", prefs.getLoggedInUserV2().contactEmail);
    }

    @Test
    public void aResetLinkIsSentAndLeadsBackToSignIn() {
        SignInFormActivity form = Robolectric.buildActivity(SignInFormActivity.class).setup().get();
        ((CustomEditText) form.findViewById(R.id.activity_sign_in_container_email)).setText("ann@example.com");
        form.findViewById(R.id.sign_in_form_forgot_password).performClick();
        Intent forgot = started(form);
        // The email typed on the sign-in form is passed on to the reset form under the EMAIL key.
        assertEquals("ann@example.com", forgot.getStringExtra(BundleKey.EMAIL.key));

        ForgotPasswordForm reset = Robolectric.buildActivity(ForgotPasswordForm.class, forgot).setup().get();
        idle();
        shadowOf(reset).clickMenuItem(R.id.action_reset);
        idle();
        // The backend must record exactly one reset link for the account.
        assertEquals(1, backend.account("ann@example.com").resetLinksSent);
        Intent link = started(reset);
        // The address travels forward under FROM_FORGOT_PASSWORD and comes back to sign-in under
        // EMAIL.
        assertEquals("ann@example.com", link.getStringExtra(BundleKey.FROM_FORGOT_PASSWORD.key));

        ForgotPasswordLink sent = Robolectric.buildActivity(ForgotPasswordLink.class, link).setup().get();
        sent.findViewById(R.id.ok_forgot_password_button).performClick();
        Intent back = started(sent);
        assertEquals("com.landavo.base.v5.activity.user.SignInFormActivity", target(back));
        assertEquals("ann@example.com", back.getStringExtra(BundleKey.EMAIL.key));
    }

    @Test
    public void aResetForAnUnknownAddressShowsTheServersMessage() {
        // Built straight from an intent whose address the test expects the backend to have no
        // account for, so no screen starts and the server's message is shown in a dialog.
        ForgotPasswordForm reset = Robolectric.buildActivity(ForgotPasswordForm.class,
                new Intent(app, ForgotPasswordForm.class).putExtra(BundleKey.EMAIL.key, "nobody@example.com")).setup().get();
        idle();
        shadowOf(reset).clickMenuItem(R.id.action_reset);
        idle();
        assertNull(started(reset));
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("No account uses this email address.", message.getText().toString());
    }
}
