/*
 * Shows a patient's pending registration fees at one hospital and walks the user through paying
 * one of them. onCreate builds the list and calls getData, which posts a request and fills the
 * patient header and the fee rows. Tapping a row's pay button reaches onButtonClickListner, which
 * stores that fee, fetches the payment methods and shows a picker. The chosen method goes into
 * createOrder, which creates the order and then either starts payment through PayOrderHelper or
 * defers it. payFinishListener turns each payment result code into a dialog or a jump to the order
 * screen.
 */
package com.valdavel.doctorQH.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;
import com.valdavel.doctorQH.model.HttpRequestResult;
import com.valdavel.doctorQH.model.pay.PayModelBean;
import com.valdavel.doctorQH.util.CustomButtonListener;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.valdavel.doctorQH.util.PayOrderHelper;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Acts as its own row-button listener, so the adapter hands each tapped HospitalRegister straight
 * back to onButtonClickListner.
 */
public class HospitalRegisterActivity extends BaseAppCompatActivity implements CustomButtonListener<HospitalRegisterActivity.HospitalRegister> {

    private OutPatientServiceAdapter adapter;

    private ListView listview;
    private Gson gson = new Gson();
    private View header_view;
    private View empty_view;
    private TextView nameText, sexText, ageText, empty_text;
    private ProgressBar empty_progress;
    /**
     * The same list object is passed to the adapter, so clearing or refilling it here and then
     * calling notifyDataSetChanged is all it takes to redraw the rows.
     */
    private ArrayList<HospitalRegister> beans;
    /**
     * Comes from the hospital_code extra and is sent with every request in the screen.
     */
    private String hos_code;
    private String identy_id;
    /**
     * Read from preferences rather than the intent; it is sent only by createOrder, while
     * identy_id from the intent identifies the patient in every request.
     */
    public String agent_identy_id;
    private SharedPreferences prefs;
    private String token;
    /**
     * One progress dialog is shared by the pay-method query and the order request; each callback
     * dismisses it before it handles the result.
     */
    private SweetAlertDialog loadDialog;

    /**
     * Set on each button tap and sent later as pay_fee by createOrder, so it always holds the fee
     * of the last row tapped.
     */
    private String pay_fee;
    private String charge_list;
    /**
     * Stays null until the user picks an entry in the pay-method dialog; createOrder and the later
     * pay call both read it.
     */
    private String pay_mode;
    private String order_number;

    private static final int SDK_PAY_FLAG = 1;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hospital_register);

        Intent intent = getIntent();
        hos_code = intent.getStringExtra("hospital_code");
        identy_id = intent.getStringExtra("identyId");

        // The token and the agent id are read once here, so any change to the stored values takes
        // effect only when the screen is reopened.
        prefs = getSharedPreferences("com.valdavel.doctorQH",
                Context.MODE_PRIVATE);
        agent_identy_id = prefs.getString("identyId", null);
        token = prefs.getString("token", null);

        initActionBar();

        loadDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
        loadDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
        // Not cancelable, so the user can't dismiss the spinner while a request is running; only
        // the callbacks hide it.
        loadDialog.setCancelable(false);

        nameText = (TextView) findViewById(R.id.nameText);
        sexText = (TextView) findViewById(R.id.sexText);
        ageText = (TextView) findViewById(R.id.ageText);
        listview = (ListView) findViewById(R.id.choose_list_left);
        // The header is added before setAdapter, which keeps it above the rows; the adapter itself
        // still counts positions from the first fee row.
        this.header_view = LayoutInflater.from(this).inflate(R.layout.hospital_register_detail_header, null);
        listview.addHeaderView(this.header_view);
        this.empty_view = LayoutInflater.from(this).inflate(R.layout.list_empty_view, null);
        this.empty_text = (TextView) empty_view.findViewById(R.id.empty_text);
        this.empty_progress = (ProgressBar) this.empty_view.findViewById(R.id.empty_progress);
        ((ViewGroup)this.listview.getParent()).addView(this.empty_view);
        // The empty view is first attached to the list's parent so it is in the layout; ListView
        // then shows it whenever the adapter has no rows and hides it once rows exist.
        this.listview.setEmptyView(this.empty_view);

        // Starts in the loading state (spinner on, text off); getData's callback or errorHandler
        // later swaps these when nothing comes back.
        this.empty_progress.setVisibility(View.VISIBLE);
        this.empty_text.setVisibility(View.GONE);

        beans = new ArrayList<>();
        adapter = new OutPatientServiceAdapter(this, beans);
        adapter.setCustomButtonListener(this);
        listview.setAdapter(adapter);
        // Loading starts only after the adapter is attached, because getData clears and redraws
        // through it.
        getData();
    }

    /**
     * Replaces the default action bar content with a custom title layout that fills the bar.
     */
    private void initActionBar() {
        ActionBar mActionBar = getSupportActionBar();
        // 去掉Logo
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayShowCustomEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(false);
        View title = getLayoutInflater().inflate(R.layout.layout_title_back_bar, null);
        mActionBar.setCustomView(title, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        // The custom view's parent is treated as the Toolbar hosting it so its content insets can
        // be reset.
        Toolbar toolbar = (Toolbar) title.getParent();
        //将左边的空白间距去掉从而是标题居中
        toolbar.setContentInsetsAbsolute(0, 0);
        TextView titleText = (TextView) title.findViewById(R.id.title_text);
        titleText.setText("挂号缴费");
    }

    /**
     * Takes a View, the signature Android requires for an onClick handler named in a layout, and
     * closes the screen with no transition animation.
     */
    public void onCancelEvent(View v) {
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Loads the patient's details and registration fee list with business code S_06037, and
     * updates the header and rows when the response arrives.
     */
    private void getData() {
        // Emptying the list first brings back the empty view with its spinner while the request is
        // running.
        this.beans.clear();
        this.adapter.notifyDataSetChanged();
        // DoctorUtil supplies the shared request fields and the hospital, patient and token are
        // added to them; the whole object is sent as the reqData form field.
        JsonObject params = DoctorUtil.getHttpDefaultJsonParam(this);
        params.addProperty("hos_code", hos_code);
        params.addProperty("identy_id", identy_id);
        params.addProperty("token", token);
        Ion.with(this)
                .load("http://api.example:8088/rmc/mobile/web")
                .setHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8")
                .setHeader("Accept", "application/json")
                .setTimeout(12 * 1000)
                .setBodyParameter("bs_code", "S_06037")
                .setBodyParameter("reqData", params.toString())
                .asInputStream()
                .setCallback(new FutureCallback<InputStream>() {
                    @Override
                    public void onCompleted(Exception e, InputStream result) {
                        // A failed request only queues an error dialog; the result check below
                        // still runs, and is skipped when no stream arrives.
                        if (e != null) {
                            Message msg = new Message();
                            msg.what = 1;
                            msg.obj = "网络异常,请检查网络设置!";
                            errorHandler.sendMessage(msg);
                        }
                        if (result != null) {
                            try {
                                // The body is read into one string and mapped onto Result, so JSON
                                // keys must match Result's field names.
                                Result  s = gson.fromJson(DoctorUtil.streamToString(result), new TypeToken<Result>() {
                                }.getType());

                                if (null != s) {
                                    // A result of 1 means success; any other value is sent to
                                    // errorHandler as the message's what, with the server message
                                    // or a default failure text as the dialog content.
                                    if (s.result == 1) {
                                        nameText.setText("姓名:" + (s.patient_name != null ? s.patient_name : "  "));
                                        sexText.setText("性别:" + (s.sex != null ? s.sex : "  "));
                                        // Zero age counts as unknown and leaves a blank; for
                                        // example age 35 shows as 35 followed by the years suffix.
                                        ageText.setText("年龄:" + (s.age != 0 ? s.age + "岁" : "  "));
                                        // A null or empty list switches the empty view from
                                        // spinner to its text, so the user sees an empty state
                                        // instead of endless loading.
                                        if (s.data_list != null && s.data_list.size() > 0) {
                                            HospitalRegisterActivity.this.beans.clear();
                                            HospitalRegisterActivity.this.beans.addAll(s.data_list);
                                            adapter.notifyDataSetChanged();
                                        } else {
                                            HospitalRegisterActivity.this.empty_text.setVisibility(View.VISIBLE);
                                            HospitalRegisterActivity.this.empty_progress.setVisibility(View.GONE);
                                        }
                                    } else {
                                        Message msg = new Message();
                                        msg.what = s.result;
                                        msg.obj = TextUtils.isEmpty(s.message) ? "失败" : s.message;
                                        HospitalRegisterActivity.this.errorHandler.sendMessage(msg);
                                    }
                                } else {
                                    // A body that parses to null, such as an empty response, gets
                                    // the same empty state with no error dialog.
                                    HospitalRegisterActivity.this.empty_text.setVisibility(View.VISIBLE);
                                    HospitalRegisterActivity.this.empty_progress.setVisibility(View.GONE);
                                }
                            } catch (JsonSyntaxException jse) {
                                // Parse and stream failures get distinct messages but both go
                                // through errorHandler, which also ends the loading state.
                                Message msg = new Message();
                                msg.what = 1;
                                msg.obj = "后台数据解析异常";
                                HospitalRegisterActivity.this.errorHandler.sendMessage(msg);
                            } catch (IOException ioe) {
                                Message msg = new Message();
                                msg.what = 1;
                                msg.obj = "后台数据IO异常";
                                HospitalRegisterActivity.this.errorHandler.sendMessage(msg);
                            }
                        }
                    }
                });
    }

    /**
     * Shows load errors for getData; besides the dialog it also turns the empty view from spinner
     * to text so loading doesn't appear to continue.
     */
    private Handler errorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            empty_text.setVisibility(View.VISIBLE);
            empty_progress.setVisibility(View.GONE);
            // Only msg.obj is read, and it must be a String; the result code in msg.what plays no
            // part in the dialog.
            String content = (String) msg.obj;
            new SweetAlertDialog(HospitalRegisterActivity.this, SweetAlertDialog.ERROR_TYPE).setContentText(content).setConfirmText("确认").setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    sDialog.cancel();
                }
            }).show();
        }
    };

    /**
     * Runs when a row's pay button is tapped; it records that row's fee and charge, then queries
     * the payment methods with code S_00013 and shows a picker whose choice leads to createOrder.
     */
    @Override
    public void onButtonClickListner(HospitalRegister hrb) {
        this.pay_fee = hrb.fee;
        // charge_list holds a one-element Gson array built from the row's code and fee; the order
        // request itself uses chargeListJson, built just below.
        ArrayList<OutPatientServiceBean> list = new ArrayList<OutPatientServiceBean>(1);
        OutPatientServiceBean opsb = new OutPatientServiceBean();
        opsb.charge_code = hrb.reg_code;
        opsb.charge_fee = hrb.fee;
        list.add(opsb);
        charge_list = gson.toJson(list);
        // Each charge entry starts from the default request fields, then gets the row's code and
        // fee.
        JsonObject jo = DoctorUtil.getHttpDefaultJsonParam(this);
        jo.addProperty("charge_code", hrb.reg_code);
        jo.addProperty("charge_fee", hrb.fee);
        // 只提交本次选择的挂号费用
        chargeListJson = new JsonArray();
        chargeListJson.add(jo);
        loadDialog.setTitleText("查询支付方式...");
        loadDialog.show();
        // This query carries only hospital, patient, token and the fixed pay_channel; the fee
        // isn't sent until the order is created.
        JsonObject params = DoctorUtil.getHttpDefaultJsonParam(this);
        params.addProperty("hos_code", hos_code);
        params.addProperty("identy_id", identy_id);
        params.addProperty("token", token);
        params.addProperty("pay_channel", "000000");
        Ion.with(this)
                .load("http://api.example:8088/rmc/mobile/web")
                .setHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8")
                .setHeader("Accept", "application/json")
                .setTimeout(20 * 1000)
                .setBodyParameter("bs_code", "S_00013")
                .setBodyParameter("reqData", params.toString())
                .asInputStream()
                .setCallback(new FutureCallback<InputStream>() {
                    @Override
                    public void onCompleted(Exception e, InputStream result) {
                        // The spinner is hidden before any outcome, so both success and error
                        // dialogs appear without it.
                        loadDialog.dismiss();
                        if (e != null) {
                            Message msg = new Message();
                            msg.what = 1;
                            msg.obj = "网络异常,请检查网络设置!";
                            beforeOrderHandler.sendMessage(msg);
                        }
                        if (result != null) {
                            try {
                                HttpRequestResult<PayModelBean> s = gson.fromJson(DoctorUtil.streamToString(result), new TypeToken<HttpRequestResult<PayModelBean>>() {
                                }.getType());
                                // A missing data_list becomes an empty list, so the filter and the
                                // picker below still work and show no choices.
                                ArrayList<PayModelBean> pays = s.data_list != null ? s.data_list : new ArrayList<PayModelBean>();
                                // Drops the first method whose pay_code is 01 from the offered
                                // choices; the break is needed because removing from an ArrayList
                                // and then continuing the for-each loop would throw
                                // ConcurrentModificationException.
                                for (PayModelBean i: pays) {
                                    if (TextUtils.equals(i.pay_code, "01")) {
                                        pays.remove(i);
                                        break;
                                    }
                                }
                                // The method list is filtered before result is checked, but the
                                // picker is built only when result is 1.
                                if (s.result == 1) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(HospitalRegisterActivity.this);
                                    builder.setIcon(R.drawable.ic_launcher);
                                    builder.setTitle("选择支付方式");
                                    // Not cancelable, so the only way out without choosing is the
                                    // cancel-payment button, which just closes the dialog.
                                    builder.setCancelable(false);
                                    builder.setNegativeButton("取消支付", new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    // ArrayAdapter fills each single-choice row from the bean's
                                    // toString, so that is what the user sees for each method.
                                    final ArrayAdapter<PayModelBean> arrayAdapter = new ArrayAdapter<PayModelBean>(HospitalRegisterActivity.this, android.R.layout.select_dialog_singlechoice);
                                    arrayAdapter.addAll(pays);
                                    builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Choosing an entry stores its pay_code and starts
                                            // order creation at once; nothing else checks the
                                            // choice.
                                            PayModelBean pmb = arrayAdapter.getItem(which);
                                            pay_mode = pmb.pay_code;
                                            createOrder();
                                        }
                                    });

                                    builder.show();
                                } else {
                                    // A non-1 result goes to beforeOrderHandler, which only shows
                                    // the message and leaves the screen as it is.
                                    Message msg = new Message();
                                    msg.what = s.result;
                                    msg.obj = TextUtils.isEmpty(s.message) ? "失败" : s.message;
                                    beforeOrderHandler.sendMessage(msg);
                                }

                            } catch (JsonSyntaxException jse) {
                                Message msg = new Message();
                                msg.what = 1;
                                msg.obj = "后台数据解析异常";
                                beforeOrderHandler.sendMessage(msg);
                            } catch (IOException ioe) {
                                Message msg = new Message();
                                msg.what = 1;
                                msg.obj = "后台数据IO异常";
                                beforeOrderHandler.sendMessage(msg);
                            }
                        }
                    }
                });
    }

    @Override
    public void onCancelClickListner(HospitalRegister hrb) {

    }

    /**
     * Holds the charges for the next order; until a row is tapped it is an empty array, and each
     * tap replaces it with a one-entry array.
     */
    JsonArray chargeListJson = new JsonArray();

    /**
     * Creates the payment order with code T_02042; it needs onButtonClickListner to have set
     * pay_fee and chargeListJson and the picker to have set pay_mode first.
     */
    public void createOrder() {
        loadDialog.setTitleText("生成缴费订单...");
        loadDialog.show();
        JsonObject params = DoctorUtil.getHttpDefaultJsonParam(this);
        params.addProperty("identy_id", identy_id);
        params.addProperty("hos_code", hos_code);
        // pay_type is fixed at 10 for every order made here.
        params.addProperty("pay_type", "10");
        params.addProperty("agent_identy_id", agent_identy_id);
        params.addProperty("pay_mode", pay_mode);
        params.addProperty("pay_fee", pay_fee + "");
        // The charge list is added as a nested JSON array, not a string, so it stays structured
        // inside reqData.
        params.add("charge_list", chargeListJson);
        params.addProperty("token", token);
        params.addProperty("pay_channel", "000000");
        // The app's version name goes along with the order request.
        params.addProperty("version", DoctorUtil.getVersionName(this));

        Ion.with(this)
                .load("http://api.example:8088/rmc/mobile/web")
                .setHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8")
                .setHeader("Accept", "application/json")
                .setTimeout(12 * 1000)
                .setBodyParameter("bs_code", "T_02042")
                .setBodyParameter("reqData", params.toString())
                .asInputStream()
                .setCallback(new FutureCallback<InputStream>() {
                    @Override
                    public void onCompleted(Exception e, InputStream result) {
                        // Errors here go to beforeOrderHandler, which only shows a dialog, because
                        // no order exists yet to go and check.
                        loadDialog.dismiss();
                        if (e != null) {
                            Message msg = new Message();
                            msg.what = 1;
                            msg.obj = "网络异常,请检查网络设置!";
                            beforeOrderHandler.sendMessage(msg);
                        }
                        if (result != null) {
                            try {
                                // The response maps onto another activity's result type, which
                                // gives the order number, amount and payment window.
                                final OutPatientServiceActivity.OutPatientServiceResult returnData = gson.fromJson(DoctorUtil.streamToString(result), OutPatientServiceActivity.OutPatientServiceResult.class);

                                // On success the user is told the order's payment window and
                                // amount and asked to pay now or later.
                                if (returnData.result == 1) {
                                    order_number = returnData.data.order_number;
                                    // The amount shown and passed to payment comes from the
                                    // server's response, not from pay_fee; the payment window is
                                    // also shown as sent by the server.
                                    final float totle = returnData.data.fee;
                                    String ticketHint = String.format("订单生成成功,请在%s分钟内支付\n否则订单将自动失效\n缴费金额：%s", returnData.data.order_period + "", totle + "");
                                    SweetAlertDialog dialog = new SweetAlertDialog(HospitalRegisterActivity.this, SweetAlertDialog.WARNING_TYPE);
                                    dialog.setTitleText("温馨提示").setContentText(ticketHint).setConfirmText("立即支付").setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sDialog) {
                                            sDialog.dismiss();
                                            // Paying now starts PayOrderHelper with the new order
                                            // number, the chosen pay_mode and the server amount,
                                            // and every outcome comes back through
                                            // payFinishListener.
                                            PayOrderHelper.buildTreatOrderPay((Activity) mContext, hos_code, identy_id, returnData.data.order_number, pay_mode, totle).startPay(payFinishListener);
                                        }
                                    }).setCancelText("稍后支付").setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sDialog) {
                                            // Paying later goes through the same listener with
                                            // code 524288, which leads to gotoNext and the unpaid
                                            // tab.
                                            sDialog.dismiss();
                                            //选择稍后支付，进入到待支付缴费页面
                                            payFinishListener.onPayFinish(524288, null, null);
                                        }
                                    }).show();
                                } else {
                                    Message msg = new Message();
                                    msg.what = returnData.result;
                                    msg.obj = TextUtils.isEmpty(returnData.message) ? "失败" : returnData.message;
                                    beforeOrderHandler.sendMessage(msg);
                                }

                            } catch (JsonSyntaxException jse) {
                                Message msg = new Message();
                                msg.what = 1;
                                msg.obj = "后台数据解析异常";
                                beforeOrderHandler.sendMessage(msg);
                            } catch (IOException ioe) {
                                Message msg = new Message();
                                msg.what = 1;
                                msg.obj = "后台数据IO异常";
                                beforeOrderHandler.sendMessage(msg);
                            }
                        }
                    }
                });
    }

    /**
     * Shows errors from before any order exists (pay-method query and order creation); it only
     * shows a dialog and doesn't leave the screen.
     */
    private Handler beforeOrderHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String content = (String) msg.obj;
            new SweetAlertDialog(HospitalRegisterActivity.this, SweetAlertDialog.ERROR_TYPE).setContentText(content).setConfirmText("确认").setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    sDialog.cancel();
                }
            }).show();
        }
    };

    /**
     * Shows payment failures after an order exists; confirming the dialog sends the user to the
     * order screen's unpaid tab.
     */
    private Handler afterOrderHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String content = (String) msg.obj;
            new SweetAlertDialog(HospitalRegisterActivity.this, SweetAlertDialog.ERROR_TYPE).setContentText(content).setConfirmText("确认").setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    sDialog.cancel();
                    // Failure isn't Succeed, so gotoNext puts tabposition 2 on the order screen.
                    gotoNext(SubscribeDoctorConfirmActivity.PayState.Failure);
                }
            }).show();
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Binds HospitalRegister rows to the hospital_register_detail layout and sends each row's pay
     * button tap to the listener set with setCustomButtonListener.
     */
    class OutPatientServiceAdapter extends BaseAdapter {
        private ArrayList<HospitalRegister> beans;
        private LayoutInflater inflater;
        private Context c;
        private CustomButtonListener<HospitalRegister> buttonListener;
        /**
         * A single holder field is reused for every getView call, so it is only valid during the
         * current bind.
         */
        private viewHolder holder;

        public OutPatientServiceAdapter(Context c, ArrayList<HospitalRegister> beans) {
            this.c = c;
            // Keeps the activity's list by reference, not a copy, so the activity's changes show
            // up after notifyDataSetChanged.
            this.beans = beans;
            this.inflater = LayoutInflater.from(c);
        }

        public void setCustomButtonListener(CustomButtonListener<HospitalRegister> buttonListener) {
            this.buttonListener = buttonListener;
        }

        @Override
        public int getCount() {
            return beans.size();
        }

        @Override
        public Object getItem(int i) {
            return beans.get(i);
        }

        /**
         * Uses the row position as its id, so ids aren't stable across reloads.
         */
        @Override
        public long getItemId(int i) {
            return i;
        }

        public class viewHolder {
            public TextView numberText;
            public TextView doctorText;
            public TextView priceText;
            public TextView payButton;
        }

        /**
         * Inflates and caches the views in a holder on first use, and on reuse takes the holder
         * back from the view's tag.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A new holder is built on every call, but on a recycled view it is replaced at once
            // by the one in the tag.
            holder = new viewHolder();
            final HospitalRegister bean = (HospitalRegister) getItem(i);
            if (view == null) {
                view = inflater.inflate(R.layout.hospital_register_detail, viewGroup,
                        false);
                holder.numberText = (TextView) view
                        .findViewById(R.id.numberText);

                holder.doctorText = (TextView) view
                        .findViewById(R.id.doctorText);
                holder.priceText = (TextView) view.findViewById(R.id.priceText);
                holder.payButton = (TextView) view.findViewById(R.id.payButton);
                view.setTag(holder);
            } else {
                holder = (viewHolder) view.getTag();
            }

            holder.numberText.setText(bean.reg_no);
            holder.doctorText.setText(bean.reg_doctor);
            // The fee string is shown after a yuan sign as it is, with no number formatting.
            holder.priceText.setText("¥" + bean.fee);
            // The click listener is set again on every bind, so a recycled row always reports the
            // bean it shows now and not the one it showed before.
            holder.payButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != buttonListener) {
                        buttonListener.onButtonClickListner(bean);
                    }
                }
            });

            return view;
        }
    }

    /**
     * Goes back to the home screen and opens the order screen on top of it; Succeed picks tab 1
     * and every other state picks tab 2.
     */
    private void gotoNext(SubscribeDoctorConfirmActivity.PayState payState) {
        // With CLEAR_TOP, an existing home screen in the task has every activity above it
        // finished, this one included, so the order screen lands directly on top of the home
        // screen.
        Intent mainIntent = new Intent(HospitalRegisterActivity.this, HomePageActivity.class);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        HospitalRegisterActivity.this.startActivity(mainIntent);

        // The order screen is started after the home screen so it ends up on top; this screen is
        // then finished with no transition animation.
        Intent intent = new Intent(HospitalRegisterActivity.this, PatientOrderActivity.class);
        if (payState == SubscribeDoctorConfirmActivity.PayState.Succeed)
            intent.putExtra("tabposition", 1);
        else
            intent.putExtra("tabposition", 2);
        HospitalRegisterActivity.this.startActivity(intent);
        HospitalRegisterActivity.this.finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Same navigation as the PayState version, with a raw payment code: 0 opens tab 1 and any
     * other code opens tab 2.
     */
    private void gotoNext(int errcode) {
        Intent mainIntent = new Intent(HospitalRegisterActivity.this, HomePageActivity.class);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        HospitalRegisterActivity.this.startActivity(mainIntent);

        Intent intent = new Intent(HospitalRegisterActivity.this, PatientOrderActivity.class);
        if (errcode == 0)
            intent.putExtra("tabposition", 1);
        else
            intent.putExtra("tabposition", 2);
        HospitalRegisterActivity.this.startActivity(intent);
        HospitalRegisterActivity.this.finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Turns PayOrderHelper result codes into navigation: success shows a dialog first, a fixed set
     * of codes goes straight to the order screen, and anything else is shown as a failure.
     */
    private PayOrderHelper.OnPayFinishListener payFinishListener = new PayOrderHelper.OnPayFinishListener() {
        @Override
        public void onPayFinish(int errcode, Object errmsg, PayOrderHelper payHelper) {
            switch (errcode) {
                // Code 0 shows the returned message as a success title, and the user reaches the
                // paid tab only after confirming.
                case 0://支付成功
                    new SweetAlertDialog(HospitalRegisterActivity.this, SweetAlertDialog.SUCCESS_TYPE).setTitleText(String.valueOf(errmsg)).setConfirmText("确认").setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            sDialog.dismiss();
                            gotoNext(errcode);
                        }
                    }).show();
                    break;

                // These codes skip any dialog and go straight to the order screen; all of them are
                // non-zero, so tabposition is 2.
                case 32:
                case 64:
                case 128:
                case 512:
                    gotoNext(errcode);
                    break;

                // 524288 is the code createOrder sends for paying later; like the codes above it
                // opens tab 2.
                case 524288:
                    gotoNext(errcode);
                    break;

                default://提示支付失败
                    // Any other code becomes a message with the code as what and errmsg as obj for
                    // afterOrderHandler, which casts obj to String when showing it.
                    afterOrderHandler.obtainMessage(errcode, errmsg).sendToTarget();
                    break;
            }
        }
    };
    /**
     * Serialized with Gson into charge_list, so its field names become the JSON keys.
     */
    private class OutPatientServiceBean {
        public String charge_code;
        public String charge_fee;
    }
    /**
     * Filled by Gson from each data_list entry in the S_06037 response; reg_code and fee become
     * the charge sent with the order, and reg_no and reg_doctor are shown in the row.
     */
    public class HospitalRegister {
        public String reg_code;
        public String fee;
        public String reg_no;
        public String reg_doctor;
    }
    /**
     * Top-level S_06037 response: result 1 means success, message carries the error text, and the
     * other fields feed the header and the list.
     */
    private class Result {
        String message;
        int result;
        /**
         * As an int, a missing age arrives as 0, which the display treats as unknown.
         */
        int age;
        ArrayList<HospitalRegister> data_list;
        String patient_name;
        String sex;

    }
}
