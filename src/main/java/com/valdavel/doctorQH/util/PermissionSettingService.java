/*
 * An IntentService that, for each intent, builds a JSON request from the stored identity id and
 * two permission extras and posts it as a form body to a remote endpoint. The reply is parsed into
 * Result on Ion's callback.
 */
package com.valdavel.doctorQH.util;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.IOException;
import java.io.InputStream;

public class PermissionSettingService extends IntentService {

    /**
     * Assigned in onCreate, which runs before any intent reaches onHandleIntent.
     */
    private SharedPreferences prefs;

    public PermissionSettingService(){
        // IntentService uses this name for its worker thread.
        super("PermissionSettingService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = getSharedPreferences("com.valdavel.doctorQH", Context.MODE_PRIVATE);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        JsonObject json = new JsonObject();
        // Falls back to null when no identity id has been saved.
        json.addProperty("identy_id", prefs.getString("identyId",null));
        json.addProperty("exam_open", intent.getStringExtra("EXAM_OPEN"));
        json.addProperty("treat_open", intent.getStringExtra("TREAT_OPEN"));

        // The request runs asynchronously, so onHandleIntent returns before the reply arrives. The
        // JSON travels as text in the reqData form field, and the timeout is 20000 ms, or 20
        // seconds.
        Ion.with(this)
                .load("http://203.0.113.10:8088/rmc/mobile/web")
                .setHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8")
                .setHeader("Accept", "application/json")
                .setTimeout(20000)
                .setBodyParameter("bs_code", "T_00043")
                .setBodyParameter("reqData", json.toString())
                .asInputStream()
                .setCallback(new FutureCallback<InputStream>() {
                    @Override
                    public void onCompleted(Exception e, InputStream resultStream) {
                        if (e != null){
                            System.out.println("Exception");
                        }
                        Gson gson = new Gson();
                        Result returnResult = null;
                        try {
                            // Gson returns null for an empty body, which is why the result is
                            // checked before use.
                            returnResult = gson.fromJson(DoctorUtil.streamToString(resultStream), new TypeToken<Result>(){}.getType());
                            if (returnResult != null) {
                                int result = returnResult.result;
                            }
                        } catch (JsonSyntaxException | IOException jsonSyntaxException) {
                            //异常不做处理
                        }
                    }
                });
    }
}
