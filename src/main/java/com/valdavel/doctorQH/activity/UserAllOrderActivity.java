/*
 * Shows the signed-in user's orders in a list filtered by a toolbar spinner, and lets the user
 * pay, cancel or request a refund for each order. Each Ion request here posts a bs_code plus a
 * JSON reqData to one form-encoded endpoint. Choosing a spinner entry sets tabposition and calls
 * getOrderStateData, whose response fills orderStates, the list that OrderStateAdapter also holds.
 * The adapter's buttons call back into the activity: paying first checks the order, then dealOrder
 * fetches payment data for WeChat, Alipay or UnionPay, and a successful payment ends in
 * confirmPay. Failures go to one of two Handlers that show an error dialog, and eventHandler also
 * reloads the list.
 */
package com.valdavel.doctorQH.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.alipay.sdk.app.PayTask;
import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;
import com.valdavel.doctorQH.fragment.OrderVariousFragment;
import com.valdavel.doctorQH.model.CallBack;
import com.valdavel.doctorQH.model.HttpRequestCallBack;
import com.valdavel.doctorQH.model.HttpRequestResult;
import com.valdavel.doctorQH.model.pay.AliPayInfo;
import com.valdavel.doctorQH.model.pay.SubmitResult;
import com.valdavel.doctorQH.model.pay.UppayInfo;
import com.valdavel.doctorQH.model.pay.WeixinPayInfo;
import com.valdavel.doctorQH.util.ApplicationConst;
import com.valdavel.doctorQH.util.CustomButtonListener;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.valdavel.doctorQH.util.PayResult;
import com.valdavel.doctorQH.util.RSAUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.WriterException;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.unionpay.UPPayAssistEx;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements CustomButtonListener<OrderState> so the adapter's pay and cancel buttons land in
 * onButtonClickListner and onCancelClickListner here. The activity owns every network call and the
 * single loading dialog they share.
 */
public class UserAllOrderActivity extends BaseAppCompatActivity implements CustomButtonListener<UserAllOrderActivity.OrderState> {

    /**
     * Private preferences file: read for token and identyId, and written with the weixin_ keys
     * just before a WeChat payment request is sent.
     */
    private SharedPreferences prefs;
    /**
     * Read once in onCreate and added to every request body; it is null when nothing is stored.
     */
    private String token = null;

    /**
     * ListView shows this view in place of the rows while the adapter is empty; it holds either
     * the progress bar (loading) or the text chosen by showView.
     */
    private View empty_view;
    private TextView empty_text;
    private ProgressBar empty_progress;
    private ListView listView;
    private AppCompatSpinner spinner;
    /**
     * The one list behind leftAdapter: getOrderStateData clears and refills it and
     * orderStateDataHandler clears it on failure. Every change must be followed by
     * notifyDataSetChanged, or the list view goes out of step with the data.
     */
    private ArrayList<OrderState> orderStates;
    private OrderStateAdapter leftAdapter;
    private SweetAlertDialog loadDialog;
    private Gson gson = new Gson();
    /**
     * Spinner labels; a position here is turned into a state code by the switch in initToolBar, so
     * the order of this array and that switch must stay matched.
     */
    private String[] Orders = {"未支付订单", "已支付订单", "已取消订单", "申请退费订单", "已退费订单", "完成订单", "所有订单"};
    /**
     * Empty-list messages, picked by showView's switch on the state code, not by spinner position;
     * for example spinner position 0 sets tabposition 2, which shows nullOrders[2].
     */
    private String[] nullOrders = {"没有订单", "暂无已支付订单", "暂无未支付订单", "暂无已退费订单", "暂无申请退费订单", "暂无完成订单", "暂无已取消订单"};
    /**
     * Holds the state_type code sent to the server, not a spinner index. The codes set here are 0,
     * 1, 2, 4, 5, 8 and 9, where 0 means all orders and leaves state_type out of the request.
     */
    private int tabposition;//跳转过来的类型标识
    /**
     * Set by onButtonClickListner for the order being paid, and overwritten with the stored
     * identyId by every getOrderStateData call; the UnionPay branch of onActivityResult passes
     * whatever it holds to confirmPay.
     */
    private String identy_id;//标识ID
    /**
     * Set only by onButtonClickListner; the UnionPay result branch reads it to confirm that order.
     */
    private String order_number;
    /**
     * Message.what that PayAsyncTask sends and payHandler matches.
     */
    private static final int SDK_PAY_FLAG = 1;
    private Toolbar toolbar;
    /**
     * Request code for the order detail screen; onActivityResult reloads the list when that screen
     * returns RESULT_OK.
     */
    private static final int RESULT_FLAG = 0;
    /**
     * Display density, used to size barcode bitmaps in pixels.
     */
    private float density;
    /**
     * Incremented before each list request; a response whose captured number no longer equals this
     * field belongs to a superseded request and is dropped.
     */
    private int orderRequestSeq;//最近一次订单列表请求序号

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_all_order);
        // One progress dialog reused by every request: each caller sets its title and shows it,
        // and the request callback dismisses it. It is not cancelable, so the user cannot close it
        // while a request is running.
        loadDialog = new SweetAlertDialog(UserAllOrderActivity.this, SweetAlertDialog.PROGRESS_TYPE);
        loadDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
        loadDialog.setCancelable(false);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        density = dm.density;

        // Defaults to 2 when the extra is absent; initToolBar only tells 2 apart from every other
        // value.
        tabposition = getIntent().getIntExtra("tabposition", 2);

        prefs = getSharedPreferences("com.valdavel.doctorQH", MODE_PRIVATE);
        token = prefs.getString("token", null);

        // Inflated without a parent and then added to the list's parent, because setEmptyView only
        // toggles a view that is already in the layout.
        empty_view = LayoutInflater.from(this).inflate(R.layout.list_empty_view, null);
        empty_text = (TextView) empty_view.findViewById(R.id.empty_text);
        empty_progress = (ProgressBar) empty_view.findViewById(R.id.empty_progress);

        listView = (ListView) findViewById(R.id.prepay_detail_list);
        ((ViewGroup) listView.getParent()).addView(empty_view);
        listView.setEmptyView(empty_view);

        // Start in the loading state; showView later swaps the progress bar for a message.
        empty_progress.setVisibility(View.VISIBLE);
        empty_text.setVisibility(View.GONE);

        orderStates = new ArrayList<>();
        // The adapter keeps a reference to orderStates rather than a copy, so refilling that list
        // and notifying is enough to redraw the rows.
        leftAdapter = new OrderStateAdapter(this, orderStates);
        leftAdapter.setCustomButtonListener(this);
        listView.setAdapter(leftAdapter);
        initToolBar(); // after the list: choosing the spinner's item loads the orders into it
        // Tapping a row opens the detail screen with that order's fields and the token; the
        // request code RESULT_FLAG lets onActivityResult reload the list afterwards.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                OrderState bean = (OrderState) parent.getItemAtPosition(position);
                Intent intent = new Intent(UserAllOrderActivity.this, UserAllOrderDetailActivity.class);
                intent.putExtra("identyId", bean.identy_id);
                intent.putExtra("user_name", bean.user_name);
                intent.putExtra("order_number", bean.order_number);
                intent.putExtra("hospital_code", bean.hos_code);
                intent.putExtra("state", bean.state);
                intent.putExtra("pay_mode", bean.pay_mode);
                intent.putExtra("pay_fee", bean.total_fee);
                intent.putExtra("token", UserAllOrderActivity.this.token);
                intent.putExtra("refundable", bean.refundable);
                UserAllOrderActivity.this.startActivityForResult(intent, RESULT_FLAG);
                // Zero resource ids turn off the activity transition animation.
                overridePendingTransition(0, 0);
            }
        });
    }

    /**
     * 初始化Toolbar
     */
    private void initToolBar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        spinner = (AppCompatSpinner) toolbar.findViewById(R.id.SpinnerList);

        // Built from Orders, so spinner positions line up with the switch below.
        ArrayAdapter<String> adp = new ArrayAdapter<>(getBaseContext(), R.layout.spinner_item, Orders);
        adp.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spinner.setAdapter(adp);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Maps spinner position to state code, e.g. position 3 gives 5 and position 6
                // gives 0 (all orders).
                switch (position) {
                    case 0:
                        tabposition = 2;
                        break;
                    case 1:
                        tabposition = 1;
                        break;
                    case 2:
                        tabposition = 9;
                        break;
                    case 3:
                        tabposition = 5;
                        break;
                    case 4:
                        tabposition = 4;
                        break;
                    case 5:
                        tabposition = 8;
                        break;
                    case 6:
                        tabposition = 0;
                        break;
                }

                // Each selection starts a new list request; responses still in flight for the
                // previous filter are then discarded through orderRequestSeq.
                getOrderStateData(tabposition);

            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Sets the first selection, which fires onItemSelected and so performs the first load.
        // Only 2 selects position 0; any other extra selects position 1, and the listener then
        // overwrites tabposition, so an extra of 5 ends up as 1.
        if (tabposition == 2)
            spinner.setSelection(0);
        else
            spinner.setSelection(1);

        // Installs the toolbar as the action bar with an up arrow; onOptionsItemSelected handles
        // android.R.id.home.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen without a transition animation; other items go to the
        // superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
            overridePendingTransition(0, 0);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the message and hides the progress bar in the empty view, which is only visible while
     * the list has no rows. A code missing from the switch, such as 3, leaves the earlier text in
     * place.
     */
    private void showView() {
        empty_text.setVisibility(View.VISIBLE);
        empty_progress.setVisibility(View.GONE);
        switch (tabposition) {
            case 0://所有订单
                empty_text.setText(nullOrders[0]);
                break;
            case 1://已支付
                empty_text.setText(nullOrders[1]);
                break;
            case 2://未支付
                empty_text.setText(nullOrders[2]);
                break;
            case 4://已退费
                empty_text.setText(nullOrders[3]);
                break;
            case 5://申请退费
                empty_text.setText(nullOrders[4]);
                break;
            case 8://完成
                empty_text.setText(nullOrders[5]);
                break;
            case 9://已取消
                empty_text.setText(nullOrders[6]);
                break;

        }
    }


    /*
     * 获取订单列表数据
     */
    private void getOrderStateData(int tabposition) {
        // Captured so the callback can tell whether a newer request has started since this one.
        final int requestSeq = ++orderRequestSeq;
        // Clear at once so orders from the previous filter are not shown while the new ones load;
        // the empty view then shows its progress bar.
        orderStates.clear();
        leftAdapter.notifyDataSetChanged();

        empty_progress.setVisibility(View.VISIBLE);
        empty_text.setVisibility(View.GONE);
        JsonObject json = DoctorUtil.getHttpDefaultJsonParam(this);
        // identy_id is re-read from preferences on every load, replacing any value
        // onButtonClickListner stored.
        identy_id = prefs.getString("identyId", null);
        json.addProperty("identy_id", identy_id);
        // The parameter shadows the field of the same name; showView reads the field. Callers pass
        // the field, so both hold the same code.
        if (tabposition != 0)
            json.addProperty("state_type", tabposition + "");
        json.addProperty("token", token);
        json.addProperty("pay_channel", "000000");
        // Form-encoded POST with the business code and the JSON text as two body fields, a 12
        // second timeout, and the response taken as a raw stream.
        Ion.with(this)
                .load("http://api.service.example:8088/rmc/mobile/web")
                .setHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8")
                .setHeader("Accept", "application/json")
                .setTimeout(12 * 1000)
                .setBodyParameter("bs_code", "S_02010")
                .setBodyParameter("reqData", json.toString())
                .asInputStream()
                .setCallback(new FutureCallback<InputStream>() {

                    @Override
                    public void onCompleted(Exception e, InputStream arg1) {
                        // Example: the user picks "paid" and then "cancelled" quickly;
                        // orderRequestSeq becomes 2, and the reply to request 1 arrives with
                        // requestSeq 1 and is ignored.
                        if (requestSeq != orderRequestSeq)
                            return;
                        // An exception posts the network message; the parsing below runs only when
                        // a stream arrived.
                        if (e != null) {
                            Message msg = new Message();
                            msg.what = 1;
                            msg.obj = "网络异常,请检查网络设置!";
                            orderStateDataHandler.sendMessage(msg);
                        }
                        if (arg1 != null) {
                            try {
                                String json = DoctorUtil.streamToString(arg1);
                                // result 1 with rows fills the list; result 1 with no rows, or a
                                // null parse, shows the empty message; any other result posts the
                                // server's message, or the fallback text when it is empty.
                                Result data = gson.fromJson(json, new TypeToken<Result>() {
                                }.getType());
                                if (data != null) {
                                    if (data.result == 1) {
                                        if (data.data_list != null && data.data_list.size() > 0) {
                                            orderStates.addAll(data.data_list);
                                            leftAdapter.notifyDataSetChanged();
                                        } else {
                                            showView();
                                        }
                                    } else {
                                        Message msg = new Message();
                                        msg.what = data.result;
                                        msg.obj = TextUtils.isEmpty(data.message) ? "失败" : data.message;
                                        orderStateDataHandler.sendMessage(msg);
                                    }
                                } else {
                                    showView();
                                }
                            } catch (JsonSyntaxException e1) {
                                // Parse and read failures post fixed messages with what 1;
                                // orderStateDataHandler reads only msg.obj.
                                Message msg = new Message();
                                msg.what = 1;
                                msg.obj = "后台数据解析异常";
                                orderStateDataHandler.sendMessage(msg);
                            } catch (IOException e1) {
                                Message msg = new Message();
                                msg.what = 1;
                                msg.obj = "后台数据IO异常";
                                orderStateDataHandler.sendMessage(msg);
                            }
                        }
                    }
                });
    }

    /**
     * Created during construction on the main thread, so its messages run there and may touch
     * views. It clears the list, switches the empty view to its message and shows msg.obj in an
     * error dialog.
     */
    private Handler orderStateDataHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            orderStates.clear();
            leftAdapter.notifyDataSetChanged();
            showView();
            String message = (String) msg.obj;
            new SweetAlertDialog(UserAllOrderActivity.this, SweetAlertDialog.ERROR_TYPE)
                    .setContentText(message)
                    .setConfirmText("确认")
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            sDialog.cancel();
                        }
                    })
                    .show();
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // The detail screen signalled a change, so reload with the current filter.
            case RESULT_FLAG:
                if (resultCode == RESULT_OK) {
                    getOrderStateData(tabposition);
                }
                break;
            /*************************************************
             * 处理银联手机支付控件返回的支付结果
             ************************************************/
            case 10:
                // Handles the UnionPay plug-in result: pay_result is compared case-insensitively;
                // any value other than success, fail or cancel is ignored.
                if (resultCode == RESULT_OK) {
                    String str = data.getExtras().getString("pay_result");
                    if (str.equalsIgnoreCase("success")) {
                        if (data.hasExtra("result_data")) {
                            String result = data.getExtras().getString("result_data");
                            // The signed payload is parsed into sign and data and checked with
                            // RSAUtil.verify, using the same "00" mode string passed to startPay.
                            // Only a verified result is confirmed with the server; a JSONException
                            // ends the branch with nothing shown.
                            try {
                                JSONObject resultJson = new JSONObject(result);
                                String sign = resultJson.getString("sign");
                                String dataOrg = resultJson.getString("data");
                                boolean ret = RSAUtil.verify(dataOrg, sign, "00");
                                if (ret) {
                                    // 验证通过后，向后台确认订单
                                    confirmPay(identy_id, order_number, "00");
                                } else {
                                    Toast.makeText(this, "支付失败", Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                            }
                        } else {
                            // 无签名数据时，直接向后台确认订单
                            confirmPay(identy_id, order_number, "00");
                        }

                    } else if (str.equalsIgnoreCase("fail")) {
                        Toast.makeText(this, "支付失败", Toast.LENGTH_SHORT).show();
                    } else if (str.equalsIgnoreCase("cancel")) {
                        Toast.makeText(this, "用户取消支付", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            default:
                break;
        }


    }

    @Override
    //订单继续支付方法
    public void onButtonClickListner(final OrderState bean) {
        // Stored first so a UnionPay result arriving later in onActivityResult can confirm this
        // order.
        identy_id = bean.identy_id;
        order_number = bean.order_number;

        loadDialog.setTitleText("正在检测订单是否可支付...");
        loadDialog.show();

        // Body for the check before paying: default parameters plus hospital, identity, order
        // number, token and channel.
        JsonObject json = DoctorUtil.getHttpDefaultJsonParam(this);
        json.addProperty("hos_code", bean.hos_code);
        json.addProperty("identy_id", bean.identy_id);
        json.addProperty("order_number", bean.order_number);
        json.addProperty("token", token);
        json.addProperty("pay_channel", "000000");

        // 20 second timeout, longer than the list request.
        Ion.with(this)
                .load("http://api.service.example:8088/rmc/mobile/web")
                .setHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8")
                .setHeader("Accept", "application/json")
                .setTimeout(20 * 1000)
                .setBodyParameter("bs_code", "S_02011")
                .setBodyParameter("reqData", json.toString())
                .asInputStream()
                .setCallback(new FutureCallback<InputStream>() {
                    @Override
                    public void onCompleted(Exception ex, InputStream inputStream) {
                        // Dismissed first so the loading dialog closes on every outcome, including
                        // errors.
                        loadDialog.dismiss();
                        if (ex != null) {
                            Message msg = new Message();
                            msg.what = 1;
                            msg.obj = "网络异常,请检查网络设置!";
                            eventHandler.sendMessage(msg);
                        }
                        if (inputStream != null) {
                            try {
                                String json = DoctorUtil.streamToString(inputStream);
                                Result data = gson.fromJson(json, Result.class);

                                // On success an order whose pay_mode_name is on-site payment goes
                                // straight to confirmPay with the order's own pay_mode and no
                                // payment SDK; every other order asks the server for payment data
                                // through dealOrder.
                                if (data.result == 1) {
                                    if (TextUtils.equals(bean.pay_mode_name, "现场支付")) {
                                        //现场支付
                                        confirmPay(bean.identy_id, bean.order_number, bean.pay_mode);
                                    } else {
                                        dealOrder(bean, DealState.PAY, null);
                                    }
                                } else {
                                    // Any result other than 1 is shown via eventHandler, which
                                    // also reloads the list.
                                    Message msg = new Message();
                                    msg.what = data.result;
                                    msg.obj = TextUtils.isEmpty(data.message) ? "失败" : data.message;
                                    eventHandler.sendMessage(msg);
                                }

                            } catch (JsonSyntaxException e1) {
                                Message msg = new Message();
                                msg.what = 1;
                                msg.obj = "后台数据解析异常";
                                eventHandler.sendMessage(msg);
                            } catch (IOException e1) {
                                Message msg = new Message();
                                msg.what = 1;
                                msg.obj = "后台数据IO异常";
                                eventHandler.sendMessage(msg);
                            }
                        }
                    }
                });
    }

    @Override
    //订单取消点击监听
    public void onCancelClickListner(OrderState bean) {
        // The adapter has already asked the user to confirm before this is called; cancelling
        // sends no reason.
        dealOrder(bean, DealState.CANCEL, null);
    }

    /**
     * 对订单进行处理(支付/取消/退费)
     *
     * @param bean      订单
     * @param dealState 操作类型
     * @param reason    退费原因
     */
    public void dealOrder(final OrderState bean, final DealState dealState, final String reason) {
        // Each action maps to its own business code; the rest of the request is shared.
        loadDialog.setTitleText("正在处理...");
        loadDialog.show();
        String bsCode = null;
        switch (dealState) {
            case PAY:
                bsCode = "T_02030";
                break;
            case CANCEL:
                bsCode = "T_02021";
                break;
            case RETURN:
                bsCode = "T_02080";
                break;
        }

        JsonObject json = DoctorUtil.getHttpDefaultJsonParam(this);
        // Body fields differ by action: CANCEL sends only order_number (with token and channel),
        // PAY adds identy_id, RETURN adds identy_id and hos_code.
        if (dealState != DealState.CANCEL) {
            if (dealState == DealState.RETURN) {
                json.addProperty("hos_code", bean.hos_code);
            }
            json.addProperty("identy_id", bean.identy_id);
        }
        json.addProperty("order_number", bean.order_number);
        json.addProperty("token", token);
        // A blank reason is left out: "  " trims to empty and adds nothing, while a rid such as
        // "3" is sent as reason.
        if (reason != null && !reason.trim().equals(""))
            json.addProperty("reason", reason);
        json.addProperty("pay_channel", "000000");
        // 12 second timeout; bs_code is one of the three codes chosen above.
        Ion.with(this)
                .load("http://api.service.example:8088/rmc/mobile/web")
                .setHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8")
                .setHeader("Accept", "application/json")
                .setTimeout(12 * 1000)
                .setBodyParameter("bs_code", bsCode)
                .setBodyParameter("reqData", json.toString())
                .asInputStream()
                .setCallback(new FutureCallback<InputStream>() {
                    @Override
                    public void onCompleted(Exception ex, InputStream inputStream) {
                        loadDialog.dismiss();
                        if (ex != null) {
                            Message msg = new Message();
                            msg.what = 1;
                            msg.obj = "网络异常,请检查网络设置!";
                            eventHandler.sendMessage(msg);
                        }
                        if (inputStream != null) {
                            try {
                                // The body is copied into a byte-array stream so it can be read
                                // twice: mark with the full available length, read once as text,
                                // then reset to the start so the branch below can parse it with
                                // its own type.
                                InputStream is = DoctorUtil.getByteArrayInputStream(inputStream);
                                is.mark(is.available());
                                String json = DoctorUtil.streamToString(is);

                                is.reset();

                                // PAY branches on pay_mode: "21" uses the WeChat SDK, "ST" the
                                // Alipay PayTask and "08" the UnionPay plug-in. Any other pay_mode
                                // parses nothing and posts nothing, leaving only the dismissed
                                // loading dialog.
                                if (dealState == DealState.PAY) {
                                    if (TextUtils.equals(bean.pay_mode, "21")) {
                                        //微信支付
                                        HttpRequestResult<WeixinPayInfo> data = gson.fromJson(DoctorUtil.streamToString(is), new TypeToken<HttpRequestResult<WeixinPayInfo>>() {
                                        }.getType());
                                        // checkValidity on the parsed result decides whether the
                                        // WeChat branch goes on; on false a fixed message is
                                        // posted and nothing else runs.
                                        if (!data.checkValidity()) {
                                            Message msg = new Message();
                                            msg.what = data.result;
                                            msg.obj = "微信支付异常！";
                                            eventHandler.sendMessage(msg);
                                            return;
                                        }
                                        if (data.result == 1) {
                                            // Registers with the app id from the response and
                                            // checks three things in order: registration, an
                                            // installed WeChat app, and a supported API level at
                                            // or above a fixed minimum. The message names the
                                            // first check that failed.
                                            IWXAPI msgApi = WXAPIFactory.createWXAPI(UserAllOrderActivity.this, data.data.pay_infos.appId, false);
                                            boolean isRegistApp = msgApi.registerApp(data.data.pay_infos.appId);
                                            boolean isWXInstalled = msgApi.isWXAppInstalled();
                                            boolean isWXSupportApi = msgApi.getWXAppSupportAPI() >= 570425345 ? true : false;
                                            if (!isRegistApp || !isWXInstalled || !isWXSupportApi) {
                                                Message msg = new Message();
                                                msg.what = 1;
                                                if (!isRegistApp)
                                                    msg.obj = "注册到微信失败";
                                                else if (!isWXInstalled)
                                                    msg.obj = "未安装微信";
                                                else
                                                    msg.obj = "当期版本微信不支持支付功能，请升级";
                                                eventHandler.sendMessage(msg);

                                                return;
                                            }

                                            // The order's identity and number are written under
                                            // the weixin_ keys before sendReq; apply() writes to
                                            // disk in the background, but the values are readable
                                            // from the preferences at once.
                                            SharedPreferences.Editor editor = prefs.edit();
                                            editor.putString("weixin_identy_id", bean.identy_id);
                                            editor.putString("weixin_order_number", bean.order_number);
                                            editor.apply();
                                            PayReq req = new PayReq();
                                            // ApplicationConst.APP_ID is a shared static, set to
                                            // this payment's app id; the request fields are copied
                                            // one to one from pay_infos.
                                            ApplicationConst.APP_ID = data.data.pay_infos.appId;
                                            req.appId = data.data.pay_infos.appId;
                                            req.partnerId = data.data.pay_infos.partnerId;
                                            req.prepayId = data.data.pay_infos.prepayId;
                                            req.nonceStr = data.data.pay_infos.nonceStr;
                                            req.timeStamp = data.data.pay_infos.timeStamp;
                                            req.packageValue = data.data.pay_infos.packageValue;
                                            req.sign = data.data.pay_infos.sign;
                                            // sendReq hands the payment to WeChat; no result comes
                                            // back into this method or this activity's handlers.
                                            msgApi.sendReq(req);
                                        } else {
                                            Message msg = new Message();
                                            msg.what = data.result;
                                            msg.obj = data.message;
                                            eventHandler.sendMessage(msg);
                                        }
                                    } else if (TextUtils.equals(bean.pay_mode, "ST")) {
                                        //支付宝支付
                                        HttpRequestResult<AliPayInfo> data = gson.fromJson(DoctorUtil.streamToString(is), new TypeToken<HttpRequestResult<AliPayInfo>>() {
                                        }.getType());
                                        // Alipay needs a non-empty pay_info string. The task
                                        // parameters must stay in the order doInBackground reads
                                        // them: pay_info, order_number, pay_mode, identy_id.
                                        if (data.result == 1 && !TextUtils.isEmpty(data.data.pay_info)) {
                                            new PayAsyncTask().execute(data.data.pay_info, bean.order_number, bean.pay_mode, bean.identy_id);
                                        } else {
                                            Message msg = new Message();
                                            msg.what = data.result;
                                            msg.obj = TextUtils.isEmpty(data.message) ? "失败" : data.message;
                                            eventHandler.sendMessage(msg);
                                        }
                                    } else if (TextUtils.equals(bean.pay_mode, "08")) {
                                        //银联支付
                                        HttpRequestResult<UppayInfo> data = gson.fromJson(DoctorUtil.streamToString(is), new TypeToken<HttpRequestResult<UppayInfo>>() {
                                        }.getType());
                                        // UnionPay needs a non-empty tn; the outcome returns later
                                        // through onActivityResult and is confirmed there.
                                        if (data.result == 1 && !TextUtils.isEmpty(data.data.pay_infos.tn)) {
                                            UPPayAssistEx.startPay(UserAllOrderActivity.this, null, null, data.data.pay_infos.tn, "00");
                                        } else {
                                            Message msg = new Message();
                                            msg.what = data.result;
                                            msg.obj = TextUtils.isEmpty(data.message) ? "失败" : data.message;
                                            eventHandler.sendMessage(msg);
                                        }
                                    }

                                } else {
                                    // CANCEL and RETURN share a plain Result; on success a dialog
                                    // titled with the server's message reloads the list when
                                    // confirmed.
                                    Result data = gson.fromJson(DoctorUtil.streamToString(is), Result.class);
                                    if (data.result == 1) {
                                        new SweetAlertDialog(UserAllOrderActivity.this, SweetAlertDialog.SUCCESS_TYPE)
                                                .setTitleText(data.message)
                                                .setConfirmText("确认")
                                                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                    @Override
                                                    public void onClick(SweetAlertDialog sDialog) {
                                                        sDialog.dismiss();
                                                        getOrderStateData(tabposition);
                                                    }
                                                })
                                                .show();
                                    } else {
                                        Message msg = new Message();
                                        msg.what = data.result;
                                        msg.obj = TextUtils.isEmpty(data.message) ? "失败" : data.message;
                                        eventHandler.sendMessage(msg);
                                    }
                                }
                            } catch (JsonSyntaxException e1) {
                                // Any parse or read failure in any branch ends here with a fixed
                                // message.
                                Message msg = new Message();
                                msg.what = 1;
                                msg.obj = "后台数据解析异常";
                                eventHandler.sendMessage(msg);
                            } catch (IOException e1) {
                                Message msg = new Message();
                                msg.what = 1;
                                msg.obj = "后台数据IO异常";
                                eventHandler.sendMessage(msg);
                            }
                        }
                    }
                });
    }

    /**
     * 操作类型
     */
    private enum DealState {
        PAY, CANCEL, RETURN
    }

    /**
     * Used for every failure outside the list load. It reloads the list before showing msg.obj, so
     * the rows match the server after a failed action; the reload also resets identy_id from
     * preferences.
     */
    private Handler eventHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            getOrderStateData(tabposition);
            String message = (String) msg.obj;
            new SweetAlertDialog(UserAllOrderActivity.this, SweetAlertDialog.ERROR_TYPE)
                    .setContentText(message)
                    .setConfirmText("确认")
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            sDialog.cancel();
                        }
                    })
                    .show();
        }
    };

    /**
     * Receives the Alipay result from PayAsyncTask's background thread and handles it on the main
     * thread, where toasts and dialogs may be shown.
     */
    private Handler payHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    Bundle data = (Bundle) msg.obj;
                    // confirmPay uses the identity, order number and pay mode carried in the
                    // Bundle when the task ran, not the activity fields, so it confirms the order
                    // that was actually paid.
                    PayResult payResult = new PayResult(data.getString("result"));
                    String resultInfo = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultInfo, "9000")) {
                        Toast.makeText(UserAllOrderActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
                        confirmPay(data.getString("identy_id"), data.getString("order_number"), data.getString("pay_mode"));
                    } else if (TextUtils.equals(resultInfo, "8000")) {
                        // 判断resultStatus 为“8000”则代表支付结果确认中，
                        Toast.makeText(UserAllOrderActivity.this, "支付结果确认中", Toast.LENGTH_SHORT).show();
                    } else {
                        // 其他值就可以判断为支付失败，
                        Toast.makeText(UserAllOrderActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * 向服务器确认订单
     *
     * @param identy_id    标识ID
     * @param order_number 订单号
     * @param pay_mode     支付模式
     */
    private void confirmPay(String identy_id, String order_number, String pay_mode) {
        // Final step of every payment path: on-site orders, verified UnionPay results and Alipay
        // success all end here.
        loadDialog.setTitleText("正在确认订单...");
        loadDialog.show();

        // Unlike dealOrder, the confirmation carries pay_mode so the server knows how the order
        // was paid.
        JsonObject json = DoctorUtil.getHttpDefaultJsonParam(this);
        json.addProperty("identy_id", identy_id);
        json.addProperty("order_number", order_number);
        json.addProperty("token", token);
        json.addProperty("pay_channel", "000000");
        json.addProperty("pay_mode", pay_mode);
        // 20 second timeout.
        Ion.with(this)
                .load("http://api.service.example:8088/rmc/mobile/web")
                .setHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8")
                .setHeader("Accept", "application/json")
                .setTimeout(20 * 1000)
                .setBodyParameter("bs_code", "T_02031")
                .setBodyParameter("reqData", json.toString())
                .asInputStream()
                .setCallback(new FutureCallback<InputStream>() {
                    @Override
                    public void onCompleted(Exception e, InputStream inputStream) {
                        // Dismissed first so the loading dialog closes on every outcome.
                        loadDialog.dismiss();
                        if (e != null) {
                            Message msg = new Message();
                            msg.what = 1;
                            msg.obj = "网络异常,请检查网络设置!";
                            eventHandler.sendMessage(msg);
                        }
                        if (inputStream != null) {
                            try {
                                // Only result and message are read from the SubmitResult response;
                                // success shows a dialog that reloads the list when confirmed.
                                HttpRequestResult<SubmitResult> data = gson.fromJson(DoctorUtil.streamToString(inputStream), new TypeToken<HttpRequestResult<SubmitResult>>() {
                                }.getType());
                                if (data.result == 1) {
                                    new SweetAlertDialog(UserAllOrderActivity.this, SweetAlertDialog.SUCCESS_TYPE)
                                            .setTitleText(data.message)
                                            .setConfirmText("确认")
                                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                @Override
                                                public void onClick(SweetAlertDialog sDialog) {
                                                    sDialog.dismiss();
                                                    getOrderStateData(tabposition);
                                                }
                                            })
                                            .show();
                                } else {
                                    Message msg = new Message();
                                    msg.what = data.result;
                                    msg.obj = TextUtils.isEmpty(data.message) ? "失败" : data.message;
                                    eventHandler.sendMessage(msg);
                                }
                            } catch (JsonSyntaxException e1) {
                                Message msg = new Message();
                                msg.what = 1;
                                msg.obj = "后台数据解析异常";
                                eventHandler.sendMessage(msg);
                            } catch (IOException e1) {
                                Message msg = new Message();
                                msg.what = 1;
                                msg.obj = "后台数据IO异常";
                                eventHandler.sendMessage(msg);
                            }
                        }
                    }
                });
    }

    /**
     * doInBackground runs off the main thread; the result string from PayTask.pay is packed with
     * the order's keys into a Bundle and posted to payHandler. execute must be given exactly four
     * strings in the order read below.
     */
    class PayAsyncTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            String pay_info = params[0];
            String order_number = params[1];
            String pay_mode = params[2];
            String identy_id = params[3];

            PayTask alipay = new PayTask(UserAllOrderActivity.this);
            String result = alipay.pay(pay_info, true);

            Message msg = new Message();
            msg.what = SDK_PAY_FLAG;
            Bundle data = new Bundle();
            data.putString("result", result);
            data.putString("order_number", order_number);
            data.putString("pay_mode", pay_mode);
            data.putString("identy_id", identy_id);
            msg.obj = data;
            payHandler.sendMessage(msg);

            return null;
        }
    }

    /*
     *OrderState 订单 javabean 属性信息
     */
    public class OrderState {
        public String name;//类型名称
        public String user_name;//用户名
        public String identy_id;//用户证件号
        public String order_number;//订单号
        public String hos_code;//医院号
        public String hos_name;//医院名
        public String state;//订单状态
        public String pay_mode;//支付模式
        public String pay_mode_name;//支付模式名字
        public String exe_date;//执行日期
        public String state_date;//状态时间
        public String total_fee;//费用
        /**
         * Parsed with DoctorUtil.parseInt; a value above 0 shows the ss_pay layout, and null or 0
         * hides it.
         */
        private String ss_pay;//社保卡
        /**
         * Only the exact string "1" shows the refunded label.
         */
        private String refunded;//退费标记,1:已退费
        /**
         * Value 1 together with the paid state shows the refund button.
         */
        private int refundable;//是否可申请退费
        public String order_type;
        /**
         * When non-empty and the order is paid or unpaid, the row draws it as a barcode.
         */
        private String card_no;//可用于扫码验证的就诊码
        public String order_user;//订单领取人
    }

    /*
      * Result 请求执行结果　javabean 属性信息
     */
    private class Result {
        int result;
        String message;
        ArrayList<OrderState> data_list;
    }

    /**
     * Draws rows straight from the list it was given; getItemId returns the position, so ids are
     * not stable across reloads.
     */
    class OrderStateAdapter extends BaseAdapter {

        private Context context; // 上下文环境
        private CustomButtonListener<OrderState> buttonListener;
        private ArrayList<OrderState> beans; // 订单列表数据集
        /**
         * Reassigned on every getView call; only the local use within that call matters.
         */
        private viewHolder holder; // viewHolder 声明
        private LayoutInflater inflater; // 用来把list布局实例化到convertView中

        public void setCustomButtonListener(CustomButtonListener<OrderState> listener) {
            this.buttonListener = listener;
        }

        public OrderStateAdapter(Context context, ArrayList<OrderState> beans) {
            // 把参数传递给成员变量
            this.context = context;
            this.beans = beans;
            inflater = LayoutInflater.from(context);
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

        /**
         * Rows are recycled, so each branch below sets visibility and listeners in both
         * directions; a branch that set only one would leave the previous order's state on a
         * reused row.
         */
        @Override
        public View getView(final int position , View convertView, ViewGroup parent) {

            // A fresh holder is filled when a row is inflated; a recycled row replaces it with the
            // holder saved in its tag.
            holder = new viewHolder();
            final OrderState bean = (OrderState) getItem(position);

            if (convertView == null) {
                convertView = inflater.inflate(
                        R.layout.user_all_order_item, parent, false);

                holder.order_mark = (ImageView) convertView
                        .findViewById(R.id.order_mark);
                holder.user_order_type = (TextView) convertView
                        .findViewById(R.id.user_order_type);
                holder.user_order_pay = (TextView) convertView
                        .findViewById(R.id.user_order_pay);
                holder.user_order_name = (TextView) convertView
                        .findViewById(R.id.user_order_name);
                holder.user_order_pid = (TextView) convertView
                        .findViewById(R.id.user_order_pid);
                holder.user_order_number = (TextView) convertView
                        .findViewById(R.id.user_order_number);
                holder.user_order_hospital = (TextView) convertView
                        .findViewById(R.id.user_order_hospital);
                holder.user_order_date = (TextView) convertView
                        .findViewById(R.id.user_order_date);
                holder.user_order_schedule = (TextView) convertView
                        .findViewById(R.id.user_order_schedule);
                holder.cancel = (TextView) convertView
                        .findViewById(R.id.user_order_cancel);
                holder.returnOrder = (TextView) convertView
                        .findViewById(R.id.user_order_return);
                holder.img_order_disabled = (ImageView) convertView
                        .findViewById(R.id.img_order_disabled);
                holder.returned = (TextView) convertView
                        .findViewById(R.id.user_order_refunded);
                holder.cardImageView = (ImageView) convertView.findViewById(R.id.barcode);
                holder.ss_pay_layout = convertView.findViewById(R.id.ss_pay_layout);
                convertView.setTag(holder);
            } else {
                holder = (viewHolder) convertView.getTag();
            }

            // order_mark is null-checked because the layout may lack it. "01" and "21" get their
            // own icons, and every other pay_mode, including "ST" and "08", shows the alipay
            // drawable.
            if (holder.order_mark != null) {
                if (TextUtils.equals(bean.pay_mode, "01")) {
                    holder.order_mark.setImageResource(R.drawable.xianchang);
                } else if (TextUtils.equals(bean.pay_mode, "21")) {
                    holder.order_mark.setImageResource(R.drawable.weixin);
                } else {
                    holder.order_mark.setImageResource(R.drawable.alipay);
                }
            }

            String state = bean.state;
            // Unpaid orders show cancel, and show the pay button unless payment is on-site. Click
            // listeners are attached only when a buttonListener is set; otherwise the buttons keep
            // whatever listener a recycled row had.
            if (TextUtils.equals(state, "未支付")) {
                if (TextUtils.equals(bean.pay_mode_name, "现场支付")) {
                    holder.user_order_schedule.setVisibility(View.GONE);
                } else {
                    holder.user_order_schedule.setVisibility(View.VISIBLE);
                }
                holder.cancel.setVisibility(View.VISIBLE);

                if (this.buttonListener != null) {
                    holder.user_order_schedule.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            buttonListener.onButtonClickListner(bean);
                        }
                    });
                    holder.cancel.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Cancelling asks for confirmation first; only the confirm button
                            // reaches onCancelClickListner.
                            new SweetAlertDialog(UserAllOrderActivity.this, SweetAlertDialog.WARNING_TYPE)
                                    .setTitleText("确定取消此订单？")
                                    .setConfirmText("确认")
                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sDialog) {
                                            sDialog.cancel();
                                            buttonListener.onCancelClickListner(bean);
                                        }
                                    })
                                    .setCancelText("取消")
                                    .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        public void onClick(SweetAlertDialog dialog) {
                                            dialog.cancel();
                                        }
                                    })
                                    .show();
                        }
                    });
                }
            } else {
                // Any state other than unpaid hides both buttons.
                holder.user_order_schedule.setVisibility(View.GONE);
                holder.cancel.setVisibility(View.GONE);
            }

            // The refund button needs both the paid state and refundable == 1.
            if (TextUtils.equals(state, "已支付") && bean.refundable == 1) {
                holder.returnOrder.setVisibility(View.VISIBLE);
                holder.returnOrder.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The reason list is fetched on each tap; the callback gets the reasons,
                        // or null when the request failed.
                        queryRefundReasonList(bean.hos_code, bean.order_number, new CallBack() {
                            @Override
                            public void callback(Object data) {
                                ArrayList<OrderVariousFragment.RefundReason> refundReasons = new ArrayList<>();
                                if (data != null)
                                    refundReasons = (ArrayList<OrderVariousFragment.RefundReason>) data;
                                // With no reasons the refund goes ahead without one; for the one
                                // hos_code compared here the user must first confirm a warning
                                // dialog.
                                if (refundReasons == null || refundReasons.isEmpty()) {
                                    if (TextUtils.equals(bean.hos_code, "510114000001")) {
                                        AlertDialog.Builder builder = getAlertDialogBuilder();
                                        builder.setTitle("申请退费并且取消此订单？");
                                        builder.setMessage("退号后不能再预约当天同一科室号，只能到医院现场挂号，请确认是否退号。");
                                        builder.setIcon(R.drawable.warning_circle);
                                        // The negative button carries the confirm action and the
                                        // positive button only closes the dialog.
                                        builder.setNegativeButton("确认", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dealOrder(bean, DealState.RETURN, null);
                                            }
                                        });
                                        builder.setPositiveButton("取消", null);
                                        builder.show();
                                    } else
                                        dealOrder(bean, DealState.RETURN, null);
                                } else {
                                    // A placeholder is put at index 0 so the spinner opens on a
                                    // prompt that confirming rejects.
                                    OrderVariousFragment.RefundReason defaultItem = new OrderVariousFragment.RefundReason();
                                    defaultItem.name = "请选择退费原因";
                                    refundReasons.add(0, defaultItem);
                                    // The spinner is inflated as the dialog's content view;
                                    // ArrayAdapter shows each RefundReason through its toString.
                                    final Spinner spinner = (Spinner) inflater.inflate(R.layout.spinner, null);
                                    ArrayAdapter<OrderVariousFragment.RefundReason> adapter = new ArrayAdapter<OrderVariousFragment.RefundReason>(UserAllOrderActivity.this, R.layout.spinner_item_2, refundReasons);
                                    adapter.setDropDownViewResource(R.layout.spinner_drop_down_item);
                                    spinner.setAdapter(adapter);

                                    AlertDialog.Builder builder = getAlertDialogBuilder();
                                    builder.setTitle("申请退费并且取消此订单？");
                                    if (TextUtils.equals(bean.hos_code, "510114000001"))
                                        builder.setMessage("退号后不能再预约当天同一科室号，只能到医院现场挂号，请确认是否退号。");
                                    builder.setIcon(R.drawable.warning_circle);
                                    builder.setView(spinner);
                                    builder.setNegativeButton("确认", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The chosen reason is accepted only when its rid is
                                            // non-empty and it is not the placeholder; the rid,
                                            // not the name, is sent as the reason, and the dialog
                                            // is cancelled only on success.
                                            OrderVariousFragment.RefundReason item = (OrderVariousFragment.RefundReason) spinner.getSelectedItem();
                                            String selectedStr = item.name;
                                            if (item == null
                                                    || item.rid == null
                                                    || item.rid.equals("")
                                                    || selectedStr == null
                                                    || selectedStr.equals("请选择退费原因")) {
                                                Toast.makeText(UserAllOrderActivity.this, "请选择退费原因", Toast.LENGTH_LONG).show();
                                            } else {
                                                dealOrder(bean, DealState.RETURN, item.rid);
                                                dialog.cancel();
                                            }
                                        }
                                    });
                                    builder.setPositiveButton("取消", null);
                                    builder.show();
                                }
                            }
                        });
                    }
                });
            } else
                holder.returnOrder.setVisibility(View.GONE);

            // The voided state shows an overlay image; every other state hides it.
            if (TextUtils.equals(state, "已作废")) {
                holder.img_order_disabled.setVisibility(View.VISIBLE);
            } else {
                holder.img_order_disabled.setVisibility(View.GONE);
            }
            // The title is the order type with its state in brackets, e.g. "name(state)".
            holder.user_order_type.setText(String.format("%s(%s)", bean.name, state));
            holder.user_order_pay.setText("支付:¥ " + bean.total_fee);
            holder.user_order_name.setText(bean.user_name);
            // Each digit that has six digits before it and four after it becomes '*'. An 18-digit
            // id keeps its first 6 and last 4 digits and masks 8; 17 digits followed by 'X' masks
            // indices 6 to 12, so 7 stars and the digit before 'X' stays visible.
            holder.user_order_pid.setText(bean.identy_id.replaceAll("(?<=\\d{6})\\d(?=\\d{4})", "*"));
            holder.user_order_number.setText(bean.order_number);
            holder.user_order_hospital.setText(bean.hos_name);
            holder.user_order_date.setText(bean.state_date);
            if (bean.refunded != null && bean.refunded.equals("1"))
                holder.returned.setVisibility(View.VISIBLE);
            else
                holder.returned.setVisibility(View.GONE);

            if (holder.cardImageView != null) {
                // The barcode is shown only for paid or unpaid orders with a non-empty card_no; in
                // every other case it is hidden and its listener cleared, so a recycled row does
                // not keep the old one.
                if (TextUtils.equals(state, "已支付") || TextUtils.equals(state, "未支付")) {
                    if (!TextUtils.isEmpty(bean.card_no)) {
                        holder.cardImageView.setVisibility(View.VISIBLE);

                        Bitmap bitmap = null;
                        try {
                            // Width is 300 dp in pixels and height a third of that: density 2.0
                            // gives 600 by 200, density 1.5 gives 450 by 150. On a WriterException
                            // the image keeps its previous bitmap.
                            bitmap = DoctorUtil.createBarcode(bean.card_no, (int) (300 * density), (int) (300 * density) / 3, 0);
                        } catch (WriterException e) {
                            e.printStackTrace();
                        }
                        if (bitmap != null) {
                            holder.cardImageView.setImageBitmap(bitmap);
                        }

                        // Tapping the small barcode opens a dialog showing the same code.
                        holder.cardImageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showQRCodeDialog(bean.card_no);
                            }
                        });
                    } else {
                        holder.cardImageView.setVisibility(View.GONE);
                        holder.cardImageView.setOnClickListener(null);
                    }
                } else {
                    holder.cardImageView.setVisibility(View.GONE);
                    holder.cardImageView.setOnClickListener(null);
                }
            }

            // The social-insurance layout shows only for a parsed value above 0.
            Integer ssPayVal = DoctorUtil.parseInt(bean.ss_pay);
            if (ssPayVal != null && ssPayVal > 0)
                holder.ss_pay_layout.setVisibility(View.VISIBLE);
            else holder.ss_pay_layout.setVisibility(View.GONE);

            return convertView;
        }

        /**
         * Saved as the row's tag so recycled rows skip findViewById; order_mark and cardImageView
         * may be null and are checked before use.
         */
        public class viewHolder {
            public ImageView order_mark;
            public ImageView img_order_disabled;
            public ImageView cardImageView;
            public TextView user_order_type;
            public TextView user_order_pay;
            public TextView user_order_name;
            public TextView user_order_pid;
            public TextView user_order_number;
            public TextView user_order_hospital;
            public TextView user_order_date;
            public TextView user_order_schedule;
            public TextView cancel;
            public TextView returnOrder;
            public TextView returned;
            public View ss_pay_layout;
        }
    }

    /**
     * Renders the code at the same size as the row barcode into its own layout and shows it in a
     * plain dialog; if rendering fails the dialog still opens with an empty image.
     */
    private void showQRCodeDialog(final String data) {
        final View dialogView = LayoutInflater.from(this).inflate(R.layout.medical_card_barcode, null);
        ImageView imageView = (ImageView) dialogView.findViewById(R.id.barcode);

        Bitmap bitmap = null;
        try {
            bitmap = DoctorUtil.createBarcode(data, (int) (300 * density), (int) (300 * density) / 3, 0);
        } catch (WriterException e) {
            e.printStackTrace();
        }
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }

        new AlertDialog.Builder(this).setView(dialogView).create().show();
    }

    /*查询退费原因*/
    private void queryRefundReasonList(String hos_code, String order_number, final CallBack callback) {
        JsonObject json = DoctorUtil.getHttpDefaultJsonParam(this);
        json.addProperty("hos_code", hos_code);
        json.addProperty("order_number", order_number);
        json.addProperty("token", token);
        json.addProperty("pay_channel", "000000");

        httpRequest("http://api.service.example:8088/rmc/mobile/web", json, "S_02016", new HttpRequestCallBack() {
            @Override
            public void beforeRequest() {
                // Shows the shared loading dialog before the request is sent.
                loadDialog.setTitleText("正在处理...");
                loadDialog.show();
            }

            @Override
            public boolean afterRequest() {
                // Closes the loading dialog once the request has finished.
                loadDialog.dismiss();
                return false;
            }

            @Override
            public void onReturnString(String bodyString) {
                // result 1 hands data_list to the callback; any other result goes through error,
                // so the message is shown and the callback still runs.
                HttpRequestResult<OrderVariousFragment.RefundReason> data = gson.fromJson(
                        bodyString, new TypeToken<HttpRequestResult<OrderVariousFragment.RefundReason>>() {
                        }.getType());
                if (data.result == 1) {
                    if (callback != null)
                        callback.callback(data.data_list);
                } else
                    error(TextUtils.isEmpty(data.message) ? "失败" : data.message);
            }

            @Override
            public void error(Object errData) {
                // A non-null error is posted to eventHandler, which reloads the list and shows a
                // dialog. The callback then gets null in every case, and the refund button treats
                // null like an empty reason list, so it continues without a reason.
                if (errData != null) {
                    Message msg = new Message();
                    msg.what = 1;
                    msg.obj = errData;
                    eventHandler.sendMessage(msg);
                }
                if (callback != null)
                    callback.callback(null);
            }
        });
    }
}
