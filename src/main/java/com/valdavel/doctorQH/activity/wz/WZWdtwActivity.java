/*
 * Shows the signed-in user's submitted questions, loads them from the server, and lets each row
 * start a payment, a rating or a chat. onCreate reads credentials from shared preferences, and
 * every request uses them. getWdtwListData fills WdtwAdapter, and clearData empties it so the
 * shared empty view appears. A row awaiting payment calls getPayInfo, which branches on the row's
 * pay code into an Alipay background task, a WeChat request or a UnionPay activity; a successful
 * payment goes through confirmPay, and gotoNext either reloads the list or leaves for the order
 * screen. Request and parse errors are posted to errorHandler, which shows a dialog.
 */
package com.valdavel.doctorQH.activity.wz;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.alipay.sdk.app.PayTask;
import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.HXChatActivity;
import com.valdavel.doctorQH.activity.PatientOrderActivity;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;
import com.valdavel.doctorQH.model.HttpRequestResult;
import com.valdavel.doctorQH.model.RomateClinicDoctor2;
import com.valdavel.doctorQH.model.pay.UppayInfo;
import com.valdavel.doctorQH.model.pay.WeixinPayInfo;
import com.valdavel.doctorQH.util.ApplicationConst;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.valdavel.doctorQH.util.PayHelper;
import com.valdavel.doctorQH.util.PayResult;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.unionpay.UPPayAssistEx;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 我的提问
 */
public class WZWdtwActivity extends BaseAppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Backs the list for the activity's whole life; reloads replace its data through setData
     * instead of creating a new adapter.
     */
    private WdtwAdapter adapter;
    private ListView listView;
    /**
     * Inflated in onCreate and attached as the list's empty view, so it shows whenever the adapter
     * has zero rows, including after clearData.
     */
    private View empty_view;
    private TextView empty_text;
    private ProgressBar empty_progress;
    /**
     * Shared with PayHelper; its title text is changed before each payment request, so the one
     * dialog reports the current step.
     */
    private SweetAlertDialog loadDialog;
    /**
     * Read from preferences in onCreate and sent as identy_id with both payment requests; the
     * WeChat branch also stores it and joins it with the order number.
     */
    public String identy_id;
    /**
     * Message code for Alipay results that PayAsyncTask posts to payHandler.
     */
    private static final int SDK_PAY_FLAG = 1;

    // 结果处理 Handler
    private Handler errorHandler = new Handler() {
        // Only msg.obj is used, as the dialog text; senders set msg.what, but it is ignored here.
        // The empty view is put back into its text state first, so a failed load leaves the
        // message area showing.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            empty_text.setVisibility(View.VISIBLE);
            empty_progress.setVisibility(View.GONE);
            // obj must be a String; every sender in this class passes one.
            String errorText = (String) msg.obj;
            new SweetAlertDialog(WZWdtwActivity.this, SweetAlertDialog.ERROR_TYPE).setContentText(errorText).setConfirmText("确认").setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.cancel();
                }
            }).show();
        }
    };

    /**
     * Request code for the rating screen; onActivityResult reloads the list when that screen
     * returns save_result 0.
     */
    private final static int PJ = 1;
    /**
     * Receives the Bundle built in PayAsyncTask.doInBackground and handles it on the thread that
     * created the activity, where toasts and further requests run.
     */
    private Handler payHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    Bundle bundle = (Bundle) msg.obj;
                    // payInfo holds the raw string returned by PayTask.pay, which PayResult parses
                    // to get the status.
                    PayResult payResult = new PayResult(bundle.getString("payInfo"));
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        Toast.makeText(WZWdtwActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
                        // Only the success status reaches confirmPay, which gets the payMode and
                        // orderNum carried through the task's parameters.
                        confirmPay(bundle.getString("payMode"), bundle.getString("orderNum"));
                    } else if (TextUtils.equals(resultStatus, "8000")) {
                        Toast.makeText(WZWdtwActivity.this, "支付结果确认中", Toast.LENGTH_SHORT).show();
                        // A pending result and a failed one both leave for the order screen
                        // through gotoNext; only their toasts differ.
                        gotoNext(PayHelper.PayState.Failure);
                    } else {
                        Toast.makeText(WZWdtwActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
                        gotoNext(PayHelper.PayState.Failure);
                    }
                    break;
                }
            }
        }
    };
    /**
     * Built in onCreate with the shared dialog and errorHandler; getPayInfo and confirmPay send
     * their requests through it.
     */
    private PayHelper payHelper;
    private SharedPreferences prefs;
    private String token;
    private String userId;
    private String userName;
    /**
     * Holds the order number between UPPayAssistEx.startPay and onActivityResult; it is non-null
     * only while such a payment is outstanding.
     */
    private String uppayOrderNumber;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(536870912);
        initActionBar();
        // Credentials are read once here; a missing key leaves the matching field null.
        prefs = getSharedPreferences("com.valdavel.doctorQH", Context.MODE_PRIVATE);
        token = prefs.getString("token", null);
        userId = prefs.getString("user_id", null);
        userName = prefs.getString("user_name", null);
        identy_id = prefs.getString("identyId", null);
        setContentView(R.layout.activity_wz_wdtw);
        listView = (ListView) findViewById(R.id.list_view);
        adapter = new WdtwAdapter(this, new ArrayList<Question>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // Inflated without a parent and then added to the list's parent, because setEmptyView only
        // toggles visibility and needs the view already in the hierarchy.
        empty_view = LayoutInflater.from(this).inflate(R.layout.list_empty_view, null);
        empty_text = (TextView) empty_view.findViewById(R.id.empty_text);
        empty_progress = (ProgressBar) empty_view.findViewById(R.id.empty_progress);
        empty_text.setVisibility(View.VISIBLE);
        empty_progress.setVisibility(View.GONE);
        ((ViewGroup) (listView.getParent())).addView(empty_view);
        listView.setEmptyView(empty_view);
        loadDialog = DoctorUtil.getLoadDialog(this, null);
        // PayHelper gets the same dialog and error handler, so its failures surface the same way
        // as list-load failures.
        payHelper = new PayHelper(this, loadDialog, errorHandler);
        // First load; later reloads come from onNewIntent, a saved rating and a successful
        // payment.
        getWdtwListData();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        getWdtwListData();
    }

    /**
     * Replaces the default bar with the back-and-title layout; the content insets of the enclosing
     * Toolbar are zeroed so the custom view spans the full width.
     */
    private void initActionBar() {
        ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.setDisplayShowHomeEnabled(false);
        supportActionBar.setDisplayShowCustomEnabled(true);// 显示自定义布局
        supportActionBar.setDisplayShowTitleEnabled(false);// 隐藏标题显示
        View actionBarView = getLayoutInflater().inflate(R.layout.layout_title_back_text, null);
        supportActionBar.setCustomView(actionBarView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        ((android.support.v7.widget.Toolbar) actionBarView.getParent()).setContentInsetsAbsolute(0, 0);
        TextView title_text = (TextView) actionBarView.findViewById(R.id.title_text);
        title_text.setText("我的提问");
    }

    /**
     * Delegates to onBackPressed, so this handler and the system back key behave the same.
     */
    public void onCancelEvent(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back never simply finishes this screen; it brings WZMainActivity
        // forward with CLEAR_TOP and no transition animation.
        Intent intent = new Intent(this, WZMainActivity.class);
        intent.setPackage(getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The UnionPay branch runs first and returns, so a payment result is never taken for a
        // rating result. Clearing uppayOrderNumber before confirming makes a repeated delivery do
        // nothing. Example: "SUCCESS" matches ignoring case and confirms with mode "08"; any other
        // value goes to the order screen.
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null && data.hasExtra("pay_result") && uppayOrderNumber != null) {
            String orderNumber = uppayOrderNumber;
            uppayOrderNumber = null;
            if ("success".equalsIgnoreCase(data.getStringExtra("pay_result"))) confirmPay("08", orderNumber);
            else gotoNext(PayHelper.PayState.Failure);
            return;
        }
        if (Activity.RESULT_OK == resultCode) {
            switch (requestCode) {
                case PJ:
                    // Only a RESULT_OK return for request PJ with save_result 0 reloads; a missing
                    // extra reads as -1 and is ignored.
                    if (data.getIntExtra("save_result", -1) == 0) getWdtwListData();
                    break;
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Reads the item through the adapter the list view holds, which is the WdtwAdapter set in
        // onCreate.
        ListAdapter listAdapter = (ListAdapter) adapterView.getAdapter();
        Question question = (Question) listAdapter.getItem(position);
        if (question == null) return;
        // Rows awaiting payment do nothing when tapped; they are paid through their status label,
        // wired in getView. A row with no pay_status opens the chat.
        if (question.pay_status == null || !question.pay_status.equals("待支付")) {
            RomateClinicDoctor2 doctor = null;
            // A doctor object is built only when a doctor is assigned; otherwise the extra is
            // null.
            if (!TextUtils.isEmpty(question.doctor_id)) {
                doctor = new RomateClinicDoctor2();
                doctor.doctor = question.doctor_name;
                doctor.user_id = question.doctor_id;
                doctor.doctor_zc = question.title;
                doctor.photo = question.photo;
            }
            // isOver is true only for the exact status "已结束"; a null status gives false.
            boolean isOver = "已结束".equals(question.treatment_status);
            Intent intent = new Intent(this, HXChatActivity.class);
            intent.putExtra("question_id", question.q_id);
            intent.putExtra("doctor", doctor);
            intent.putExtra("isOver", isOver);
            intent.setPackage(getPackageName());
            startActivity(intent);
            overridePendingTransition(0, 0);
        }
    }

    // 获取我的问题列表
    private void getWdtwListData() {
        // Shown before the request; the callback dismisses it first on every outcome.
        loadDialog.show();
        JsonObject json = DoctorUtil.getHttpDefaultJsonParam(this);
        json.addProperty("user_code", userId);
        json.addProperty("token", token);
        // Sends a form post with a bs_code field and the request JSON in reqData, which holds the
        // default parameters plus user_code and token; after 12000 ms with no reply the callback
        // gets an exception.
        Ion.with(this).load("http://app.clinic.example:8088/rmc/mobile/web").setHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8").setHeader("Accept", "application/json").setTimeout(12000).setBodyParameter("bs_code", "M_35007").setBodyParameter("reqData", json.toString()).asInputStream().setCallback(new FutureCallback<InputStream>() {
            @Override
            public void onCompleted(Exception e, InputStream result) {
                loadDialog.dismiss();
                // A transport exception clears the list and posts a fixed message; the separate
                // null check on result decides whether parsing runs as well.
                if (e != null) {
                    clearData();
                    Message msg = new Message();
                    msg.what = 1;
                    msg.obj = "网络异常,请检查网络设置!";
                    errorHandler.sendMessage(msg);
                }
                if (result != null) {
                    Gson gson = new Gson();
                    try {
                        String data = DoctorUtil.streamToString(result);
                        Result json = gson.fromJson(data, new TypeToken<Result>() {}.getType());
                        // Result 1 means success; a missing or empty data_list clears the adapter,
                        // so the empty view shows instead of stale rows.
                        if (json.result == 1) {
                            if (json.data_list == null || json.data_list.isEmpty()) clearData();
                            else {
                                adapter.setData(json.data_list);
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            // Any other result code clears the list and shows the server's message
                            // text.
                            clearData();
                            Message msg = new Message();
                            msg.what = json.result;
                            msg.obj = json.message;
                            errorHandler.sendMessage(msg);
                        }
                    } catch (JsonSyntaxException e1) {
                        clearData();
                        Message msg = new Message();
                        msg.what = 1;
                        msg.obj = "后台数据解析异常";
                        errorHandler.sendMessage(msg);
                    } catch (IOException e1) {
                        clearData();
                        Message msg = new Message();
                        msg.what = 1;
                        msg.obj = "后台数据IO异常";
                        errorHandler.sendMessage(msg);
                    } catch (Exception e1) {
                        clearData();
                        Message msg = new Message();
                        msg.what = 1;
                        msg.obj = "后台数据异常";
                        errorHandler.sendMessage(msg);
                    }
                }
            }
        });
    }

    // 清空数据
    protected void clearData() {
        // Passing null makes setData substitute an empty list, so getCount returns 0 and the empty
        // view appears.
        adapter.setData(null);
        adapter.notifyDataSetChanged();
    }

    // 评价
    protected void pj(Question question) {
        // Needs both q_id and doctor_id. getView hides the rating button on rows without a doctor,
        // so this mainly stops incomplete data.
        if (question == null || question.q_id == null || question.doctor_id == null) return;
        Intent intent = new Intent(this, WZKstwPjActivity.class);
        intent.putExtra("question_id", question.q_id);
        intent.putExtra("doctor_id", question.doctor_id);
        intent.setPackage(getPackageName());
        // Started with request code PJ so onActivityResult can reload after a saved rating.
        startActivityForResult(intent, PJ);
        overridePendingTransition(0, 0);
    }

    /**
     * Fetches payment parameters for one order and hands them to the provider that payMode
     * selects: "21" sends a WeChat PayReq, "ST" runs Alipay in PayAsyncTask, and "08" opens
     * UPPayAssistEx. Any other payMode gets the response but takes no action. The callback's obj
     * is the raw response string, which each branch parses into its own type.
     */
    private void getPayInfo(final String payMode, final String orderNumber) {
        loadDialog.setTitleText("获取支付信息中...");
        JsonObject j = DoctorUtil.getHttpDefaultJsonParam(this);
        j.addProperty("identy_id", identy_id);
        j.addProperty("order_number", orderNumber);
        // pay_channel is a fixed value, and confirmPay sends the same one.
        j.addProperty("pay_channel", "000000");
        j.addProperty("token", token);
        payHelper.getPayInfo(j, new PayHelper.CallBack() {
            @Override
            public void onPayNext(Object obj) {
                if (TextUtils.equals(payMode, "21")) {
                    HttpRequestResult<WeixinPayInfo> weixin = gson.fromJson((String) obj, new TypeToken<HttpRequestResult<WeixinPayInfo>>() {}.getType());
                    // If checkValidity fails, a generic WeChat error is shown, with the result
                    // code as what.
                    if (!weixin.checkValidity()) {
                        Message msg = new Message();
                        msg.what = weixin.result;
                        msg.obj = "微信支付异常！";
                        errorHandler.sendMessage(msg);
                    } else {
                        if (weixin.result == 1) {
                            IWXAPI msgApi = WXAPIFactory.createWXAPI(WZWdtwActivity.this, weixin.data.pay_infos.appId, false);
                            boolean b = msgApi.registerApp(weixin.data.pay_infos.appId);
                            boolean wxInstalled = msgApi.isWXAppInstalled();
                            boolean canSupportPay = msgApi.getWXAppSupportAPI() >= 570425345;// 判断微信版本是否支持微信支付
                            // The checks run in order, so the message names the first one that
                            // failed: registration, then installation, then API support.
                            if (!b || !wxInstalled || !canSupportPay) {
                                Message msg = new Message();
                                msg.what = 1;
                                if (!b) msg.obj = "注册到微信失败";
                                else if (!wxInstalled) msg.obj = "未安装微信";
                                else msg.obj = "当期版本微信不支持支付功能，请升级";
                                errorHandler.sendMessage(msg);
                            } else {
                                // The identity, the order number and their concatenation are
                                // written before sendReq; this class never reads them back.
                                // Example: identy_id "A1" and order "9" store the token "A19".
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("weixin_identy_id", identy_id);
                                editor.putString("weixin_order_number", orderNumber);
                                editor.putString("weixin_order_token", identy_id + orderNumber);
                                editor.apply();
                                PayReq req = new PayReq();
                                // Also sets the global ApplicationConst.APP_ID, so the value
                                // outlives this activity.
                                ApplicationConst.APP_ID = weixin.data.pay_infos.appId;
                                req.appId = weixin.data.pay_infos.appId;
                                req.partnerId = weixin.data.pay_infos.partnerId;
                                req.prepayId = weixin.data.pay_infos.prepayId;
                                req.nonceStr = weixin.data.pay_infos.nonceStr;
                                req.timeStamp = weixin.data.pay_infos.timeStamp;
                                req.packageValue = weixin.data.pay_infos.packageValue;
                                req.sign = weixin.data.pay_infos.sign;
                                msgApi.sendReq(req);
                            }
                        } else {
                            Message msg = new Message();
                            msg.what = weixin.result;
                            msg.obj = weixin.message;
                            errorHandler.sendMessage(msg);
                        }
                    }
                } else if (TextUtils.equals(payMode, "ST")) {
                    PayHelper.PayInfoResult infoResult = new Gson().fromJson((String) obj, PayHelper.PayInfoResult.class);
                    // Either a result other than 1 or an empty pay_info aborts; the message falls
                    // back to "失败" when the server sends none.
                    if (infoResult.result != 1 || TextUtils.isEmpty(infoResult.data.pay_info)) {
                        Message msg = new Message();
                        msg.what = infoResult.result;
                        msg.obj = TextUtils.isEmpty(infoResult.message) ? "失败" : infoResult.message;
                        errorHandler.sendMessage(msg);
                    } else {
                        // Argument order is fixed: pay_info, payMode, orderNumber, matching
                        // strings[0] to strings[2] in doInBackground.
                        new PayAsyncTask().execute(infoResult.data.pay_info, payMode, orderNumber);
                    }
                } else if (TextUtils.equals(payMode, "08")) {
                    HttpRequestResult<UppayInfo> uppay = gson.fromJson((String) obj, new TypeToken<HttpRequestResult<UppayInfo>>() {}.getType());
                    // Needs result 1 and a non-empty tn. The order number is saved before the
                    // UnionPay activity starts, so onActivityResult confirms the right order.
                    if (uppay.result == 1 && !TextUtils.isEmpty(uppay.data.pay_infos.tn)) {
                        uppayOrderNumber = orderNumber;
                        UPPayAssistEx.startPay(WZWdtwActivity.this, null, null, uppay.data.pay_infos.tn, "00");
                    } else {
                        Message msg = new Message();
                        msg.what = uppay.result;
                        msg.obj = TextUtils.isEmpty(uppay.message) ? "失败" : uppay.message;
                        errorHandler.sendMessage(msg);
                    }
                }
            }
        });
    }

    /**
     * Tells the server that an order is paid. pay_mode is the provider code, or the row's pay_code
     * for a zero-amount order that skips the provider. PayHelper's callback delivers a PayState,
     * and gotoNext acts on it.
     */
    private void confirmPay(String payMode, String orderNumber) {
        loadDialog.setTitleText("正在订单提交...");
        JsonObject j = DoctorUtil.getHttpDefaultJsonParam(this);
        j.addProperty("identy_id", identy_id);
        j.addProperty("order_number", orderNumber);
        j.addProperty("token", token);
        j.addProperty("pay_channel", "000000");
        j.addProperty("pay_mode", payMode);
        payHelper.confirmPay(j, new PayHelper.CallBack() {
            @Override
            public void onPayNext(Object obj) {
                // obj must be a PayHelper.PayState here, unlike in getPayInfo's callback, which
                // receives a string.
                gotoNext((PayHelper.PayState) obj);
            }
        });
    }

    /**
     * Succeed clears and reloads the list in place. Every other state, including Alipay's pending
     * status, opens PatientOrderActivity with tabposition 2 and finishes this screen.
     */
    private void gotoNext(PayHelper.PayState state) {
        if (state == PayHelper.PayState.Succeed) {
            Toast.makeText(this, "支付成功！", Toast.LENGTH_LONG).show();
            clearData();
            getWdtwListData();
        } else {
            Intent intent = new Intent(this, PatientOrderActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("tabposition", 2);
            startActivity(intent);
            finish();
            overridePendingTransition(0, 0);
        }
    }

    /**
     * Runs the blocking PayTask.pay call off the main thread and posts a Bundle to payHandler with
     * the raw result, payMode and order number.
     */
    class PayAsyncTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... strings) {
            String orderInfo = strings[0];
            PayTask alipay = new PayTask(WZWdtwActivity.this);
            // Blocks until the payment flow ends and returns the result string that PayResult
            // parses later.
            String result = alipay.pay(orderInfo, true);
            Message msg = new Message();
            msg.what = SDK_PAY_FLAG;
            Bundle bundle = new Bundle();
            bundle.putString("payInfo", result);
            bundle.putString("payMode", strings[1]);
            bundle.putString("orderNum", strings[2]);
            msg.obj = bundle;
            payHandler.sendMessage(msg);
            return null;
        }
    }

    // 服务返回数据封装类
    private class Result {
        /**
         * Gson fills these by field name from the response JSON: result is the status code,
         * message the error text and data_list the rows.
         */
        int result;
        String message;
        ArrayList<Question> data_list;
    }

    // 数据存储类
    class Question {
        /**
         * Gson fills each field, as a string, from the JSON key of the same name; values such as
         * over_min and amt are parsed only when a row is drawn.
         */
        String q_id, ty_code, treatment_status, end_date, doctor_id, doctor_name, photo, title, department_name, describe, create_date, inquiry_name, is_discuss, pay_status, pay_code, order_no, over_min, amt;
    }

    // 列表数据适配器
    class WdtwAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater inflater;
        /**
         * Never null, because setData swaps in an empty list for null; the list passed in is held
         * directly, not copied.
         */
        private List<Question> data;

        public WdtwAdapter(Context context, List<Question> data) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            // Goes through setData, so a null list passed at construction gets the same
            // substitution.
            setData(data);
        }

        public void setData(List<Question> data) {
            this.data = data == null ? new ArrayList<Question>() : data;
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
            // The position doubles as the ID, so IDs are not stable across reloads.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Question question = data.get(position);
            ViewHolder holder;
            // Child views are found once, when a row view is inflated; recycled views get the
            // cached holder back from their tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.activity_wz_wdtw_list_item, null);
                holder = new ViewHolder();
                holder.photo = (ImageView) convertView.findViewById(R.id.photo);
                holder.doctor = (TextView) convertView.findViewById(R.id.doctor);
                holder.doctor_zc = (TextView) convertView.findViewById(R.id.doctor_zc);
                holder.over_min = (TextView) convertView.findViewById(R.id.over_min);
                holder.dept = (TextView) convertView.findViewById(R.id.dept);
                holder.pay_status = (TextView) convertView.findViewById(R.id.pay_status);
                holder.description = (TextView) convertView.findViewById(R.id.description);
                holder.send_time = (TextView) convertView.findViewById(R.id.send_time);
                holder.others = (TextView) convertView.findViewById(R.id.others);
                holder.btn_pj = (TextView) convertView.findViewById(R.id.btn_pj);
                convertView.setTag(holder);
            } else holder = (ViewHolder) convertView.getTag();
            // Each bind starts a new image load into the recycled ImageView; the default doctor
            // drawable shows while it loads and if it fails.
            if (holder != null && holder.photo != null) Ion.with(WZWdtwActivity.this).load(question.photo).setHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8").setTimeout(12000).withBitmap().placeholder(R.drawable.doctor_photo).error(R.drawable.doctor_photo).intoImageView(holder.photo);
            if (holder != null && holder.doctor != null) holder.doctor.setText(question.doctor_name == null ? "" : question.doctor_name);
            if (holder != null && holder.doctor != null) holder.doctor.setText(question.doctor_name == null ? "" : question.doctor_name);
            if (holder != null && holder.doctor_zc != null) holder.doctor_zc.setText(question.title == null ? "" : question.title);
            if (holder != null && holder.over_min != null) {
                Long overMin = null;
                try {
                    // over_min is read as minutes remaining; zero, null or text that fails to
                    // parse shows "已结束".
                    overMin = Long.parseLong(question.over_min);
                } catch (Exception e) {
                }
                if (overMin == null || overMin == 0) holder.over_min.setText("已结束");
                else {
                    StringBuilder overText = new StringBuilder();
                    // Example: "135" gives hours 2 and minutes 15, so the label reads 2小时15分钟后结束;
                    // "120" gives 2小时后结束; "45" gives 45分钟后结束.
                    long hours = overMin / 60, minutes = overMin % 60;
                    if (hours > 0) overText.append(hours).append("小时");
                    if (minutes != 0) overText.append(minutes).append("分钟");
                    else if (overText.length() == 0) overText.append(minutes).append("分钟");
                    overText.append("后结束");
                    holder.over_min.setText(overText.toString());
                }
            }
            if (holder != null && holder.dept != null) holder.dept.setText(question.department_name == null ? "" : question.department_name);
            if (holder != null && holder.pay_status != null) {
                holder.pay_status.setText(question.pay_status == null ? "" : question.pay_status);
                // Parsed before the status check so the click listener can capture it as a final
                // value.
                final Double amt = DoctorUtil.parseDouble(question.amt);
                // An amount above zero goes through the provider flow in getPayInfo; a null or
                // zero amount confirms the order at once with confirmPay. Both use the row's
                // pay_code and order_no. Other statuses get a null listener, because row views are
                // recycled and would otherwise keep an earlier row's payment action.
                if (question.pay_status != null && question.pay_status.equals("待支付")) {
                    holder.pay_status.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (amt != null && amt > 0.0) getPayInfo(question.pay_code, question.order_no);
                            else confirmPay(question.pay_code, question.order_no);
                        }
                    });
                } else holder.pay_status.setOnClickListener(null);
            }
            if (holder != null && holder.description != null) holder.description.setText(question.describe == null ? "" : question.describe);
            if (holder != null && holder.send_time != null) holder.send_time.setText(question.create_date == null ? "" : question.create_date);
            if (holder != null && holder.others != null) holder.others.setText(question.inquiry_name == null ? "" : question.inquiry_name);
            if (holder != null && holder.btn_pj != null) {
                // INVISIBLE rather than GONE keeps the button's space, so rows without a doctor
                // keep the same layout; the listener is cleared for recycled views.
                if (question.doctor_id == null || question.doctor_id.equals("")) {
                    holder.btn_pj.setVisibility(View.INVISIBLE);
                    holder.btn_pj.setOnClickListener(null);
                } else {
                    holder.btn_pj.setVisibility(View.VISIBLE);
                    // is_discuss "1" marks a rated question, whose button is grey, disabled and
                    // has no listener; any other value offers rating.
                    if (question.is_discuss != null && question.is_discuss.equals("1")) {
                        holder.btn_pj.setText("已评价");
                        holder.btn_pj.setTextColor(getResources().getColor(R.color.commonGray));
                        holder.btn_pj.setOnClickListener(null);
                        holder.btn_pj.setEnabled(false);
                    } else {
                        holder.btn_pj.setText("去评价");
                        holder.btn_pj.setTextColor(getResources().getColor(R.color.orange_dark));
                        // The listener captures this row's question, so a recycled view gets a
                        // fresh listener on each bind.
                        holder.btn_pj.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                pj(question);
                            }
                        });
                        holder.btn_pj.setEnabled(true);
                    }
                }
            }
            return convertView;
        }

        /**
         * Holds a row's child views, found once at inflation; getView checks each one for null
         * before using it.
         */
        class ViewHolder {
            ImageView photo;
            TextView doctor_zc, doctor, over_min, dept, pay_status, description, send_time, others, btn_pj;
        }
    }
}
