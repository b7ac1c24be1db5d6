/*
 * Loads the intent's URL into a WebView with JavaScript and DOM storage on, and sends both back
 * presses and cancel through onCancelEvent, which steps back in the page history before finishing.
 */
package com.valdavel.doctorQH.webview;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;

/**
 * 简单网页：显示 extra "url"，标题为 extra "title"（可无）。返回键先在网页内后退。
 */
public class SimpleWebViewActivity extends BaseAppCompatActivity {
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_web_view);
        initTitleBar(getIntent().getStringExtra("title"));
        webView = (WebView) findViewById(R.id.web_view);
        webView.setWebViewClient(new SimpleWebViewClient(this));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.loadUrl(getIntent().getStringExtra("url"));
    }


    /**
     * Takes a View so it can serve as a click handler. It finishes only when the page has no
     * history left, and does so with no closing animation.
     */
    public void onCancelEvent(View view) {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
            overridePendingTransition(0, 0);
        }
    }

    @Override
    public void onBackPressed() {
        onCancelEvent(webView);
    }
}
