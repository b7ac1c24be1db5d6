/*
 * Lists the dates on which a doctor sees patients and, on a tap, stores the chosen date and opens
 * DoctorWorkActivity. onCreate takes doctor, hospital, department and token values from the
 * com.valdavel.doctorQH preferences, and room, department name, doctor name and checked-user
 * values from the launching intent. It then sets the title and calls getDoctorTreatDate, which
 * posts these codes under service code S_01031 and appends each returned TreatDateInfo to the
 * list. The chosen date moves on through preferences under treat_date, while the other values
 * travel as intent extras. Errors reach errorHandler, which swaps the spinner for the empty text
 * and shows a dialog.
 */
package com.valdavel.doctorQH.activity;

import android.app.Activity;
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

public class ChooseDateActivity extends BaseAppCompatActivity {

    /**
     * Codes come from preferences, names and the checked user from the intent; any missing value
     * stays null.
     */
    private String dept_code, dept_name,  room_id, room_name, token, hos_code, doctor_code, doctor_name, checkedIdentyId, checkedUserName;

    private ListView listView;
    private ChooseAdapter<TreatDateInfo> leftAdapter;

    /**
     * Backing list of leftAdapter; the response handler only appends to it.
     */
    private ArrayList<TreatDateInfo> strings;

    private TextView title;
    private View empty_view;
    private TextView empty_text;
    private ProgressBar empty_progress;
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_fragment);
        // Inflated first because the list setup below attaches it and sets its loading state.
        empty_view = LayoutInflater.from(this).inflate(R.layout.list_empty_view, null);
        empty_text = (TextView) empty_view.findViewById(R.id.empty_text);
        empty_progress = (ProgressBar) empty_view.findViewById(R.id.empty_progress);
        prefs = getSharedPreferences("com.valdavel.doctorQH", Activity.MODE_PRIVATE);
        doctor_code = prefs.getString("doctor_code", null);
        hos_code = prefs.getString("hospital_code", null);
        dept_code = prefs.getString("department_code", null);
        // Optional: when empty, room_id is left out of the request and the title falls back to
        // fixed text.
        room_id = getIntent().getStringExtra("room_id");
        room_name = getIntent().getStringExtra("room_name");
        dept_name = getIntent().getStringExtra("department_name");
        doctor_name = getIntent().getStringExtra("doctor_name");
        token = prefs.getString("token", null);
        checkedIdentyId = getIntent().getStringExtra("checked_identy_id");
        checkedUserName = getIntent().getStringExtra("checked_user_name");
        initActionBar();

        listView = (ListView) findViewById(R.id.choose_list_left);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setItemsCanFocus(true);

        ((ViewGroup) listView.getParent()).addView(empty_view);
        listView.setEmptyView(empty_view);
        // Starts in the loading state, with the spinner shown and the text hidden, until a
        // response or an error flips both.
        empty_progress.setVisibility(View.VISIBLE);
        empty_text.setVisibility(View.GONE);

        strings = new ArrayList<TreatDateInfo>();
        leftAdapter = new ChooseAdapter<TreatDateInfo>(this, R.layout.choose_department_item, strings);
        listView.setAdapter(leftAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TreatDateInfo treatDate = (TreatDateInfo) parent.getItemAtPosition(position);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("treat_date", treatDate.treat_date);
                // commit writes synchronously, so treat_date is stored before DoctorWorkActivity
                // starts.
                editor.commit();
                // This screen stays open, so Back from DoctorWorkActivity returns here; room_name
                // is not passed on.
                Intent intent = new Intent(ChooseDateActivity.this, DoctorWorkActivity.class);
                intent.putExtra("checked_identy_id", checkedIdentyId);
                intent.putExtra("checked_user_name", checkedUserName);
                intent.putExtra("room_id", room_id);
                intent.putExtra("department_name", dept_name);
                intent.putExtra("doctor_name", doctor_name);
                startActivity(intent);
                // Zero animations make the switch immediate.
                overridePendingTransition(0, 0);
            }
        });
        getDoctorTreatDate();
    }

    private void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        LayoutInflater inflater = getLayoutInflater();
        View v = inflater.inflate(R.layout.layout_title_back_bar, null);
        ActionBar.LayoutParams layout = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT);
        actionBar.setCustomView(v, layout);
        Toolbar parent = (Toolbar) v.getParent();
        parent.setContentInsetsAbsolute(0, 0);
        title = (TextView) v.findViewById(R.id.title_text);
        // Example: room_id r1 with room_name R shows R; an empty room_id or an empty room_name
        // shows the fixed title.
        title.setText(TextUtils.isEmpty(room_id) || TextUtils.isEmpty(room_name) ? "选择就诊时间" : room_name);
    }

    /**
     * Bindable from a layout as a click handler; cancels with no data and no exit animation.
     */
    public void onCancelEvent(View v) {
        setResult(RESULT_CANCELED);
        finish();
        overridePendingTransition(0, 0);
    }
    /**
     * One data_list item of the S_01031 response; Gson fills treat_date from the key of the same
     * name.
     */
    public class TreatDateInfo implements HttpRequestResult.DataCheck {
        /**
         * 就诊日期
         */
        public String treat_date;

        @Override
        public boolean checkValidity() {
            return false;
        }
    }


    private void getDoctorTreatDate() {
        JsonObject jsonObject = DoctorUtil.getHttpDefaultJsonParam(this);
        // A null preference value becomes a JSON null for its key instead of being dropped.
        jsonObject.addProperty("hos_code", hos_code);
        jsonObject.addProperty("doctor_code", doctor_code);
        jsonObject.addProperty("dept_code", dept_code);
        if (!TextUtils.isEmpty(room_id))
            jsonObject.addProperty("room_id", room_id);
        jsonObject.addProperty("token", token);
        httpRequest("http://app.clinic.example:8088/rmc/mobile/web", jsonObject, "S_01031", new HttpRequestCallBackSimpleNoDialog(this) {
            @Override
            public void error(Object o) {
                Message msg = new Message();
                msg.what = 1;
                msg.obj = o;
                errorHandler.sendMessage(msg);
            }

            @Override
            public void onReturnString(String returnString) {
                Gson gson = new Gson();
                // The TypeToken keeps the generic argument so Gson builds TreatDateInfo objects in
                // data_list.
                Type listType = new TypeToken<HttpRequestResult<TreatDateInfo>>() {
                }.getType();
                HttpRequestResult<TreatDateInfo> result = gson.fromJson(returnString, listType);
                // An empty body parses to null and shows the empty text; result 1 with items adds
                // rows; result 1 with none shows the empty text; any other result goes to
                // errorHandler.
                if (result != null) {
                    if (result.result == 1) {
                        if (result.data_list != null && result.data_list.size() > 0) {
                            // Appends without clearing, so a reply with two dates adds two rows to
                            // those already shown.
                            strings.addAll(result.data_list);
                            leftAdapter.notifyDataSetChanged();
                        } else {
                            empty_text.setVisibility(View.VISIBLE);
                            empty_progress.setVisibility(View.GONE);
                        }
                    } else {
                        // Built here instead of through error; what carries the result code,
                        // though handleMessage does not read it.
                        Message msg = new Message();
                        msg.what = result.result;
                        msg.obj = TextUtils.isEmpty(result.message)?"失败":result.message ;
                        errorHandler.sendMessage(msg);
                    }
                } else {
                    empty_text.setVisibility(View.VISIBLE);
                    empty_progress.setVisibility(View.GONE);
                }
            }
        });
    }
    /**
     * Bound to the main thread's looper because the activity is constructed there, so the view
     * changes and the dialog run on that thread.
     */
    private Handler errorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            empty_text.setVisibility(View.VISIBLE);
            empty_progress.setVisibility(View.GONE);
            // The cast expects msg.obj to be a String; the non-1 branch always puts one there,
            // using fixed fallback text when the server message is empty.
            String message = (String) msg.obj;
            new SweetAlertDialog(ChooseDateActivity.this, SweetAlertDialog.ERROR_TYPE).setContentText(message).setConfirmText("确认").setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    sDialog.cancel();
                }
            }).show();

        }
    };

}
