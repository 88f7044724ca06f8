package com.landavo.base.v5.activity.booking.homescreen;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;

import com.landavo.base.v5.R;
import com.landavo.base.v5.activity.core.BaseDrawerAppCompatActivity;

/**
 * Home screen base with the side menu. Once the subclass has set its content view and finished
 * its onCreate, the toolbar is taken from the layout and opens the side menu, the screen is built
 * and the one-tap booking panel is shown.
 */
public abstract class HomeScreenWithDrawer extends BaseDrawerAppCompatActivity {

    protected MapTouchListener mapTouchListener;
    protected boolean viewReady;
    private final Handler delayHandler = new Handler();

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        toolbar = findViewById(R.id.toolbar);
        enableSideMenu(true);
        viewReady = true;
        initializeCompleteHomeScreen();
        showOneTapPanel();
    }

    protected void performSelectorAfter(Runnable runnable, int delayMs) {
        delayHandler.postDelayed(runnable, delayMs);
    }

    protected abstract void initializeCompleteHomeScreen();

    protected abstract void showOneTapPanel();
}
