/*
 * Lets the user turn two sharing switches on or off for a given identy_id, kept in sync with a
 * server. On create, the switches' locally stored values become a baseline. A request for service
 * "S_00044" then sets the switches from the server's exam_open and treat_open fields and resets
 * the baseline. Whenever the screen pauses, both values are compared with the baseline. If either
 * one changed, PermissionSettingService is started with both values as "1" or "0".
 */
package com.valdavel.doctorQH.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BasePreferenceActivity;
import com.valdavel.doctorQH.model.HttpRequestCallBackSimpleNoDialog;
import com.valdavel.doctorQH.model.HttpRequestResult;
import com.valdavel.doctorQH.service.PermissionSettingService;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.lb.material_preferences_library.custom_preferences.SwitchPreference;

public class PermissionSettingActivity extends BasePreferenceActivity {

    /**
     * These keys are shared by the switches in the preference XML and by the SharedPreferences
     * reads below.
     */
    private static final String KEY_CHECK = "permission_checkandtest";
    private static final String KEY_COST = "permission_cost";

    private SwitchPreference checkandtest, cost;

    //开关状态默认的值
    private boolean checkDefault, costDefault;

    private String identy_id;

    private SharedPreferences prefs;
    private SharedPreferences.Editor edit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkandtest = (SwitchPreference) findPreference(KEY_CHECK);
        cost = (SwitchPreference) findPreference(KEY_COST);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The local values are the first baseline, used if the server request fails or has not
        // returned when the screen pauses.
        checkDefault = prefs.getBoolean(KEY_CHECK, false);
        costDefault = prefs.getBoolean(KEY_COST, false);

        edit = prefs.edit();

        identy_id = getIntent().getStringExtra("identyId");

        refreshValues();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Runs each time the screen leaves the foreground, not only when it closes.
        saveValuesToServer();
    }

    private void refreshValues() {
        JsonObject params = DoctorUtil.getHttpDefaultJsonParam(this);
        
        params.addProperty("identy_id", identy_id);

        httpRequest("http://api.example:8088/rmc/mobile/web", params, "S_00044", new HttpRequestCallBackSimpleNoDialog(this) {
            
            @Override
            public void onReturnString(String str) {
                HttpRequestResult<QueryReportActivity.PermissionData> result = PermissionSettingActivity.this.gson.fromJson(str, new TypeToken<HttpRequestResult<QueryReportActivity.PermissionData>>() {
                }.getType());
                // Only result 1 applies the server state. A switch is on exactly when its field
                // equals "1", so null or any other value turns it off.
                if (result.result == 1) {
                    if (TextUtils.equals(result.data.exam_open, "1"))
                        checkandtest.setChecked(true);
                    else
                        checkandtest.setChecked(false);

                    if (TextUtils.equals(result.data.treat_open, "1"))
                        cost.setChecked(true);
                    else
                        cost.setChecked(false);

                    // Reading back after setChecked makes whatever the switches stored the new
                    // baseline, so the server's own state is not sent back as a user change.
                    checkDefault = prefs.getBoolean(KEY_CHECK, false);
                    costDefault = prefs.getBoolean(KEY_COST, false);

                }

            }

            // A failed request leaves the switches and the baseline at their stored values.
            @Override
            public void error(Object str) {

            }
        });
    }


    private void saveValuesToServer() {
        boolean tmp_check = prefs.getBoolean(KEY_CHECK, false);
        boolean tmp_cost = prefs.getBoolean(KEY_COST, false);
        // Sends only when at least one switch differs from its baseline, and then sends both
        // values. For example, turning on only the first switch gives EXAM_OPEN "1" with
        // TREAT_OPEN at its stored value.
        if (tmp_check != checkDefault || tmp_cost != costDefault) {
            //发生改变则服务方式执行
            Intent intent = new Intent(this, PermissionSettingService.class);
            Bundle bundle = new Bundle();
            bundle.putString("EXAM_OPEN", tmp_check ? "1" : "0");
            bundle.putString("TREAT_OPEN", tmp_cost ? "1" : "0");
            intent.putExtras(bundle);
            intent.setPackage(getPackageName());
            startService(intent);
        }

    }

    @Override
    protected int getPreferencesXmlId() {
        return R.xml.permission_setting_xml;
    }

    @Override
    protected String setTile() {
        return "个人设置";
    }
}
