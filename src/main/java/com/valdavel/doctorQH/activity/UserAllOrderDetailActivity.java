/*
 * Shows one order's detail page and lets the user pay for it, cancel it or ask for a refund.
 * onCreate copies the order fields from the launching Intent, builds one shared click listener and
 * sets up the WebView, then calls getOrderDetail. getOrderDetail fetches the detail HTML
 * (S_02012), renders it and appends action buttons based on state, pay_mode and refundable. Each
 * button carries a DealState tag that the shared listener switches on. PAY starts PayOrderHelper
 * with payFinishListener, RETURN first fetches refund reasons and may show a picker before
 * refundOrder, and CANCEL asks for confirmation before cancelOrder. A successful pay, cancel or
 * refund shows a success dialog whose confirm button sets RESULT_OK and closes the screen.
 */
package com.valdavel.doctorQH.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;
import com.valdavel.doctorQH.fragment.OrderVariousFragment;
import com.valdavel.doctorQH.model.CallBack;
import com.valdavel.doctorQH.model.HttpRequestCallBack;
import com.valdavel.doctorQH.model.HttpRequestCallBackSimple;
import com.valdavel.doctorQH.model.HttpRequestResult;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.valdavel.doctorQH.util.PayOrderHelper;
import com.valdavel.doctorQH.util.PayUtil;
import com.valdavel.doctorQH.util.Result;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class UserAllOrderDetailActivity extends BaseAppCompatActivity {
    private static final int SDK_PAY_FLAG = 1;
    /**
     * Order context copied once from the Intent extras in onCreate. Every request and dialog below
     * reads these fields rather than the Intent, and any of them is null if its extra was absent.
     */
    private String identy_id, user_name, order_number, hos_code, state, pay_mode, pay_fee, token;
    /**
     * Container that addButtonView appends action buttons to, below the WebView.
     */
    private LinearLayout layout;
    private WebView webView;
    private LayoutInflater inflater;
    /**
     * Only the value 1 allows a Refund button for a paid order; a missing extra defaults to 0,
     * which hides it.
     */
    private int refundable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_all_order_detail);
        Intent intent = getIntent();

        /* 获取Activity传来的值 */
        identy_id = intent.getStringExtra("identyId");
        user_name = intent.getStringExtra("user_name");
        order_number = intent.getStringExtra("order_number");
        hos_code = intent.getStringExtra("hospital_code");
        state = intent.getStringExtra("state");
        pay_mode = intent.getStringExtra("pay_mode");
        pay_fee = intent.getStringExtra("pay_fee");
        token = intent.getStringExtra("token");
        refundable = intent.getIntExtra("refundable", 0);

        // The listener must be assigned before getOrderDetail's callback runs, because
        // addButtonView attaches this field to every button it creates. The DealState tag on the
        // clicked view picks the branch.
        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DealState dealState = (DealState)v.getTag();
                if(dealState == DealState.PAY){
                    // pay_fee arrives as a string and is turned into a double by
                    // DoctorUtil.parseDouble. The payment outcome comes back asynchronously
                    // through payFinishListener.
                    PayOrderHelper.buildOldOrderPay((Activity) mContext, hos_code, identy_id, order_number,pay_mode, DoctorUtil.parseDouble(pay_fee))
                            .startPay(payFinishListener);
                }else if(dealState == DealState.RETURN){
                    // Refund reasons are fetched first. The callback gets the reason list on
                    // success, or null on any request or server error.
                    queryRefundReasonList(hos_code, order_number, new CallBack(){
                        @Override
                        public void callback(Object data) {
                            ArrayList<OrderVariousFragment.RefundReason> refundReasonList = new ArrayList<>();

                            // A null result leaves this list empty, so request errors and empty
                            // reason lists both take the no-reason branch below and refund with a
                            // null reason id.
                            if(data != null)
                                refundReasonList = (ArrayList<OrderVariousFragment.RefundReason>)data;
                            /* 判断退款原因 */
                            if(refundReasonList != null && !refundReasonList.isEmpty()){
                                // A placeholder entry with no rid is put at index 0 so the spinner
                                // starts on a prompt. The confirm handler rejects it both by its
                                // null rid and by its prompt name.
                                OrderVariousFragment.RefundReason refundReason = new OrderVariousFragment.RefundReason();
                                refundReason.name = "请选择退费原因";
                                refundReasonList.add(0, refundReason);

                                // ArrayAdapter shows each RefundReason through its toString() in
                                // the spinner_item_2 layout; the drop-down list uses
                                // spinner_drop_down_item.
                                final Spinner s = (Spinner)inflater.inflate(R.layout.spinner, null);
                                ArrayAdapter adapter = new ArrayAdapter(UserAllOrderDetailActivity.this,
                                        R.layout.spinner_item_2, refundReasonList);

                                adapter.setDropDownViewResource(R.layout.spinner_drop_down_item);
                                s.setAdapter(adapter);
                                AlertDialog.Builder builder = getAlertDialogBuilder();
                                builder.setTitle("申请退费并且取消此订单？");

                                // Only this one hospital code gets the extra warning message;
                                // every other hospital sees just the title, the icon and the
                                // spinner.
                                if(TextUtils.equals(hos_code, "510114000001")) {
                                    builder.setMessage("退号后不能再预约当天同一科室号，只能到医院现场挂号，请确认是否退号。");
                                }

                                builder.setIcon(R.drawable.warning_circle);
                                builder.setView(s);
                                // Confirm sits on the negative button and cancel on the positive
                                // one. The confirm handler checks the selection before any request
                                // is sent.
                                builder.setNegativeButton("确认", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        OrderVariousFragment.RefundReason refundReason = (OrderVariousFragment.RefundReason)s.getSelectedItem();
                                        String name = refundReason.name;

                                        // A selection is accepted only when its rid is non-empty
                                        // and its name is not the prompt text. Otherwise only a
                                        // toast appears and no refund request is made.
                                        if(refundReason == null || refundReason.rid == null
                                                || refundReason.rid.equals("") || name == null
                                                || name.equals("请选择退费原因")) {
                                            Toast.makeText(UserAllOrderDetailActivity.this, "请选择退费原因", Toast.LENGTH_LONG).show();
                                        } else {
                                            dialog.cancel();
                                            // The chosen rid becomes refundId; both no-reason
                                            // paths below pass null instead.
                                            refundOrder(hos_code, identy_id, order_number, refundReason.rid);
                                        }
                                    }
                                });
                                builder.setPositiveButton("取消", null);
                                builder.show();
                            }else{
                                // Without a reason list, the same hospital code still gets a
                                // confirmation dialog with its warning. Every other hospital code
                                // refunds at once, with no confirmation.
                                if(TextUtils.equals(hos_code, "510114000001")){
                                    AlertDialog.Builder builder = getAlertDialogBuilder();
                                    builder.setTitle("申请退费并且取消此订单？");
                                    builder.setMessage("退号后不能再预约当天同一科室号，只能到医院现场挂号，请确认是否退号。");
                                    builder.setIcon(R.drawable.warning_circle);
                                    builder.setNegativeButton("确认", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            refundOrder(hos_code, identy_id, order_number, null);
                                        }
                                    });
                                    builder.setPositiveButton("取消", null);
                                    builder.show();
                                }else{
                                    refundOrder(hos_code, identy_id, order_number, null);
                                }
                            }
                        }
                    });
                }else{
                    // The remaining tag, CANCEL, asks for confirmation before cancelOrder; the
                    // cancel button just closes the dialog.
                    new SweetAlertDialog(UserAllOrderDetailActivity.this, SweetAlertDialog.WARNING_TYPE)
                            .setTitleText("确定取消此订单？")
                            .setConfirmText("确认")
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    sDialog.cancel();
                                    cancelOrder(hos_code, identy_id, order_number);
                                }
                            })
                            .setCancelText("取消")
                            .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    sDialog.cancel();
                                }
                            })
                            .show();
                }
            }
        };

        initActionBar();
        // inflater must be set before getOrderDetail's callback runs, because addButtonView
        // inflates each button row with it.
        inflater = LayoutInflater.from(this);
        layout = (LinearLayout)findViewById(R.id.user_all_order_detail_layout);
        webView = (WebView)findViewById(R.id.user_all_order_detail_webview);

        // A plain WebViewClient keeps any link navigation inside this WebView instead of handing
        // it to an external browser.
        webView.setWebViewClient(new WebViewClient());
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        /* 启用支持JavaScript */
        webView.getSettings().setJavaScriptEnabled(true);
        // LOAD_NO_CACHE makes the page's resources load from the network rather than from the
        // WebView cache.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        /* 查询订单明细 */
        getOrderDetail();
    }

    /**
     * Replaces the default action bar content with the back-bar layout and puts the user name into
     * its title. It reads user_name, so it must run after the extras have been copied.
     */
    private void initActionBar() {
        ActionBar actionBar = getSupportActionBar();

        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        /* 获取Title的资源文件 */
        View localView = getLayoutInflater().inflate(R.layout.layout_title_back_bar, null);
        // The custom view's parent is cast to Toolbar so its default content insets can be
        // cleared, letting the bar span the full width.
        actionBar.setCustomView(localView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        ((Toolbar) localView.getParent()).setContentInsetsAbsolute(0, 0);
        TextView title_text = (TextView)localView.findViewById(R.id.title_text);

        // The title is the user name inside square brackets, followed by the order-detail label.
        title_text.setText("[ " + user_name + " ]" + "订单明细");
    }

    /**
     * Closes with RESULT_CANCELED so the caller can tell that no order action completed.
     * overridePendingTransition(0,0) after finish suppresses the exit animation.
     */
    public void onCancelEvent(View v) {
        setResult(RESULT_CANCELED);
        finish();
        overridePendingTransition(0,0);
    }

    /**
     * Sends the default parameters plus order number, identity id, token and version "2". On
     * success it renders the returned HTML and decides which action buttons to add.
     */
    public void getOrderDetail() {
        JsonObject jr = DoctorUtil.getHttpDefaultJsonParam(this);
        jr.addProperty("order_number", order_number);
        jr.addProperty("identy_id", identy_id);
        jr.addProperty("token", token);
        jr.addProperty("version", "2");
        loadDialog.setTitleText("加载订单明细...");
        httpRequest("http://app-server.example:8088/rmc/mobile/web", jr, "S_02012", new HttpRequestCallBackSimple(this) {
            @Override
            public void onReturnString(String stream) {
                Result r = gson.fromJson(stream, Result.class);
                if (r.result == 1) {
                    // r.data is HTML rendered with a null base URL, so relative links in it don't
                    // resolve against the server.
                    webView.loadDataWithBaseURL(null, r.data, "text/html",  "utf-8", null);
                    // Unpaid (未支付) orders get Pay unless pay_mode is "01", and always get Cancel.
                    // Paid (已支付) orders get Refund only when refundable is 1, and any other state
                    // gets no buttons. For example, 未支付 with pay_mode "01" shows only Cancel.
                    // addButtonView appends, so calling this method again adds a second set of
                    // buttons.
                    if (TextUtils.equals(state, "未支付")) {
                        if(!TextUtils.equals(pay_mode, "01"))
                            addButtonView(DealState.PAY);
                        addButtonView(DealState.CANCEL);
                    }else if (TextUtils.equals(state, "已支付") && refundable == 1) {
                        addButtonView(DealState.RETURN);
                    }
                }else{
                    // An empty server message falls back to "失败" (failed).
                    error(TextUtils.isEmpty(r.message)? "失败" : r.message);
                }
            }
        });
    }

    /* 取消单个订单 */
    public void cancelOrder(String hosCode, String identyId, String orderNumber) {
        loadDialog.setTitleText("正在处理...");
        // error() is overridden to post the message to errorHandler with what=1.
        PayUtil.cancelOrder((Activity) mContext, hosCode, identyId, orderNumber, new HttpRequestCallBackSimple(this) {
            @Override
            public void error(Object msg) {
                Message baseMessage = new Message();
                baseMessage.what = 1;
                baseMessage.obj = msg;
                errorHandler.sendMessage(baseMessage);
            }

            @Override
            public void onReturnString(String stream) {
                Result r = gson.fromJson(stream, Result.class);
                if (r.result == 1) {
                    // The server message becomes the success title. Confirming returns RESULT_OK
                    // to the caller and closes the screen without an animation.
                    new SweetAlertDialog(UserAllOrderDetailActivity.this.mContext, SweetAlertDialog.SUCCESS_TYPE)
                            .setTitleText(r.message)
                            .setConfirmText("确认")
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    sDialog.dismiss();
                                    setResult(RESULT_OK);
                                    overridePendingTransition(0, 0);
                                    finish();
                                }
                            }).show();
                }else{
                    // Non-success results go through the overridden error() above, so they also
                    // reach errorHandler with what=1.
                    error(TextUtils.isEmpty(r.message)? "失败" : r.message);
                }
            }
        });
    }

    /* 退款 */
    private void refundOrder(String hosCode, String identyId, String orderNumber, String refundId){
        loadDialog.setTitleText("正在处理...");
        // Follows the same flow as cancelOrder, but goes through PayUtil.refundOrder with
        // refundId. refundId is null when no reason list was offered.
        PayUtil.refundOrder((Activity) mContext, hosCode, identyId, orderNumber, refundId, new HttpRequestCallBackSimple(this){
            @Override
            public void error(Object msg) {
                Message baseMessage = new Message();
                baseMessage.what = 1;
                baseMessage.obj = msg;
                errorHandler.sendMessage(baseMessage);
            }

            @Override
            public void onReturnString(String stream) {
                Result r = gson.fromJson(stream, Result.class);
                if (r.result == 1) {
                    new SweetAlertDialog(UserAllOrderDetailActivity.this.mContext, SweetAlertDialog.SUCCESS_TYPE)
                            .setTitleText(r.message)
                            .setConfirmText("确认")
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    sDialog.dismiss();
                                    setResult(RESULT_OK);
                                    overridePendingTransition(0, 0);
                                    finish();
                                }
                            }).show();
                }else{
                    error(TextUtils.isEmpty(r.message)? "失败" : r.message);
                }
            }
        });
    }

    /* 接受Activity的返回结果 */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shared by every action button; it is assigned in onCreate and dispatches on each button's
     * DealState tag.
     */
    private View.OnClickListener clickListener;

    /**
     * Inflates one button row and appends it to layout. Every row gets a 30-pixel top margin, and
     * Cancel and Refund also get a 30-pixel bottom margin. Pay gets none; in getOrderDetail a
     * Cancel row always follows Pay.
     */
    private void addButtonView(DealState dealState){
        View view = inflater.inflate(R.layout.user_all_order_detail_item3, null);
        TextView tv = (TextView)view.findViewById(R.id.user_order_detail_item_button);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        /* 设置View外边距 */
        params.topMargin = 30;

        switch (dealState){
            case PAY:
                tv.setText("支付订单");
                break;
            case CANCEL:
                params.bottomMargin = 30;
                tv.setText("取消订单");
                break;
            case RETURN:
                params.bottomMargin = 30;
                tv.setText("申请退费");
                break;
            default:
                break;
        }
        // This tag is what the shared clickListener reads to choose pay, cancel or refund.
        tv.setTag(dealState);
        tv.setClickable(true);
        tv.setOnClickListener(clickListener);
        view.setLayoutParams(params);
        layout.addView(view);
    }

    /**
     * The action that a detail-page button performs.
     */
    private enum DealState{
        PAY, CANCEL, RETURN
    }

    /**
     * Status 0 counts as success: msg is shown as the title of a success dialog, and confirming
     * returns RESULT_OK. Any non-zero status, whatever its value, is posted to errorHandler with
     * the status code as what and msg as obj.
     */
    private PayOrderHelper.OnPayFinishListener payFinishListener = new PayOrderHelper.OnPayFinishListener(){
        @Override
        public void onPayFinish(int statusCode, Object msg, PayOrderHelper payOrderHelper) {
            if (statusCode == 0) {
                new SweetAlertDialog(UserAllOrderDetailActivity.this, SweetAlertDialog.SUCCESS_TYPE)
                        .setTitleText(String.valueOf(msg))
                        .setConfirmText("确认")
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                sDialog.dismiss();
                                setResult(RESULT_OK);
                                overridePendingTransition(0, 0);
                                finish();
                            }
                        }).show();
            } else {
                /* 其余状态码统一交由errorHandler处理 */
                switch (statusCode){
                    case 32:
                    case 64:
                    case 128:
                    case 512:
                        errorHandler.obtainMessage(statusCode, msg).sendToTarget();
                        break;
                    case 524288:
                        errorHandler.obtainMessage(statusCode, msg).sendToTarget();
                        break;
                    default:
                        errorHandler.obtainMessage(statusCode, msg).sendToTarget();
                        break;
                }
            }
        }
    };

    /**
     * Asks the server (S_02016) for the refund reasons of one order. It uses a full
     * HttpRequestCallBack and so shows and dismisses loadDialog itself. callBack receives
     * data_list on success and null on every error.
     */
    private void queryRefundReasonList(String hosCode, String orderNumber, final CallBack callBack){
        JsonObject jr = DoctorUtil.getHttpDefaultJsonParam(UserAllOrderDetailActivity.this);

        jr.addProperty("hos_code", hosCode);
        jr.addProperty("order_number", orderNumber);
        jr.addProperty("token", token);
        jr.addProperty("pay_channel", "000000");
        httpRequest("http://app-server.example:8088/rmc/mobile/web", jr, "S_02016", new HttpRequestCallBack(){
            @Override
            public void beforeRequest() {
                loadDialog.setTitleText("正在处理...");
                loadDialog.show();
            }

            @Override
            public boolean afterRequest() {
                loadDialog.dismiss();
                return false;
            }

            @Override
            public void error(Object msg) {
                // A null msg skips the error message, but callBack still runs with null so the
                // refund flow can continue without reasons.
                if(msg != null) {
                    Message baseMessage = new Message();
                    baseMessage.what = 1;
                    baseMessage.obj = msg;
                    errorHandler.sendMessage(baseMessage);
                }

                if(callBack != null)
                    callBack.callback(null);
            }

            @Override
            public void onReturnString(String stream) {
                // The TypeToken keeps the generic element type, so Gson builds data_list as
                // RefundReason objects instead of generic maps.
                HttpRequestResult<OrderVariousFragment.RefundReason> r = gson.fromJson(stream, new TypeToken<HttpRequestResult<OrderVariousFragment.RefundReason>>(){}.getType());
                if(r.result == 1){
                    if(callBack != null)
                        callBack.callback(r.data_list);
                }else{
                    // Failed results reuse error(), so the caller receives null in this case too.
                    error(TextUtils.isEmpty(r.message) ? "失败" : r.message);
                }
            }
        });
    }
}
