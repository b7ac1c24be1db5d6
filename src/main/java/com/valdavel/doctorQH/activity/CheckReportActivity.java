/*
 * Fetches and lists a patient's check reports, and lets the user open one in
 * CheckReportDetailActivity. onCreate reads the patient's details from the launching intent and
 * the token from a named prefs file, then shows an empty view with a spinner before the request
 * starts. getCheckReportData sends the request with a 15-second timeout. On success it appends
 * records to strings, the list that the adapter also reads, and notifies the adapter. Server
 * errors, including failed results from onReturnString, go through errorHandler, which stops the
 * spinner and shows an error dialog.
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

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;
import com.valdavel.doctorQH.model.HttpRequestCallBackSimpleNoDialog;
import com.valdavel.doctorQH.model.HttpRequestResult;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class CheckReportActivity extends BaseAppCompatActivity {
    private ListView listView;
    private View empty_view;
    private TextView empty_text;
    private ProgressBar empty_progress;
    private CheckInfoAdapter leftAdapter;
    private String hospital_code, user_name, identyId, phone;
    /**
     * Shared by reference with leftAdapter; changes must be followed by notifyDataSetChanged for
     * the list to redraw.
     */
    private ArrayList<CheckInfo> strings;
    private SharedPreferences prefs;
    private String token;
    /**
     * Created on the activity's thread, so the dialog and view changes for any error sent from the
     * request callback run there.
     */
    private Handler errorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            empty_text.setVisibility(View.VISIBLE);
            empty_progress.setVisibility(View.GONE);
            // msg.obj must be a String, because error() passes its argument straight through and
            // the cast would fail otherwise.
            String text = (String) msg.obj;
            SweetAlertDialog warningDialog = new SweetAlertDialog(CheckReportActivity.this,
                    SweetAlertDialog.ERROR_TYPE).setContentText(text).setConfirmText("确认");
            warningDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    sDialog.cancel();
                }
            }).show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_report);
        Intent intent = getIntent();
        hospital_code = intent.getStringExtra("hospital_code");
        user_name = intent.getStringExtra("user_name");
        identyId = intent.getStringExtra("identyId");
        phone = intent.getStringExtra("user_phone");
        // The token is read from the prefs file with this name; the other patient values come from
        // the intent, not from prefs.
        prefs = getSharedPreferences("com.valdavel.doctorQH", Context.MODE_PRIVATE);
        token = prefs.getString("token", null);
        initActionBar();
        empty_view = LayoutInflater.from(this).inflate(R.layout.list_empty_view, null);
        empty_text = (TextView) empty_view.findViewById(R.id.empty_text);
        empty_progress = (ProgressBar) empty_view.findViewById(R.id.empty_progress);
        listView = (ListView) findViewById(R.id.choose_list_left);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setItemsCanFocus(true);
        ((ViewGroup) listView.getParent()).addView(empty_view);
        listView.setEmptyView(empty_view);
        // The spinner shows while the list is empty and the request is pending; the empty text
        // replaces it only when loading ends with no rows.
        empty_progress.setVisibility(View.VISIBLE);
        empty_text.setVisibility(View.GONE);
        strings = new ArrayList<>();
        leftAdapter = new CheckInfoAdapter(this, strings);
        listView.setAdapter(leftAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemAtPosition returns the adapter's CheckInfo for that row, so the cast
                // matches the adapter's element type.
                CheckInfo item = (CheckInfo) parent.getItemAtPosition(position);
                Intent intent = new Intent(CheckReportActivity.this, CheckReportDetailActivity.class);
                intent.putExtra("hospital_code", hospital_code);
                intent.putExtra("identyId", identyId);
                //传递检查单号查询
                intent.putExtra("user_name", item.exam_no);
                intent.putExtra("picture_id", item.picture_id);
                // pictures is passed on as the raw string from the response; this activity does
                // not parse it.
                intent.putExtra("pictures", item.pictures);
                startActivity(intent);
                overridePendingTransition(0, 0);
            }
        });
        getCheckReportData();
    }

    private void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        //不显示logo
        actionBar.setDisplayShowHomeEnabled(false);
        //显示自定义文本
        actionBar.setDisplayShowCustomEnabled(true);
        //隐藏显示标题
        actionBar.setDisplayShowTitleEnabled(false);
        //添加自定义布局
        View customView = getLayoutInflater().inflate(R.layout.layout_title_back_bar, null);
        actionBar.setCustomView(customView,
                new ActionBar.LayoutParams(
                        ActionBar.LayoutParams.MATCH_PARENT,
                        ActionBar.LayoutParams.MATCH_PARENT));
        Toolbar toolbar = (Toolbar) customView.getParent();
        toolbar.setContentInsetsAbsolute(0, 0);
        TextView title_text = (TextView) customView.findViewById(R.id.title_text);
        title_text.setText(user_name);
    }

    /**
     * 返回按钮
     *
     * @param view
     */
    public void onCancelEvent(View view) {
        this.finish();
        this.overridePendingTransition(0, 0);
    }

    private void getCheckReportData() {
        JsonObject param = DoctorUtil.getHttpDefaultJsonParam(this);
        param.addProperty("hos_code", hospital_code);
        param.addProperty("identy_id", identyId);
        param.addProperty("user_name", user_name);
        param.addProperty("user_tele", phone);
        param.addProperty("token", token);
        // The value 15000 is a timeout in milliseconds, and the no-dialog callback leaves the
        // list's own spinner as the only loading indicator.
        httpRequest("http://app.demo.example:8088/rmc/mobile/web", param, "S_05010", 15000, new HttpRequestCallBackSimpleNoDialog(this) {
            @Override
            public void error(Object errorMessage) {
                Message message = new Message();
                message.what = 1;
                message.obj = errorMessage;
                errorHandler.sendMessage(message);
            }

            @Override
            public void onReturnString(String returnString) {
                Gson gson = new Gson();
                HttpRequestResult<CheckInfo> result = gson.fromJson(returnString,
                        new TypeToken<HttpRequestResult<CheckInfo>>() {
                        }.getType());
                if (result != null) {
                    if (result.result == 1) {
                        // A success with no rows shows the empty text; with rows, the list is no
                        // longer empty and setEmptyView hides the empty view automatically.
                        if (result.data_list != null && result.data_list.size() > 0) {
                            strings.addAll(result.data_list);
                            leftAdapter.notifyDataSetChanged();
                        }else{
                            empty_text.setVisibility(View.VISIBLE);
                            empty_progress.setVisibility(View.GONE);
                        }
                    }else {
                        // A failed result is routed through the overridden error, so it gets the
                        // same dialog and spinner handling as a network failure.
                        error(TextUtils.isEmpty(result.message) ? "失败" : result.message);
                    }
                } else {
                    // A null parse, such as from an empty response body, shows the empty text with
                    // no dialog.
                    empty_text.setVisibility(View.VISIBLE);
                    empty_progress.setVisibility(View.GONE);
                }

            }

        });
    }

    /**
     * Adapter over the activity's shared report list; it builds no copy, so it always reflects the
     * current contents of strings.
     */
    class CheckInfoAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private Context context;
        private ArrayList<CheckInfo> checkInfos;

        public CheckInfoAdapter(Context context, ArrayList<CheckInfo> checkInfos) {
            this.context = context;
            this.checkInfos = checkInfos;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return checkInfos.size();
        }

        @Override
        public CheckInfo getItem(int position) {
            return checkInfos.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions, so an id does not identify a report across reloads.
            return position;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // For a recycled row, the holder stored in the view's tag replaces the new one, so the
            // three TextViews are looked up only once per inflated row.
            viewHolder holder = new viewHolder();
            CheckInfo item = getItem(position);
            if (convertView == null) {
                // Inflating with the parent but attachToRoot false keeps the row's layout params
                // and leaves attaching to the ListView.
                convertView = inflater.inflate(R.layout.check_report_item, parent, false);
                holder.exam_type = (TextView) convertView.findViewById(R.id.check_report_exam_type);
                holder.exam_item = (TextView) convertView.findViewById(R.id.check_report_exam_item);
                holder.exam_date = (TextView) convertView.findViewById(R.id.check_report_exam_date);
                convertView.setTag(holder);
            } else {
                holder = (viewHolder) convertView.getTag();
            }
            holder.exam_type.setText(item.exam_type);
            holder.exam_item.setText(item.exam_item);
            holder.exam_date.setText(item.exam_date);
            return convertView;
        }

        public class viewHolder {
            public TextView exam_type;
            public TextView exam_item;
            public TextView exam_date;
        }
    }

    /**
     * Gson fills these fields by matching JSON keys to the field names, so renaming a field stops
     * it from being populated.
     */
    public class CheckInfo implements HttpRequestResult.DataCheck {

        public String treat_no;
        public String exam_no;
        public String exam_type;
        public String exam_date;
        public String user_name;
        public String exam_item;
        public String diagno_date;
        public String picture_id;
        public String pictures;

        @Override
        public boolean checkValidity() {
            return false;
        }
    }

}
