/*
 * Builds a doctor search form for the hospital saved in the inherited preferences. The department
 * spinner is filled by a server request sent at the end of onCreate, and the shift spinner by a
 * fixed two-entry list. The date field opens a date picker. Picking a department that has a note
 * shows that note in a warning dialog. Pressing search packs the chosen department, date, shift
 * and doctor name into extras and starts SubscribeDoctorActivity; an empty date or name is left
 * out rather than sent empty.
 */
package com.valdavel.doctorQH.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;
import com.valdavel.doctorQH.fragment.ChooseDepartMentFragment;
import com.valdavel.doctorQH.model.HttpRequestCallBackSimple;
import com.valdavel.doctorQH.model.HttpRequestResult;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.valdavel.doctorQH.util.LogUtil;
import com.valdavel.doctorQH.view.NiceSpinner;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class SearchDoctorActivity extends BaseAppCompatActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {
    private String token;
    private String hos_code, hos_name;
    private TextView hospitalView, treatDateView;
    private EditText doctorNameView;
    private NiceSpinner deptSpinner, dutySpinner;
    private Button btnSearch;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These three values must be read before getDepartmentData runs at the end of onCreate,
        // because that request sends hos_code and token.
        token = prefs.getString("token", null);
        hos_code = prefs.getString("hospital_code", null);
        hos_name = prefs.getString("hospital_name", null);

        initActionBar();

        setContentView(R.layout.activity_search_doctor);
        hospitalView = (TextView) findViewById(R.id.current_hos);
        // A missing hospital name shows an empty label instead of the text "null".
        hospitalView.setText(hos_name == null ? "" : hos_name);
        deptSpinner = (NiceSpinner) findViewById(R.id.department);
        deptSpinner.setOnItemSelectedListener(this);
        treatDateView = (TextView) findViewById(R.id.treat_date);
        treatDateView.setOnClickListener(this);
        dutySpinner = (NiceSpinner) findViewById(R.id.treat_duty);
        // The shift spinner never waits on the server; its two entries come from getTreatDutyList.
        dutySpinner.attachDataSource(getTreatDutyList());
        doctorNameView = (EditText) findViewById(R.id.doctor_name);
        btnSearch = (Button) findViewById(R.id.btn_search);
        btnSearch.setOnClickListener(this);

        // Called last, after deptSpinner is bound, because the response callback attaches its list
        // to that spinner.
        getDepartmentData();
    }

    private void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        View view = getLayoutInflater().inflate(R.layout.layout_title_back_text, null);
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        actionBar.setCustomView(view, params);

        // The custom view's parent is cast to Toolbar so its content insets can be set to zero and
        // the title layout can span the full width; the cast assumes a Toolbar-backed action bar.
        Toolbar parent = (Toolbar) view.getParent();
        parent.setContentInsetsAbsolute(0, 0);

        ((TextView) view.findViewById(R.id.title_text)).setText("就诊医生查询");
    }

    /**
     * Public and taking a View, so it can serve as a click handler; closing with transition (0, 0)
     * suppresses the exit animation.
     */
    public void onCancelEvent(View view) {
        finish();
        // 没有动画效果
        overridePendingTransition(0, 0);
    }

    @Override
    public void onClick(View view) {
        // Only the date field and the search button register this listener; clicks from any other
        // id fall through and do nothing.
        switch (view.getId()) {
            case R.id.treat_date:
                showDatePickerYMD(treatDateView, "请选择就诊日期");
                break;
            case R.id.btn_search:
                doSearch();
                break;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Nothing happens for items that are not DepartMent or whose seedr_note is empty; the
        // dialog's only button just dismisses it.
        Object item = parent.getItemAtPosition(position);
        if (item instanceof ChooseDepartMentFragment.DepartMent) {
            ChooseDepartMentFragment.DepartMent dept = (ChooseDepartMentFragment.DepartMent) item;
            if (!TextUtils.isEmpty(dept.seedr_note)) {
                final String note = dept.seedr_note;
                new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                        .setTitleText("温馨提示")
                        .setContentText(note)
                        .setConfirmText("确定")
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismiss();
                            }
                        })
                        .show();
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }


    /**
     * The codes "1" and "2" are what doSearch sends as treat_bc; the spinner shows each name
     * through TreatDuty.toString.
     */
    private List<TreatDuty> getTreatDutyList() {
        List<TreatDuty> list = new ArrayList<>(2);
        list.add(new TreatDuty("1", "上午班"));
        list.add(new TreatDuty("2", "下午班"));
        return list;
    }

    private void getDepartmentData() {
        // 构建请求参数
        JsonObject params = DoctorUtil.getHttpDefaultJsonParam(this);
        params.addProperty("hos_code", hos_code);
        params.addProperty("token", token);
        LogUtil.e("S_01020", "params:" + params);
        // The TypeToken keeps the generic DepartMent type that erasure would drop, so gson can
        // build data_list as DepartMent objects.
        httpRequest("http://api.example:8088/rmc/mobile/web", params, "S_01020", new HttpRequestCallBackSimple(this) {
            @Override
            public void onReturnString(String returnString) {
                LogUtil.e("S_01020", "returnString:" + returnString);
                HttpRequestResult<ChooseDepartMentFragment.DepartMent> model = gson.fromJson(returnString, new TypeToken<HttpRequestResult<ChooseDepartMentFragment.DepartMent>>() {
                }.getType());
                // Three failure paths: a null parse gives an empty-data error, a result other than
                // 1 shows the server message or a generic failure text, and a result of 1 with an
                // empty list clears the spinner and then reports empty data.
                if (null != model) {
                    if (model.result == 1) {
                        if (null != model.data_list && model.data_list.size() > 0) {
                            deptSpinner.attachDataSource(model.data_list == null ? new ArrayList<ChooseDepartMentFragment.DepartMent>() : model.data_list);
                        } else {
                            deptSpinner.attachDataSource(model.data_list == null ? new ArrayList<ChooseDepartMentFragment.DepartMent>() : model.data_list);
                            error("科室信息为空");
                        }
                    } else {
                        error(TextUtils.isEmpty(model.message) ? "失败" : model.message);
                    }
                } else {
                    error("科室信息为空");
                }
            }
        });
    }

    private void doSearch() {
        // 跳转的界面的时候，要指明所在包和类名
        Intent intent = new Intent(SearchDoctorActivity.this, SubscribeDoctorActivity.class);
        intent.setPackage(getPackageName());
        // 传递数据
        ChooseDepartMentFragment.DepartMent dept = (ChooseDepartMentFragment.DepartMent) deptSpinner.getSelectedItem();
        intent.putExtra("department_name", dept == null ? null : dept.dept_name);
        intent.putExtra("department_code", dept == null ? null : dept.dept_code);
        intent.putExtra("room_id", dept == null ? null : dept.room_id);

        String treatDate = treatDateView.getText().toString();// 就诊日期
        if (!TextUtils.isEmpty(treatDate)) {
            intent.putExtra("treat_date", treatDate);
        }

        // The cast relies on the duty spinner holding only TreatDuty entries, as set in onCreate.
        TreatDuty duty = (TreatDuty) dutySpinner.getSelectedItem();// 就诊班次
        intent.putExtra("treat_bc", duty == null ? null : duty.code);

        String doctorName = doctorNameView.getText().toString();// 医生名字
        if (!TextUtils.isEmpty(doctorName)) {
            intent.putExtra("doctor_name", doctorName);
        }

        // 启动处理结果的Activity
        startActivity(intent);
        overridePendingTransition(0, 0); // 没有动画效果
    }

    /**
     * Pairs the code sent to the next screen with the label the spinner shows; toString turns a
     * null name into an empty label.
     */
    class TreatDuty {
        String code;
        String name;

        TreatDuty(@NonNull String code, String name) {
            this.code = code;
            this.name = name;
        }

        @Override
        public String toString() {
            return name == null ? "" : name;
        }
    }
}
