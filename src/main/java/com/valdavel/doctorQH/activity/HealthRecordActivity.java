package com.valdavel.doctorQH.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;

/**
 * 移动健康档案：本人基本信息（来自登录时保存的资料）。
 */
public class HealthRecordActivity extends BaseAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_health_record);
        initTitleBar(getString(R.string.health_record_title));
        setText(R.id.health_record_name, "姓名：", prefs.getString("user_name", null));
        setText(R.id.health_record_sex, "性别：", prefs.getString("user_sex", null));
        setText(R.id.health_record_age, "年龄：", UserInfoActivity.age(prefs));
        setText(R.id.health_record_id, "身份证号：", UserInfoActivity.maskedId(prefs));
    }

    private void setText(int id, String label, String value) {
        ((TextView) findViewById(id)).setText(label + (value == null ? "" : value));
    }
}
