/*
 * Shows one doctor's profile. The name, title and department come from the launching intent, and
 * the hospital name, hospital code and token come from shared preferences. The avatar is fetched
 * from the image URL passed in the intent, and the synopsis is requested from backend service
 * S_01032. onCreate binds the views, fills the static fields, starts the avatar load and ends by
 * calling getDoctorInfoData. That method's callback replaces the placeholder synopsis with the
 * returned detail or with a fixed fallback text.
 */
package com.valdavel.doctorQH.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.valdavel.doctorQH.view.ExpandableTextView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import java.io.IOException;
import java.io.InputStream;

public class DoctorInfoActivity extends BaseAppCompatActivity {
    private ExpandableTextView doctor_info_synopsis;
    private ImageView doctor_info_head;
    private TextView doctor_info_name;
    private TextView doctor_info_level;
    private TextView doctor_info_depment;
    private TextView doctor_info_hospital;

    private SharedPreferences prefs;
    /**
     * token, hos_code and hos_name are read from preferences, and the doctor fields from intent
     * extras; any of them is null when its key is missing.
     */
    private String token,doctor_code,doctor_url,doctor_name,doctor_level,dept_name,hos_code,hos_name;

    /**
     * Gson target for the S_01032 reply, matched by field name; only a reply whose result field
     * equals 1 is treated as a success.
     */
    private class Result {
        int result ;
        String message;
        Data data;
    }

    /**
     * Holds only doctor_detail, so Gson ignores any other keys in the reply's data object.
     */
    private class Data {
        public String doctor_detail;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_doctor_info);

        initActionBar();

        doctor_info_synopsis =(ExpandableTextView)findViewById(R.id.doctor_info_synopsis);
        // Shows a resource text until the synopsis request completes and overwrites it.
        doctor_info_synopsis.setText(getString(R.string.dummy_text1));
        doctor_info_name=(TextView)findViewById(R.id.doctor_info_name);
        doctor_info_level=(TextView)findViewById(R.id.doctor_info_level);
        doctor_info_depment=(TextView)findViewById(R.id.doctor_info_depment);
        doctor_info_hospital=(TextView)findViewById(R.id.doctor_info_hospital);
        doctor_info_head = (ImageView)findViewById(R.id.doctor_info_avatar);
        // Missing preference keys give null here, and those nulls are then put into the request
        // body as they are.
        prefs = getSharedPreferences("com.valdavel.doctorQH",MODE_PRIVATE);
        hos_name=prefs.getString("hospital_name", null);
        hos_code=prefs.getString("hospital_code", null);
        token=prefs.getString("token", null);

        //获取传过来的值,填写到界面上
        Intent intent = getIntent();
        doctor_name=intent.getStringExtra("doctor_name");
        doctor_level=intent.getStringExtra("doctor_zc");
        dept_name=intent.getStringExtra("department_name");
        doctor_code = intent.getStringExtra("doctor_code");
        doctor_url = intent.getStringExtra("doctor_url");

        doctor_info_name.setText(doctor_name);
        doctor_info_level.setText(doctor_level);
        doctor_info_depment.setText(dept_name);
        doctor_info_hospital.setText(hos_name);
        //加载网络头像
        Ion.with(DoctorInfoActivity.this)
                .load(doctor_url)
                .setHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8")
                .setHeader("Accept", "application/json")
                .setTimeout(12000)
                .withBitmap()
                .placeholder(R.drawable.doctor_photo)
                .error(R.drawable.doctor_photo)
                .intoImageView(doctor_info_head);
        // Called last because its callback writes into doctor_info_synopsis, which must already be
        // bound.
        getDoctorInfoData();
    }

    private void initActionBar() {
        ActionBar bar = getSupportActionBar();
        bar.setDisplayShowHomeEnabled(false);
        bar.setDisplayShowCustomEnabled(true);
        bar.setDisplayShowTitleEnabled(false);
        View v = getLayoutInflater().inflate(R.layout.layout_title_back_bar, null);
        bar.setCustomView(v, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        // The custom view's parent is the Toolbar behind the support action bar; zeroing its
        // content insets lets the title bar span the full width.
        Toolbar parent = (Toolbar) v.getParent();
        parent.setContentInsetsAbsolute(0, 0);
        ((TextView) v.findViewById(R.id.title_text)).setText(R.string.doctor_info);
    }

    /**
     * The public (View) signature is the form a layout's android:onClick handler takes; the zero
     * animations close the screen without a transition.
     */
    public void onCancelEvent(View v) {
        finish();
        overridePendingTransition(0, 0);
    }

    //医生简介查询 (S_01032)
    private void getDoctorInfoData() {
        // Starts from the shared default parameters and adds doctor, hospital and token; the whole
        // object is sent as the reqData form field next to the bs_code service name.
        JsonObject j =  DoctorUtil.getHttpDefaultJsonParam(this);
        j.addProperty("doctor_code",doctor_code);
        j.addProperty("hos_code",hos_code);
        j.addProperty("token",token);

        Ion.with(DoctorInfoActivity.this)
                .load("http://api.service.example:8088/rmc/mobile/web")
                .setHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8")
                .setHeader("Accept", "application/json")
                .setTimeout(12000)
                .setBodyParameter("bs_code", "S_01032")        //接口名
                .setBodyParameter("reqData", j.toString())
                .asInputStream()
                .setCallback(new FutureCallback<InputStream>() {
                    @Override
                    public void onCompleted(Exception e, InputStream in) {
                        // A request error shows the fallback text; the parsing below still runs if
                        // a stream arrived anyway.
                        if (e != null) {
                            doctor_info_synopsis.setText("暂无简介");
                        }
                        if (in != null) {
                            Gson gson = new Gson();
                            String json;
                            try {
                                json = DoctorUtil.streamToString(in);
                                Result result = gson.fromJson(json,new TypeToken<Result>(){}.getType());
                                // Success requires result 1 and a non-null data object; any other
                                // parsed reply falls back to the fixed text.
                                if(result != null && result.result == 1){
                                    if(result.data != null){
                                        doctor_info_synopsis.setText(result.data.doctor_detail);
                                    }else{
                                        doctor_info_synopsis.setText("暂无简介");
                                    }
                                }else{
                                    doctor_info_synopsis.setText("暂无简介");
                                }
                            } catch (JsonSyntaxException | IOException e1) {
                                doctor_info_synopsis.setText("暂无简介");
                            }
                        }
                    }
                });
    }
}
