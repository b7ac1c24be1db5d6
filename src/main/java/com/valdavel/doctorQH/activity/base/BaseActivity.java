/*
 * Base Activity that gives each subclass a loading dialog, an error-dialog Handler, a form-encoded
 * Ion POST helper and a login guard. onCreate opens the shared preferences and creates the loading
 * dialog. onResume redirects to LoginActivity when the stored login time is more than three days
 * old. httpRequest always uses a 20-second timeout and calls the callback's beforeRequest,
 * afterRequest and error or onReturnString in that order. A Runnable given to loginAndCallback or
 * checkUserInfoAndCallback runs only after LoginActivity returns RESULT_OK for request code 256.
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

/**
 * android.app.Activity的扩展，实现了当前登录状态检查的方法
 */
public class BaseActivity extends Activity implements HttpRequestCallBackHelper {

    /**
     * Holds the Runnable waiting for a successful login. A later call to loginAndCallback
     * overwrites it.
     */
    protected Runnable loginCallback;
    protected Gson gson = new Gson();
    protected SharedPreferences prefs;
    // 加载提示对话框
    protected SweetAlertDialog loadDialog;

    /**
     * android.app.Activity的扩展，实现了当前登录状态检查的方法
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preferences file named here is the one that holds the "login_date" value checked on
        // every resume.
        prefs = getSharedPreferences("com.valdavel.doctorQH", Context.MODE_PRIVATE);
        loadDialog = DoctorUtil.getLoadDialog(this,null);
    }

    /**
     * 检查Activity是否需要登录
     */
    @Override
    protected void onResume() {
        super.onResume();
        // redirect to LoginActivity if the login has expired
        checkLastLoginDate();
    }

    @Override
    public SweetAlertDialog getLoadDialog() {
        // Lazily rebuilds the dialog if the field was set to null.
        if (loadDialog == null) {
            loadDialog = DoctorUtil.getLoadDialog(this,null);
        }
        return loadDialog;
    }

    @Override
    public Handler getHandler() {
        return errorHandler;
    }

    /**
     * Assigned during construction, so it exists before onCreate. Anyone who posts to it must
     * supply a String message object.
     */
    protected Handler errorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A non-String msg.obj makes this cast throw ClassCastException.
            String errorMsg = (String) msg.obj;
            new SweetAlertDialog(BaseActivity.this, SweetAlertDialog.ERROR_TYPE)
                    .setContentText(errorMsg)
                    .setConfirmText("确认")
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.cancel();
                        }

                    }).show();
        }
    };

    private void checkLastLoginDate() {
        // Screens exempted by DoctorUtil never trigger the expiry redirect.
        if (DoctorUtil.isNotCheckClass(getClass())) {
            return;
        }

        // A default of 0 stands for no recorded login, and such users are never redirected here.
        long loginTimeStamp = getSharedPreferences("com.valdavel.doctorQH", Context.MODE_PRIVATE).getLong("login_date", 0);

        // 登录时间超过3天
        if (loginTimeStamp != 0 && System.currentTimeMillis() - loginTimeStamp > 3 * 24 * 60 * 60 * 1000) {

            // The threshold is 3 days, or 259,200,000 ms. For example, a login stored at 5,000
            // expires once the current time exceeds 259,205,000.
            Toast.makeText(this, "登录超时，请重新登录！", Toast.LENGTH_LONG).show();

            Intent targetIntent = new Intent(BaseActivity.this, LoginActivity.class);
            targetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // CLEAR_TOP removes activities stacked above an existing LoginActivity, and NEW_TASK
            // starts it as the root of a task.
            targetIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(targetIntent);

            // The expired screen is closed without an animation, so back does not return to it.
            finish();
            overridePendingTransition(0, 0);
        }

    }

    /**
     * 检查当前用户信息是否存在
     */
    protected boolean checkUserInfo() {
        return DoctorUtil.isLogin(this);
    }

    public void httpRequest(String url, JsonObject jsData, String bs_code, final HttpRequestCallBack callback) {
        // 请求之前调用接口
        if(callback != null){
            // Called before the request is built, so a loading indicator can appear before the
            // network call.
            callback.beforeRequest();
        }

        Ion.with(this)
                .load(url)
                .setHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8")
                .setHeader("Accept", "application/json")
                // 连接超时，默认20秒
                .setTimeout(20 * 1000)
                .setBodyParameter("bs_code", bs_code)
                .setBodyParameter("reqData", jsData.toString())
                .asInputStream()
                .setCallback(new FutureCallback<InputStream>() {
                    @Override
                    public void onCompleted(Exception e, InputStream inputStream) {
                        // 请求完成后调用接口
                        if ( callback  != null){
                            // afterRequest always runs first when the request completes, on
                            // success or failure alike.
                            callback.afterRequest();
                        }

                        if (e != null && callback != null) {
                            callback.error("网络异常,请检查网络设置!");
                        }

                        // A response body is read into a string and passed on unparsed, and an
                        // IOException while reading turns into an error callback.
                        if (inputStream != null) {
                            // 解析结果
                            try {
                                String resultMsg = DoctorUtil.streamToString(inputStream);
                                // 将结果返回给接口
                                if (callback != null) {
                                    callback.onReturnString(resultMsg);
                                }
                            } catch (JsonSyntaxException e1) {
                                if (callback != null) {
                                    callback.error("后台数据解析异常");
                                }
                            } catch (IOException e1) {
                                if (callback  != null) {
                                    callback.error("后台数据IO异常");
                                }
                            }
                        }
                    }
                });
    }


    /**
     * 跳转到登陆页面，当登陆成功后再执行Runnable
     *
     * @param runnable
     */
    public void loginAndCallback(Runnable runnable) {
        if (runnable == null) {
            return;
        }

        Intent intent = new Intent(this, LoginActivity.class);
        intent.setPackage(getPackageName());
        // NO_HISTORY means the login screen is not kept in the back stack after it finishes.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

        intent.putExtra("is_for_result", true);
        // 256 is the request code that onActivityResult matches to run the stored callback.
        startActivityForResult(intent, 256);

        loginCallback = runnable;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        //从登录页面中，登录完成后跳转回来
        if (resultCode == RESULT_OK) {
            // A cancelled login, or any other request code, leaves loginCallback unexecuted.
            if (requestCode == 256) {
                //跳转回来的时候，执行回调函数
                if (loginCallback != null) {
                    runOnUiThread(loginCallback);
                }
            }
        }
    }

    /**
     * 首先检查当前的用户信息，然后再跳转到登录页面
     *
     * @param runnable
     */
    public void checkUserInfoAndCallback(Runnable runnable) {
        if (runnable == null) {
            return;
        }

        // If the user is already logged in, the Runnable is posted now. Otherwise it is deferred
        // through the login screen.
        if (checkUserInfo()) {
            runOnUiThread(runnable);
        } else {
            loginAndCallback(runnable);
        }
    }
}
