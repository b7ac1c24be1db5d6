/*
 * Lets the user pick a city from two panes, provinces on the left and the selected province's
 * cities on the right, and returns the choice to the caller. onCreate binds both ListViews to
 * ChooseAdapter instances over provinces2 and listData2 and attaches a shared empty view. It then
 * calls getCitiesConfig, which posts the default JSON parameters under service code S_00001 and
 * fills both panes from the response. A left tap swaps the right pane for that province's cities,
 * and a right tap finishes with RESULT_OK and the city's name and code as extras. Server errors
 * end in errorHandler, which shows the empty text and an error dialog, while ProvinceTask reads
 * provinces from the bundled asset into provinces and listData.
 */
package com.valdavel.doctorQH.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.AsyncTask;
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

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class ChooseCityActivity extends BaseAppCompatActivity {

    /**
     * Cities in the asset-file shape; written only by ProvinceTask.onPostExecute.
     */
    private List<City> listData;
    /**
     * Backing list of rightAdapter; both the click path and the load path clear it and refill it
     * in place, then call notifyDataSetChanged.
     */
    private List<City2> listData2;

    private ListView left, right;
    private ChooseAdapter<Province2> leftAdapter;
    private ChooseAdapter<City2> rightAdapter;

    /**
     * Provinces in the asset-file shape; filled only by ProvinceTask.
     */
    private ArrayList<Province> provinces;
    /**
     * Backing list of leftAdapter, filled from the server response; a row position in the left
     * list indexes straight into it.
     */
    private ArrayList<Province2> provinces2;

    private TextView headerText, footerText;
    /**
     * Shared placeholder for the right list: a progress bar while loading, and empty_text once
     * loading ends with nothing to show or with an error.
     */
    private View empty_view;
    private TextView empty_text;
    private ProgressBar empty_progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_city);
        initActionBar();

        left = (ListView) findViewById(R.id.choose_list_left);
        right = (ListView) findViewById(R.id.choose_list_right);

        headerText = (TextView) findViewById(R.id.choose_city_header);
        headerText.setVisibility(View.GONE);
        footerText = (TextView) findViewById(R.id.choose_city_footer);
        footerText.setVisibility(View.GONE);

        provinces2 = new ArrayList<Province2>();
        leftAdapter = new ChooseAdapter<Province2>(this, R.layout.choose_city_left_item, provinces2);
        left.setAdapter(leftAdapter);
        // Pre-checks row 0 to match getCitiesConfig, which fills the right pane from the first
        // province.
        left.setItemChecked(0, true);

        listData2 = new ArrayList<City2>();
        rightAdapter = new ChooseAdapter<City2>(this, R.layout.choose_department_right_item, listData2);
        right.setAdapter(rightAdapter);

        left.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Drops the old right-pane selection so it does not carry over to a different city
                // that lands at the same position.
                right.clearChoices();
                listData2.clear();
                // A province whose city_list is null leaves the right pane empty, so the empty
                // view shows instead.
                if (provinces2.get(position).city_list != null) {
                    listData2.addAll(provinces2.get(position).city_list);
                }
                rightAdapter.notifyDataSetChanged();
            }
        });
        right.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                City2 city = (City2) parent.getItemAtPosition(position);
                // Reuses the launching intent as the result, so the caller gets its own extras
                // back together with city_name and city_code.
                Intent intent = getIntent();
                intent.putExtra("city_name", city.city);
                intent.putExtra("city_code", city.city_code);
                setResult(Activity.RESULT_OK, intent);
                finish();
                // Called after finish so the closing screen leaves with push_down_out and no enter
                // animation plays.
                overridePendingTransition(0, R.anim.push_down_out);
            }
        });
        empty_view = LayoutInflater.from(this).inflate(R.layout.list_empty_view, null);
        empty_text = (TextView) empty_view.findViewById(R.id.empty_text);
        empty_progress = (ProgressBar) empty_view.findViewById(R.id.empty_progress);
        ((ViewGroup) right.getParent()).addView(empty_view);
        right.setEmptyView(empty_view);
        // Runs last because its callback touches both adapters and the empty view, which must
        // already exist.
        getCitiesConfig();
    }

    /**
     * Replaces the standard title with the actionbar_title_back layout, stretched to fill the bar.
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
        // After setCustomView the inflated view's parent is the support Toolbar; zeroing its
        // content insets lets the custom view reach the left edge.
        Toolbar parent = (Toolbar) v.getParent();
        parent.setContentInsetsAbsolute(0, 0);
        TextView title = (TextView) v.findViewById(R.id.title_text);
        title.setText("选择城市");

    }

    /**
     * Takes a View so a layout can bind it as a click handler; ends with RESULT_CANCELED and no
     * data.
     */
    public void onCancelEvent(View v) {
        setResult(RESULT_CANCELED);
        finish();
        overridePendingTransition(0, R.anim.push_down_out);
    }

    /**
     * One city as stored in cities.json; Gson fills fields by their exact names.
     */
    public class City {
        public String CityName;
        public int ID;
        public int PID;
        public String ZipCode;
    }

    /**
     * One province as stored in cities.json, with its cities nested.
     */
    public class Province {
        public int ID;
        public String ProvinceName;
        public ArrayList<City> cities;
    }

    /**
     * One data_list item of the S_00001 response; field names must match the JSON keys exactly for
     * Gson to fill them.
     */
    public class Province2 implements HttpRequestResult.DataCheck {
        public String provice;
        public String provice_code;
        public ArrayList<City2> city_list;

        @Override
        public boolean checkValidity() {
            return false;
        }
    }

    /**
     * One city item, nested in Province2.city_list here and used as the top-level item by
     * ChooseCityActivity02.
     */
    public class City2 implements HttpRequestResult.DataCheck {
        public String city;
        public String city_code;

        @Override
        public boolean checkValidity() {
            return false;
        }
    }

    public void getCitiesConfig() {
        JsonObject jsonObject = DoctorUtil.getHttpDefaultJsonParam(this);
        httpRequest("http://app.clinic.example:8088/rmc/mobile/web", jsonObject, "S_00001",
                new HttpRequestCallBackSimpleNoDialog(this) {
                    @Override
                    public void onReturnString(String returnString) {
                        Gson gson = new Gson();
                        // The anonymous TypeToken subclass keeps the generic argument, so Gson
                        // builds Province2 objects inside data_list instead of plain maps.
                        Type listType = new TypeToken<HttpRequestResult<Province2>>() {
                        }.getType();
                        HttpRequestResult<Province2> result = gson.fromJson(returnString, listType);
                        // Four outcomes: an empty body parses to null and shows the empty text;
                        // result 1 with items fills both panes; result 1 with no items shows the
                        // empty text; any other result goes to error with the server message or a
                        // fixed fallback.
                        if (result != null) {
                            if (result.result == 1) {
                                if (result.data_list != null && result.data_list.size() > 0) {
                                    // Example: data_list [{provice A, city_list [x, y]}, {provice
                                    // B, city_list null}] gives left rows A and B and right rows x
                                    // and y.
                                    provinces2.clear();
                                    provinces2.addAll(result.data_list);
                                    leftAdapter.notifyDataSetChanged();

                                    listData2.clear();
                                    if (provinces2.get(0).city_list != null) {
                                        listData2.addAll(provinces2.get(0).city_list);
                                    }
                                    rightAdapter.notifyDataSetChanged();
                                } else {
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

                    @Override
                    public void error(Object o) {
                        // Goes through errorHandler so the dialog and view changes run on the main
                        // thread's looper; what is set to 1, but handleMessage does not read it.
                        Message msg = new Message();
                        msg.what = 1;
                        msg.obj = o;
                        errorHandler.sendMessage(msg);
                    }
                });
    }

    /**
     * Built with the no-argument constructor while the activity is constructed, so it is bound to
     * the main thread's looper.
     */
    private Handler errorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Stops the spinner and shows the empty text before the dialog, so the list area no
            // longer looks like it is loading.
            empty_text.setVisibility(View.VISIBLE);
            empty_progress.setVisibility(View.GONE);
            String message = (String) msg.obj;
            new SweetAlertDialog(ChooseCityActivity.this, SweetAlertDialog.ERROR_TYPE).setContentText(message).setConfirmText("确认").setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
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
    class ProvinceTask extends AsyncTask<String, Void, List<Province>> {

        /**
         * Runs off the main thread; reads the whole asset into a string and parses it as a list of
         * Province, returning null on IOException.
         */
        @Override
        protected List<Province> doInBackground(String... params) {
            AssetManager assetManager = getAssets();
            try {
                InputStream inputStream = assetManager.open("cities.json");
                Gson gson = new Gson();
                Type listType = new TypeToken<List<Province>>() {
                }.getType();
                return gson.fromJson(DoctorUtil.streamToString(inputStream), listType);

            } catch (IOException e) {
                return null;
            }
        }

        /**
         * Runs on the main thread with the parsed list: replaces provinces, refreshes the left
         * adapter, then appends the first province's cities to listData and refreshes the right
         * adapter.
         */
        @Override
        protected void onPostExecute(List<Province> cities) {
            super.onPostExecute(cities);
            provinces.clear();
            provinces.addAll(cities);
            leftAdapter.notifyDataSetChanged();
            listData.addAll(provinces.get(0).cities);
            rightAdapter.notifyDataSetChanged();
        }

    }

}
