/*
 * Exposes two calls to page JavaScript: one goes back in the hosting Activity and one closes it.
 */
package com.valdavel.doctorQH.webview;

import android.app.Activity;
import android.webkit.JavascriptInterface;

public class SimpleJavaScriptInterface {
    protected Activity activity;

    public SimpleJavaScriptInterface(Activity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void onBackPressed(){
        // JavaScript bridge methods are called off the UI thread, so the Activity call is posted
        // to the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.onBackPressed();
            }
        });
    }

    @JavascriptInterface
    public void finish(){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.finish();
            }
        });
    }
}
