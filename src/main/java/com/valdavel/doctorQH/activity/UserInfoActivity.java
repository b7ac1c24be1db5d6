package com.valdavel.doctorQH.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;

/**
 * 个人信息：显示登录时保存的用户资料，可进入 ChangeUserInfoActivity 修改；返回时重新读取。
 */
public class UserInfoActivity extends BaseAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);
        initTitleBar(getString(R.string.user_info_title));
    }

    @Override
    protected void onResume() {
        super.onResume();
        setText(R.id.user_info_name, "姓名：", prefs.getString("user_name", null));
        setText(R.id.user_info_id, "身份证号：", maskedId(prefs));
        setText(R.id.user_info_sex, "性别：", prefs.getString("user_sex", null));
        setText(R.id.user_info_age, "年龄：", age(prefs));
        setText(R.id.user_info_phone, "手机号：", prefs.getString("user_phone", null));
        setText(R.id.user_info_city, "所在城市：", prefs.getString("user_city", null));
    }

    // 登录时存下的个人信息（HealthRecordActivity 同样显示）
    static String maskedId(SharedPreferences prefs) {
        String identyId = prefs.getString("identyId", null);
        return identyId == null ? null : identyId.replaceAll("(?<=\\d{6})\\d(?=\\d{4})", "*");
    }

    static String age(SharedPreferences prefs) {
        return prefs.contains("user_age") ? String.valueOf(prefs.getInt("user_age", 0)) : null;
    }

    private void setText(int id, String label, String value) {
        ((TextView) findViewById(id)).setText(label + (value == null ? "" : value));
    }

    public void onClickEvent(View view) {
        if (view.getId() == R.id.user_info_modify) {
            startActivity(new Intent(this, ChangeUserInfoActivity.class));
            overridePendingTransition(0, 0);
        }
    }
}
