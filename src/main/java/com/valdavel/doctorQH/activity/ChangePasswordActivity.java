/*
 * Lets a signed-in user change their password: onClickEvent checks the old, new and confirmation
 * fields one by one and stops at the first problem, then sends T_00040 with the identity and token
 * read from private preferences. On success a dialog shows the server's message and the activity
 * closes once it is confirmed.
 */
package com.valdavel.doctorQH.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;
import com.valdavel.doctorQH.model.HttpRequestCallBackSimple;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.valdavel.doctorQH.util.Result;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.rengwuxian.materialedittext.MaterialEditText;

public class ChangePasswordActivity extends BaseAppCompatActivity {

    private MaterialEditText change_password_old, change_password_new, change_password_again;
    private String token;
    private SharedPreferences prefs;
    private String identy_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        initActionBar();
        // The loading title is set once here because this screen makes only one kind of request.
        loadDialog.setTitleText("修改密码中...");
        // identyId and token fall back to null when not stored, and are sent as they are.
        prefs = getSharedPreferences("com.valdavel.doctorQH",MODE_PRIVATE);
        identy_id = prefs.getString("identyId", null);
        token = prefs.getString("token",null);
        change_password_old = (MaterialEditText) findViewById(R.id.change_password_old);
        change_password_new = (MaterialEditText) findViewById(R.id.change_password_new);
        change_password_again = (MaterialEditText) findViewById(R.id.change_password_again);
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

        ((TextView) title_view.findViewById(R.id.title_text)).setText("修改密码");

    }

    public void onCancelEvent(View v) {
        finish();
        overridePendingTransition(0, 0);
    }

    public void onClickEvent(View view) {
        // validate marks the field with the given message and returns false when the text does not
        // fit the pattern; each field is checked in order, so only the first failing one is
        // marked.
        if (!change_password_old.validate("(?=.*(\\d|[a-z]|[A-Z]|_)).{6,18}", "6-18位,只能包含数字  大小写字母 下划线"))
            return;
        else
            change_password_old.setError(null);
        if (!change_password_new.validate("(?=.*(\\d|[a-z]|[A-Z]|_)).{6,18}", "6-18位,只能包含数字  大小写字母 下划线"))
            return;
        else
            change_password_new.setError(null);
        if (!change_password_again.validate("(?=.*(\\d|[a-z]|[A-Z]|_)).{6,18}", "6-18位,只能包含数字  大小写字母 下划线"))
            return;
        else
            change_password_again.setError(null);
        // The check that the new password differs from the old one runs before the confirmation
        // check, and both errors appear on the confirmation field.
        if (TextUtils.equals(change_password_new.getText().toString(), change_password_old.getText().toString())) {
            change_password_again.setError("新旧密码不能一致");
            return;
        } else
            change_password_again.setError(null);
        // For example, a new password "abc123" with a confirmation of "abc124" stops here with no
        // request sent.
        if (!TextUtils.equals(change_password_new.getText().toString(), change_password_again.getText().toString())) {
            change_password_again.setError("两次密码不一致");
            return;
        } else
            change_password_again.setError(null);
        // 客户端提交申请
        JsonObject jo = DoctorUtil.getHttpDefaultJsonParam(ChangePasswordActivity.this);
        // The server receives the old password and the new one; the confirmation is checked only
        // on the device.
        jo.addProperty("identy_id", identy_id);
        jo.addProperty("old_password", change_password_old.getText().toString());
        jo.addProperty("nw_password", change_password_new.getText().toString());
        jo.addProperty("token", token);
        // T_00040 performs the change; failures reach the callback's inherited error, which is not
        // overridden in this class.
        httpRequest("http://rmc-server.example:8088/rmc/mobile/web", jo, "T_00040", new HttpRequestCallBackSimple(ChangePasswordActivity.this) {

            @Override
            public void onReturnString(String responseStr) {
                Result result = new Gson().fromJson(responseStr, Result.class);
                // Any result value other than 1 is treated as failure.
                if (result.result == 1) {
                    SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(ChangePasswordActivity.this, SweetAlertDialog.SUCCESS_TYPE);
                    sweetAlertDialog.setTitleText(result.message).setConfirmText("确认").setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            sDialog.cancel();
                            // The screen closes only after the success dialog is confirmed.
                            finish();
                            ChangePasswordActivity.this.overridePendingTransition(0, 0);
                        }
                    }).show();
                }else {
                    error(TextUtils.isEmpty(result.message)?"失败":result.message);
                }
            }
        });
    }
}
