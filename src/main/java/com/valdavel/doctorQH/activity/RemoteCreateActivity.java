/*
 * Collects a visit application (a patient, a hospital and a start and end time) and posts it to
 * the server. The patient is picked from the user's family list or passed in through the intent.
 * The hospital comes back from ChooseHospitalActivity. Once patient and hospital are both known, a
 * hospitalization lookup fills the read-only fields and caches the department, bed, disease,
 * birthday and sex that a new application sends. When intent extras already name the patient and
 * hospital, the screen works in resubmission mode: it hides both pickers and sends a shorter
 * request keyed by the passed ID. Every network callback dismisses the shared progress dialog
 * first and reports failures through a Handler that shows an error dialog.
 */
package com.valdavel.doctorQH.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;
import com.valdavel.doctorQH.model.FamilyInfo;
import com.valdavel.doctorQH.util.ApplicationConst;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.valdavel.doctorQH.view.DateTimePickDialogUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class RemoteCreateActivity extends BaseAppCompatActivity {

    /**
     * One Gson instance, shared by every response parser in this activity.
     */
    private Gson gson = new Gson();

    private TextView tv_select_patient;
    /**
     * Built lazily on the first tap of onSelectPatient. Each menu item's id is its index into
     * familyInfos, which is how the click listener finds the chosen member.
     */
    private PopupMenu popup;                                //就诊人选择列表
    /**
     * A single progress dialog reused for every request. Its title is changed before each show,
     * and each callback dismisses it before doing anything else.
     */
    private SweetAlertDialog loadDialog;

    /**
     * Decided once in initPageView. It controls whether the pickers are hidden and which request
     * onConfirmEvent sends; choosing another hospital later does not change it.
     */
    private boolean isUpdate = false;                                   //已带入就诊人和医院时为重新申请

    /**
     * Filled by getFamilyInfo, in the same order as the popup menu items, so item id i maps to
     * element i.
     */
    private ArrayList<FamilyInfo> familyInfos;

    /**
     * Sent only in the resubmission request, as the "ID" property.
     */
    private String remote_id;                                           //重新申请时的ID

    private String token;                                               //登录令牌
    private String user_identity;
    private String user_name;
    private String user_phone;

    /**
     * Set from the intent or from a popup choice; load needs both name and identity before it will
     * query.
     */
    private String patient_name;                                        //就诊人
    private String patient_identity;
    /**
     * Birthday and sex are copied from the hospitalization lookup in initPageInfo and stay null
     * until a lookup succeeds.
     */
    private String patient_birthday;
    private String patient_sex;

    /**
     * Set from the intent or from ChooseHospitalActivity's result; the code, not the name, is what
     * the lookup sends.
     */
    private String hos_code;                                            //就诊医院
    private String hos_name;

    private String dept_name;                                           //就诊科室
    private String dept_code;

    /**
     * Disease, bed and age are also filled by initPageInfo from the lookup response.
     */
    private String disease;
    private String patient_bed;
    private String age;

    private TextView remote_start_time;                                 //开始时间
    private TextView remote_end_time;                                   //结束时间

    private TextView tv_select_hospital;                                //就诊医院

    private TextView tv_patient_name;                                   //就诊人
    private TextView tv_hospital_name;                                  //就诊医院

    private TextView tv_patient_visit_code;                             //住院流水号
    private TextView doctor_confirm_department;                         //就诊科室
    private TextView doctor_confirm_doctor;                             //就诊医生
    private TextView tv_patient_bed_code;                               //病床号码
    private TextView tv_patient_time_value;                             //入院时间
    private TextView tv_patient_own_disease;                            //所患病症

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The layout must be set before initActionBar and initPageView, because both look up views
        // in it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote_create);
        initActionBar();
        initPageView();
    }

    private void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        // Hiding the home icon and default title leaves only the custom view inflated below.
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        //R.layout.layout_title_back_bar 是一个自定义的toolbar布局（其中包括了一个返回键和一个标题view）
        View actionbarLayoutView = getLayoutInflater().inflate(R.layout.layout_title_back_bar, null);
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        actionBar.setCustomView(actionbarLayoutView, layoutParams);
        // The custom view's parent is the Toolbar only after setCustomView has attached it.
        // Zeroing its insets lets the custom bar reach both edges.
        Toolbar parent = (Toolbar) actionbarLayoutView.getParent();
        parent.setContentInsetsAbsolute(0, 0);
        TextView tv_title_text = (TextView) actionbarLayoutView.findViewById(R.id.title_text);
        tv_title_text.setText("探视申请");
    }

    private void initPageView() {
        // Token, user identity and name are read once here; user_phone is read later, in
        // initPageInfo.
        prefs = getSharedPreferences("com.valdavel.doctorQH", MODE_PRIVATE);
        token = prefs.getString("token", null);
        user_identity = prefs.getString("identyId", null);
        user_name = prefs.getString("user_name", null);

        Intent intent = getIntent();
        if (intent != null) {
            remote_id = intent.getStringExtra("remote_id");
            patient_name = intent.getStringExtra("userName");
            patient_identity = intent.getStringExtra("identity");

            hos_code = intent.getStringExtra("hos_code");
            hos_name = intent.getStringExtra("hos_name");
            // Resubmission mode needs all four extras non-empty; remote_id is not checked. For
            // example, name, identity and hos_code present but hos_name missing gives a new
            // application.
            if (!TextUtils.isEmpty(patient_name)
                    && !TextUtils.isEmpty(patient_identity)
                    && !TextUtils.isEmpty(hos_code)
                    && !TextUtils.isEmpty(hos_name)) {
                isUpdate = true;
            } else {
                isUpdate = false;
            }
        }

        tv_select_patient = (TextView) findViewById(R.id.tv_select_patient);
        tv_select_hospital = (TextView) findViewById(R.id.tv_select_hospital);
        tv_patient_name = (TextView) findViewById(R.id.tv_patient_name);
        tv_hospital_name = (TextView) findViewById(R.id.tv_hospital_name);
        remote_start_time = (TextView) findViewById(R.id.remote_start_time);
        remote_end_time = (TextView) findViewById(R.id.remote_end_time);
        familyInfos = new ArrayList<FamilyInfo>();
        // Not cancelable, so the user cannot dismiss it while a request runs; only the callbacks
        // close it.
        loadDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
        loadDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
        loadDialog.setCancelable(false);

        tv_patient_visit_code = (TextView) findViewById(R.id.tv_patient_visit_code);                     //住院流水号
        doctor_confirm_department = (TextView) findViewById(R.id.doctor_confirm_department);             //就诊科室
        doctor_confirm_doctor = (TextView) findViewById(R.id.doctor_confirm_doctor);                     //就诊医生
        tv_patient_bed_code = (TextView) findViewById(R.id.tv_patient_bed_code);                         //病床号码
        tv_patient_time_value = (TextView) findViewById(R.id.tv_patient_time_value);                     //入院时间
        tv_patient_own_disease = (TextView) findViewById(R.id.tv_patient_own_disease);


        // In resubmission mode patient and hospital are already known, so the hospitalization
        // lookup runs right away.
        if (isUpdate) {
            tv_select_patient.setVisibility(View.GONE);
            tv_select_hospital.setVisibility(View.GONE);

            tv_patient_name.setText(String.format("探视对象:%s", patient_name));
            tv_hospital_name.setText(String.format("就诊医院:%s", hos_name));

            initPatientRequest();
        }
    }

    /**
     * Finishes without an exit animation; nothing is returned to the caller.
     */
    public void onCancelEvent(View view) {
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * 初始化状态(选择就诊人)
     *
     * @param view
     */
    public void onSelectPatient(View view) {
        // There are three paths. The first tap builds the popup and fetches the family list, and
        // the popup appears when the response arrives. A later tap with an empty list fetches
        // again. Otherwise the cached menu is shown.
        if (popup == null) {
            popup = new PopupMenu(this, tv_patient_name, Gravity.RIGHT);
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // The item id was set to the list index when the menu was filled, so it
                    // indexes familyInfos directly.
                    int index = item.getItemId();
                    FamilyInfo getFamilyInfo = familyInfos.get(index);
                    patient_name = getFamilyInfo.name;
                    tv_patient_name.setText(String.format("探视对象:%s", patient_name));
                    patient_identity = getFamilyInfo.identyId;
                    // Refreshes the hospitalization fields; load does nothing until a hospital
                    // code is also set.
                    load();
                    return true;
                }
            });
            getFamilyInfo();
        } else if (familyInfos.isEmpty()) {
            getFamilyInfo();
        } else {
            popup.show();
        }
    }

    /**
     * Posts the user's identity and token and fills the popup from the returned family list. Both
     * callers reach it only while familyInfos is empty, so menu ids start at 0 and match list
     * indexes.
     */
    private void getFamilyInfo() {
        loadDialog.setTitleText("正在加载就诊人...");
        loadDialog.show();

        JsonObject object = DoctorUtil.getHttpDefaultJsonParam(this);
        object.addProperty("identy_id", user_identity);
        object.addProperty("token", token);
        Ion.with(this).load("http://api.example:8088/rmc/mobile/web").setHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8").setHeader("Accept", "application/json").setTimeout(12000).setBodyParameter("bs_code", "S_03010").setBodyParameter("reqData", object.toString()).asInputStream().setCallback(new FutureCallback<InputStream>() {
            @Override
            public void onCompleted(Exception e, InputStream result) {
                loadDialog.dismiss();
                // On a request error the popup is still shown, holding whatever items it already
                // has (possibly none).
                if (e != null) {
                    popup.show();
                }
                if (result != null) {
                    try {
                        FamilyResult familyResult = gson.fromJson(DoctorUtil.streamToString(result), new TypeToken<FamilyResult>() {
                        }.getType());
                        if (familyResult != null) {
                            // A result of 1 is success. Any other code, or an empty list, leaves
                            // the menu unchanged, but the popup is still shown below.
                            if (familyResult.result == 1) {
                                if (familyResult.data_list != null && familyResult.data_list.size() > 0) {
                                    familyInfos.addAll(familyResult.data_list);
                                    // The loop walks the whole list, which held only the new
                                    // entries because it was empty on entry. For example, three
                                    // members give items with ids 0, 1 and 2.
                                    for (int i = 0; i < familyInfos.size(); i++) {
                                        FamilyInfo info = familyInfos.get(i);
                                        popup.getMenu().add(1, i, Menu.NONE, info.name);
                                    }
                                }
                            }
                        }
                        popup.show();
                    } catch (JsonSyntaxException e1) {
                        popup.show();
                    } catch (IOException e1) {
                        popup.show();
                    }
                }
            }
        });
    }

    //比较日期大小
    public static int compare_date(String DATE1, String DATE2) {
        // Parses both strings as "yyyy-MM-dd HH:mm:ss". It returns 1 when the first is later, -1
        // when it is earlier and 0 when they are equal. For example, a start at 10:00 and an end
        // at 09:00 on the same day return 1.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date dt1 = df.parse(DATE1);
            Date dt2 = df.parse(DATE2);
            // Compares epoch milliseconds, so the two values differ as soon as the times differ by
            // any amount.
            if (dt1.getTime() > dt2.getTime()) {
                System.out.println("dt1 在dt2前");
                return 1;
            } else if (dt1.getTime() < dt2.getTime()) {
                System.out.println("dt1在dt2后");
                return -1;
            } else {
                return 0;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return 0;
    }

    /**
     * Checks the fields in order and reports only the first problem, so one dialog appears per
     * attempt.
     */
    private boolean validate() {
        if (TextUtils.isEmpty(patient_name)) {
            errorMessage("请选择探视对象");
            return false;
        }

        if (TextUtils.isEmpty(hos_name)) {
            errorMessage("请选择就诊医院");
            return false;
        }

        if (TextUtils.isEmpty(remote_start_time.getText())) {
            errorMessage("请选择开始时间");
            return false;
        }

        if (TextUtils.isEmpty(remote_end_time.getText())) {
            errorMessage("请选择结束时间");
            return false;
        }

        int dataResult = compare_date(remote_start_time.getText().toString(), remote_end_time.getText().toString());
        // Rejects 1 (start after end) and 0. Zero covers both equal times and unparseable text, so
        // an unreadable time also fails with this message.
        if (1 == dataResult || 0 == dataResult) {
            errorMessage("开始时间必须早于结束时间");
            return false;
        }

        return true;
    }

    public void onConfirmEvent(View view) {
        // True means every check in validate passed.
        boolean _isEmpty = validate();
        if (_isEmpty) {
            loadDialog.setTitleText("正在提交申请...");
            loadDialog.show();
            // Resubmission sends only the record ID, hospital, applicant, the two times and the
            // token. Patient details are not resent.
            if (isUpdate) {
                JsonObject object = DoctorUtil.getHttpDefaultJsonParam(this);
                object.addProperty("ID", remote_id);
                object.addProperty("ORG_ID", hos_code);
                object.addProperty("APPLICANTIDENTITYID", user_identity);
                object.addProperty("APPLYVISITBEGINTIME", remote_start_time.getText().toString());
                object.addProperty("APPLYVISITENDTIME", remote_end_time.getText().toString());
                object.addProperty("TOKEN", token);
                // The bs_code parameter selects the server operation; reqData carries the JSON
                // built above as a string.
                Ion.with(this).load(ApplicationConst._HTTP_URL).setHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8").setHeader("Accept", "application/json").setTimeout(12000).setBodyParameter("bs_code", "RVS_00009").setBodyParameter("reqData", object.toString()).asInputStream().setCallback(new FutureCallback<InputStream>() {
                    @Override
                    public void onCompleted(Exception e, InputStream result) {
                        loadDialog.dismiss();
                        // The error dialog is queued here. The response is parsed only if a result
                        // stream also arrived.
                        if (e != null) {
                            errorMessage("网络异常,请检查网络设置!");
                        }
                        if (result != null) {
                            try {
                                SubmitResult submitResult = gson.fromJson(DoctorUtil.streamToString(result), new TypeToken<SubmitResult>() {
                                }.getType());
                                if (submitResult != null) {
                                    if (submitResult.result == 1) {
                                        // The success dialog shows the server's message. Its
                                        // confirm button returns RESULT_OK to the caller and
                                        // closes the screen.
                                        new SweetAlertDialog(RemoteCreateActivity.this, SweetAlertDialog.SUCCESS_TYPE).setTitleText(submitResult.message).setConfirmText("确认").setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                            @Override
                                            public void onClick(SweetAlertDialog sDialog) {
                                                sDialog.cancel();
                                                setResult(Activity.RESULT_OK, new Intent());
                                                finish();
                                                overridePendingTransition(0, 0);
                                            }
                                        }).show();
                                    } else {
                                        errorMessage(submitResult.message);
                                    }
                                } else {
                                    errorMessage("提交失败");
                                }
                            } catch (JsonSyntaxException e1) {
                                errorMessage("后台数据解析异常");
                            } catch (IOException e1) {
                                errorMessage("后台数据IO异常");
                            }

                        }
                    }
                });
            } else {
                // A new application sends the patient's birthday, sex, department, bed and disease
                // cached by initPageInfo. If no lookup has succeeded these values are still null
                // when they are added.
                JsonObject object = DoctorUtil.getHttpDefaultJsonParam(this);
                object.addProperty("PATIENT_NAME", patient_name);
                object.addProperty("BIRTHDAY", patient_birthday);
                object.addProperty("SEX", patient_sex);
                object.addProperty("IDENTITYID", patient_identity);
                object.addProperty("APPLICANTNAME", user_name);
                object.addProperty("APPLICANTIDENTITYID", user_identity);
                // user_phone is set only in initPageInfo, so it too depends on a successful
                // lookup.
                object.addProperty("APPLICANTPHONE", user_phone);
                object.addProperty("APPLYVISITBEGINTIME", remote_start_time.getText().toString());
                object.addProperty("APPLYVISITENDTIME", remote_end_time.getText().toString());
                object.addProperty("HOSPITAL", hos_code);
                object.addProperty("HOSPITAL_NAME", hos_name);
                object.addProperty("DEPART_NAME", dept_name);
                object.addProperty("DEPART", dept_code);
                object.addProperty("DISEASE", disease);
                object.addProperty("BEDNO", patient_bed);
                object.addProperty("TOKEN", token);
                // This callback handles the response the same way as the resubmission request;
                // only bs_code and the payload differ.
                Ion.with(this).load(ApplicationConst._HTTP_URL).setHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8").setHeader("Accept", "application/json").setTimeout(12000).setBodyParameter("bs_code", "RVS_00002").setBodyParameter("reqData", object.toString()).asInputStream().setCallback(new FutureCallback<InputStream>() {
                    @Override
                    public void onCompleted(Exception e, InputStream result) {
                        loadDialog.dismiss();
                        if (e != null) {
                            errorMessage("网络异常,请检查网络设置!");
                        }
                        if (result != null) {
                            try {
                                SubmitResult submitResult = gson.fromJson(DoctorUtil.streamToString(result), new TypeToken<SubmitResult>() {
                                }.getType());
                                if (submitResult != null) {
                                    if (submitResult.result == 1) {
                                        new SweetAlertDialog(RemoteCreateActivity.this, SweetAlertDialog.SUCCESS_TYPE).setTitleText(submitResult.message).setConfirmText("确认").setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                            @Override
                                            public void onClick(SweetAlertDialog sDialog) {
                                                sDialog.cancel();
                                                setResult(Activity.RESULT_OK, new Intent());
                                                finish();
                                                overridePendingTransition(0, 0);
                                            }
                                        }).show();
                                    } else {
                                        errorMessage(submitResult.message);
                                    }
                                } else {
                                    errorMessage("提交失败");
                                }
                            } catch (JsonSyntaxException e1) {
                                errorMessage("后台数据解析异常");
                            } catch (IOException e1) {
                                errorMessage("后台数据IO异常");
                            }

                        }
                    }
                });
            }
        }
    }

    //重复加载(就诊人或者就诊医院变化)
    private void load() {
        // Needs patient name, identity and hospital code. For example, if a patient is picked
        // before any hospital, nothing is queried until onActivityResult supplies the code and
        // calls load again.
        if (!TextUtils.isEmpty(patient_name) && !TextUtils.isEmpty(patient_identity) && !TextUtils.isEmpty(hos_code)) {
            initPatientRequest();
        }
    }

    /**
     * 查询住院信息
     */
    private void initPatientRequest() {
        // Looks up the patient's current hospitalization using the patient identity and hospital
        // code.
        loadDialog.setTitleText("正在加载就诊信息...");
        loadDialog.show();

        JsonObject object = DoctorUtil.getHttpDefaultJsonParam(this);
        object.addProperty("identy_id", patient_identity);
        object.addProperty("hos_code", hos_code);
        object.addProperty("TOKEN", token);

        Ion.with(this)
                .load(ApplicationConst._HTTP_URL)
                .setHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8")
                .setHeader("Accept", "application/json")
                .setTimeout(12000)
                .setBodyParameter("bs_code", "RVS_00004")
                .setBodyParameter("reqData", object.toString())
                .asInputStream().setCallback(new FutureCallback<InputStream>() {
            @Override
            public void onCompleted(Exception e, InputStream result) {
                loadDialog.dismiss();
                if (e != null) {
                    errorMessage("网络异常,请检查网络设置!");
                }
                if (result != null) {
                    try {
                        PatientResult patientResult = gson.fromJson(DoctorUtil.streamToString(result), new TypeToken<PatientResult>() {
                        }.getType());
                        // A result of 1 with null data means there is no hospitalization record. A
                        // code other than 1 shows the server's own message, and an unparsed body
                        // shows a generic failure.
                        if (patientResult != null && patientResult.result == 1) {
                            if (patientResult.data == null) {
                                errorMessage("没有住院信息");
                            } else {
                                initPageInfo(patientResult.data);
                            }
                        } else {
                            if (patientResult != null) {
                                errorMessage(patientResult.message);
                            } else {
                                errorMessage("查询失败");
                            }
                        }
                    } catch (JsonSyntaxException e1) {
                        errorMessage("后台数据解析异常");
                    } catch (IOException e1) {
                        errorMessage("后台数据IO异常");
                    }
                }
            }
        });
    }

    /**
     * Fills the display fields and caches the values onConfirmEvent sends. A later successful
     * lookup overwrites them, while a failed one leaves the previous patient's values in place.
     */
    private void initPageInfo(PatientInfo data) {
        if (data == null) return;
        tv_patient_visit_code.setText(data.treat_no);
        doctor_confirm_department.setText(data.dept_name);
        doctor_confirm_doctor.setText(data.doctor_name);
        tv_patient_bed_code.setText(data.bed_no);
        tv_patient_time_value.setText(data.inhosptial_date);
        tv_patient_own_disease.setText(data.disease);

        // Read from preferences here rather than in initPageInfo's caller, so the applicant phone
        // is known only after a lookup succeeds.
        user_phone = prefs.getString("user_phone", null);
        patient_birthday = data.birthday;
        patient_sex = data.gender;
        dept_name = data.dept_name;
        dept_code = data.dept_id;
        patient_bed = data.bed_no;
        disease = data.disease;
        age = data.age;
    }

    /**
     * Routes every error through errorHandler instead of building the dialog directly. msg.what is
     * set to 1, but the handler never checks it.
     */
    private void errorMessage(String message) {
        Message msg = new Message();
        msg.what = 1;
        msg.obj = message;
        errorHandler.sendMessage(msg);
    }

    /**
     * A Handler built with no Looper argument binds to the thread that creates it. That thread is
     * the main thread, where an Activity and its field initializers are constructed, so the error
     * dialog is built there.
     */
    private Handler errorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String mes = (String) msg.obj;
            // Each call creates a new dialog, so several errors in a row stack up several dialogs.
            new SweetAlertDialog(RemoteCreateActivity.this, SweetAlertDialog.ERROR_TYPE)
                    .setTitleText("Error.")
                    .setContentText(mes)
                    .setConfirmText("确认")
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.cancel();
                        }
                    }).show();
        }
    };

    /**
     * 选择就诊医院
     *
     * @param view
     */
    public void onSelectHospital(View view) {
        // Request code 1 is what onActivityResult matches on. A boolean extra named
        // "startActivityForResult" is passed to the chooser.
        Intent intent = new Intent(this, ChooseHospitalActivity.class);
        intent.putExtra("startActivityForResult", true);
        startActivityForResult(intent, 1);
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 1 with RESULT_OK is handled. If the user backs out of the chooser, the
        // previous hospital stays in place.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            hos_code = data.getStringExtra("hospital_code");
            hos_name = data.getStringExtra("hospital_name");
            // load refreshes the hospitalization fields only if a patient has already been chosen.
            tv_hospital_name.setText(String.format("就诊医院:%s", hos_name));
            load();
        }
    }

    /**
     * Each time field opens a date-time picker bound to that TextView. validate later parses the
     * text with the "yyyy-MM-dd HH:mm:ss" pattern, so the time check rejects any other format.
     */
    public void onClickEvent(View view) {
        switch (view.getId()) {
            case R.id.remote_start_time: {
                Calendar calendar = Calendar.getInstance();
                Date date = new Date();
                calendar.setTime(date);
                DateTimePickDialogUtil dateTimePicKDialog = new DateTimePickDialogUtil(
                        this);
                dateTimePicKDialog.dateTimePicKDialog(remote_start_time);
            }
            break;
            case R.id.remote_end_time: {
                Calendar calendar = Calendar.getInstance();
                Date date = new Date();
                calendar.setTime(date);
                DateTimePickDialogUtil dateTimePicKDialog = new DateTimePickDialogUtil(
                        this);
                dateTimePicKDialog.dateTimePicKDialog(remote_end_time);
            }
            break;
        }
    }


    /**
     * Gson fills these fields by matching JSON keys to the field names exactly, so renaming a
     * field stops it from being populated.
     */
    private class PatientInfo {
        String inhosptial_date;
        String dept_id;
        String dept_name;
        String doctor_name;
        String disease;
        String bed_no;
        String treat_no;
        String gender;
        String identy_id;
        String birthday;
        String age;
    }

    /**
     * Response for the hospitalization lookup. result is 1 on success, and data is null when the
     * patient has no record.
     */
    private class PatientResult {
        int result;
        String message;
        PatientInfo data;
    }

    /**
     * Response for both submit requests. message is shown on success and on failure alike.
     */
    private class SubmitResult {
        int result;
        String message;
    }

    /**
     * Response for the family list request; data_list may be null or empty, and both leave the
     * menu unchanged.
     */
    private class FamilyResult {
        int result;
        String message;
        ArrayList<FamilyInfo> data_list;
    }

}
