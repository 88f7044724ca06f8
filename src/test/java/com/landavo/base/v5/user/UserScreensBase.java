package com.landavo.base.v5.user;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.landavo.api.client.BccApiClient;
import com.landavo.api.ro.BccUserV2;
import com.landavo.backend.BackendStandIn;
import com.landavo.base.v5.ButterKnifeClicks;
import com.landavo.base.v5.global.SignInMethod;
import com.landavo.base.v5.lib.SharedPreferencesHelper;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayDeque;
import java.util.Queue;

/**
 * The backend stand-in with one account, Ann, whose phone is verified. The screens' tasks run one
 * after another, as AsyncTask's serial executor runs them, each result reaching the main looper
 * before the next task starts.
 */
public abstract class UserScreensBase {

    private static final Queue<Runnable> tasks = new ArrayDeque<>();

    BackendStandIn backend;
    BackendStandIn.Account account;
    Application app;
    SharedPreferencesHelper prefs;

    @Before
    public void startBackend() throws Exception {
        ButterKnifeClicks.enable();
        backend = new BackendStandIn();
        backend.start(0);
        BccApiClient.BccApiServerOption.PRODUCTION1.url = backend.url();
        BccApiClient.BccApiServerOption.MPS_PROD.url = backend.url() + "mps/";
        tasks.clear();
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        app = RuntimeEnvironment.getApplication();
        prefs = new SharedPreferencesHelper(app);
        account = backend.addAccount("ann@example.com", "secret1", "Ann Lee");
        account.phone = "+61412345678";
        account.region = "AU";
        account.phoneVerified = true;
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Stores the user as SignInFormActivity does after a sign-in. */
    void signIn(String email, String password) {
        BccUserV2 user = new BccUserV2();
        user.contactEmail = email;
        user.password = password;
        prefs.setLoggedInUserV2(user);
        prefs.setSignInMethod(SignInMethod.BCC);
        prefs.setSignInSecretToken("");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Runnable task = tasks.poll(); task != null; task = tasks.poll()) {
            task.run();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs only the oldest waiting task and delivers its result. */
    static void runOldestTask() {
        tasks.poll().run();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A server that answers every call with 503; the app's calls go to it until it stops. */
    public static HttpServer serverDown() throws IOException {
        HttpServer down = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        down.createContext("/", exchange -> {
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        down.start();
        BccApiClient.BccApiServerOption.PRODUCTION1.url = "http://127.0.0.1:" + down.getAddress().getPort() + "/";
        return down;
    }

    static Intent started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    static String target(Intent intent) {
        return intent == null ? null : intent.getComponent().getClassName();
    }
}
