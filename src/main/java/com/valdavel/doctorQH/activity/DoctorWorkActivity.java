/*
 * Lists a doctor's bookable slots for one treatment date in a grid, grouped under sticky headers
 * by session name, and sends a tapped slot into the booking flow. onCreate reads the hospital,
 * doctor, department, date and token from shared preferences, and the room, names and chosen
 * patient from the intent. It then triggers onRefresh, which clears the shared lists and posts
 * service S_01040. The reply fills beans, treat_bc_list and treat_bc_count_map, and the adapter
 * reads all three to build rows and headers. Tapping a slot saves it to preferences, queries the
 * registration notice (S_06039), and opens either the notice screen or the confirmation screen.
 */
package com.valdavel.doctorQH.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;
import com.valdavel.doctorQH.model.CallBack;
import com.valdavel.doctorQH.model.Callback2;
import com.valdavel.doctorQH.model.HttpRequestCallBack;
import com.valdavel.doctorQH.model.HttpRequestCallBackFree;
import com.valdavel.doctorQH.model.HttpRequestCallBackShowDialog;
import com.valdavel.doctorQH.model.HttpRequestResult;
import com.valdavel.doctorQH.model.HttpRequestResultString;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.valdavel.doctorQH.util.LogUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DoctorWorkActivity extends BaseAppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Request code for the notice screen; onActivityResult continues to confirmation only for this
     * code together with RESULT_OK.
     */
    private static final int USER_KNOWLEDGE = 1;
    private GridView grid;
    private WorkInfoAdapter adapter;
    private View empty_view;
    private TextView empty_text;
    private SwipeRefreshLayout refreshLayout;
    private String token, hos_code, treat_date, doctor_code, dept_code, room_id, dept_name, doctor_name;
    private SharedPreferences prefs;
    /**
     * Shared with the adapter by reference, so filling or clearing it here changes what the grid
     * shows after notifyDataSetChanged.
     */
    private ArrayList<WorkInfoBean> beans;
    /**
     * Distinct session names in order of first appearance; each name's index is its header id, so
     * this order fixes the header order.
     */
    private List<String> treat_bc_list = new ArrayList<>();//上下午症
    /**
     * Number of slots per session name, shown in that session's header as the total.
     */
    private Map<String, Integer> treat_bc_count_map = new HashMap<>();
    private int type_1_count, type_2_count;
    /**
     * Patient identity and name chosen before this screen, forwarded unchanged to the confirmation
     * screen.
     */
    private String checkedIdentyId,checkedUserName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_doctor_work);
        prefs = getSharedPreferences("com.valdavel.doctorQH", MODE_PRIVATE);
        // identy_id is the public field declared further down; it is sent with the social security
        // and notice requests.
        identy_id = prefs.getString("identyId", null);
        token = prefs.getString("token", null);
        hos_code = prefs.getString("hospital_code", null);
        doctor_code = prefs.getString("doctor_code", null);
        treat_date = prefs.getString("treat_date", null);
        dept_code = prefs.getString("department_code", null);

        // room_id is optional: the slot query leaves it out when it is empty.
        room_id = getIntent().getStringExtra("room_id");
        dept_name = getIntent().getStringExtra("department_name");
        doctor_name = getIntent().getStringExtra("doctor_name");
        checkedIdentyId = getIntent().getStringExtra("checked_identy_id");
        checkedUserName = getIntent().getStringExtra("checked_user_name");

        initTitleBar(doctor_name);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(
                android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);

        grid = (GridView) findViewById(R.id.grid);
        empty_view = findViewById(android.R.id.empty);
        empty_text = (TextView) empty_view.findViewById(R.id.empty_text);
        // GridView shows empty_view whenever the adapter has no items; the message inside it is
        // toggled separately by the request code.
        grid.setEmptyView(empty_view);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // position indexes beans directly, the same list the adapter displays.
                final WorkInfoBean bean = beans.get(position);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putInt("treat_num", bean.num);
                edit.putString("treat_time", bean.treat_time);
                edit.putString("treat_time_show",bean.treat_time_show);
                edit.putString("treat_bc",bean.treat_bc);
                edit.putString("treat_bc_name",bean.treat_bc_name);
                edit.putFloat("treat_free", bean.fee);
                edit.putString("position", bean.position);
                // commit writes the slot details synchronously, so they are stored before the
                // notice query and navigation start.
                edit.commit();

                onDoctorWorkSelected(bean);
            }
        });


        beans = new ArrayList<WorkInfoBean>();
        adapter = new WorkInfoAdapter(DoctorWorkActivity.this, beans);
        grid.setAdapter(adapter);
        // Deferred through the grid's message queue by 100 ms, so the first load and its spinner
        // start after onCreate has returned.
        grid.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
                onRefresh();
            }
        }, 100);
    }


    @Override
    public void onRefresh() {
        type_1_count = type_2_count = 0;
        getTreatData();
    }

    private void getTreatData() {

        // Clears the session list and counts together with beans, so headers and totals are
        // rebuilt only from the new reply; notifying now empties the grid while the request runs.
        treat_bc_list.clear();
        treat_bc_count_map.clear();
        beans.clear();
        adapter.notifyDataSetChanged();
        // Hidden until the reply decides whether there is anything to show.
        empty_text.setVisibility(View.GONE);

        JsonObject j = DoctorUtil.getHttpDefaultJsonParam(this);
        j.addProperty("doctor_code", doctor_code);
        j.addProperty("hos_code", hos_code);
        j.addProperty("dept_code", dept_code);
        if (!TextUtils.isEmpty(room_id)) {
            j.addProperty("room_id", room_id);
        }
        j.addProperty("c_page", 1);
        j.addProperty("treat_date", treat_date);
        j.addProperty("pay_channel", "000000");
        j.addProperty("token", token);

        // 日志中不输出 token
        JsonObject logged = new JsonParser().parse(j.toString()).getAsJsonObject();
        logged.remove("token");
        LogUtil.e("S_01040", "object:" + logged);
        // onReturnString receives the raw body, afterRequest stops the spinner, and error forwards
        // to errorHandler.
        httpRequest("http://api.service.example:8088/rmc/mobile/web", j, "S_01040", new HttpRequestCallBack() {

            public void onReturnString(String returnString) {
                LogUtil.e("S_01040", "returnString:" + returnString);

                Gson gson = new Gson();
                HttpRequestResult<WorkInfoBean> result = gson.fromJson(returnString, new TypeToken<HttpRequestResult<WorkInfoBean>>() {
                }.getType());
                if (result != null) {
                    if (result.result == 1) {
                        if (result.data_list != null && result.data_list.size() > 0) {
                            beans.addAll(result.data_list);
                            {
                                // Walks all slots once: the first time a session name appears it
                                // is appended to treat_bc_list, and each occurrence increments its
                                // count. For names A, A, B the list becomes [A, B] and the map
                                // {A:2, B:1}. Slots with an empty name are skipped, so they get no
                                // list entry and no count.
                                for (int i = 0; i <= beans.size() - 1; i++) {
                                    String treat_bc_name = beans.get(i).treat_bc_name;
                                    if (!TextUtils.isEmpty(treat_bc_name)) {
                                        if (!treat_bc_list.contains(treat_bc_name)) {
                                            treat_bc_list.add(treat_bc_name);
                                        }

                                        Integer integer = treat_bc_count_map.get(treat_bc_name);
                                        if (integer == null) {
                                            integer = 0;
                                        }
                                        integer = integer+1;
                                        treat_bc_count_map.put(treat_bc_name, integer);
                                    }

                                }
                            }
                            adapter.notifyDataSetChanged();
                        } else {
                            // A successful reply with no slots shows the empty message.
                            empty_text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // A result other than 1 goes through error, using the server message or a
                        // fixed text when the message is empty.
                        error(TextUtils.isEmpty(result.message) ? "失败" : result.message);
                    }
                } else {
                    // A body that Gson reads as null, such as an empty one, also shows the empty
                    // message.
                    empty_text.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public boolean afterRequest() {
                // Stops the spinner, whether the load was started by onCreate or by a user pull.
                refreshLayout.setRefreshing(false);
                return false;
            }

            @Override
            public void beforeRequest() {

            }

            @Override
            public void error(Object o) {
                // Wraps the error object for errorHandler; handleMessage casts obj to String, so
                // callers pass text.
                Message message = new Message();
                message.what = 1;
                message.obj = o;
                errorHandler.sendMessage(message);
            }
        });
    }

    /**
     * Created with the activity and bound to the looper of the thread that constructs it; it shows
     * the empty message and an error dialog with the text from msg.obj.
     */
    private Handler errorHandler = new Handler() {

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            empty_text.setVisibility(View.VISIBLE);
            String errorMessage = (String) msg.obj;
            new SweetAlertDialog(DoctorWorkActivity.this, SweetAlertDialog.ERROR_TYPE)
                    .setContentText(errorMessage)
                    .setConfirmText("确认")
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.cancel();

                        }
                    }).show();
        }
    };

    /**
     * Works on the same beans list the activity fills. Header ids and header text come from the
     * activity's treat_bc_list and treat_bc_count_map, so those must be rebuilt before
     * notifyDataSetChanged.
     */
    class WorkInfoAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter {
        private Context c;
        private ArrayList<WorkInfoBean> beans;
        private LayoutInflater inflater;
        private static final int TYPE_1 = 1;
        private static final int TYPE_2 = 2;


        public WorkInfoAdapter(Context c, ArrayList<WorkInfoBean> beans) {
            this.c = c;
            this.beans = beans;
            inflater = LayoutInflater.from(c);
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
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = null;
            viewHolder holder = null;
            final WorkInfoBean bean = beans.get(position);
            // New rows are inflated and their three text views cached in a holder; recycled rows
            // take the holder from their tag.
            if (convertView == null) {
                holder = new viewHolder();
                v = inflater.inflate(R.layout.doctor_work_item,
                        parent, false);

                holder.bc = (TextView) v.findViewById(R.id.bcText);
                holder.time = (TextView) v
                        .findViewById(R.id.timeText);
                holder.order = (TextView) v.findViewById(R.id.orderText);

                v.setTag(holder);
            } else {
                v = convertView;
                holder = (viewHolder) v.getTag();
            }
            holder.bc.setText(bean.treat_bc_name);
            // treat_time_show is preferred, and the raw treat_time is used when it is empty.
            holder.time.setText(TextUtils.isEmpty(bean.treat_time_show)?bean.treat_time:bean.treat_time_show);
            holder.order.setText(bean.num + " 号");
            return v;
        }

        @Override
        public long getHeaderId(int position) {
            final WorkInfoBean bean = beans.get(position);
            String treat_bc_name = bean.treat_bc_name;
            // The header id is the session's index in treat_bc_list, so all slots of one session
            // share a header. With the list [A, B], an A slot gets 0 and a B slot gets 1; a slot
            // with an empty name gets -1 from indexOf.
            return treat_bc_list.indexOf(treat_bc_name);
        }

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            // A holder is attached only when a header view is created; recycled headers already
            // carry one.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.user_all_order_detail_item3, parent, false);
                HeaderViewHolder holder = new HeaderViewHolder();
                holder.textView = (TextView) convertView.findViewById(R.id.user_order_detail_item_button);
                convertView.setTag(holder);
            }
            final WorkInfoBean bean = beans.get(position);
            String treat_bc_name = bean.treat_bc_name;
            Integer integer = treat_bc_count_map.get(treat_bc_name);


            int index = treat_bc_list.indexOf(treat_bc_name);
            String text;
            // Only the first session's header also carries the doctor and department names, so
            // they appear once at the top of the grid.
            if(index == 0){
                text = doctor_name + " " + dept_name + "\n" + treat_bc_name;
            }else{
                text = treat_bc_name;
            }

            HeaderViewHolder holder = (HeaderViewHolder) convertView.getTag();
            holder.textView.setSingleLine(false);
            // The count falls back to 0 for names missing from the map, such as empty ones.
            holder.textView.setText(text + " 总号源：" + (integer!=null?integer:0));

            return convertView;
        }

        protected class HeaderViewHolder {

            public TextView textView;
        }

        public class viewHolder {
            public TextView bc;
            public TextView time;
            public TextView order;
        }

    }

    private class Result {
        ArrayList<WorkInfoBean> data_list;
        String message;
        int result;
    }

    /**
     * Gson target for one entry of data_list; the field names must match the reply's keys.
     */
    public class WorkInfoBean implements HttpRequestResult.DataCheck {
        public String treat_bc, treat_date, treat_time,treat_time_show, position,treat_bc_name;
        public int num;
        public float fee;

        @Override
        public boolean checkValidity() {
            return false;
        }
    }

    /**查询社保信息，回调社保支付信息
     * @param callBack
     */
    public void requestSocialSecurityInfo(final CallBack callBack){
        // Queries S_02015 for this patient, doctor and hospital. callBack receives ss_pay on
        // result 1 and null in every other outcome.
        JsonObject json = DoctorUtil.getHttpDefaultJsonParam(this);
        json.addProperty("hos_code", hos_code);
        json.addProperty("identy_id", identy_id);
        json.addProperty("order_type", "10");
        json.addProperty("doctor_code", doctor_code);
        json.addProperty("pay_channel", "000000");
        json.addProperty("token", token);

        // Retitles the shared loading dialog before the request starts.
        loadDialog.setTitleText("查询社保信息...");

        httpRequest("http://api.service.example:8088/rmc/mobile/web", json, "S_02015",
                new HttpRequestCallBackShowDialog(this) {


                    @Override
                    public void onReturnString(String returnString) {
                        try {
                            Gson gson = new Gson();
                            HttpRequestResult<SocialSecurityInfo> result = gson.fromJson(returnString, new TypeToken<HttpRequestResult<SocialSecurityInfo>>() {
                            }.getType());
                            // A null result or missing data throws here, and the catch below
                            // handles it.
                            if (result.result == 1) {
                                String ss_pay = result.data.ss_pay;
                                if(callBack != null){
                                    callBack.callback(ss_pay);
                                }
                            } else {
                                if(callBack!=null){
                                    callBack.callback(null);
                                }
                            }
                        } catch (Exception e) {
                            // The catch goes through the error override below, so callBack still
                            // receives null, and that override does not display the message text.
                            error("后台数据异常！");
                        }
                    }

                    @Override
                    public void error(Object o) {
                        if(callBack!=null){
                            callBack.callback(null);
                        }
                    }
                });
    }

    /**
     * Gson target for the S_02015 data object; only ss_pay is read here.
     */
    public class SocialSecurityInfo implements HttpRequestResult.DataCheck {
        public String ss_pay, free_amt, remark;

        @Override public boolean checkValidity() {
            return false;
        }
    }

    public String identy_id;

    /**查询挂号须知
     * @param callback
     */
    private void getKnowledgeData(final Callback2<HttpRequestResultString> callback) {
        // Starts from an empty object rather than the default parameters that the other requests
        // use.
        JsonObject j = new JsonObject();
        j.addProperty("identy_id", identy_id);
        j.addProperty("hos_code", hos_code);
        j.addProperty("bs_type", "10");
        j.addProperty("pay_channel", "000000");
        j.addProperty("token", token);
        // 日志中不输出 token
        JsonObject logged = new JsonParser().parse(j.toString()).getAsJsonObject();
        logged.remove("token");
        logged.remove("identy_id");
        Log.e("TTT", "http://api.service.example:8088/rmc/mobile/web" + "?" + logged.toString());
        httpRequest("http://api.service.example:8088/rmc/mobile/web", j, "S_06039", new HttpRequestCallBackFree() {
            @Override public void onReturnString(String returnString) {
                // Parses with the base activity's gson instance; the result, possibly null, is
                // handed on unchanged for the caller to judge.
                HttpRequestResultString result = DoctorWorkActivity.this.gson.fromJson(returnString, new TypeToken<HttpRequestResultString>() {
                }.getType());
                if (callback != null) {
                    callback.callback(result);
                }
            }

            @Override public void error(Object o) {
                if (callback != null) {
                    callback.callback(null);
                }
            }
        });
    }

    /**
     * Routes on the notice reply. Result 1 with a non-empty message opens the notice screen first;
     * any other reply, a null one or an error goes straight to confirmation.
     */
    private void onDoctorWorkSelected(final WorkInfoBean bean) {
        getKnowledgeData(new Callback2<HttpRequestResultString>() {
            @Override public void callback(HttpRequestResultString result) {
                if (result != null && result.result == 1 && !TextUtils.isEmpty(result.message)) {
                    gotoKnowledge();
                } else {
                    gotoSubmit();
                }
            }

            @Override public void error(Object o) {
                gotoSubmit();
            }
        });
    }

    private void gotoKnowledge() {
        Intent i = new Intent(this, UserKnowledgeActivity.class);
        // Started for a result so that onActivityResult can check how the notice screen was left.
        startActivityForResult(i, USER_KNOWLEDGE);
        this.overridePendingTransition(0, 0);
    }

    private void gotoSubmit() {
        Intent i = new Intent(this, SubscribeDoctorConfirmActivity.class);
        // Forwards the patient chosen before this screen.
        i.putExtra("checked_identy_id",checkedIdentyId);
        i.putExtra("checked_user_name",checkedUserName);
        startActivity(i);
        this.overridePendingTransition(0, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an accepted notice (RESULT_OK for USER_KNOWLEDGE) continues to confirmation;
        // backing out of it leaves the user on the slot grid.
        if (resultCode == RESULT_OK) {
            if (requestCode == USER_KNOWLEDGE) {
                gotoSubmit();
            }
        }
    }
}
