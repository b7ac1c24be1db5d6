/*
 * Shows one day's charge list for a hospital inpatient. It reads the hospital code, identity id
 * and names from the launching intent and a saved token from prefs, then posts a request for a
 * single date and fills a header of patient fields plus a list of charge items. Today's date is
 * loaded first, and each date chosen in the week picker sends a fresh request for that day.
 * Responses are parsed with Gson into Result, Info and DailyList; success feeds showRequestResult,
 * while every failure posts to errorHandler and blanks the screen.
 */
package com.valdavel.doctorQH.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;
import com.valdavel.doctorQH.model.HttpRequestCallBackShowDialog;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.valdavel.doctorQH.view.OneWeekDatePicker;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DailyListActivity extends BaseAppCompatActivity {
    /**
     * The yyyy-MM-dd pattern gives a four-digit year, a two-digit month and a two-digit day joined
     * by hyphens. One shared instance formats both start_date and end_date.
     */
    private static final SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd");
    private String hospital_code;
    private String identyId;
    private String hos_name;
    private String user_name;
    private String token;

    private TextView nameView;
    private TextView inDateView;
    private TextView bedNoView;
    private TextView sexView;
    private TextView ipiNoView;
    private TextView inDaysView;
    private TextView deptView;
    private TextView totalFeeView;
    private TextView dayFeeView;

    private OneWeekDatePicker datePicker;
    private ListView listView;
    private DailyListAdapter adapter;

    private ArrayList<UserAllCostActivity.CostInfo> costInfos;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_daily_list);
        // Stays null when no token has been saved, and is then sent as-is in every request.
        token = prefs.getString("token", null);

        Intent intent = getIntent();
        hospital_code = intent.getStringExtra("hospital_code");
        identyId = intent.getStringExtra("identyId");
        hos_name = intent.getStringExtra("hospital_name");
        user_name = intent.getStringExtra("user_name");

        initActionBar();
        nameView = (TextView) findViewById(R.id.name);
        inDateView = (TextView) findViewById(R.id.in_hos_date);
        bedNoView = (TextView) findViewById(R.id.bed_no);
        sexView = (TextView) findViewById(R.id.sex);
        ipiNoView = (TextView) findViewById(R.id.ipi_no);
        inDaysView = (TextView) findViewById(R.id.in_days);
        deptView = (TextView) findViewById(R.id.department);
        totalFeeView = (TextView) findViewById(R.id.total_fee);
        dayFeeView = (TextView) findViewById(R.id.day_fee);
        datePicker = (OneWeekDatePicker) findViewById(R.id.one_week_date_picker);
        // Every date the picker reports replaces the header and list with that day's data.
        datePicker.setOnDateChooseListener(new OneWeekDatePicker.OnDateChooseListener() {
            @Override
            public void onDateChoose(Date date) {
                getData(date);
            }
        });

        listView = (ListView) findViewById(R.id.list_view);
        // The empty view appears whenever the adapter count is zero: before the first response,
        // after any error, and for a day with no items.
        listView.setEmptyView(findViewById(R.id.empty_text));
        // Passing null is allowed because the adapter substitutes an empty list, so getCount
        // returns 0 at once.
        adapter = new DailyListAdapter(this, null);
        listView.setAdapter(adapter);
        getData(new Date());
    }

    /**
     * 初始化导航栏
     */
    private void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        //下面的设置，是对ActionBar的需要
        actionBar.setDisplayShowHomeEnabled(false);//不显示导航栏Logo
        actionBar.setDisplayShowCustomEnabled(true);//是否显示自定义的View
        actionBar.setDisplayShowTitleEnabled(false);
        View actionBarView = getLayoutInflater().inflate(R.layout.layout_title_back_bar,null);
        ActionBar.LayoutParams layout = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT
        );
        actionBar.setCustomView(actionBarView,layout);
        ((Toolbar) actionBarView.getParent()).setContentInsetsAbsolute(0, 0);
        TextView titleTextView = (TextView) actionBarView.findViewById(R.id.title_text);
        titleTextView.setText("每日清单");
    }

    /**
     * The View parameter matches the signature of an XML onClick handler. Passing 0,0 finishes the
     * screen with no exit animation.
     */
    public void onCancelEvent(View view) {
        this.finish();
        overridePendingTransition(0, 0);
    }

    private void getData(Date date) {
        JsonObject httpJsonParam = DoctorUtil.getHttpDefaultJsonParam(this);
        httpJsonParam.addProperty("hos_code", hospital_code);
        httpJsonParam.addProperty("identy_id", identyId);
        // Start and end are the same formatted date, so the range covers exactly one day.
        httpJsonParam.addProperty("start_date", SDF.format(date));
        httpJsonParam.addProperty("end_date", SDF.format(date));
        httpJsonParam.addProperty("token", token);
        // Both transport errors and the parse or business failures from onReturnString end up in
        // error(), so every failure path behaves the same.
        httpRequest("http://api.example:8088/rmc/mobile/web", httpJsonParam, "S_06044", new HttpRequestCallBackShowDialog(this) {
            @Override
            public void error(Object error) {
                // The error object goes to errorHandler as a message with what = 1.
                Message message = new Message();
                message.what = 1;
                message.obj = error;
                errorHandler.sendMessage(message);
                // Clears header and list so data from a previously chosen date is not left on
                // screen after a failure.
                showRequestResult(null, null);
            }

            @Override
            public void onReturnString(String result) {
                try {
                    Result bean = new Gson().fromJson(result, Result.class);
                    if (bean != null) {
                        // Any value other than 1 fails, including 0 when the JSON has no result
                        // key. An empty or missing message falls back to "失败".
                        if (bean.result == 1) {
                            showRequestResult(bean.data, bean.data_list);
                        } else {
                            error(TextUtils.isEmpty(bean.message) ? "失败" : bean.message);
                        }
                    } else {
                        error("后台数据解析异常");
                    }
                } catch (Exception e) {
                    error("后台数据解析异常");
                }
            }
        });
    }

    /**
     * A null info blanks every header field. Inside a non-null info, each null field shows as
     * empty text, so no header view keeps an old value.
     */
    private void showRequestResult(Info info, List<DailyList> dailyLists) {
        if (info != null) {
            nameView.setText(info.user_name == null ? "" : info.user_name);
            inDateView.setText(info.inhosptial_date == null ? "" : info.inhosptial_date);
            bedNoView.setText(info.bed_no == null ? "" : info.bed_no);
            sexView.setText(info.sex == null ? "" : info.sex);
            ipiNoView.setText(info.treat_no == null ? "" : info.treat_no);
            inDaysView.setText(info.inhosptial_days == null ? "" : info.inhosptial_days);
            deptView.setText(info.dep_name == null ? "" : info.dep_name);
            totalFeeView.setText(info.total_charge == null ? "" : info.total_charge);
            dayFeeView.setText(info.charge_day_fee == null ? "" : info.charge_day_fee);
        } else {
            nameView.setText("");
            inDateView.setText("");
            bedNoView.setText("");
            sexView.setText("");
            ipiNoView.setText("");
            inDaysView.setText("");
            deptView.setText("");
            totalFeeView.setText("");
            dayFeeView.setText("");
        }
        // A null list and an empty list both leave the adapter with an empty list.
        // notifyDataSetChanged makes the ListView redraw and show the empty view when needed.
        if (dailyLists != null && !dailyLists.isEmpty()) {
            adapter.setData(dailyLists);
            adapter.notifyDataSetChanged();
        } else {
            adapter.setData(null);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Gson fills these fields by exact name match with the JSON keys, because no annotations
     * rename them. A missing key leaves null, or 0 for result.
     */
    class Result {
        int result;
        String message;
        Info data;
        ArrayList<DailyList> data_list;
    }

    /**
     * Every value is kept as a String and shown as received, so numbers and dates are never
     * reformatted. Only some of these fields reach the header views.
     */
    class Info {
        String user_name;
        String identy_id;
        String inhosptial_date;
        String outhosptial_date;
        String inhosptial_state;
        String treat_no;
        String dep_name;
        String inhosptial_days;
        String total_charge;
        String charge_day_fee;
        String prepay_fee;
        String patient_type;
        String sex;
        String bed_no;
        String rytj;
        String nation;
        String ryjb;
    }

    /**
     * One charge row. Field names, itme_name included, must match the response keys for Gson to
     * fill them.
     */
    class DailyList {
        String itme_name;
        String spec;
        String fee;
        String qty;
        String unit;
        String charge_date;
        String price;
    }

    /**
     * Holds the rows for the ListView. data is never null, so getCount and getItem need no null
     * checks.
     */
    class DailyListAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater inflater;

        private List<DailyList> data;
        public DailyListAdapter(Context mContext, List<DailyList> mData) {
            context = mContext;
            inflater = LayoutInflater.from(context);
            data = mData == null ? new ArrayList<DailyList>() : mData;
        }

        /**
         * Keeps the caller's list by reference rather than copying it. The caller must call
         * notifyDataSetChanged afterwards for the change to show.
         */
        public void setData(List<DailyList> mData) {
            data = mData == null ? new ArrayList<DailyList>() : mData;
        }
        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids are not stable across setData calls.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled: a ViewHolder is built only when a new row is inflated and is
            // stored as its tag. Reused rows skip the findViewById lookups.
            if (convertView == null) {
                // With a null parent, the row root's layout params from XML are not applied.
                convertView = inflater.inflate(R.layout.activity_daily_list_item, null);
                ViewHolder tag = new ViewHolder();
                tag.itme_name = (TextView) convertView.findViewById(R.id.item_name);
                tag.spec = (TextView) convertView.findViewById(R.id.spec);
                tag.fee = (TextView) convertView.findViewById(R.id.fee);
                tag.qty = (TextView) convertView.findViewById(R.id.qty);
                tag.unit = (TextView) convertView.findViewById(R.id.unit);
                tag.charge_date = (TextView) convertView.findViewById(R.id.charge_date);
                tag.price = (TextView) convertView.findViewById(R.id.price);
                convertView.setTag(tag);
            }
            DailyList bean = data.get(position);
            ViewHolder tag = (ViewHolder) convertView.getTag();
            // Each null check lets the row layout omit any of these ids without crashing.
            if (tag != null) {
                if (tag.itme_name != null) {
                    tag.itme_name.setText(bean.itme_name == null ? "" : bean.itme_name);
                }
                if (tag.spec != null) {
                    tag.spec.setText(bean.spec == null ? "" : bean.spec);
                }
                if (tag.fee != null) {
                    // Only fee gets a prefix: for example, fee "12.50" shows as "¥：12.50", while
                    // price shows bare.
                    tag.fee.setText(bean.fee == null ? "" : "¥："+bean.fee);
                }
                if (tag.qty != null) {
                    tag.qty.setText(bean.qty == null ? "" : bean.qty);
                }
                if (tag.unit != null) {
                    tag.unit.setText(bean.unit == null ? "" : bean.unit);
                }
                if (tag.charge_date != null) {
                    tag.charge_date.setText(bean.charge_date == null ? "" : bean.charge_date);
                }
                if (tag.price != null) {
                    tag.price.setText(bean.price == null ? "" : bean.price);
                }
            }
            return convertView;
        }

        /**
         * Caches one row's TextViews, one per DailyList field shown.
         */
        class ViewHolder {
            TextView itme_name;
            TextView spec;
            TextView fee;
            TextView qty;
            TextView unit;
            TextView charge_date;
            TextView price;
        }
    }
}
