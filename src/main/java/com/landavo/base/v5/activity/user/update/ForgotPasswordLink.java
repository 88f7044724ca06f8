/*
 * Confirms that a reset link was sent and leads back to sign-in. onCreate reads the email passed
 * under FROM_FORGOT_PASSWORD. The OK button opens SignInFormActivity with that email under EMAIL
 * and finishes this screen. onResume blurs the root view into the main layout's background, right
 * away if the view has been laid out and otherwise once layout happens.
 */
package com.landavo.base.v5.activity.user.update;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;

import com.landavo.base.v5.R;
import com.landavo.base.v5.activity.core.CabsAppCompatActivity;
import com.landavo.base.v5.activity.user.SignInFormActivity;
import com.landavo.base.v5.global.BundleKey;
import com.landavo.base.v5.util.BitmapUtil;

public class ForgotPasswordLink extends CabsAppCompatActivity {

	Bitmap backgroundBitmap;
	Button ok;
	LinearLayout mainroot;
	/**
	 * Stays empty when the extra is missing, so sign-in then receives an empty string.
	 */
	String resetEmail = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgot_passwordlink);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null && bundle.containsKey(BundleKey.FROM_FORGOT_PASSWORD.key)) {
			resetEmail = bundle.getString(BundleKey.FROM_FORGOT_PASSWORD.key);
		}
		mainroot = findViewById(R.id.mainroot2_forgot_password_linear);
		ok = findViewById(R.id.ok_forgot_password_button);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ForgotPasswordLink.this, SignInFormActivity.class);
				intent.putExtra(BundleKey.EMAIL.key, resetEmail);
				startActivity(intent);
				finish();
			}
		});
	}

    @Override
    protected void onResume() {
        super.onResume();
	    // Kept in a final local so the anonymous listener can reach the resources.
	    final Activity activity=this;
	    final View content = findViewById(android.R.id.content).getRootView();

	    // A width of zero means the root view has not been measured yet.
	    if(content.getWidth() > 0)
        {
            Bitmap image = BitmapUtil.blur(content);
            mainroot.setBackground(new BitmapDrawable(getResources(), image));
        }
        else
        {
            // wait for layout before blurring the background
            ViewTreeObserver viewTreeObserver = content.getViewTreeObserver();
            // The listener is never removed, so each later global layout blurs the view again and
            // replaces the background.
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout()
                {
                    Bitmap bitmap = BitmapUtil.blur(content);
                    mainroot.setBackground(new BitmapDrawable(activity.getResources(), bitmap));
                }
            });
        }
    }
}
