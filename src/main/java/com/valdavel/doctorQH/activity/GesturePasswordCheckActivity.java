/*
 * Checks a drawn gesture against the stored one and reports the outcome to the calling activity.
 * Drawings arrive from GesturePasswordView through onGetPassword, which compares their string form
 * with the gesture_password preference. The count of remaining attempts is kept in preferences
 * with a default of 5, so failures add up across launches. A match clears the count and returns
 * check_result "1" with RESULT_OK; when the count reaches 0 the stored gesture is deleted and
 * RESULT_CANCELED is returned.
 */
package com.valdavel.doctorQH.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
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

public class GesturePasswordCheckActivity extends BaseAppCompatActivity {

    private GesturePasswordView passwordView;
    private TextView hintVew;
    private int validCount;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gesture_password_check);

        initActionBar();

        passwordView = (GesturePasswordView) findViewById(R.id.gesture_password);
        passwordView.setPasswordBook(ApplicationConst.GESTURE_PASSWORD_BOOK);
        passwordView.setGetPasswordCallBack(new GesturePasswordView.GetPasswordCallBack() {
            @Override
            public void getPassword(List<Object> pwd) {
                onGetPassword(pwd);
            }
        });

        hintVew = (TextView) findViewById(R.id.hint_view);
        // A missing counter means no earlier failures, so the hint appears only after at least one
        // miss.
        validCount = prefs.getInt("gesture_password_valid_count", 5);
        if (validCount < 5) {
            hintVew.setText("还可以输入 " + validCount + " 次");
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
        titleView.setText("手势密码登录");
    }

    public void onCancelEvent(View view) {
        finish();
        overridePendingTransition(0, 0);
    }

    private void onGetPassword(List<Object> pwd) {
        String passwordString = DoctorUtil.getGesturePassword(pwd);
        // An empty drawing only shows a prompt; it uses up no attempt and leaves the counter as it
        // is.
        if (passwordString == null || passwordString.isEmpty()) {
            Toast.makeText(mContext, "请绘制密码！", Toast.LENGTH_LONG).show();
            return;
        }
        // With no stored gesture the comparison with null is false, so every drawing counts as a
        // miss.
        if (passwordString.equals(prefs.getString("gesture_password", null))) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("gesture_password_valid_count");
            editor.apply();

            Intent intent = new Intent();
            intent.putExtra("check_result", "1");
            setResult(RESULT_OK, intent);
            finish();
        } else {
            // Saved at once, so leaving the screen does not restore attempts; for example 5
            // becomes 4 and the hint shows 4 tries left.
            validCount--;
            prefs.edit().putInt("gesture_password_valid_count", validCount).apply();
            if (validCount < 5) {
                hintVew.setText("密码错误，还可以输入 " + validCount + " 次");
            }
            // At zero the stored gesture itself is removed, so this gesture can no longer unlock
            // anything.
            if (validCount == 0) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove("gesture_password");
                editor.remove("gesture_password_valid_count");
                editor.apply();
                Toast.makeText(mContext, "手势密码已失效！", Toast.LENGTH_LONG).show();

                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }

}
