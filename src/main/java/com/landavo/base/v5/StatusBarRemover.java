/*
 * Puts a screen into fullscreen. remove sets the window flag and the system UI flag once. An
 * instance from create can be registered with setListener, so that each visibility change that
 * clears the fullscreen bit calls remove again. removeListener detaches it.
 */
package com.landavo.base.v5;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

/**
 * Hides the status bar of a screen, and with a listener hides it again whenever it comes back.
 */
public class StatusBarRemover implements View.OnSystemUiVisibilityChangeListener {

    private final Activity activity;

    private StatusBarRemover(Activity activity) {
        this.activity = activity;
    }

    public static void remove(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    public static StatusBarRemover create(Activity activity) {
        return new StatusBarRemover(activity);
    }

    public StatusBarRemover setListener() {
        activity.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(this);
        return this;
    }

    public void removeListener() {
        activity.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(null);
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        // A zero result means the fullscreen bit was cleared, so the status bar is showing again.
        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
            remove(activity);
        }
    }
}
