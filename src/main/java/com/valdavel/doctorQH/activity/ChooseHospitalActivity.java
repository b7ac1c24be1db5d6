/*
 * Shows the hospitals of one city and stores the one the user picks. The city comes from the
 * stored city_code, with user_city_code as a fallback. When no code is stored, onResume opens the
 * city picker with request code 0, and onActivityResult writes the picked city back into cityName
 * and cityCode. Each onResume reloads hospitals for the current city through getHospitalData. A
 * tap saves the hospital to preferences and then either returns it as a result or opens the next
 * selection screen, depending on an intent flag. Request failures go through errorHandler, which
 * empties the list and shows an error dialog.
 */
package com.valdavel.doctorQH.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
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
import com.valdavel.doctorQH.adapter.HospitalAdapter;
import com.valdavel.doctorQH.model.HttpRequestCallBackSimpleNoDialog;
import com.valdavel.doctorQH.model.HttpRequestResult;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class ChooseHospitalActivity extends BaseAppCompatActivity {

    private HospitalAdapter adapter;

    private ListView listView;

    private SharedPreferences prefs;

    private TextView title;

    private String cityName;

    private String cityCode;

    private ArrayList<Hospital> data_list;

    private View empty_view;

    private TextView empty_text;

    private ProgressBar empty_progress;

    /**
     * Set from the launching intent; when true, a tap returns the hospital to the caller. When
     * false, it clears later selections and opens ChooseActivity.
     */
    private boolean startActivityForResult;

    private String token;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_choose_fragment);

        startActivityForResult = getIntent().getBooleanExtra("startActivityForResult",false);

        // Must run before the title is set at the end of onCreate, because it assigns the title
        // field.
        initActionBar();

        prefs = getSharedPreferences("com.valdavel.doctorQH",MODE_PRIVATE);
        cityName = prefs.getString("city_name",null);
        cityCode = prefs.getString("city_code", null);
        token = prefs.getString("token", null);
        // The empty view is inflated with no parent and then added to the list's parent.
        // setEmptyView only toggles its visibility, so it has to be in the layout to be seen.
        empty_view = LayoutInflater.from(this).inflate(R.layout.list_empty_view,null);
        empty_text = (TextView)empty_view.findViewById(R.id.empty_text);
        empty_progress = (ProgressBar)empty_view.findViewById(R.id.empty_progress);

        listView = (ListView) findViewById(R.id.choose_list_left);
        // Single choice mode keeps the tapped row marked; clearChoices in onActivityResult resets
        // that mark when the city changes.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setItemsCanFocus(true);

        ((ViewGroup)listView.getParent()).addView(empty_view);
        listView.setEmptyView(empty_view);
        empty_progress.setVisibility(View.VISIBLE);
        empty_text.setVisibility(View.GONE);

        data_list = new ArrayList<>();
        adapter = new HospitalAdapter(this,data_list);

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Hospital hospital = (Hospital) parent.getItemAtPosition(position);
                SharedPreferences.Editor edit = prefs.edit();
                // The city is stored along with the hospital so both stay in preferences together.
                edit.putString("city_name", cityName);
                edit.putString("city_code", cityCode);
                edit.putString("hospital_name",hospital.hos_name);
                edit.putString("hospital_code",hospital.hos_code);
                edit.putString("hos_level",hospital.hos_level);
                edit.putString("logo_url",hospital.logo_url);

                if(startActivityForResult){
                    // commit writes synchronously, so the preferences are saved before the result
                    // reaches the caller.
                    edit.commit();
                    // Reuses the launching intent to carry the result extras back.
                    Intent intent = getIntent();
                    intent.putExtra("hospital_name",hospital.hos_name);
                    intent.putExtra("hospital_code", hospital.hos_code);
                    intent.putExtra("hos_level",hospital.hos_level);
                    intent.putExtra("logo_url",hospital.logo_url);
                    setResult(RESULT_OK,intent);
                    finish();
                }else {
                    // Drops the stored area, department, treatment date and doctor entries, so the
                    // next screens start with no earlier selection.
                    edit.remove("area_code");
                    edit.remove("area_name");
                    edit.remove("department_name");
                    edit.remove("department_code");
                    edit.remove("treat_date");
                    edit.remove("doctor_code");
                    edit.remove("doctor_name");
                    edit.remove("doctor_zc");
                    edit.remove("doctor_url");
                    edit.commit();

                    Intent intent = new Intent(ChooseHospitalActivity.this,ChooseActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("hos_level",hospital.hos_level);
                    bundle.putString("logo_url",hospital.logo_url);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }

                overridePendingTransition(0,0);
            }
        });

        // With no stored city, the user's own city keys are used for the title and for the
        // request.
        if(TextUtils.isEmpty(cityCode)){
            cityName = prefs.getString("user_city",null);
            cityCode = prefs.getString("user_city_code", null);
            title.setText(cityName);
        }else{
            title.setText(cityName);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onActivityResult runs before onResume when returning from the city picker, so a newly
        // picked city is already in cityCode here and gets loaded.
        if(TextUtils.isEmpty(cityCode)){
            onSpineEvent(null);
        }else{
            getHospitalData();
        }
    }

    private void getHospitalData(){
        // Empties the list before the request so the previous city's hospitals are not shown while
        // the new ones load.
        data_list.clear();
        adapter.notifyDataSetChanged();

        JsonObject object = DoctorUtil.getHttpDefaultJsonParam(this);
        object.addProperty("cityCode",cityCode);

        // Logged before the token is added, so the token does not appear in the log.
        Log.e(" S_00100", "object:" + object);

        object.addProperty("token",token);

        httpRequest("http://app.health-portal.example:8088/rmc/mobile/web", object, "S_00100", new HttpRequestCallBackSimpleNoDialog(this) {
            @Override
            public void error(Object data) {
                Message message = new Message();
                message.what = 1;
                message.obj = data;
                errorHandler.sendMessage(message);
            }
            @Override
            public void onReturnString(String returnString) {
                Log.e(" S_00100", "returnString:" + returnString);

                HttpRequestResult<Hospital> result =
                new Gson().fromJson(returnString, new TypeToken<HttpRequestResult<Hospital>>() {
                }.getType());

                if (result != null) {
                    if (result.result == 1) {
                        if (result.data_list != null && result.data_list.size() > 0) {
                            // Clears again before adding, so the list holds only the items from
                            // this response even if an earlier request also filled it.
                            data_list.clear();
                            data_list.addAll(result.data_list);
                            adapter.notifyDataSetChanged();
                        }else {
                            empty_text.setVisibility(View.VISIBLE);
                            empty_progress.setVisibility(View.GONE);
                        }
                    } else {
                        error(TextUtils.isEmpty(result.message) ? "失败" : result.message);
                    }
                } else {
                    empty_text.setVisibility(View.VISIBLE);
                    empty_progress.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 0 is the city picker opened by onSpineEvent.
        if(requestCode==0){
            if(resultCode==RESULT_OK){
                cityName = data.getStringExtra("city_name");
                cityCode = data.getStringExtra("city_code");
                listView.clearChoices();
                title.setText(cityName);
            }else if(resultCode==RESULT_CANCELED){
                // Cancelling the picker with no city known leaves nothing to list, so the screen
                // closes.
                if(TextUtils.isEmpty(cityCode)){
                    finish();
                    overridePendingTransition(0,0);
                }
            }
        }
    }

    private void initActionBar(){
        ActionBar bar = getSupportActionBar();
        bar.setDisplayShowHomeEnabled(false);
        bar.setDisplayShowCustomEnabled(true);
        bar.setDisplayShowTitleEnabled(false);
        View actionbar_custom = getLayoutInflater().inflate(R.layout.layout_title_back_spine_bar,null);
        bar.setCustomView(actionbar_custom, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        Toolbar parent =(Toolbar)actionbar_custom.getParent();
        parent.setContentInsetsAbsolute(0,0);
        title = (TextView)actionbar_custom.findViewById(R.id.title_text);
        title.setText("选择城市");
    }

    /**
     * Gson fills one of these per item of data_list by matching the JSON keys to the field names.
     * The tap handler reads hos_code, hos_name, hos_level and logo_url.
     */
    public class Hospital implements HttpRequestResult.DataCheck {

        public String hos_code;

        public String hos_name;

        public String hos_level;

        public String logo_url;

        public String desp;

        @Override
        public boolean checkValidity() {
            return false;
        }
    }

    /**
     * Takes a View so it can serve as a click handler; the view is not used, so onResume passes
     * null.
     */
    public void onSpineEvent(View view){
        Intent intent = new Intent(this,ChooseCityActivity02.class);
        startActivityForResult(intent,0);
        // The picker slides in with push_up_in, and this screen gets no exit animation.
        overridePendingTransition(R.anim.push_up_in,0);
    }

    public void onCancelEvent(View view){
        setResult(RESULT_CANCELED);
        finish();
        overridePendingTransition(0,0);
    }

    /**
     * Created as a field on the main thread, so handleMessage runs on the UI thread and may touch
     * views. It clears the list, switches the empty view to text and shows msg.obj as the message
     * of an error dialog with a single confirm button.
     */
    private Handler errorHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            data_list.clear();
            adapter.notifyDataSetChanged();
            empty_text.setVisibility(View.VISIBLE);
            empty_progress.setVisibility(View.GONE);
            String error_message = (String) msg.obj;

            new SweetAlertDialog(ChooseHospitalActivity.this, SweetAlertDialog.ERROR_TYPE)
                    .setContentText(error_message)
                    .setConfirmText("确认")
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog dialog) {
                            dialog.cancel();
                        }
                    }).show();
        }
    };
}
