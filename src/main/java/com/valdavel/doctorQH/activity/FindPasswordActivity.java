/*
 * Resets a forgotten password, or moves the account to a new bound phone, through a chain of
 * server requests driven by two button handlers. getCodeEvent checks the ID number and asks the
 * server for the phone bound to it. It then picks the target phone: the bound one, or the typed
 * new one once the typed old one matches. It passes that phone to sendPhoneCheckCode, which
 * requests an SMS code and starts the resend countdown. onClickEvent validates the code and both
 * password fields and verifies the code; on success it signals verificationCodeHandler, which
 * sends the reset. identy_id and phoneNumber, set in the first step, carry state into every later
 * request.
 */
package com.valdavel.doctorQH.activity;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;
import com.valdavel.doctorQH.model.HttpRequestCallBackSimple;
import com.valdavel.doctorQH.model.HttpRequestResult;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.rengwuxian.materialedittext.MaterialEditText;

public class FindPasswordActivity extends BaseAppCompatActivity {

    private MaterialEditText register_input_phone;
    private MaterialEditText register_verification_code;
    private MaterialEditText register_input_pwd;
    private MaterialEditText register_confirm_pwd;
    /**
     * The get-code button actually used: the default one, or the second one in new-phone mode;
     * TimeCount disables and relabels whichever one was picked here.
     */
    private TextView get_cdoe;
    /**
     * ID number captured when the bound-phone request is sent, then reused by the SMS, verify and
     * reset requests.
     */
    private String identy_id;
    /**
     * Phone the SMS code goes to; it is set only on a successful bound-phone reply, just before
     * sendPhoneCheckCode runs.
     */
    private String phoneNumber;
    private SharedPreferences prefs;
    /**
     * Session token read once from preferences; if none is stored it stays null and is added to
     * every request as a JSON null.
     */
    private String token;
    private TimeCount timeCount;
    private MaterialEditText old_phone_number;
    private MaterialEditText new_phone_number;

    //是否更换手机号
    private boolean isNewPhone = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_password);

        // The caller's isNewPhone extra selects the mode; a missing extra means a plain password
        // reset.
        isNewPhone = getIntent().getBooleanExtra("isNewPhone", false);
        prefs = getSharedPreferences("com.valdavel.doctorQH", MODE_PRIVATE);
        token = prefs.getString("token", null);
        // The inherited progress dialog is non-cancelable, and each request step below retitles
        // it.
        loadDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
        loadDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
        loadDialog.setCancelable(false);

        initActionBar();

        // This field is validated as an ID-card number by getCodeEvent, not as a phone number.
        register_input_phone = (MaterialEditText) findViewById(R.id.findpassword_input_phone);
        register_verification_code = (MaterialEditText) findViewById(R.id.findpassword_verification_code);
        register_input_pwd = (MaterialEditText) findViewById(R.id.findpassword_new);
        register_confirm_pwd = (MaterialEditText) findViewById(R.id.findpassword_again);
        old_phone_number = (MaterialEditText) findViewById(R.id.old_phone_number);
        new_phone_number = (MaterialEditText) findViewById(R.id.new_phone_number);

        // Plain reset hides the old and new phone fields; both modes pick a get-code button here
        // so the countdown updates the one the user sees.
        if (!isNewPhone) {
            old_phone_number.setVisibility(View.GONE);
            new_phone_number.setVisibility(View.GONE);
            get_cdoe = (TextView) findViewById(R.id.findpassword_get_cdoe);
            get_cdoe.setVisibility(View.VISIBLE);
        } else {
            old_phone_number.setVisibility(View.VISIBLE);
            new_phone_number.setVisibility(View.VISIBLE);
            get_cdoe = (TextView) findViewById(R.id.findpassword_get_cdoe2);
            get_cdoe.setVisibility(View.VISIBLE);
        }

    }

    private void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        LayoutInflater inflater = getLayoutInflater();
        View mActionBarView = inflater.inflate(R.layout.layout_title_back_bar, null);
        actionBar.setCustomView(mActionBarView, new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));

        // The custom view's parent is cast to Toolbar so its default content inset can be zeroed
        // and the bar spans the full width.
        Toolbar parent = (Toolbar)mActionBarView.getParent();
        parent.setContentInsetsAbsolute(0, 0);
        TextView titleView = (TextView)mActionBarView.findViewById(R.id.title_text);
        titleView.setText(R.string.findpassword);
    }

    /**
     * Confirm handler that expects getCodeEvent to have succeeded first, since only that path
     * fills identy_id and phoneNumber; each failed check marks its field and stops before any
     * request.
     */
    public void onClickEvent(View view) {
        if (TextUtils.isEmpty(register_verification_code.getText().toString())){
            register_verification_code.setError("短信验证码不能为空");
            return;
        }else {
            register_verification_code.setError(null);
        }
        // The lookahead asks for at least one digit, letter or underscore, and .{6,18} asks for a
        // length of 6 to 18; for example "abc123" passes, while "abc" fails on length.
        if (!register_input_pwd.validate("(?=.*(\\d|[a-z]|[A-Z]|_)).{6,18}",
                "6-18位,只能包含数字  大小写字母 下划线"))
            return;
        if (!register_confirm_pwd.validate("(?=.*(\\d|[a-z]|[A-Z]|_)).{6,18}",
                "6-18位,只能包含数字  大小写字母 下划线"))
            return;
        // Reached only after both fields passed the pattern, so a mismatch is the only failure
        // left to report.
        if (!register_confirm_pwd.getText().toString().equals(register_input_pwd.getText().toString())){
            register_confirm_pwd.setError("兩次密碼不一致");
            return;
        }else {
            register_confirm_pwd.setError(null);
        }
        loadDialog.setTitleText("正在验证手机号码...");

        JsonObject params = DoctorUtil.getHttpDefaultJsonParam(this);
        params.addProperty("identy_id", identy_id);
        params.addProperty("phone", phoneNumber);
        params.addProperty("vcode", register_verification_code.getText().toString());
        params.addProperty("channel", "000000");
        params.addProperty("token", token);
        // Verifies the SMS code against identy_id and phoneNumber; only a result of 1 continues,
        // through verificationCodeHandler, to the reset request.
        httpRequest("http://203.0.113.1:8088/rmc/mobile/web", params, "A_0101",
                new HttpRequestCallBackSimple(this) {
                    @Override
                    public void onReturnString(String result) {
                        HttpRequestResult<Data> hrr = new Gson().fromJson(result,
                                new TypeToken<HttpRequestResult<Data>>(){}.getType());
                        if (hrr != null && hrr.result == 1) {
                            verificationCodeHandler.sendEmptyMessage(1);
                        } else {
                            // A missing reply or an empty server message falls back to a fixed
                            // error text.
                            error(hrr == null || TextUtils.isEmpty(hrr.message)?"验证手机号码失败":hrr.message);
                        }
                    }
                });

    }

    /**
     * Get-code handler: validates the input, then looks up the phone bound to the ID number and
     * hands the chosen phone to sendPhoneCheckCode.
     */
    public void getCodeEvent(View view) {
        if (!LoginActivity.validate18Idcard(register_input_phone.getText().toString())) {
            register_input_phone.setError("请输入正确的身份证号码");
            return;
        } else {
            register_input_phone.setError(null);
        }
        // In new-phone mode both phone fields must be non-empty; whether the old one is right is
        // checked only when the server reply arrives.
        if (isNewPhone) {
            String new_phone = new_phone_number.getText().toString();
            if (TextUtils.isEmpty(old_phone_number.getText().toString())){
                old_phone_number.setError("请输入原手机号码");
                return;
            }
            if (TextUtils.isEmpty(new_phone)){
                new_phone_number.setError("请输入新手机号码");
                return;
            }
        }
        // Captured before the request, so the later verify and reset requests send the same ID
        // that was looked up.
        identy_id = register_input_phone.getText().toString();
        loadDialog.setTitleText("获取绑定手机号码...");

        JsonObject params = DoctorUtil.getHttpDefaultJsonParam(this);
        params.addProperty("identy_id", identy_id);
        params.addProperty("token", token);
        httpRequest("http://app.example:8088/rmc/mobile/web", params, "S_00012", new HttpRequestCallBackSimple(this) {
            @Override
            public void onReturnString(String result) {
                HttpRequestResult<Data> hrr = gson.fromJson(result,
                        new TypeToken<HttpRequestResult<Data>>(){}.getType());
                // Success also requires a data object, because the bound phone is read from it.
                if (hrr != null && hrr.result == 1 && hrr.data != null) {
                    // Locks the ID field so the ID behind the code that is sent cannot be edited
                    // before the reset.
                    register_input_phone.setFocusable(false);
                    register_input_phone.setFocusableInTouchMode(false);

                    if (!isNewPhone) {
                        phoneNumber = hrr.data.phone;
                    } else {
                        String oldPhoneNumber = old_phone_number.getText().toString();
                        // The typed old phone must equal the bound one exactly; otherwise an error
                        // message is posted and no code is requested.
                        if (!oldPhoneNumber.equals(hrr.data.phone)) {
                            Message message = new Message();
                            message.what = 1;
                            message.obj = "你填写的原手机号码与绑定的不一致！";
                            errorHandler.sendMessage(message);
                            return;
                        } else {
                            String newPhoneNumber = new_phone_number.getText().toString();
                            phoneNumber = newPhoneNumber;
                        }
                    }

                    sendPhoneCheckCode(phoneNumber);
                } else {
                    error(hrr == null || TextUtils.isEmpty(hrr.message)?"获取绑定手机号码失败":hrr.message);
                }
            }
        });
    }

    /**
     * Reply payload type shared by all four requests; only phone is read, and only from the
     * bound-phone reply.
     */
    public class Data implements HttpRequestResult.DataCheck {
        public String phone;

        @Override
        public boolean checkValidity() {
            return false;
        }
    }

    /**
     * Runs the reset once the code has been verified; any message triggers it, and its content is
     * not read.
     */
    private Handler verificationCodeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            loadDialog.setTitleText("正在重置密码...");

            JsonObject params = DoctorUtil.getHttpDefaultJsonParam(FindPasswordActivity.this);
            params.addProperty("identy_id", identy_id);
            // phoneNumber goes out as the new phone; in new-phone mode it is the typed new number,
            // otherwise the bound one.
            params.addProperty("nw_phone", phoneNumber);
            params.addProperty("token", token);
            params.addProperty("nw_password", register_input_pwd.getText().toString());

            httpRequest("http://app.example:8088/rmc/mobile/web", params, "T_00041",
                    new HttpRequestCallBackSimple(FindPasswordActivity.this) {
                        @Override
                        public void onReturnString(String result) {
                            HttpRequestResult<Data> hrr = new Gson().fromJson(result,
                                    new TypeToken<HttpRequestResult<Data>>(){}.getType());
                            if (hrr != null && hrr.result == 1) {
                                // The success dialog shows the server message and closes the
                                // screen only when the user confirms.
                                SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(FindPasswordActivity.this, SweetAlertDialog.SUCCESS_TYPE);
                                sweetAlertDialog.setTitleText(hrr.message).setConfirmText("确认")
                                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                            @Override
                                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                sweetAlertDialog.cancel();
                                                finish();
                                                overridePendingTransition(0, 0);
                                            }
                                        }).show();
                            } else {
                                error(hrr == null || TextUtils.isEmpty(hrr.message)?"重置密码失败":hrr.message);
                            }
                        }
                    });
        }
    };

    /**
     * Requests an SMS code for phone; an empty phone posts an error message instead of sending a
     * request.
     */
    private void sendPhoneCheckCode(final String phone) {
        if (TextUtils.isEmpty(phone)){
            Message message = new Message();
            message.what = 1;
            message.obj = "手机号错误！";
            errorHandler.sendMessage(message);
            return;
        }
        loadDialog.setTitleText("获取验证码中...");

        JsonObject params = DoctorUtil.getHttpDefaultJsonParam(this);
        params.addProperty("identy_id", identy_id);
        params.addProperty("phone", phone);
        params.addProperty("channel", "000000");
        params.addProperty("token", token);
        // service_type is added only when the app's package name equals this exact value.
        if (getPackageName().equals("com.valdavel.doctorQH")) {
            params.addProperty("service_type", "QH");
        }
        httpRequest("http://203.0.113.1:8088/rmc/mobile/web", params, "A_0100",
                new HttpRequestCallBackSimple(this) {
                    @Override
                    public void onReturnString(String result) {
                        HttpRequestResult<Data> hrr = gson.fromJson(result,
                                new TypeToken<HttpRequestResult<Data>>(){}.getType());
                        if (hrr !=null && hrr.result == 1) {
                            //获取验证码成功
                            timeCount = new TimeCount(60000, 1000);
                            timeCount.start();
                            // Masks each digit that has three digits before it and four after it,
                            // so 12345678901 becomes 123****8901.
                            String number = phone.replaceAll("(?<=\\d{3})\\d(?=\\d{4})", "*");
                            Toast.makeText(getApplicationContext(), String.format("验证码已经发送到 %s 上", number),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            error(hrr == null || TextUtils.isEmpty(hrr.message)?"获取验证码失败":hrr.message);
                        }
                    }
                });
    }

    public void onCancelEvent(View view) {
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {
        // Cancels a running countdown so its callbacks stop updating this screen's views after it
        // is destroyed.
        if (timeCount != null) {
            timeCount.cancel();
            timeCount = null;
        }
        super.onDestroy();
    }

    /**
     * Resend countdown tied to get_cdoe; each successful code request stores a new instance in
     * timeCount.
     */
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            get_cdoe.setEnabled(true);
            get_cdoe.setText("获取验证码");
        }

        @Override
        public void onTick(long millisUntilFinished) {
            get_cdoe.setEnabled(false);
            // Seconds come from integer division, so 59999 ms shows 59.
            get_cdoe.setText("重新获取("+millisUntilFinished / 1000+")");
        }
    }

}
