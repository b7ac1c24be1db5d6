/*
 * Loads and shows one lab report: a header with patient and sample details, followed by a list of
 * result lines. onCreate takes the token from preferences and the report keys from the launching
 * intent. It attaches the header view to the list before setting the adapter, then calls
 * getTestReportDetail. The reply is parsed into Result, whose data object fills the header
 * TextViews and whose data_list entries are appended to reportDetails, the list the adapter reads.
 * Result lines with a non-empty result_state show their value in red.
 */
package com.valdavel.doctorQH.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;
import com.valdavel.doctorQH.model.HttpRequestCallBackSimple;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.valdavel.doctorQH.view.MyListView;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class TestReportDetailActivity extends BaseAppCompatActivity {
    /**
     * Keys to the report, passed in by the list screen under the extra names read in onCreate.
     */
    private String archive_date;
    private String hos_code;
    private String identy_id;
    private String dev_code;
    private String inspec_no;
    private MyListView listView = null;
    private TestReportDetailAdapter detailAdapter;
    private SharedPreferences prefs;
    /**
     * Null when no token was saved; it is sent unchanged with the request.
     */
    private String token;
    /**
     * Same instance the adapter holds, so addAll followed by notifyDataSetChanged updates the
     * rows.
     */
    private ArrayList<TestReportDetail> reportDetails;
    /**
     * Header TextViews filled from Result.data; they live in the header view inflated in onCreate,
     * not in the activity layout.
     */
    private TextView user_name;
    private TextView sex;
    private TextView age;
    private TextView section;
    private TextView request_no;
    private TextView input_date;
    private TextView sample_name;
    private TextView item_name;
    private TextView report_time;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_report_detail);

        prefs = getSharedPreferences("com.valdavel.doctorQH", MODE_PRIVATE);
        token = prefs.getString("token", null);

        initActionBar();    // 初始化标题栏

        Intent intent = getIntent();
        // Extra names must match what TestReportActivity puts; "identyId" and "hospital_code" are
        // stored here as identy_id and hos_code.
        dev_code = intent.getStringExtra("dev_code");
        archive_date = intent.getStringExtra("archive_date");
        inspec_no = intent.getStringExtra("inspec_no");
        identy_id = intent.getStringExtra("identyId");
        hos_code = intent.getStringExtra("hospital_code");

        listView = (MyListView) findViewById(R.id.test_report_detail_list);

        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated with no parent because the ListView gives the header its own layout params when
        // it is added.
        View view = inflater.inflate(R.layout.test_report_detail_header_view, null);
        user_name = (TextView) view.findViewById(R.id.test_report_detail_user_name);
        sex = (TextView) view.findViewById(R.id.test_report_detail_sex);
        age = (TextView) view.findViewById(R.id.test_report_detail_age);
        section = (TextView) view.findViewById(R.id.test_report_detail_department);
        request_no = (TextView) view.findViewById(R.id.test_report_detail_request_no);
        input_date = (TextView) view.findViewById(R.id.test_report_detail_input_date);
        sample_name = (TextView) view.findViewById(R.id.test_report_detail_sample_name);
        item_name = (TextView) view.findViewById(R.id.test_report_detail_item_name);
        report_time = (TextView) view.findViewById(R.id.test_report_detail_report_time);
        // Added before setAdapter because older platform versions reject addHeaderView once an
        // adapter is set.
        listView.addHeaderView(view);

        reportDetails = new ArrayList<TestReportDetail>();
        detailAdapter = new TestReportDetailAdapter(this, reportDetails);
        listView.setAdapter(detailAdapter);

        getTestReportDetail();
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
        // The title is fixed text rather than the patient name used on the list screen.
        titleText.setText("检验报告结果");
    }

    /**
     * Closes the screen with no exit animation, and takes a View so it can serve as a click
     * handler.
     */
    public void onCancelEvent(View v) {
        TestReportDetailActivity.this.finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Adapter over reportDetails, showing one row per result line with serial number, name, value,
     * reference range and state.
     */
    class TestReportDetailAdapter extends BaseAdapter {
        private Context c;
        private ArrayList<TestReportDetail> testReportDetails;
        private LayoutInflater inflater;
        private viewHolder holder;

        public TestReportDetailAdapter(Context c, ArrayList<TestReportDetail> testReportDetails) {
            this.c = c;
            this.testReportDetails = testReportDetails;
            inflater = LayoutInflater.from(c);
        }

        @Override
        public int getCount() {
            return this.testReportDetails.size();
        }

        @Override
        public TestReportDetail getItem(int position) {
            return this.testReportDetails.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The fresh holder is filled only for a newly inflated row; a recycled row reuses the
            // holder stored in its tag.
            holder = new viewHolder();
            TestReportDetail testDetail = getItem(position);
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.test_report_detail_item, parent, false);
                holder.serial_no = (TextView) convertView.findViewById(R.id.test_report_detail_item_serial_no);
                holder.item_name = (TextView) convertView.findViewById(R.id.test_report_detail_item_name);
                holder.exam_value = (TextView) convertView.findViewById(R.id.test_report_detail_item_exam_value);
                holder.ref_range = (TextView) convertView.findViewById(R.id.test_report_detail_item_ref_range);
                holder.result_state = (TextView) convertView.findViewById(R.id.test_report_detail_item_result_state);

                convertView.setTag(holder);
            } else {
                holder = (viewHolder) convertView.getTag();
            }
            // Each text is set only when the row layout supplied that view.
            if (holder.serial_no != null) {
                holder.serial_no.setText(testDetail.serial_no);
            }
            if (holder.item_name != null) {
                holder.item_name.setText(testDetail.item_name);
            }
            if (holder.exam_value != null) {
                // Value and reference range each get the unit appended after a space; for example,
                // exam_value "5.2" with unit "mmol/L" gives "5.2 mmol/L".
                holder.exam_value.setText(testDetail.exam_value + " " + testDetail.unit);
            }
            if (holder.ref_range != null) {
                holder.ref_range.setText(testDetail.ref_range + " " + testDetail.unit);
            }
            if (holder.result_state != null) {
                holder.result_state.setText(testDetail.result_state);
            }
            // An empty or null result_state keeps the value in the normal colour, and any text in
            // it turns the value red. The colour is set in both branches so a recycled row does
            // not keep the previous row's colour.
            if(TextUtils.isEmpty(testDetail.result_state)) {
                holder.exam_value.setTextColor(getResources().getColor(R.color.light_black));
            }else {
                holder.exam_value.setTextColor(getResources().getColor(R.color.red));
            }

            return convertView;
        }


        public class viewHolder {
            public TextView serial_no;
            public TextView item_name;
            public TextView exam_value;
            public TextView ref_range;
            public TextView result_state;
        }
    }

    private void getTestReportDetail() {
        // Builds the default parameters, adds the report keys and token, and handles the reply in
        // onReturnString. The request is sent once, and the list is only ever appended to.
        JsonObject params = DoctorUtil.getHttpDefaultJsonParam(this);
        params.addProperty("dev_code", dev_code);
        params.addProperty("archive_date", archive_date);
        params.addProperty("inspec_no", inspec_no);
        params.addProperty("identy_id", identy_id);
        params.addProperty("hos_code", hos_code);
        params.addProperty("token", token);
        httpRequest("http://app.example:8088/rmc/mobile/web", params, "S_05021", new HttpRequestCallBackSimple(this) {
            @Override
            public void onReturnString(String jsonString) {
                Result hrr = gson.fromJson(jsonString, new TypeToken<Result>() {
                }.getType());
                if (hrr != null) {
                    // A result of 1 is success. The header and the rows are filled independently,
                    // so a reply may update either one alone.
                    if (hrr.result == 1) {
                        if (hrr.data != null) {
                            user_name.setText(hrr.data.user_name);
                            sex.setText(hrr.data.sex);
                            age.setText(hrr.data.age);
                            section.setText(hrr.data.section);
                            request_no.setText(hrr.data.request_no);
                            input_date.setText(hrr.data.input_date);
                            sample_name.setText(hrr.data.sample_name);
                            item_name.setText(hrr.data.item_name);
                            report_time.setText(hrr.data.report_time);
                        }
                        if (hrr.data_list != null && hrr.data_list.size() > 0) {
                            reportDetails.addAll(hrr.data_list);
                            detailAdapter.notifyDataSetChanged();
                        }
                    } else {
                        // The failure text falls back to a default when the server message is
                        // empty, and is passed to the error method of HttpRequestCallBackSimple.
                        error(TextUtils.isEmpty(hrr.message) ? "加载失败" : hrr.message);
                    }
                }
            }
        });
    }

    /**
     * Shape of the whole reply as Gson maps it by field name: a status code, a message, the result
     * lines and one header record.
     */
    private class Result {
        int result;
        String message;
        ArrayList<TestReportDetail> data_list;
        Data data;
    }

    /**
     * One result line; field names must match the reply's JSON keys for Gson to fill them.
     */
    public class TestReportDetail {
        String exam_value;
        String item_en;
        String item_name;
        String ref_range;
        String result_state;
        String serial_no;
        String unit;
    }

    /**
     * Header record for the report, whose fields are matched to JSON keys by name.
     */
    public class Data {
        String age;
        String input_date;
        String inspec_no;
        String item_name;
        String pid;
        String report_time;
        String request_no;
        String sample_name;
        String section;
        String sex;
        String user_name;
    }
}
