/*
 * Shows a screen with a blurred background whose only button opens the phone dialer with a fixed
 * number, leaving the user to place the call. onResume blurs the root view into linear_mainroot's
 * background, right away if the view has a width and otherwise on a global layout callback.
 */
package com.landavo.base.v5.activity.user.update;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;

import com.landavo.base.v5.R;
import com.landavo.base.v5.activity.core.CabsAppCompatActivity;
import com.landavo.base.v5.util.BitmapUtil;

public class ForgotPasswordLink_Email extends CabsAppCompatActivity {

	Bitmap backgroundBitmap;
	Button ok;
	LinearLayout linear_mainroot;
	String resetEmail = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgot_passwordlink_email);
		linear_mainroot = findViewById(R.id.mainroot2_forgot_password_linear_email);
		ok = findViewById(R.id.ok_forgot_password_button_call_us);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ACTION_DIAL only opens the dialer with the number filled in, so it needs no call
				// permission.
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", "5550100", null));
				startActivity(intent);
			}
		});

	}

    @Override
    protected void onResume() {
        super.onResume();
        final Activity activity=this;
        final View content = findViewById(android.R.id.content).getRootView();

        // A width of zero means the root view has not been measured yet, so blurring waits for the
        // layout callback.
        if(content.getWidth() > 0)
        {
            Bitmap image = BitmapUtil.blur(content);
            linear_mainroot.setBackground(new BitmapDrawable(getResources(), image));
        }
        else
        {
            // wait for layout before blurring the background
            ViewTreeObserver viewTreeObserver = content.getViewTreeObserver();
            // The listener stays registered, so the background is blurred again and replaced on
            // each later global layout.
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout()
                {
                    Bitmap bitmap = BitmapUtil.blur(content);
                    linear_mainroot.setBackground(new BitmapDrawable(activity.getResources(), bitmap));
                }
            });
        }
    }
}
