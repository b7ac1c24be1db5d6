package com.valdavel.doctorQH.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;
import com.valdavel.doctorQH.model.DoctorInfo;
import com.valdavel.doctorQH.model.HttpRequestCallBackSimpleNoDialog;
import com.valdavel.doctorQH.model.HttpRequestResult;
import com.valdavel.doctorQH.util.DoctorUtil;

import java.util.ArrayList;
import java.util.Date;

/**
 * 预约挂号：按所选科室、日期、班次和医生姓名列出医生（S_01030），点选医生后选择就诊时间，长按看医生简介。
 * Started by ChooseDepartMentFragment, SearchDoctorActivity and ClinicGuideDepartmentActivity.
 * The next screens read the doctor, department and date from prefs, so they are stored here.
 */
public class SubscribeDoctorActivity extends BaseAppCompatActivity {
    private String departmentName;
    private String departmentCode;
    private String roomId;
    private String treatDate;
    private String doctorName;
    private String treatBc;
    private final ArrayList<DoctorInfo> doctors = new ArrayList<>();
    private final ArrayList<String> labels = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private View emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscribe_doctor);
        initTitleBar(getString(R.string.subscribe_doctor_title));
        Intent intent = getIntent();
        departmentName = intent.getStringExtra("department_name");
        departmentCode = intent.getStringExtra("department_code");
        roomId = intent.getStringExtra("room_id");
        doctorName = intent.getStringExtra("doctor_name");
        // 日期有 yyyy-M-d 与 yyyy-MM-dd 两种写法，统一成 yyyy-MM-dd
        Date date = DoctorUtil.stringToDate("yyyy-M-d", intent.getStringExtra("treat_date"));
        treatDate = date == null ? null : DoctorUtil.formatDate("yyyy-MM-dd", date);
        treatBc = intent.getStringExtra("treat_bc");

        ((TextView) findViewById(R.id.subscribe_doctor_department)).setText("科室：" + (departmentName == null ? "" : departmentName));
        ((TextView) findViewById(R.id.subscribe_doctor_date)).setText("就诊日期：" + (treatDate == null ? "不限" : treatDate));
        ((TextView) findViewById(R.id.subscribe_doctor_duty)).setText("班次：" + ("1".equals(treatBc) ? "上午班" : "2".equals(treatBc) ? "下午班" : "不限"));
        ((TextView) findViewById(R.id.subscribe_doctor_name)).setText("医生：" + (TextUtils.isEmpty(doctorName) ? "不限" : doctorName));

        emptyView = findViewById(R.id.subscribe_doctor_empty);
        ListView list = (ListView) findViewById(R.id.subscribe_doctor_doctors);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onDoctorSelected(doctors.get(position));
            }
        });
        // 长按查看医生简介
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                showDoctorInfo(doctors.get(position));
                return true;
            }
        });
        getDoctorData();
    }

    // 医生列表（S_01030）：按科室、日期、班次、医生姓名筛选
    private void getDoctorData() {
        JsonObject object = DoctorUtil.getHttpDefaultJsonParam(this);
        object.addProperty("hos_code", prefs.getString("hospital_code", null));
        if (!TextUtils.isEmpty(prefs.getString("area_code", null)))
            object.addProperty("area_code", prefs.getString("area_code", null));
        object.addProperty("dept_code", departmentCode);
        if (treatDate != null) object.addProperty("treat_date", treatDate);
        if (treatBc != null) object.addProperty("treat_bc", treatBc);
        if (!TextUtils.isEmpty(doctorName)) object.addProperty("doctor_name", doctorName);
        object.addProperty("token", prefs.getString("token", null));
        httpRequest("http://app.example:8088/rmc/mobile/web", object, "S_01030", new HttpRequestCallBackSimpleNoDialog(this) {
            @Override
            public void onReturnString(String returnString) {
                HttpRequestResult<DoctorInfo> result = new Gson().fromJson(returnString, new TypeToken<HttpRequestResult<DoctorInfo>>() {
                }.getType());
                if (result == null || result.result != 1) {
                    error(result == null || TextUtils.isEmpty(result.message) ? "失败" : result.message);
                    return;
                }
                if (result.data_list != null) {
                    for (DoctorInfo doctor : result.data_list) {
                        doctors.add(doctor);
                        labels.add(doctor.doctor_name + (TextUtils.isEmpty(doctor.doctor_zc) ? "" : "（" + doctor.doctor_zc + "）")
                                + "  " + doctor.dept_name + "  余号：" + doctor.usable_count);
                    }
                }
                adapter.notifyDataSetChanged();
                emptyView.setVisibility(doctors.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void error(Object o) {
                emptyView.setVisibility(View.VISIBLE);
                new SweetAlertDialog(SubscribeDoctorActivity.this, SweetAlertDialog.ERROR_TYPE).setContentText(String.valueOf(o)).setConfirmText("确认").show();
            }
        });
    }

    // 选中医生：记下医生与科室，已选日期则直接选号，否则先选就诊日期
    private void onDoctorSelected(DoctorInfo doctor) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("department_code", doctor.dept_code);
        editor.putString("department_name", doctor.dept_name);
        editor.putString("doctor_code", doctor.doctor_code);
        editor.putString("doctor_name", doctor.doctor_name);
        editor.putString("doctor_zc", doctor.doctor_zc);
        editor.putString("doctor_url", doctor.hd_url);
        if (treatDate != null) editor.putString("treat_date", treatDate);
        editor.commit();
        Intent intent = new Intent(this, treatDate != null ? DoctorWorkActivity.class : ChooseDateActivity.class);
        intent.putExtra("room_id", doctor.room_id != null ? doctor.room_id : roomId);
        intent.putExtra("room_name", doctor.room_name);
        intent.putExtra("department_name", doctor.dept_name);
        intent.putExtra("doctor_name", doctor.doctor_name);
        intent.putExtra("checked_identy_id", getIntent().getStringExtra("checked_identy_id"));
        intent.putExtra("checked_user_name", getIntent().getStringExtra("checked_user_name"));
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    private void showDoctorInfo(DoctorInfo doctor) {
        Intent intent = new Intent(this, DoctorInfoActivity.class);
        intent.putExtra("doctor_name", doctor.doctor_name);
        intent.putExtra("doctor_zc", doctor.doctor_zc);
        intent.putExtra("department_name", doctor.dept_name);
        intent.putExtra("doctor_code", doctor.doctor_code);
        intent.putExtra("doctor_url", doctor.hd_url);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }
}
