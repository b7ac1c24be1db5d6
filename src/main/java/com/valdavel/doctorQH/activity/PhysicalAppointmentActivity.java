/*
 * Collects who a physical exam is for, their marital status and an address, then hands these to
 * the exam program screen. onCreate sets up the title bar and finds the views, then fills the
 * patient label, the hospital name and the default identity from stored preferences. Picking a
 * patient fetches family members over HTTP and lets the user swap the name and identity shown.
 * Submitting validates the form and fetches the hospital's exam branches. A branch picker appears
 * only when there are two or more, and then the program screen is started for a result that closes
 * this one.
 */
package com.valdavel.doctorQH.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;
import com.valdavel.doctorQH.adapter.ChooseHospitalAreaAdapter;
import com.valdavel.doctorQH.model.Branch;
import com.valdavel.doctorQH.model.Callback2;
import com.valdavel.doctorQH.model.HttpRequestCallBackSimple;
import com.valdavel.doctorQH.model.HttpRequestResult;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.valdavel.doctorQH.util.LogUtil;
import com.valdavel.doctorQH.view.ListItemDialog;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class PhysicalAppointmentActivity extends BaseAppCompatActivity implements View.OnClickListener {

    /**
     * One family member record: Gson fills it from each entry of the family list response, and
     * onSelectUser also builds one by hand for the logged-in user from preferences.
     */
    public static class FamilyInfo implements HttpRequestResult.DataCheck{
        public int age;
        public String createDate;
        public String sex;
        public String name;
        public String identyId;
        public String phone;
        public String cityCode;
        public String cityName;

        @Override
        public boolean checkValidity() {
            return false;
        }
    }

    /**
     * Its text always carries the fixed name label prefix, which isCanBe strips to recover the
     * chosen name.
     */
    private TextView tv_select_patient;      // 就诊人
    private EditText tv_select_address;     // 详细地址
    private Button doctor_confirm_submit;   // 提交 预约
    private TextView tv_hospital_name;
    /**
     * Only the checked button's label text is kept, in married, not its id.
     */
    private RadioGroup tv_select_marry;       // 婚否

    private String userName, hospital, r_card, token;
    /**
     * Starts empty so submit is refused until a radio button is checked; the listener overwrites
     * it with the button's label.
     */
    private String married="";
    /**
     * Identity sent with the appointment; starts as the account's own id and is replaced when a
     * family member is picked.
     */
    private String order_identity;
    private String address;
    /**
     * Set only when the user picks a branch in the submit dialog; left empty they are simply not
     * put in the Intent.
     */
    private String area, area_code;
    private int cYear;  // 当前的年、月、日
    private int cMonth;
    private int cDay;
    private ArrayList<FamilyInfo> familyList;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_physical_appoint);
        initActionBar();
        initPageView();
    }

    private void initActionBar() {
        // Returns early when the theme supplies no support action bar, so the custom title is
        // skipped rather than crashing.
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) return;

        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        View view = getLayoutInflater().inflate(R.layout.layout_title_back_add_bar, null);
        actionBar.setCustomView(view,
            new android.support.v7.app.ActionBar.LayoutParams(
                android.support.v7.app.ActionBar.LayoutParams.MATCH_PARENT,
                android.support.v7.app.ActionBar.LayoutParams.MATCH_PARENT));
        // The custom view's parent is cast to Toolbar so its default start inset can be zeroed;
        // this relies on the support action bar being backed by a Toolbar.
        Toolbar parent = (Toolbar) view.getParent();
        parent.setContentInsetsAbsolute(0,0);
        TextView tv_title= (TextView) view.findViewById(R.id.title_text);
        tv_title.setText("体检个人信息");
        // INVISIBLE rather than GONE keeps the confirm slot's space so the title stays where the
        // shared layout puts it.
        view.findViewById(R.id.title_confirm).setVisibility(View.INVISIBLE);
    }

    /**
     * Needs the views from initPageView to exist, which is why initPageView calls it only after
     * all findViewById calls.
     */
    void initData(){
        userName = prefs.getString("user_name", "");
        r_card = prefs.getString("identyId", "");
        hospital = prefs.getString("hospital_name", "");
        token = prefs.getString("token", "");
        tv_select_patient.setText("姓 名："+userName);
        tv_hospital_name.setText(hospital);
        // The default patient is the account holder, so submit works without ever opening the
        // family picker.
        order_identity = r_card;

    }

    void initPageView() {
        tv_select_patient = (TextView) findViewById(R.id.tv_patient_name);
        doctor_confirm_submit = (Button) findViewById(R.id.doctor_confirm_submit);
        tv_select_address = (EditText) findViewById(R.id.tv_select_address);
        tv_hospital_name=(TextView)findViewById(R.id.tv_hospital_name);
        tv_select_marry = (RadioGroup) findViewById(R.id.tv_select_marry);

        doctor_confirm_submit.setOnClickListener(this);

        tv_select_marry.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // checkedId is looked up in the activity, which works because the radio buttons
                // live in this activity's layout.
                RadioButton radioButton = (RadioButton) findViewById(checkedId);
                married = radioButton.getText().toString();
            }
        });
        initData();
        getDate();
    }

    /**
     * Captures today's date once, when the page is built; the fields are not refreshed afterwards.
     */
    private void getDate() {
        final Calendar c = Calendar.getInstance();
        cYear = c.get(Calendar.YEAR);
        cMonth = c.get(Calendar.MONTH);
        cDay = c.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Presumably bound from the layout's onClick attribute, since no listener is set for it in
     * code.
     */
    public void onSelectUser(View view){
        loadDialog.setTitleText("正在加载就诊人...");
        loadDialog.show();

        JsonObject json=DoctorUtil.getHttpDefaultJsonParam(this);
        json.addProperty("identy_id", r_card);
        json.addProperty("token", token);
        LogUtil.e("request=", "http://api.example:8088/rmc/mobile/web?bs_code=S_03010");
        Ion.with(this)
            .load("http://api.example:8088/rmc/mobile/web")
            .setHeader("Content-Type","application/x-www-form-urlencoded;charset=utf-8")
            .setHeader("Accept", "application/json")
            .setTimeout(12000)
            .setBodyParameter("bs_code", "S_03010")
            .setBodyParameter("reqData", json.toString())
            .asInputStream()
            .setCallback(new FutureCallback<InputStream>() {
                @Override
                public void onCompleted(Exception e, InputStream result) {
                    // The dialog is dismissed first so it closes on every outcome; when the
                    // request fails, result is null and nothing else happens, with no message.
                    loadDialog.dismiss();
                    if(result!=null){
                        try {
                            Result owner= gson.fromJson(DoctorUtil.streamToString(result),new TypeToken<Result>(){}.getType());
                            // A reply whose result is not 1, or whose list is empty, is dropped
                            // silently and no picker opens.
                            if (owner!=null && owner.result==1){
                                if (owner.data_list!=null && owner.data_list.size()>0){
                                    familyList=new ArrayList<>();
                                    familyList.addAll(owner.data_list);

                                    ArrayList<String> list=new ArrayList<>();
                                    for (FamilyInfo info:familyList){
                                        list.add(info.name);
                                    }
                                    // The account holder is appended last, after the server's
                                    // members, so the names list and familyList stay in the same
                                    // order.
                                    FamilyInfo familyInfo=new FamilyInfo();
                                    familyInfo.name=userName;
                                    familyInfo.age=prefs.getInt("user_age",0);
                                    familyInfo.identyId=r_card;
                                    familyInfo.phone=prefs.getString("user_phone","");
                                    familyList.add(familyInfo);
                                    list.add(userName);

                                    ListItemDialog.Builder builder=new ListItemDialog.Builder(PhysicalAppointmentActivity.this);
                                    builder.setMessage(list);
                                    builder.setTitle("家庭成员");
                                    builder.setSelectItemClickListener(new DialogInterface.OnMultiChoiceClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                            dialog.dismiss();
                                            // Because both lists share that order, which indexes
                                            // familyList directly: with members A and B the dialog
                                            // shows A, B, then the user, and which equals 2 picks
                                            // the user.
                                            FamilyInfo familyInfos=familyList.get(which);
                                            if (familyInfos!=null){
                                                tv_select_patient.setText("姓 名："+familyInfos.name);
                                                order_identity=familyInfos.identyId;
                                            }
                                        }
                                    });
                                    builder.create().show();
                                }
                            }
                        } catch (JsonSyntaxException | IOException e1) {
                            // Parse or stream read failures are the only errors that reach the
                            // user as a toast here.
                            Toast.makeText(PhysicalAppointmentActivity.this, "加载就诊人失败", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.doctor_confirm_submit:
                // Validation runs first, so the branch request is only made for a complete form.
                if (isCanBe()) {
                    // Wrapped in a Runnable because it must run from three places: directly, after
                    // cancelling the picker, and after choosing a branch.
                    final Runnable nextFlow=new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(PhysicalAppointmentActivity.this, PhysicalProgramActivity.class);
                            intent.putExtra("userName", userName);
                            intent.putExtra("order_identity", order_identity);
                            intent.putExtra("address", address);
                            if (TextUtils.isEmpty(married)){
                                Toast.makeText(mContext, "请选择婚否！", Toast.LENGTH_LONG).show();
                                return;
                            }
                            // Marital status is sent as 1 or 0 by comparing the radio button's
                            // label with the married label text, so changing that label in the
                            // layout changes what is sent.
                            intent.putExtra("isMarriage", married.equals("已婚")?"1":"0");//是否已婚 1是已婚 0 是未婚
                            if (!TextUtils.isEmpty(area))intent.putExtra("area",area);
                            if (!TextUtils.isEmpty(area_code))intent.putExtra("area_code",area_code);
                            // Request code 102 must match the check in onActivityResult.
                            startActivityForResult(intent,102);
                        }
                    };
                    getHospitalAreaList(new Callback2<ArrayList<Branch>>() {
                        @Override
                        public void callback(ArrayList<Branch> param) {
                            // A null list, which getHospitalAreaList sends on any error, or a
                            // single branch skips the picker; for example one branch goes straight
                            // to the next screen with no area set.
                            if (param==null || param.size()<2){
                                nextFlow.run();
                                return;
                            }
                            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                            builder.setTitle("选择院区");
                            // Not cancelable, so the user must either choose a branch or press the
                            // cancel button, and both continue the flow.
                            builder.setCancelable(false);
                            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    nextFlow.run();
                                }
                            });
                            final ChooseHospitalAreaAdapter arrayAdapter=new ChooseHospitalAreaAdapter(mContext,param);
                            builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    Branch branch=(Branch) arrayAdapter.getItem(which);
                                    // The chosen branch is stored in fields rather than passed
                                    // along, which nextFlow then reads when it builds the Intent.
                                    area_code=branch.area_code;
                                    area=branch.area;
                                    nextFlow.run();
                                }
                            });
                            builder.show();
                        }

                        @Override
                        public void error(Object errorCode) {}
                    });
                }
                break;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result except cancel from the program screen is passed up as 100 and this screen
        // closes, ending the booking flow.
        if (requestCode==102 && resultCode!=RESULT_CANCELED){
            setResult(100);
            finish();
        }
    }

    /**
     * 体检人信息 --- 控制提交
     */
    private boolean isCanBe() {

        // The name is read back from the label, so a family member picked in the dialog becomes
        // the userName sent on.
        userName = tv_select_patient.getText().toString().replace("姓 名：", "");
        if (TextUtils.isEmpty(userName)) {
            Toast.makeText(PhysicalAppointmentActivity.this, "请输入姓名", Toast.LENGTH_LONG).show();
            return false;
        }
        // The address is read but not required; an empty one is passed on as is.
        address = tv_select_address.getText().toString();

        if (TextUtils.isEmpty(married)) {
            Toast.makeText(PhysicalAppointmentActivity.this, "请选择是否已婚", Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * Builds a new formatter on each call and parses dates written as year, month and day with
     * dashes; any other text throws ParseException.
     */
    public Date parse(String source) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.parse(source);
    }

    public void onCancelEvent(View view) {
        this.finish();
        // Zero animations make the close instant, with no slide out.
        this.overridePendingTransition(0, 0);
    }

    private void getHospitalAreaList(final Callback2<ArrayList<Branch>> callback){
        // With no callback there is nowhere to deliver branches, so no request is made.
        if (callback==null)return;
        JsonObject jsonObject=DoctorUtil.getHttpDefaultJsonParam(this);
        // Asks only for branches that do exam bookings, for the hospital code stored in
        // preferences.
        jsonObject.addProperty("isExam","1");
        jsonObject.addProperty("hos_code", prefs.getString("hospital_code", null));
        httpRequest("http://api.example:8088/rmc/mobile/web", jsonObject, "S_00102", new HttpRequestCallBackSimple(this) {
            @Override
            public void error(Object errorCode) {
                LogUtil.e("httpRequest", "S_00102 error:" + errorCode);
                // Failures are turned into a null list so the caller still moves on to the next
                // screen without a branch.
                callback.callback(null);
            }

            @Override
            public void onReturnString(String returnString) {
                LogUtil.e("httpRequest", "S_00102 returnString:" + returnString);
                HttpRequestResult<Branch> result = gson.fromJson(returnString, new TypeToken<HttpRequestResult<Branch>>() {
                }.getType());
                // A reply whose result is not 1 goes to error with its message or a generic
                // failure text, which in turn hands null to the caller.
                if (result.result == 1) {
                    callback.callback(result.data_list);
                }else {
                    error(TextUtils.isEmpty(result.message) ? "失败" : result.message);
                }
            }
        });
    }

    /**
     * Shape of the family list reply, read by Gson; result equal to 1 means success, as checked in
     * onSelectUser.
     */
    private class Result{
        int result;
        String message;
        ArrayList<FamilyInfo> data_list;
    }
}
