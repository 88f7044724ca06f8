/*
 * Delivers push messages and SMS broadcasts to the app as the device would, after starting Splash
 * from the launcher intent before each test. Services are found by resolving the intent against
 * the manifest, then run through Robolectric. SMS texts are packed into a 3GPP SMS-DELIVER PDU and
 * broadcast. The tests check three things: the stored push token reaches the backend; a push
 * becomes a notification whose tap opens Splash; and only an SMS holding the code fills the
 * verification boxes.
 */
package com.landavo.base.v5.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.landavo.base.v5.R;
import com.landavo.base.v5.activity.user.Splash;
import com.landavo.base.v5.activity.user.VerifyMobileNoActivity;
import com.landavo.base.v5.activity.user.model.RegistrationInputsModel;
import com.landavo.base.v5.global.BundleKey;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

/**
 * Push messages and the verification SMS, delivered to the app as the device delivers them, after
 * the app has started as a new user starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class PushAndSmsTest extends UserScreensBase {

    @Before
    public void startAsANewUser() {
        // The launch intent comes from the package manager, so Splash starts as the launcher
        // starts it; the first test takes the service this launch started.
        Robolectric.buildActivity(Splash.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
    }

    /** Runs the service that the manifest gives for the intent, with the intent. */
    @SuppressWarnings("unchecked")
    private void runService(Intent intent) throws Exception {
        // The manifest, not the test, picks the class, so the test fails if no service declares a
        // filter matching the intent.
        String name = app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
        // startCommand passes no flags and start id 1; idle follows, so work posted by the service
        // runs before the assertions.
        Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create().startCommand(0, 1);
        idle();
    }

    @Test
    public void theStoredPushTokenReachesTheServerInARequestHeader() throws Exception {
        runService(shadowOf(app).getNextStartedService());
        // The token is checked non-empty first, so an empty token on both sides cannot pass the
        // next assertion.
        assertFalse(prefs.getGcmToken().isEmpty());
        // A singleton set means the backend saw exactly this token and no other id.
        assertEquals(Collections.singleton(prefs.getGcmToken()), backend.pushIds);
    }

    @Test
    public void aPushShowsItsTitleAndTextAndATapOpensSplash() throws Exception {
        // The action and package make resolution pick the app's messaging service; the extras
        // carry type, title, message and sound.
        runService(new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName())
                .putExtra("type", "PUSH_ON_ARRIVED").putExtra("title", "Your cab is here")
                .putExtra("message", "S1 is waiting outside").putExtra("sound", "default"));
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("Your cab is here", shadowOf(shown).getContentTitle());
        assertEquals("S1 is waiting outside", shadowOf(shown).getContentText());
        assertTrue(shadowOf(shown.contentIntent).isImmutable());
        // send() acts as a tap on the notification.
        shown.contentIntent.send();
        assertEquals(Splash.class.getName(), target(shadowOf(app).getNextStartedActivity()));
    }

    /** An SMS-DELIVER PDU (no service centre, 7-bit text) from +61400000000 with the given text. */
    private static byte[] pdu(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{0x00, 0x04, 0x0B, (byte) 0x91, 0x16, 0x04, 0x00, 0x00, 0x00, (byte) 0xF0, 0x00, 0x00}, 0, 12);
        out.write(new byte[]{0x52, 0x10, 0x10, 0x00, 0x00, 0x00, 0x00}, 0, 7);
        // The length counts characters, one septet each, and is written as a single byte.
        out.write(text.length());
        // US_ASCII gives one byte per character; the mask below keeps the low 7 bits of each.
        byte[] septets = text.getBytes(StandardCharsets.US_ASCII);
        int bits = 0;
        int value = 0;
        for (byte septet : septets) {
            // Each septet goes in above the bits still pending, least significant first. For "ab",
            // 0x61 fills bits 0–6, then 0x62 shifted by 7 makes 0x3161 with 14 bits. Byte 0x61 is
            // written, leaving 0x31 with 6 bits for the flush after the loop.
            value |= (septet & 0x7F) << bits;
            bits += 7;
            while (bits >= 8) {
                out.write(value & 0xFF);
                value >>>= 8;
                bits -= 8;
            }
        }
        // Leftover bits fewer than 8 still make one final byte.
        if (bits > 0) {
            out.write(value);
        }
        return out.toByteArray();
    }

    private void receiveSms(String text) {
        // The "format" extra tells the platform's parser which PDU encoding the bytes use.
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu(text)}).putExtra("format", "3gpp"));
        idle();
    }

    @Test
    public void theCodeInAnSmsFillsTheBoxesAndVerifiesTheNumber() {
        RegistrationInputsModel inputs = new RegistrationInputsModel();
        inputs.setTwoLetterRegionName("AU");
        inputs.setPhoneNumber("+61412345678");
        VerifyMobileNoActivity verifying = Robolectric.buildActivity(VerifyMobileNoActivity.class,
                new Intent(app, VerifyMobileNoActivity.class).putExtra(BundleKey.REGISTRATION_INPUTS_MODEL.key, inputs)).setup().get();
        // Resending makes the backend send a code, which it records under the number.
        verifying.findViewById(R.id.activity_verify_no_resend_code_button).performClick();
        idle();
        String code = backend.sentCodes.get("+61412345678");

        // A text without the code must leave the first box empty and open no screen.
        receiveSms("Hi from your cabs, no code here");
        assertEquals("", ((EditText) verifying.findViewById(R.id.enter_car_number_digit_1)).getText().toString());
        assertNull(started(verifying));

        receiveSms("Your verification code is " + code);
        // substring(3) is what remains after three characters, so for a four-character code it is
        // the last one, shown in the fourth box.
        assertEquals(code.substring(3), ((EditText) verifying.findViewById(R.id.enter_car_number_digit_4)).getText().toString());
        assertEquals("com.landavo.base.v5.activity.user.signup.CreateAccount", target(started(verifying)));
        // A second null shows that verification started exactly one screen.
        assertNull(started(verifying));
    }
}
