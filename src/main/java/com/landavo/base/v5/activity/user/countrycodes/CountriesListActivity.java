/*
 * Shows a searchable, fast-scrolling list of country codes fetched in the background, and returns
 * the chosen entry as the activity result. The fetch needs a connection and races a timeout posted
 * on stopHandler. handleCallback cancels the timeout, turns each CountryCode into a string, and
 * only then binds the list view and builds the adapter. Query text changes filter the full list,
 * stringList, into the adapter's shown rows, and a tap finishes with that entry. onPause cancels
 * the timeout and a running fetch, onResume restarts a cancelled one while no adapter exists, and
 * failures offer a retry of the whole fetch.
 */
package com.landavo.base.v5.activity.user.countrycodes;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.landavo.api.ro.CountryCode;
import com.landavo.base.v5.R;
import com.landavo.base.v5.activity.core.CabsAppCompatActivity;
import com.landavo.base.v5.asyctask.AsyncTaskCallback;
import com.landavo.base.v5.asyctask.GetCountryCodesTask;
import com.landavo.base.v5.global.AsyncTaskType;
import com.landavo.base.v5.global.BundleKey;
import com.landavo.base.v5.global.Params;
import com.landavo.base.v5.global.Utilities;
import com.landavo.base.v5.lib.PopupDialogManager;
import com.landavo.base.v5.view.recyclerview.RecyclerViewFastScroller;

import java.util.ArrayList;
import java.util.Arrays;

public class CountriesListActivity extends CabsAppCompatActivity implements SearchView.OnQueryTextListener, AsyncTaskCallback {
    private MenuItem searchMenuItem;
    /**
     * Created with the activity on the main thread; it only posts and removes mStopTaskRunnable.
     */
    private Handler stopHandler = new Handler();
    private GetCountryCodesTask getCountryCodesTask;

    private PopupDialogManager popupDialogManager = new PopupDialogManager(this);
    /**
     * Holds the latest error text from the task. setErrorMsg replaces it, so the retry dialog
     * shows only the most recent error.
     */
    private StringBuilder errors = new StringBuilder();
    private ArrayList<CountryCode> countryCodeArrayList = new ArrayList<>();
    private RecyclerView mRecyclerView;
    private CountryRVAdapter mAdapter;
    private CountryRVInterface countryRVInterface;
    /**
     * The full, unfiltered entry list. filter reads it and returnCountry indexes into it, and the
     * adapter holds this same list object as its mDataset.
     */
    ArrayList<Object> stringList;
    String[] resourceList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        shouldStatusBarRemoved = false;//To show color in status bar
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up_form);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.activity_countries_list_toolbar_heading);
        getCountryList();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A fetch that onPause cancelled before the list arrived starts again.
        if (mAdapter == null && getCountryCodesTask != null && getCountryCodesTask.isCancelled()) {
            // This also covers a fetch that the timeout cancelled, since both cases leave
            // isCancelled true with no adapter built.
            getCountryList();
        }
    }

    private void getCountryList() {
        getCountryCodesTask();
    }


    /**
     * Runs only after a successful fetch, once mRecyclerView and resourceList are set. Selecting a
     * row calls returnCountry with that row's index in stringList.
     */
    private void initCountryRV() {
        mRecyclerView.setHasFixedSize(true);
        stringList = new ArrayList<>(Arrays.asList(resourceList));
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(layoutManager);
        countryRVInterface = new CountryRVInterface() {
            @Override
            public void setSelectedObject(Object obj) {

            }

            @Override
            public void setSelectedPosition(int position) {
                returnCountry(position);
            }

            @Override
            public void showOptionMenu(View v, int position) {

            }
        };

        // The adapter is created before the layout manager below is installed, so mAdapter is
        // already set when onLayoutChildren reads it.
        mAdapter = new CountryRVAdapter(stringList, countryRVInterface, this);
        mRecyclerView.setAdapter(mAdapter);
        final RecyclerViewFastScroller fastScroller = findViewById(R.id.fastscroller);
        // This layout manager replaces the one set above. On each layout it shows the fast
        // scroller only when the list is at its top and does not fit on screen.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false) {
            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                super.onLayoutChildren(recycler, state);
                int firstVisibleItemPosition = findFirstVisibleItemPosition();
                // When scrolled away from the top, the scroller keeps its current visibility.
                // Position -1 means no rows are laid out, as when a filter matches nothing, and
                // that case hides it.
                if (firstVisibleItemPosition != 0) {
                    if (firstVisibleItemPosition == -1)
                        fastScroller.setVisibility(View.GONE);
                    return;
                }
                int lastVisibleItemPosition = findLastVisibleItemPosition();
                // For example, rows 0 to 6 visible give itemsShown 7. With 10 items, 10 > 7 shows
                // the scroller; with 7 items it stays hidden.
                int itemsShown = lastVisibleItemPosition - firstVisibleItemPosition + 1;
                if (mAdapter.getItemCount() > itemsShown) {
                    fastScroller.setVisibility(View.VISIBLE);
                } else {
                    fastScroller.setVisibility(View.GONE);
                }
            }
        });
        fastScroller.setRecyclerView(mRecyclerView);
        fastScroller.setViewsToUse(R.layout.item_fast_scroller, R.id.fastscroller_bubble, R.id.fastscroller_handle);

    }

    /**
     * position must index stringList, the full list, not the filtered rows; the adapter maps a
     * tapped row back to that index before calling here.
     */
    private void returnCountry(int position) {
        Intent result = new Intent();
        result.putExtra(BundleKey.COUNTRY_CODE.key,stringList.get(position).toString());

        setResult(Activity.RESULT_OK, result);
        hideSoftKeyboard();
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {

        // Filtering starts from the full list each time, so deleting query characters brings
        // entries back.
        ArrayList<Object> filteredModelList = filter(stringList, newText);

        mAdapter.animateTo(filteredModelList);
        mRecyclerView.scrollToPosition(0);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void stopTasks() {
        // Only a task in RUNNING state is cancelled; a pending or finished task is left as it is.
        if (getCountryCodesTask != null && getCountryCodesTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            getCountryCodesTask.cancel(true);
        }
    }

    /**
     * Fetches the list of country codes
     */
    private void getCountryCodesTask() {
        if (isInternetConnected()) {
            getCountryCodesTask = new GetCountryCodesTask(this, this);
            getCountryCodesTask.execute();
            // The timeout starts with the task. If no callback removes it within TIMEOUT_SHORT,
            // mStopTaskRunnable cancels the fetch.
            stopHandler.postDelayed(mStopTaskRunnable, Params.TIMEOUT_SHORT);
        } else {
            popupDialogManager.showErrorMessage(getString(R.string.info_title_error), getString(R.string.error_internet_error), null);
        }
    }

    @Override
    public void handleCallback(Object object, AsyncTaskType type, boolean hasError) {
        // Removing the timeout first keeps it from cancelling or reporting on a fetch that has
        // already answered.
        stopHandler.removeCallbacks(mStopTaskRunnable);
        popupDialogManager.hideWaitMessage();
        if (type.equals(AsyncTaskType.GET_COUNTRY_CODES)) {
            popupDialogManager.hideWaitMessage();
            if (!hasError) {
                // On success, object must be an ArrayList of CountryCode. The raw cast checks only
                // the list type, so a wrong element type fails inside the loop.
                countryCodeArrayList = (ArrayList) object;
                ArrayList<String> resourceList = new ArrayList();
                for (int i = 0; i < countryCodeArrayList.size(); i++) {
                    resourceList.add(countryCodeArrayList.get(i).toCountryCodePair());
                }
                this.resourceList = new String[resourceList.size()];
                this.resourceList = resourceList.toArray(this.resourceList);
                // Views are bound only on success; an error is shown with a retry.
                mRecyclerView = findViewById(R.id.act_countrylist_country_recycler_view);
                initCountryRV();
            } else {
                // The message is whatever setErrorMsg stored last. Try again reruns the whole
                // fetch, including the connectivity check.
                popupDialogManager.showChoiceMessage(getString(R.string.info_title_error), errors.toString(), getString(R.string.btn_try_again), getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getCountryList();
                    }
                }, null);
            }
        }
    }

    @Override
    public void setErrorMsg(String error) {
        // The buffer is reset first so each message replaces the previous one instead of piling
        // up.
        errors.setLength(0);
        errors.append(error);
    }

    /**
     * Cancels the country code task if it is still running and offers a retry
     */
    private Runnable mStopTaskRunnable = new Runnable() {
        @Override
        public void run() {
            // The wait message is hidden in every case; the retry dialog appears only if the task
            // was still running.
            popupDialogManager.hideWaitMessage();
            if (getCountryCodesTask != null && getCountryCodesTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                getCountryCodesTask.cancel(true);
                popupDialogManager.showChoiceMessage(getString(R.string.info_title_error), getString(R.string.error_connection_error), getString(R.string.btn_try_again), getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getCountryList();
                    }
                },null);
            }
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the timeout and the task so that neither runs while the activity is paused;
        // onResume starts a cancelled fetch again.
        if (stopHandler != null) {
            stopHandler.removeCallbacks(mStopTaskRunnable);
        }
        stopTasks();

        popupDialogManager.hideWaitMessage();
    }

    /**
     * Keeps entries whose second comma-separated part, mapped through getCountryName and
     * lowercased, starts with the query. An empty query keeps everything, and null models give an
     * empty list.
     */
    private ArrayList<Object> filter(ArrayList<Object> models, String query) {
        // Lowercased once so that matching ignores case on both sides.
        query = query.toLowerCase();

        if(models != null) {
            final ArrayList<Object> filteredModelList = new ArrayList<>();
            for (Object model : models) {
                // Each entry must contain a comma, or split(",")[1] throws. The mapped name is
                // trimmed before the prefix test.
                final String text = Utilities.getCountryName(model.toString().split(",")[1]).trim().toLowerCase();
                if (text.startsWith(query.toLowerCase())) {
                    filteredModelList.add(model);
                }
            }
            return filteredModelList;
        } else
            return new ArrayList<Object>();
    }
}
