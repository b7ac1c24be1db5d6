/*
 * Keeps link navigation inside the same WebView.
 */
package com.valdavel.doctorQH.webview;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class SimpleWebViewClient extends WebViewClient {
    protected Activity activity;

    public SimpleWebViewClient(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Every URL is loaded into the current view, and returning true stops any other handling.
        view.loadUrl(url);
        return true;
    }
}
