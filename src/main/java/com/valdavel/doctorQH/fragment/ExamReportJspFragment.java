/*
 * Shows an exam report page in a WebView, built from the launching Intent's extras and the stored
 * login token. onCreate reads the token from the app's private preferences along with four extras.
 * onCreateView configures the WebView and loads the URL that getWebUrl builds from those fields,
 * so onCreate has to run first. exam_no and exam_date each carry up to two comma-separated values,
 * which become numbered query parameters.
 */
package com.valdavel.doctorQH.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.fragment.base.BaseFragment;

public class ExamReportJspFragment extends BaseFragment {

    private WebView webView;

    private String identy_id;
    private String hos_code;
    private String exam_no;
    private String exam_date;

    private SharedPreferences prefs;
    private String token;

    /*-----------------------------------------------------------------------------------*/

    /* onAttach */

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /*-----------------------------------------------------------------------------------*/

    /* onCreate */

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing token stays null and is later concatenated into the URL as the text "null".
        prefs = mActivity.getSharedPreferences("com.valdavel.doctorQH", Context.MODE_PRIVATE);
        token = prefs.getString("token", null);

        Intent intent = mActivity.getIntent();
        identy_id = intent.getStringExtra("identyId");
        hos_code = intent.getStringExtra("hospital_code");
        exam_no = intent.getStringExtra("exam_no");    // 逗号分隔的两个检查号
        exam_date = intent.getStringExtra("exam_date");   // 逗号分隔的两个日期
    }

    /*-----------------------------------------------------------------------------------*/

    /* onCreateView */

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_exam_jsp, container, false);

        webView = (WebView) rootView.findViewById(R.id.web_view);

        /*设置点开网页时不使用手机上默认的浏览器*/
        webView.setWebViewClient(new WebViewClient());
        //设置支持获取手势焦点，输入用户名、密码或其他
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        //设置支持javascript脚本
        webView.getSettings().setJavaScriptEnabled(true);

        //webView缓存设置
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        //加载网页
        webView.loadUrl(getWebUrl());

        return rootView;
    }
    /*-----------------------------------------------------------------------------------*/
    /*-----------------------------------------------------------------------------------*/
    /*-----------------------------------------------------------------------------------*/
    /*-----------------------------------------------------------------------------------*/
    /*-----------------------------------------------------------------------------------*/

    //获取报告单WEB 链接
    private String getWebUrl() {
        // The first value is split(",")[0]. For the second, a comma is appended and split is
        // called with limit -1 so that index 1 always exists: "A,B" becomes "A,B," → [A, B, ""] →
        // "B", and "A" becomes "A," → [A, ""] → "". A single value therefore gives an empty second
        // parameter instead of an exception. All values are concatenated without URL encoding.
        String newUrl = "http://app.report-service.example:8088/rmc/exam_e_jl.jsp?" +
                "identy_id=" + identy_id +
                "&hos_code=" + hos_code +
                "&exam_no1=" + exam_no.split(",")[0] +
                "&exam_no2=" + (exam_no + ",").split(",", -1)[1] +
                "&date1=" + exam_date.split(",")[0] +
                "&date2=" + (exam_date + ",").split(",", -1)[1] +
                "&token=" + token;
        return newUrl;
    }
    /*-----------------------------------------------------------------------------------*/
    /*-----------------------------------------------------------------------------------*/
    /*-----------------------------------------------------------------------------------*/
    /*-----------------------------------------------------------------------------------*/
    /*-----------------------------------------------------------------------------------*/

}
