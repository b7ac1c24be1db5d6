/*
 * Shows a selectable list of hospitals for the city stored in shared preferences, and opens a
 * detail screen for the one the user taps. onCreate reads the identity, city code and token,
 * builds the list with a loading placeholder, then calls getHospitalData. Its callback fills the
 * hospitals list that the adapter reads. Failures, including a server result other than 1, go
 * through error() to errorHandler, which swaps the spinner for the empty text and shows an alert
 * dialog.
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
import com.valdavel.doctorQH.adapter.HospitalAdapter;
import com.valdavel.doctorQH.model.HttpRequestCallBackSimpleNoDialog;
import com.valdavel.doctorQH.model.HttpRequestResult;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class ChooseHospitalDetailActivity extends BaseAppCompatActivity{
    private SharedPreferences prefs;
    private TextView title;
    private ListView listView;
    /**
     * The backing list is shared with leftAdapter and filled in place, so the adapter must be
     * notified after each change.
     */
    private ArrayList<ChooseHospitalActivity.Hospital> hospitals; //医院列表
    private HospitalAdapter leftAdapter;
    private View empty_view;
    private ProgressBar empty_progress;
    private TextView empty_text;
    /**
     * These request values are read once in onCreate. Any of them is null when its preference is
     * absent, and it is sent as it is.
     */
    private String identy_id;
    private String cityCode;
    private String token;

    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that creates
     * the activity. error() posts here, so the views and the dialog are touched on that thread
     * whichever thread reports the failure. msg.what is ignored, and msg.obj is cast to String.
     */
    private Handler errorHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            empty_text.setVisibility(View.VISIBLE);
            empty_progress.setVisibility(View.GONE);
            String result = (String) msg.obj;
            new SweetAlertDialog(ChooseHospitalDetailActivity.this, SweetAlertDialog.ERROR_TYPE)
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
        prefs = getSharedPreferences("com.valdavel.doctorQH",
                Context.MODE_PRIVATE);
        identy_id = prefs.getString("identyId",null);
        cityCode = prefs.getString("city_code",null);
        // Falls back to user_city_code when city_code is null or empty. For example, an empty
        // stored city_code sends the user's own city code instead.
        if(TextUtils.isEmpty(cityCode)){
            cityCode = prefs.getString("user_city_code",null);
        }
        token = prefs.getString("token",null);

        setContentView(R.layout.activity_choose_fragment);
        initActionBar();

        empty_view = LayoutInflater.from(this).inflate(R.layout.list_empty_view,null);
        empty_text = (TextView) empty_view.findViewById(R.id.empty_text);
        empty_progress = (ProgressBar) empty_view.findViewById(R.id.empty_progress);

        listView = (ListView) findViewById(R.id.choose_list_left);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setItemsCanFocus(true);
        ((ViewGroup) listView.getParent()).addView(empty_view);
        // The empty view is inflated with no parent, so it is first added next to the list.
        // setEmptyView only toggles its visibility, and a view outside the hierarchy would never
        // be drawn.
        listView.setEmptyView(empty_view);

        // Starts in the loading state: the spinner is shown and the message stays hidden until a
        // request ends without data.
        empty_progress.setVisibility(View.VISIBLE);
        empty_text.setVisibility(View.GONE);

        hospitals = new ArrayList<ChooseHospitalActivity.Hospital>();

        // The adapter holds the same list instance, so the addAll and notifyDataSetChanged in
        // getHospitalData are all that is needed to update the screen.
        leftAdapter = new HospitalAdapter(this,hospitals);
        listView.setAdapter(leftAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item comes from the adapter at the tapped position. Its code and name are
                // passed to the detail screen, and this activity stays open underneath it.
                ChooseHospitalActivity.Hospital hospital = (ChooseHospitalActivity.Hospital) parent.getItemAtPosition(position);
                Intent intent = new Intent(ChooseHospitalDetailActivity.this,HospitalDetailItemActivity.class);
                intent.putExtra("hospital_code",hospital.hos_code);
                intent.putExtra("hospital_name",hospital.hos_name);
                startActivity(intent);
                // Passing zero for both resources turns off the transition animation.
                ChooseHospitalDetailActivity.this.overridePendingTransition(0,0);
            }
        });
        // Called last so that the adapter and the empty view exist before any callback uses them.
        getHospitalData();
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
        // The custom title view sits inside a Toolbar. Clearing its content insets lets the title
        // bar span the full width.
        parent.setContentInsetsAbsolute(0,0);
        title = (TextView) titleBar.findViewById(R.id.title_text);
        title.setText("选择医院");
    }

    /**
     * 取消
     * @param view
     */
    public void onCancelEvent(View view){
        // Reports cancellation to a caller that started this screen for a result, then closes
        // without an exit animation.
        setResult(RESULT_CANCELED);
        finish();
        overridePendingTransition(0,0);
    }

    /**
     * 获取院区列表
     */
    private void getHospitalData(){
        // Starts from the app's default request parameters and adds the city, identity and token,
        // then passes them to httpRequest together with S_00100.
        JsonObject jsonObject = DoctorUtil.getHttpDefaultJsonParam(this);
        jsonObject.addProperty("cityCode",cityCode);
        jsonObject.addProperty("identy_id",identy_id);
        jsonObject.addProperty("token",token);
        httpRequest("http://app.hospital-service.example:8088/rmc/mobile/web",jsonObject,"S_00100",new HttpRequestCallBackSimpleNoDialog(this){

            @Override
            public void error(Object result) {
                Message msg = new Message();
                msg.what = 1;
                msg.obj = result;
                errorHandler.sendMessage(msg);
            }

            @Override
            public void onReturnString(String result) {
                Gson gson = new Gson();
                Type objectType = new TypeToken<HttpRequestResult<ChooseHospitalActivity.Hospital>>(){}.getType();
                HttpRequestResult<ChooseHospitalActivity.Hospital> hospitaldetails = gson.fromJson(result, objectType);
                // A null parse result, such as from an empty response body, is shown as an empty
                // list rather than as an error.
                if(hospitaldetails != null){
                    if(hospitaldetails.result == 1){
                        // Entries are appended, never replaced. Once the list is non-empty,
                        // ListView hides the empty view by itself.
                        if(hospitaldetails.data_list != null && hospitaldetails.data_list.size() > 0){
                            hospitals.addAll(hospitaldetails.data_list);
                            leftAdapter.notifyDataSetChanged();
                        }else{
                            empty_text.setVisibility(View.VISIBLE);
                            empty_progress.setVisibility(View.GONE);
                        }
                    }else{
                        // Uses the server message when present and a fixed fallback text
                        // otherwise. It goes through error() so it gets the same dialog as a
                        // transport failure.
                        String msg = TextUtils.isEmpty(hospitaldetails.message) ? "失败" : hospitaldetails.message;
                        error(msg);
                    }
                }else{
                    empty_text.setVisibility(View.VISIBLE);
                    empty_progress.setVisibility(View.GONE);
                }
            }
        });
    }
}
