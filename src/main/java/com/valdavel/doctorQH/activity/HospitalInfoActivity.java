/*
 * Lists the branch campuses of one hospital and opens a map marker for the branch the user taps.
 * onCreate reads the token and city from shared preferences and the hospital name and code from
 * the intent, then getBranchData fills the list from the server. An empty result or a failure
 * swaps the empty view's spinner for its text, and failures also raise an error dialog through
 * errorHandler. A tapped branch with a stored position opens its marker at once; otherwise the
 * hospital name plus branch area is geocoded and onGetGeoCodeResult opens the marker when the
 * lookup returns. Markers open in the map app when its package is installed, and in a browser page
 * otherwise.
 */
package com.valdavel.doctorQH.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeOption;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;
import com.valdavel.doctorQH.adapter.ChooseAdapter;
import com.valdavel.doctorQH.model.Branch;
import com.valdavel.doctorQH.model.HttpRequestCallBackSimpleNoDialog;
import com.valdavel.doctorQH.model.HttpRequestResult;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.net.URISyntaxException;
import java.util.ArrayList;

public class HospitalInfoActivity extends BaseAppCompatActivity implements OnGetGeoCoderResultListener {

    /**
     * Geocoder created in onCreate with this activity as its result listener, and released in
     * onDestroy.
     */
    private GeoCoder mSearch = null;
    private Toolbar toolbar;
    private TextView mTitle;
    private String hos_code;
    private String hos_name;
    /**
     * Area of the last tapped branch, written by the click handler and read later by
     * onGetGeoCodeResult for the marker title, so a second tap before a lookup returns changes the
     * title used for the first result.
     */
    private String area;
    private ImageButton title_confirm;
    private SharedPreferences prefs;
    private String token;
    /**
     * Last geocoded point, kept as "latitude,longitude".
     */
    private String position;
    private String cityName;
    /**
     * Package that appInstalledOrNot checks to choose between the app intent and the web marker
     * page.
     */
    private static final String pkgName = "com.baidu.BaiduMap";
    private View empty_view;
    private ProgressBar empty_progress;
    private TextView empty_text;
    private ListView listView;
    /**
     * Adapter over branchs; rows are changed in that list in place, so each change needs
     * notifyDataSetChanged to reach the screen.
     */
    private ChooseAdapter<Branch> adapter;
    private ArrayList<Branch> branchs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hospital_details);
        prefs = getSharedPreferences("com.valdavel.doctorQH", Context.MODE_PRIVATE);
        token = prefs.getString("token", null);
        cityName = prefs.getString("city_name", null);
        mSearch = GeoCoder.newInstance();
        mSearch.setOnGetGeoCodeResultListener(this);
        Intent intent = getIntent();
        hos_name = intent.getStringExtra("hospital_name");
        hos_code = intent.getStringExtra("hospital_code");
        initToolBar();
        empty_view = findViewById(android.R.id.empty);
        empty_text = (TextView) empty_view.findViewById(R.id.empty_text);
        empty_progress = (ProgressBar) empty_view.findViewById(R.id.empty_progress);
        listView = (ListView) findViewById(R.id.prepay_detail_list);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setItemsCanFocus(true);
        // The list shows empty_view while it has no rows; the spinner stays visible and the text
        // hidden until the request settles.
        listView.setEmptyView(empty_view);
        empty_progress.setVisibility(View.VISIBLE);
        empty_text.setVisibility(View.GONE);
        branchs = new ArrayList<>();
        adapter = new ChooseAdapter<>(this, R.layout.activity_hospital_details_department_list_item, branchs);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position1, long id) {
                // Items come from the adapter over branchs, so the cast to Branch holds.
                Branch branch = (Branch) parent.getAdapter().getItem(position1);
                area = branch.area;
                //标记过，直接跳转
                if (!TextUtils.isEmpty(branch.position) && branch.position.contains(",")) {
                    // Reverses the stored pair: a position of "116.40,39.91" yields location
                    // "39.91,116.40", the same order onGetGeoCodeResult writes; parts after a
                    // second comma are ignored.
                    String[] splitstr = branch.position.split(",");
                    String location = splitstr[1] + "," + splitstr[0];
                    // With the map app installed, the bdapp intent URI is parsed into an intent
                    // for that package; a malformed URI is only logged and nothing opens.
                    if (appInstalledOrNot(pkgName)) {
                        String uri = String.format("intent://map/marker?location=%s&title=%s&content=%s&src=example_company|example_app" +
                                        "#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end",
                                location, hos_name + area, hos_name + area);
                        Intent nI = null;
                        try {
                            nI = Intent.parseUri(uri, 0);
                            startActivity(nI);
                            overridePendingTransition(0, 0);
                        } catch (URISyntaxException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Without the app, the same marker is shown by a web page opened through
                        // ACTION_VIEW, with the hospital name plus area as both title and content.
                        String uri = String.format("http://api.map.baidu.com/marker?location=%s&title=%s&content=%s&output=html",
                                location, hos_name + area, hos_name + area);
                        Intent intent = new Intent("android.intent.action.VIEW", android.net.Uri.parse(uri));
                        startActivity(intent);
                    }
                } else {
                    //没有标记，查找
                    mSearch.geocode(new GeoCodeOption()
                            .city(cityName)
                            .address(hos_name + area));
                }
            }
        });
        //获取院区数据
        getBranchData();
    }

    /**
     * toolbar相关
     */
    private void initToolBar() {
        // The toolbar's own title is cleared so only the custom toolbar_title view shows the
        // hospital name; the up arrow enabled here is handled in onOptionsItemSelected.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        mTitle.setText(hos_name);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen with no exit animation; other items go to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
            overridePendingTransition(0, 0);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The parameter is a package name; getPackageInfo throws NameNotFoundException when no package
     * of that name is installed, which maps to false.
     */
    private boolean appInstalledOrNot(String uri) {
        PackageManager pm = getPackageManager();
        boolean app_installed;
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    @Override
    public void onGetGeoCodeResult(GeoCodeResult result) {
        // A null result or any error code ends with a toast and no navigation.
        if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
            Toast.makeText(this, "抱歉，未能找到结果,无法导航", Toast.LENGTH_LONG).show();
            return;
        } else {
            //查到结果
            position = result.getLocation().latitude + "," + result.getLocation().longitude;
            // position is "latitude,longitude", so a result of 39.91 and 116.40 gives
            // "39.91,116.40"; the marker then opens the same way as in the click handler, titled
            // with the area of the last tapped branch.
            if (appInstalledOrNot(pkgName)) {
                String uri = String.format("intent://map/marker?location=%s&title=%s&content=%s&src=example_company|example_app" +
                                "#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end",
                        position, hos_name + area, hos_name + area);
                Intent nI = null;
                try {
                    nI = Intent.parseUri(uri, 0);
                    startActivity(nI);
                    overridePendingTransition(0, 0);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
            } else {
                String uri = String.format("http://api.map.baidu.com/marker?location=%s&title=%s&content=%s&output=html",
                        position, hos_name + area, hos_name + area);
                Intent intent = new Intent("android.intent.action.VIEW", android.net.Uri.parse(uri));
                startActivity(intent);
            }
        }
    }

    /**
     * Reverse geocoding is never requested here, so this callback does nothing.
     */
    @Override
    public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {

    }

    @Override
    protected void onDestroy() {
        // Releases the geocoder before the superclass teardown.
        if (mSearch != null) {
            mSearch.destroy();
        }
        super.onDestroy();
    }

    private void getBranchData() {
        // The request body is the default parameters plus hospital code and token, sent under
        // function S_00102.
        JsonObject json = DoctorUtil.getHttpDefaultJsonParam(this);
        json.addProperty("hos_code", hos_code);
        json.addProperty("token", token);
        final String function = "S_00102";
        httpRequest("http://app.server.example:8088/rmc/mobile/web", json, function, new HttpRequestCallBackSimpleNoDialog(this) {

            // Failures are forwarded as a message to errorHandler, so the list and dialog are
            // updated on the main thread whichever thread calls error.
            @Override
            public void error(Object msg) {
                Message message = new Message();
                message.what = 1;
                message.obj = msg;
                errorHandler.sendMessage(message);
            }

            @Override
            public void onReturnString(String json) {
                // Parses the body into a result whose data_list holds Branch rows.
                HttpRequestResult<Branch> result = gson.fromJson(json, new TypeToken<HttpRequestResult<Branch>>() {
                }.getType());
                if (result.result == 1) {  //成功
                    if (result.data_list != null && result.data_list.size() > 0) {
                        //有数据，调用adapter数据改变的方法
                        branchs.addAll(result.data_list);
                        // Once rows are appended the list is no longer empty, so the ListView
                        // hides empty_view by itself.
                        adapter.notifyDataSetChanged();
                    } else {
                        //请求成功，但是没返回数据
                        empty_text.setVisibility(View.VISIBLE);
                        empty_progress.setVisibility(View.GONE);
                    }
                } else {
                    // Any result code other than 1 reports the server message, or a fallback text
                    // when it is empty, through the same error path as a failed request.
                    error(TextUtils.isEmpty(result.message) ? "失败" : result.message);
                }
            }
        });
    }

    /**
     * Created with the activity on the main thread, so handleMessage runs there. Each message
     * empties the list, leaves the empty view showing its text, and shows an error dialog whose
     * single button closes it; msg.obj is cast to String, so callers must pass text.
     */
    private Handler errorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            branchs.clear();
            adapter.notifyDataSetChanged();
            empty_text.setVisibility(View.VISIBLE);
            empty_progress.setVisibility(View.GONE);
            String str = (String) msg.obj;
            new SweetAlertDialog(HospitalInfoActivity.this, SweetAlertDialog.ERROR_TYPE)
                    .setContentText(str)
                    .setConfirmText("确认")
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            sDialog.cancel();
                        }
                    }).show();
        }
    };
}
