/*
 * Displays country entries with a name and a flag, animates the rows to a new filtered list, and
 * maps a tapped row back to its index in the full list. mDataset is the caller's list object, kept
 * as the unfiltered source. mModels is the adapter's own copy of the rows on screen, and it drives
 * the item count, binding and the fast-scroll bubble. animateTo turns the current rows into the
 * new list through removals, then insertions, then moves, notifying the RecyclerView at each step.
 */
package com.landavo.base.v5.activity.user.countrycodes;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landavo.base.v5.R;
import com.landavo.base.v5.global.Utilities;
import com.landavo.base.v5.view.recyclerview.RecyclerViewFastScroller;

import java.util.ArrayList;

public class CountryRVAdapter extends RecyclerView.Adapter<CountryRVAdapter.ViewHolder> implements CountryRVInterface,RecyclerViewFastScroller.BubbleTextGetter {
    /**
     * The caller's list itself. Filtering never changes it, and clicks look up indexes in it.
     */
    private ArrayList<Object> mDataset;
    private ArrayList<Object> mModels;
    private CountryRVInterface countryRVInterface;
    private Context mContext;
    public CountryRVAdapter(ArrayList<Object> stringList, CountryRVInterface countryRVInterface, Context context) {
        this.mDataset = stringList;
        this.countryRVInterface = countryRVInterface;
        this.mContext = context;
        mModels = new ArrayList<>();
        // The entries are copied so that filtering mModels leaves the caller's list intact.
        for (int i = 0; i < stringList.size(); i++) {
            mModels.add(stringList.get(i));
        }
    }

    public void add(int position, String item) {
        mDataset.add(position, item);
        mModels.add(position, item);
        notifyItemInserted(position);
    }

    /**
     * item must currently be shown; otherwise indexOf returns -1 and mModels.remove(-1) throws.
     */
    public void remove(String item) {
        int position = mModels.indexOf(item);
        mDataset.remove(item);
        mModels.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View countryView = inflater.inflate(R.layout.item_country_list, parent, false);
        return new ViewHolder(countryView);
    }

    /**
     * The adapter's own CountryRVInterface methods do nothing; selections go to the
     * countryRVInterface passed in.
     */
    @Override
    public void setSelectedObject(Object object) {

    }

    @Override
    public void setSelectedPosition(int position) {

    }

    @Override
    public void showOptionMenu(View view, int position) {

    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        String [] countryFlagPair = mDataset.get(position).toString().split(",");
        holder.tvCountryName.setText(Utilities.getCountryName(countryFlagPair[1]).trim());
        // Flag drawables are named after the part after the comma, lowercased.
        String flagName = countryFlagPair[1].trim().toLowerCase();

        // "do" is a Java keyword and cannot be a resource name, so that flag lives under dom.
        if (flagName.trim().equalsIgnoreCase("do"))
            flagName = "dom";
        // getIdentifier returns 0 when no drawable has that name.
        int id = mContext.getResources().getIdentifier("drawable/" + flagName, null, mContext.getPackageName());

        holder.ivCountryFlag.setImageResource(id);

        // For example, with the full list [A,B,C] filtered to [C], tapping row 0 looks up C and
        // reports index 2.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tapped item's place in the caller's list, whatever filtering has moved; a row
                // on its way out has no position.
                if (holder.getAdapterPosition() != RecyclerView.NO_POSITION)
                    countryRVInterface.setSelectedPosition(mDataset.indexOf(mModels.get(holder.getAdapterPosition())));
            }
        });

        // bind sets both views again from mModels. When filtering has made the two lists differ,
        // the row ends up showing the shown entry, not mDataset's.
        holder.bind(mModels.get(position));
    }

    @Override
    public int getItemCount() {
        return mModels.size();
    }


    /**
     * Example: rows [A,B,C,D] moving to [C,A]. Removals drop D and then B, leaving [A,C]; nothing
     * is added; the move pass moves A from 0 to 1, giving [C,A].
     */
    public void animateTo(ArrayList<Object> models) {
        applyAndAnimateRemovals(models);
        applyAndAnimateAdditions(models);
        applyAndAnimateMovedItems(models);
    }

    private void applyAndAnimateRemovals(ArrayList<Object> newModels) {
        // Walks from the end so that removing index i leaves the indexes still to be checked
        // unchanged.
        for (int i = mModels.size() - 1; i >= 0; i--) {
            final Object model = mModels.get(i);
            if (!newModels.contains(model)) {
                removeItem(i);
            }
        }
    }

    private void applyAndAnimateAdditions(ArrayList<Object> newModels) {
        // Inserts each new entry at its target index; the move pass fixes any order still wrong
        // afterwards.
        for (int i = 0, count = newModels.size(); i < count; i++) {
            final Object model = newModels.get(i);
            if (!mModels.contains(model)) {
                addItem(i, model);
            }
        }
    }

    private void applyAndAnimateMovedItems(ArrayList<Object> newModels) {
        // Places each entry at its index in the new list, working from the last index down.
        for (int toPosition = newModels.size() - 1; toPosition >= 0; toPosition--) {
            final Object model = newModels.get(toPosition);
            final int fromPosition = mModels.indexOf(model);
            if (fromPosition >= 0 && fromPosition != toPosition) {
                moveItem(fromPosition, toPosition);
            }
        }
    }

    public Object removeItem(int position) {
        final Object model = mModels.remove(position);
        notifyItemRemoved(position);
        return model;
    }

    public void addItem(int position, Object model) {
        mModels.add(position, model);
        notifyItemInserted(position);
    }

    public void moveItem(int fromPosition, int toPosition) {
        final Object model = mModels.remove(fromPosition);
        mModels.add(toPosition, model);
        notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * Replaces the shown items with a copy of the given list
     *
     * @param models the items to show
     */
    public void refresh(ArrayList<Object> models) {
        // A copy, so later changes to the given list do not alter the rows; mDataset is not
        // touched.
        mModels = new ArrayList<Object>(models);
        notifyDataSetChanged();
    }


    public class ViewHolder extends RecyclerView.ViewHolder {

        public TextView tvCountryName;
        public ImageView ivCountryFlag;
        public LinearLayout container;

        /**
         * Child views are found once per row view and reused on every rebind.
         */
        public ViewHolder(View itemView) {
            super(itemView);
            this.tvCountryName = itemView.findViewById(R.id.txtViewCountryName);
            this.ivCountryFlag = itemView.findViewById(R.id.imgViewFlag);
            this.container = itemView.findViewById(R.id.recycler_view_country_container);
        }

        public void bind(Object model) {
            String [] countryFlagPair = model.toString().split(",");
            this.tvCountryName.setText(Utilities.getCountryName(countryFlagPair[1]).trim());
            String flagName = countryFlagPair[1].trim().toLowerCase();

            if (flagName.trim().equalsIgnoreCase("do"))
                flagName = "dom";
            int id = mContext.getResources().getIdentifier("drawable/" + flagName, null, mContext.getPackageName());

            this.ivCountryFlag.setImageResource(id);
        }
    }

    @Override
    public String getTextToShowInBubble(int pos) {
        // The bubble letter is the first character of the row's country name; an empty name would
        // throw at charAt(0).
        return Character.toString(Utilities.getCountryName(mModels.get(pos).toString().split(",")[1]).trim().charAt(0));
    }
}
