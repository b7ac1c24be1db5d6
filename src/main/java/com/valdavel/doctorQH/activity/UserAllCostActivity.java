/*
 * Lists every visit record for one patient at one hospital and opens a detail screen for the
 * record the user taps. onCreate reads the token from shared preferences and the hospital, patient
 * id and names from the launching intent. It then wires an empty view that shows a spinner while
 * loading and calls getAllCost once. The reply is parsed with Gson into CostInfo items, which are
 * appended to the list the adapter shares. An empty list or a null parse result swaps the spinner
 * for the empty text, and server errors go through errorHandler, which does the same and then
 * shows an alert.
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
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class UserAllCostActivity extends BaseAppCompatActivity {

    private ListView listView;

    private TextView empty_text;
    private ProgressBar empty_progress;
    private View empty_view;

    private SharedPreferences prefs;
    private String token;
    private String hospital_code;
    private String identyId;
    private String hos_name;
    private String user_name;

    private CostInfoAdapter leftAdapter;
    private ArrayList<CostInfo> costInfos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_cost);

        prefs = getSharedPreferences("com.valdavel.doctorQH",
                Context.MODE_PRIVATE);
        // This is null when no token is stored, and it is sent to the server as it is.
        token = prefs.getString("token", null);

        Intent intent = getIntent();
        hospital_code = intent.getStringExtra("hospital_code");
        identyId = intent.getStringExtra("identyId");
        hos_name = intent.getStringExtra("hospital_name");
        user_name = intent.getStringExtra("user_name");
        initActionBar();

        // The empty view starts as a spinner only, and the request callbacks later switch it to
        // the text.
        empty_view = LayoutInflater.from(this).inflate(R.layout.list_empty_view,null);
        empty_text = (TextView)empty_view.findViewById(R.id.empty_text);
        empty_progress = (ProgressBar)empty_view.findViewById(R.id.empty_progress);

        listView = (ListView)findViewById(R.id.choose_list_left);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setItemsCanFocus(true);
        ((ViewGroup)listView.getParent()).addView(empty_view);

        listView.setEmptyView(empty_view);

        empty_progress.setVisibility(View.VISIBLE);
        empty_text.setVisibility(View.GONE);


        // The adapter keeps this same list object, so calling addAll and then notifyDataSetChanged
        // is enough to show new rows.
        costInfos = new ArrayList<CostInfo>();
        leftAdapter = new CostInfoAdapter(this,costInfos);

        listView.setAdapter(leftAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // The item comes from the adapter's getItem, so it is the CostInfo for that row;
                // treat_type and treat_no select the record on the detail screen, and the other
                // extras are passed on unchanged.
                CostInfo costInfo = (CostInfo) parent
                        .getItemAtPosition(position);
                Intent intent = new Intent(UserAllCostActivity.this,
                        UserAllCostDetailActivity.class);
                intent.putExtra("hospital_code", hospital_code);
                intent.putExtra("hospital_name", hos_name);
                intent.putExtra("user_name", user_name);
                intent.putExtra("identyId",identyId);
                intent.putExtra("treat_type",costInfo.treat_type);
                intent.putExtra("treat_no",costInfo.treat_no);
                startActivity(intent);//执行跳转
                overridePendingTransition(0, 0);
            }
        });
        getAllCost();
    }

    private void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        View v = getLayoutInflater().inflate(R.layout.layout_title_back_bar, null);
        // The view was inflated with no parent, so these LayoutParams are what make the custom bar
        // fill the action bar.
        actionBar.setCustomView(v,
                new ActionBar.LayoutParams(
                        ActionBar.LayoutParams.MATCH_PARENT,
                        ActionBar.LayoutParams.MATCH_PARENT));
        // The custom view's parent is the support Toolbar, and zeroing its content insets removes
        // the default start gap so the bar reaches the screen edge.
        Toolbar parent=(Toolbar)v.getParent();
        parent.setContentInsetsAbsolute(0, 0);
        TextView title = ((TextView)v.findViewById(R.id.title_text));
        title.setText(user_name + "就诊清单");
    }

    /**
     * 点击返回时触发的事件
     */
    public void onCancelEvent(View v) {
        finish();
        overridePendingTransition(0, 0);
    }

    private void getAllCost() {
        // Starts from the shared default request parameters and adds the hospital code, the
        // patient id and the token.
        JsonObject jsonParams = DoctorUtil.getHttpDefaultJsonParam(this);
        jsonParams.addProperty("hos_code", hospital_code);
        jsonParams.addProperty("identy_id", identyId);
        jsonParams.addProperty("token", token);
        httpRequest("http://app.clinic-service.example:8088/rmc/mobile/web", jsonParams, "S_06010",new HttpRequestCallBackSimpleNoDialog(this){
            @Override
            public void onReturnString(String result) {
                HttpRequestResult<CostInfo> response = gson.fromJson(result,
                        new TypeToken<HttpRequestResult<CostInfo>>() {
                        }.getType());
                if (response != null) {
                    // A result of 1 marks success; any other value is handled as an error, showing
                    // the server's message or a generic failure text when that message is empty.
                    if (response.result == 1) {
                        // A successful reply with no rows shows the empty text instead of leaving
                        // the spinner running.
                        if (response.data_list != null && response.data_list.size() > 0) {
                            costInfos.addAll(response.data_list);
                            leftAdapter.notifyDataSetChanged();
                        }else{
                            empty_text.setVisibility(View.VISIBLE);
                            empty_progress.setVisibility(View.GONE);
                        }
                    } else {
                        String errormsg = TextUtils.isEmpty(response.message) ? "失败"
                                : response.message;
                        error(errormsg);
                    }
                }else{
                    empty_text.setVisibility(View.VISIBLE);
                    empty_progress.setVisibility(View.GONE);
                }
            }
            // Errors are posted to errorHandler rather than handled here, so the UI changes and
            // the dialog run on the thread that owns that handler; msg.obj is cast to String
            // there, so data must be a String.
            @Override
            public void error(Object data) {
                Message msg = new Message();
                msg.what = 1;
                msg.obj = data;
                errorHandler.sendMessage(msg);
            }
        });
    }

    /**
     * This handler is created while the activity object is constructed, so it is bound to that
     * thread's looper, the main thread.
     */
    private Handler errorHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            empty_text.setVisibility(View.VISIBLE);
            empty_progress.setVisibility(View.GONE);
            String error_text = (String) msg.obj;
            new SweetAlertDialog(UserAllCostActivity.this,
                    SweetAlertDialog.ERROR_TYPE)
                    .setContentText(error_text).setConfirmText("确认")
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            // Closing the dialog leaves the activity open and showing the empty
                            // text.
                            sDialog.cancel();
                        }
                    }).show();
        }
    };

    class CostInfoAdapter extends BaseAdapter {
        private Context c;
        private LayoutInflater inflater;
        private ArrayList<CostInfo> costInfos;
        private viewHolder holder;

        public CostInfoAdapter(Context c, ArrayList<CostInfo> list) {
            this.c = c;
            this.costInfos = list;
            inflater = LayoutInflater.from(c);
        }

        @Override
        public int getCount() {
            return costInfos.size();
        }

        @Override
        public CostInfo getItem(int position) {
            return costInfos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // holder is a field refreshed on every call: a new holder is filled on first inflation
            // and stored as the row's tag, and otherwise it is replaced by the tag of the recycled
            // row.
            holder = new viewHolder();
            CostInfo costInfo = getItem(position);
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.all_cost_item, parent,
                        false);
                holder.treat_no = (TextView) convertView
                        .findViewById(R.id.all_cost_item_treat_no);
                holder.doctor_name = (TextView) convertView
                        .findViewById(R.id.all_cost_item_doctor_name);
                holder.dept_name = (TextView) convertView
                        .findViewById(R.id.all_cost_item_dept_name);
                holder.treat_date = (TextView) convertView
                        .findViewById(R.id.all_cost_item_treat_date);
                holder.disease = (TextView) convertView
                        .findViewById(R.id.all_cost_item_disease);
                convertView.setTag(holder);
            } else {
                holder = (viewHolder) convertView.getTag();
            }
            // A treat_type of "1" gets the yellow tag and the first label, and any other value,
            // null included, gets the red tag and the second label, because TextUtils.equals
            // accepts null.
            if (TextUtils.equals(costInfo.treat_type, "1")) {
                holder.treat_no
                        .setBackgroundResource(R.drawable.channel_tag_yellow);
                holder.treat_no.setText("门诊");
            } else {
                holder.treat_no
                        .setBackgroundResource(R.drawable.channel_tag_red);
                holder.treat_no.setText("住院");
            }
            holder.doctor_name.setText(costInfo.doctor_name);
            holder.dept_name.setText(costInfo.dept_name);
            holder.treat_date.setText(costInfo.treat_date);
            // A null or empty disease shows a placeholder text instead of a blank cell.
            if (TextUtils.isEmpty(costInfo.disease)) {
                holder.disease.setText("暂无");
            } else {
                holder.disease.setText(costInfo.disease);
            }
            return convertView;
        }

        public class viewHolder {
            public TextView treat_no;
            public TextView doctor_name;
            public TextView dept_name;
            public TextView treat_date;
            public TextView disease;
        }
    }

    /**
     * Gson fills these public fields by matching the JSON keys of each entry in the reply's data
     * list.
     */
    public class CostInfo implements HttpRequestResult.DataCheck {

        public String identy_id;
        public String treat_no;
        public String treat_date;
        public String disease;
        public String treat_type;
        public String doctor_name;
        public String dept_name;

        @Override
        public boolean checkValidity() {
            return false;
        }
    }
}
