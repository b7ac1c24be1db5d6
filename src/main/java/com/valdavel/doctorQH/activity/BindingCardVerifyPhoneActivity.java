/*
 * Lets the user pick one of the phone numbers passed in the launching intent, ask the server to
 * text a verification code to it, and submit that code for checking. The phone field's popup sets
 * choose_phone and enables the get-code button; getCodeEvent then sends A_0100 and starts a
 * 60-second countdown, and onClickEvent sends A_0101. A successful check goes to
 * verificationCodeHandler, which either returns RESULT_OK at once or, when a card number came in
 * the intent, first sends a T_06042 binding request. Every failure reaches errorHandler, which
 * clears the code field and shows an error dialog.
 */
package com.valdavel.doctorQH.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;
import com.valdavel.doctorQH.model.BindingPhone;
import com.valdavel.doctorQH.model.HttpRequestCallBackSimple;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.valdavel.doctorQH.util.Result;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.ArrayList;

public class BindingCardVerifyPhoneActivity extends BaseAppCompatActivity {

    public String identy_id;
    /**
     * Set only when an item in the popup is chosen; getCodeEvent refuses to run while it is empty.
     */
    public String choose_phone;
    public String hos_code;
    private MaterialEditText phone;
    private MaterialEditText verify_code;
    private PopupMenu popup;
    private ArrayList<BindingPhone> phone_list;
    private TextView get_cdoe;
    /**
     * Holds the "card_no" extra; whether it is empty decides if a successful verification is
     * followed by a binding request.
     */
    public String media_id;
    private String token;
    /**
     * Created anew after each successful code request and cancelled in onDestroy.
     */
    private TimeCount time;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bindingcardverify_phone);
        Intent intent = getIntent();
        identy_id = intent.getStringExtra("identy_id");
        hos_code = intent.getStringExtra("hos_code");
        media_id = intent.getStringExtra("card_no");
        token = intent.getStringExtra("token");
        //获取选完卡后的电话号码列表
        phone_list = intent.getParcelableArrayListExtra("phone_list");
        initActionBar();
        get_cdoe = (TextView) this.findViewById(R.id.bindingcard_verify_get_cdoe);
        // Kept disabled until a number has been picked from the popup.
        get_cdoe.setEnabled(false);
        phone = (MaterialEditText) this
                .findViewById(R.id.bindingcard_verify_phone);
        phone.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The popup is built on the first click and reused, so its items reflect
                // phone_list as it was at that moment.
                if (popup == null) {
                    popup = new PopupMenu(BindingCardVerifyPhoneActivity.this, phone, Gravity.RIGHT);
                    for (int i = 0; i < phone_list.size(); i++) {
                        BindingPhone binding_phone = phone_list.get(i);
                        // Item ids are list index plus one, so the third phone gets id 3;
                        // onMenuItemClick subtracts one to map back.
                        popup.getMenu().add(1, i + 1, 0, binding_phone.phone);
                    }
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            int choose_id = item.getItemId();
                            // With id 3 this reads phone_list.get(2), the same entry that produced
                            // the menu title.
                            BindingPhone binding_phone = phone_list.get(choose_id - 1);
                            choose_phone = binding_phone.phone;
                            phone.setText(choose_phone);
                            //电话选定后打开验证码获取功能
                            get_cdoe.setEnabled(true);
                            return true;
                        }
                    });
                }
                popup.show();
            }
        });
        verify_code = (MaterialEditText) this.findViewById(R.id.bindingcard_verify_code);
    }

    @Override
    protected void onDestroy() {
        // Stops the countdown so its ticks no longer touch the button text after the activity is
        // gone.
        if (time != null) {
            time.cancel();
        }
        super.onDestroy();
    }

    private void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        LayoutInflater inflater = getLayoutInflater();
        View title_view = inflater.inflate(R.layout.layout_title_back_bar, null);
        actionBar.setCustomView(title_view, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        ((Toolbar) title_view.getParent()).setContentInsetsAbsolute(0, 0);

        ((TextView) title_view.findViewById(R.id.title_text)).setText("手机验证");
    }

    /**
     * Reports RESULT_CANCELED to the caller and closes without a transition animation.
     */
    public void onCancelEvent(View view) {
        setResult(RESULT_CANCELED);
        finish();
        this.overridePendingTransition(0, 0);
    }

    /**
     * 验证码校验
     *
     * @param view
     */
    public void onClickEvent(View view) {
        String code = verify_code.getText().toString();
        // An empty code stops the request and marks the field; a non-empty one clears any earlier
        // error.
        if (TextUtils.isEmpty(code)) {
            verify_code.setError("验证码不能为空");
            return;
        } else {
            verify_code.setError(null);
        }
        // The request body starts from DoctorUtil's default parameters and adds the identity,
        // chosen phone, code and token.
        JsonObject jo = DoctorUtil.getHttpDefaultJsonParam(this);
        jo.addProperty("identy_id", identy_id);
        jo.addProperty("phone", choose_phone);
        jo.addProperty("vcode", code);
        jo.addProperty("token", token);
        jo.addProperty("channel", "000000");
        loadDialog.setTitleText("验证手机号码中...");
        // A_0101 checks the code; success is handed to verificationCodeHandler as a message
        // instead of being handled inline.
        httpRequest("http://203.0.113.10:8088/rmc/mobile/web", jo, "A_0101", new HttpRequestCallBackSimple(BindingCardVerifyPhoneActivity.this) {

            @Override
            public void error(Object obj) {
                // Failures go through errorHandler, which casts msg.obj to String.
                Message message = new Message();
                message.what = 1;
                message.obj = obj;
                errorHandler.sendMessage(message);
            }

            @Override
            public void onReturnString(String responseStr) {
                Result result = new Gson().fromJson(responseStr, new TypeToken<Result>() {
                }.getType());
                // A null result, as Gson returns for an empty response, counts as failure just
                // like a result value other than 1.
                if (result != null && result.result == 1) {
                    verificationCodeHandler.sendEmptyMessage(1);
                } else {
                    // Falls back to the generic failure text when the server gives no message.
                    error(result == null || TextUtils.isEmpty(result.message)?"失败":result.message);
                }
            }
        });
    }

    /**
     * 获取验证码
     *
     * @param view
     */
    public void getCodeEvent(View view) {
        // 判断电话号码是否为空
        if (TextUtils.isEmpty(choose_phone)) {
            // The missing-phone error is shown on the code field, which is the field the user is
            // about to fill.
            verify_code.setError("请选择需要验证的电话号码");
            return;
        } else {
            verify_code.setError(null);
        }
        JsonObject jo = DoctorUtil.getHttpDefaultJsonParam(this);
        jo.addProperty("identy_id", identy_id);
        jo.addProperty("phone", choose_phone);
        jo.addProperty("channel", "000000");
        jo.addProperty("token", token);
        //区分青海的请求
        if (getPackageName().equals("com." + "cdxt" + "." +
                "doctorQH")) {
            // service_type "QH" is added only when the running app's package name equals the name
            // assembled above.
            jo.addProperty("service_type", "QH");
        }
        loadDialog.setTitleText("获取验证码中...");
        // A_0100 asks the server to send the code to choose_phone.
        httpRequest("http://203.0.113.10:8088/rmc/mobile/web", jo, "A_0100", new HttpRequestCallBackSimple(BindingCardVerifyPhoneActivity.this) {

            @Override
            public void error(Object obj) {
                Message message = new Message();
                message.what = 1;
                message.obj = obj;
                errorHandler.sendMessage(message);
            }

            @Override
            public void onReturnString(String responseStr) {
                Result result = new Gson().fromJson(responseStr, new TypeToken<Result>() {
                }.getType());
                if (result != null && result.result == 1) {
                    // After a code is sent the number can no longer be edited with the keyboard;
                    // choose_phone itself only changes through the popup.
                    phone.setFocusable(false);
                    phone.setFocusableInTouchMode(false);
                    // 60,000 ms total with a tick every 1,000 ms, so the button counts down from
                    // about 59 to 0.
                    time = new TimeCount(60 * 1000, 1000);
                    time.start();
                    Toast.makeText(getApplicationContext(),
                            String.format("验证码已经发送到 %s 上", choose_phone),
                            Toast.LENGTH_SHORT).show();
                } else {
                    error(result == null || TextUtils.isEmpty(result.message)?"失败":result.message);
                }
            }
        });
    }

    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
        }

        @Override
        public void onFinish() {
            // Once the countdown ends the user may request another code.
            get_cdoe.setEnabled(true);
            get_cdoe.setText("获取验证码");
        }

        @Override
        public void onTick(long millisUntilFinished) {
            get_cdoe.setEnabled(false);
            // Integer division truncates, so 42,800 ms remaining shows as 42.
            get_cdoe.setText("重新获取(" + millisUntilFinished / 1000 + ")秒后");
        }
    }

    /**
     * Built during activity construction on the main thread, so messages are handled on the UI
     * thread and may touch views.
     */
    private Handler errorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The entered code is cleared on every failure, including failed code requests and
            // failed binding.
            verify_code.setText(null);
            final String result = (String) msg.obj;
            SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(BindingCardVerifyPhoneActivity.this, SweetAlertDialog.ERROR_TYPE);
            sweetAlertDialog.setContentText(result).setConfirmText("确认").setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.dismiss();
                }
            }).show();
        }
    };
    /**
     * 验证完成后处理结果
     */
    private Handler verificationCodeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // With no card number, a verified phone is itself the result returned to the caller.
            if (TextUtils.isEmpty(media_id)) {
                setResult(RESULT_OK);
                finish();
                BindingCardVerifyPhoneActivity.this
                        .overridePendingTransition(0, 0);
            } else {
                // The binding request sends the hospital code, the card number and the verified
                // phone as s_phone.
                JsonObject jo = DoctorUtil.getHttpDefaultJsonParam(BindingCardVerifyPhoneActivity.this);
                jo.addProperty("identy_id", identy_id);
                jo.addProperty("hos_code", hos_code);
                jo.addProperty("card_no", media_id);
                jo.addProperty("token", token);
                jo.addProperty("s_phone", choose_phone);
                loadDialog.setTitleText("开始绑定...");
                httpRequest("http://rmc-server.example:8088/rmc/mobile/web", jo, "T_06042", new HttpRequestCallBackSimple(BindingCardVerifyPhoneActivity.this) {

                    @Override
                    public void error(Object obj) {
                        Message message = new Message();
                        message.what = 1;
                        message.obj = obj;
                        errorHandler.sendMessage(message);
                    }

                    @Override
                    public void onReturnString(String responseStr) {
                        Result result = new Gson().fromJson(responseStr, Result.class);
                        if (result.result == 1) {
                            // On success the activity returns RESULT_OK only after the user
                            // confirms the dialog showing the server's message.
                            new SweetAlertDialog(BindingCardVerifyPhoneActivity.this, SweetAlertDialog.SUCCESS_TYPE)
                                    .setTitleText(result.message).setConfirmText("确认").setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    sDialog.cancel();
                                    BindingCardVerifyPhoneActivity.this.setResult(RESULT_OK);
                                    BindingCardVerifyPhoneActivity.this.finish();
                                    BindingCardVerifyPhoneActivity.this.overridePendingTransition(0, 0);
                                }
                            })
                                    .show();
                        } else {
                            // Uses the generic failure text when the server message is empty.
                            error(TextUtils.isEmpty(result.message)?"失败":result.message);
                        }
                    }
                });
            }
        }
    };
}
