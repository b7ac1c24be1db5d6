/*
 * Shows a pull-to-refresh list of departments for one hospital, each row pairing a department name
 * with its usable_qty value. The hospital code, name and token start out from shared preferences.
 * The spine button opens ChooseHospitalActivity for a result, and a chosen hospital replaces the
 * code and name and triggers a reload. Every load clears the rows, posts the hospital code and
 * token through httpRequest, and on success fills the list that BedInfoAdapter also holds.
 * Failures go through errorHandler, which shows the empty text and an error dialog.
 */
package com.valdavel.doctorQH.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;
import com.valdavel.doctorQH.model.HttpRequestCallBackSimpleNoDialog;
import com.valdavel.doctorQH.model.HttpRequestResult;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * 返回床位数量明细界面
 */
public class HospitalBedDetailActivity extends BaseAppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
    private SharedPreferences prefs;
    /**
     * Starts from preferences and is replaced by onActivityResult; each request sends whatever
     * value is current at that moment.
     */
    private String hos_code;
    private String hos_name;
    private String token;
    /**
     * The same list instance is handed to BedInfoAdapter, so clearing or filling it here and then
     * calling notifyDataSetChanged is what changes the visible rows.
     */
    private ArrayList<BedInfoBean> beans;
    private TextView title;
    private SwipeRefreshLayout refreshLayout;
    private BedInfoAdapter adapter;
    /**
     * Hidden at the start of each load and shown again when a load yields no rows, cannot be
     * parsed, or fails.
     */
    private TextView empty_text;
    private ListView grid;
    private View header_view;
    private View empty_view;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hospital_bed_detail);
        prefs = getSharedPreferences("com.valdavel.doctorQH", Context.MODE_PRIVATE);
        // Null when the key is absent, and that null is then sent as hos_code.
        hos_code = prefs.getString("hospital_code", null);
        hos_name = prefs.getString("hospital_name", null);
        token = prefs.getString("token", null);
        initActionBar();
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light, android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        refreshLayout.setBackgroundColor(getResources().getColor(R.color.white));
        grid = (ListView) findViewById(R.id.grid);
        header_view = LayoutInflater.from(this).inflate(R.layout.hospital_bed_detail_header, null);
        // Added before setAdapter, since on older platform versions ListView accepts header views
        // only before an adapter is set; adapter positions stay zero-based, so the header does not
        // shift the row striping.
        grid.addHeaderView(header_view);
        empty_view = findViewById(android.R.id.empty);
        empty_text = (TextView) empty_view.findViewById(R.id.empty_text);
        // The list shows this view whenever the adapter has no rows; empty_text inside it is
        // toggled separately so a load in progress shows only the spinner.
        grid.setEmptyView(empty_view);
        beans = new ArrayList<>();
        adapter = new BedInfoAdapter(this, beans);
        grid.setAdapter(adapter);

        // Deferred 100 ms through the list's queue so the first load starts after onCreate
        // returns; onRefresh is called directly because setRefreshing(true) only shows the spinner
        // and does not notify the listener.
        grid.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
                onRefresh();
            }
        }, 100);
    }

    private void initActionBar() {
        final ActionBar mActionBar = getSupportActionBar();
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayShowCustomEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(false);
        LayoutInflater mInflater = getLayoutInflater();
        View mCustomView = mInflater.inflate(R.layout.layout_title_back_spine_bar, null);
        mActionBar.setCustomView(mCustomView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        // After setCustomView the custom view's parent is the support Toolbar; zero insets let the
        // custom bar span the full width.
        Toolbar parent = (Toolbar) mCustomView.getParent();
        parent.setContentInsetsAbsolute(0, 0);
        title = (TextView) mCustomView.findViewById(R.id.title_text);
        title.setEnabled(false);
        title.setText(hos_name);
    }

    public void onSpineEvent(View view) {
        Intent intent = new Intent(this, ChooseHospitalActivity.class);
        intent.putExtra("startActivityForResult", true);
        // Request code 1 is the value onActivityResult checks; the zero transitions suppress the
        // open animation.
        startActivityForResult(intent, 1);
        overridePendingTransition(0, 0);
    }

    public void onCancelEvent(View view) {
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the hospital chooser is handled; the new code and name
        // stay in this activity's fields, are not written back to preferences, and the list is
        // reloaded for them.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            hos_name = data.getStringExtra("hospital_name");
            hos_code = data.getStringExtra("hospital_code");
            title.setText(hos_name);
            onRefresh();
        }
    }

    @Override
    public void onRefresh() {
        getTreatData();
    }

    private void getTreatData() {
        // Rows are cleared before the request so departments of a previously shown hospital do not
        // stay on screen while the new load runs.
        beans.clear();
        adapter.notifyDataSetChanged();
        empty_text.setVisibility(View.GONE);
        final JsonObject param = DoctorUtil.getHttpDefaultJsonParam(this);
        param.addProperty("hos_code", hos_code);
        param.addProperty("token", token);
        httpRequest("http://api.example:8088/rmc/mobile/web", param, "S_07061", new HttpRequestCallBackSimpleNoDialog(this) {
            @Override
            public void onReturnString(String json) {
                // Result 1 means success. Example: result 1 with three entries replaces the rows
                // with those three; result 1 with an empty or missing data_list shows the empty
                // text; any other result passes message, or the fallback text when it is empty, to
                // error.
                HttpRequestResult<BedInfoBean> result = gson.fromJson(json, new TypeToken<HttpRequestResult<BedInfoBean>>() {
                }.getType());
                if (result != null) {
                    if (result.result == 1) {
                        if (result.data_list != null && result.data_list.size() > 0) {
                            // Cleared again so a second response never appends to rows that are
                            // already shown.
                            beans.clear();
                            beans.addAll(result.data_list);
                            adapter.notifyDataSetChanged();
                        } else {
                            empty_text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        error(TextUtils.isEmpty(result.message) ? "失败" : result.message);
                    }
                } else {
                    empty_text.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public boolean afterRequest() {
                // Stops the spinner started either by a swipe or by the delayed first load.
                refreshLayout.setRefreshing(false);
                return false;
            }

            @Override
            public void error(Object errorResponse) {
                Message message = new Message();
                message.what = 1;
                message.obj = errorResponse;
                errorHandler.sendMessage(message);
            }
        });
    }

    /**
     * Built with the no-argument constructor while the activity is constructed, so it is bound to
     * the main thread's looper; msg.obj is cast to String, so error must be given a string.
     */
    private Handler errorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            empty_text.setVisibility(View.VISIBLE);
            String string = (String) msg.obj;
            SweetAlertDialog dialog = new SweetAlertDialog(HospitalBedDetailActivity.this, SweetAlertDialog.ERROR_TYPE);
            dialog.setContentText(string)
                    .setConfirmText("确认")
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            sDialog.cancel();
                        }
                    })
                    .show();
        }
    };

    private class Result {
        int result;
        String message;
        ArrayList<BedInfoBean> data_list;
    }

    /**
     * One row as decoded by Gson from the response; field names must match the response keys, and
     * usable_qty fills the second column.
     */
    public class BedInfoBean implements HttpRequestResult.DataCheck {
        public String dept_name;
        public String dept_code;
        public String usable_qty;

        @Override
        public boolean checkValidity() {
            return false;
        }
    }

    /**
     * Row adapter over the activity's list; the constructor keeps the same ArrayList reference
     * rather than a copy.
     */
    class BedInfoAdapter extends BaseAdapter {
        private ArrayList<BedInfoBean> beans;
        private Context context;
        private viewHolder holder;
        private LayoutInflater inflater;

        public BedInfoAdapter(Context context, ArrayList<BedInfoBean> beans) {
            this.context = context;
            this.beans = beans;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return beans.size();
        }

        @Override
        public Object getItem(int position) {
            return beans.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Two types, for even and odd adapter positions, matching getItemViewType.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Stripes by adapter position, with the header not counted: 0 is grey, 1 is white, 2
            // is grey again.
            if (position % 2 == 0) {
                return TYPE_1;
            } else {
                return TYPE_2;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows carry their holder as the view tag, so findViewById runs only when a
            // row is first inflated; otherwise this fresh holder is replaced by the tagged one.
            holder = new viewHolder();
            BedInfoBean info = (BedInfoBean) getItem(position);
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.hospital_bed_detail_item, parent, false);
                holder.deptText = (TextView) convertView.findViewById(R.id.deptText);
                holder.numText = (TextView) convertView.findViewById(R.id.numText);
                convertView.setTag(holder);
            } else {
                holder = (viewHolder) convertView.getTag();
            }

            // Both views get a colour on every bind so a reused row never keeps the background of
            // the position it showed before.
            if (getItemViewType(position) == TYPE_1) {
                holder.deptText.setBackgroundColor(context.getResources().getColor(R.color.grey_btn_bg));
                holder.numText.setBackgroundColor(context.getResources().getColor(R.color.grey_btn_bg));
            } else {
                holder.deptText.setBackgroundColor(context.getResources().getColor(R.color.white));
                holder.numText.setBackgroundColor(context.getResources().getColor(R.color.white));
            }

            holder.deptText.setText(info.dept_name);
            holder.numText.setText(info.usable_qty + "");
            return convertView;
        }

        public class viewHolder {
            public TextView deptText;
            public TextView numText;
        }

        private static final int TYPE_1 = 0;
        private static final int TYPE_2 = 1;
    }
}
