/*
 * Runs a phone-verified account cancellation: when the window attaches it asks the server to text
 * a code to the stored phone, the user types the code, and a verify call followed by a
 * cancellation call closes the account. identyId, token and phone are read once from private
 * preferences in onCreate and reused by every request. Each server callback parses a Result and
 * treats only result == 1 as success. Every failure path goes through errorHandler, which clears
 * the code field and shows an error dialog. After cancellation succeeds and its dialog is
 * confirmed, PushAgentTask removes the push alias, deletes the login keys and returns to
 * LoginActivity.
 */
package com.valdavel.doctorQH.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;
import com.valdavel.doctorQH.model.HttpRequestCallBackSimple;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.valdavel.doctorQH.util.Result;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.umeng.message.PushAgent;
import com.umeng.message.proguard.k;

import org.json.JSONException;

public class LogoutActivity extends BaseAppCompatActivity {

    private TextView get_cdoe;
    private MaterialEditText register_verification_code;
    /**
     * Null when the key is missing from preferences; PushAgentTask then skips alias removal but
     * still clears the login state.
     */
    private String identyId;
    private String token;
    /**
     * Holds the running 60-second resend countdown so onDestroy can cancel it; each successful
     * code request replaces it with a new instance.
     */
    private TimeCount timeCount;
    private String phone;
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logout);
        // Kept as a field because PushAgentTask later edits this same preferences file to remove
        // the login keys.
        prefs = getSharedPreferences("com.valdavel.doctorQH", MODE_PRIVATE);
        identyId = prefs.getString("identyId", null);
        token = prefs.getString("token", null);
        phone = prefs.getString("user_phone", null);
        initActionBar();
        get_cdoe = (TextView) findViewById(R.id.logout_click_get_cdoe);
        register_verification_code = (MaterialEditText) findViewById(R.id.logout_verification_code);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Requesting the code on attach means the first code arrives without a tap; the request
        // body matches the one getCodeEvent builds.
        loadDialog.setTitleText("获取验证码中...");
        JsonObject param = DoctorUtil.getHttpDefaultJsonParam(LogoutActivity.this);
        param.addProperty("identy_id", identyId);
        param.addProperty("phone", phone);
        param.addProperty("channel", "000000");
        param.addProperty("token", token);
        // service_type is added only when the app runs under exactly this package name; any other
        // package sends the request without it.
        if (getPackageName().equals("com.valdavel.doctorQH")) {
            param.addProperty("service_type", "QH");
        }
        httpRequest("http://203.0.113.10:8088/rmc/mobile/web", param, "A_0100"
                , new HttpRequestCallBackSimple(this) {
                    @Override
                    public void error(Object errCode) {
                        Message message = new Message();
                        message.what = 1;
                        message.obj = errCode;
                        errorHandler.sendMessage(message);
                    }

                    @Override
                    public void onReturnString(String returnT) {
                        Result result = gson.fromJson(returnT, new TypeToken<Result>() {
                        }.getType());

                        // Gson returns null for an empty body, so a null Result or any result
                        // other than 1 goes to error(), with a generic message when the server
                        // sent none.
                        if (result == null || result.result != 1) {
                            error(result == null || TextUtils.isEmpty(result.message) ? "失败" : result.message);
                            return;
                        }
                        // 60000 ms total with 1000 ms ticks updates the button about once a
                        // second; it stays disabled until onFinish re-enables it.
                        timeCount = new TimeCount(60000, 1000);
                        timeCount.start();

                        Toast.makeText(getApplicationContext(), String.format("验证码已经发送到 %s 上", phone), Toast.LENGTH_SHORT).show();

                    }
                });
    }

    /**
     * Shared by every failing callback; clearing the code field means the user must type a code
     * again after any failure. Callbacks post here instead of touching views, so the dialog is
     * built on the main thread, which created this Handler while the activity was being
     * constructed.
     */
    private Handler errorHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            register_verification_code.setText(null);
            String err = (String) msg.obj;
            new SweetAlertDialog(LogoutActivity.this, SweetAlertDialog.ERROR_TYPE).setContentText(err).setConfirmText("确认")
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismiss();
                        }
                    }).show();

        }

        ;
    };

    private void initActionBar() {

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        View actionBarLayout = getLayoutInflater().inflate(R.layout.layout_title_back_bar, null);

        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT);
        actionBar.setCustomView(actionBarLayout, lp);
        // setCustomView places the inflated layout inside the support Toolbar, which is why its
        // parent can be cast; zero insets let the custom bar span the full width.
        Toolbar parent = (Toolbar) actionBarLayout.getParent();
        parent.setContentInsetsAbsolute(0, 0);

        TextView btntitle = (TextView) actionBarLayout.findViewById(R.id.title_text);
        btntitle.setText("用户注销");
    }

    /**
     * Closes the screen with no transition animation and leaves preferences and the account
     * unchanged.
     */
    public void onCancelEvent(View view) {
        finish();
        overridePendingTransition(0, 0);
    }

    public void onClickEvent(View view) {

        // Non-emptiness is the only local check; whether the code is correct is decided by the
        // server in the A_0101 call below.
        if (TextUtils.isEmpty(register_verification_code.getText().toString())) {
            register_verification_code.setError("验证码不能为空");
        } else {
            register_verification_code.setError(null);
            loadDialog.setTitleText("验证手机号码中...");
            JsonObject param = DoctorUtil.getHttpDefaultJsonParam(LogoutActivity.this);
            param.addProperty("identy_id", identyId);
            param.addProperty("phone", phone);
            param.addProperty("vcode", register_verification_code.getText().toString());
            param.addProperty("channel", "000000");
            param.addProperty("token", token);
            httpRequest("http://203.0.113.10:8088/rmc/mobile/web", param, "A_0101"
                    , new HttpRequestCallBackSimple(this) {
                        @Override
                        public void error(Object errCode) {

                            Message message = new Message();
                            message.what = 1;
                            message.obj = errCode;
                            errorHandler.sendMessage(message);
                        }

                        @Override
                        public void onReturnString(String returnT) {

                            Result result = gson.fromJson(returnT, new TypeToken<Result>() {
                            }.getType());

                            if (result == null || result.result != 1) {
                                error(result == null || TextUtils.isEmpty(result.message) ? "失败" : result.message);
                                return;
                            }
                            // On success the cancellation request is not sent inline; it is queued
                            // through verificationCodeHandler, so it starts from the main thread's
                            // message loop.
                            verificationCodeHandler.sendEmptyMessage(1);
                        }
                    });

        }


    }

    /**
     * Runs only after A_0101 succeeds. It sends the cancellation request T_00030 with a timeout
     * argument of 20 * 1000 = 20000 ms and reports failures through errorHandler like the other
     * calls.
     */
    private Handler verificationCodeHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            loadDialog.setTitleText("注销中...");
            JsonObject param = DoctorUtil.getHttpDefaultJsonParam(LogoutActivity.this);
            param.addProperty("identyId", identyId);
            param.addProperty("token", token);
            httpRequest("http://api.example:8088/rmc/mobile/web", param, "T_00030", 20 * 1000, new HttpRequestCallBackSimple(LogoutActivity.this) {
                @Override
                public void error(Object errCode) {
                    Message message = new Message();
                    message.what = 1;
                    message.obj = errCode;
                    errorHandler.sendMessage(message);
                }

                @Override
                public void onReturnString(String returnT) {
                    Result result = gson.fromJson(returnT, new TypeToken<Result>() {
                    }.getType());

                    // On success the server's message is shown. The local logout waits until the
                    // confirm button is pressed.
                    if (result != null && result.result == 1) {
                        new SweetAlertDialog(LogoutActivity.this, SweetAlertDialog.SUCCESS_TYPE)
                                .setTitleText(result.message)
                                .setConfirmText("确认")
                                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        sweetAlertDialog.cancel();
                                        // identyId is handed to the task as the push alias to
                                        // remove.
                                        new PushAgentTask().execute(identyId);
                                    }
                                }).show();
                    } else {

                        error(result == null || TextUtils.isEmpty(result.message) ? "失败" : result.message);
                    }
                }
            });
        };
    };

    /**
     * Bound to the resend button. It repeats the attach-time request but shows loadDialog first.
     * Repeated taps are prevented only because TimeCount keeps the button disabled during the
     * countdown.
     */
    public void getCodeEvent(View view) {
        this.loadDialog.setTitleText("获取验证码中...");
        loadDialog.show();
        JsonObject param = DoctorUtil.getHttpDefaultJsonParam(LogoutActivity.this);
        param.addProperty("identy_id", identyId);
        param.addProperty("phone", phone);
        param.addProperty("channel", "000000");
        param.addProperty("token", token);
        if (getPackageName().equals("com.valdavel.doctorQH")) {
            param.addProperty("service_type", "QH");
        }
        httpRequest("http://203.0.113.10:8088/rmc/mobile/web", param, "A_0100"
                , new HttpRequestCallBackSimple(this) {
                    @Override
                    public void error(Object errCode) {

                        Message message = new Message();
                        message.what = 1;
                        message.obj = errCode;
                        errorHandler.sendMessage(message);
                    }

                    @Override
                    public void onReturnString(String returnT) {
                        Result result = gson.fromJson(returnT, new TypeToken<Result>() {
                        }.getType());

                        if (result == null || result.result != 1) {
                            error(result == null || TextUtils.isEmpty(result.message) ? "失败" : result.message);
                            return;
                        }
                        timeCount = new TimeCount(60000, 1000);
                        timeCount.start();

                        Toast.makeText(getApplicationContext(), String.format("验证码已经发送到 %s 上", phone), Toast.LENGTH_SHORT).show();

                    }
                });
    }

    /**
     * NEW_TASK plus CLEAR_TOP starts LoginActivity and closes any activities stacked above an
     * existing LoginActivity instance; finish() then removes this screen.
     */
    private void goExit() {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * removeAlias runs in doInBackground, off the main thread. The preference cleanup and
     * navigation run in onPostExecute on the main thread, because goExit starts an activity.
     */
    class PushAgentTask extends AsyncTask<String, Void, Void> {

        String pushToken;

        @Override
        protected Void doInBackground(String... integers) {
            pushToken = integers[0];
            // With a null id the alias call is skipped, yet onPostExecute still runs, so the local
            // logout happens either way.
            if (pushToken != null) {
                PushAgent mPushAgent = PushAgent.getInstance(getApplicationContext());
                try {
                    // Exceptions from removeAlias are caught and only printed, so a failed unbind
                    // still leads to the preference cleanup and exit below.
                    mPushAgent.removeAlias(pushToken, "SINA_WEIBO");
                } catch (k.e e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Each listed key is removed in one edit. commit() writes synchronously, so the values
            // are already gone when goExit starts LoginActivity.
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("has_login");
            editor.remove("user_name");
            editor.remove("identyId");
            editor.remove("user_phone");
            editor.remove("user_sex");
            editor.remove("user_age");
            editor.remove("role");
            editor.remove("user_id");
            editor.commit();
            goExit();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops further onTick and onFinish calls, which would otherwise keep updating
        // the button of a destroyed activity.
        if (timeCount != null) {
            timeCount.cancel();
            timeCount = null;
        }
        super.onDestroy();
    }

    /**
     * Drives the resend button label. onTick shows whole seconds using integer division: 45600 ms
     * left displays 45, and 999 ms left displays 0.
     */
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
        }

        @Override
        public void onFinish() {// 计时完毕时触发
            get_cdoe.setEnabled(true);
            get_cdoe.setText("获取验证码");
        }

        @Override
        public void onTick(long millisUntilFinished) {// 计时过程显示
            get_cdoe.setEnabled(false);
            get_cdoe.setText("重新获取(" + millisUntilFinished / 1000 + ")秒后");
        }
    }
}
