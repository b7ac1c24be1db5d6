/*
 * Lets a user pick a physical-examination package and date, then creates and pays for an order
 * through a form-posted JSON backend and one of three payment SDKs. Startup reads patient details
 * from the launching intent and session values from preferences, then loads the package list.
 * Checking a package stores its id and price in shared fields and loads its items. Submitting runs
 * a fixed chain: list payment methods, create the order (setting order_number), show an optional
 * notice, fetch SDK parameters by pay_mode, and after an Alipay or UnionPay success confirm the
 * payment and finish with result code 1000.
 */
package com.valdavel.doctorQH.activity;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;
import com.valdavel.doctorQH.view.HtmlSweetAlertDialog;

import com.alipay.sdk.app.PayTask;
import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;
import com.valdavel.doctorQH.model.HttpRequestCallBackShowDialog;
import com.valdavel.doctorQH.model.HttpRequestResult;
import com.valdavel.doctorQH.model.pay.AliPayInfo;
import com.valdavel.doctorQH.model.pay.SubmitResult;
import com.valdavel.doctorQH.model.pay.UppayInfo;
import com.valdavel.doctorQH.model.pay.WeixinPayInfo;
import com.valdavel.doctorQH.util.ApplicationConst;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.valdavel.doctorQH.util.LogUtil;
import com.valdavel.doctorQH.util.PayResult;
import com.valdavel.doctorQH.util.PayUtil;
import com.valdavel.doctorQH.view.CustomDialog;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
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
import java.util.Calendar;
import java.util.HashMap;

public class PhysicalProgramActivity extends BaseAppCompatActivity implements View.OnClickListener {
    /**
     * Value of Message.what that payHandler accepts. PayAsyncTask posts its Alipay result with
     * what set to the literal 1, so the two must stay equal or Alipay results are silently
     * dropped.
     */
    private static final int SDK_PAY_FLAG = 1;

    /**
     * Session values read from preferences in initIntent. hos_code goes with every backend request
     * here; identity is the logged-in user and is sent as agent_identy_id, while order_identity
     * from the intent is the identy_id the order is made for.
     */
    private String hos_code;
    private String token;
    private String identity;
    private RadioGroup rg_item_info;
    private TextView tv_select_physical;
    private Button btn_physical_submit;
    /**
     * Date the picker opens on: today's values from initDate until the user picks a date, then the
     * last picked date. cMonth is zero-based, as Calendar.MONTH and DatePicker both use.
     */
    private int cYear, cMonth, cDay;
    private RadioGroup rg_item_item;
    /**
     * Id of the checked package, empty until a package radio is checked. The submit handler
     * refuses to continue while it is empty, and createOrder sends it as charge_code.
     */
    private String packetID = "";
    /**
     * Price string of the checked package as the backend returned it. It is shown in the summary
     * dialog and parsed with Double.valueOf in createOrder, so it must be numeric by then.
     */
    private String pay_fee;
    /**
     * Picked date as year-month-day with a one-based month and no zero padding. Empty means no
     * date was chosen yet, which blocks submission.
     */
    private String examDate = "";
    /**
     * Patient details passed in by the launching intent; any missing extra stays null and is sent
     * as such where used.
     */
    private String order_identity;
    private String userName;
    private String area;
    private String area_code;

    private String address;
    private String isMarriage;
    /**
     * Order number from the order-creation response, set only in createOrder's success callback.
     * getPayInfo and confirmPay both send it.
     */
    private String order_number;
    /**
     * Code of the chosen payment method, copied from PayBean.pay_code. getPayInfo branches on
     * "21", "ST" and "08", and onActivityResult reacts only when it is "08", the UnionPay branch.
     */
    private String pay_mode;

    /**
     * The PayBean picked in the method dialog; only its pay_code is read here.
     */
    private PayBean bean;

    //自定义handler的按钮提示信息
    @SuppressLint("HandlerLeak")
    private Handler beforeOrderHandler = new Handler() {
        // Shows msg.obj in an error dialog whose button only closes it; obj must be a String or
        // the cast fails, and msg.what is set by senders but never read. Used for failures up to
        // and including order creation.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String message = (String) msg.obj;
            SweetAlertDialog tip = new SweetAlertDialog(PhysicalProgramActivity.this, SweetAlertDialog.ERROR_TYPE);
            tip.setContentText(message).setConfirmText("确认").setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.cancel();
                }
            }).show();
        }
    };
    //自定义handler的按钮提示信息
    @SuppressLint("HandlerLeak")
    private Handler afterOrderHandler = new Handler() {
        // Same error dialog as beforeOrderHandler, used for failures after an order number exists:
        // fetching payment parameters and confirming payment.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String message = (String) msg.obj;
            SweetAlertDialog tip = new SweetAlertDialog(PhysicalProgramActivity.this, SweetAlertDialog.ERROR_TYPE);
            tip.setContentText(message).setConfirmText("确认").setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.cancel();
                }
            }).show();
        }
    };
    /**
     * Charge list sent as charge_list with the order; createOrder replaces it with a fresh
     * one-element array on every call, so nothing from an earlier attempt is carried over.
     */
    JsonArray chargeListJson = new JsonArray();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_physical_program);
        // Order matters: initIntent must run before initPageView because initPageView starts
        // initData, which sends hos_code read in initIntent, and initProgressBar must run before
        // it because initData shows loadDialog immediately.
        initIntent();
        initActionBar();
        initProgressBar();
        initPageView();
        initDate();
    }

    // 实例化布局相关参数
    private void initIntent() {
        Intent intent = getIntent();
        // Returning early on a null intent also skips the preference reads below, leaving token,
        // hos_code and identity null rather than empty.
        if (intent == null) return;
        userName = intent.getStringExtra("userName");
        isMarriage = intent.getStringExtra("isMarriage");
        order_identity = intent.getStringExtra("order_identity");
        address = intent.getStringExtra("address");
        // prefs is inherited from the base activity. Unlike the intent extras, these fall back to
        // empty strings when the key is absent.
        token = prefs.getString("token", "");
        hos_code = prefs.getString("hospital_code", "");
        identity = prefs.getString("identyId", "");
        area = intent.getStringExtra("area");
        area_code = intent.getStringExtra("area_code");
    }

    // 银联支付控件的结果
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles the UnionPay plugin's return. The pay_mode "08" check keeps results of other
        // activities or methods from confirming the order; pay_result is compared
        // case-insensitively with "success", and any other value only shows a failure toast.
        if (data != null && data.hasExtra("pay_result") && TextUtils.equals(pay_mode, "08")) {
            if ("success".equalsIgnoreCase(data.getStringExtra("pay_result"))) {
                Toast.makeText(this, "支付成功", Toast.LENGTH_SHORT).show();
                // Only a successful result moves on to confirmPay, which reports the payment for
                // order_number.
                confirmPay();
            } else {
                Toast.makeText(this, "支付失败", Toast.LENGTH_SHORT).show();
            }
        }
    }

    // 进度条
    private void initProgressBar() {
        // One shared progress dialog serves every request here: each method may set its title and
        // shows it, and each callback dismisses it first. Not cancelable, so the user cannot close
        // it while a request is pending.
        loadDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
        loadDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
        loadDialog.setTitleText("数据加载中...");
        loadDialog.setCancelable(false);
    }

    // 设置标题栏
    private void initActionBar() {
        // Replaces the default action bar content with a custom title layout; returns quietly when
        // the theme provides no support action bar.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) return;
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        View actionBarLayout = getLayoutInflater().inflate(R.layout.layout_title_back_add_bar, null);
        actionBar.setCustomView(actionBarLayout, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Toolbar parent = (Toolbar) actionBarLayout.getParent();
        // Zeroing the Toolbar's content insets lets the custom view fill the full width instead of
        // starting after the default start inset.
        parent.setContentInsetsAbsolute(0, 0);
        ((TextView) actionBarLayout.findViewById(R.id.title_text)).setText("选择体检项目");
        // INVISIBLE rather than GONE keeps the confirm button's space in the layout while hiding
        // it.
        actionBarLayout.findViewById(R.id.title_confirm).setVisibility(View.INVISIBLE);
    }

    // 界面初始化
    private void initPageView() {
        // Binds the views and routes both clickable views to onClick, which tells them apart by
        // id; the package request starts at the end.
        rg_item_info = (RadioGroup) findViewById(R.id.rg_item_info);
        rg_item_item = (RadioGroup) findViewById(R.id.rg_item_item);
        tv_select_physical = (TextView) findViewById(R.id.tv_select_physical);
        btn_physical_submit = (Button) findViewById(R.id.btn_physical_submit);
        tv_select_physical.setOnClickListener(this);
        btn_physical_submit.setOnClickListener(this);

        initData();
    }

    // 套餐渲染
    @SuppressLint("SetTextI18n")
    private void updateProgram(final ArrayList<Program> programs) {
        // Builds one button per package. Each button's tag is its list index, which the check
        // listener uses to find the Program; for example price "300" and name "A" render as "300元
        // A".
        RadioButton[] radios = new RadioButton[programs.size()];
        // Clearing first makes a repeated call replace the buttons instead of appending to them.
        rg_item_info.removeAllViews();
        for (int i = 0; i < programs.size(); i++) {
            radios[i] = new RadioButton(this);
            RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(10, 10, 10, 10);
            radios[i].setLayoutParams(params);
            radios[i].setText(programs.get(i).price + "元     " + programs.get(i).name);
            radios[i].setTag(i);
            radios[i].setTextSize(15);
            radios[i].setGravity(Gravity.CENTER);
            radios[i].setBackgroundResource(R.drawable.radio_button_style);
            radios[i].setTextColor(getResources().getColorStateList(R.color.radio_text_color));
            radios[i].setPadding(10, 10, 10, 10);
            rg_item_info.addView(radios[i]);
        }
        // RadioGroup assigns generated ids to child views that have none, which is how
        // findViewById(checkedId) finds these buttons created in code.
        rg_item_info.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton radio = (RadioButton) findViewById(checkedId);
                Log.e("radio.getTag()", radio.getTag().toString());
                Log.e("radio.getName()", radio.getText().toString());
                // Tag round trip: index 2 is stored as an Integer, read back as "2", parsed to 2
                // and selects programs.get(2) from the list captured for this call.
                Program program = programs.get(Integer.valueOf(radio.getTag().toString()));
                packetID = program.id;
                pay_fee = program.price;
                // initViewItem only appends, so clearing here keeps the previous package's items
                // from mixing with the newly loaded ones.
                rg_item_item.removeAllViews();
                initProgram(packetID);
            }
        });
    }

    // 初始化项目
    private void initViewItem(ArrayList<PItem> data_list) {
        // Appends one button per item of the checked package. The transparent button drawable
        // hides the radio circle so items read as plain labels; the tag holds the item id, which
        // no code here reads back.
        RadioButton[] radios = new RadioButton[data_list.size()];
        for (int i = 0; i < data_list.size(); i++) {
            radios[i] = new RadioButton(this);
            RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(10, 10, 10, 10);
            radios[i].setLayoutParams(params);
            radios[i].setText(data_list.get(i).pemBasChargeItemName);
            radios[i].setTag(data_list.get(i).pemBasChargeItemID);
            radios[i].setTextSize(15);
            radios[i].setButtonDrawable(android.R.color.transparent);
            radios[i].setGravity(Gravity.CENTER);
            radios[i].setTextColor(getResources().getColorStateList(R.color.light_blue));
            radios[i].setPadding(10, 10, 10, 10);
            rg_item_item.addView(radios[i]);
        }
    }

    // 渲染项目的实体类
    class PResult {
        /**
         * Gson target for the item-list response. Fields are filled by name, so they must match
         * the JSON keys; result 1 means success and message carries the error text otherwise.
         */
        int result;
        String message;
        ArrayList<PItem> data_list;
    }

    /**
     * One item of a package; only its name is displayed.
     */
    class PItem {
        String pemBasChargeItemName;
        String pemBasChargeItemID;
    }

    // 渲染套餐的实体类
    class Result {
        /**
         * Gson target for the package-list response, with the same result and message convention
         * as PResult.
         */
        int result;
        String message;
        ArrayList<Program> data_list;
    }

    /**
     * A package as returned by the backend; price stays a string and becomes pay_fee when the
     * package is checked.
     */
    class Program {
        String id;
        String price;
        String name;
    }

    /**
     * Loads the package list. The JSON from getHttpDefaultJsonParam plus hos_code goes out as the
     * reqData form field beside the bs_code service code, with a 12 second timeout; the same
     * request shape is used by every call in this class.
     */
    private void initData() {
        loadDialog.show();
        JsonObject object = DoctorUtil.getHttpDefaultJsonParam(this);
        object.addProperty("hos_code", hos_code);
        Log.e("request=", "http://app.example:8088/rmc/mobile/web" + "?bs_code=S_08018&reqData=" + object.toString());
        Ion.with(this)
                .load("http://app.example:8088/rmc/mobile/web")
                .setHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8")
                .setHeader("Accept", "application/json")
                .setTimeout(12000)
                .setBodyParameter("bs_code", "S_08018").setBodyParameter("reqData", object.toString())
                .asInputStream()
                .setCallback(new FutureCallback<InputStream>() {
                    @Override
                    public void onCompleted(Exception e, InputStream result) {
                        loadDialog.dismiss();
                        // A transport error is reported but the callback does not return; the
                        // parsing block below runs only when a stream arrived, so a null stream
                        // ends here.
                        if (e != null) {
                            Message message = new Message();
                            message.what = 1;
                            message.obj = "网络异常,请检查网络设置!";
                            errorHandler.sendMessage(message);
                        }
                        if (result != null) {
                            Gson gson = new Gson();
                            try {
                                String returnString = DoctorUtil.streamToString(result);
                                LogUtil.e("S_08018", "resultString:" + returnString);
                                Result results = gson.fromJson(returnString, new TypeToken<Result>() {
                                }.getType());
                                if (results != null) {
                                    if (results.result == 1) {
                                        // A missing or empty list renders nothing and shows no
                                        // message, leaving the package group as it was.
                                        if (results.data_list != null && !results.data_list.isEmpty()) {
                                            ArrayList<Program> list = results.data_list;
                                            if (list != null && !list.isEmpty()) {
                                                updateProgram(list);
                                            }
                                        }
                                    } else {
                                        // Any result other than 1 is shown with the server's
                                        // message, or "失败" when that message is empty.
                                        Message message = new Message();
                                        message.what = results.result;
                                        message.obj = TextUtils.isEmpty(results.message) ? "失败" : results.message;
                                        errorHandler.sendMessage(message);
                                    }
                                }
                            } catch (JsonSyntaxException e1) {
                                // Malformed JSON and stream read failures get distinct messages;
                                // other runtime exceptions are not caught here.
                                Message message = new Message();
                                message.what = 1;
                                message.obj = "后台数据解析异常";
                                errorHandler.sendMessage(message);
                            } catch (IOException e1) {
                                Message message = new Message();
                                message.what = 1;
                                message.obj = "后台数据IO异常";
                                errorHandler.sendMessage(message);
                            }
                        }
                    }
                });
    }

    /**
     * Loads the items of one package, with the same request shape as initData plus pemBasPacketID.
     * It runs on every package check, and successful lists are appended to rg_item_item.
     */
    private void initProgram(String packetID) {
        loadDialog.show();
        JsonObject object = DoctorUtil.getHttpDefaultJsonParam(this);
        object.addProperty("hos_code", hos_code);
        object.addProperty("pemBasPacketID", packetID);
        Log.e("request=", "http://app.example:8088/rmc/mobile/web" + "?bs_code=S_08022&reqData=" + object.toString());
        Ion.with(this)
                .load("http://app.example:8088/rmc/mobile/web")
                .setHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8")
                .setHeader("Accept", "application/json")
                .setTimeout(12000)
                .setBodyParameter("bs_code", "S_08022").setBodyParameter("reqData", object.toString())
                .asInputStream()
                .setCallback(new FutureCallback<InputStream>() {
                    @Override
                    public void onCompleted(Exception e, InputStream result) {
                        loadDialog.dismiss();
                        if (e != null) {
                            Message message = new Message();
                            message.what = 1;
                            message.obj = "网络异常,请检查网络设置!";
                            errorHandler.sendMessage(message);
                        }
                        if (result != null) {
                            Gson gson = new Gson();
                            try {
                                String returnString = DoctorUtil.streamToString(result);
                                PResult results = gson.fromJson(returnString, new TypeToken<PResult>() {
                                }.getType());
                                if (results != null) {
                                    if (results.result == 1) {
                                        if (results.data_list != null && !results.data_list.isEmpty()) {
                                            ArrayList<PItem> list = results.data_list;
                                            if (list != null && !list.isEmpty()) {
                                                initViewItem(list);
                                            }
                                        }
                                    } else {
                                        Message message = new Message();
                                        message.what = results.result;
                                        message.obj = TextUtils.isEmpty(results.message) ? "失败" : results.message;
                                        errorHandler.sendMessage(message);
                                    }
                                }
                            } catch (JsonSyntaxException e1) {
                                Message message = new Message();
                                message.what = 1;
                                message.obj = "后台数据解析异常";
                                errorHandler.sendMessage(message);
                            } catch (IOException e1) {
                                Message message = new Message();
                                message.what = 1;
                                message.obj = "后台数据IO异常";
                                errorHandler.sendMessage(message);
                            }
                        }

                    }
                });
    }

    // 点击事件处理
    @Override
    public void onClick(View view) {
        // The date text and the submit button share this listener.
        switch (view.getId()) {
            case R.id.tv_select_physical:
                DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        cYear = year;
                        cMonth = month;
                        cDay = day;
                        // DatePicker months are zero-based, hence the +1; for example month 2 and
                        // day 5 give a string ending in "-3-5", with no leading zeros.
                        examDate = year + "-" + (month + 1) + "-" + day;
                        tv_select_physical.setText(examDate);
                    }
                };
                // Theme 0 means the default dialog theme; the picker opens on cYear, cMonth and
                // cDay.
                DatePickerDialog datePickerDialog = new DatePickerDialog(this, 0, onDateSetListener, cYear, cMonth, cDay);
                datePickerDialog.show();
                break;
            case R.id.btn_physical_submit:
                // The date is checked before the package, and nothing is sent to the backend if
                // either is missing. The dialog below only summarizes the choice; the order itself
                // is created later, after a payment method is picked.
                if (TextUtils.isEmpty(examDate)) {
                    Toast.makeText(this, "请选择体检日期", Toast.LENGTH_LONG).show();
                    return;
                }
                if (TextUtils.isEmpty(packetID)) {
                    Toast.makeText(this, "请选择体检套餐以及项目", Toast.LENGTH_LONG).show();
                    return;
                }
                // Summary values for CustomDialog; the hospital name comes from preferences and
                // the rest from fields set earlier on this screen.
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("name", userName);
                map.put("price", pay_fee);
                map.put("date", examDate);
                map.put("hospital", prefs.getString("hospital_name", ""));
                CustomDialog.Builder builder = new CustomDialog.Builder(this);
                builder.setMessage(map);
                builder.setTitle("提交成功");
                builder.setPositiveButton("立即支付", new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Continuing leads to onSelectPay, the first step of the payment chain;
                        // the negative button just closes the summary.
                        onSelectPay();
                    }
                });
                builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
                break;
        }
    }

    // 初始化日期模块
    private void initDate() {
        // Seeds the picker with today's date. These fields are only read when the date text is
        // tapped, so running after initPageView is fine.
        Calendar mCalendar = Calendar.getInstance();
        cYear = mCalendar.get(Calendar.YEAR);
        cMonth = mCalendar.get(Calendar.MONTH);
        cDay = mCalendar.get(Calendar.DAY_OF_MONTH);
    }

    // 处理后退的按钮事件
    public void onCancelEvent(View view) {
        // finish followed by overridePendingTransition(0, 0) closes the screen without the default
        // exit animation.
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Fetches the available payment methods with a 20 second timeout and lists them by name in a
     * single-choice dialog; picking one stores pay_mode and calls createOrder. Failures here go to
     * beforeOrderHandler because no order exists yet.
     */
    public void onSelectPay() {
        loadDialog.setTitleText("查询支付方式...");
        loadDialog.show();

        JsonObject json = DoctorUtil.getHttpDefaultJsonParam(this);
        json.addProperty("hos_code", hos_code);
        json.addProperty("identy_id", identity);
        json.addProperty("token", token);
        json.addProperty("pay_channel", "000000");

        Ion.with(this).load("http://app.example:8088/rmc/mobile/web")
                .setHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8")
                .setHeader("Accept", "application/json")
                .setTimeout(20000)
                .setBodyParameter("bs_code", "S_00013")
                .setBodyParameter("reqData", json.toString())
                .asInputStream()
                .setCallback(new FutureCallback<InputStream>() {
                    @Override
                    public void onCompleted(Exception e, InputStream result) {
                        loadDialog.dismiss();
                        if (e != null) {
                            Message message = new Message();
                            message.what = 1;
                            message.obj = "网络异常,请检查网络设置!";
                            beforeOrderHandler.sendMessage(message);
                        }
                        if (result != null) {
                            try {
                                String returnString = DoctorUtil.streamToString(result);
                                // gson is inherited from the base activity.
                                PayListResult results = gson.fromJson(returnString, PayListResult.class);
                                // data_list is read before result is checked but is used only on
                                // the success branch.
                                final ArrayList<PayBean> list = results.data_list;

                                if (results.result == 1) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(PhysicalProgramActivity.this);
                                    builder.setIcon(R.drawable.ic_launcher);
                                    builder.setTitle("选择支付方式");
                                    // Not cancelable, so the dialog closes only through a pick or
                                    // the cancel button.
                                    builder.setCancelable(false);
                                    builder.setNegativeButton("取消支付", new AlertDialog.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    // ArrayAdapter shows each PayBean through toString, which
                                    // returns pay_name.
                                    final ArrayAdapter<PayBean> arrayAdapter = new ArrayAdapter<PayBean>(PhysicalProgramActivity.this, android.R.layout.select_dialog_singlechoice);
                                    arrayAdapter.addAll(list);
                                    builder.setAdapter(arrayAdapter, new AlertDialog.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            // which is the tapped row's position, so getItem
                                            // returns the matching PayBean.
                                            bean = arrayAdapter.getItem(which);
                                            pay_mode = bean.pay_code;
                                            createOrder();
                                        }
                                    });
                                    builder.show();

                                } else {
                                    Message message = new Message();
                                    message.what = results.result;
                                    message.obj = TextUtils.isEmpty(results.message) ? "失败" : results.message;
                                    beforeOrderHandler.sendMessage(message);
                                }
                            } catch (JsonSyntaxException e2) {
                                Message message = new Message();
                                message.what = 1;
                                message.obj = "后台数据解析异常";
                                beforeOrderHandler.sendMessage(message);
                            } catch (IOException e2) {
                                Message message = new Message();
                                message.what = 1;
                                message.obj = "后台数据IO异常";
                                beforeOrderHandler.sendMessage(message);
                            }
                        }
                    }
                });
    }

    // 生成订单
    public void createOrder() {
        // Builds the single charge item: the default params, area_code only when non-empty, then
        // the package id and its price.
        JsonObject item = DoctorUtil.getHttpDefaultJsonParam(this);
        if (!TextUtils.isEmpty(area_code)) {
            item.addProperty("area_code", area_code);
        }
        item.addProperty("charge_code", packetID);
        item.addProperty("charge_fee", pay_fee);
        // 每个订单只带本次选择的套餐
        chargeListJson = new JsonArray();
        chargeListJson.add(item);

        loadDialog.setTitleText("生成缴费订单...");
        loadDialog.show();

        JsonObject json = DoctorUtil.getHttpDefaultJsonParam(this);
        // identy_id is the patient from the intent and agent_identy_id the logged-in user from
        // preferences. The pay_type "15" sent here is the same value later passed to
        // PayUtil.getPayMessage.
        json.addProperty("identy_id", order_identity);
        json.addProperty("hos_code", hos_code);
        json.addProperty("pay_type", "15");
        json.addProperty("agent_identy_id", identity);
        json.addProperty("pay_mode", pay_mode);
        // Double.valueOf throws NumberFormatException for a non-numeric pay_fee and
        // NullPointerException for null; neither is caught in this method.
        json.addProperty("pay_fee", DoctorUtil.formatNumber(Double.valueOf(pay_fee), 2));
        json.add("charge_list", chargeListJson);
        json.addProperty("address", address);
        json.addProperty("isMarriage", isMarriage);
        json.addProperty("examDate", examDate);
        json.addProperty("token", token);
        json.addProperty("pay_channel", "000000");
        json.addProperty("version", DoctorUtil.getVersionName(this));

        Ion.with(this).load("http://app.example:8088/rmc/mobile/web")
                .setHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8")
                .setHeader("Accept", "application/json")
                .setTimeout(12000)
                .setBodyParameter("bs_code", "T_02042")
                .setBodyParameter("reqData", json.toString())
                .asInputStream().setCallback(new FutureCallback<InputStream>() {
            @Override
            public void onCompleted(Exception e, InputStream result) {
                loadDialog.dismiss();
                if (e != null) {
                    Message message = new Message();
                    message.what = 1;
                    message.obj = "网络异常,请检查网络设置!";
                    beforeOrderHandler.sendMessage(message);
                }
                if (result != null) {
                    try {
                        String returnString = DoctorUtil.streamToString(result);
                        LogUtil.e("T_02042", "returnString:" + returnString);
                        // Parsed with another activity's result type; order_number, order_period,
                        // fee and ifc are read from its data.
                        OutPatientServiceActivity.OutPatientServiceResult results = gson.fromJson(returnString, OutPatientServiceActivity.OutPatientServiceResult.class);
                        if (results.result == 1) {
                            // Stored before the dialog so getPayInfo and confirmPay can send it
                            // later.
                            order_number = results.data.order_number;
                            // Both values are turned into strings before formatting; for example
                            // order_period 15 and fee 300 give a message asking for payment of 300
                            // within 15 minutes.
                            String confirmMessage = String.format("订单生成成功,请在%s分钟内支付\n否则订单将自动失效\n缴费金额：%s", results.data.order_period + "", results.data.fee + "");
                            // ifc(初始快速识别码)不为空时,提示框显示识别码
                            if (!TextUtils.isEmpty(results.data.ifc)) {
                                // This text replaces the whole message, so the payment period and
                                // amount are not shown in that case.
                                confirmMessage = "请到相应窗口办理业务，并请初始快速识别码" + results.data.ifc + "进行身份确认";
                            }
                            SweetAlertDialog dialog = new SweetAlertDialog(PhysicalProgramActivity.this, SweetAlertDialog.WARNING_TYPE);
                            dialog.setTitleText("温馨提示").setContentText(confirmMessage).setConfirmText("立即支付").setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    sweetAlertDialog.dismiss();
                                    // Only the confirm button continues to payment; "稍后支付" closes
                                    // the dialog with order_number kept but no payment started.
                                    getPayMessage();
                                }
                            }).setCancelText("稍后支付").setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    sweetAlertDialog.dismiss();

                                }
                            }).show();
                        } else {
                            Message message = new Message();
                            message.what = results.result;
                            message.obj = TextUtils.isEmpty(results.message) ? "失败" : results.message;
                            beforeOrderHandler.sendMessage(message);
                        }
                    } catch (JsonSyntaxException e2) {
                        Message message = new Message();
                        message.what = 1;
                        message.obj = "后台数据解析异常";
                        beforeOrderHandler.sendMessage(message);
                    } catch (IOException e2) {
                        Message message = new Message();
                        message.what = 1;
                        message.obj = "后台数据IO异常";
                        beforeOrderHandler.sendMessage(message);
                    }
                }
            }
        });
    }

    /**
     * Fetches a payment notice through PayUtil for the patient and order type "15". Result 1 shows
     * the message as HTML and continues to getPayInfo once confirmed; any other result, or an
     * error, goes straight to getPayInfo.
     */
    private void getPayMessage() {
        loadDialog.setTitleText("获取支付信息中...");
        PayUtil.getPayMessage(PhysicalProgramActivity.this, hos_code, order_identity, "15", new HttpRequestCallBackShowDialog(PhysicalProgramActivity.this) {
            @Override
            public void onReturnString(String returnString) {
                // mContext and gson are inherited from the base activity; the explicit outer
                // reference is needed because this code runs inside the anonymous callback.
                HttpRequestResult result = PhysicalProgramActivity.this.gson.fromJson(returnString, new TypeToken<HttpRequestResult>() {
                }.getType());
                if (result.result == 1) {
                    new HtmlSweetAlertDialog(PhysicalProgramActivity.this.mContext, SweetAlertDialog.WARNING_TYPE)
                            .setTitleText("温馨提示")
                            .setContentHtmlText(result.message)
                            .setConfirmText("确定")
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    sDialog.dismiss();
                                    getPayInfo();
                                }
                            }).show();
                } else {
                    getPayInfo();
                }
            }

            @Override
            public void error(Object e) {
                getPayInfo();
            }
        });
    }

    /**
     * Requests SDK payment parameters for order_number with a 20 second timeout and dispatches on
     * pay_mode. A pay_mode other than "21", "ST" or "08" reads nothing from the stream and shows
     * nothing.
     */
    private void getPayInfo() {
        loadDialog.setTitleText("获取支付信息中...");
        loadDialog.show();
        JsonObject json = DoctorUtil.getHttpDefaultJsonParam(this);
        json.addProperty("identy_id", order_identity);
        json.addProperty("order_number", order_number);
        json.addProperty("pay_channel", "000000");
        json.addProperty("token", token);

        Ion.with(this).load("http://app.example:8088/rmc/mobile/web")
                .setHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8")
                .setHeader("Accept", "application/json")
                .setTimeout(20000)
                .setBodyParameter("bs_code", "T_02030")
                .setBodyParameter("reqData", json.toString())
                .asInputStream()
                .setCallback(new FutureCallback<InputStream>() {
                    @Override
                    public void onCompleted(Exception e, InputStream result) {
                        loadDialog.dismiss();
                        if (e != null) {
                            Message message = new Message();
                            message.what = 1;
                            message.obj = "网络异常,请检查网络设置!";
                            afterOrderHandler.sendMessage(message);
                        }
                        if (result != null) {
                            try {
                                // Each branch reads the stream itself and parses it into an
                                // HttpRequestResult with the payload type of that payment method.
                                if (TextUtils.equals(pay_mode, "21")) {
                                    String returnString = DoctorUtil.streamToString(result);
                                    HttpRequestResult<WeixinPayInfo> resultInfo = gson.fromJson(returnString, new TypeToken<HttpRequestResult<WeixinPayInfo>>() {
                                    }.getType());

                                    // checkValidity runs before result is inspected; failing it
                                    // reports a generic WeChat error and stops.
                                    if (!resultInfo.checkValidity()) {
                                        Message message = new Message();
                                        message.what = resultInfo.result;
                                        message.obj = "微信支付异常！";
                                        afterOrderHandler.sendMessage(message);
                                        return;
                                    }

                                    if (resultInfo.result == 1) {
                                        // The WeChat API object is created and registered with the
                                        // appId from the response. A request is sent only when
                                        // registration succeeded, WeChat is installed and its
                                        // supported API level is at least 0x22000001.
                                        IWXAPI api = WXAPIFactory.createWXAPI(
                                                PhysicalProgramActivity.this, resultInfo.data.pay_infos.appId, false);
                                        boolean isRegister = api.registerApp(resultInfo.data.pay_infos.appId);
                                        boolean isWXInstall = api.isWXAppInstalled();
                                        boolean isSupport = api.getWXAppSupportAPI() >= 0x22000001;

                                        if (isRegister && isWXInstall && isSupport) {
                                            // Saves the patient identity and order number to
                                            // preferences before handing off. This branch does not
                                            // call confirmPay, and nothing in this class reads
                                            // these keys back.
                                            SharedPreferences.Editor editor = prefs.edit();
                                            editor.putString("weixin_identy_id", order_identity);
                                            editor.putString("weixin_order_number", order_number);
                                            editor.apply();

                                            PayReq req = new PayReq();
                                            // Also stores the appId in the static
                                            // ApplicationConst.APP_ID, state shared beyond this
                                            // activity.
                                            ApplicationConst.APP_ID = resultInfo.data.pay_infos.appId;
                                            req.appId = resultInfo.data.pay_infos.appId;
                                            req.partnerId = resultInfo.data.pay_infos.partnerId;
                                            req.prepayId = resultInfo.data.pay_infos.prepayId;
                                            req.nonceStr = resultInfo.data.pay_infos.nonceStr;
                                            req.timeStamp = resultInfo.data.pay_infos.timeStamp;
                                            req.packageValue = resultInfo.data.pay_infos.packageValue;
                                            req.sign = resultInfo.data.pay_infos.sign;
                                            api.sendReq(req);
                                        } else {
                                            Message message = new Message();
                                            message.what = 1;
                                            // Messages follow the order of the checks, so only the
                                            // first failing condition is reported.
                                            if (!isRegister) {
                                                message.obj = "注册到微信失败";
                                            } else if (!isWXInstall) {
                                                message.obj = "未安装微信";
                                            } else {
                                                message.obj = "当期版本微信不支持支付功能，请升级";
                                            }
                                            afterOrderHandler.sendMessage(message);
                                        }
                                    } else {
                                        Message message = new Message();
                                        message.what = resultInfo.result;
                                        message.obj = resultInfo.message;
                                        afterOrderHandler.sendMessage(message);
                                    }
                                } else if (TextUtils.equals(pay_mode, "ST")) {
                                    String returnString = DoctorUtil.streamToString(result);
                                    HttpRequestResult<AliPayInfo> resultInfo = gson.fromJson(returnString, new TypeToken<HttpRequestResult<AliPayInfo>>() {
                                    }.getType());

                                    // Alipay: a non-empty order string is paid on a background
                                    // thread by PayAsyncTask, and the outcome arrives later in
                                    // payHandler.
                                    if (resultInfo.result == 1 && !TextUtils.isEmpty(resultInfo.data.pay_info)) {
                                        new PayAsyncTask().execute(resultInfo.data.pay_info);
                                    } else {
                                        Message message = new Message();
                                        message.what = resultInfo.result;
                                        message.obj = TextUtils.isEmpty(resultInfo.message) ? "失败" : resultInfo.message;
                                        afterOrderHandler.sendMessage(message);
                                    }
                                } else if (TextUtils.equals(pay_mode, "08")) {
                                    String returnString = DoctorUtil.streamToString(result);
                                    HttpRequestResult<UppayInfo> resultInfo = gson.fromJson(returnString, new TypeToken<HttpRequestResult<UppayInfo>>() {
                                    }.getType());

                                    // UnionPay: the transaction number tn starts the plugin, and
                                    // its result comes back through onActivityResult, which calls
                                    // confirmPay on success.
                                    if (resultInfo.result == 1 && !TextUtils.isEmpty(resultInfo.data.pay_infos.tn)) {
                                        UPPayAssistEx.startPay(PhysicalProgramActivity.this, null, null, resultInfo.data.pay_infos.tn, "00");
                                    } else {
                                        Message message = new Message();
                                        message.what = resultInfo.result;
                                        message.obj = TextUtils.isEmpty(resultInfo.message) ? "失败" : resultInfo.message;
                                        afterOrderHandler.sendMessage(message);
                                    }
                                }
                            } catch (JsonSyntaxException e2) {
                                Message message = new Message();
                                message.what = 1;
                                message.obj = "后台数据解析异常";
                                afterOrderHandler.sendMessage(message);
                            } catch (IOException e2) {
                                Message message = new Message();
                                message.what = 1;
                                message.obj = "后台IO异常";
                                afterOrderHandler.sendMessage(message);
                            }
                        }
                    }
                });
    }

    /**
     * Reports a completed payment for order_number and pay_mode. On result 1 the success dialog
     * sets result code 1000 and finishes; other results show the server message through
     * afterOrderHandler.
     */
    private void confirmPay() {
        loadDialog.setTitleText("正在订单提交...");
        loadDialog.show();

        JsonObject json = DoctorUtil.getHttpDefaultJsonParam(this);
        json.addProperty("identy_id", order_identity);
        json.addProperty("order_number", order_number);
        json.addProperty("token", token);
        json.addProperty("pay_channel", "000000");
        json.addProperty("pay_mode", pay_mode);

        Ion.with(this).load("http://app.example:8088/rmc/mobile/web")
                .setHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8")
                .setHeader("Accept", "application/json")
                .setTimeout(20000)
                .setBodyParameter("bs_code", "T_02031")
                .setBodyParameter("reqData", json.toString())
                .asInputStream()
                .setCallback(new FutureCallback<InputStream>() {
                    @Override
                    public void onCompleted(Exception e, InputStream result) {
                        loadDialog.dismiss();
                        if (e != null) {
                            Message message = new Message();
                            message.what = 1;
                            message.obj = "网络异常,请检查网络设置!";
                            afterOrderHandler.sendMessage(message);
                        }
                        if (result != null) {
                            try {
                                String returnString = DoctorUtil.streamToString(result);
                                HttpRequestResult<SubmitResult> results = gson.fromJson(returnString, new TypeToken<HttpRequestResult<SubmitResult>>() {
                                }.getType());
                                if (results.result == 1) {
                                    new SweetAlertDialog(PhysicalProgramActivity.this, SweetAlertDialog.SUCCESS_TYPE)
                                            .setTitleText("已预约成功，请提前30分钟到医院取号候诊！")
                                            .setConfirmText("确认")
                                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                @Override
                                                public void onClick(SweetAlertDialog sDialog) {
                                                    sDialog.dismiss();
                                                    // setResult must come before finish for the code to
                                                    // reach the calling activity.
                                                    setResult(1000);
                                                    finish();
                                                }
                                            }).show();
                                } else {
                                    Message message = new Message();
                                    message.what = results.result;
                                    message.obj = TextUtils.isEmpty(results.message) ? "失败" : results.message;
                                    afterOrderHandler.sendMessage(message);
                                }
                            } catch (JsonSyntaxException e2) {
                                Message message = new Message();
                                message.what = 1;
                                message.obj = "后台数据解析异常";
                                afterOrderHandler.sendMessage(message);
                            } catch (IOException e2) {
                                Message message = new Message();
                                message.what = 1;
                                message.obj = "后台数据IO异常";
                                afterOrderHandler.sendMessage(message);
                            }
                        }

                    }
                });
    }

    /**
     * The Handler is created with the activity on the main thread, so toasts and confirmPay run
     * there. Only messages whose what equals SDK_PAY_FLAG are handled, and obj must be a Bundle
     * holding the raw Alipay result under "payInfo". Status 9000 confirms the order; 8000 only
     * informs the user and does not confirm.
     */
    @SuppressLint("HandlerLeak")
    private Handler payHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == SDK_PAY_FLAG) {
                Bundle bundle = (Bundle) msg.obj;
                PayResult payResult = new PayResult(bundle.getString("payInfo"));
                String resultStatus = payResult.getResultStatus();
                if (TextUtils.equals(resultStatus, "9000")) {
                    // 支付成功
                    Toast.makeText(PhysicalProgramActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
                    confirmPay();
                } else if (TextUtils.equals(resultStatus, "8000")) {
                    // 支付结果确认中
                    Toast.makeText(PhysicalProgramActivity.this, "支付结果确认中", Toast.LENGTH_SHORT).show();
                } else {
                    // 支付失败
                    Toast.makeText(PhysicalProgramActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    /**
     * PayTask.pay blocks until the Alipay flow ends, so it runs in doInBackground; its result goes
     * back through payHandler rather than onPostExecute.
     */
    @SuppressLint("StaticFieldLeak")
    class PayAsyncTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            // 构造PayTask 对象
            String orderInfo = params[0];
            PayTask alipay = new PayTask(PhysicalProgramActivity.this);
            String result = alipay.pay(orderInfo, true);

            // what is set to 1 to match SDK_PAY_FLAG, and the raw result travels in a Bundle under
            // "payInfo", the key payHandler reads.
            Message msg = new Message();
            msg.what = 1;
            Bundle bundle = new Bundle();
            bundle.putString("payInfo", result);
            msg.obj = bundle;
            payHandler.sendMessage(msg);
            return null;
        }
    }
    /**
     * One payment method from the method list; its toString decides the text shown in the picker
     * dialog.
     */
    public class PayBean {

        // 支付方式编码, 如 ST=支付宝, 21=微信
        public String pay_code;
        // 支付方式名称
        public String pay_name;

        @Override
        public String toString() {
            return pay_name;
        }
    }
    /**
     * Gson target for the payment-method response; result 1 means data_list is shown to the user.
     */
    public class PayListResult {
        public String message;
        public int result;
        public ArrayList<PayBean> data_list;
    }
}
