/*
 * Collects a hospital, patient name, treatment card or inpatient number, sex and birth year-month
 * for an unregistered patient, validates them, and opens QueryCostUnregisterResultActivity with
 * them as extras. The hospital code and name start from shared preferences, through the base
 * class's prefs. Each search that passes validation is stored as a JSON array in preferences under
 * "unreg_search_history", keeping only the newest three. The title's "历史查询" action lists those
 * entries in a dialog, and picking one refills the form through resetViews. The searchHistoryList
 * buffer is reloaded from preferences by getSearchHistoryList before every read or write.
 */
package com.valdavel.doctorQH.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;
import com.valdavel.doctorQH.util.DoctorUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QueryCostUnregisterSearchActivity extends BaseAppCompatActivity implements View.OnClickListener {
    /**
     * Cap on stored entries: when full, saveSearchHistory drops index 0 before appending, so the
     * list holds the most recent searches, oldest first.
     */
    private static final int HISTORY_MAX_COUNT = 3;
    private TextView hosNameView;
    private EditText patientNameView;
    private EditText treatCardNoView;
    private EditText inHosNoView;
    private RadioGroup sexRadioGroup;
    private TextView birthdayView;
    private Button btnSearch;

    private View historyButton;

    /**
     * Starts from preferences, but resetViews overwrites it from a history entry, so a search can
     * target a hospital other than the one chosen in settings.
     */
    private String hosCode;
    private String hosName;
    /**
     * Shared buffer that getSearchHistoryList clears and refills; its contents match preferences
     * only right after that call.
     */
    private List<SearchHistory> searchHistoryList = new ArrayList<>(HISTORY_MAX_COUNT);

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The empty default makes searchData refuse to search until a hospital has been chosen.
        hosCode = prefs.getString("hospital_code", "");
        hosName = prefs.getString("hospital_name", "");
        initActionBar();
        setContentView(R.layout.activity_query_cost_unregister_search);
        hosNameView = (TextView) findViewById(R.id.current_hos);
        hosNameView.setText(hosName);
        patientNameView = (EditText) findViewById(R.id.patient_name);
        treatCardNoView = (EditText) findViewById(R.id.treat_card_no);
        inHosNoView = (EditText) findViewById(R.id.in_hos_no);
        sexRadioGroup = (RadioGroup) findViewById(R.id.sex);
        birthdayView = (TextView) findViewById(R.id.birthday);
        birthdayView.setOnClickListener(this);
        btnSearch = (Button) findViewById(R.id.btn_search);
        btnSearch.setOnClickListener(this);
    }

    private void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.layout_title_back_text, null);
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        actionBar.setCustomView(view, lp);
        // The custom view's parent is cast to Toolbar; zeroing its insets lets the title layout
        // span the full bar width.
        Toolbar parent = (Toolbar) view.getParent();
        parent.setContentInsetsAbsolute(0, 0);

        TextView titleText = (TextView) view.findViewById(R.id.title_text);
        titleText.setText("未注册人员费用查询");
        TextView extraText = (TextView) view.findViewById(R.id.extra_text);
        extraText.setText("历史查询");
        // The extra text view acts as the history button; onClick recognises it by the id
        // R.id.extra_text.
        historyButton = extraText;
        historyButton.setOnClickListener(this);
    }

    /**
     * Takes a View so it can serve as a click handler; passing 0, 0 to overridePendingTransition
     * turns off the exit animation.
     */
    public void onCancelEvent(View view) {
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.extra_text:
                showSearchHistory();
                break;
            case R.id.birthday:
                showDatePickerYM(birthdayView, "请选择出生年月");
                break;
            case R.id.btn_search:
                searchData();
                break;
        }
    }

    /**
     * Null fields become empty text. Sex code "1" checks the first radio button and "2" the
     * second; any other value clears both. This relies on the group's children being ordered male
     * then female.
     */
    private void resetViews(SearchHistory history) {
        if (history == null)
            return;
        hosCode = history.hosCode;
        hosName = history.hosName;
        hosNameView.setText(hosName);
        patientNameView.setText(history.patientName == null ? "" : history.patientName);
        treatCardNoView.setText(history.treatCardNo == null ? "" : history.treatCardNo);
        inHosNoView.setText(history.inHosNo == null ? "" : history.inHosNo);
        String sexCode = history.sexCode;
        if (TextUtils.equals(sexCode, "1")) {
            //男
            ((RadioButton) sexRadioGroup.getChildAt(0)).setChecked(true);
            ((RadioButton) sexRadioGroup.getChildAt(1)).setChecked(false);
        } else if (TextUtils.equals(sexCode, "2")) {
            //女
            ((RadioButton) sexRadioGroup.getChildAt(0)).setChecked(false);
            ((RadioButton) sexRadioGroup.getChildAt(1)).setChecked(true);
        } else {
            ((RadioButton) sexRadioGroup.getChildAt(0)).setChecked(false);
            ((RadioButton) sexRadioGroup.getChildAt(1)).setChecked(false);
        }
        birthdayView.setText(history.birthday == null ? "" : history.birthday);
    }

    /**
     * Reloads the stored list, trims it and appends, then writes the whole list back with apply,
     * which returns before the disk write ends. Example: stored [A, B, C] plus new D gives [B, C,
     * D].
     */
    private void saveSearchHistory(SearchHistory history) {
        if (history == null)
            return;
        // Load the stored history first so earlier entries are kept
        getSearchHistoryList();
        if (searchHistoryList.size() >= HISTORY_MAX_COUNT) {
            //删除第一个
            searchHistoryList.remove(0);
        }
        //在最后添加一个
        searchHistoryList.add(history);
        JSONArray array = new JSONArray();
        for (SearchHistory his : searchHistoryList) {
            // A null from toJson is stored as a JSON null element, which getSearchHistoryList
            // later skips because getJSONObject throws on it.
            array.put(his.toJson());
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("unreg_search_history", array.toString());
        editor.apply();
    }

    /**
     * A string that won't parse yields an empty list. Elements that aren't objects are skipped one
     * by one, and missing keys read back as "". Returns the shared field itself, not a copy.
     */
    private List<SearchHistory> getSearchHistoryList() {
        searchHistoryList.clear();
        String jsonArrayString = prefs.getString("unreg_search_history", null);
        if (!TextUtils.isEmpty(jsonArrayString)) {
            JSONArray array = null;
            try {
                array = new JSONArray(jsonArrayString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject json = null;
                    try {
                        json = array.getJSONObject(i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (json != null) {
                        SearchHistory history = new SearchHistory(json);
                        searchHistoryList.add(history);
                    }
                }
            }
        }
        return searchHistoryList;
    }

    private void showSearchHistory() {
        // Uses the holo light dialog theme from API 11 on, and the default theme on older
        // versions.
        AlertDialog.Builder alertDialogBuilder = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                ? new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT)
                : new AlertDialog.Builder(mContext);
        // The dialog is created before its content so the click listeners below can capture it and
        // dismiss it; the content view is attached afterwards.
        final AlertDialog dialog = alertDialogBuilder
                .setTitle("查询历史")
                .setIcon(R.drawable.warning_circle)
                .create();
        View content;
        List<SearchHistory> list = getSearchHistoryList();
        // With no history, shows a centred placeholder text that closes the dialog when tapped.
        if (null == list || list.isEmpty()) {
            TextView text = (TextView) getLayoutInflater().inflate(R.layout.text_view, null);
            text.setTextSize(16);
            text.setGravity(Gravity.CENTER);
            text.setText("暂无历史记录");
            text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            content = text;
        } else {
            ListView listView = (ListView) getLayoutInflater().inflate(R.layout.list_view, null);
            content = listView;
            // ArrayAdapter labels each row with SearchHistory.toString, that is, the patient name.
            // Rows appear oldest first, in stored order.
            ArrayAdapter adapter = new ArrayAdapter<>(mContext, R.layout.text_view_search_history, list);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Refilling the form also replaces hosCode and hosName with the entry's
                    // hospital.
                    SearchHistory history = (SearchHistory) parent.getItemAtPosition(position);
                    resetViews(history);
                    dialog.dismiss();
                }
            });
        }
        dialog.setView(content);
        dialog.show();
    }

    /**
     * Checks fields in order: hospital, name, at least one of card or inpatient number, sex, then
     * birthday. The first failure shows a toast and returns without saving or navigating.
     */
    private void searchData() {
        if (TextUtils.isEmpty(hosCode)) {
            Toast.makeText(mContext, "请在个人中心选择医院", Toast.LENGTH_LONG).show();
            return;
        }
        String patientName = patientNameView.getText().toString();
        if (TextUtils.isEmpty(patientName)) {
            Toast.makeText(mContext, "请填写患者姓名", Toast.LENGTH_LONG).show();
            return;
        }
        String treatCardNo = treatCardNoView.getText().toString();
        String inHosNo = inHosNoView.getText().toString();
        if (TextUtils.isEmpty(treatCardNo) && TextUtils.isEmpty(inHosNo)) {
            Toast.makeText(mContext, "请填写患者住院号或者就诊卡号", Toast.LENGTH_LONG).show();
            return;
        }
        // The returned string is compared with "男" and "女" to get the codes "1" and "2"; any other
        // value, including no selection, leaves the code empty and fails validation.
        String sexString = DoctorUtil.getRadioGroupValue(sexRadioGroup);
        String sexCode = "";
        if (TextUtils.equals(sexString, "男")) {
            sexCode = "1";
        } else if (TextUtils.equals(sexString, "女")) {
            sexCode = "2";
        }
        if (TextUtils.isEmpty(sexCode)) {
            Toast.makeText(mContext, "请选择患者性别", Toast.LENGTH_LONG).show();
            return;
        }
        String birthday = birthdayView.getText().toString();
        if (TextUtils.isEmpty(birthday)) {
            Toast.makeText(mContext, "请选择患者出生年月", Toast.LENGTH_LONG).show();
            return;
        }

        SearchHistory history = new SearchHistory();
        history.hosCode = hosCode;
        history.hosName = hosName;
        history.patientName = patientName;
        history.treatCardNo = treatCardNo;
        history.inHosNo = inHosNo;
        history.sexCode = sexCode;
        history.birthday = birthday;
        // History is saved before the result screen opens, so every search that passes validation
        // is recorded whatever the query later returns.
        saveSearchHistory(history);
        Intent intent = new Intent(this, QueryCostUnregisterResultActivity.class);
        intent.putExtra("hospital_code", hosCode);
        intent.putExtra("patient_name", patientName);
        // An empty card number or inpatient number is left out of the intent rather than sent as
        // an empty string.
        if (!TextUtils.isEmpty(treatCardNo))
            intent.putExtra("treat_card", treatCardNo);
        if (!TextUtils.isEmpty(inHosNo))
            intent.putExtra("ipi_reg_no", inHosNo);
        intent.putExtra("user_sex", sexCode);
        intent.putExtra("birthday", birthday);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    /**
     * One saved search. The JSON keys match the field names, so toJson and the JSON constructor
     * must change together, and toString supplies the label in the history dialog.
     */
    private class SearchHistory {

        private String hosCode;
        private String hosName;

        String patientName;
        String treatCardNo;
        String inHosNo;
        String sexCode;
        String birthday;

        public SearchHistory() {
        }

        /**
         * optString with a "" default means an entry loaded from preferences never has a null
         * field.
         */
        public SearchHistory(JSONObject json) {
            hosCode = json.optString("hosCode", "");
            hosName = json.optString("hosName", "");
            patientName = json.optString("patientName", "");
            treatCardNo = json.optString("treatCardNo", "");
            inHosNo = json.optString("inHosNo", "");
            sexCode = json.optString("sexCode", "");
            birthday = json.optString("birthday", "");
        }

        /**
         * JSONObject.put with a null value removes the key, so null fields are left out and read
         * back as "". A JSONException makes this return null instead of a partial object.
         */
        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("hosCode", hosCode);
                json.put("hosName", hosName);
                json.put("patientName", patientName);
                json.put("treatCardNo", treatCardNo);
                json.put("inHosNo", inHosNo);
                json.put("sexCode", sexCode);
                json.put("birthday", birthday);
            } catch (JSONException e) {
                return null;
            }
            return json;
        }

        @Override
        public String toString() {
            // An entry with no patient name shows as a blank row in the history list.
            return patientName == null ? "" : patientName;
        }
    }
}
