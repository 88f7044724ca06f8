/*
 * Shows a screen where the user picks a preferred driver and returns that choice to the activity
 * that started it. The first list holds drivers copied from
 * `CenteredHomeScreen.driverDetails_list` whose fleet id equals `CenteredHomeScreen.fleetID`. The
 * second list holds one fixed entry. Tapping a driver row stores that row's index in the static
 * `CenteredHomeScreen.default_driver` and returns the index as a string under
 * `BundleKey.SELECT_DRIVER` with `RESULT_OK`. Tapping the fixed entry stores and returns -1. Both
 * lists share state with the home screen through `CenteredHomeScreen`'s static fields, and
 * `onCreate` rebuilds `localDrivers` on every launch.
 */
package com.landavo.base.v5.chastel.selectDrivers;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.landavo.api.newmodels.passenger.DriverDetails;
import com.landavo.base.v5.R;
import com.landavo.base.v5.activity.booking.homescreen.CenteredHomeScreen;
import com.landavo.base.v5.activity.core.CabsAppCompatActivity;
import com.landavo.base.v5.activity.core.CabsApplication;
import com.landavo.base.v5.chastel.utility.Driver;
import com.landavo.base.v5.global.BundleKey;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class SelectDriver extends CabsAppCompatActivity {
    Bitmap backgroundBitmap;
    private RecyclerView recyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView recyclerView2;
    private RecyclerView.Adapter mAdapter2;
    private RecyclerView.LayoutManager layoutManager2;

    Button ok;

    String resetEmail = "";
    /**
     * Gets its single entry in `onCreate`. `MyAdapter2` copies this list when it is built, so
     * entries added afterwards never reach the second list.
     */
    List<Driver> list2 = new ArrayList<Driver>();

    LinearLayout mainroot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_drivers);

        Toolbar toolbar = findViewById(R.id.toolbar_select_drivers);
        setSupportActionBar(toolbar);

        // `getSupportActionBar()` returns the toolbar only after `setSupportActionBar` on the line
        // above, so these two steps must stay in this order.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Select Preferred Driver");
        toolbar.setVerticalFadingEdgeEnabled(true);
        // Back navigation logs an analytics event and then finishes without calling `setResult`.
        // The caller therefore receives `RESULT_CANCELED`, the Activity default, and
        // `default_driver` keeps its previous value.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                Bundle params = new Bundle();
                params.putString("eventCategory","Button");
                params.putString("eventAction","Touch");
                params.putString("eventLabel","Back");
                CabsApplication.getFirebaseAnalytics().logEvent("view_item", params);
                finish();
            }
        });

        // Single "any driver" entry shown in the second list
        list2.add(new Driver("casey", "",  R.drawable.driver_max));
        recyclerView = findViewById(R.id.my_recycler_view);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // `localDrivers` is static and survives from one launch to the next. Without this clear,
        // each reopening would append the same fleet drivers again.
        if (CenteredHomeScreen.localDrivers.size() > 0)
        CenteredHomeScreen.localDrivers.clear();

        // Keep only the drivers that belong to the current fleet
        for (int y = 0; y < CenteredHomeScreen.driverDetails_list.size(); y++){
            // Nothing is kept while `driverFeatureIsAvailable` is false. `Integer.parseInt` throws
            // `NumberFormatException` on a null or non-numeric fleet id. Example: with `fleetID` 7
            // and entries whose fleet ids are "7", "3" and "7", the first and third are kept in
            // their original order.
            if(CenteredHomeScreen.driverFeatureIsAvailable && CenteredHomeScreen.fleetID == Integer.parseInt(CenteredHomeScreen.driverDetails_list.get(y).getMaster_fleet_id()))
                CenteredHomeScreen.localDrivers.add(CenteredHomeScreen.driverDetails_list.get(y));
        }
        // The height is set in pixels, 240 for each driver, rather than measured. Three drivers
        // give 720 px, and an empty list gives height 0.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, (CenteredHomeScreen.localDrivers.size() * 240));
        recyclerView.setLayoutParams(params);
        // The adapter counts items from its own copy, but `onBindViewHolder` reads
        // `CenteredHomeScreen.localDrivers` by position. The static list must not shrink while
        // this list is displayed.
        mAdapter = new MyAdapter(CenteredHomeScreen.localDrivers);
        recyclerView.setAdapter(mAdapter);


        // The second list is built independently of the fleet filter, so it always shows its fixed
        // entry, even when the first list is empty.
        recyclerView2 = findViewById(R.id.my_recycler_view11x);
        recyclerView2.setHasFixedSize(true);
        layoutManager2 = new LinearLayoutManager(this);
        recyclerView2.setLayoutManager(layoutManager2);
        mAdapter2 = new MyAdapter2(list2);
        recyclerView2.setAdapter(mAdapter2);
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Row view for the first list; it inflates `one_driver` into itself. The stored driver is only
     * kept here and is not read by any shown code.
     */
    public class CustomView extends RelativeLayout{

        private DriverDetails driver;

        public CustomView(final Context context) {
            this(context, null);
        }

        public CustomView(final Context context, final AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public CustomView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
            this(context, attrs, defStyleAttr, 0);
        }

        /**
         * The four-argument `RelativeLayout` constructor exists from API 21, and every shorter
         * constructor delegates to it.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public CustomView(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRest) {
            super(context, attrs, defStyleAttr, defStyleRest);
            // Passing `this` as the root attaches the inflated children under this view, so
            // `ViewHolder` can find their ids inside it.
            inflate(getContext(),R.layout.one_driver,this);
        }

        public void setDriver(final DriverDetails driver){
            this.driver = driver;
        }
    }



    /**
     * Row view for the second list; it inflates `any_drivers` into itself and chains its
     * constructors the same way as `CustomView`.
     */
    public class CustomView2 extends RelativeLayout{
        private ImageView profilePicture;
        private Driver driver;

        public CustomView2(final Context context) {
            this(context, null);
        }

        public CustomView2(final Context context, final AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public CustomView2(final Context context, final AttributeSet attrs, final int defStyleAttr) {
            this(context, attrs, defStyleAttr, 0);
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public CustomView2(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRest) {
            super(context, attrs, defStyleAttr, defStyleRest);
            inflate(getContext(),R.layout.any_drivers,this);
        }

        public void setDriver(final Driver driver){
            this.driver = driver;
        }

    }


    public class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {

        private List<DriverDetails> driverData;

        public MyAdapter(final List<DriverDetails> driverList) {

            driverData = new ArrayList<>(driverList);

        }

        @Override
        public int getItemCount() {
            return driverData.size();
        }

        @Override
        public MyAdapter.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            // Each row is a fresh `CustomView` that fills the width and wraps its height. Because
            // every row is created this way, the cast in `ViewHolder` always succeeds.
            final CustomView customView = new CustomView(parent.getContext());

            customView.setLayoutParams(new ViewGroup.LayoutParams
                    (ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));

            return new MyAdapter.ViewHolder(customView);

        }

        @Override
        public void onBindViewHolder(final ViewHolder viewHolder, final int position) {
            viewHolder.getCustomView().setDriver(CenteredHomeScreen.localDrivers.get(position));
            // Picasso shows the empty-profile drawable while the image loads and again if loading
            // fails.
            Picasso.with(getApplicationContext()).load(CenteredHomeScreen.localDrivers.get(position).getDriver_profile_image_url())
                    .placeholder(R.drawable.menu_ic_profile_empty_state)
                    .error(R.drawable.menu_ic_profile_empty_state)
                    .into(viewHolder.driver_image);
            viewHolder.driver_name.setText(CenteredHomeScreen.localDrivers.get(position).getDriver_name());
            viewHolder.driver_date.setText("");
            viewHolder.driver_date.setText(CenteredHomeScreen.localDrivers.get(position).getHuman_date_last_used());
            // The row's view id is set to its position so the click handler can read the index
            // back. Example: tapping the third row sets `default_driver` to 2 and returns "2".
            viewHolder.mainlayout.setId(position);
            viewHolder.mainlayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CenteredHomeScreen.default_driver = v.getId();
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra(BundleKey.SELECT_DRIVER.key,String.valueOf(position));
                    // The result must be set before `finish()`, or the caller would not receive
                    // it.
                    setResult(Activity.RESULT_OK,returnIntent);
                    finish();
                }
            });

        }

        /**
         * Looks up the row's child views once, so binding does not search the view tree each time
         * a row is shown.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {

            private CustomView customView;
            public ImageView driver_image;
            public TextView driver_name;
            public TextView driver_date;
            public LinearLayout mainlayout;

            public ViewHolder(final View view) {
                super(view);
                customView = (CustomView) view;
                driver_image  = view.findViewById(R.id.driver_image_one);
                mainlayout  = view.findViewById(R.id.driver_linear_send_data_one);
                driver_name   = view.findViewById(R.id.driver_name_one);
                driver_date   = view.findViewById(R.id.driver_date_one);
            }

            public CustomView getCustomView() {
                return customView;
            }
        }
    }


    public class MyAdapter2 extends RecyclerView.Adapter<MyAdapter2.ViewHolder> {

        private List<Driver> driverData;


        public MyAdapter2(final List<Driver> driverList) {

            driverData = new ArrayList<>(driverList);

        }

        @Override
        public int getItemCount() {
            return driverData.size();
        }

        @Override
        public MyAdapter2.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            final CustomView2 customView = new CustomView2(parent.getContext());

            customView.setLayoutParams(new ViewGroup.LayoutParams
                    (ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));

            return new MyAdapter2.ViewHolder(customView);

        }

        @Override
        public void onBindViewHolder(final ViewHolder viewHolder, final int position) {
            // Unlike `MyAdapter`, binding here reads the adapter's own copied list.
            viewHolder.getCustomView2().setDriver(driverData.get(position));
            viewHolder.mainlayout_any.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // -1 cannot clash with a row position, which starts at 0, so the caller can
                    // tell this entry apart from any listed driver.
                    CenteredHomeScreen.default_driver = -1 ;
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra(BundleKey.SELECT_DRIVER.key,String.valueOf(-1));
                    setResult(Activity.RESULT_OK,returnIntent);
                    finish();
                }
            });

        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            private CustomView2 customView;
            public ImageView driver_image_any;
            public TextView driver_name_any;
            public LinearLayout mainlayout_any;

            public ViewHolder(final View view) {
                super(view);
                // The cast always succeeds because `onCreateViewHolder` only ever passes a
                // `CustomView2`.
                customView = (CustomView2) view;
                driver_image_any  = view.findViewById(R.id.driver_image_one_any);
                mainlayout_any  = view.findViewById(R.id.main_layout_2_any);
                driver_name_any   = view.findViewById(R.id.driver_name_one_any);
            }

            public CustomView2 getCustomView2() {
                return customView;
            }
        }
    }



}
