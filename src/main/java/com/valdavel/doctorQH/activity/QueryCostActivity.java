/*
 * Entry screen for several query pages: it picks the target activity from the "id" extra, lets the
 * user choose a hospital and a patient (the logged-in user or a family member), then forwards
 * hospital code and name, identity id and user name to that target. Defaults come from
 * SharedPreferences, and a hospital chosen in ChooseHospitalActivity returns through
 * onActivityResult with request code 1. Family members are fetched the first time the patient
 * field is tapped and added to a PopupMenu. On "next", querying oneself starts the target
 * directly; querying someone else first asks the server for permission flags.
 */
package com.valdavel.doctorQH.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;
import com.valdavel.doctorQH.model.FamilyInfo;
import com.valdavel.doctorQH.model.HttpRequestCallBackSimple;
import com.valdavel.doctorQH.model.HttpRequestCallBackSimpleNoDialog;
import com.valdavel.doctorQH.model.HttpRequestResult;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * 查询 入口
 * 先要选择医院与登陆人的信息
 * 点击 下一步 判断是否有查询的权限
 * 有：直接进行查询
 * 无：提示
 */
public class QueryCostActivity extends BaseAppCompatActivity {

    private int id;
    /**
     * Chosen once in onCreate and later compared by class in the permission check, so it decides
     * which flag must be "1".
     */
    private Class targetActivity;      // 要跳转的查询页面
    private String hos_code;
    private String hos_name;
    public String identy_id;
    private SharedPreferences prefs;
    private String user_name;
    private PopupMenu popup;
    private ArrayList<FamilyInfo> familyInfos;
    /**
     * Patient currently selected; starts as the logged-in user and is changed only through the
     * popup menu.
     */
    public String choose_identy_id;
    public String choose_user_name;
    private TextView query_report_hospital;
    private TextView query_report_user;
    private String token;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_query_cost);
        // A missing extra gives 0, which no generated resource id equals, so that case falls
        // through to MediaRecordActivity.
        id = getIntent().getIntExtra("id", 0);
        if(id == R.id.homepage_cost){
            targetActivity = UserAllCostActivity.class;         // homepage_cost （查费用）  -> UserAllCostActivity
        }else if(id == R.id.homepage_checkup){
            targetActivity = ExamActivity.class;                // homepage_checkup(查检查)  ->  ExamActivity
        }else if(id == R.id.homepage_record){
            targetActivity = RecordActivity.class;                 // homepage_record (查医嘱)  ->  RecordActivity
        }else if(id == R.id.homepage_daily_list){
            targetActivity = DailyListActivity.class;
        }else{
            targetActivity = MediaRecordActivity.class;
        }
        // Must run after id is set because initActionBar picks the title from it; its last branch
        // gives the homepage_record title to every id not listed, including the
        // MediaRecordActivity fallback.
        initActionBar();
        query_report_hospital = (TextView) findViewById(R.id.query_report_hospital);
        query_report_hospital.setEnabled(false);
        query_report_user = (TextView) findViewById(R.id.query_report_user);
        familyInfos = new ArrayList<>();
        prefs = getSharedPreferences("com.valdavel.doctorQH", MODE_PRIVATE);
        token = prefs.getString("token", null);
        user_name = prefs.getString("user_name", null);
        identy_id = prefs.getString("identyId", null);
        hos_code = prefs.getString("hospital_code", null);
        hos_name = prefs.getString("hospital_name", null);
        // With the selection equal to the login identity, "next" skips the server permission
        // check.
        choose_user_name = user_name;
        query_report_user.setText(user_name);
        choose_identy_id = identy_id;
        if (hos_name != null) {
            query_report_hospital.setText(hos_name);
        }
    }

    public void onClickEvent(View view) {      //点击事件
        switch (view.getId()) {
            case R.id.query_report_hospital:
                Intent intent_hos = new Intent(this, ChooseHospitalActivity.class);
                intent_hos.putExtra("startActivityForResult", true);
                // Request code 1 is the one onActivityResult checks to read back the hospital.
                startActivityForResult(intent_hos, 1);
                overridePendingTransition(0, 0);
                break;
            case R.id.query_report_user:        // 选择就诊人
                // The first tap only builds the menu and starts the family request; the menu is
                // shown from that request's callbacks, and later taps just show it again.
                if (popup == null) {
                    popup = new PopupMenu(this, query_report_user, Gravity.RIGHT);
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            int itemId = menuItem.getItemId();
                            // Menu item id 0 is the logged-in user and id i+1 is familyInfos index
                            // i; for example, item id 2 selects familyInfos.get(1).
                            if (itemId == 0) {
                                choose_user_name = user_name;
                                query_report_user.setText(user_name);
                                choose_identy_id = identy_id;
                            } else {
                                FamilyInfo familyInfo = familyInfos.get(itemId - 1);
                                choose_user_name = familyInfo.name;
                                query_report_user.setText(choose_user_name);
                                choose_identy_id = familyInfo.identyId;
                            }
                            return true;
                        }
                    });
                    // Arguments are group 1, item id 0, order 0, matching the id-0 branch in the
                    // click listener.
                    popup.getMenu().add(1, 0, 0, user_name);
                    getFamilyInfo();
                } else {
                    popup.show();
                }
                break;
            case R.id.btn_bill_query:       // 下一步
                // hos_code stays null if nothing was stored in preferences and no hospital was
                // chosen.
                if (hos_code == null) {
                    Toast.makeText(this, "请选择医院", Toast.LENGTH_SHORT).show();
                } else {
                    // TextUtils.equals treats two nulls as equal, so a missing login identity with
                    // the default selection still counts as querying oneself.
                    if (TextUtils.equals(identy_id, choose_identy_id)) {        // 查询的是 登陆者自身的的记录
                        Intent intent = new Intent(this, targetActivity);
                        intent.putExtra("hospital_code", hos_code);
                        intent.putExtra("hospital_name", hos_name);
                        intent.putExtra("identyId", choose_identy_id);
                        intent.putExtra("user_name", choose_user_name);
                        startActivity(intent);
                        overridePendingTransition(0, 0);
                    } else {
                        JsonObject jsonObject = DoctorUtil.getHttpDefaultJsonParam(this);       // 查询的是 其他用户的的记录
                        jsonObject.addProperty("identy_id", choose_identy_id);      // 选中的就诊人的身份证号
                        jsonObject.addProperty("token", token);
                        // The callback decides from the returned permission data whether the other
                        // patient's records may be opened.
                        httpRequest("http://app.example:8088/rmc/mobile/web", jsonObject, "S_00044", new HttpRequestCallBackSimpleNoDialog(this) {
                            @Override
                            public void onReturnString(String json) {
                                HttpRequestResult<QueryReportActivity.PermissionData> result =
                                        gson.fromJson(json, new TypeToken<HttpRequestResult<QueryReportActivity.PermissionData>>() {}.getType());
                                if (result != null) {
                                    if (result.result == 1) {
                                        // treat_open gates cost, record and daily-list pages while
                                        // exam_open gates exam and media pages; for example,
                                        // ExamActivity with treat_open "1" and exam_open "0" fails
                                        // both branches and shows the no-permission toast.
                                        if (TextUtils.equals(result.data.treat_open, "1") &&      // 患者的治疗权限,选择的医院有没有treat_open 权限
                                                (targetActivity == UserAllCostActivity.class || targetActivity == RecordActivity.class || targetActivity == DailyListActivity.class)) {   // 跳转的是查询费用，查询医嘱，每日清单
                                            Intent intent = new Intent(QueryCostActivity.this, targetActivity);
                                            intent.putExtra("hospital_code", hos_code);
                                            intent.putExtra("hospital_name", hos_name);
                                            intent.putExtra("identyId", choose_identy_id);
                                            intent.putExtra("user_name", choose_user_name);
                                            startActivity(intent);
                                            overridePendingTransition(0, 0);
                                        } else if (TextUtils.equals(result.data.exam_open, "1") &&      // 患者的检查权限，选择的医院有没有exam_open 权限
                                                (targetActivity == ExamActivity.class || targetActivity == MediaRecordActivity.class)) {   //跳转的是查询 检查 ，查询结果(影像)
                                            Intent intent = new Intent(QueryCostActivity.this, targetActivity);
                                            intent.putExtra("hospital_code", hos_code);
                                            intent.putExtra("hospital_name", hos_name);
                                            intent.putExtra("identyId", choose_identy_id);
                                            intent.putExtra("user_name", choose_user_name);
                                            startActivity(intent);
                                            overridePendingTransition(0, 0);
                                        } else {
                                            Toast.makeText(QueryCostActivity.this, "抱歉,你没有权限查看!", Toast.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        // A non-1 result code means the server refused, and its
                                        // own message is shown.
                                        Toast.makeText(QueryCostActivity.this, result.message, Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    Toast.makeText(QueryCostActivity.this, "抱歉,暂时无法查看!", Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void error(Object error) {
                                // Network or parse failures get the same generic message as a null
                                // result.
                                Toast.makeText(QueryCostActivity.this, "抱歉,暂时无法查看!", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, such as the user backing out, leaves the previous hospital in place.
        if (requestCode == 1 && resultCode == RESULT_OK) {      // 选择的医院的code与name
            hos_code = data.getStringExtra("hospital_code");
            hos_name = data.getStringExtra("hospital_name");
            // Updating hos_code here also satisfies the null check in the "next" step.
            query_report_hospital.setText(hos_name);
        }
    }

    private void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        View view = getLayoutInflater().inflate(R.layout.layout_title_back_bar, null);
        actionBar.setCustomView(view, new ActionBar.LayoutParams(
                ActionBar.LayoutParams.FILL_PARENT, ActionBar.LayoutParams.FILL_PARENT));
        ((Toolbar) view.getParent()).setContentInsetsAbsolute(0, 0);
        TextView title_text = (TextView) view.findViewById(R.id.title_text);
        if (id == R.id.homepage_cost) {
            title_text.setText(R.string.homepage_cost);
        } else if (id == R.id.homepage_checkup) {
            title_text.setText(R.string.homepage_checkup);
        } else if (id == R.id.homepage_daily_list) {
            title_text.setText(R.string.homepage_daily_list);
        } else {
            title_text.setText(R.string.homepage_record);
        }
    }

    public void onCancelEvent(View view) {
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Runs only once, when the popup is first created, and shows the popup in both success and
     * error, so the first tap always opens the menu, at least with the logged-in user's entry.
     */
    private void getFamilyInfo() {      // 加载就诊人列表
        loadDialog.setTitleText("正在加载就诊人...");
        JsonObject jsonObject = DoctorUtil.getHttpDefaultJsonParam(this);
        jsonObject.addProperty("identy_id", identy_id);
        jsonObject.addProperty("token", token);
        httpRequest("http://app.example:8088/rmc/mobile/web", jsonObject, "S_03010", new HttpRequestCallBackSimple(this) {
            @Override
            public void onReturnString(String json) {
                HttpRequestResult<FamilyInfo> result =
                        gson.fromJson(json, new TypeToken<HttpRequestResult<FamilyInfo>>() {
                        }.getType());
                if (result != null) {
                    // Family entries are added only when the result is 1 and data_list is
                    // non-empty; otherwise the menu keeps just the logged-in user.
                    if (result.result == 1 && result.data_list != null && result.data_list.size() > 0) {
                        // familyInfos is empty before this single call, so menu id i+1 lines up
                        // with list index i as the click listener expects.
                        familyInfos.addAll(result.data_list);
                        for (int i = 0; i < familyInfos.size(); i++) {
                            FamilyInfo familyInfo = familyInfos.get(i);
                            popup.getMenu().add(1, i + 1, 0, familyInfo.name);
                        }
                    }
                }
                popup.show();
            }

            @Override
            public void error(Object error) {
                popup.show();
            }
        });
    }
}
