package com.landavo.base.v5.activity.legal;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.landavo.base.v5.R;
import com.landavo.base.v5.base.CabsBaseActivity;

/**
 * Asks once whether the passenger travels under the South Australian Transport Subsidy Scheme
 * (SATSS). The answer is stored, and RESULT_OK lets the booking go on.
 */
public class SatssActivity extends CabsBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_satss);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.act_satss_title);

        findViewById(R.id.act_satss_yes).setOnClickListener(v -> answer(true));
        findViewById(R.id.act_satss_no).setOnClickListener(v -> answer(false));
    }

    private void answer(boolean isSatssUser) {
        sharedPreferencesHelper.setSATSSAsked(true);
        sharedPreferencesHelper.setSATSSUser(isSatssUser);
        setResult(RESULT_OK);
        finish();
    }
}
