/*
 * Shows the fee records of a patient who has no registered account, in two tabs that share one
 * list. Patient fields come from the launching Intent and the token from preferences. Checking a
 * tab clears the list and posts one of two requests, S_06027 for totals by fee type or S_06028 for
 * itemised detail. The response fills one adapter whose rows switch layout by item class. In the
 * detail tab a search panel holds date and item-name filters; they apply only when its button is
 * pressed and are kept for later detail requests.
 */
package com.valdavel.doctorQH.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;
import com.valdavel.doctorQH.adapter.BaseListAdapter;
import com.valdavel.doctorQH.model.HttpRequestCallBackSimple;
import com.valdavel.doctorQH.model.HttpRequestResult;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.List;

/**
 * 未注册人员费用查询结果
 */
public class QueryCostUnregisterResultActivity extends BaseAppCompatActivity implements RadioGroup.OnCheckedChangeListener, View.OnClickListener {
    /**
     * Patient identity copied from the Intent extras in onCreate; any of these is null when its
     * extra is missing, and is then sent as JSON null, except card and admission numbers, which
     * are left out when empty.
     */
    private String hosCode, patientName, treatCardNo, ipiRegNo, sexCode, birthday;
    private String token;

    private View toggleSearchButton;
    private RadioGroup tabContent;
    private ListView listView;
    private CostAdapter adapter;
    private View empty_view;
    private TextView empty_text;
    private ProgressBar empty_progress;

    private View searchLayout;
    private TextView startDateView, endDateView;
    private TextView itemNameView;
    private Button searchButton;
    /**
     * Filters last applied from the search panel; they stay null until the first search, so the
     * first detail request carries no date or item-name filter.
     */
    private String detailStartDate, detailEndDate, detailItemName;

    @Override
    protected void onCreate( @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The token is read once here and sent in the body of every request.
        token = prefs.getString("token", null);

        Intent intent = getIntent();
        hosCode = intent.getStringExtra("hospital_code");
        patientName = intent.getStringExtra("patient_name");
        treatCardNo =intent.getStringExtra("treat_card");
        ipiRegNo = intent.getStringExtra("ipi_reg_no");
        sexCode = intent.getStringExtra("user_sex");
        birthday = intent.getStringExtra("birthday");

        // Must run before the tab is checked below, because onCheckedChanged uses
        // toggleSearchButton, which is set here.
        initActionBar();
        setContentView(R.layout.activity_query_cost_unregister_result);
        tabContent = (RadioGroup) findViewById(R.id.tab_content);
        tabContent.setOnCheckedChangeListener(this);
        listView = (ListView) findViewById(R.id.list_view);
        adapter = new CostAdapter(mContext, null);
        listView.setAdapter(adapter);
        empty_view = findViewById(android.R.id.empty);
        empty_text = (TextView) empty_view.findViewById(R.id.empty_text);
        empty_progress = (ProgressBar) empty_view.findViewById(R.id.empty_progress);
        // The empty view shows its text rather than a spinner, so a cleared list during a request
        // reads as empty, not loading.
        empty_progress.setVisibility(View.GONE);
        empty_text.setVisibility(View.VISIBLE);
        listView.setEmptyView(empty_view);

        searchLayout = findViewById(R.id.search_detail_layout);
        searchLayout.setOnClickListener(this);
        startDateView = (TextView) findViewById(R.id.start_date);
        startDateView.setOnClickListener(this);
        endDateView = (TextView) findViewById(R.id.end_date);
        endDateView.setOnClickListener(this);
        itemNameView = (TextView) findViewById(R.id.item_name);
        searchButton = (Button) findViewById(R.id.btn_search);
        searchButton.setOnClickListener(this);

        // 加载数据
        RadioButton firstButton = (RadioButton) tabContent.getChildAt(0);
        // Nothing is fetched directly here: checking the first tab fires onCheckedChanged, which
        // loads the fee-type totals; the listener has to be attached first, as it is above.
        firstButton.setChecked(true);
    }

    private void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        @SuppressLint("InflateParams")
        View customView = getLayoutInflater().inflate(R.layout.layout_title_back_text, null);
        // The inflated title bar fills the whole action bar, and the parent is cast to Toolbar so
        // its default content insets can be zeroed.
        actionBar.setCustomView(customView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        ((Toolbar) customView.getParent()).setContentInsetsAbsolute(0, 0);

        TextView titleText = (TextView) customView.findViewById(R.id.title_text);
        titleText.setText("未注册人员费用查询");

        // The extra text view on the title bar acts as the search-panel toggle; onCheckedChanged
        // shows it only on the detail tab.
        toggleSearchButton = customView.findViewById(R.id.extra_text);
        ((TextView) toggleSearchButton).setText("查询");
        toggleSearchButton.setOnClickListener(this);
    }

    /**
     * Closes the screen with no exit animation.
     */
    public void onCancelEvent(View view) {
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.extra_text:
                // Opening the panel refills the date fields from the last applied filters, so
                // dates picked but never searched are dropped; the item-name field keeps whatever
                // was typed.
                if (searchLayout.getVisibility() == View.GONE) {
                    startDateView.setText(detailStartDate);
                    endDateView.setText(detailEndDate);
                    searchLayout.setVisibility(View.VISIBLE);
                } else {
                    searchLayout.setVisibility(View.GONE);
                }
                break;
            // A tap on the panel's own layout closes it without applying anything.
            case R.id.search_detail_layout:
                searchLayout.setVisibility(View.GONE);
                break;
            case R.id.start_date:
                showDatePickerYMD(startDateView, "请选择开始日期");
                break;
            case R.id.end_date:
                showDatePickerYMD(endDateView, "请选择结束日期");
                break;
            case R.id.btn_search:
                String startDate = startDateView.getText().toString();
                String endDate = endDateView.getText().toString();
                Date start = DoctorUtil.stringToDate("yyyy-MM-dd", startDate);
                Date end = DoctorUtil.stringToDate("yyyy-MM-dd", endDate);
                // The check runs only when both texts parse; if either date is blank or fails to
                // parse, the search goes ahead. For example, a start one day after the end
                // compares greater than zero and is rejected with a toast.
                if (start != null && end != null && start.compareTo(end) > 0) {
                    Toast.makeText(mContext, "开始日期不能大于结束日期！", Toast.LENGTH_LONG).show();
                    return;
                }

                // Filters are stored before the request so getCostDetailData reads them from
                // fields, and later detail reloads reuse them.
                detailStartDate = startDateView.getText().toString();
                detailEndDate = endDateView.getText().toString();
                detailItemName = itemNameView.getText().toString();
                searchLayout.setVisibility(View.GONE);
                getCostDetailData();
                break;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.tab_content_01:
                // INVISIBLE rather than GONE keeps the title layout fixed while hiding the search
                // toggle on the totals tab.
                toggleSearchButton.setVisibility(View.INVISIBLE);
                getCostSortData();
                break;
            // Every switch to this tab issues a fresh request with the stored filters; nothing is
            // cached between tabs.
            case R.id.tab_content_02:
                toggleSearchButton.setVisibility(View.VISIBLE);
                getCostDetailData();
                break;
        }
    }

    // 获取费用分类信息S_06027
    private void getCostSortData() {
        // Clearing first stops rows of the other tab's type showing while this request is in
        // flight; if the reply carries no rows the list stays empty and the empty view shows.
        adapter.setData(null);
        adapter.notifyDataSetChanged();
        JsonObject jsonParam = DoctorUtil.getHttpDefaultJsonParam(this);
        jsonParam.addProperty("hos_code", hosCode);
        jsonParam.addProperty("user_name", patientName);
        if (!TextUtils.isEmpty(treatCardNo)) {
            jsonParam.addProperty("card_no", treatCardNo);
        }
        if (!TextUtils.isEmpty(ipiRegNo)) {//住院号
            jsonParam.addProperty("treat_no", ipiRegNo);
        }
        jsonParam.addProperty("birth_day", birthday);
        jsonParam.addProperty("sex", sexCode);
        jsonParam.addProperty("token", token);

        httpRequest("http://api.example:8088/rmc/mobile/web", jsonParam, "S_06027", new HttpRequestCallBackSimple(this) {
            @Override
            public void onReturnString(String response) {
                // A reply that arrives after the user moved to the other tab is dropped, so it
                // cannot overwrite the list that tab is loading.
                if (tabContent.getCheckedRadioButtonId() != R.id.tab_content_01) {
                    return;
                }
                Type type = new TypeToken<HttpRequestResult<CostSort>>() {}.getType();
                HttpRequestResult<CostSort> result = gson.fromJson(response, type);
                if (result != null) {
                    // A result code of 1 means success; any other code sends the server message,
                    // or a fixed fallback when it is empty, to the error path. A reply that parses
                    // to null is ignored.
                    if (result.result == 1) {
                        if (result.data_list != null && !result.data_list.isEmpty()) {
                            adapter.setData(result.data_list);
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        String msg =  TextUtils.isEmpty(result.message) ? "失败" : result.message;
                        error(msg);
                    }
                }
            }

            @Override
            public void error(Object obj) {
                Message msg = new Message();
                msg.what = 1;
                msg.obj = obj;
                errorHandler.sendMessage(msg);
            }
        });
    }

    // 获取费用明细信息S_06028
    private void getCostDetailData() {
        // Unlike the totals request, this one adds the date range and item name, each only when
        // non-empty.
        adapter.setData(null);
        adapter.notifyDataSetChanged();
        JsonObject jsonParam = DoctorUtil.getHttpDefaultJsonParam(this);
        jsonParam.addProperty("hos_code", hosCode);
        jsonParam.addProperty("user_name", patientName);
        if (!TextUtils.isEmpty(treatCardNo)) {
            jsonParam.addProperty("card_no", treatCardNo);
        }
        if (!TextUtils.isEmpty(ipiRegNo)) {//住院号
            jsonParam.addProperty("treat_no", ipiRegNo);
        }
        jsonParam.addProperty("birth_day", birthday);
        jsonParam.addProperty("sex", sexCode);
        if (!TextUtils.isEmpty(detailStartDate)) {
            jsonParam.addProperty("start_date", detailStartDate);
        }
        if (!TextUtils.isEmpty(detailEndDate)) {
            jsonParam.addProperty("end_date", detailEndDate);
        }
        if (!TextUtils.isEmpty(detailItemName)) {
            jsonParam.addProperty("item_name", detailItemName);
        }
        jsonParam.addProperty("token", token);

        httpRequest("http://api.example:8088/rmc/mobile/web", jsonParam, "S_06028", new HttpRequestCallBackSimple(this) {
            @Override
            public void onReturnString(String response) {
                // Same late-reply guard as the totals request, checked against the detail tab.
                if (tabContent.getCheckedRadioButtonId() != R.id.tab_content_02) {
                    return;
                }
                Type type = new TypeToken<HttpRequestResult<CostDetail>>() {}.getType();
                HttpRequestResult<CostDetail> result = gson.fromJson(response, type);
                if (result != null) {
                    if (result.result == 1) {
                        if (result.data_list != null && !result.data_list.isEmpty()) {
                            adapter.setData(result.data_list);
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        String msg = TextUtils.isEmpty(result.message) ? "失败" : result.message;
                        error(msg);
                    }
                }
            }

            @Override
            public void error(Object obj) {
                Message msg = new Message();
                msg.what = 1;
                msg.obj = obj;
                errorHandler.sendMessage(msg);
            }
        });
    }

    /**
     * Serves both tabs from one data list and picks the row layout by each item's class, so a list
     * must hold only one type at a time, which the clearing before each request keeps.
     */
    class CostAdapter extends BaseListAdapter {
        public CostAdapter(Context context, List<?> data) {
            super(context, data);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Every row is inflated fresh and convertView is not reused, since the two row types
            // use different layouts.
            Object object = data.get(position);
            View itemView = null;
            if (object instanceof CostSort) {
                CostSort costSort = (CostSort) object;
                itemView = inflater.inflate(R.layout.activity_query_cost_unregister_sort_item, null);
                bindView(itemView, costSort);
            } else if (object instanceof CostDetail) {
                CostDetail costDetail = (CostDetail) object;
                itemView = inflater.inflate(R.layout.activity_query_cost_unregister_detail_item, null);
                bindView(itemView, costDetail);
            }
            return itemView;
        }

        /**
         * Null fields show as empty text; the total still shows its currency-sign prefix alone
         * when fee is null.
         */
        private void bindView(View container, @NonNull CostSort item) {
            TextView v;
            v = (TextView) container.findViewById(R.id.fee_type);
            v.setText(item.fee_type == null ? "" : item.fee_type);  //费用分类
            v = (TextView) container.findViewById(R.id.fee);
            v.setText("\u00A5" + (item.fee == null ? "" : item.fee));  //费用合计
        }

        /**
         * Fills every text view of a detail row, the same way; qty gets a multiplication-sign
         * prefix and price and fee a currency-sign prefix, which stay visible even when the value
         * is null.
         */
        private void bindView(View container, @NonNull CostDetail item) {
            TextView v;
            v = (TextView) container.findViewById(R.id.item_name);
            v.setText(item.item_name == null ? "" : item.item_name);
            v = (TextView) container.findViewById(R.id.price);
            v.setText("\u00A5" + (item.price == null ? "" : item.price));
            v = (TextView) container.findViewById(R.id.qty);
            v.setText("\u00D7" + (item.qty == null ? "" : item.qty));
            v = (TextView) container.findViewById(R.id.unit);
            v.setText(item.unit == null ? "" : item.unit);
            v = (TextView) container.findViewById(R.id.fee);
            v.setText("\u00A5" + (item.fee == null ? "" : item.fee));
            v = (TextView) container.findViewById(R.id.scale);
            v.setText(item.scale == null ? "" : item.scale);
            v = (TextView) container.findViewById(R.id.spec);
            v.setText(item.spec == null ? "" : item.spec);
            v = (TextView) container.findViewById(R.id.xm_type);
            v.setText(item.xm_type == null ? "" : item.xm_type);
            v = (TextView) container.findViewById(R.id.jf_state);
            v.setText(item.jf_state == null ? "" : item.jf_state);  //费用状态
            v = (TextView) container.findViewById(R.id.jb_time);
            v.setText(item.jb_time == null ? "" : item.jb_time);
        }
    }

    /**
     * One fee-type total as parsed by Gson from the S_06027 reply, with field names matching the
     * JSON keys.
     */
    class CostSort implements HttpRequestResult.DataCheck {
        String fee; // 费用合计
        String fee_type;    // 费用分类

        @Override
        public boolean checkValidity() {
            return false;
        }
    }

    /**
     * One itemised charge as parsed by Gson from the S_06028 reply; field names must match the
     * JSON keys exactly.
     */
    class CostDetail implements HttpRequestResult.DataCheck {
        String xm_id;
        String jbr;
        String sfxm_code;
        String scale;   // 比例
        String spec;    // 规格
        String xm_type; // 项目分类
        String price;   // 价格
        String fee;     // 金额
        String item_name;   // 项目名称
        String qty; // 数量
        String unit;    // 单位
        String jb_time; // 缴费时间
        String jf_state;    // 缴费状态

        @Override
        public boolean checkValidity() {
            return false;
        }
    }
}
