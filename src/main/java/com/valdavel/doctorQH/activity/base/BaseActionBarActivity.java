/*
 * Base activity that every screen extending it uses to send form-encoded POST requests with Ion
 * and to keep users behind a login. onCreate opens the shared preferences and builds the loading
 * dialog. onResume then checks the stored login time and sends the user to LoginActivity once it
 * is more than three days old. httpRequest reports to an HttpRequestCallBack in a fixed order:
 * beforeRequest, then afterRequest, then error or onReturnString. loginAndCallback and
 * checkUserInfoAndCallback store a Runnable, and onActivityResult runs it when the login screen
 * returns RESULT_OK for request code 256.
 */
package com.valdavel.doctorQH.activity.base;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBarActivity;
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
 * android.support.v7.app.ActionBarActivity的扩展，实现了当前登录状态检查的方法
 */
public class BaseActionBarActivity extends ActionBarActivity implements HttpRequestCallBackHelper{

    /**
     * Set by loginAndCallback and read by onActivityResult. Only the latest Runnable is kept, so a
     * second call before the result arrives replaces the first.
     */
    protected Runnable loginCallback;
    protected Gson gson = new Gson();
    /**
     * Set to this activity in onCreate, so it is null until onCreate has run.
     */
    protected Context mContext;
    protected SharedPreferences prefs;
    // 加载提示对话框
    protected SweetAlertDialog loadDialog;

    /**
     * android.support.v7.app.ActionBarActivity的扩展，实现了当前登录状态检查的方法
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        // The same preferences file that checkLastLoginDate reads "login_date" from.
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

    /**
     * 获取一个提示框
     * @return
     */
    @Override
    public SweetAlertDialog getLoadDialog() {
        // Rebuilds the dialog if a subclass cleared the field, so callers always get a dialog
        // object.
        if (loadDialog == null) {
            loadDialog = DoctorUtil.getLoadDialog(this,null);
        }
        return loadDialog;
    }

    /**
     * 返回当前的 Handler，返回线程安全的错误提示框Handler
     * @return
     */
    @Override
    public Handler getHandler() {
        return errorHandler;
    }

    /**
     * Initialized with the activity instance, before onCreate runs. The no-argument Handler binds
     * to the Looper of the thread that builds the activity.
     */
    protected Handler errorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Senders must put a String in msg.obj, because any other object makes this cast throw
            // ClassCastException.
            String errorMsg = (String) msg.obj;
            new SweetAlertDialog(BaseActionBarActivity.this, SweetAlertDialog.ERROR_TYPE)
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

    /**
     * Convenience overload that always passes a 20,000 ms timeout.
     */
    public void httpRequest(String url, JsonObject jsData, String bs_code, final HttpRequestCallBack callback) {
        this.httpRequest(url, jsData, bs_code, 20 * 1000, callback);
    }

    /**
     * 默认的请求方式,本质是一个POST http请求
     * <pre>
     * 1.重要方法
     * 2.请求地址url
     * 3.请求Json数据
     * 4.请求业务编码
     * 5.连接超时时间，0默认为20秒
     * 5.回调函数
     * </pre>
     */
    public void httpRequest(String url, JsonObject jsData, String bs_code, int timeOut, final HttpRequestCallBack callback) {

        // 请求之前调用接口
        if(callback != null){
            // Runs before the request is built, so a caller can show the loading dialog before any
            // network work starts.
            callback.beforeRequest();
        }


        Ion.with(this)
                .load(url)
                .setHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8")
                .setHeader("Accept", "application/json")
                        // 连接超时，默认20秒
                .setTimeout(timeOut <= 0 ? 20 * 1000 : timeOut)
                .setBodyParameter("bs_code", bs_code)
                .setBodyParameter("reqData", jsData.toString())
                .asInputStream()
                .setCallback(new FutureCallback<InputStream>() {
                    @Override
                    public void onCompleted(Exception e, InputStream inputStream) {
                        // 请求完成后调用接口
                        if (callback != null){
                            // Always the first callback on completion, whether the request
                            // succeeded or failed.
                            callback.afterRequest();
                        }

                        // A network failure produces only this generic message, and the exception
                        // itself is not passed on.
                        if (e != null && callback != null) {
                            callback.error("网络异常,请检查网络设置!");
                        }

                        // The raw response text is handed over as a string, and any JSON parsing
                        // is left to the callback.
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

    //Android中可以通过判断SharedPreference 的过期时长来判断用户是否处于登陆状态

    private void checkLastLoginDate() {
        // Classes that DoctorUtil exempts skip the expiry check entirely.
        if (DoctorUtil.isNotCheckClass(getClass())) {
            return;
        }

        SharedPreferences prefs = getSharedPreferences("com.valdavel.doctorQH", Context.MODE_PRIVATE);
        // A value of 0 means no login time was stored, and the condition below treats that as
        // never expiring.
        long loginTimeStamp = prefs.getLong("login_date", 0);
        //如果登陆时间超过3天
        if (loginTimeStamp != 0 && System.currentTimeMillis() - loginTimeStamp > 3 * 24 * 60 * 60 * 1000) {
            // Three days is 259,200,000 ms, which still fits in an int. For example, a login
            // stored at 1,000 with the current time at 259,201,001 gives a difference of
            // 259,200,001, so the user is redirected.
            Toast.makeText(this, "登录超时，请重新登录！", Toast.LENGTH_LONG).show();

            Intent targetIntent = new Intent(BaseActionBarActivity.this, LoginActivity.class);
            // NEW_TASK together with CLEAR_TOP brings the login screen forward and clears any
            // activities above an existing instance of it.
            targetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            targetIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(targetIntent);

            // Finishing stops the user from pressing back into the expired screen, and the zero
            // transition animations hide the switch.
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
        // NO_HISTORY keeps the login screen out of the back stack once the user leaves it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

        intent.putExtra("is_for_result", true);
        // Request code 256 is the value onActivityResult checks before running loginCallback.
        startActivityForResult(intent, 256);

        loginCallback = runnable;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        //从登录页面中，登录完成后跳转回来
        if (resultCode == RESULT_OK) {
            // Results with other request codes, and cancelled logins, leave the stored callback
            // unexecuted.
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

        // A logged-in user gets the Runnable posted right away. Otherwise it waits until the login
        // screen returns RESULT_OK.
        if (checkUserInfo()) {
            runOnUiThread(runnable);
        } else {
            loginAndCallback(runnable);
        }
    }
}
