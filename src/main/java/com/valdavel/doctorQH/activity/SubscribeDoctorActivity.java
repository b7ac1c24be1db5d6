package com.valdavel.doctorQH.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;
import com.valdavel.doctorQH.util.DoctorUtil;

import java.util.Date;

/**
 * 预约挂号：显示所选科室、日期、班次和医生，然后选择就诊时间。
 * Started by ChooseDepartMentFragment, SearchDoctorActivity and ClinicGuideDepartmentActivity.
 * The next screens read the department and date from prefs, so they are stored here.
 */
public class SubscribeDoctorActivity extends BaseAppCompatActivity {
    private String departmentName;
    private String departmentCode;
    private String roomId;
    private String treatDate;
    private String doctorName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscribe_doctor);
        initActionBar();
        Intent intent = getIntent();
        departmentName = intent.getStringExtra("department_name");
        departmentCode = intent.getStringExtra("department_code");
        roomId = intent.getStringExtra("room_id");
        doctorName = intent.getStringExtra("doctor_name");
        // 日期有 yyyy-M-d 与 yyyy-MM-dd 两种写法，统一成 yyyy-MM-dd
        Date date = DoctorUtil.stringToDate("yyyy-M-d", intent.getStringExtra("treat_date"));
        treatDate = date == null ? null : DoctorUtil.formatDate("yyyy-MM-dd", date);
        String treatBc = intent.getStringExtra("treat_bc");

        ((TextView) findViewById(R.id.subscribe_doctor_department)).setText("科室：" + (departmentName == null ? "" : departmentName));
        ((TextView) findViewById(R.id.subscribe_doctor_date)).setText("就诊日期：" + (treatDate == null ? "不限" : treatDate));
        ((TextView) findViewById(R.id.subscribe_doctor_duty)).setText("班次：" + ("1".equals(treatBc) ? "上午班" : "2".equals(treatBc) ? "下午班" : "不限"));
        ((TextView) findViewById(R.id.subscribe_doctor_name)).setText("医生：" + (TextUtils.isEmpty(doctorName) ? "不限" : doctorName));
    }

    private void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        View customView = getLayoutInflater().inflate(R.layout.layout_title_back_bar, null);
        actionBar.setCustomView(customView, new ActionBar.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        ((Toolbar) customView.getParent()).setContentInsetsAbsolute(0, 0);
        ((TextView) customView.findViewById(R.id.title_text)).setText(R.string.subscribe_doctor_title);
    }

    public void onCancelEvent(View view) {
        finish();
        overridePendingTransition(0, 0);
    }

    public void onClickEvent(View view) {
        if (view.getId() != R.id.subscribe_doctor_next) return;
        prefs.edit().putString("department_code", departmentCode)
                .putString("department_name", departmentName)
                .commit();
        Intent intent;
        if (treatDate != null) {
            // 已选日期，直接选号
            prefs.edit().putString("treat_date", treatDate).commit();
            intent = new Intent(this, DoctorWorkActivity.class);
        } else {
            intent = new Intent(this, ChooseDateActivity.class);
        }
        intent.putExtra("room_id", roomId);
        intent.putExtra("department_name", departmentName);
        intent.putExtra("doctor_name", doctorName);
        intent.putExtra("checked_identy_id", getIntent().getStringExtra("checked_identy_id"));
        intent.putExtra("checked_user_name", getIntent().getStringExtra("checked_user_name"));
        startActivity(intent);
        overridePendingTransition(0, 0);
    }
}
