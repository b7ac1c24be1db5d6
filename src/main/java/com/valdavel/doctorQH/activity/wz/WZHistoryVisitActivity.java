/*
 * Shows the signed-in user's past consultations, fetched from the server with request code
 * M_35007, and lets them open a chat or rate a doctor from each row. onCreate reads the token and
 * user id from preferences, attaches an adapter that starts empty along with an empty view, and
 * then runs getWdtwListData. That same loader runs again from onNewIntent, and again when the
 * rating screen reports a save. Every server reply replaces the adapter's whole list, and a
 * failure clears it. Tapping a row builds a ChatRecord and opens WZChatActivity; the rating button
 * opens WZKstwPjActivity for a result under request code PJ.
 */
package com.valdavel.doctorQH.activity.wz;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;
import com.valdavel.doctorQH.model.HttpRequestCallBackSimple;
import com.valdavel.doctorQH.model.wz.ChatRecord;
import com.valdavel.doctorQH.util.ApplicationConst;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.valdavel.doctorQH.util.HttpRequestUtil;
import com.valdavel.doctorQH.util.LogUtil;
import com.valdavel.message.CdxtMessageHelper;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.List;

public class WZHistoryVisitActivity extends BaseAppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener{

    /**
     * Request code for the rating screen started in pj; onActivityResult checks it before
     * reloading.
     */
    private static final int PJ = 1;

    /**
     * Opened in onCreate and read again in onItemClick for "user_name", so it must be set before
     * any row can be tapped.
     */
    private SharedPreferences prefs;
    private String token;
    /**
     * Sent as "user_code" with every list request.
     */
    private String userId;
    private WdtwAdapter adapter;
    private ListView listView;
    private View empty_view;
    private TextView empty_text;
    private ProgressBar empty_progress;

	/**
	 * Optional filter taken from the launching intent; when it is null or empty, the request
	 * carries no "doc_id" property.
	 */
	private String doc_id;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(536870912);
        initActionBar();

        prefs = getSharedPreferences("com.valdavel.doctorQH", MODE_PRIVATE);
        token = prefs.getString("token", null);
        userId = prefs.getString("user_id", null);
		doc_id = getIntent().getStringExtra("doc_id");

        setContentView(R.layout.activity_wz_wdtw);
        listView = (ListView) findViewById(R.id.list_view);
        // Starting with an empty list keeps getCount at 0 until the first reply, so the empty view
        // shows in the meantime.
        adapter = new WdtwAdapter(this, new ArrayList<Question>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        //设置添加空视图
        empty_view = LayoutInflater.from(this).inflate(R.layout.list_empty_view, null);
        empty_text = (TextView) empty_view.findViewById(R.id.empty_text);
        empty_progress = (ProgressBar) empty_view.findViewById(R.id.empty_progress);

        // The empty view shows its text and hides its spinner from the start, so the user sees the
        // message, not a spinner, even while the first request is pending.
        empty_text.setVisibility(View.VISIBLE);
        empty_progress.setVisibility(View.GONE);

        ((ViewGroup) listView.getParent()).addView(empty_view);
        listView.setEmptyView(empty_view);

        loadDialog = DoctorUtil.getLoadDialog(this, null);

        getWdtwListData();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        doc_id = intent.getStringExtra("doc_id");
        getWdtwListData();
    }

    private void initActionBar(){
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        View customView = getLayoutInflater().inflate(R.layout.layout_title_back_text, null);
        actionBar.setCustomView(customView, new ActionBar.LayoutParams(-1,-1));
        // The custom view's parent is cast to Toolbar and its insets are zeroed so the title
        // layout spans the full bar; a different parent type would throw here.
        Toolbar parent =(Toolbar)customView.getParent();
        parent.setContentInsetsAbsolute(0,0);
        TextView titleTextView = (TextView) customView.findViewById(R.id.title_text);
        titleTextView.setText("历史就诊");
    }

    /**
     * Has the public void(View) signature that android:onClick requires; passing 0,0 to
     * overridePendingTransition turns off the closing animation.
     */
    public void onCancelEvent(View v){
        finish();
        overridePendingTransition(0,0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The list reloads only when all three hold: RESULT_OK, request code PJ and "save_result"
        // equal to 0. A missing extra defaults to -1, so no reload happens.
        if(resultCode == RESULT_OK){
            if(requestCode== PJ){
                int isPJ = data.getIntExtra("save_result", -1);
                if(isPJ == 0) {
                    getWdtwListData();
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Question question= (Question) parent.getAdapter().getItem(position);
        // The message service check comes before the row checks, so any tap, even on an unpaid
        // row, shows the toast while the service is not ready.
        if(!CdxtMessageHelper.isServerReady()){
            Toast.makeText(this, "消息服务准备中，请稍后再试！", Toast.LENGTH_LONG).show();
            return;
        }

        boolean isOver = false;
        if(question!=null){
            // Rows whose pay status is "待支付" are ignored without any message.
            if(question.pay_status != null && question.pay_status.equals("待支付")) {
                return;
            }
            // A "已结束" treatment status is passed on as isOver so the chat screen knows the
            // consultation has ended.
            if("已结束".equals(question.treatment_status)){
                isOver = true;
            }
            // The chat user id from DoctorUtil is the sender and the row's doctor is the receiver;
            // the order number and msg_tag carry over from the row.
            ChatRecord sessionExt = new ChatRecord();
            sessionExt.sender = DoctorUtil.getChatUserId(this);
            sessionExt.senderName = prefs.getString("user_name", null);
            sessionExt.receiver = question.doctor_id;
            sessionExt.receiverName = question.doctor_name;
            sessionExt.title = question.describe;
            sessionExt.orderId = question.order_no;
            sessionExt.messageTag = question.msg_tag;
            sessionExt.doctorPhoto = question.photo;
            Intent intent = new Intent(this, WZChatActivity.class);
            intent.putExtra("user_name", prefs.getString("user_name", null));
            intent.putExtra("question_id", question.q_id);
            intent.putExtra("chatRecord", sessionExt);
            intent.putExtra("isOver", isOver);
            // Setting the package keeps the intent inside this app.
            intent.setPackage(getPackageName());
            startActivity(intent);
            overridePendingTransition(0, 0);
        }
    }

    /**
     * Builds the default parameters, adds user_code and the optional doc_id, and posts them to
     * WZ_URL. The callback has three outcomes: result 1 with rows replaces the list, result 1 with
     * no rows clears it, and any other result goes through error.
     */
    private void getWdtwListData(){

        JsonObject params = DoctorUtil.getHttpDefaultJsonParam(this);
        params.addProperty("user_code", userId);
		if(!TextUtils.isEmpty(doc_id)){
			params.addProperty("doc_id", doc_id);
		}

        HttpRequestUtil.httpRequest(this, ApplicationConst.WZ_URL, params, "M_35007", new HttpRequestCallBackSimple(this){
            @Override
            public void error(Object reason) {
                super.error(reason);
                // Clearing on failure means a failed reload never leaves stale rows behind the
                // empty text.
                clearData();
                empty_text.setVisibility(View.VISIBLE);
                empty_progress.setVisibility(View.GONE);
            }

            @Override
            public void onReturnString(String returnString) {
                LogUtil.e("M_35007", "returnString:" + returnString);
                // Parses with the gson instance held by the activity into the private Result
                // envelope.
                final Result result = WZHistoryVisitActivity.this.gson.fromJson(returnString, new TypeToken<Result>(){}.getType());
                if(result.result==1){
                    if(result.data_list!=null && !result.data_list.isEmpty()) {
                        adapter.setData(result.data_list);
                        adapter.notifyDataSetChanged();
                    } else {
                        clearData();
                    }
                } else{
                    // Routing through error makes a server-reported failure clear the list and
                    // show the empty text in the same way as a transport failure.
                    error(result.message);
                }
            }
        });
    }

    /**
     * Passing null makes setData install a new empty list; getCount then returns 0 and the list
     * shows its empty view.
     */
    protected void clearData(){
        adapter.setData(null);
        adapter.notifyDataSetChanged();
    }

    /**
     * Holds the rows shown by the list and reuses row views through a ViewHolder stored as the
     * view's tag.
     */
    class WdtwAdapter extends BaseAdapter {
        private Context context;
        private List<Question> data;
        private LayoutInflater inflater;

        public WdtwAdapter(Context context, List<Question> data) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            setData(data);
        }

        /**
         * A non-null list is kept by reference, so the adapter shows the Result's data_list object
         * itself.
         */
        public void setData(List<Question> data) {
            this.data = data == null ? new ArrayList<Question>() : data;
        }

        /**
         * Caches the row's child views so findViewById runs only when a row is first inflated.
         */
        class ViewHolder{
            ImageView photo;
            TextView doctor;
            TextView doctor_zc;
            TextView over_min;
            TextView dept;
            TextView pay_status;
            TextView description;
            TextView send_time;
            TextView others;
            TextView btn_pj;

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
            // Item ids are positions, so they change whenever the list is replaced.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Question question = (Question) getItem(position);
            ViewHolder viewHolder;
            // A new row is inflated only when there is no recycled view; otherwise its holder
            // comes back from the tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.activity_wz_wdtw_list_item, null);

                viewHolder = new ViewHolder();
                viewHolder.photo = (ImageView) convertView.findViewById(R.id.photo);
                viewHolder.doctor = (TextView) convertView.findViewById(R.id.doctor);
                viewHolder.doctor_zc = (TextView) convertView.findViewById(R.id.doctor_zc);
                viewHolder.over_min = (TextView) convertView.findViewById(R.id.over_min);
                viewHolder.dept = (TextView) convertView.findViewById(R.id.dept);
                viewHolder.pay_status = (TextView) convertView.findViewById(R.id.pay_status);
                viewHolder.description = (TextView) convertView.findViewById(R.id.description);
                viewHolder.send_time = (TextView) convertView.findViewById(R.id.send_time);
                viewHolder.others = (TextView) convertView.findViewById(R.id.others);
                viewHolder.btn_pj = (TextView) convertView.findViewById(R.id.btn_pj);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            if (viewHolder != null && viewHolder.photo != null) {
                // Ion shows doctor_photo while the image loads and again if the load fails or
                // passes its 12-second timeout.
                Ion.with(WZHistoryVisitActivity.this)
                        .load(question.photo)
                        .setHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8")
                        .setTimeout(12000)
                        .withBitmap()
                        .placeholder(R.drawable.doctor_photo)
                        .error(R.drawable.doctor_photo)
                        .intoImageView(viewHolder.photo);
            }
            if (viewHolder != null && viewHolder.doctor != null) {
                viewHolder.doctor.setText(question.doctor_name == null ? "" : question.doctor_name);
            }
            if (viewHolder != null && viewHolder.doctor != null) {
                viewHolder.doctor.setText(question.doctor_name == null ? "" : question.doctor_name);
            }
            if (viewHolder != null && viewHolder.doctor_zc != null) {
                viewHolder.doctor_zc.setText(question.title == null ? "" : question.title);
            }
            if (viewHolder != null && viewHolder.over_min != null) {
                // The remaining minutes arrive as a string. A null value, an unparsable value (the
                // exception is swallowed) or 0 all show "已结束".
                Long over_min = null;
                try{
                    over_min = Long.parseLong(question.over_min);
                }catch (Exception e){

                }
                if(over_min==null || over_min==0L){
                    viewHolder.over_min.setText("已结束");
                } else {
                    // Splits the minutes into hours and minutes. For example, 135 gives 2 and 15,
                    // shown as "2小时15分钟后结束"; 120 gives "2小时后结束"; 45 gives "45分钟后结束".
                    StringBuilder sb = new StringBuilder();
                    long hour = over_min / 60L;
                    long min = over_min % 60L;
                    if(hour>0){
                        sb.append(hour).append("小时");
                    }
                    if(min != 0){
                        sb.append(min).append("分钟");
                    } else {
                        // Reached only when both parts are zero; writing "0分钟" keeps the text from
                        // being just the suffix.
                        if(sb.length()==0) {
                            sb.append(min).append("分钟");
                        }
                    }
                    sb.append("后结束");
                    viewHolder.over_min.setText(sb.toString());
                }
            }
            if (viewHolder != null && viewHolder.dept != null) {
                viewHolder.dept.setText(question.department_name == null ? "" : question.department_name);
            }
            if (viewHolder != null && viewHolder.pay_status != null) {
                viewHolder.pay_status.setText(question.pay_status == null ? "" : question.pay_status);
            }
            if (viewHolder != null && viewHolder.description != null) {
                viewHolder.description.setText(question.describe == null ? "" : question.describe);
            }
            if (viewHolder != null && viewHolder.send_time != null) {
                viewHolder.send_time.setText(question.create_date == null ? "" : question.create_date);
            }
            if (viewHolder != null && viewHolder.others != null) {
                viewHolder.others.setText(question.inquiry_name == null ? "" : question.inquiry_name);
            }
            if (viewHolder != null && viewHolder.btn_pj != null) {
                // The rating button appears only for rows with a non-empty doctor_id. An
                // "is_discuss" of "1" shows a grey, disabled "已评价"; anything else shows an orange
                // "去评价" that calls pj for this row.
                if (question.doctor_id != null && !question.doctor_id.equals("")) {
                    viewHolder.btn_pj.setVisibility(View.VISIBLE);
                    if(question.is_discuss!=null && question.is_discuss.equals("1")){
                        viewHolder.btn_pj.setText("已评价");
                        viewHolder.btn_pj.setTextColor(getResources().getColor(R.color.commonGray));

                        // Recycled rows may still carry a listener bound to an earlier question,
                        // so it is removed here and in the invisible branch.
                        viewHolder.btn_pj.setOnClickListener(null);
                        viewHolder.btn_pj.setEnabled(false);
                    } else {
                        viewHolder.btn_pj.setText("去评价");
                        viewHolder.btn_pj.setTextColor(getResources().getColor(R.color.orange_dark));

                        viewHolder.btn_pj.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                pj(question);
                            }
                        });
                        viewHolder.btn_pj.setEnabled(true);
                    }
                } else {
                    // INVISIBLE rather than GONE keeps the button's space, so rows keep the same
                    // layout whether or not they have a doctor.
                    viewHolder.btn_pj.setVisibility(View.INVISIBLE);
                    viewHolder.btn_pj.setOnClickListener(null);
                }
            }
            return convertView;
        }
    }


    /**
     * Returns without doing anything unless both q_id and doctor_id are present. It then starts
     * the rating screen for a result, and onActivityResult reloads the list once the rating is
     * saved.
     */
    protected void pj(Question question){
        if(question == null){
            return;
        }
        String q_id = question.q_id;
        String doctor_id = question.doctor_id;
        if(q_id==null || doctor_id==null){
            return;
        }

        Intent intent = new Intent(this, WZKstwPjActivity.class);
        intent.putExtra("question_id", question.q_id);
        intent.putExtra("doctor_id", question.doctor_id);
        intent.setPackage(getPackageName());
        startActivityForResult(intent, PJ);
        overridePendingTransition(0,0);
    }

    /**
     * Row model filled by Gson from the JSON keys of each data_list entry. Every field is a string
     * except msg_tag; over_min holds the remaining minutes as text.
     */
    class Question{
        String q_id;
        String amt;
        String order_no;
        String pay_code;
        String ty_code;
        String pay_status;
        String doctor_id;
        String describe;
        String create_date;
        String photo;
        String hos_name;
        String doctor_name;
        String department_name;
        String title;
        String inquiry_name;
        String is_discuss;
        String over_min;
        String treatment_status;
        String end_date;
        int msg_tag;
    }

    /**
     * Reply envelope. A result of 1 means success, message carries the error text otherwise, and
     * data_list holds the rows.
     */
    private class Result{
        int    result;                      //  结果
        String message;
        ArrayList<Question> data_list;
    }
}
