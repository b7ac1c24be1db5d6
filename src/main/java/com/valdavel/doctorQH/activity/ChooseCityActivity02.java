/*
 * Shows a single list of cities fetched from the server and returns the tapped one to the caller.
 * onCreate reads the saved token from the com.valdavel.doctorQH preferences, binds a ChooseAdapter
 * over listData2 with a shared empty view, and calls getCitiesConfig. That request posts the
 * default parameters plus the token under service code S_00003 and fills the list from the
 * response. A tap finishes with RESULT_OK and city_name and city_code extras, the same result as
 * ChooseCityActivity, whose City2 type it reuses. Errors reach errorHandler, which swaps the
 * spinner for the empty text and shows a dialog.
 */
package com.valdavel.doctorQH.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.AsyncTask;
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
import com.valdavel.doctorQH.adapter.ChooseAdapter;
import com.valdavel.doctorQH.model.HttpRequestCallBackSimpleNoDialog;
import com.valdavel.doctorQH.model.HttpRequestResult;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class ChooseCityActivity02 extends BaseAppCompatActivity {

    /**
     * Backing list of rightAdapter; refilled in place from the response.
     */
    private List<ChooseCityActivity.City2> listData2;

    private ListView right;
    private ChooseAdapter<ChooseCityActivity.City2> rightAdapter;
    private View empty_view;
    private TextView empty_text;
    private ProgressBar empty_progress;
    private SharedPreferences prefs;
    /**
     * Read once in onCreate; a missing entry stays null, and addProperty then writes a JSON null
     * under "token".
     */
    private String token;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_city_02);
        prefs = getSharedPreferences("com.valdavel.doctorQH", Activity.MODE_PRIVATE);
        // Must be read before getCitiesConfig runs at the end of onCreate, since the request body
        // includes it.
        token = prefs.getString("token", null);
        initActionBar();
        right = (ListView) findViewById(R.id.choose_list_right);
        listData2 = new ArrayList<ChooseCityActivity.City2>();
        rightAdapter = new ChooseAdapter<ChooseCityActivity.City2>(this, R.layout.choose_department_right_item, listData2);
        right.setAdapter(rightAdapter);
        right.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ChooseCityActivity.City2 city = (ChooseCityActivity.City2) parent.getItemAtPosition(position);
                // Returns the launching intent with city_name and city_code added, so the caller
                // also gets back the extras it sent.
                Intent intent = getIntent();
                intent.putExtra("city_name", city.city);
                intent.putExtra("city_code", city.city_code);
                setResult(Activity.RESULT_OK, intent);
                finish();
                // Runs after finish so the exit plays push_down_out.
                overridePendingTransition(0, R.anim.push_down_out);
            }
        });
        empty_view = LayoutInflater.from(this).inflate(R.layout.list_empty_view, null);
        empty_text = (TextView) empty_view.findViewById(R.id.empty_text);
        empty_progress = (ProgressBar) empty_view.findViewById(R.id.empty_progress);
        ((ViewGroup) right.getParent()).addView(empty_view);
        right.setEmptyView(empty_view);
        getCitiesConfig();
    }

    /**
     * Installs actionbar_title_back as a full-size custom view in place of the standard title.
     */
    private void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        LayoutInflater inflater = getLayoutInflater();
        View v = inflater.inflate(R.layout.actionbar_title_back, null);
        ActionBar.LayoutParams layout = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT);
        actionBar.setCustomView(v, layout);
        // The custom view's parent is the support Toolbar; zero insets let the view span the whole
        // bar.
        Toolbar parent = (Toolbar) v.getParent();
        parent.setContentInsetsAbsolute(0, 0);
        TextView title = (TextView) v.findViewById(R.id.title_text);
        title.setText("选择城市");

    }

    /**
     * Bindable from a layout as a click handler; cancels with no result data.
     */
    public void onCancelEvent(View v) {
        setResult(RESULT_CANCELED);
        finish();
        overridePendingTransition(0, R.anim.push_down_out);
    }

    public void getCitiesConfig() {
        JsonObject jsonObject = DoctorUtil.getHttpDefaultJsonParam(this);
        jsonObject.addProperty("token", token);
        httpRequest("http://app.clinic.example:8088/rmc/mobile/web", jsonObject, "S_00003",
                new HttpRequestCallBackSimpleNoDialog(this) {
                    @Override
                    public void onReturnString(String returnString) {
                        // Logs the raw response at error level on every call.
                        Log.e(" S_00003", "returnString:" + returnString);
                        Gson gson = new Gson();
                        // The TypeToken keeps the generic argument so data_list holds City2
                        // objects.
                        Type listType = new TypeToken<HttpRequestResult<ChooseCityActivity.City2>>() {
                        }.getType();
                        HttpRequestResult<ChooseCityActivity.City2> result = gson.fromJson(returnString, listType);
                        // An empty body parses to null and shows the empty text; result 1 with
                        // items fills the list; result 1 with none shows the empty text; any other
                        // result goes to error. Example: result 1 with data_list [{city X,
                        // city_code c1}] shows one row, X.
                        if (result != null) {
                            if (result.result == 1) {
                                if (result.data_list != null && result.data_list.size() > 0) {
                                    listData2.clear();
                                    listData2.addAll(result.data_list);
                                    rightAdapter.notifyDataSetChanged();
                                } else {
                                    empty_text.setVisibility(View.VISIBLE);
                                    empty_progress.setVisibility(View.GONE);
                                }
                            } else {
                                // An empty server message falls back to fixed text, so the dialog
                                // never shows a blank message.
                                error(TextUtils.isEmpty(result.message) ? "失败" : result.message);
                            }
                        } else {
                            empty_text.setVisibility(View.VISIBLE);
                            empty_progress.setVisibility(View.GONE);
                        }

                    }

                    @Override
                    public void error(Object o) {
                        // Handed to errorHandler so the UI work runs on the main thread's looper;
                        // what is not read there.
                        Message msg = new Message();
                        msg.what = 1;
                        msg.obj = o;
                        errorHandler.sendMessage(msg);
                    }
                });
    }

    /**
     * Bound to the main thread's looper because the activity is constructed there; the cast in
     * handleMessage expects msg.obj to be a String.
     */
    private Handler errorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            empty_text.setVisibility(View.VISIBLE);
            empty_progress.setVisibility(View.GONE);
            String message = (String) msg.obj;
            new SweetAlertDialog(ChooseCityActivity02.this, SweetAlertDialog.ERROR_TYPE).setContentText(message).setConfirmText("确认").setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    sDialog.cancel();
                }
            }).show();

        }
    };


    /**
     * Loads the province list from the bundled cities.json asset.
     */
    class ProvinceTask extends AsyncTask<String, Void, List<ChooseCityActivity.Province>> {

        @Override
        protected List<ChooseCityActivity.Province> doInBackground(String... params) {
            AssetManager assetManager = getAssets();
            try {
                InputStream inputStream = assetManager.open("cities.json");
                Gson gson = new Gson();
                Type listType = new TypeToken<List<ChooseCityActivity.Province>>() {
                }.getType();
                return gson.fromJson(DoctorUtil.streamToString(inputStream), listType);

            } catch (IOException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<ChooseCityActivity.Province> cities) {
            super.onPostExecute(cities);
            rightAdapter.notifyDataSetChanged();
        }

    }

}
