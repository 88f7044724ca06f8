/*
 * Shows a confirmation popup over a blurred snapshot of its own window, with one button that only
 * closes it. onCreate reads an optional string extra and wires the button. onResume runs on every
 * return to the screen and rebuilds the blurred background each time, either at once or at the
 * next layout pass.
 */
package com.landavo.base.v5.activity.booking.homescreen;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;

import com.landavo.base.v5.R;
import com.landavo.base.v5.activity.core.CabsAppCompatActivity;
import com.landavo.base.v5.global.BundleKey;
import com.landavo.base.v5.util.BitmapUtil;

public class ExpiredCardDefault_Popup_ok extends CabsAppCompatActivity
{
    LinearLayout rootLayout;

    Button ok;

    /**
     * Stays empty unless the intent carries the FROM_FORGOT_PASSWORD extra; if the key is present
     * but holds null, it becomes null.
     */
    String resetEmail = "";
    Bitmap backgroundBitmap;

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expiredcarddefault_ok);


        Bundle extras = getIntent().getExtras();
        if (extras != null)
            if (extras.containsKey(BundleKey.FROM_FORGOT_PASSWORD.key))
                resetEmail = extras.getString(BundleKey.FROM_FORGOT_PASSWORD.key);

        rootLayout = findViewById(R.id.mainroot2_expired_card_linear_ok);
        ok = findViewById(R.id.ok_forgot_password_button);
        ok.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick (View view)
            {
                finish();
            }
        });
    }

    @Override
    protected void onResume ()
    {
        super.onResume();
        // Blurring in onResume rather than onCreate redraws the background from the window's
        // current content whenever the activity comes back.
        final View content = findViewById(android.R.id.content).getRootView();

        // Use a blurred snapshot of the screen as background, once the layout has a size
        if (content.getWidth() > 0)
        {
            Bitmap b = BitmapUtil.blur(content);
            rootLayout.setBackground(new BitmapDrawable(getResources(), b));
        }
        else
        {
            // A resume that finds a zero width adds a listener that blurs once, at the next
            // layout pass, and then removes itself.
            content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout ()
                {
                    Bitmap b = BitmapUtil.blur(content);
                    rootLayout.setBackground(new BitmapDrawable(getResources(), b));
                    // Without this removal the listener would blur again and swap the background
                    // on every later layout.
                    content.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }
    }
}
