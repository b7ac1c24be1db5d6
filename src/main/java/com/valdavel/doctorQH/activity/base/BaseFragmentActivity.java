/*
 * FragmentActivity counterpart of the AppCompat base activity. It shares Gson, preferences, a
 * loading dialog, an error-dialog handler, the same 72-hour login expiry check on resume, and the
 * login-then-callback flow on request code 256. Unlike that base, it sends HTTP requests itself
 * with Ion and has no picture handling or background thread.
 */
package com.valdavel.doctorQH.activity.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.valdavel.doctorQH.activity.LoginActivity;
import com.valdavel.doctorQH.model.HttpRequestCallBack;
import com.valdavel.doctorQH.model.HttpRequestCallBackHelper;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.IOException;
import java.io.InputStream;

public class BaseFragmentActivity extends FragmentActivity implements HttpRequestCallBackHelper {

    protected Gson gson;
    /**
     * Anonymous subclass built with the no-argument constructor, so it binds to the looper of the
     * thread constructing the activity; msg.obj must be a String or the cast throws.
     */
    protected Handler errorHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String str = (String) msg.obj;
            new SweetAlertDialog(BaseFragmentActivity.this, SweetAlertDialog.ERROR_TYPE)
                    .setContentText(str)
                    .setConfirmText("确认")
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.cancel();
                        }
                    })
                    .show();
        }
    };

    protected SharedPreferences prefs;

    public BaseFragmentActivity() {
        super();
        gson = new Gson();
    }

    protected SweetAlertDialog loadDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("com.valdavel.doctorQH", Context.MODE_PRIVATE);
        // Created eagerly; getLoadDialog only rebuilds it if it is null.
        loadDialog = DoctorUtil.getLoadDialog(this, null);
    }

    @Override
    public SweetAlertDialog getLoadDialog() {
        if (loadDialog == null) {
            loadDialog = DoctorUtil.getLoadDialog(this, null);
        }
        return loadDialog;
    }

    @Override
    public Handler getHandler() {
        return errorHandler;
    }

    /**
     * Sends bs_code and reqData's JSON text as form body fields with a 20000 ms timeout; reqData
     * must be non-null, while hcb may be null. The callback gets beforeRequest before sending,
     * then afterRequest on completion, error text if an exception came back, and the body as a
     * String via onReturnString. A JsonSyntaxException from streamToString or onReturnString
     * becomes a parse-error message, and an IOException an IO-error message.
     */
    public void httpRequest(String url, JsonObject reqData, String bsCode, final HttpRequestCallBack hcb) {
        if (null != hcb) {
            hcb.beforeRequest();
        }
        Ion.with(this).
                load(url).
                setHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8").
                setHeader("Accept", "application/json").
                setTimeout(20000).
                setBodyParameter("bs_code", bsCode).
                setBodyParameter("reqData", reqData.toString()).
                asInputStream().setCallback(new FutureCallback<InputStream>() {
            @Override
            public void onCompleted(Exception e, InputStream result) {
                if (null != hcb) {
                    hcb.afterRequest();
                }
                if (null != e && null != hcb) {
                    hcb.error("网络异常,请检查网络设置!");
                }
                if (null != result) {
                    try {
                        String string = DoctorUtil.streamToString(result);
                        if (null != hcb) {
                            hcb.onReturnString(string);
                        }
                    } catch (JsonSyntaxException e1) {
                        if (null != hcb) {
                            hcb.error("后台数据解析异常");
                        }
                    } catch (IOException e1) {
                        if (null != hcb) {
                            hcb.error("后台数据IO异常");
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkLastLoginDate();
    }

    private void checkLastLoginDate() {
        // Same expiry rule as the AppCompat base. Skipped for classes isNotCheckClass accepts or
        // when login_date is 0; otherwise anything older than 259,200,000 ms (72 hours) sends the
        // user to LoginActivity and finishes this activity.
        if (DoctorUtil.isNotCheckClass(this.getClass())) return;
        SharedPreferences prefs = getSharedPreferences("com.valdavel.doctorQH", Context.MODE_PRIVATE);
        long loginDateStamp = prefs.getLong("login_date", 0);
        if (loginDateStamp == 0) {
            return;
        }
        if (System.currentTimeMillis() - loginDateStamp > 72 * 60 * 60 * 1000) {
            Toast.makeText(this, "登录超时，请重新登录！", Toast.LENGTH_LONG).show();
            Intent intent = new Intent(this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            overridePendingTransition(0, 0);
        }
    }

    /**
     * 检查用户信息，异常则返回false
     */
    protected boolean checkUserInfo() {
        return DoctorUtil.isLogin(this);
    }

    /**
     * 登录成功后回调
     */
    protected Runnable loginCallback;

    /**
     * 启动登录，并且在登录成功后执行callback
     * @param callback 登录成功后执行的回调
     */
    public void loginAndCallback(Runnable callback) {
        // A null callback starts no login. The callback runs only after request 256 returns
        // RESULT_OK; calling again before that replaces it.
        if (callback == null) {
            return;
        }
        Intent intent = new Intent(this, LoginActivity.class);
        intent.setPackage(this.getPackageName());
        // 登录页不保留在历史栈中
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.putExtra("is_for_result", true);
        startActivityForResult(intent, 256);
        loginCallback = callback;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 256 with RESULT_OK is handled. The stored callback runs on the UI thread
        // and stays in loginCallback afterwards.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 256:
                    if (loginCallback != null) {
                        runOnUiThread(loginCallback);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 检查用户信息，已登录则直接执行callback，否则尝试登录并在登录成功后执行callback
     * @param callback 要执行的回调
     */
    public void checkUserInfoAndCallback(Runnable callback) {
        if (callback == null) {
            return;
        }
        // When already logged in, runOnUiThread runs the callback immediately on the UI thread or
        // posts it from another thread.
        if (checkUserInfo()) {
            runOnUiThread(callback);
            return;
        }
        loginAndCallback(callback);
    }
}
