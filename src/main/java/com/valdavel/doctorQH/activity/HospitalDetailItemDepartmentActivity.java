/*
 * Shows one hospital department's description in a WebView. onCreate reads the codes, the name and
 * a fallback intro from the launching Intent and the saved token from private preferences. It then
 * titles the toolbar, configures the WebView and calls getData last. A successful reply loads the
 * returned detail HTML. Every failure path in the callback goes through error, which posts a
 * Message to errorHandler; the handler renders intro instead, or the error text when intro is
 * empty.
 */
package com.valdavel.doctorQH.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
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

public class HospitalDetailItemDepartmentActivity extends BaseAppCompatActivity {
    private String intro;
    private String dept_name;
    private String dept_code;
    private String hos_code;
    private SharedPreferences prefs;
    private String token;
    private TextView mTitle;
    private Toolbar toolbar;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hospital_details_department);
        Intent intent = getIntent();
        intro = intent.getStringExtra("intro");
        dept_name = intent.getStringExtra("department_name");
        dept_code = intent.getStringExtra("department_code");
        hos_code = intent.getStringExtra("hospital_code");
        prefs = getSharedPreferences("com.valdavel.doctorQH", Context.MODE_PRIVATE);
        token = prefs.getString("token", null);
        // Must follow the reading of the extras, since the toolbar title comes from dept_name.
        initToolBar();
        webView = (WebView) findViewById(R.id.department_intro);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing the
        // URL to another app.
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
        getData();
    }

    private void initToolBar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        mTitle.setText(dept_name);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            overridePendingTransition(0, 0);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // 异常处理handler
    private android.os.Handler errorHandler = new android.os.Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The cast relies on error being given a String, and every error call in this file
            // passes one, either a fixed text or the server's message.
            String message = (String)msg.obj;
            // Falls back in three steps: with no intro the error text itself is shown, an intro
            // beginning with http is loaded as a URL, and anything else, such as <p>text</p>, is
            // rendered as HTML with no base URL.
            if (TextUtils.isEmpty(intro)) {
                webView.loadDataWithBaseURL(null, message, "text/html", "utf-8", null);
            } else if (intro.startsWith("http")) {
                webView.loadUrl(intro);
            } else {
                webView.loadDataWithBaseURL(null, intro, "text/html", "utf-8", null);
            }
        }
    };

    // 获取科室详情数据
    private void getData() {
        JsonObject jsonObject = DoctorUtil.getHttpDefaultJsonParam(this);
        jsonObject.addProperty("hos_code", hos_code);
        jsonObject.addProperty("dept_code", dept_code);
        jsonObject.addProperty("token", token);
        httpRequest("http://app.hospital-service.example:8088/rmc/mobile/web", jsonObject, "S_00109", new HttpRequestCallBackSimpleNoDialog(this) {
            @Override
            public void onReturnString(String string) {
                // The anonymous TypeToken subclass keeps the generic argument Data at runtime, so
                // Gson can fill result.data with a Data instance.
                HttpRequestResult<Data> result = gson.fromJson(string, new TypeToken<HttpRequestResult<Data>>(){}.getType());
                if (result != null) {
                    // Only a result code of 1 counts as success. Any other code, a missing data
                    // object or an unparseable reply ends in error, with the server's message or a
                    // fixed text.
                    if (result.result == 1) {
                        if (result.data != null) {
                            webView.loadDataWithBaseURL(null, result.data.detail, "text/html", "utf-8", null);
                        } else {
                            error(TextUtils.isEmpty(result.message) ? "加载失败" : result.message);
                        }
                    } else {
                        error(TextUtils.isEmpty(result.message) ? "失败" : result.message);
                    }
                } else {
                    error("加载失败");
                }
            }

            @Override
            public void error(Object error) {
                // Posting through errorHandler runs the fallback on the looper the handler was
                // created with, the main thread for an Activity field, so the WebView is only
                // touched on the UI thread.
                Message message = new Message();
                message.what = 1;
                message.obj = error;
                errorHandler.sendMessage(message);
            }
        });
    }

    /**
     * Gson target for the reply's data object; the detail field name must match the JSON key for
     * the HTML to be filled in.
     */
    private class Data implements HttpRequestResult.DataCheck {
        String detail;

        @Override
        public boolean checkValidity() {
            return false;
        }
    }
}
