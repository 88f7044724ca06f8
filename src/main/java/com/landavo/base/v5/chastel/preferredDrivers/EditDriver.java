/*
 * Lists the preferred drivers kept in the static CenteredHomeScreen.driverDetails_list and lets
 * the user remove one. That list is the only state this screen shares with the home screen. The
 * adapter reads it directly, both for its row count and for each row it binds. A tap on a row's
 * remove view goes through EditDriverViewInterface.showOptionMenu to showMenu, which records the
 * row position and opens a popup. Picking remove there calls removeRVItem, which asks for
 * confirmation; on yes, updatelist deletes the entry from the shared list and refreshes the
 * adapter.
 */
package com.landavo.base.v5.chastel.preferredDrivers;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.landavo.api.global.LibUtilities;
import com.landavo.api.newmodels.passenger.DriverDetails;
import com.landavo.base.v5.R;
import com.landavo.base.v5.activity.booking.homescreen.CenteredHomeScreen;
import com.landavo.base.v5.activity.core.CabsAppCompatActivity;
import com.landavo.base.v5.activity.core.CabsApplication;
import com.landavo.base.v5.chastel.utility.Driver;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * The activity itself listens to the popup built in showMenu, so onMenuItemClick below handles
 * only card_menu items; the popup from openEditMenu has its own listener.
 */
public class EditDriver extends CabsAppCompatActivity implements PopupMenu.OnMenuItemClickListener {

    private RecyclerView recyclerView;
    LinearLayout mainroot;
    /**
     * Stays -1 until the first showMenu call.
     */
    int removedDriverIdx = -1;
     Button ok;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager layoutManager;
    private EditDriverViewInterface editDriverViewInterface;
    Bitmap backgroundBitmap;
    String resetEmail = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_drivers);

        Toolbar toolbar = findViewById(R.id.toolbar_edit_drivers);
        setSupportActionBar(toolbar);
        // The action bar exists at this point because the toolbar was installed on the previous
        // line.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Preferred Drivers");
        toolbar.setVerticalFadingEdgeEnabled(true);

        // The back arrow logs a view_item analytics event labelled Back, then closes the screen.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle params = new Bundle();
                params.putString("eventCategory", "Button");
                params.putString("eventAction", "Touch");
                params.putString("eventLabel", "Back");

                CabsApplication.getFirebaseAnalytics().logEvent("view_item", params);

                finish();
            }
        });

        recyclerView = findViewById(R.id.my_recycler_view);
        // the list gets a fixed height of 240px per driver
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                240 * CenteredHomeScreen.driverDetails_list.size());
        // With three drivers the height is 3 × 240 = 720 px; it is computed once here from the
        // list size at creation time.
        recyclerView.setLayoutParams(params);
        // Declares that adapter changes do not resize the RecyclerView, which matches the fixed
        // height set above.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        editDriverViewInterface = new EditDriverViewInterface() {
            @Override
            public void setSelectedPosition(int position) {

            }

            @Override
            public void setSelectedObject(Object object) {

            }

            @Override
            public void openEditMenu(int position, final View view) {

                // The popup is styled by wrapping the application context in MyPopupMenu and is
                // anchored to the tapped view.
                final PopupMenu popup = new PopupMenu(new ContextThemeWrapper(getApplicationContext(), R.style.MyPopupMenu),  view);
                final MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.card_list_context_menu, popup.getMenu());

                //popup menu item click listener
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Both branches return true, so every item click is reported as consumed;
                        // the delete item first shows a yes/no confirmation.
                        switch (item.getItemId()) {
                            case R.id.delete_card_item:

                                popupDialogManager.showChoiceMessage(DIALOG_TITLE_CONFIRMATION, getString(R.string.info_confirmation_delete_card),
                                        getString(R.string.btn_yes),
                                        getString(R.string.btn_no), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        }, null);

                                return true;

                            default:
                                return true;
                        }
                    }
                });

                popup.show();
            }

            @Override
            public void showOptionMenu(View v, int i) {
                // Goes through the activity so that the position is parked in removedDriverIdx
                // before the menu appears.
                showMenu(v, i);
            }
        };
        // MyAdapter reads CenteredHomeScreen.driverDetails_list itself for counts and binding, so
        // reassigning that static field changes what this list shows.
        mAdapter = new MyAdapter(CenteredHomeScreen.driverDetails_list, editDriverViewInterface);
        recyclerView.setAdapter(mAdapter);
    }


    /**
     * The position is parked in removedDriverIdx because onMenuItemClick receives only the
     * MenuItem. A second showMenu before a choice is made overwrites it.
     */
    public void showMenu(final View v, final int position) {

        removedDriverIdx = position;
        PopupMenu popupMenu = new PopupMenu(this, v);
        popupMenu.setOnMenuItemClickListener(this);
        popupMenu.getMenuInflater().inflate(R.menu.card_menu, popupMenu.getMenu());
        popupMenu.show();

    }

    /**
     * Only indices[0] is read. Copying it into a final local means the yes handler removes the
     * position chosen when the dialog opened, even if removedDriverIdx changes while the dialog is
     * up.
     */
    protected void removeRVItem(final int[] indices) {
        final int selectedPosition = indices[0];

        popupDialogManager.showChoiceMessage(DIALOG_TITLE_CONFIRMATION, getString(R.string.info_confirmation_delete_card), getString(R.string.btn_yes), getString(R.string.btn_no), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {



                updatelist(selectedPosition);

            }
        }, null);
    }
	/**
	 * Removes by index from the shared static list, so position must lie in 0..size-1. Removing
	 * index 1 of three drivers moves the old index 2 to 1. notifyDataSetChanged then rebinds every
	 * row, so each click listener captures its new position.
	 */
	public void updatelist(final int position){

		CenteredHomeScreen.driverDetails_list.remove(position);
		mAdapter.notifyDataSetChanged();

	}


    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Any item other than card_remove returns false, so the popup reports it as not handled.
        final int selectedId = item.getItemId();
        boolean handled = true;
        switch (selectedId) {
            case R.id.card_remove:
                removeRVItem(new int[] { removedDriverIdx });
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Row view that inflates edit_driver into itself, so the ViewHolder finds the row's children
     * inside it. All constructors chain to the four-argument one, and that RelativeLayout
     * constructor exists from API 21.
     */
    public class CustomView extends RelativeLayout {
        private Driver driver;

        public CustomView(Context context) {
            this(context, null);
        }

        public CustomView(Context context, final AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public CustomView(Context context, final AttributeSet attrs, final int defStyle) {
            this(context, attrs, defStyle, 0);
        }

        public CustomView(Context context, final AttributeSet attrs, final int defStyle, final int defStyleRes) {
            super(context, attrs, defStyle, defStyleRes);

            inflate(getContext(), R.layout.edit_driver, this);
        }

        public void setDriver(Driver driver) {
            this.driver = driver;
        }
    }

    /**
     * Binds each row straight from CenteredHomeScreen.driverDetails_list. getItemCount reads the
     * same list, so row count and bound data stay in step only while changes to that list are
     * followed by a notify call on the main thread.
     */
    public class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {
        public EditDriverViewInterface editDriverViewInterface;

        public MyAdapter(List<DriverDetails> driver_data, EditDriverViewInterface editDriverViewInterface) {
            this.editDriverViewInterface = editDriverViewInterface;
        }

        @Override
        public int getItemCount() {
            return CenteredHomeScreen.driverDetails_list.size();
        }

       @Override
       public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

           // Each holder gets a new CustomView that spans the parent's width and wraps its own
           // content height.
           CustomView customView = new CustomView(parent.getContext());
           customView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

           return new ViewHolder(customView);
       }


        public class ViewHolder extends RecyclerView.ViewHolder {
            private CustomView customView;
            public ImageView driver_image;
            public TextView driver_name;
            public TextView driver_date;
            public TextView activity_edit_driver_remove_item;
            public ViewHolder(View v) {
                super(v);
                // The cast holds because onCreateViewHolder always passes a CustomView.
                customView = (CustomView) v;
                driver_image =  v.findViewById(R.id.driver_image_one);
                driver_name = v.findViewById(R.id.driver_name_one);
                driver_date = v.findViewById(R.id.driver_date_one);
                activity_edit_driver_remove_item = v.findViewById(R.id.activity_edit_driver_remove_item);
            }

           public CustomView getCustomView() {
                return customView;
            }
        }


        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);

        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {


            // Both cache policies are NO_CACHE, so every bind fetches the profile image again over
            // the network and skips Picasso's memory cache. The empty-profile drawable shows while
            // the image loads and when it fails.
            Picasso.with(getApplicationContext())
                    .load(CenteredHomeScreen.driverDetails_list.get(position).getDriver_profile_image_url())
                    .placeholder(R.drawable.menu_ic_profile_empty_state)
                    .error(R.drawable.menu_ic_profile_empty_state)
                    .networkPolicy(NetworkPolicy.NO_CACHE)
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .into(holder.driver_image);
            holder.driver_name.setText(CenteredHomeScreen.driverDetails_list.get(position).getDriver_name());
           // The row date is the driver entry's creation timestamp, formatted by
           // LibUtilities.toDisplayDateString.
           holder.driver_date.setText(LibUtilities.toDisplayDateString(CenteredHomeScreen.driverDetails_list.get(position).getCreated_timestamp_utc()));

          // The listener captures the position at bind time. It shows that position in a toast,
          // then opens the option menu for that row.
          holder.activity_edit_driver_remove_item.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {


                   Toast.makeText(v.getContext(), "" + position, Toast.LENGTH_SHORT).show();
                   editDriverViewInterface.showOptionMenu(v, position);
               }
           });
        }
    }
}
