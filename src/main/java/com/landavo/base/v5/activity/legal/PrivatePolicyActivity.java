/*
 * Web page screen configured wholly by its intent: the toolbar gets an up arrow and its title from
 * one extra, and the layout's web view loads the address from another. TermsAndConditionsActivity
 * reuses it unchanged.
 */
package com.landavo.base.v5.activity.legal;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.landavo.base.v5.R;
import com.landavo.base.v5.base.CabsBaseActivity;
import com.landavo.base.v5.global.BundleKey;

/**
 * Shows the web page of WEB_VIEW_URL under the title WEB_VIEW_TITLE.
 */
public class PrivatePolicyActivity extends CabsBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_page);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here only because setSupportActionBar ran on the line
        // before.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getIntent().getStringExtra(BundleKey.WEB_VIEW_TITLE.key));

        WebView webView = findViewById(R.id.web_page_view);
        // Links open inside this screen rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        // The address is loaded once on create; nothing here reloads it.
        webView.loadUrl(getIntent().getStringExtra(BundleKey.WEB_VIEW_URL.key));
    }
}
