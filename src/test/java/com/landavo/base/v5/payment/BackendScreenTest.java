/*
 * Base class for the payment screen tests. Before each test it starts BackendStandIn, points both
 * BccApiClient server options at it, creates Ann's account and stores her in preferences as signed
 * in, so the screens call this backend with her email and password. Subclasses share the backend,
 * ann and prefs fields and the helpers until, shownAlert, alertText and row. After each test,
 * queued background work is drained before the backend stops.
 */
package com.landavo.base.v5.payment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.landavo.api.client.BccApiClient;
import com.landavo.base.v5.global.SignInMethod;
import com.landavo.api.ro.BccUserV2;
import com.landavo.backend.BackendStandIn;
import com.landavo.base.v5.BackgroundTasks;
import com.landavo.base.v5.ButterKnifeClicks;
import com.landavo.base.v5.lib.SharedPreferencesHelper;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

/**
 * Screens of the payment area against the backend stand-in, with Ann signed in as the sign-in
 * form leaves her.
 */
abstract class BackendScreenTest {

    /**
     * All three are fresh for each test. Tests change ann's fields, such as cards or password, to
     * set what the server holds.
     */
    BackendStandIn backend;
    BackendStandIn.Account ann;
    SharedPreferencesHelper prefs;

    @Before
    public void startBackend() throws Exception {
        ButterKnifeClicks.enable();
        backend = new BackendStandIn();
        backend.start(0);
        // Both server options point at the one backend, the second under "mps/", so the screens'
        // calls through either option reach it.
        BccApiClient.BccApiServerOption.PRODUCTION1.url = backend.url();
        BccApiClient.BccApiServerOption.MPS_PROD.url = backend.url() + "mps/";
        ann = backend.addAccount("ann@example.com", "secret1", "Ann Lee");
        // The stored user carries the account's email and password as created. Changing
        // ann.password later makes the two differ, which is how AddCardTest gets a refusal.
        BccUserV2 user = new BccUserV2();
        user.contactEmail = ann.email;
        user.password = ann.password;
        prefs = new SharedPreferencesHelper(RuntimeEnvironment.getApplication());
        prefs.setLoggedInUserV2(user);
        prefs.setSignInMethod(SignInMethod.BCC);
        prefs.setSignInSecretToken("");
    }

    /** Also runs what clicks left queued: ButterKnife takes clicks again only once it has run. */
    @After
    public void stopBackend() throws InterruptedException {
        BackgroundTasks.drain();
        backend.stop();
    }

    /** Runs the main looper until the condition holds; background calls answer within seconds. */
    static void until(BooleanSupplier condition) {
        // A 10-second deadline. The main looper is idled on every pass because background answers
        // are posted to it; passes are 5 ms apart, and running out fails the test with "timed
        // out".
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure instead of being ignored.
                throw new AssertionError(e);
            }
        }
    }

    static AlertDialog shownAlert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns only a showing AlertDialog, otherwise null. That lets until(() -> shownAlert()
        // != null) wait for an alert to appear.
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    static String alertText(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static View row(RecyclerView list, int position) {
        // A fixed 1080 by 5000 layout makes the RecyclerView bind holders. A position that does
        // not fit within that height has no holder, so reading its itemView fails.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 5000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
