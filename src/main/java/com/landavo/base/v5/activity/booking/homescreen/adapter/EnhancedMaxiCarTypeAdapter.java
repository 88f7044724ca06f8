/*
 * Shows passenger counts given as number strings, parsing each string when its row is bound. One
 * click listener is attached per created row view, and it finds the row's position through the
 * RecyclerView passed to the constructor. As in the car type adapter, the owner sets the selected
 * index and it is only painted when rows are bound.
 */
package com.landavo.base.v5.activity.booking.homescreen.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.landavo.base.v5.R;

import java.util.ArrayList;

/**
 * Passenger counts a MAXI can take at the pickup ("1" to "11"); the selected row is highlighted.
 */
public class EnhancedMaxiCarTypeAdapter extends RecyclerView.Adapter<EnhancedMaxiCarTypeAdapter.PaxHolder> {

    static class PaxHolder extends RecyclerView.ViewHolder {
        TextView paxCount;

        PaxHolder(View v) {
            super(v);
            paxCount = v.findViewById(R.id.maxi_passenger_count);
        }
    }

    private final Context context;
    private final RecyclerView recyclerView;
    /**
     * Starts empty, so the list shows no rows until options are set.
     */
    private ArrayList<String> options = new ArrayList<>();
    private EnhancedCarTypeAdapter.OnItemClickListener onItemClickListener;
    private int selectedItem = -1;

    public EnhancedMaxiCarTypeAdapter(Context context, RecyclerView recyclerView) {
        this.context = context;
        this.recyclerView = recyclerView;
    }

    /**
     * Replaces the list without copying it and rebinds every row.
     */
    public void setEnhancedMaxiCarTypeOptions(ArrayList<String> options) {
        this.options = options;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(EnhancedCarTypeAdapter.OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public int getSelectedItem() {
        return selectedItem;
    }

    public void setSelectedItem(int selectedItem) {
        this.selectedItem = selectedItem;
    }

    public int getPaxCount(int position) {
        // A string that is not a whole number throws NumberFormatException, both here and when its
        // row is bound.
        return Integer.parseInt(options.get(position));
    }

    @Override
    public PaxHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_enhanced_maxi_car_type, parent, false);
        v.setOnClickListener(view -> {
            // The position is looked up when the click happens. NO_POSITION, which a row being
            // removed can report, is skipped.
            int position = recyclerView.getChildAdapterPosition(view);
            if (onItemClickListener != null && position != RecyclerView.NO_POSITION) {
                // viewType is the value captured when the view was created.
                onItemClickListener.onItemClick(view, position, viewType);
            }
        });
        return new PaxHolder(v);
    }

    @Override
    public void onBindViewHolder(PaxHolder holder, int position) {
        int paxCount = getPaxCount(position);
        // Example: "3" uses the plural string with 3 filled in, while "1" (or any count up to 1)
        // uses the singular string.
        holder.paxCount.setText(paxCount > 1 ? context.getString(R.string.enhanced_car_type_maxi_passenger_count, paxCount)
                : context.getString(R.string.enhanced_car_type_maxi_passenger_count_singular));
        holder.itemView.setBackgroundColor(ContextCompat.getColor(context,
                position == selectedItem ? R.color.car_type_selected : android.R.color.transparent));
    }

    @Override
    public int getItemCount() {
        return options.size();
    }
}
