/*
 * Receives Umeng push messages, lets the parent class handle each one, then parses the "body"
 * extra as JSON into a UMessage.
 */
package com.valdavel.doctorQH.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.umeng.message.UmengBaseIntentService;
import com.umeng.message.entity.UMessage;

import org.json.JSONObject;

public class MyPushIntentService extends UmengBaseIntentService {

       private static final String TAG = MyPushIntentService.class.getName();

       @Override
       protected void onMessage(Context context, Intent intent) {
           super.onMessage(context, intent);

           // A missing body or malformed JSON is logged and otherwise ignored.
           try {
               String message = intent.getStringExtra("body");
               JSONObject msgJson = new JSONObject(message);
               UMessage msg = new UMessage(msgJson);
           } catch (Exception e) {
               Log.e(TAG, "Failed to parse push message body", e);
           }
       }
   }
