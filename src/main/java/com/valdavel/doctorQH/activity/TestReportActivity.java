/*
 * Shows one patient's lab test reports as a paged, pull-to-refresh list, and opens a detail screen
 * for the tapped entry. onCreate reads the token from preferences and the patient keys from the
 * launching intent. It then wires the list, adapter and refresh layout and requests page 1.
 * getCheckReportData sends the current c_page, and its callback clears the list on a refresh,
 * appends each returned page, and ends the refresh or load-more state. The refresh delegate
 * methods move c_page before each request, and the error path rolls it back and shows a dialog
 * through errorHandler.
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
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;
import com.valdavel.doctorQH.model.HttpRequestCallBack;
import com.valdavel.doctorQH.model.HttpRequestResult;
import com.valdavel.doctorQH.refresh.BGANormalRefreshViewHolder;
import com.valdavel.doctorQH.refresh.BGARefreshLayout;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class TestReportActivity extends BaseAppCompatActivity implements BGARefreshLayout.BGARefreshLayoutDelegate {
    /**
     * Backing list shared by reference with leftAdapter, so clearing or appending here and then
     * calling notifyDataSetChanged is how the rows change.
     */
    private ArrayList<TestInfo> testInfos;
    private SharedPreferences prefs;
    private CheckInfoAdapter leftAdapter;
    private BGARefreshLayout refreshLayout;
    private ListView listView = null;
    private View empty_view;
    private ProgressBar empty_progress;
    private TextView empty_text;
    private String hospital_code;
    private String token;
    private String user_name;
    private String identyId;
    private String phone;
    /**
     * Page count from the last successful response. It stays 0 until one arrives, so load-more is
     * refused before that.
     */
    private int total_pages;
    /**
     * One-based page number sent with each request; refresh resets it to 1 and load-more advances
     * it.
     */
    private int c_page = 1;
    /**
     * True until the first afterRequest call, which belongs to the request started by onCreate
     * rather than by a refresh gesture.
     */
    private boolean isFrist = true;
    /**
     * Created while the activity is constructed on the main thread, so error() can post here from
     * any thread and the view changes and dialog run on the main looper. It swaps the spinner for
     * the empty text, then shows a one-button error dialog carrying the message.
     */
    private Handler errorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            empty_text.setVisibility(View.VISIBLE);
            empty_progress.setVisibility(View.GONE);
            String errMsg = (String) msg.obj;
            SweetAlertDialog dialog = new SweetAlertDialog(TestReportActivity.this, SweetAlertDialog.ERROR_TYPE).setContentText(errMsg).setConfirmText("确认").setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.cancel();
                }
            });
            dialog.show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_report);
        // The token is null when none was saved, and it is still sent as-is with each request.
        prefs = getSharedPreferences("com.valdavel.doctorQH", MODE_PRIVATE);
        token = prefs.getString("token", null);

        Intent intent = getIntent();
        // These extras identify the patient and hospital for the list query; hospital_code and
        // identyId are forwarded again to the detail screen.
        hospital_code = intent.getStringExtra("hospital_code");
        user_name = intent.getStringExtra("user_name");
        identyId = intent.getStringExtra("identyId");
        phone = intent.getStringExtra("user_phone");
        initActionBar();    // 初始化标题栏

        empty_view = findViewById(android.R.id.empty);
        empty_text = (TextView) empty_view.findViewById(R.id.empty_text);
        empty_progress = (ProgressBar) empty_view.findViewById(R.id.empty_progress);

        listView = (ListView) findViewById(R.id.choose_list_left);

        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setItemsCanFocus(true);
        // While the adapter is empty the ListView shows empty_view instead, which starts with the
        // spinner visible and the text hidden so the first load reads as in progress.
        listView.setEmptyView(empty_view);

        // 设置上下拉刷新
        empty_progress.setVisibility(View.VISIBLE);
        empty_text.setVisibility(View.GONE);
        refreshLayout = (BGARefreshLayout) findViewById(R.id.swipe_container);
        // This activity receives the pull-to-refresh and load-more callbacks that drive c_page.
        refreshLayout.setDelegate(this);
        BGANormalRefreshViewHolder refreshViewHolder = new BGANormalRefreshViewHolder(this, true);    // 设置下拉刷新和上拉加载更多的风格
        refreshLayout.setRefreshViewHolder(refreshViewHolder);

        testInfos = new ArrayList<TestInfo>();
        leftAdapter = new CheckInfoAdapter(this, testInfos);
        listView.setAdapter(leftAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemAtPosition returns the adapter's TestInfo for the row; its dev_code,
                // archive_date and inspec_no are the keys the detail screen sends back to the
                // server.
                TestInfo testInfo = (TestInfo) parent.getItemAtPosition(position);
                Intent intent = new Intent(TestReportActivity.this, TestReportDetailActivity.class);
                intent.putExtra("hospital_code", hospital_code);
                intent.putExtra("identyId", identyId);
                intent.putExtra("dev_code", testInfo.dev_code);
                intent.putExtra("archive_date", testInfo.archive_date);
                intent.putExtra("inspec_no", testInfo.inspec_no);
                startActivity(intent);
                // Zero animation ids turn off the transition.
                overridePendingTransition(0, 0);
            }
        });

        // Initial load runs as a refresh, so the list is cleared and the spinner shown; c_page is
        // still 1 here.
        getCheckReportData(true);
    }

    /**
     * 初始化标题栏
     */
    private void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        View mTitleView = getLayoutInflater().inflate(R.layout.layout_title_back_bar, null);
        actionBar.setCustomView(mTitleView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        ((Toolbar) mTitleView.getParent()).setContentInsetsAbsolute(0, 0);
        TextView titleText = (TextView) mTitleView.findViewById(R.id.title_text);
        titleText.setText(user_name);
    }

    /**
     * Takes a View so it can serve as a click handler, and closes the screen with no exit
     * animation.
     */
    public void onCancelEvent(View v) {
        TestReportActivity.this.finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Adapter over the activity's own testInfos instance, showing one row per report with its name
     * and date.
     */
    class CheckInfoAdapter extends BaseAdapter {
        private Context c;
        private ArrayList<TestInfo> testInfos;
        private LayoutInflater inflater;
        private viewHolder holder;

        public CheckInfoAdapter(Context c, ArrayList<TestInfo> testInfos) {
            this.c = c;
            this.testInfos = testInfos;
            inflater = LayoutInflater.from(c);
        }

        @Override
        public int getCount() {
            return this.testInfos.size();
        }

        @Override
        public TestInfo getItem(int position) {
            return this.testInfos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The fresh holder is filled only when a new row is inflated. For a recycled row it is
            // replaced by the holder saved in the view's tag, so the findViewById lookups happen
            // once per row view.
            holder = new viewHolder();
            TestInfo testInfo = getItem(position);
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.test_report_item, parent, false);
                holder.item_name = (TextView) convertView.findViewById(R.id.test_report_item_name);
                holder.report_date = (TextView) convertView.findViewById(R.id.test_report_report_date);

                convertView.setTag(holder);
            } else {
                holder = (viewHolder) convertView.getTag();
            }
            holder.item_name.setText(testInfo.item_name);
            holder.report_date.setText(testInfo.report_date);

            return convertView;
        }


        public class viewHolder {
            public TextView item_name;
            public TextView report_date;
        }
    }

    /**
     * 获取检验报告列表
     */
    private void getCheckReportData(final Boolean isRefresh) {
        // With isRefresh true, the list is cleared before the request and pull-to-refresh is ended
        // after it. With false, the rows are kept, the page is appended and load-more is ended.
        JsonObject params = DoctorUtil.getHttpDefaultJsonParam(this);
        params.addProperty("identy_id", identyId);
        params.addProperty("hos_code", hospital_code);
        params.addProperty("c_page", c_page);
        params.addProperty("user_name", user_name);
        params.addProperty("user_tele", phone);
        params.addProperty("token", token);
        httpRequest("http://app.example:8088/rmc/mobile/web", params, "S_05020", new HttpRequestCallBack() {
            // A refresh empties the rows first so the empty view, with its spinner, shows during
            // the request. Load-more hides the spinner since the rows stay on screen.
            public void beforeRequest() {
                if (isRefresh) {
                    testInfos.clear();
                    leftAdapter.notifyDataSetChanged();
                    empty_progress.setVisibility(View.VISIBLE);    // 显示进度圈
                } else {
                    empty_progress.setVisibility(View.GONE);    // 隐藏进度圈
                }
                empty_text.setVisibility(View.GONE);    // 隐藏文字
            }

            public boolean afterRequest() {
                // The first call ends the onCreate request, which started no refresh animation, so
                // only the flag is cleared. Later calls end whichever gesture started the request.
                if(isFrist) {
                    isFrist = false;
                }else {
                    if (isRefresh) {
                        refreshLayout.endRefreshing();
                    } else {
                        refreshLayout.endLoadingMore();
                    }
                }
                return false;
            }

            public void error(Object errorMsg) {
                // Load-more has already advanced c_page, so a failed page is undone here and the
                // next load-more asks for it again. For example, with c_page 1 it advances to 2, a
                // failure returns it to 1, and the retry requests page 2.
                if (!isRefresh) {
                    c_page--;
                }
                // Goes through errorHandler so the dialog is built on the main thread whatever
                // thread calls error.
                Message msg = new Message();
                msg.what = 1;
                msg.obj = errorMsg;
                errorHandler.sendMessage(msg);
            }

            @Override
            public void onReturnString(String jsonString) {
                HttpRequestResult<TestInfo> hrr = gson.fromJson(jsonString, new TypeToken<HttpRequestResult<TestInfo>>() {
                }.getType());
                if (hrr != null) {
                    // A result of 1 is the success case; any other value is routed to error with
                    // the server message or a fallback text.
                    if (hrr.result == 1) {
                        total_pages = hrr.total_pages;
                        // Each page is appended to what is already shown. For example, page 2 of
                        // total_pages 3 gives the "more available" toast, while page 3 of 3 gives
                        // the plain completion toast.
                        if (hrr.data_list != null && hrr.data_list.size() > 0) {
                            testInfos.addAll(hrr.data_list);
                            leftAdapter.notifyDataSetChanged();
                            if (c_page < total_pages) {
                                Toast.makeText(TestReportActivity.this, "加载完成,可下拉加载更多数据", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(TestReportActivity.this, "加载完成", Toast.LENGTH_SHORT).show();
                            }
                        } else if (isRefresh) {
                            showEmptyData();
                        }
                    } else {
                        error(TextUtils.isEmpty(hrr.message) ? "失败" : hrr.message);
                    }
                } else {
                    // A null parse result shows the empty state rather than an error dialog.
                    showEmptyData();
                }
            }
        });
    }

    /**
     * Drops all rows and swaps the spinner for the empty text, so the empty view reads as no data.
     */
    private void showEmptyData() {
        testInfos.clear();
        leftAdapter.notifyDataSetChanged();
        empty_text.setVisibility(View.VISIBLE);
        empty_progress.setVisibility(View.GONE);
    }

    @Override
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
        // Pull-to-refresh always restarts from page 1.
        c_page = 1;
        getCheckReportData(true);
    }

    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
        // The post-increment compares the old page with total_pages and then advances it. With
        // total_pages 3 and c_page 1, the test is 1 < 3, c_page becomes 2, and page 2 is
        // requested.
        if (c_page++ < total_pages) {
            getCheckReportData(false);
            return true;
        } else {
            Toast.makeText(TestReportActivity.this, "没有更多数据", Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /**
     * One report row, filled by Gson from a data_list entry by field name; its dev_code,
     * archive_date and inspec_no are passed on to the detail screen.
     */
    public class TestInfo implements HttpRequestResult.DataCheck {
        public String item_name;
        public String report_date;
        public String dev_code;
        public String archive_date;
        public String inspec_no;
        public String user_name;

        @Override
        public boolean checkValidity() {
            return false;
        }
    }
}
