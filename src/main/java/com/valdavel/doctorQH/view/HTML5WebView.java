/*
 * Places the WebView inside a FrameLayout it creates itself. A WebChromeClient swaps the page for
 * full-screen content in that layout: showing adds the content view and hides the WebView, and
 * hiding removes the content and shows the WebView again. Callers add getLayout to their view
 * hierarchy rather than the WebView itself.
 */
package com.valdavel.doctorQH.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * A WebView kept in its own FrameLayout (getLayout), where HTML5 full-screen content (video) is
 * shown over the page.
 */
public class HTML5WebView extends WebView {

    private FrameLayout layout;
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;

    public HTML5WebView(Context context) {
        super(context);
        layout = new FrameLayout(context);
        layout.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // Only one custom view can show at a time, so a second request is refused at once
                // through its callback.
                if (customView != null) {
                    callback.onCustomViewHidden();
                    return;
                }
                customView = view;
                customViewCallback = callback;
                layout.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                HTML5WebView.this.setVisibility(View.GONE);
            }

            @Override
            public void onHideCustomView() {
                // A hide request with nothing shown is ignored.
                if (customView == null) return;
                layout.removeView(customView);
                customView = null;
                HTML5WebView.this.setVisibility(View.VISIBLE);
                // The callback runs only after the WebView is visible again.
                customViewCallback.onCustomViewHidden();
            }
        });
    }

    public View getLayout() {
        return layout;
    }
}
