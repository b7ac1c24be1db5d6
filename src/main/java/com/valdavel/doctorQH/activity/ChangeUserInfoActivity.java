/*
 * Lets the user change the stored display name and, optionally, the phone number after an SMS code
 * check. onCreate loads the profile from the inherited prefs, while the phone field's text watcher
 * keeps the phone field in sync with what is typed. getCodeEvent asks the server to send a code,
 * then locks the phone input and starts a 60-second countdown. onClickEvent either calls
 * modifyUserInfo directly when no code was typed, or verifies the code first and reaches
 * modifyUserInfo through verificationCodeHandler. modifyUserInfo checks the old number, submits
 * the change and, on success, writes the new values back to prefs.
 */
package com.valdavel.doctorQH.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;
import com.valdavel.doctorQH.model.HttpRequestCallBackSimple;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.valdavel.doctorQH.util.Result;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChangeUserInfoActivity extends BaseAppCompatActivity {
    /**
     * oldPhone stays the stored number for comparison; phone starts as the same value but is
     * overwritten by the text watcher whenever the user edits the phone field.
     */
    private String hosCode, hosName, cityCode, sex, identy_id, pre_name, phone, oldPhone, now_name;
    private MaterialEditText register_input_phone, register_treat_no, register_person_name, register_verification_code, register_input_old_phone;
    private TextView get_cdoe;
    private String token;
    private TimeCount timeCount;

    /**
     * The no-argument Handler binds to the thread that creates the activity, so a successful code
     * check in the HTTP callback runs modifyUserInfo on that thread rather than inside the
     * callback.
     */
    private Handler verificationCodeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            modifyUserInfo();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_user_info);
        initActionBar();
        loadDialog.setTitleText("正在修改基本信息...");
        initActionBar();
        hosCode = prefs.getString("hospital_code", "");
        hosName = prefs.getString("hospital_name", "");
        cityCode = prefs.getString("user_city_code", "");
        sex = prefs.getString("user_sex", "");
        identy_id = prefs.getString("identyId", null);
        pre_name = prefs.getString("user_name", null);
        oldPhone = prefs.getString("user_phone", null);
        // phone keeps the real stored number even though the field shows a masked copy, so
        // requests use the full digits unless the user types a new one.
        phone = prefs.getString("user_phone", null);
        token = prefs.getString("token", null);

        register_input_old_phone = (MaterialEditText) findViewById(R.id.register_input_old_phone);
        get_cdoe = (TextView) findViewById(R.id.register_click_get_cdoe);
        register_input_phone = (MaterialEditText) findViewById(R.id.register_input_phone);
        // Each digit with at least three digits before it and four after it is starred, so
        // 12345678901 is shown as 123****8901.
        register_input_phone.setText(TextUtils.isEmpty(phone) ? "" : phone.replaceAll("(?<=\\d{3})\\d(?=\\d{4})", "*"));
        // The watcher is added after the masked text is set, so the masked value never reaches
        // phone; only the user's own edits replace it.
        register_input_phone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                phone = register_input_phone.getText().toString();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        register_verification_code = (MaterialEditText) findViewById(R.id.register_verification_code);
        register_person_name = (MaterialEditText) findViewById(R.id.register_person_name);
        register_person_name.setText(TextUtils.isEmpty(pre_name) ? "" : pre_name);
        register_treat_no = (MaterialEditText) findViewById(R.id.register_treat_no);
    }

    @Override
    protected void onDestroy() {
        // Cancelling the countdown stops onTick and onFinish from updating get_cdoe after the
        // activity is gone.
        if (timeCount != null) {
            timeCount.cancel();
            timeCount = null;
        }
        super.onDestroy();
    }

    private void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        //不显示logo
        actionBar.setDisplayShowHomeEnabled(false);
        //显示自定义文本
        actionBar.setDisplayShowCustomEnabled(true);
        //隐藏显示标题
        actionBar.setDisplayShowTitleEnabled(false);
        //添加自定义布局
        View customView = getLayoutInflater().inflate(R.layout.layout_title_back_bar, null);
        actionBar.setCustomView(customView,
                new ActionBar.LayoutParams(
                        ActionBar.LayoutParams.MATCH_PARENT,
                        ActionBar.LayoutParams.MATCH_PARENT));
        Toolbar toolbar = (Toolbar) customView.getParent();
        toolbar.setContentInsetsAbsolute(0, 0);
        TextView title_text = (TextView) customView.findViewById(R.id.title_text);
        title_text.setText("修改基本信息");
    }

    /**
     * 返回按钮点击
     *
     * @param view
     */
    public void onCancelEvent(View view) {
        this.finish();
        this.overridePendingTransition(0, 0);
    }

    /**
     * 发送验证码点击
     *
     * @param view
     */
    public void getCodeEvent(View view) {
        // The code is requested for whatever phone currently holds: the stored number, or the
        // number the user typed.
        JsonObject param = DoctorUtil.getHttpDefaultJsonParam(this);
        param.addProperty("identy_id", identy_id);
        param.addProperty("phone", phone);
        param.addProperty("channel", "000000");
        param.addProperty("token", token);
        // service_type is added only when the app runs under this exact package name.
        if ("com.valdavel.doctorQH".equals(getPackageName())) {
            param.addProperty("service_type", "QH");
        }
        loadDialog.setTitleText("获取验证码中...");
        httpRequest("http://203.0.113.10:8088/rmc/mobile/web", param, "A_0100", new HttpRequestCallBackSimple(ChangeUserInfoActivity.this) {
            @Override
            public void onReturnString(String returnString) {
                Gson gson = new Gson();
                Result result = gson.fromJson(returnString, new TypeToken<Result>() {
                }.getType());
                if (result != null) {
                    if (result.result == 1) {
                        // The phone input is made unfocusable once the code is sent, so the number
                        // being verified can no longer be edited.
                        register_input_phone.setFocusable(false);
                        register_input_phone.setFocusableInTouchMode(false);
                        // With 60000 ms in total and a 1000 ms interval, onTick fires about once a
                        // second and the button stays disabled until onFinish.
                        timeCount = new TimeCount(60000, 1000);
                        timeCount.start();

                        Toast.makeText(getApplicationContext(), String.format("验证码已经发送到 %s 上", phone), Toast.LENGTH_SHORT).show();
                    } else {
                        error(result != null && !TextUtils.isEmpty(result.message) ? result.message : "失败");
                    }

                } else {
                    error(result != null && !TextUtils.isEmpty(result.message) ? result.message : "失败");
                }
            }

        });

    }

    /**
     * Returns true only when the whole value matches the pattern, not just part of it; a null
     * pattern gives false without compiling anything.
     */
    public boolean isValid(String formate, String value) {
        if (formate == null) {
            return false;
        } else {
            Pattern pattern = Pattern.compile(formate);
            Matcher matcher = pattern.matcher(value);
            return matcher.matches();
        }
    }

    /**
     * 提交点击
     *
     * @param view
     */
    public void onClickEvent(View view) {
        // An empty code field means a name-only change, so no verification request is sent.
        if (TextUtils.isEmpty(register_verification_code.getText().toString())) {
            modifyUserInfo();
        } else {
            register_verification_code.setError(null);
            JsonObject param = DoctorUtil.getHttpDefaultJsonParam(this);
            param.addProperty("identy_id", identy_id);
            // The code is checked against phone, the same number getCodeEvent used unless the
            // field changed in between.
            param.addProperty("phone", phone);
            param.addProperty("vcode", register_verification_code.getText().toString());
            param.addProperty("channel", "000000");
            param.addProperty("token", token);
            loadDialog.setTitleText("手机验证中...");
            httpRequest("http://203.0.113.10:8088/rmc/mobile/web", param, "A_0101", new HttpRequestCallBackSimple(ChangeUserInfoActivity.this) {
                @Override
                public void onReturnString(String returnString) {
                    Gson gson = new Gson();
                    Result result = gson.fromJson(returnString, new TypeToken<Result>() {
                    }.getType());
                    if (result != null) {
                        if (result.result == 1) {
                            // A passed check is handed to the handler, which then runs
                            // modifyUserInfo to send the actual profile change.
                            verificationCodeHandler.sendEmptyMessage(1);
                        } else {
                            error(result != null && !TextUtils.isEmpty(result.message) ? result.message : "失败");
                        }

                    } else {
                        error(result != null && !TextUtils.isEmpty(result.message) ? result.message : "失败");
                    }
                }

            });
        }

    }

    private void modifyUserInfo() {
        // The old number must be typed in full even on a name-only change; it is compared with
        // oldPhone, not with the masked field.
        String oldPhone1 = register_input_old_phone.getText().toString();
        if (oldPhone1 == null || oldPhone1.trim().length() == 0) {
            Toast.makeText(this, "请输入原手机号码", Toast.LENGTH_LONG).show();
            return;
        }
        // The comparison is exact and untrimmed, so leading or trailing spaces make a correct
        // number fail here.
        if (!TextUtils.equals(oldPhone1, oldPhone)) {
            Toast.makeText(this, "原手机号码错误", Toast.LENGTH_LONG).show();
            return;
        }
        final String verification_code = register_verification_code.getText().toString();
        now_name = register_person_name.getText().toString();

        // With no code and an unchanged name there is nothing to send, so the error is shown on
        // the name field and no request is made.
        if (TextUtils.isEmpty(verification_code) && TextUtils.equals(now_name, pre_name)) {
            register_person_name.setError("未做任何修改!");
            return;
        }
        register_person_name.setError(null);
        String treat_no = register_treat_no.getText().toString();
        JsonObject param = DoctorUtil.getHttpDefaultJsonParam(this);
        param.addProperty("identy_id", identy_id);
        param.addProperty("name", now_name);
        // phone is sent only on the verified path, so a name-only change never alters the number
        // on the server.
        if (!TextUtils.isEmpty(verification_code)) {
            param.addProperty("phone", phone);
        }
        param.addProperty("hos_code", hosCode);
        // The treatment number is optional and omitted entirely when blank, rather than being sent
        // as an empty string.
        if (!TextUtils.isEmpty(treat_no)) {
            param.addProperty("treate_no", treat_no);
        }
        param.addProperty("city_code", cityCode);
        param.addProperty("user_sex", sex);
        param.addProperty("token", token);

        loadDialog.setTitleText("修改信息中...");
        httpRequest("http://app.demo.example:8088/rmc/mobile/web", param, "T_00042", new HttpRequestCallBackSimple(ChangeUserInfoActivity.this) {
            @Override
            public void onReturnString(String returnString) {
                // now_name and verification_code are read again here, so the saved values match
                // what was sent in this request.
                Result registerResult = new Gson().fromJson(returnString, Result.class);
                if (registerResult != null) {
                    if (registerResult.result == 1) {
                        // Prefs are updated under the same conditions as the request: the phone is
                        // saved only when a code was entered.
                        SharedPreferences.Editor editor = prefs.edit();
                        if (!TextUtils.isEmpty(now_name)) {
                            editor.putString("user_name", now_name);
                        }
                        if (!TextUtils.isEmpty(verification_code)) {
                            editor.putString("user_phone", phone);
                        }
                        editor.commit();
                        // The screen closes only when the success dialog is confirmed, not as soon
                        // as the response arrives.
                        SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(ChangeUserInfoActivity.this, SweetAlertDialog.SUCCESS_TYPE)
                                .setTitleText(registerResult.message)
                                .setConfirmText("确认")
                                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sDialog) {
                                        sDialog.cancel();
                                        ChangeUserInfoActivity.this.finish();
                                        ChangeUserInfoActivity.this.overridePendingTransition(0, 0);
                                    }
                                });
                        sweetAlertDialog.show();
                    } else {
                        error(registerResult != null && !TextUtils.isEmpty(registerResult.message) ? registerResult.message : "失败");
                    }

                } else {
                    error(registerResult != null && !TextUtils.isEmpty(registerResult.message) ? registerResult.message : "失败");
                }
            }

        });
    }

    // 倒计时API 重写方法
    class TimeCount extends CountDownTimer {
        /**
         * The total length and the tick interval are both in milliseconds and are passed straight
         * to CountDownTimer.
         */
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
        }

        @Override
        public void onFinish() {
            // Re-enabling the button lets the user ask for a new code once the wait is over.
            get_cdoe.setEnabled(true);
            get_cdoe.setText("获取验证码");
        }

        @Override
        public void onTick(long millisUntilFinished) {
            get_cdoe.setEnabled(false);
            // Integer division rounds down, so 59400 ms left shows as 59.
            get_cdoe.setText("重新获取(" + millisUntilFinished / 1000 + ")秒后");
        }
    }
}
