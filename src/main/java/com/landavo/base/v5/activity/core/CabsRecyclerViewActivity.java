package com.landavo.base.v5.activity.core;

import android.annotation.SuppressLint;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.landavo.base.v5.R;
import com.landavo.base.v5.base.CabsBaseActivity;

/**
 * A screen built around one list (R.id.recycler_view_list in its layout) that is reloaded from the
 * server and whose rows can be removed.
 */
@SuppressLint("Registered")
public abstract class CabsRecyclerViewActivity extends CabsBaseActivity {

    protected SwipeRefreshLayout mSwipeRefreshWidget;
    protected RecyclerView rv;

    /**
     * Must run after setContentView.
     */
    protected void initializeControls() {
        rv = findViewById(R.id.recycler_view_list);
        rv.setLayoutManager(new LinearLayoutManager(this));
    }

    protected abstract void removeRVItem(int[] selectedPositions);

    protected abstract void doSync();
}
