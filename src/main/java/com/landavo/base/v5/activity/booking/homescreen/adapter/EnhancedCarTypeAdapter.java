/*
 * Shows one row per VehicleType from the list the owner passed in. The list is stored without
 * copying, so the owner's later changes appear once the adapter is notified. The selection is a
 * row index that the owner sets; clicks only go to OnItemClickListener. setSelectedItem does not
 * refresh any row, so the highlight moves only when rows are bound again.
 */
package com.landavo.base.v5.activity.booking.homescreen.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.landavo.api.global.CarType;
import com.landavo.base.v5.R;
import com.landavo.base.v5.activity.booking.homescreen.VehicleType;
import com.landavo.base.v5.util.CabUtils;

import java.util.ArrayList;

/**
 * The car types the pickup offers, each with its icon, hint and fare; the selected row is
 * highlighted.
 */
public class EnhancedCarTypeAdapter extends RecyclerView.Adapter<EnhancedCarTypeAdapter.CarTypeHolder> {

    /**
     * Also used by the MAXI passenger adapter, so both lists report clicks the same way.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position, int viewType);
    }

    static class CarTypeHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView name;
        TextView hint;
        TextView fare;

        CarTypeHolder(View v) {
            super(v);
            icon = v.findViewById(R.id.car_type_icon);
            name = v.findViewById(R.id.car_type_name);
            hint = v.findViewById(R.id.car_type_hint);
            fare = v.findViewById(R.id.car_type_fare);
        }
    }

    private final Context context;
    private final ArrayList<VehicleType> vehicleTypes;
    private OnItemClickListener onItemClickListener;
    /**
     * -1 matches no position, so no row is highlighted until the owner picks one.
     */
    private int selectedItem = -1;

    public EnhancedCarTypeAdapter(Context context, ArrayList<VehicleType> vehicleTypes) {
        this.context = context;
        this.vehicleTypes = vehicleTypes;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public int getSelectedItem() {
        return selectedItem;
    }

    public void setSelectedItem(int selectedItem) {
        this.selectedItem = selectedItem;
    }

    /**
     * Row of the MAXI type, or -1 when it is not offered.
     */
    public int getMaxiPosition() {
        // Scans in list order and returns the first MAXI entry.
        for (int i = 0; i < vehicleTypes.size(); i++) {
            if (vehicleTypes.get(i).carType == CarType.MAXI) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public CarTypeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_enhanced_car_type, parent, false);
        return new CarTypeHolder(v);
    }

    @Override
    public void onBindViewHolder(final CarTypeHolder holder, int position) {
        VehicleType vehicleType = vehicleTypes.get(position);
        // Icon and hint come from CabUtils for the car type; the fare is the VehicleType's own
        // string, "-" until an estimate is set.
        holder.icon.setImageDrawable(CabUtils.getCarIcon(context, vehicleType.carType));
        holder.name.setText(vehicleType.carType.display);
        holder.hint.setText(CabUtils.getHintText(context, vehicleType.carType));
        holder.fare.setText(vehicleType.fare);
        // Every bind paints the background, so a recycled row that was highlighted is reset to
        // transparent.
        holder.itemView.setBackgroundColor(ContextCompat.getColor(context,
                position == selectedItem ? R.color.car_type_selected : android.R.color.transparent));
        // The listener is set again on each bind and replaces the previous one. The position is
        // read when the click happens, so a row that has moved reports its current place. That
        // position can be RecyclerView.NO_POSITION (-1) while the row is being removed.
        holder.itemView.setOnClickListener(v -> {
            if (onItemClickListener != null) {
                // getItemViewType is not overridden, so viewType is always RecyclerView's default
                // of 0.
                onItemClickListener.onItemClick(v, holder.getAdapterPosition(), holder.getItemViewType());
            }
        });
    }

    @Override
    public int getItemCount() {
        return vehicleTypes.size();
    }
}
