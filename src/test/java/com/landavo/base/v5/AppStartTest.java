package com.landavo.base.v5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.landavo.api.client.BccApiClient;
import com.landavo.backend.BackendStandIn;
import com.landavo.base.v5.activity.user.Splash;
import com.landavo.base.v5.activity.user.mobile.MobileNumberActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Starts the app as a new user would, with the backend stand-in: the launcher activity of the
 * manifest comes up and offers to register or log in. It also serves as the app's start command
 * (see README): it prints what the first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void aNewUserStartsAtTheLauncherAndCanRegister() throws Exception {
        BackendStandIn backend = new BackendStandIn();
        backend.start(0);
        try {
            BccApiClient.BccApiServerOption.PRODUCTION1.url = backend.url();
            BccApiClient.BccApiServerOption.MPS_PROD.url = backend.url() + "mps/";
            Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            assertEquals(Splash.class.getName(), launcher.getComponent().getClassName());

            Splash splash = Robolectric.buildActivity(Splash.class, launcher).setup().get();
            // The version check runs on a background thread; its result then shows the login panel.
            for (int step = 0; step < 200 && !splash.findViewById(R.id.splash_register_button).isShown(); step++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            StringBuilder screen = new StringBuilder();
            describe(splash.getWindow().getDecorView(), screen);
            System.out.println("The app shows:\n" + screen);
            assertTrue(screen.toString().contains("Register"));

            splash.findViewById(R.id.splash_register_button).performClick();
            assertEquals(MobileNumberActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        } finally {
            backend.stop();
        }
    }

    private static void describe(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  [").append(((TextView) view).getText()).append("]\n");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
