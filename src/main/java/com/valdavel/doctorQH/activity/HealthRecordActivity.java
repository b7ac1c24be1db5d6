package com.valdavel.doctorQH.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;

/**
 * 移动健康档案：本人基本信息（来自登录时保存的资料）和就诊记录入口。
 */
public class HealthRecordActivity extends BaseAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_health_record);
        initTitleBar(getString(R.string.health_record_title));
        setText(R.id.health_record_name, "姓名：", prefs.getString("user_name", null));
        setText(R.id.health_record_sex, "性别：", UserInfoActivity.sex(prefs));
        setText(R.id.health_record_age, "年龄：", UserInfoActivity.age(prefs));
        setText(R.id.health_record_id, "身份证号：", UserInfoActivity.maskedId(prefs));
    }

    private void setText(int id, String label, String value) {
        ((TextView) findViewById(id)).setText(label + (value == null ? "" : value));
    }


    public void onCancelEvent(View view) {
        finish();
        overridePendingTransition(0, 0);
    }

    public void onClickEvent(View view) {
        if (view.getId() == R.id.health_record_visits) {
            // 就诊记录：当前医院的本人记录
            Intent intent = new Intent(this, RecordActivity.class);
            intent.putExtra("hospital_code", prefs.getString("hospital_code", null));
            intent.putExtra("hospital_name", prefs.getString("hospital_name", null));
            intent.putExtra("identyId", prefs.getString("identyId", null));
            intent.putExtra("user_name", prefs.getString("user_name", null));
            startActivity(intent);
            overridePendingTransition(0, 0);
        }
    }
}
