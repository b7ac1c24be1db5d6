/*
 * Sends the doctor's exam and treatment open settings to the server. Each intent is handled on the
 * IntentService worker thread: the default request parameters from DoctorUtil are extended with
 * the stored identity id and the two settings from the intent extras. These are then posted as
 * form fields under business code "T_00043", and the reply is parsed into a Result whose code is
 * read.
 */
package com.valdavel.doctorQH.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;

import com.valdavel.doctorQH.util.DoctorUtil;
import com.valdavel.doctorQH.util.Result;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;

public class PermissionSettingService extends IntentService {

    private SharedPreferences prefs;

    public PermissionSettingService() {
        super("PermissionSettingService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = getSharedPreferences("com.valdavel.doctorQH", MODE_PRIVATE);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The request is only queued here; onHandleIntent returns at once and the callback runs
        // later.
        JsonObject jsonParam = DoctorUtil.getHttpDefaultJsonParam(this);
        String identyId = prefs.getString("identyId", null);
        // A missing preference or extra is sent as a JSON null for that property.
        jsonParam.addProperty("identy_id", identyId);
        String examOpen = intent.getStringExtra("EXAM_OPEN");
        String treatOpen = intent.getStringExtra("TREAT_OPEN");
        jsonParam.addProperty("exam_open", examOpen);
        jsonParam.addProperty("treat_open", treatOpen);

        // The JSON travels as a string inside the form field reqData, with a 20000 ms timeout.
        Ion.with(this).load("http://api.example:8088/rmc/mobile/web")
                .setHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8")
                .setHeader("Accept", "application/json")
                .setTimeout(20000)
                .setBodyParameter("bs_code", "T_00043")
                .setBodyParameter("reqData", jsonParam.toString())
                .asInputStream()
                .setCallback(new FutureCallback<InputStream>() {

                    @Override
                    public void onCompleted(Exception e, InputStream inputStream) {
                        Gson gson = new Gson();
                        try {
                            Type type = new TypeToken<Result>() {
                            }.getType();
                            Result result = gson.fromJson(DoctorUtil.streamToString(inputStream), type);
                            if (result != null) {
                                int resultCode = result.result;
                            }
                        }
                        catch (JsonSyntaxException | IOException e1) {
                        }
                    }
                });
    }
}
