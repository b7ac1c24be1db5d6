/*
 * Hosts a patient self-assessment page from the app's assets in a WebView and lets that page load
 * and save its data through the server. The page calls the android_yjk bridge; each bridge method
 * hops to the UI thread and calls the matching activity method, which posts a request and on
 * success passes JSON as a quoted string to the page function named as callback. Loading reveals
 * the save button unless the stored status is "2"; the button asks the page to run
 * checkAndSaveData, and a successful save sets status "2" and hides the button again. Back and
 * cancel step through page history before closing with RESULT_CANCELED.
 */
package com.valdavel.doctorQH.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;
import com.valdavel.doctorQH.model.HttpRequestCallBackSimple;
import com.valdavel.doctorQH.model.HttpRequestResult;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.google.gson.JsonObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class HzzpActivity extends BaseAppCompatActivity implements View.OnClickListener {
    private static final String HZZP_URL = "http://app.server.example:18099/rmc/hosAppService";
    /**
     * Only URLs with this prefix and no ".." segment stay in the WebView that carries the bridge.
     */
    private static final String LOCAL_PAGE_PREFIX = "file:///android_asset/";

    private WebView webView;
    /**
     * Fallback hospital code, replaced in onCreate by the stored hospital_code when one exists.
     */
    private String hos_code = "510000000006";
    private String type = "ipi";
    private String apply_id = "e227784f11d8c0511784";
    private String ipi_reg_no = "00892699";
    /**
     * Save control in the custom action bar, kept INVISIBLE until loaded data allows saving and
     * again after a successful save.
     */
    private View btnSave;

    private String token;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // prefs is inherited from the base activity; the token is sent with both requests.
        token = prefs.getString("token", null);
        hos_code = prefs.getString("hospital_code", hos_code);
        initActionBar();
        setContentView(R.layout.activity_simple_web_view);

        Intent intent = getIntent();
        this.type = intent.getStringExtra("type");
        // A missing or empty type falls back to "ipi".
        this.type = TextUtils.isEmpty(this.type) ? "ipi" : this.type;
        // Unlike type, these two take the intent values as given, so a missing extra leaves them
        // null.
        this.apply_id = intent.getStringExtra("apply_id");
        this.ipi_reg_no = intent.getStringExtra("ipi_reg_no");

        webView = (WebView) findViewById(R.id.web_view);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true keeps the WebView from loading the URL itself; false lets it
                // load.
                if (url == null) {
                    return true;
                }
                if (url.startsWith(LOCAL_PAGE_PREFIX) && !url.contains("..")) {
                    return false;
                }
                //非本地页面交给系统打开，不在带有js接口的webview中加载
                try {
                    // Anything else goes to whichever app handles ACTION_VIEW; with no such app
                    // the failure is logged and the current page stays.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return true;
            }
        });
        setWebView(webView);
        // Page scripts reach this object as window.android_yjk, which needs the JavaScript setting
        // turned on in setWebView.
        JavaScriptInterface javaScriptInterface = new JavaScriptInterface();
        webView.addJavascriptInterface(javaScriptInterface, "android_yjk");
        webView.loadUrl("file:///android_asset/mui/ss_hzzp.html");
    }

    private void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        // 显示自定义布局
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        View customActionBarView = getLayoutInflater().inflate(R.layout.layout_title_back_text, null);
        actionBar.setCustomView(customActionBarView,
                new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                        ActionBar.LayoutParams.MATCH_PARENT));
        // The custom view sits directly in the support Toolbar; clearing its content insets lets
        // the view span the full width.
        Toolbar parent = (Toolbar) customActionBarView.getParent();
        parent.setContentInsetsAbsolute(0, 0);
        ((TextView) customActionBarView.findViewById(R.id.title_text)).setText("患者自评");
        btnSave = (TextView) customActionBarView.findViewById(R.id.extra_text);
        ((TextView) btnSave).setText("保存");
        btnSave.setOnClickListener(this);
        btnSave.setVisibility(View.INVISIBLE);
    }

    /**
     * 标题栏关闭按钮
     */
    public void onCancelEvent(View v) {
        //如果有可回退的页面，则回退，否则直接关闭activity
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            setResult(RESULT_CANCELED);
            finish();
            overridePendingTransition(0, 0);
        }
    }

    /**
     * setting the browser webview
     */
    private void setWebView(WebView webView) {

        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        webView.getSettings().setJavaScriptEnabled(true);
        // LOAD_NO_CACHE bypasses the HTTP cache, while DOM storage, database and app cache stay
        // available to the page scripts.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        try {
            // setAllowUniversalAccessFromFileURLs is looked up by reflection from API 16 and
            // turned on, letting scripts in asset pages reach content from any origin; reflection
            // failures are only logged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                Method m = webView.getSettings().getClass().getMethod("setAllowUniversalAccessFromFileURLs", boolean.class);
                if (m != null) {
                    m.invoke(webView.getSettings(), true);
                }
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }


    /**
     * 重写后退键处理，如果网页可以后退，则后退，否则直接关闭activity
     */
    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            setResult(RESULT_CANCELED);
            finish();
            overridePendingTransition(0, 0);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.extra_text) {
            //调用网页js方法进行数据的验证并收集，回调saveHzzpData方法
            callWebViewJavaScript(webView, "checkAndSaveData");
        }
    }

    /**
     * Holder for the apply identifiers; checkValidity returns false for any field values.
     */
    public static class SamApplyInfo implements HttpRequestResult.DataCheck {
        public String type;
        public String apply_id;
        public String ipi_reg_no;

        @Override
        public boolean checkValidity() {
            return false;
        }
    }

    /**
     * Bridge methods are called on a WebView background thread rather than the UI thread, so each
     * posts its work with runOnUiThread before touching views or starting requests.
     */
    @SuppressWarnings("unused")
    public class JavaScriptInterface {

        @JavascriptInterface
        public void getHzzpData(final String callback) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    HzzpActivity.this.getHzzpData(callback);
                }
            });
        }

        @JavascriptInterface
        public void saveHzzpData(final String data, final String callback) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    HzzpActivity.this.saveHzzpData(data, callback);
                }
            });
        }

        /**
         * 供网页js调用，与js中的同名方法配合使用，处理后退
         */
        @JavascriptInterface
        public void onBackPressed() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    HzzpActivity.this.onBackPressed();
                }
            });
        }
    }

    private void getHzzpData(final String callback) {
        // Request S_12004 carries the hospital, type, apply and registration identifiers plus the
        // token.
        JsonObject json = DoctorUtil.getHttpDefaultJsonParam(this);
        json.addProperty("hos_code", hos_code);
        json.addProperty("type", type);
        json.addProperty("apply_id", apply_id);
        json.addProperty("ipi_reg_no", ipi_reg_no);
        json.addProperty("token", token);
        final String function = "S_12004";
        httpRequest("http://app.server.example:8088/rmc/mobile/web", json, function, new HttpRequestCallBackSimple(this) {

            @Override
            public void onReturnString(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.optString("result", "0").equals("1")) {
                        //result=1，表示成功获取了数据
                        JSONObject dataObject = jsonObject.optJSONObject("data");
                        // data is the xml_data object inside data, or null when either level is
                        // missing.
                        JSONObject data = dataObject == null ? null : dataObject.optJSONObject("xml_data");
                        try {
                            // A null data or a missing SelfAssessment throws inside this try and
                            // is swallowed, leaving the button's visibility unchanged; status "2"
                            // is the saved state that saveHzzpData writes.
                            String status = data.optJSONObject("SelfAssessment").optString("status");
                            if (status == null || !status.equals("2")) {
                                //当status字段为空或者不等于2时，显示保存按钮，表示可保存
                                btnSave.setVisibility(View.VISIBLE);
                            }
                        } catch (Exception e) {

                        }
                        if (data != null) {
                            //在Js中的与参数callback同名的方法中，即可获取到后台传过来的数据data
                            callWebViewJavaScript(webView, callback, data.toString());
                        } else {
                            //没有获取到数据，直接报错
                            error("后台数据解析异常");
                        }
                    } else {
                        // A result other than "1", including a missing result read as "0", reports
                        // the server message.
                        error(jsonObject.optString("message", ""));
                    }
                } catch (JSONException e) {
                    // A body that is not JSON reports the same text as missing data.
                    error("后台数据解析异常");
                }
            }
        });
    }

    private void saveHzzpData(final String data, final String callback) {
        // The page's data string is sent as one string property under S_12005, with the same
        // identifiers as the load.
        JsonObject json = DoctorUtil.getHttpDefaultJsonParam(this);
        json.addProperty("hos_code", hos_code);
        json.addProperty("type", type);
        json.addProperty("apply_id", apply_id);
        json.addProperty("ipi_reg_no", ipi_reg_no);
        json.addProperty("data", data);
        json.addProperty("token", token);
        final String function = "S_12005";
        httpRequest("http://app.server.example:8088/rmc/mobile/web", json, function, new HttpRequestCallBackSimple(this) {
            @Override
            public void onReturnString(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String result = jsonObject.optString("result", "0");
                    String message = jsonObject.optString("message", "");
                    if (result.equals("1")) {
                        //请求成功后，手动把status字段改为2，防止重复编辑保存
                        JSONObject jsonDataBack = new JSONObject(data);
                        // The submitted JSON is parsed again, edited and handed back to the page,
                        // so the page sees what a fresh load would show; data that is not JSON
                        // ends in the JSONException branch.
                        jsonDataBack.optJSONObject("SelfAssessment").put("status", "2");
                        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                        btnSave.setVisibility(View.INVISIBLE);
                        callWebViewJavaScript(webView, callback, jsonDataBack.toString());
                    } else {
                        error(message);
                    }
                } catch (JSONException e) {
                    error("后台数据解析异常");
                }
            }
        });
    }

    /**
     * Builds a javascript: URL calling the named function, with each argument passed through
     * JSONObject.quote, which wraps it in double quotes and escapes quotes, backslashes and
     * control characters. For example cb with {"a":1} becomes javascript:cb("{\"a\":1}"), and cb
     * with no arguments becomes javascript:cb(); the function name is concatenated as given.
     */
    protected void callWebViewJavaScript(WebView webView, String function, String... paramArray) {
        StringBuilder paramBuilder = new StringBuilder();
        // A call with no varargs passes an empty array, so this check matters only when null is
        // passed explicitly.
        if (paramArray != null) {
            for (String param : paramArray) {
                // 参数作为转义后的js字符串字面量传入
                if (paramBuilder.length() == 0) {
                    paramBuilder.append(JSONObject.quote(param));
                } else {
                    paramBuilder.append(",").append(JSONObject.quote(param));
                }
            }
        }
        webView
                .loadUrl("javascript:" + function + "(" + paramBuilder.toString() + ")");
    }


}
