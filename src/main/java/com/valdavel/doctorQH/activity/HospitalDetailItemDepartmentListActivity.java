/*
 * Lists the departments of one hospital page by page and opens a department's detail screen on
 * tap. getDepartmentData sends the hospital code, the current page number c_page and the token. A
 * successful reply sets total_pages and appends its rows to data_list, which backs the adapter.
 * Pull-down refresh resets c_page to 1 and clears the list before reloading, while pull-up loading
 * advances c_page only while it is below total_pages. Errors go through errorHandler, which
 * empties the list and shows the empty text and an error dialog, and afterRequest stops both
 * refresh indicators.
 */
package com.valdavel.doctorQH.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;
import com.valdavel.doctorQH.adapter.ChooseAdapter;
import com.valdavel.doctorQH.model.HttpRequestCallBackSimpleNoDialog;
import com.valdavel.doctorQH.model.HttpRequestResult;
import com.valdavel.doctorQH.refresh.BGANormalRefreshViewHolder;
import com.valdavel.doctorQH.refresh.BGARefreshLayout;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class HospitalDetailItemDepartmentListActivity extends BaseAppCompatActivity
        implements BGARefreshLayout.BGARefreshLayoutDelegate {
    private String title;
    private String hos_code;
    private SharedPreferences prefs;
    private String token;
    private TextView mTitle;
    private Toolbar toolbar;
    private View empty_view;
    private TextView empty_text;
    private ProgressBar empty_progress;
    private ListView listView;
    private BGARefreshLayout refreshLayout;
    private ArrayList<HospitalDetailDepartment> data_list;
    private ChooseAdapter<HospitalDetailDepartment> adapter;
    /**
     * Page count from the latest successful reply. It stays 0 until one arrives, so a load-more
     * before then finds no further page.
     */
    private int total_pages;
    /**
     * Current 1-based page; it is sent with each request and moved by refresh, load-more and
     * error.
     */
    private int c_page = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hospital_details_department_list);
        Intent intent = getIntent();
        title = intent.getStringExtra("title");
        hos_code = intent.getStringExtra("hospital_code");
        initToolBar();
        prefs = getSharedPreferences("com.valdavel.doctorQH", Context.MODE_PRIVATE);
        token = prefs.getString("token", null);

        // 初始化listView
        empty_view = findViewById(android.R.id.empty);
        empty_text = (TextView) empty_view.findViewById(R.id.empty_text);
        empty_progress = (ProgressBar) empty_view.findViewById(R.id.empty_progress);
        listView = (ListView) findViewById(R.id.choose_list_left);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setItemsCanFocus(true);
        // While the adapter is empty the list shows empty_view instead. Its spinner is shown first
        // and is swapped for the text once a reply comes back empty or unreadable, or an error
        // arrives.
        listView.setEmptyView(empty_view);
        empty_progress.setVisibility(View.VISIBLE);
        empty_text.setVisibility(View.GONE);
        data_list = new ArrayList<>();
        adapter = new ChooseAdapter<>(HospitalDetailItemDepartmentListActivity.this,
                R.layout.activity_hospital_details_department_list_item, data_list);
        listView.setAdapter(adapter);

        // 配置点击事件
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HospitalDetailDepartment item = (HospitalDetailDepartment)parent.getAdapter().getItem(position);
                Intent intent = new Intent(HospitalDetailItemDepartmentListActivity.this,
                        HospitalDetailItemDepartmentActivity.class);
                // intro is passed along so the detail screen can fall back to it when its own
                // request fails.
                intent.putExtra("intro", item.intro);
                intent.putExtra("department_name", item.dept_name);
                intent.putExtra("department_code", item.dept_code);
                intent.putExtra("hospital_code", hos_code);
                startActivity(intent);
                overridePendingTransition(0, 0);
            }
        });

        //下拉刷新 上拉加载更多控件
        refreshLayout = (BGARefreshLayout) findViewById(R.id.swipe_container);
        BGANormalRefreshViewHolder refreshViewHolder = new BGANormalRefreshViewHolder(this, true);
        refreshViewHolder.setLoadingMoreText("正在加载更多...");
        refreshLayout.setRefreshViewHolder(refreshViewHolder);
        refreshLayout.setDelegate(this);
        c_page = 1;
        data_list.clear();
        getDepartmentData();
    }

    private void getDepartmentData() {
        JsonObject jsonObject = DoctorUtil.getHttpDefaultJsonParam(this);
        jsonObject.addProperty("hos_code", hos_code);
        // c_page is sent as the requested page. Replies are appended, so pages accumulate in
        // data_list until a refresh or an error clears it.
        jsonObject.addProperty("c_page", c_page);
        jsonObject.addProperty("token", token);
        httpRequest("http://app.hospital-service.example:8088/rmc/mobile/web", jsonObject, "S_00103", new HttpRequestCallBackSimpleNoDialog(this) {
            @Override
            public boolean afterRequest() {
                // Both indicators are stopped whichever gesture started the request, so the same
                // callback serves both refresh and load-more.
                refreshLayout.endRefreshing();
                refreshLayout.endLoadingMore();
                return false;
            }

            @Override
            public void onReturnString(String string) {
                HttpRequestResult<HospitalDetailDepartment> result = gson.fromJson(string, new
                        TypeToken<HttpRequestResult<HospitalDetailDepartment>>(){}.getType());
                if (result != null) {
                    if (result.result == 1) {
                        total_pages = result.total_pages;
                        // An empty data_list in a successful reply only reveals the empty text. On
                        // later pages the list already has rows, so the empty view stays hidden.
                        if (result.data_list != null && result.data_list.size() > 0) {
                            data_list.addAll(result.data_list);
                            adapter.notifyDataSetChanged();
                        } else {
                            empty_text.setVisibility(View.VISIBLE);
                            empty_progress.setVisibility(View.GONE);
                        }
                    } else {
                        error(TextUtils.isEmpty(result.message) ? "失败" : result.message);
                    }
                } else {
                    // An unparseable reply shows the empty text but, unlike a failed result,
                    // brings no dialog and no step back of the page.
                    empty_text.setVisibility(View.VISIBLE);
                    empty_progress.setVisibility(View.GONE);
                }
            }
            @Override
            public void error(Object error) {
                // Steps the page back so the next load-more asks for the same page again. For
                // example, at page 2 load-more moves to 3, the request fails and c_page returns to
                // 2, so the next load-more tries 3 again.
                c_page--;
                Message message = new Message();
                message.what = 1;
                message.obj = error;
                errorHandler.sendMessage(message);
            }
        });
    }

    private void initToolBar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        mTitle.setText(title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            overridePendingTransition(0, 0);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private android.os.Handler errorHandler = new android.os.Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Clears every loaded row, not just the failed page, so an error while loading more
            // empties the whole list.
            data_list.clear();
            adapter.notifyDataSetChanged();
            empty_progress.setVisibility(View.GONE);
            empty_text.setVisibility(View.VISIBLE);
            String message = (String)msg.obj;
            new SweetAlertDialog(HospitalDetailItemDepartmentListActivity.this, SweetAlertDialog.ERROR_TYPE)
                    .setContentText(message)
                    .setConfirmText("确认")
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.cancel();
                        }
                    }).show();
        }
    };

    // 下拉刷新
    @Override
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
        empty_progress.setVisibility(View.GONE);
        empty_text.setVisibility(View.GONE);
        c_page = 1;
        // Clearing and notifying before the request removes the old rows at once; the reply then
        // fills page 1 again.
        data_list.clear();
        adapter.notifyDataSetChanged();
        getDepartmentData();
    }

    // 上拉加载更多
    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
        // 还有下一页时加载更多
        if (c_page++ < total_pages) {
            // The comparison uses c_page before the increment. With total_pages 3, page 1 compares
            // 1<3 and loads page 2, then 2<3 loads page 3, then 3<3 fails. The increment happens
            // in that failing case too, until a refresh resets c_page.
            getDepartmentData();
            return true;
        } else {
            Toast.makeText(this, "没有更多数据", Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /**
     * Gson maps each element of the reply's data_list to this, so the field names must match the
     * JSON keys; a tap passes on intro, dept_name and dept_code.
     */
    public class HospitalDetailDepartment implements HttpRequestResult.DataCheck {
        public String pictureUrl;
        public String dept_code;
        public String dept_name;
        public String tel;
        public String position;
        public String address;
        public String intro;
        public String intro_url;

        @Override
        public boolean checkValidity() {
            return false;
        }
    }

    private class Result {
        int result;
        String message;
        int c_page;
        int total_pages;
        ArrayList<HospitalDetailDepartment> data_list;
    }
}
