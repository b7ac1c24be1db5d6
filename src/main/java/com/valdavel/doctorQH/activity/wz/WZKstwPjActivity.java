/*
 * Collects a written evaluation and a satisfaction grade for one question and posts them to the
 * WZ_URL service as request M_35010. onCreate reads the session fields from shared preferences and
 * the question and doctor ids from the launching intent, and the submit text in the custom action
 * bar calls submitPj through onClick. submitPj checks the input, shows the load dialog and sends
 * the form. The Ion callback dismisses the dialog, decodes the reply into Result and sends every
 * failure through errorHandler, which shows a SweetAlertDialog. On result 1 the activity shows a
 * toast, returns RESULT_OK and finishes.
 */
package com.valdavel.doctorQH.activity.wz;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;
import com.valdavel.doctorQH.util.ApplicationConst;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.IOException;
import java.io.InputStream;

public class WZKstwPjActivity extends BaseAppCompatActivity implements View.OnClickListener {
    /**
     * Created once in onCreate. It is shown just before the request and dismissed first thing in
     * the callback, whatever the outcome.
     */
    private Dialog loadDialog;

    private SharedPreferences prefs;
    /**
     * Read once from the "com.valdavel.doctorQH" preferences in onCreate and copied into every
     * request. Later preference changes are not seen by this screen.
     */
    private String userId;
    private String userName;
    private String token;

    /**
     * Taken from the intent extras question_id and doctor_id. submitPj does nothing while either
     * one is null.
     */
    private String questionId;
    private String doctorId;

    /**
     * Its checked label is read through DoctorUtil.getRadioGroupValue and matched in submitPj
     * against the four grade labels.
     */
    private RadioGroup mydView;
    private EditText commentInput;
    private View btnDssax;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initActionBar();
        prefs = this.getSharedPreferences("com.valdavel.doctorQH", this.MODE_PRIVATE);
        token = prefs.getString("token", null);
        userId = prefs.getString("user_id", null);
        userName = prefs.getString("user_name", null);

        questionId = this.getIntent().getStringExtra("question_id");
        doctorId = this.getIntent().getStringExtra("doctor_id");

        // The layout must be set before the findViewById lookups below, or they would find
        // nothing.
        setContentView(R.layout.activity_wz_kstw_pj);

        mydView = (RadioGroup) findViewById(R.id.sfmy);
        commentInput = (EditText) findViewById(R.id.pi_content);

        //创建loaddialog
        loadDialog = DoctorUtil.getLoadDialog(this, null);
    }

    /**
     * Created as a field, so the no-argument Handler binds to the looper of the thread that
     * constructs the activity (the main thread), and its alerts are shown there. msg.what of 1
     * picks the success icon and any other value picks the error icon. For example, a server reply
     * with result 0 shows an error alert carrying the server's message.
     */
    private Handler errorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String message = (String) msg.obj;
            int res = msg.what;
            int sweetAlertType = (1 == res ? SweetAlertDialog.SUCCESS_TYPE : SweetAlertDialog.ERROR_TYPE);
            SweetAlertDialog dialog = new SweetAlertDialog(WZKstwPjActivity.this, sweetAlertType).setContentText(message)
                    .setConfirmText("确认")
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            // Closes only this alert and leaves the activity open.
                            sDialog.cancel();
                        }
                    });
            dialog.show();
        }
    };

    private void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        LayoutInflater inflator = (LayoutInflater) getLayoutInflater();
        View v = inflator.inflate(R.layout.layout_title_back_text, null);
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        actionBar.setCustomView(v, lp);
        ((Toolbar) v.getParent()).setContentInsetsAbsolute(0, 0);

        TextView tvTitle = (TextView) v.findViewById(R.id.title_text);
        tvTitle.setText("评价");

        // This text acts as the submit button; its click reaches onClick below, which dispatches
        // on extra_text.
        TextView btnAppChat = (TextView) v.findViewById(R.id.extra_text);
        btnAppChat.setText("提交评价");
        btnAppChat.setOnClickListener(this);
    }

    public void onCancelEvent(View v) {
        // Leaves with no exit animation.
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.extra_text:
                submitPj();
                break;
        }
    }

    /**
     * Returns silently without both ids. It then rejects empty content and an unmatched grade with
     * a toast, so the load dialog and the request only happen for a complete form.
     */
    private void submitPj() {
        if (questionId == null || doctorId == null)
            return;

        String content = commentInput.getText().toString();
        if (TextUtils.isEmpty(content)) {
            Toast.makeText(this, "请填写评价内容！", Toast.LENGTH_LONG).show();
            return;
        }
        String satValue = null;
        // The four accepted labels map to the codes "1" to "4" in the order they are tested below.
        // Any other text, or no selection, leaves satValue null and stops the submit at the next
        // check.
        String satGrade = DoctorUtil.getRadioGroupValue(mydView);
        if (!TextUtils.isEmpty(satGrade)) {
            if (satGrade.equals("很满意")) {
                satValue = "1";
            } else if (satGrade.equals("满意")) {
                satValue = "2";
            } else if (satGrade.equals("不满意")) {
                satValue = "3";
            } else if (satGrade.equals("一般")) {
                satValue = "4";
            }
        }
        if (TextUtils.isEmpty(satValue)) {
            Toast.makeText(this, "请选择满意度！", Toast.LENGTH_LONG).show();
            return;
        }

        loadDialog.show();
        // Starts from the shared default parameters and adds the evaluation fields. The whole
        // object is sent as one JSON string in the reqData form field, beside bs_code.
        JsonObject param = DoctorUtil.getHttpDefaultJsonParam(this);
        param.addProperty("userId", userId);
        param.addProperty("questionHId", questionId);
        param.addProperty("text", content);
        param.addProperty("userName", userName);
        if (satValue != null)
            param.addProperty("satisfied", satValue);
        param.addProperty("doctorId", doctorId);
        param.addProperty("token", token);

        // Posts form fields with a 12000 ms timeout and asks for the raw response stream, which
        // the callback decodes itself.
        Ion.with(this)
                .load(ApplicationConst.WZ_URL)
                .setHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8")
                .setHeader("Accept", "application/json")
                .setTimeout(12000)
                .setBodyParameter("bs_code", "M_35010")
                .setBodyParameter("reqData", param.toString())
                .asInputStream()
                .setCallback(new FutureCallback<InputStream>() {
                    @Override
                    public void onCompleted(Exception e, InputStream in) {
                        // Dismissed before any branch so the spinner never stays up, even when
                        // parsing fails.
                        loadDialog.dismiss();

                        // A transport failure only queues the network message. The stream is
                        // checked separately, so a non-null stream is still parsed.
                        if (e != null) {
                            Message msgMsg = new Message();
                            msgMsg.what = 0;
                            msgMsg.obj = "网络异常,请检查网络设置!";
                            errorHandler.sendMessage(msgMsg);
                        }
                        if (in != null) {
                            String jsonData = "";
                            Gson gson = new Gson();
                            Result result;
                            try {
                                jsonData = DoctorUtil.streamToString(in);
                                // If the reply has no result field, result stays 0 and the failure
                                // branch is taken.
                                result = gson.fromJson(jsonData, new TypeToken<Result>() {
                                }.getType());
                                if (result.result == 1) {
                                    Toast.makeText(getApplicationContext(), result.message, Toast.LENGTH_LONG).show();

                                    //成功后跳转
                                    Intent intent = new Intent();
                                    // The caller receives RESULT_OK with save_result 0 in the
                                    // extras, and this screen closes right after showing the
                                    // message.
                                    intent.putExtra("save_result", 0);
                                    WZKstwPjActivity.this.setResult(RESULT_OK, intent);
                                    WZKstwPjActivity.this.finish();
                                } else {
                                    Message msgMsg = new Message();
                                    // The server's result code is passed through as msg.what, so
                                    // any code other than 1 shows the error icon.
                                    msgMsg.what = result.result;
                                    msgMsg.obj = result.message;
                                    errorHandler.sendMessage(msgMsg);
                                }
                            } catch (JsonSyntaxException jex) {
                                Message msgMsg = new Message();
                                msgMsg.what = 0;
                                msgMsg.obj = "后台数据解析异常";
                                errorHandler.sendMessage(msgMsg);
                            } catch (IOException jio) {
                                Message msgMsg = new Message();
                                msgMsg.what = 0;
                                msgMsg.obj = "后台数据IO异常";
                                errorHandler.sendMessage(msgMsg);
                            } catch (Exception ex) {
                                Message msgMsg = new Message();
                                msgMsg.what = 0;
                                msgMsg.obj = "后台数据异常";
                                errorHandler.sendMessage(msgMsg);
                            }
                        }
                    }
                });
    }

    /**
     * Gson fills result and message by field name from the reply body.
     */
    private class Result {
        int result;
        String message;
    }
}
