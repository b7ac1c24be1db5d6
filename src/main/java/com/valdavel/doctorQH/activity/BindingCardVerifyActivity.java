/*
 * Collects the details a hospital asks for before it binds a card, then submits them as a T_06042
 * request. The identity, hospital, card number, token and list of required details arrive as
 * Intent extras. Each detail is a list row with a label and an edit box, and the adapter stores
 * every edit by row position. bindingCard checks that all rows are filled, maps each detail's
 * v_code to its value and sends the map as v_data. A confirmed success returns RESULT_OK, and the
 * back action returns RESULT_CANCELED.
 */
package com.valdavel.doctorQH.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;
import com.valdavel.doctorQH.model.BindingDetail;
import com.valdavel.doctorQH.model.HttpRequestCallBackSimpleNoDialog;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.valdavel.doctorQH.util.Result;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;

public class BindingCardVerifyActivity extends BaseAppCompatActivity {

    public String identy_id;
    public String hos_code;
    public String media_id;
    private String token;

    private ArrayList<BindingDetail> datas;

    private TextView submit;

    private View footer_view;

    private BindingDetaiAdapter adapter;

    private ListView listView;

    private Gson gson = new Gson();

    /**
     * Shows msg.obj, which must be a String, in an error dialog that closes only when the user
     * confirms it.
     */
    private Handler errorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String message = (String) msg.obj;
            new SweetAlertDialog(BindingCardVerifyActivity.this, SweetAlertDialog.ERROR_TYPE)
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_satisfaction_inhospital);
        Intent intent = getIntent();
        identy_id = intent.getStringExtra("identy_id");
        hos_code = intent.getStringExtra("hos_code");
        media_id = intent.getStringExtra("card_no");
        token = intent.getStringExtra("token");
        // Required details, one row each; the adapter sizes its state from this list, so the extra
        // must be present.
        datas = intent.getParcelableArrayListExtra("data_list");
        initActionBar();

        // The submit control sits in a list footer, so it scrolls into view after the last detail
        // row.
        footer_view = LayoutInflater.from(this).inflate(R.layout.user_all_order_detail_item3, null);
        submit = (TextView) footer_view.findViewById(R.id.user_order_detail_item_button);
        submit.setText("验\t证");
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bindingCard();
            }
        });

        listView = (ListView) findViewById(R.id.choose_list_left);
        listView.addFooterView(footer_view);
        adapter = new BindingDetaiAdapter(this, datas);
        listView.setAdapter(adapter);
    }

    private void initActionBar() {
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        View customView = getLayoutInflater().inflate(R.layout.layout_title_back_bar, null);
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        actionBar.setCustomView(customView, params);
        ((Toolbar) customView.getParent()).setContentInsetsAbsolute(0, 0);
        ((TextView) customView.findViewById(R.id.title_text)).setText("住院验证");
    }

    /**
     * RESULT_CANCELED keeps the binding screen open, since it reacts to request code 2 only on
     * RESULT_OK.
     */
    public void onCancelEvent(View view) {
        setResult(RESULT_CANCELED);
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Keeps typed values outside the rows because ListView recycles row views; strings maps each
     * row position to its latest text.
     */
    class BindingDetaiAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private Context c;
        private ArrayList<BindingDetail> datas;
        private viewHolder holder;

        private SparseArray<String> strings;

        public SparseArray<String> getState() {
            return strings;
        }

        public BindingDetaiAdapter(Context c, ArrayList<BindingDetail> datas) {
            this.c = c;
            this.datas = datas;
            this.inflater = LayoutInflater.from(c);
            strings = new SparseArray<>(datas.size());
        }

        @Override
        public int getCount() {
            return datas.size();
        }

        @Override
        public BindingDetail getItem(int positon) {
            return datas.get(positon);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new holder is made on each call, but a reused view swaps it for the holder in its
            // tag, so only newly inflated rows keep it.
            holder = new viewHolder();
            final BindingDetail item = getItem(position);
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.bindingcard_verify_item, parent, false);
                holder.text = (TextView) convertView.findViewById(R.id.bindingcard_verify_item_text);
                holder.edit = (AppCompatEditText) convertView.findViewById(R.id.bindingcard_verify_item_edit);
                // The watcher reads the position from the holder instead of capturing position, so
                // a recycled row saves its text under the row it currently shows.
                final viewHolder rowHolder = holder;
                holder.edit.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        strings.put(rowHolder.position, s.toString());
                    }
                });
                convertView.setTag(holder);
            } else {
                holder = (viewHolder) convertView.getTag();
            }

            // Position must be set before setText because setText fires the watcher; set after,
            // the value would be stored under the previous row's position. A row with no saved
            // value gets null text, and the watcher then records an empty string.
            holder.position = position;
            holder.text.setText(item.v_name);
            holder.edit.setText(strings.get(position));
            return convertView;
        }

        public class viewHolder {
            public TextView text;
            public AppCompatEditText edit;
            public int position;
        }
    }

    /**
     * Checks every position from 0 to datas.size()-1 so all empty rows are flagged at once.
     * getChildAt takes an index among visible children, e.g. with row 3 first visible, row 5 is
     * child 2; off-screen rows give null and show no error.
     */
    private boolean check(SparseArray<String> strings) {
        boolean behavior = true;
        for (int i = 0; i < datas.size(); i++) {
            if (strings.indexOfKey(i) < 0 || TextUtils.isEmpty(strings.get(i))) {
                View child = listView.getChildAt(i - listView.getFirstVisiblePosition());
                if (child != null) {
                    AppCompatEditText edit = (AppCompatEditText) child.findViewById(R.id.bindingcard_verify_item_edit);
                    edit.setError("请输入验证信息");
                }
                behavior = false;
            }
        }
        return behavior;
    }

    private void bindingCard() {
        SparseArray<String> strings = adapter.getState();
        if (!check(strings)) {
            return;
        }
        JsonObject param = new JsonObject();
        // Once check passes, keys 0 to n-1 are all present and no other keys are ever written, so
        // index i equals key i and pairs with datas.get(i).
        for (int i = 0; i < strings.size(); i++) {
            BindingDetail bindingDetail = datas.get(i);
            param.addProperty(bindingDetail.v_code, strings.get(i));
        }
        JsonObject jsonObject = DoctorUtil.getHttpDefaultJsonParam(this);
        jsonObject.addProperty("identy_id", identy_id);
        jsonObject.addProperty("hos_code", hos_code);
        jsonObject.addProperty("card_no",media_id);
        jsonObject.addProperty("token", token);
        jsonObject.add("v_data",param);
        httpRequest("http://app.example:8088/rmc/mobile/web", jsonObject, "T_06042", new HttpRequestCallBackSimpleNoDialog(this) {
            @Override
            public void onReturnString(String message) {
                Result result = gson.fromJson(message, Result.class);
                // Success returns RESULT_OK only after the dialog is confirmed; a failure shows
                // the server's message or a generic text.
                if (result.result == 1) {
                    new SweetAlertDialog(BindingCardVerifyActivity.this, SweetAlertDialog.SUCCESS_TYPE)
                            .setTitleText(result.message)
                            .setConfirmText("确认")
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    sweetAlertDialog.cancel();
                                    BindingCardVerifyActivity.this.setResult(RESULT_OK);
                                    BindingCardVerifyActivity.this.finish();
                                    overridePendingTransition(0, 0);
                                }
                            }).show();
                } else {
                    error(TextUtils.isEmpty(result.message) ? "失败" : result.message);
                }
            }
        });
    }
}
