/*
 * Shows one hospital detail section in a WebView, either from a content_url given by the launching
 * Intent or, when that is empty, from HTML fetched by title_code. onCreate reads the extras, sets
 * a custom action bar title, reads the saved token and configures the WebView before loading. When
 * DoctorUtil.isConnected(this, 1) is false, it first calls promptWifiNetwordIsNotAvailable with
 * two runnables: one repeats the normal load and one calls onCancelEvent. onCancelEvent steps back
 * through the WebView history and finishes with RESULT_CANCELED only when there is none left.
 */
package com.valdavel.doctorQH.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;
import com.valdavel.doctorQH.model.HttpRequestCallBackSimpleNoDialog;
import com.valdavel.doctorQH.model.HttpRequestResult;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

public class HospitalDetailItemWebActivity extends BaseAppCompatActivity {
    private String title;
    private String title_code;
    private String content_url;
    private String hos_code;
    private WebView webView;
    private SharedPreferences prefs;
    private String token;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hospital_details_web);
        Intent intent = getIntent();
        title = intent.getStringExtra("title");
        title_code = intent.getStringExtra("title_code");
        content_url = intent.getStringExtra("content_url");
        hos_code = intent.getStringExtra("hospital_code");
        // Runs before the token is read, since only the title extra is needed for the bar.
        initActionBar();
        prefs = getSharedPreferences("com.valdavel.doctorQH", Context.MODE_PRIVATE);
        token = prefs.getString("token", null);

        webView = (WebView) findViewById(R.id.expandable_text);
        webView.setWebViewClient(new WebViewClient());
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);   //设置 缓存模式
        // 开启DOM storage API 功能
        webView.getSettings().setDomStorageEnabled(true);
        //开启database storage API功能
        webView.getSettings().setDatabaseEnabled(true);
        //开启Application Caches功能
        webView.getSettings().setAppCacheEnabled(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        // Both branches choose the source the same way: a non-empty content_url is loaded directly
        // and skips the request.
        if (!DoctorUtil.isConnected(this, 1)) {
            DoctorUtil.promptWifiNetwordIsNotAvailable(this, new Runnable() {
                @Override
                public void run() {
                    if (TextUtils.isEmpty(content_url)) {
                        getData();
                    } else {
                        webView.loadUrl(content_url);
                    }
                }
            }, new Runnable() {
                @Override
                public void run() {
                    // getCurrentFocus may return null, which causes no trouble because
                    // onCancelEvent never reads its argument.
                    onCancelEvent(getCurrentFocus());
                }
            });
        } else {
            if (TextUtils.isEmpty(content_url)) {
                getData();
            } else {
                webView.loadUrl(content_url);
            }
        }
    }

    private void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        View mCustomView = getLayoutInflater().inflate(R.layout.layout_title_back_bar, null);
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.FILL_PARENT,
                ActionBar.LayoutParams.FILL_PARENT);
        actionBar.setCustomView(mCustomView, layoutParams);
        // The cast assumes the support action bar is backed by a Toolbar, which becomes the custom
        // view's parent after setCustomView.
        Toolbar parent = (Toolbar)mCustomView.getParent();
        // Zero insets let the custom title bar span the full Toolbar width.
        parent.setContentInsetsAbsolute(0, 0);

        // 初始化标题
        TextView titleTextView = (TextView) mCustomView.findViewById(R.id.title_text);
        titleTextView.setText(title);
    }

    public void onCancelEvent(View view) {
        // Back first walks the page's own navigation history, and the screen closes only when that
        // history is at its start.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            // The caller receives RESULT_CANCELED, and passing 0, 0 closes the screen without a
            // transition.
            setResult(RESULT_CANCELED);
            finish();
            overridePendingTransition(0, 0);
        }
    }

    // 获取医院详情栏目内容
    private void getData() {
        JsonObject jsonObject = DoctorUtil.getHttpDefaultJsonParam(this);
        jsonObject.addProperty("hos_code", hos_code);
        jsonObject.addProperty("title_code", title_code);
        jsonObject.addProperty("token", token);
        httpRequest("http://app.hospital-service.example:8088/rmc/mobile/web", jsonObject, "S_00016", new HttpRequestCallBackSimpleNoDialog(this) {
            @Override
            public void onReturnString(String string) {
                // The TypeToken keeps the generic argument Detail, so Gson fills result.data with
                // a Detail instance.
                HttpRequestResult<Detail> result = gson.fromJson(string, new TypeToken<HttpRequestResult<Detail>>(){}.getType());
                // A null reply or null data leaves the WebView blank. A result other than 1 calls
                // the callback's error, which this class does not override.
                if (result != null) {
                    if (result.result == 1) {
                        if (result.data != null) {
                            // The content HTML is rendered with no base URL, so any relative links
                            // in it have nothing to resolve against.
                            webView.loadDataWithBaseURL(null, result.data.content, "text/html", "utf-8", null);
                        }
                    } else {
                        error(TextUtils.isEmpty(result.message) ? "失败" : result.message);
                    }
                }
            }
        });
    }

    /**
     * Gson target for the reply's data object; the content field must match the JSON key.
     */
    private class Detail implements HttpRequestResult.DataCheck {
        String content;

        @Override
        public boolean checkValidity() {
            return false;
        }
    }
}
