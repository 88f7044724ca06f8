package com.landavo.base.v5.activity.user;

import android.os.Bundle;
import android.view.View;

import com.landavo.base.v5.R;
import com.landavo.base.v5.activity.core.CabsAppCompatActivity;

/**
 * Tells the user the server cannot be reached. Try again returns to the splash, whose resume runs
 * the start-up checks again.
 */
public class ServerDown extends CabsAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server_down);
        findViewById(R.id.server_down_retry_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
