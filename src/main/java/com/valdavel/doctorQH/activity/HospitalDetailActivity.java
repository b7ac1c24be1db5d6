/*
 * Shows one hospital's introduction in an ExpandableTextView, titled with the hospital name passed
 * in the intent. A placeholder string resource is shown first. A single request, carrying the
 * intent's hospital code and the stored token, then replaces it with the HTML-rendered hos_detail
 * on success. A non-success result goes through errorHandler, which swaps in a fixed
 * no-introduction message and shows an error dialog.
 */
package com.valdavel.doctorQH.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseActionBarActivity;
import com.valdavel.doctorQH.model.HttpRequestCallBackSimpleNoDialog;
import com.valdavel.doctorQH.model.HttpRequestResult;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.valdavel.doctorQH.view.ExpandableTextView;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

/**
 * 医院简介界面
 */
public class HospitalDetailActivity extends BaseActionBarActivity {
    private String hos_name;
    private String hos_code;
    private SharedPreferences prefs;
    private String token;
    private ExpandableTextView expandableTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_info);
        // Name and code come from the starting intent, not from preferences, so the caller must
        // supply both extras.
        hos_name = getIntent().getStringExtra("hospital_name");
        hos_code = getIntent().getStringExtra("hospital_code");
        expandableTextView = (ExpandableTextView) findViewById(R.id.doctor_info_synopsis);
        // Placeholder shown until a response arrives; it stays if the body cannot be parsed or
        // carries no data object.
        expandableTextView.setText(getResources().getString(R.string.dummy_text1));
        prefs = getSharedPreferences("com.valdavel.doctorQH", Context.MODE_PRIVATE);
        token = prefs.getString("token", null);
        initActionBar();
        // Called after the token is read and the title is set, since the request sends that token.
        getHospitalData();
    }

    private void initActionBar() {
        final ActionBar mActionBar = getSupportActionBar();
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayShowCustomEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(false);
        LayoutInflater mInflater = getLayoutInflater();
        View mCustomView = mInflater.inflate(R.layout.layout_title_back_bar, null);
        mActionBar.setCustomView(mCustomView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        Toolbar parent = (Toolbar) mCustomView.getParent();
        parent.setContentInsetsAbsolute(0, 0);
        TextView title = (TextView) mCustomView.findViewById(R.id.title_text);
        title.setText(hos_name);
    }

    public void onCancelEvent(View view) {
        // Reports cancellation to a caller that started this screen for a result.
        setResult(RESULT_CANCELED);
        finish();
        overridePendingTransition(0, 0);
    }

    private void getHospitalData() {
        final JsonObject param = DoctorUtil.getHttpDefaultJsonParam(this);
        param.addProperty("hos_code", hos_code);
        param.addProperty("token", token);
        httpRequest("http://api.example:8088/rmc/mobile/web", param, "S_00101", new HttpRequestCallBackSimpleNoDialog(this) {
            @Override
            public void onReturnString(String json) {
                HttpRequestResult<Data> result = gson.fromJson(json, new TypeToken<HttpRequestResult<Data>>() {
                }.getType());
                // Only success with a data object changes the text, and it goes through
                // Html.fromHtml so markup in hos_detail is rendered rather than shown literally.
                if (result != null) {
                    if (result.result == 1) {
                        if (result.data != null) {
                            expandableTextView.setText(Html.fromHtml(result.data.hos_detail));
                        }
                    } else {
                        error(result.message);
                    }
                }
            }

            @Override
            public void error(Object errorResponse) {
                Message message = new Message();
                message.what = 1;
                message.obj = errorResponse;
                errorHandler.sendMessage(message);
            }
        });
    }

    /**
     * Replaces the text with a fixed message before the dialog so a failed load does not leave the
     * placeholder showing; msg.obj is cast to String, so error must be given a string.
     */
    private Handler errorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            expandableTextView.setText("暂无医院简介");
            String string = (String) msg.obj;
            SweetAlertDialog dialog = new SweetAlertDialog(HospitalDetailActivity.this, SweetAlertDialog.ERROR_TYPE);
            dialog.setContentText(string)
                    .setConfirmText("确认")
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            sDialog.cancel();
                        }
                    })
                    .show();
        }
    };

    /**
     * Response data as decoded by Gson; only hos_detail is read here.
     */
    private class Data implements HttpRequestResult.DataCheck {
        public String position;
        public String hos_detail;

        @Override
        public boolean checkValidity() {
            return false;
        }
    }
}
