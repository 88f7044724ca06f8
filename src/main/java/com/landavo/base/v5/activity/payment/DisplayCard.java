/*
 * Fills a read-only card screen from the CardToDisplay extra: the icon is picked by card type
 * through Utilities, and the name, number text and formatted expiry go into their views. The
 * blocked label shows the card's reason when it is blocked and is hidden otherwise.
 */
package com.landavo.base.v5.activity.payment;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.landavo.api.ro.CardToDisplay;
import com.landavo.base.v5.R;
import com.landavo.base.v5.base.CabsBaseActivity;
import com.landavo.base.v5.global.BundleKey;
import com.landavo.base.v5.global.Utilities;

/**
 * Shows the card of CARD_TO_DISPLAY, and why it is blocked when it is.
 */
public class DisplayCard extends CabsBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_display_card);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.act_display_card_title);

        // The extra is required: the lines below dereference card at once.
        CardToDisplay card = (CardToDisplay) getIntent().getSerializableExtra(BundleKey.CARD_TO_DISPLAY.key);
        ((ImageView) findViewById(R.id.display_card_icon)).setImageResource(Utilities.getCardResourceIdByCardType(card.cardType));
        ((TextView) findViewById(R.id.display_card_name)).setText(card.cardName);
        ((TextView) findViewById(R.id.display_card_number)).setText(card.cardNumberDisplay);
        ((TextView) findViewById(R.id.display_card_expiry)).setText(getString(R.string.act_display_card_expiry, card.expiryDate));

        TextView blocked = findViewById(R.id.display_card_blocked);
        if (card.isBlocked) {
            // A null reason falls back to the generic blocked text; an empty reason is shown as it
            // is.
            blocked.setText(card.blockedReason == null ? getString(R.string.act_display_card_blocked) : card.blockedReason);
        } else {
            // Hidden rather than emptied, so an unblocked card leaves no gap in the layout.
            blocked.setVisibility(View.GONE);
        }
    }
}
