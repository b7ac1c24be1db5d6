/*
 * Shows a doctor's profile, passed in as the "doctor" Parcelable extra, on two tabs: a service tab
 * and a review tab. The service tab fills the header from the doctor fields and loads two schedule
 * lists through two separate httpRequest calls. The review tab fetches patient reviews with Ion
 * and a Gson parse. Tapping a schedule row or a chat layout opens the text or video consultation
 * screen, but only when the matching open_text/open_video flag is "1". State shared across calls
 * is the doctor object, the token from SharedPreferences, and the loadDialog and errorHandler used
 * by the review request.
 */
package com.valdavel.doctorQH.activity.wz;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;
import com.valdavel.doctorQH.adapter.ArrangeAdapter;
import com.valdavel.doctorQH.model.HttpRequestCallBackSimple;
import com.valdavel.doctorQH.model.HttpRequestResult;
import com.valdavel.doctorQH.model.RomateClinicDoctor2;
import com.valdavel.doctorQH.model.RomateClinicDoctorDuty;
import com.valdavel.doctorQH.refresh.BGARefreshLayout;
import com.valdavel.doctorQH.util.ApplicationConst;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.valdavel.doctorQH.util.LogUtil;
import com.valdavel.doctorQH.util.PayHelper;
import com.valdavel.doctorQH.view.SimpleTabHost;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as its own click listener for the two chat layouts and its own tab listener for the
 * SimpleTabHost.
 */
public class WZYsjjActivity extends BaseAppCompatActivity implements View.OnClickListener, SimpleTabHost.OnTabSelectedListener {

    private View doctorInfoLayout;
    private ImageView photoView;
    private TextView doctorView;
    private TextView doctorZcView;
    private TextView goodView;
    private TextView hosNameView;
    private TextView deptNameView;
    private TextView skillView;

    /**
     * Comes from the launching Intent and may be null; every init method checks it and finishes
     * the activity when it is missing.
     */
    private RomateClinicDoctor2 doctor;
    /**
     * Tab ids handed to initTabs and compared against tab.getId() in onSelected; the two must stay
     * in step.
     */
    private static final String TAB_JZFF = "1";
    private static final String TAB_JZPJ = "2";
    private SimpleTabHost tabHost;
    private View zixunLayout;
    private View jzpjLayout;
    private Button btnFqhh;
    private View textChatLayout;
    private ImageView textChatIconView;
    private TextView textChatPriceView;
    private View videoChatLayout;
    private ImageView videoChatIconView;
    private TextView videoChatPriceView;
    private View btnJzzxfw;
    private View jzzxfwLayout;
    private ListView jzzxfwListView;
    private View btnHzpj;
    private View hzpjLayout;
    private TextView hzpjTotalView;
    private TextView hzpjGoodView;
    private ListView hzpjListView;

    private SharedPreferences prefs;
    /**
     * Read once in onCreate and added last to each request body, after the parameter object has
     * been logged.
     */
    private String token;
    private String userId;

    private PayHelper payHelper;
    private SweetAlertDialog loadDialog;

    private BGARefreshLayout refreshLayout;
    private ListView yspjListView;
    private View empty_view;
    private TextView empty_text;
    private ProgressBar empty_progress;
    private YspjAdapter yspjAdapter;
    private ArrayList<HashMap<String, String>> data_pic_list;
    private ArrayList<HashMap<String, String>> data_text_list;
    private ArrangeAdapter arrangePicAdapter;
    private ArrangeAdapter arrangeTextAdapter;
    private View aboutLayout;
    private ListView arrange_text;
    private ListView arrange_pic;
    private LinearLayout listLayout;
    public String identy_id;

    @Override
    protected void onCreate(final @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initActionBar();
        // Values are read once here, so a token saved after this point is not seen until the
        // activity is recreated.
        prefs = getSharedPreferences("com.valdavel.doctorQH", MODE_PRIVATE);
        token = prefs.getString("token", null);
        userId = prefs.getString("user_id", null);
        identy_id = prefs.getString("identyId", null);
        setContentView(R.layout.activity_wz_ysjj);
        // The three init calls below depend on this value; each one toasts and calls finish() when
        // it is null.
        doctor = getIntent().getParcelableExtra("doctor");

        doctorInfoLayout = findViewById(R.id.doctor_info);
        photoView = (ImageView) findViewById(R.id.photo);
        doctorView = (TextView) findViewById(R.id.doctor);
        doctorZcView = (TextView) findViewById(R.id.doctor_zc);
        goodView = (TextView) findViewById(R.id.good);
        hosNameView = (TextView) findViewById(R.id.hos_name);
        deptNameView = (TextView) findViewById(R.id.dept_name);
        skillView = (TextView) findViewById(R.id.skill);
        tabHost = (SimpleTabHost) findViewById(R.id.tab_host);
        tabHost.setOnTabSelectedListener(this);
        tabHost.initTabs(new SimpleTabHost.TabHost(TAB_JZFF, "就诊服务"), new SimpleTabHost.TabHost(TAB_JZPJ, "就诊评价"));

        zixunLayout = findViewById(R.id.zixun_layout);
        jzpjLayout = findViewById(R.id.yspj_layout);

        textChatLayout = findViewById(R.id.text_chat_layout);
        textChatLayout.setOnClickListener(this);
        // setOnClickListener turns clickable on, so clearing it only takes effect because it comes
        // afterwards.
        textChatLayout.setClickable(false);
        textChatIconView = (ImageView) findViewById(R.id.text_chat_icon);
        textChatPriceView = (TextView) findViewById(R.id.text_chat_price);
        videoChatLayout = findViewById(R.id.video_chat_layout);
        videoChatLayout.setOnClickListener(this);
        videoChatLayout.setClickable(false);
        videoChatIconView = (ImageView) findViewById(R.id.video_chat_icon);
        videoChatPriceView = (TextView) findViewById(R.id.video_chat_price);

        refreshLayout = (BGARefreshLayout) findViewById(R.id.swipe_container);//下拉刷新
        yspjListView = (ListView) findViewById(R.id.doctor_pj_list_view);

        yspjAdapter = new YspjAdapter(this, new ArrayList<Yspj>());
        yspjListView.setAdapter(yspjAdapter);

        empty_view = findViewById(android.R.id.empty);
        empty_text = (TextView) empty_view.findViewById(R.id.empty_text);
        empty_progress = (ProgressBar) empty_view.findViewById(R.id.empty_progress);
        empty_progress.setVisibility(View.GONE);
        empty_text.setVisibility(View.VISIBLE);
        // The empty view is shown whenever yspjAdapter has zero rows, which is the state
        // clearYspjList puts it in.
        yspjListView.setEmptyView(empty_view);

        aboutLayout = findViewById(R.id.about);


        listLayout = (LinearLayout) findViewById(R.id.listLayout);
        arrange_pic = (ListView) findViewById(R.id.lv_pic);
        arrange_text = (ListView) findViewById(R.id.lv_text);

        // Both schedule requests are started together and can return in either order; each
        // callback touches only its own ListView and adapter.
        initArrangePicData();
        initArrangeTextData();

        arrange_pic.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter exists only after a response with rows has arrived, so a tap before
                // that resolves to no duty and is ignored.
                RomateClinicDoctorDuty duty = (RomateClinicDoctorDuty) (arrangePicAdapter == null ? null : arrangePicAdapter.getItem(position));
                if (duty != null) {
                    // The doctor is attached to the duty so that the Parcelable sent onward
                    // carries both the slot and its doctor.
                    duty.doctor = doctor;
                    String s_state = duty.s_state;
                    // Only a state of exactly "1" lets the booking continue; for example "0", null
                    // or "" shows the full-booking toast and stops.
                    if (TextUtils.isEmpty(s_state) || !"1".equals(s_state)){
                        Toast.makeText(WZYsjjActivity.this,"预约已满",Toast.LENGTH_LONG).show();
                        return;
                    }
                    // When the video flag is not "1", a bookable slot tap does nothing further.
                    if (doctor.open_video!=null&&doctor.open_video.equals("1")) {
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("doctorDuty",duty);
                        gotoActivity(WZDzzxSpzxMainActivity.class,bundle);
                    }
                }
            }
        });
        arrange_text.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                RomateClinicDoctorDuty duty = (RomateClinicDoctorDuty) (arrangeTextAdapter == null ? null : arrangeTextAdapter.getItem(position));
                if (duty != null) {
                    duty.doctor = doctor;
                    String s_state = duty.s_state;
                    if (TextUtils.isEmpty(s_state) || !"1".equals(s_state)){
                        Toast.makeText(WZYsjjActivity.this,"预约已满",Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Opening the text consultation screen needs open_text "1".
                    if (doctor.open_text!=null&&doctor.open_text.equals("1")) {
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("doctorDuty",duty);
                        gotoActivity(WZDzzxTwzxMainActivity.class,bundle);
                    }
                }
            }
        });

        initDoctorViews();

        // Must exist before getYspjData runs, since that method shows and dismisses it; it is also
        // handed to PayHelper below.
        loadDialog = DoctorUtil.getLoadDialog(this, null);

        // Index 0 is TAB_JZFF, the first tab passed to initTabs, so the screen opens on the
        // service tab.
        tabHost.selectTab(0);//默认选中标签

        payHelper = new PayHelper(this, loadDialog, errorHandler);
    }

    /**
     * Loads the schedule shown in arrange_pic. The request is the same as initArrangeTextData
     * except that sy_code is "02" here and "01" there.
     */
    private void initArrangePicData() {
        if (doctor == null) {
            Toast.makeText(WZYsjjActivity.this, "医生信息异常！", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        JsonObject paramObj = DoctorUtil.getHttpDefaultJsonParam(this);
        paramObj.addProperty("doctorId", doctor.user_id);
        paramObj.addProperty("deptId", doctor.dept_code);
        paramObj.addProperty("is_app_data", "2");
        paramObj.addProperty("sy_code", "02");
        // logged before the token is added so it does not end up in the log
        LogUtil.e("M_36015", "视频 object:" + paramObj);
        paramObj.addProperty("token", token);
        httpRequest(ApplicationConst.WZ_URL, paramObj, "M_36015", new HttpRequestCallBackSimple(this) {

            @Override
            public void onReturnString(String resultstring) {
                LogUtil.e("M_36015", "视频 resultstring:" + resultstring);
                HttpRequestResult<RomateClinicDoctorDuty> result = gson.fromJson(resultstring, new TypeToken<HttpRequestResult<RomateClinicDoctorDuty>>() {
                }.getType());
                // Success means result == 1. Any other code is sent to the callback's error() with
                // the server message, or with the fallback text when that message is empty.
                int resultCode = result.result;
                String errorMessage = result.message;
                if (result.result == 1) {
                    if (result.data_list != null && !result.data_list.isEmpty()) {
                        // A new adapter is built on each successful response. When the list is
                        // null or empty, no adapter is set, and the empty view's text is shown
                        // instead.
                        arrangePicAdapter = new ArrangeAdapter(WZYsjjActivity.this, result.data_list);
                        arrange_pic.setAdapter(arrangePicAdapter);
                    } else {
                        empty_text.setVisibility(View.VISIBLE);
                        empty_progress.setVisibility(View.GONE);
                    }
                } else {
                    super.error(TextUtils.isEmpty(errorMessage) ? "失败" : errorMessage);
                }
            }
        });
    }
    /**
     * Same request and handling as initArrangePicData, but it fills arrange_text and
     * arrangeTextAdapter.
     */
    private void initArrangeTextData() {
        if (doctor == null) {
            Toast.makeText(WZYsjjActivity.this, "医生信息异常！", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        JsonObject paramObj = DoctorUtil.getHttpDefaultJsonParam(this);
        paramObj.addProperty("doctorId", doctor.user_id);
        paramObj.addProperty("deptId", doctor.dept_code);
        paramObj.addProperty("is_app_data", "2");
        paramObj.addProperty("sy_code", "01");
        // logged before the token is added so it does not end up in the log
        LogUtil.e("M_36015", "文字 object:" + paramObj);
        paramObj.addProperty("token", token);
        httpRequest(ApplicationConst.WZ_URL, paramObj, "M_36015", new HttpRequestCallBackSimple(this) {

            @Override
            public void onReturnString(String resultstring) {
                LogUtil.e("M_36015", "视频 resultstring:" + resultstring);
                HttpRequestResult<RomateClinicDoctorDuty> result = gson.fromJson(resultstring, new TypeToken<HttpRequestResult<RomateClinicDoctorDuty>>() {
                }.getType());
                int resultCode = result.result;
                String errorMessage = result.message;
                if (result.result == 1) {
                    if (result.data_list != null && !result.data_list.isEmpty()) {

                        arrangeTextAdapter = new ArrangeAdapter(WZYsjjActivity.this, result.data_list);
                        arrange_text.setAdapter(arrangeTextAdapter);
                    } else {
                        empty_text.setVisibility(View.VISIBLE);
                        empty_progress.setVisibility(View.GONE);
                    }
                } else {
                    super.error(TextUtils.isEmpty(errorMessage) ? "失败" : errorMessage);
                }
            }
        });
    }

    /**
     * Binds the doctor fields to the header views, turning null strings into "". It also sets each
     * chat layout's price, enabled state and icon from the fee and open flags.
     */
    private void initDoctorViews() {
        if (doctor == null) {
            Toast.makeText(WZYsjjActivity.this, "医生信息异常！", Toast.LENGTH_LONG).show();
            finish();
            return;
        } else {
            //初始化医生信息
            Ion.with(this)
                    .load(doctor.photo)
                    .setHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8")
                    .setTimeout(12 * 1000)
                    .withBitmap()
                    .placeholder(R.drawable.doctor_photo)
                    .error(R.drawable.doctor_photo)
                    .intoImageView(photoView);
            doctorView.setText(doctor.doctor == null ? "" : doctor.doctor);
            doctorZcView.setText(doctor.doctor_zc == null ? "" : doctor.doctor_zc);
            goodView.setText("");
            hosNameView.setText(doctor.hos_name == null ? "" : doctor.hos_name);
            deptNameView.setText(doctor.dept_name == null ? "" : doctor.dept_name);
            skillView.setText("" + (doctor.intro == null ? "" : doctor.intro.trim()));

            //收费
            Double textFee = DoctorUtil.parseDouble(doctor.text_fee);
            textChatPriceView.setText(textFee != null ? DoctorUtil.formatNumber(textFee, 2) + "\u00A5" : "");//¥
            Double videoFee = DoctorUtil.parseDouble(doctor.video_fee);
            videoChatPriceView.setText(videoFee != null ? DoctorUtil.formatNumber(videoFee, 2) + "\u00A5" : "");//¥


            // Enabled state and icon follow the same open_text == "1" test that onClick and the
            // schedule row handler use before navigating.
            if (doctor.open_text!=null&&doctor.open_text.equals("1")){
                textChatLayout.setEnabled(true);
                textChatIconView.setImageResource(R.drawable.btn_wz_text_chat);
            }else {
               //未开通
                textChatLayout.setEnabled(false);
                textChatIconView.setImageResource(R.drawable.wz_text_chat_pressed);
            }
            if (doctor.open_video!=null&&doctor.open_video.equals("1")){
                videoChatLayout.setEnabled(true);
                videoChatIconView.setImageResource(R.drawable.btn_wz_video_chat);
            }else {
                videoChatLayout.setEnabled(false);
                videoChatIconView.setImageResource(R.drawable.wz_video_chat_pressed);
            }

        }

    }

    /**
     * Replaces the default action bar title with a custom view that fills the bar.
     */
    private void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);//不显示导航图标
        actionBar.setDisplayShowCustomEnabled(true); //使自定义的普通View能在title栏显示，即actionBar.setCustomView能起作用
        actionBar.setDisplayShowTitleEnabled(false);//不显示标题
        View customTitleView = getLayoutInflater().inflate(R.layout.layout_title_back_text, null);
        ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        actionBar.setCustomView(customTitleView, layout);
        // The cast assumes the support action bar is hosted in a Toolbar; zeroing its content
        // insets lets the custom view start at the left edge.
        Toolbar parent = (Toolbar) customTitleView.getParent();
        parent.setContentInsetsAbsolute(0, 0);
        TextView titleView = (TextView) customTitleView.findViewById(R.id.title_text);
        titleView.setText("医生简介");
    }

    /**
     * Takes a View parameter, which is the signature an XML onClick handler needs. Passing 0, 0 to
     * overridePendingTransition suppresses the close animation.
     */
    public void onCancelEvent(View view) {
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onSelected(View tabView, SimpleTabHost.TabHost old) {
        // The TabHost passed in is used directly. Only when it is null is the tab read from the
        // view's tag, and a failed cast is swallowed, leaving tab null so no layout changes.
        SimpleTabHost.TabHost tab = old;
        if (old == null) {
            try {
                tab = (SimpleTabHost.TabHost) tabView.getTag();
            } catch (Exception ignored) {
                //ignored
            }
        }
        if (tab != null) {
            // The service tab shows the header, the consultation layout and both schedule lists;
            // the review tab hides all of these and shows only the review layout.
            if (TAB_JZFF.equals(tab.getId())) {
                zixunLayout.setVisibility(View.VISIBLE);
                jzpjLayout.setVisibility(View.GONE);
                doctorInfoLayout.setVisibility(View.VISIBLE);
                listLayout.setVisibility(View.VISIBLE);
                aboutLayout.setVisibility(View.GONE);

            } else if (TAB_JZPJ.equals(tab.getId())) {
                zixunLayout.setVisibility(View.GONE);
                jzpjLayout.setVisibility(View.VISIBLE);
                listLayout.setVisibility(View.GONE);
                doctorInfoLayout.setVisibility(View.GONE);
                aboutLayout.setVisibility(View.GONE);
                // Reviews are requested again on every selection of this tab, so switching back
                // and forth repeats the network call and reshows loadDialog.
                getYspjData();
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // These buttons pass the bare doctor under "doctor", while schedule row taps pass a duty
        // under "doctorDuty".
        if (id == R.id.text_chat_layout) {//图文
            LogUtil.e("doctor.open_text"," doctor.open_text != null && doctor.open_text.equals(\"1\"):"+ doctor.open_text );
            if (doctor.open_text != null && doctor.open_text.equals("1")) {
                Bundle bundle = new Bundle();
                bundle.putParcelable("doctor",doctor);
                gotoActivity(WZDzzxTwzxMainActivity.class,bundle);
            }
        } else if (id == R.id.video_chat_layout) {//视频
            if (doctor.open_video != null && doctor.open_video.equals("1")) {
                Bundle bundle = new Bundle();
                bundle.putParcelable("doctor",doctor);
                gotoActivity(WZDzzxSpzxMainActivity.class,bundle);
            }
        }
    }

    /**
     * setPackage limits the Intent to this app's own package, and 0, 0 transitions suppress the
     * opening animation. A null bundle starts the activity without extras.
     */
    private void gotoActivity(Class<?> activityClass, Bundle bundle) {
        Intent intent = new Intent(this, activityClass);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        intent.setPackage(getPackageName());
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    /**
     * Shape Gson fills from the review response: result is the status code, message the server
     * text and data_list the reviews. Fields are matched by name.
     */
    private class Result {
        int result;
        String message;
        ArrayList<Yspj> data_list;
    }

    class Yspj {
        String text;
        String create_date;
        String user_name;
        /**
         * The codes 1 to 4 are mapped to labels in YspjAdapter.getView; any other value is
         * displayed unchanged.
         */
        String satisfied;//1:很满意 2:满意 3:不满意 4:一般
    }

    /**
     * Backs yspjListView. Its list is never null, because a null input is replaced with an empty
     * list, and setData notifies the view so the empty view can appear.
     */
    private class YspjAdapter extends BaseAdapter {
        private List<Yspj> mData;
        private LayoutInflater mInflater;
        private Context mContext;

        public YspjAdapter(Context context, List<Yspj> data) {
            mContext = context;
            mInflater = LayoutInflater.from(context);
            mData = data == null ? new ArrayList<Yspj>() : data;
        }

        public void setData(List<Yspj> data) {
            mData = data == null ? new ArrayList<Yspj>() : data;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public Object getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Yspj data = mData.get(position);
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.activity_wz_ysjj_yspj_list_item, null);
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.text = (TextView) convertView.findViewById(R.id.text);
                viewHolder.create_date = (TextView) convertView.findViewById(R.id.create_date);
                viewHolder.user_name = (TextView) convertView.findViewById(R.id.user_name);
                viewHolder.satisfied = (TextView) convertView.findViewById(R.id.satisfied);

                convertView.setTag(viewHolder);
            }
            final ViewHolder holder = (ViewHolder) convertView.getTag();
            if (holder.text != null) {
                holder.text.setText(data.text == null ? "" : data.text);
            }
            if (holder.create_date != null) {
                holder.create_date.setText(data.create_date == null ? "" : data.create_date);
            }
            if (holder.user_name != null) {
                // The reviewer name is passed through hideString with 1 before it is displayed; a
                // null name shows as empty.
                holder.user_name.setText(data.user_name == null ? "" : DoctorUtil.hideString(data.user_name, 1));
            }
            if (holder.satisfied != null) {
                String satisfied = data.satisfied;
                satisfied = satisfied == null ? "" : satisfied;
                // Maps the rating code to its label. For example "3" becomes "不满意", while "5"
                // stays "5" and null becomes "".
                satisfied = satisfied.equals("1") ? "很满意 " : (satisfied.equals("2") ? "满意 " : (satisfied.equals("3") ? "不满意" : (satisfied.equals("4") ? "一般 " : satisfied)));
                holder.satisfied.setText(satisfied);
            }
            return convertView;
        }

        class ViewHolder {
            TextView text;
            TextView create_date;
            TextView user_name;
            TextView satisfied;
        }
    }

    /**
     * Setting null swaps in an empty list and notifies the ListView, so the empty view replaces
     * any old reviews.
     */
    protected void clearYspjList() {
        yspjAdapter.setData(null);
    }

    /**
     * Posts a form body holding bs_code M_35003 and the reqData JSON. reqData carries doc_code,
     * set to the doctor's user_id, and the token.
     */
    private void getYspjData() {
        loadDialog.show();
        JsonObject reqData = DoctorUtil.getHttpDefaultJsonParam(this);
        reqData.addProperty("doc_code", doctor.user_id);
        reqData.addProperty("token", token);
        Ion.with(this)
                .load(ApplicationConst.WZ_URL)
                .setHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8")
                .setHeader("Accept", "application/json")
                .setTimeout(12 * 1000)
                .setBodyParameter("bs_code", "M_35003")
                .setBodyParameter("reqData", reqData.toString())
                .asInputStream()
                .setCallback(new FutureCallback<InputStream>() {
                    @Override
                    public void onCompleted(Exception e, InputStream result) {
                        // Dismissed first so the dialog closes on every outcome, including network
                        // failure and parse errors.
                        loadDialog.dismiss();
                        // A network error clears the list and sends errorHandler a message with
                        // what = 1. The result check below runs independently of this one.
                        if (e != null) {
                            clearYspjList();
                            Message m = new Message();
                            m.what = 1;
                            m.obj = "网络异常,请检查网络设置!";
                            errorHandler.sendMessage(m);
                        }
                        if (result != null) {
                            //1.1、数据解析
                            Gson gson = new Gson();
                            String s = null;
                            try {
                                s = DoctorUtil.streamToString(result);
                                Result r = gson.fromJson(s, new TypeToken<Result>() {
                                }.getType());
                                // A null parse result counts as success with no rows. A result of
                                // 1 with a non-empty data_list fills the adapter; anything else
                                // clears the list.
                                if (r == null || r.result == 1) {
                                    if (r != null && r.data_list != null && r.data_list.size() > 0) {
                                        yspjAdapter.setData(r.data_list);
                                    } else {
                                        clearYspjList();
                                    }
                                } else {
                                    clearYspjList();
                                    Message m = new Message();
                                    // For other status codes, the server's own code and message go
                                    // to errorHandler unchanged, so what can hold any value the
                                    // server returns.
                                    m.what = r.result;
                                    m.obj = r.message;
                                    errorHandler.sendMessage(m);
                                }
                            } catch (JsonSyntaxException e0) {
                                clearYspjList();
                                Message m = new Message();
                                m.what = 1;
                                m.obj = "后台数据解析异常";
                                errorHandler.sendMessage(m);
                            } catch (IOException e2) {
                                clearYspjList();
                                Message m = new Message();
                                m.what = 1;
                                m.obj = "后台数据IO异常";
                                errorHandler.sendMessage(m);
                            }
                        }
                    }
                });
    }

    /**
     * Builds a fixed set of content in memory without any request: two note strings and three
     * consultation plans, each with its name, description and price text.
     */
    private JzzxfwData getJzzxfwData() {
        JzzxfwData data = new JzzxfwData();
        data.other = new ArrayList<String>();
        data.other.add("空气质量指数：简称AQI，是定量描述空气质量状况的无量纲指数。");
        data.other.add("温度：表示大气冷热程度的物理量，气象上给出的温度是指离地面1.5米高度上百叶箱中的空气温度。");
        data.jzzxfwKList = new ArrayList<Jzzxfw>();
        data.jzzxfwKList.add(new Jzzxfw("单次咨询", "可通过文字，图片，语音咨询。", "¥30元/次"));
        data.jzzxfwKList.add(new Jzzxfw("周次咨询", "可通过文字，图片，语音咨询。", "¥80元/周"));
        data.jzzxfwKList.add(new Jzzxfw("月次咨询", "可通过文字，图片，语音咨询。", "¥300元/月"));
        return data;
    }

    /**
     * Holds the notes and plan list built by getJzzxfwData.
     */
    class JzzxfwData {
        List<String> other;
        List<Jzzxfw> jzzxfwKList;
    }

    /**
     * One consultation plan: its name, description and price, all kept as display strings.
     */
    class Jzzxfw {
        String type;
        String description;
        String money;

        Jzzxfw(String type, String description, String money) {
            this.type = type;
            this.description = description;
            this.money = money;
        }
    }

    /**
     * Review summary holder: total and good counts kept as strings, plus the list of entries.
     */
    class HzpjData {
        String total;
        String good;
        List<Hzpj> hzpjList;
    }

    /**
     * One review entry; every field is a plain display string.
     */
    class Hzpj {
        String name;
        String message;
        String date;
        String type;
        String money;
    }

    /**
     * Shows Jzzxfw rows. setData does not call notifyDataSetChanged, so any caller that swaps the
     * data after the adapter is attached has to notify the list itself.
     */
    class JzzxfwAdapter extends BaseAdapter {
        private List<Jzzxfw> data;
        private Context context;
        private LayoutInflater inflater;

        public JzzxfwAdapter(Context context, List<Jzzxfw> data) {
            this.context = context;
            inflater = LayoutInflater.from(context);
            setData(data);
        }

        public void setData(List<Jzzxfw> data) {
            this.data = data == null ? new ArrayList<Jzzxfw>() : data;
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Jzzxfw object = data.get(position);
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.activity_wz_ysjj_jzzxfw_list_item, null);
            }
            TextView type = (TextView) convertView.findViewById(R.id.type);//单次咨询
            type.setText("" + object.type);
            TextView description = (TextView) convertView.findViewById(R.id.description);
            description.setText("" + object.description);
            TextView price = (TextView) convertView.findViewById(R.id.price);
            price.setText("" + object.money);
            return convertView;
        }
    }

    /**
     * Same structure as JzzxfwAdapter, with five text fields per Hzpj row. setData has the same
     * null-to-empty rule and also needs an explicit notify after a later swap.
     */
    class HzpjAdapter extends BaseAdapter {
        private List<Hzpj> data;
        private Context context;
        private LayoutInflater inflater;

        public HzpjAdapter(Context context, List<Hzpj> data) {
            this.context = context;
            inflater = LayoutInflater.from(context);
            setData(data);
        }

        public void setData(List<Hzpj> data) {
            this.data = data == null ? new ArrayList<Hzpj>() : data;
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Hzpj object = data.get(position);
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.activity_wz_ysjj_hzpj_list_item, null);
            }
            TextView name = (TextView) convertView.findViewById(R.id.name);
            name.setText("" + object.name);
            TextView message = (TextView) convertView.findViewById(R.id.message);
            message.setText("" + object.message);
            TextView date = (TextView) convertView.findViewById(R.id.date);
            date.setText("" + object.date);
            TextView type = (TextView) convertView.findViewById(R.id.type);
            type.setText("" + object.type);
            TextView money = (TextView) convertView.findViewById(R.id.money);
            money.setText("" + object.money);
            return convertView;
        }
    }
}
