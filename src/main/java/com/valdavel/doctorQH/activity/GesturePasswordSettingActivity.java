/*
 * Sets or changes the gesture password in steps, each driven by a getPassword callback from
 * GesturePasswordView. If a gesture is already stored, the first step must reproduce it;
 * oldGesturePassword is then cleared so later drawings go to the new-password steps. The next
 * drawing is held in gesturePassword and must be repeated exactly. A match is saved to the
 * gesture_password preference and the screen closes; a mismatch discards the first drawing and the
 * steps start over.
 */
package com.valdavel.doctorQH.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;
import com.valdavel.doctorQH.util.ApplicationConst;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.valdavel.doctorQH.view.GesturePasswordView;

import java.util.List;

public class GesturePasswordSettingActivity extends BaseAppCompatActivity implements GesturePasswordView.GetPasswordCallBack {

    /**
     * Stored gesture still waiting to be verified; null or empty once it is verified or when none
     * was ever set.
     */
    private String oldGesturePassword;
    /**
     * First drawing of the new gesture, waiting for its confirming repeat.
     */
    private String gesturePassword;
    private GesturePasswordView passwordView;
    private TextView hintView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initActionBar();
        setContentView(R.layout.gesture_password_setting);

        hintView = (TextView) findViewById(R.id.hint_view);

        passwordView = (GesturePasswordView) findViewById(R.id.gesture_password);
        passwordView.setPasswordBook(ApplicationConst.GESTURE_PASSWORD_BOOK);
        passwordView.setGetPasswordCallBack(this);

        oldGesturePassword = prefs.getString("gesture_password", null);
        if (!TextUtils.isEmpty(oldGesturePassword)) {
            hintView.setText("请绘制旧的手势密码！");
        } else {
            hintView.setText("请绘制手势密码！");
        }
    }

    private void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        LayoutInflater inflater = getLayoutInflater();
        View mActionBarView = inflater.inflate(R.layout.layout_title_back_text, null);
        actionBar.setCustomView(mActionBarView, new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));

        Toolbar parent = (Toolbar)mActionBarView.getParent();
        parent.setContentInsetsAbsolute(0, 0);
        TextView titleView = (TextView)mActionBarView.findViewById(R.id.title_text);
        titleView.setText("手势密码设置");
    }

    public void onCancelEvent(View view) {
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void getPassword(List<Object> list) {
        String passwordString = DoctorUtil.getGesturePassword(list);
        // Only a null result is rejected here; any other string goes on to the comparisons below.
        if (passwordString == null) {
            Toast.makeText(mContext, "请绘制手势密码！", Toast.LENGTH_LONG).show();
            return;
        }

        // The order of the branches sets the step: verify the old gesture, record the first
        // drawing, then confirm it.
        if (!TextUtils.isEmpty(oldGesturePassword)) {
            if (oldGesturePassword.equals(passwordString)) {
                hintView.setText("密码验证成功，请绘制新手势密码！");
                // Clearing it moves later drawings past verification; a wrong old gesture leaves
                // it set, so the user may retry without limit.
                oldGesturePassword = null;
            } else {
                hintView.setText("密码错误，请重新绘制手势密码！");
            }
        } else if (TextUtils.isEmpty(gesturePassword)) {
            gesturePassword = passwordString;
            hintView.setText("请再次绘制手势密码！");
        } else if (gesturePassword.equals(passwordString)) {
            Toast.makeText(mContext, "手势密码设置成功！", Toast.LENGTH_LONG).show();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("gesture_password", passwordString);
            editor.apply();
            finish();
            overridePendingTransition(0, 0);
        } else {
            // Reset so that the next drawing counts as a new first drawing.
            gesturePassword = null;
            hintView.setText("两次密码不一致，请绘制手势密码！");
        }
    }
}
