/*
 * Shows a popup over a blurred snapshot of its window that offers two choices: close it, or open
 * the payment card list. The intent's flags are read in onCreate, but only the
 * payment-availability flag is passed on to the card list. Both actions finish this activity, so
 * going back from the card list does not return to the popup.
 */
package com.landavo.base.v5.activity.booking.homescreen;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.landavo.base.v5.R;
import com.landavo.base.v5.activity.core.CabsAppCompatActivity;
import com.landavo.base.v5.activity.illustration.IllustrationCategory;
import com.landavo.base.v5.activity.payment.cardlist.PaymentCardListActivity;
import com.landavo.base.v5.global.BundleKey;
import com.landavo.base.v5.util.BitmapUtil;

public class ExpiredCardDefault_Popup extends CabsAppCompatActivity
{
    @BindView(R.id.mainroot2_forgot_password_linear_expired)
    LinearLayout rootLayout;

    @BindView(R.id.ok_forgot_password_button_expired)
    Button ok;

    @BindView(R.id.cross_sign)
    TextView crossSign;

    private boolean isMyCards = true;
    private boolean showCashOption = true;
    /**
     * False when the intent lacks the extra; onOkClicked forwards it unchanged.
     */
    private boolean isPaymentAvailable;

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expiredcarddefault);
        ButterKnife.bind(this);

        Intent intent = getIntent();
        // Without an intent the field defaults stay as they are: true, true and false.
        if(intent != null){
            isMyCards = intent.getBooleanExtra(BundleKey.MY_CARDS.key, true);
            showCashOption = intent.getBooleanExtra(BundleKey.SHOW_CASH_OPTION.key, false);
            isPaymentAvailable = intent.getBooleanExtra(BundleKey.PAYMENT_AVAILABLE.key, false);
        }

        // getRootView climbs from the content frame to the window's top view, so the snapshot
        // covers the whole window and not just this layout.
        final View content = findViewById(android.R.id.content).getRootView();

        // Use a blurred snapshot of the screen as background, once the layout has a size
        if (content.getWidth() > 0)
        {
            Bitmap b = BitmapUtil.blur(content);
            rootLayout.setBackground(new BitmapDrawable(getResources(), b));
        }
        else
        {
            // Before the first layout the width is 0 and a blur would be empty, so it waits for
            // layout. This listener blurs once, at the first layout pass, and then removes itself.
            content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout ()
                {
                    Bitmap b = BitmapUtil.blur(content);
                    rootLayout.setBackground(new BitmapDrawable(getResources(), b));
                    // Without this removal every later layout pass would blur again and replace
                    // the background.
                    content.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }
    }

    @OnClick (R.id.cross_sign)
    public void onCrossClicked ()
    {
        // Closes the popup without starting anything or setting a result.
        finish();
    }

    @OnClick (R.id.ok_forgot_password_button_expired)
    public void onOkClicked ()
    {
        Intent intent = new Intent(ExpiredCardDefault_Popup.this, PaymentCardListActivity.class);
        // The extras sent here are fixed whatever this popup received: the illustration for an
        // expired default card, my-cards off and cash option on. Only the payment flag is copied
        // through.
        intent.putExtra(BundleKey.ILLUSTRATION_TYPE.key, IllustrationCategory.DEFAULT_CARD_EXPIRED);
        intent.putExtra(BundleKey.MY_CARDS.key, false);
        intent.putExtra(BundleKey.SHOW_CASH_OPTION.key, true);
        intent.putExtra(BundleKey.PAYMENT_AVAILABLE.key, isPaymentAvailable);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
        finish();
    }

    @Override
    protected void onResume ()
    {
        super.onResume();
    }
}
