/*
 * A RecyclerView adapter that draws each card in a list as a row and reports row taps and
 * option-menu taps to a PaymentCardListCardViewInterface. onBindViewHolder sets the click
 * listeners, the default-card checkbox, the icon and name, an expiry label, a shortened card
 * number and a highlight for blocked cards. The list is held by reference and swapped through
 * updateList, which redraws every row. A card that is neither cash nor GPay and whose display
 * number is shorter than eight characters makes binding throw.
 */
package com.landavo.base.v5.activity.payment.cardlist;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.landavo.api.global.CardType;
import com.landavo.api.ro.CardToDisplay;
import com.landavo.base.v5.R;
import com.landavo.base.v5.global.Utilities;

import java.util.ArrayList;
import java.util.List;

public class PaymentCardListRVAdapter extends RecyclerView.Adapter<PaymentCardListRVAdapter.CardListHolder> {
    /**
     * Each adapter keeps the callback of the screen that made it.
     */
    private PaymentCardListCardViewInterface paymentCardListCardViewInterface;
    /**
     * Used only to resolve the normal expiry text colour.
     */
    private Context context;

    public static class CardListHolder extends RecyclerView.ViewHolder {
        CardListHolder(View v) {
            super(v);
            // Fills the @BindView fields below from the inflated row, through the matching
            // _ViewBinding class.
            ButterKnife.bind(this, v);
        }

        @BindView(R.id.payment_card_list_card_view)
        CardView paymentListCardView;

        @BindView(R.id.card_list_row_icon) ImageView itemCardIcon;
        @BindView(R.id.iv_icon_exclamation) ImageView ivIconExclamation;
        @BindView(R.id.card_list_row_name) TextView itemCardName;
        @BindView(R.id.card_list_row_number) TextView itemCardNumber = null;
        @BindView(R.id.card_default_text) LinearLayout defaultText;
        @BindView(R.id.card_list_panel) LinearLayout cardListPanel;
        @BindView(R.id.card_list_option) TextView cardOption;
        @BindView(R.id.card_list_row_expiry) TextView expiryDate;
        @BindView(R.id.separator) View separator;
    }

    private ArrayList<CardToDisplay> listItems = new ArrayList<CardToDisplay>();

    public PaymentCardListRVAdapter(Context context, List<CardToDisplay> listItems, PaymentCardListCardViewInterface paymentCardListCardViewInterface) {
        this.context = context;
        // The cast needs an ArrayList, so any other List type throws ClassCastException. The list
        // is not copied, so the caller's later changes show after a notify.
        this.listItems = (ArrayList<CardToDisplay>) listItems;
        this.paymentCardListCardViewInterface = paymentCardListCardViewInterface;
    }

    public void updateList(List<CardToDisplay> updatedlistItems) {
        listItems = (ArrayList<CardToDisplay>) updatedlistItems;
        // Redraws every row, because no item-level change is reported.
        notifyDataSetChanged();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    // Create new views (invoked by the layout manager)
    @Override
    public PaymentCardListRVAdapter.CardListHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to its parent itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_payment_card, parent, false);
        return new CardListHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(CardListHolder holder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        // set details
        holder.itemCardIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each listener reports the position the row had when it was bound, not its
                // current adapter position.
                paymentCardListCardViewInterface.setSelectedPosition(position);
            }
        });

        holder.cardListPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                paymentCardListCardViewInterface.setSelectedPosition(position);
            }
        });

        holder.cardOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tapped option view is passed along, for example as an anchor for the menu.
                paymentCardListCardViewInterface.showOptionMenu(v, position);
            }
        });


        CardToDisplay card = listItems.get(position);
        CheckBox defaultCheckBox;
        TextView txtViewDefault;
        // Both branches use the same two child views. A non-default row hides them with INVISIBLE,
        // so they keep their space, while its separator is GONE.
        if (card.isDefault) {
            txtViewDefault = holder.defaultText.findViewById(R.id.item_detault_text);
            defaultCheckBox = holder.defaultText.findViewById(R.id.item_detault_checkbox);
            defaultCheckBox.setChecked(true);
            defaultCheckBox.setVisibility(View.VISIBLE);
            txtViewDefault.setVisibility(View.VISIBLE);
            holder.separator.setVisibility(View.VISIBLE);
        } else {
            txtViewDefault = holder.defaultText.findViewById(R.id.item_detault_text);
            defaultCheckBox = holder.defaultText.findViewById(R.id.item_detault_checkbox);
            defaultCheckBox.setChecked(false);
            defaultCheckBox.setVisibility(View.INVISIBLE);
            txtViewDefault.setVisibility(View.INVISIBLE);
            holder.separator.setVisibility(View.GONE);
        }

        holder.itemCardIcon.setImageResource(Utilities.getCardResourceIdByCardType(card.cardType));
        holder.itemCardName.setText((card.cardName));
        String cardNo = card.cardNumberDisplay;
        holder.cardOption.setVisibility(View.VISIBLE);
        holder.expiryDate.setVisibility(View.VISIBLE);

        // Cash and GPay entries never get the expired label, even when isExpired is set.
        if(card.isExpired && card.cardType != CardType.GPAY && card.cardType != CardType.CASH) {
            holder.expiryDate.setText("Card expired");
            holder.expiryDate.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            holder.expiryDate.setTextColor(Color.RED);
        } else {
            // Resets the colour that a recycled expired row would otherwise keep.
            holder.expiryDate.setTextColor(ContextCompat.getColor(context, R.color.greyishBrown));
            holder.expiryDate.setText("Expiry " + card.expiryDate);
        }

        // Chooses how the number is shown. A number of exactly 8 characters is shown unchanged,
        // and since this is checked before the type test, a cash or GPay card with 8 characters
        // keeps its option and expiry views. A 12-character number on another card becomes the
        // card type's string, a space and the last 8 characters. A 5-character number on such a
        // card throws.
        if(cardNo.length() == 8) {

        } else if(card.cardType == CardType.CASH || card.cardType == CardType.GPAY) {
            holder.cardOption.setVisibility(View.INVISIBLE);
            holder.expiryDate.setVisibility(View.GONE);
        } else {
            if(cardNo.length() <= 8) {
                throw new IllegalArgumentException("word has less than 3 characters!");
            } else {
                cardNo = card.cardType + " " + cardNo.substring(cardNo.length() - 8);
            }


        }

        holder.itemCardNumber.setText(cardNo);

        // A blocked card gets the exclamation icon and a light yellow background. Both branches
        // set these values, so a recycled row never keeps the state of its previous card.
        if (card.isBlocked) {
            holder.ivIconExclamation.setVisibility(View.VISIBLE);
            holder.paymentListCardView.setBackgroundResource(R.color.light_yellow);
        } else {
            holder.ivIconExclamation.setVisibility(View.GONE);
            holder.paymentListCardView.setBackgroundResource(R.color.white);
        }

    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // Reads the size of whichever list was last given to the constructor or to updateList.
        return listItems.size();
    }

}
