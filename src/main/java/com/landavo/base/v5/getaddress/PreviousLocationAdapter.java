/*
 * Supplies the rows of the address suggestion list as one flat sequence. The first row is current
 * location when isPickup is true and the airport otherwise, followed by home, work and a divider,
 * then up to six previous locations, a second divider and any nearby places. getItemViewType,
 * onBindViewHolder, getItemCount, getPlaceAt and getPreviousAddress all compute their indexes from
 * that same layout, so a change to the fixed rows must be made in each of them. Non-divider rows
 * share one layout and one click listener, and the home and work rows also open address entry from
 * their edit icon.
 */
package com.landavo.base.v5.getaddress;

import android.annotation.SuppressLint;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.landavo.api.newmodels.getaddress.BccAddress;
import com.landavo.base.v5.R;
import com.landavo.base.v5.global.RequestCodes;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceDetectionClient;

import java.util.ArrayList;
import java.util.List;

public class PreviousLocationAdapter extends RecyclerView.Adapter {

    /**
     * Row kinds returned by getItemViewType; only DIVIDER_VIEW_TYPE gets the divider layout, and
     * every other kind uses the shared address row.
     */
    public static final int CURRENT_LOCATION_VIEW_TYPE = 0;
    public static final int AIRPORT_VIEW_TYPE = 1;
    public static final int HOME_VIEW_TYPE = 2;
    public static final int WORK_VIEW_TYPE = 3;
    public static final int PREVIOUS_VIEW_TYPE = 4;
    public static final int NEARBY_VIEW_TYPE = 5;
    public static final int DIVIDER_VIEW_TYPE = 6;

    /**
     * Caps the previous rows shown; a longer list is kept whole, but only its first six entries
     * get rows.
     */
    private static final int MAX_PREVIOUS_LOCATIONS = 6;

    /**
     * isPickup picks the first row and gpsOn enables or disables the current-location row; both
     * are read at bind time, so a change shows only after the list is rebound.
     */
    protected boolean isPickup = true;
    protected boolean gpsOn = true;
    protected BccAddress currentLocation;
    protected BccAddress homeAddress;
    protected BccAddress workAddress;
    protected View.OnClickListener onClickListener;

    /**
     * Held by reference, so changes its owner makes to the list show up after a rebind.
     */
    protected List<BccAddress> previousLocations;
    /**
     * Stays null until onPlacesCompleteSuccess sets it; while it is null there are no nearby rows,
     * so the NEARBY branch never reads it.
     */
    private ArrayList<Place> places;
    private PlaceDetectionClient mPlaceDetectionClient;
    private GetAddressActivity getAddressActivity;

    public PreviousLocationAdapter(@NonNull GetAddressActivity addressActivity,
                                   @NonNull PlaceDetectionClient placeDetectionClient,
                                   List<BccAddress> previousLocations,
                                   View.OnClickListener onClickListener) {
        getAddressActivity = addressActivity;
        mPlaceDetectionClient = placeDetectionClient;
        this.previousLocations = previousLocations;
        this.onClickListener = onClickListener;
        refreshSearchResult();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if(viewType != DIVIDER_VIEW_TYPE) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user_previous_address, parent, false);
            // All address rows share the single listener passed in; getPreviousAddress and
            // getPlaceAt map a row position back to its data.
            view.setOnClickListener(onClickListener);

            return new PreviousLocationHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_divider, parent, false);
            // Dividers need no bound data, so an empty anonymous holder is enough.
            return new RecyclerView.ViewHolder(view) {};
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if(holder.getItemViewType() != DIVIDER_VIEW_TYPE) {
            if (holder.getItemViewType() == CURRENT_LOCATION_VIEW_TYPE) {
                PreviousLocationHolder previousLocationHolder = (PreviousLocationHolder) holder;
                previousLocationHolder.titleText.setText(R.string.current_location_text);
                previousLocationHolder.icon.setImageResource(R.drawable.button_current_location);
                previousLocationHolder.editIcon.setVisibility(View.GONE);
                previousLocationHolder.subtitleText.setVisibility(View.GONE);

                // A disabled row delivers no clicks, so current location cannot be chosen while
                // gpsOn is false; the else branch re-enables a reused holder.
                if(!gpsOn) {
                    previousLocationHolder.mainView.setEnabled(false);
                } else {
                    previousLocationHolder.mainView.setEnabled(true);
                }

            } else if (holder.getItemViewType() == AIRPORT_VIEW_TYPE) {
                PreviousLocationHolder previousLocationHolder = (PreviousLocationHolder) holder;
                previousLocationHolder.titleText.setText(R.string.airport_text);
                previousLocationHolder.icon.setImageResource(R.drawable.icon_airport);
                previousLocationHolder.editIcon.setVisibility(View.VISIBLE);
                previousLocationHolder.editIcon.setImageResource(R.drawable.chevron);
                previousLocationHolder.editIcon.setRotation(-90);
                previousLocationHolder.subtitleText.setVisibility(View.GONE);

            } else if (holder.getItemViewType() == HOME_VIEW_TYPE) {
                PreviousLocationHolder previousLocationHolder = (PreviousLocationHolder) holder;
                previousLocationHolder.titleText.setText(R.string.home);
                previousLocationHolder.icon.setImageResource(R.drawable.icon_house);
                previousLocationHolder.editIcon.setVisibility(View.VISIBLE);
                previousLocationHolder.editIcon.setImageResource(R.drawable.icon_edit);
                // The edit icon asks the activity for a new address with the ADD_HOME request
                // code, separately from the row's own click.
                previousLocationHolder.editIcon.setOnClickListener(
                        view -> getAddressActivity.getGoogleAddress(RequestCodes.ADD_HOME.value));

                if(homeAddress == null) {
                    previousLocationHolder.subtitleText.setText(R.string.add_home_address);
                } else {
                    previousLocationHolder.subtitleText.setText(homeAddress.toShortAddressString());
                }

            } else if (holder.getItemViewType() == WORK_VIEW_TYPE) {
                PreviousLocationHolder previousLocationHolder = (PreviousLocationHolder) holder;
                previousLocationHolder.titleText.setText(R.string.work);
                previousLocationHolder.icon.setImageResource(R.drawable.icon_work);
                previousLocationHolder.editIcon.setVisibility(View.VISIBLE);
                previousLocationHolder.editIcon.setImageResource(R.drawable.icon_edit);
                previousLocationHolder.editIcon.setOnClickListener(
                        view -> getAddressActivity.getGoogleAddress(RequestCodes.ADD_WORK.value));

                if(workAddress == null) {
                    previousLocationHolder.subtitleText.setText(R.string.add_work_address);
                } else {
                    previousLocationHolder.subtitleText.setText(workAddress.toShortAddressString());
                }

            } else if (holder.getItemViewType() == PREVIOUS_VIEW_TYPE) {
                PreviousLocationHolder previousLocationHolder = (PreviousLocationHolder) holder;
                previousLocationHolder.editIcon.setVisibility(View.GONE);

                // Three fixed rows and a divider come before the previous locations
                int previousLocationPosition = position - 4;
                // Reached only when at least one previous row exists, so previousLocations is
                // non-null here.
                BccAddress bccAddress = previousLocations.get(previousLocationPosition);

                // With a suburb name the subtitle reads the name, a comma and the state; otherwise
                // it is set to empty so a reused holder does not keep an older subtitle.
                if(bccAddress.suburb != null && !TextUtils.isEmpty(bccAddress.suburb.name))
                    previousLocationHolder.subtitleText.setText(bccAddress.suburb.name + ", " + bccAddress.suburb.state);
                else
                    previousLocationHolder.subtitleText.setText("");
                previousLocationHolder.titleText.setText(bccAddress.toShortAddressString());
                previousLocationHolder.icon.setImageResource(R.drawable.outline_history_24);

            } else if (holder.getItemViewType() == NEARBY_VIEW_TYPE) {
                PreviousLocationHolder previousLocationHolder = (PreviousLocationHolder) holder;
                previousLocationHolder.editIcon.setVisibility(View.GONE);

                // Nearby rows start after the four fixed rows, the previous rows and the second
                // divider; with 3 previous locations the offset is 8, so position 8 shows
                // places[0].
                int offset = getPreviousLocationCount() + 1 + 4;
                int placePosition = position - offset;

                if (placePosition < places.size()) {
                    Place place = places.get(placePosition);

                    previousLocationHolder.subtitleText.setText(place.getAddress());
                    previousLocationHolder.titleText.setText(place.getName());
                    previousLocationHolder.icon.setImageResource(R.drawable.icon_place);
                }
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        int previousLocationCount = getPreviousLocationCount();
        if (position == 0 && isPickup) {
            // Give current location option for pickup address
            return CURRENT_LOCATION_VIEW_TYPE;
        } else if (position == 0) {
            return AIRPORT_VIEW_TYPE;
        } else if (position == 1) {
            return HOME_VIEW_TYPE;
        } else if (position == 2) {
            return WORK_VIEW_TYPE;
        } else if (position == 3) {
            return DIVIDER_VIEW_TYPE;
        }
        // previousIndex indexes the previous locations. With 3 of them, positions 4 to 6 are
        // previous rows, 7 is the second divider, and 8 onward are nearby places.
        int previousIndex = position - 4;
        if (previousIndex < previousLocationCount) {
            return PREVIOUS_VIEW_TYPE;
        } else if (previousIndex == previousLocationCount) {
            return DIVIDER_VIEW_TYPE;
        } else {
            return NEARBY_VIEW_TYPE;
        }
    }

    @Override
    public int getItemCount() {
        // Counts the four fixed rows, the capped previous rows, the second divider and the places;
        // 3 previous locations and 2 places give 3 + 4 + 1 + 2 = 10 rows. With an empty previous
        // list the second divider still appears, at position 4.
        return getPreviousLocationCount() + 4 + 1 + getNearByPlacesCount();
    }

    public Place getPlaceAt(int position) {
        if (places != null) {
            // Same offset as the NEARBY branch, written as five subtractions; positions before the
            // places or past their end return null, as does a null places list.
            int placePosition = position - getPreviousLocationCount() - 1 - 3 - 1;

            if (placePosition >= 0 && placePosition < places.size())
                return places.get(placePosition);
        }

        return null;
    }

    public BccAddress getPreviousAddress(int position) {
        List<BccAddress> addresses = previousLocations;
        // Uses the offset of 4 from binding; an index below zero or beyond the list's size gives
        // null, as does a null list.
        int previousIndex = position - 3 - 1;
        if (addresses != null && previousIndex >= 0 && previousIndex < addresses.size()) {
            return addresses.get(previousIndex);
        }

        return null;
    }

    private int getPreviousLocationCount() {
        if (previousLocations != null) {
            // For example, 10 stored addresses give 6 rows and 4 give 4; a null list gives 0.
            return Math.min(MAX_PREVIOUS_LOCATIONS, previousLocations.size());
        }

        return 0;
    }

    private int getNearByPlacesCount() {
        return places == null ? 0 : places.size();
    }


    @SuppressLint("MissingPermission")
    private void refreshSearchResult() {
    }

    private void onPlacesCompleteSuccess(ArrayList<Place> placeArrayList) {
        // Replacing the list and calling notifyDataSetChanged makes the counts, view types and
        // bound rows all recompute from the new places.
        places = placeArrayList;
        notifyDataSetChanged();
    }

    public static class PreviousLocationHolder extends RecyclerView.ViewHolder {

        public TextView titleText;
        public TextView subtitleText;
        public ImageView icon;
        public ImageView editIcon;
        public View mainView;

        public PreviousLocationHolder(View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.tv_item_place_name);
            subtitleText = itemView.findViewById(R.id.tv_item_place_address);
            icon = itemView.findViewById(R.id.iv_item_icon);
            editIcon = itemView.findViewById(R.id.item_favourite_iv_edit);
            // Hidden by default; only the airport, home and work bindings show it.
            editIcon.setVisibility(View.GONE);

            mainView = itemView;
        }

    }
}
