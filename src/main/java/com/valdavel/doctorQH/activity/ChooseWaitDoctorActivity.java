/*
 * Lets the user pick one doctor, or all doctors, from a department's waiting list, and hands the
 * choice back to the calling screen as an activity result. onCreate reads the identity and token
 * from shared preferences and the hospital and department from the launching intent. It then
 * builds the list with a loading placeholder and requests the doctors. The callback puts an
 * all-doctors entry before the server's entries. Failures and server results other than 1 reach
 * errorHandler through error(), which shows the empty text and an alert dialog.
 */
package com.valdavel.doctorQH.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;
import com.valdavel.doctorQH.adapter.ChooseAdapter;
import com.valdavel.doctorQH.model.HttpRequestCallBackSimpleNoDialog;
import com.valdavel.doctorQH.model.HttpRequestResult;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class ChooseWaitDoctorActivity extends BaseAppCompatActivity{
    private SharedPreferences prefs;
    private TextView title;

    private ListView listView;
    private View empty_view;
    private ProgressBar empty_progress;
    private TextView empty_text;
    /**
     * The backing list is shared with leftAdapter. After a successful load, position 0 is always
     * the all-doctors entry.
     */
    private ArrayList<WaitDoctorInfo> doctors; // 候诊医生列表
    private ChooseAdapter<WaitDoctorInfo> leftAdapter;
    /**
     * These are read from the launching intent's extras, and each is null if the caller did not
     * supply it.
     */
    private String hos_code;
    private String dept_code;
    private String dept_name;
    private String identy_id;
    private String token;

    /**
     * Messages posted by error() arrive here on the looper of the thread that created the
     * activity. The handler shows the empty text, hides the spinner and shows the string in
     * msg.obj in a dialog.
     */
    private Handler errorHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            empty_text.setVisibility(View.VISIBLE);
            empty_progress.setVisibility(View.GONE);
            String result = (String) msg.obj;
            new SweetAlertDialog(ChooseWaitDoctorActivity.this, SweetAlertDialog.ERROR_TYPE)
                    .setContentText(result)
                    .setConfirmText("确认")
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.cancel();
                        }
                    }).show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_fragment);
        prefs = getSharedPreferences("com.valdavel.doctorQH",
                Context.MODE_PRIVATE);
        identy_id = prefs.getString("identyId",null);
        token = prefs.getString("token",null);
        Intent intent = getIntent();
        // These extras must be read before initActionBar, which uses dept_name as the title.
        dept_code = intent.getStringExtra("department_code");
        dept_name = intent.getStringExtra("department_name");
        hos_code = intent.getStringExtra("hospital_code");
        initActionBar();

        empty_view = LayoutInflater.from(this).inflate(R.layout.list_empty_view,null);
        empty_text = (TextView) empty_view.findViewById(R.id.empty_text);
        empty_progress = (ProgressBar) empty_view.findViewById(R.id.empty_progress);

        listView = (ListView) findViewById(R.id.choose_list_left);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setItemsCanFocus(true);
        ((ViewGroup) listView.getParent()).addView(empty_view);
        // The parentless empty view is added beside the list first, so setEmptyView has a view in
        // the hierarchy to show.
        listView.setEmptyView(empty_view);

        empty_progress.setVisibility(View.VISIBLE);
        empty_text.setVisibility(View.GONE);

        doctors = new ArrayList<WaitDoctorInfo>();

        // The adapter gets the row layout and the same list instance that getDoctorTreatDate
        // fills.
        leftAdapter = new ChooseAdapter<WaitDoctorInfo>(this,R.layout.choose_department_item,doctors);
        listView.setAdapter(leftAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Returns the tapped doctor's code and name with RESULT_OK and closes without
                // animation. Picking the all-doctors entry returns a null doctor_code.
                WaitDoctorInfo item = (WaitDoctorInfo) parent.getItemAtPosition(position);
                Intent intent = new Intent();
                intent.putExtra("doctor_code",item.doctor_code);
                intent.putExtra("doctor_name",item.doctor_name);
                setResult(RESULT_OK,intent);
                finish();
                overridePendingTransition(0,0);
            }
        });
        getDoctorTreatDate();
    }

    private void initActionBar(){
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        View titleBar = getLayoutInflater().inflate(R.layout.layout_title_back_bar,null);
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT);
        actionBar.setCustomView(titleBar,layoutParams);
        Toolbar parent = (Toolbar) titleBar.getParent();
        parent.setContentInsetsAbsolute(0,0);
        title = (TextView) titleBar.findViewById(R.id.title_text);
        // dept_name comes from the intent, so a missing extra leaves the title text empty.
        title.setText(dept_name);
    }

    /**
     * 取消
     * @param view
     */
    public void onCancelEvent(View view){
        // Reports cancellation to the caller and closes without an exit animation.
        setResult(RESULT_CANCELED);
        finish();
        overridePendingTransition(0,0);
    }

    private void getDoctorTreatDate(){
        // Sends the hospital, department, identity and token along with the default parameters,
        // and passes S_07050 to httpRequest.
        JsonObject jsonObject = DoctorUtil.getHttpDefaultJsonParam(this);
        jsonObject.addProperty("hos_code",hos_code);
        jsonObject.addProperty("identy_id",identy_id);
        jsonObject.addProperty("dept_code",dept_code);
        jsonObject.addProperty("token",token);
        httpRequest("http://app.hospital-service.example:8088/rmc/mobile/web",jsonObject,"S_07050",new HttpRequestCallBackSimpleNoDialog(this){

            @Override
            public void error(Object result) {
                // Hands the failure to errorHandler so that the view updates happen on its thread.
                Message msg = new Message();
                msg.what = 1;
                msg.obj = result;
                errorHandler.sendMessage(msg);
            }

            @Override
            public void onReturnString(String result) {
                Gson gson = new Gson();
                Type objectType = new TypeToken<HttpRequestResult<WaitDoctorInfo>>(){}.getType();
                HttpRequestResult<WaitDoctorInfo> hospitaldetails = gson.fromJson(result, objectType);
                if(hospitaldetails != null){
                    if(hospitaldetails.result == 1){
                        if(hospitaldetails.data_list != null && hospitaldetails.data_list.size() > 0){
                            // A made-up entry with a null code is inserted before the server's
                            // doctors. For example, three returned doctors give four rows, and row
                            // 0 stands for all doctors.
                            WaitDoctorInfo all = new WaitDoctorInfo();
                            all.doctor_name = "所有医生";
                            all.doctor_code = null;
                            doctors.add(all);
                            doctors.addAll(hospitaldetails.data_list);
                            leftAdapter.notifyDataSetChanged();
                        }else{
                            // A missing or empty data_list shows the empty text. No all-doctors
                            // row is added in this case, so nothing can be picked.
                            empty_text.setVisibility(View.VISIBLE);
                            empty_progress.setVisibility(View.GONE);
                        }
                    }else{
                        // Uses fixed text when the server message is null or empty, then reuses
                        // error() to show the dialog.
                        String msg = TextUtils.isEmpty(hospitaldetails.message) ? "失败" : hospitaldetails.message;
                        error(msg);
                    }
                }else{
                    // A null parse result is shown as an empty list, not as an error.
                    empty_text.setVisibility(View.VISIBLE);
                    empty_progress.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Row model that Gson fills from data_list; a tapped row's code and name go back to the
     * caller.
     */
    public class WaitDoctorInfo implements HttpRequestResult.DataCheck{
        public String doctor_code;
        public String doctor_name;

        @Override
        public String toString() {
            return doctor_name;
        }

        @Override
        public boolean checkValidity() {
            return false;
        }
    }
}
