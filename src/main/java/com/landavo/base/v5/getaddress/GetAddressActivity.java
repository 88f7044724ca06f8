/*
 * The chosen ends live in pickupAddress and destinationAddress, and showAddresses copies them into
 * the two text fields. activeType picks the field that the list and searches serve. searchType is
 * normally the same, but becomes HOME or WORK after a home or work row with no saved address;
 * editPickup and editDestination reset both. Rows and typed searches end in chooseAddress or in
 * the presenter's requestGoogleAddress, while results arrive through the View methods the screen
 * overrides.
 */
package com.landavo.base.v5.getaddress;

import android.content.Intent;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnFocusChange;
import butterknife.OnTouch;

import com.google.android.gms.location.places.Places;
import com.landavo.api.newmodels.getaddress.BccAddress;
import com.landavo.base.v5.R;
import com.landavo.base.v5.base.CabsBaseActivity;
import com.landavo.base.v5.global.BundleKey;
import com.landavo.base.v5.global.RequestCodes;
import com.landavo.base.v5.view.clearableedittext.ClearableEditText;

import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Pickup and destination entry. An address comes from a search typed into the active field (sent
 * with the search key) or from a row: current location, airport, home, work or a previous address.
 * Once both ends are known the screen returns them (FROM_PICKUP, DESTINATION_PANEL_DESTINATION_ADDRESS)
 * with RESULT_OK. The home and work rows save the address searched for next as that address point.
 */
public class GetAddressActivity extends CabsBaseActivity implements AddressContract.View, View.OnFocusChangeListener {

    /**
     * PICKUP and DESTINATION are trip ends. HOME and WORK only appear as searchType, and
     * setAddress saves them as address points instead of filling a field.
     */
    public enum AddressType {
        PICKUP,
        DESTINATION,
        HOME,
        WORK
    }

    /**
     * addressPointID of the saved home and work addresses.
     */
    private static final int HOME_POINT_ID = 1;
    /**
     * setAddressPoints treats any addressPointID other than these two as a previous address.
     */
    private static final int WORK_POINT_ID = 2;

    /**
     * These fields stay null until ButterKnife.bind runs in onCreate.
     */
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.pickupEditText)
    ClearableEditText pickupEditText;
    @BindView(R.id.destinationEditText)
    ClearableEditText destinationEditText;
    @BindView(R.id.pickupImageView)
    ImageView pickupImageView;
    @BindView(R.id.destinationImageView)
    ImageView destinationImageView;
    @BindView(R.id.addressLayout)
    ConstraintLayout addressLayout;
    @BindView(R.id.pickupLayout)
    LinearLayout pickupLayout;
    @BindView(R.id.destinationLayout)
    LinearLayout destinationLayout;
    @BindView(R.id.recyclerView)
    RecyclerView recyclerView;
    @BindView(R.id.act_place_search_container)
    LinearLayout placeContainer;
    @BindView(R.id.destinationText)
    TextView destinationText;
    @BindView(R.id.pickupText)
    TextView pickupText;
    @BindView(R.id.addressReverse)
    ImageView addressReverse;

    private AddressPresenterImp presenter;
    private PreviousLocationAdapter adapter;
    /**
     * Null until passed in or chosen; the screen can finish only once both ends are non-null.
     */
    private BccAddress pickupAddress;
    private BccAddress destinationAddress;
    /**
     * The field being filled: PICKUP or DESTINATION.
     */
    private AddressType activeType;
    /**
     * What the next search or row fills: activeType, or HOME or WORK after getGoogleAddress.
     */
    private AddressType searchType;
    /**
     * Built as "lat,lng"; missing extras give "0.0,0.0". The string is passed to every address
     * search.
     */
    private String locationBias;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_address);
        // Must follow setContentView so the views exist, and precede every use of the bound fields
        // below.
        ButterKnife.bind(this);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.act_get_address_title);

        Intent intent = getIntent();
        // Ends passed by the caller prefill the fields; either may be absent.
        pickupAddress = Parcels.unwrap(intent.getParcelableExtra(BundleKey.FROM_PICKUP.key));
        destinationAddress = Parcels.unwrap(intent.getParcelableExtra(BundleKey.DESTINATION_PANEL_DESTINATION_ADDRESS.key));
        locationBias = intent.getDoubleExtra(BundleKey.LATITUDE.key, 0) + "," + intent.getDoubleExtra(BundleKey.LONGITUDE.key, 0);
        showAddresses();
        // search runs on the keyboard's editor action in either field.
        pickupEditText.setOnEditorActionListener(this::search);
        destinationEditText.setOnEditorActionListener(this::search);

        // The adapter is created before editPickup or editDestination below, because both set
        // adapter.isPickup.
        adapter = new PreviousLocationAdapter(this, Places.getPlaceDetectionClient(this), new ArrayList<>(), this::rowClicked);
        adapter.currentLocation = Parcels.unwrap(intent.getParcelableExtra(BundleKey.CURRENT_LOCATION.key));
        // Without a current location the current-location row does nothing when tapped.
        adapter.gpsOn = adapter.currentLocation != null;
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        presenter = new AddressPresenterImp(this);
        // Enum constants keep their identity, so == works here. Any other or missing choice opens
        // the pickup field.
        if (intent.getSerializableExtra(BundleKey.ADDRESS_CHOICE_OPTION.key) == AddressType.DESTINATION) {
            editDestination();
        } else {
            editPickup();
        }
        presenter.getAddressPoints(new ArrayList<>());
    }

    @OnTouch(R.id.pickupEditText)
    boolean onPickupTouched() {
        if (activeType != AddressType.PICKUP) {
            editPickup();
        }
        // Returning false leaves the touch unconsumed, so the field still gets focus and places
        // the cursor.
        return false;
    }

    @OnTouch(R.id.destinationEditText)
    boolean onDestinationTouched() {
        if (activeType != AddressType.DESTINATION) {
            editDestination();
        }
        return false;
    }

    @OnFocusChange(R.id.destinationEditText)
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // The guard matters. getGoogleAddress calls requestFocus on an already active destination
        // field, and without this check editDestination would reset searchType from HOME or WORK
        // back to DESTINATION.
        if (hasFocus && activeType != AddressType.DESTINATION) {
            editDestination();
        }
    }

    @OnClick(R.id.pickupLayout)
    @Override
    public void editPickup() {
        // activeType is set before requestFocus, so any focus callback that fires sees the field
        // as already active and does nothing.
        activeType = searchType = AddressType.PICKUP;
        pickupLayout.setSelected(true);
        destinationLayout.setSelected(false);
        pickupEditText.setHint(R.string.act_get_address_pickup_hint);
        pickupEditText.requestFocus();
        // The adapter shows rows for the active field, so it is redrawn on every switch.
        adapter.isPickup = true;
        adapter.notifyDataSetChanged();
    }

    @OnClick(R.id.destinationLayout)
    @Override
    public void editDestination() {
        activeType = searchType = AddressType.DESTINATION;
        destinationLayout.setSelected(true);
        pickupLayout.setSelected(false);
        destinationEditText.setHint(R.string.act_get_address_destination_hint);
        destinationEditText.requestFocus();
        adapter.isPickup = false;
        adapter.notifyDataSetChanged();
    }

    @OnClick(R.id.addressReverse)
    void reverseAddress() {
        // Only the stored ends and their text are swapped; the active field is unchanged and the
        // screen does not finish here even with both ends set.
        BccAddress pickup = pickupAddress;
        pickupAddress = destinationAddress;
        destinationAddress = pickup;
        showAddresses();
    }

    /**
     * Makes the active field search for the home (ADD_HOME) or work (ADD_WORK) address.
     */
    public void getGoogleAddress(int requestCode) {
        // Any request code other than ADD_HOME is treated as WORK.
        searchType = requestCode == RequestCodes.ADD_HOME.value ? AddressType.HOME : AddressType.WORK;
        ClearableEditText field = activeType == AddressType.PICKUP ? pickupEditText : destinationEditText;
        // Only the field text is cleared; the stored pickup or destination stays until
        // showAddresses writes it back.
        field.setText("");
        field.setHint(searchType == AddressType.HOME ? R.string.act_get_address_home_hint : R.string.act_get_address_work_hint);
        field.requestFocus();
    }

    private boolean search(TextView field, int actionId, KeyEvent event) {
        // The query is trimmed, and an empty query returns false so the editor action is not
        // consumed and no search is made.
        String query = field.getText().toString().trim();
        if (query.isEmpty()) {
            return false;
        }
        hideSoftKeyboard();
        // Searches for whatever searchType holds, so after getGoogleAddress the result becomes a
        // home or work point rather than a trip end.
        presenter.requestGoogleAddress(searchType, query, Locale.getDefault().getCountry(), false, locationBias);
        return true;
    }

    private void rowClicked(View row) {
        int position = recyclerView.getChildAdapterPosition(row);
        switch (adapter.getItemViewType(position)) {
            case PreviousLocationAdapter.CURRENT_LOCATION_VIEW_TYPE:
                // Tapping current location without a fix has no effect.
                if (adapter.gpsOn) {
                    chooseAddress(adapter.currentLocation);
                }
                break;
            case PreviousLocationAdapter.AIRPORT_VIEW_TYPE:
                // The airport row searches for the localized airport text as if it had been typed.
                presenter.requestGoogleAddress(searchType, getString(R.string.airport_text), Locale.getDefault().getCountry(), false, locationBias);
                break;
            case PreviousLocationAdapter.HOME_VIEW_TYPE:
                // A home row with nothing saved starts a home search instead of choosing an
                // address.
                if (adapter.homeAddress == null) {
                    getGoogleAddress(RequestCodes.ADD_HOME.value);
                } else {
                    chooseAddress(adapter.homeAddress);
                }
                break;
            case PreviousLocationAdapter.WORK_VIEW_TYPE:
                if (adapter.workAddress == null) {
                    getGoogleAddress(RequestCodes.ADD_WORK.value);
                } else {
                    chooseAddress(adapter.workAddress);
                }
                break;
            case PreviousLocationAdapter.PREVIOUS_VIEW_TYPE:
                chooseAddress(adapter.getPreviousAddress(position));
                break;
        }
    }

    /**
     * Same course as a searched address: fill, then finish or move to the other field.
     */
    private void chooseAddress(BccAddress address) {
        // For HOME or WORK only the point is saved and the screen stays. For a trip end, the
        // screen finishes when both ends are set, otherwise it moves to the other field. Example:
        // a pickup chosen while destinationAddress is null leads to editDestination.
        AddressType type = searchType;
        setAddress(type, address);
        // Short-circuiting means finishOnBothAddressAvailable is tried only for trip ends, never
        // for a home or work save.
        if ((type == AddressType.PICKUP || type == AddressType.DESTINATION) && !finishOnBothAddressAvailable()) {
            if (type == AddressType.PICKUP) {
                editDestination();
            } else {
                editPickup();
            }
        }
    }

    private void showAddresses() {
        // A null end clears its field.
        pickupEditText.setText(pickupAddress == null ? "" : pickupAddress.toShortAddressString());
        destinationEditText.setText(destinationAddress == null ? "" : destinationAddress.toShortAddressString());
    }

    @Override
    public void setAddress(AddressType addressType, BccAddress bccAddress) {
        switch (addressType) {
            case PICKUP:
                setPickUpAddressPoints(bccAddress);
                break;
            case DESTINATION:
                setDestinationAddressPoints(bccAddress);
                break;
            case HOME:
                // Saved with the localized label and the fixed home id, which setAddressPoints
                // later recognises.
                presenter.postAddressPoint(bccAddress, getString(R.string.home), addressType, HOME_POINT_ID);
                break;
            case WORK:
                presenter.postAddressPoint(bccAddress, getString(R.string.work), addressType, WORK_POINT_ID);
                break;
        }
    }

    /**
     * Saved home and work addresses go to their rows; the others are the previous addresses.
     */
    @Override
    public void setAddressPoints(List<BccAddress> addressPoints) {
        // The previous list is rebuilt from scratch, but a list with no home or work entry leaves
        // the earlier homeAddress or workAddress in place.
        List<BccAddress> previous = new ArrayList<>();
        for (BccAddress address : addressPoints) {
            if (address.addressPointID == HOME_POINT_ID) {
                adapter.homeAddress = address;
            } else if (address.addressPointID == WORK_POINT_ID) {
                adapter.workAddress = address;
            } else {
                previous.add(address);
            }
        }
        adapter.previousLocations = previous;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void setDestinationAddressPoints(BccAddress bccAddress) {
        // Only stores and shows the end; the finish check is made in chooseAddress.
        destinationAddress = bccAddress;
        showAddresses();
    }

    @Override
    public void setPickUpAddressPoints(BccAddress bccAddress) {
        pickupAddress = bccAddress;
        showAddresses();
    }

    @Override
    public void updateHomeWorkView(BccAddress bccAddress, AddressType addressType) {
        // Any type other than HOME is taken as WORK.
        if (addressType == AddressType.HOME) {
            adapter.homeAddress = bccAddress;
        } else {
            adapter.workAddress = bccAddress;
        }
        // Rewrites the field text that getGoogleAddress cleared.
        showAddresses();
        // Re-running the edit method restores searchType and the hint to the active field after a
        // home or work save.
        if (activeType == AddressType.PICKUP) {
            editPickup();
        } else {
            editDestination();
        }
    }

    @Override
    public boolean finishOnBothAddressAvailable() {
        // With either end missing the screen stays open and the caller goes on editing.
        if (pickupAddress == null || destinationAddress == null) {
            return false;
        }
        Intent data = new Intent();
        // Uses the same keys the ends arrived under, so the caller reads them back the same way.
        data.putExtra(BundleKey.FROM_PICKUP.key, Parcels.wrap(pickupAddress));
        data.putExtra(BundleKey.DESTINATION_PANEL_DESTINATION_ADDRESS.key, Parcels.wrap(destinationAddress));
        setResult(RESULT_OK, data);
        // Finishes after any shared-element exit transition instead of closing abruptly.
        supportFinishAfterTransition();
        return true;
    }
}
