/*
 * Receives WeChat payment results through IWXAPI.handleIntent, both when the activity is created
 * and when it is re-delivered through onNewIntent. onCreate loads the session token and order
 * identifiers from private SharedPreferences. onResp turns errCode into a status and a text, then
 * takes one of three routes. It hands the result to a cached PayOrderHelper keyed by extData, or
 * on success calls confirmPay to report the payment to the server, or else goes straight to
 * gotoNext. gotoNext picks the consultation screen or the patient order list by comparing
 * order_token with identy_id plus order_number.
 */
package com.valdavel.doctor.wxapi;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.HomePageActivity;
import com.valdavel.doctorQH.activity.PatientOrderActivity;
import com.valdavel.doctorQH.activity.base.BaseActivity;
import com.valdavel.doctorQH.activity.wz.WZWdtwActivity;
import com.valdavel.doctorQH.model.HttpRequestResult;
import com.valdavel.doctorQH.model.pay.SubmitResult;
import com.valdavel.doctorQH.util.ApplicationConst;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.valdavel.doctorQH.util.PayOrderHelper;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * 微信支付结果回调
 *
 */

public class WXPayEntryActivity extends BaseActivity implements IWXAPIEventHandler {

    /**
     * gotoNext also receives raw WeChat errCodes from onResp, so SUCCEED equals the success code 0
     * and FAILURE shares its value with the general-error code -1.
     */
    private static final int SUCCEED = 0;
    private static final int FAILURE = -1;

    private IWXAPI api;
    private String token;
    // 用户身份证
    private String identy_id;
    // 用户订单编号
    private String order_number;

    /**
     * Compared with identy_id + order_number to tell a consultation order from a normal one. For
     * example, identy_id "A1" with order_number "42" matches an order_token of "A142".
     */
    private String order_token;

    private SharedPreferences prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_result);
        // Any of the four values is null if it was never stored; a null order_token makes every
        // route treat the order as a normal one.
        prefs = getSharedPreferences("com.valdavel.doctorQH",
                Context.MODE_PRIVATE);

        token = prefs.getString("token", null);
        identy_id = prefs.getString("weixin_identy_id", null);
        order_number = prefs.getString("weixin_order_number", null);
        order_token = prefs.getString("weixin_order_token",null);

        // Passing this as the handler makes handleIntent call onReq or onResp for the launching
        // intent.
        api = WXAPIFactory.createWXAPI(this, ApplicationConst.APP_ID);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent() pointing at the latest delivery, which is then parsed the
        // same way as in onCreate.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        String format = "onResp req:" + req.getClass().getSimpleName();
        Log.e("WXPAYENTITY", format);
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.e("WXPAYENTITY", "onResp resp:" + resp.getClass().getSimpleName());
        // Only payment responses are handled; any other response type is logged above and then
        // ignored.
        if(resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            // 微信支付状态
            //     WXISuccess    = 0,        // 成功
            //     WXISGeneral  = -1,        // 普通错误
            //     WXISUserCancel = -2,      // 用户点击取消并返回
            //     WXISSentFailed = -3,
            //     WXISAuthDeny = -4,        // 授权失败
            //     WXISUnsupport = -5,       // 微信不支持
            int status = 32;
            String desc;
            // status stays 32 for every non-zero errCode and becomes 0x00010000 only for 0. The
            // branches below test that value, and continuePay receives it.
            switch (resp.errCode) {
                case -5:
                    desc = "不支持错误";
                    break;
                case -4:
                    desc = "认证被否决";
                    break;
                case -3:
                    desc = "发送失败";
                    break;
                case -2:
                    desc = "用户取消";
                    break;
                case -1:
                    desc = "一般错误";
                    break;
                case 0:
                    desc = "正确返回";
                    status = 0x00010000;
                    break;
                default:
                    desc = "未知错误";
                    break;
            }
            // A user cancel, for example, arrives as -2. With no cached helper it goes to
            // gotoNext(-2), fails the SUCCEED test and ends on tab 2 of the order list.
            if(resp instanceof PayResp) {
                String extData = ((PayResp) resp).extData;
                if(!TextUtils.isEmpty(extData)) {
                    // extData is the lookup key. When no helper is cached, handling matches the
                    // empty-extData path except that the toast is shown first; the empty-extData
                    // path shows no toast.
                    PayOrderHelper h = PayOrderHelper.getCachedHelper(extData);
                    if(h != null) {
                        Toast.makeText(this, desc, Toast.LENGTH_SHORT).show();
                        h.continuePay(status, desc);
                        finish();
                    } else {
                        Toast.makeText(this, desc, Toast.LENGTH_SHORT).show();
                        if(status == 0x00010000) {
                            confirmPay();
                        }else{
                            gotoNext(resp.errCode);
                        }

                    }
                }else if(status == 0x00010000) {
                    confirmPay();
                }else {
                    gotoNext(resp.errCode);
                }
            } else {
                Toast.makeText(this, desc, Toast.LENGTH_SHORT).show();
                if(status == 0x00010000) {
                    confirmPay();
                }else{
                    gotoNext(resp.errCode);
                }
            }
        }
    }

    /**
     * Reports the payment to the server as a form post. bs_code selects the operation, and reqData
     * holds the order identifiers and session token as a JSON string. The request times out after
     * 20 seconds.
     */
    private void confirmPay() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("identy_id", identy_id);
        jsonObject.addProperty("order_number", order_number);
        jsonObject.addProperty("token", token);
        jsonObject.addProperty("pay_channel", "000000");
        jsonObject.addProperty("pay_mode", "21");
        Ion.with(this)
                .load("http://app.server.example:8088/rmc/mobile/web")
                .setHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8")
                .setHeader("Accept", "application/json")
                .setTimeout(20000)
                .setBodyParameter("bs_code", "T_02031")
                .setBodyParameter("reqData", jsonObject.toString())
                .asInputStream()
                .setCallback(new FutureCallback<InputStream>() {
                    @Override
                    public void onCompleted(Exception e, InputStream result) {
                        // A network error counts as FAILURE, so the user is sent to the order
                        // list's unpaid tab.
                        if (e != null) {
                            Toast.makeText(WXPayEntryActivity.this, "网络异常,请检查网络设置!", Toast.LENGTH_SHORT)
                                    .show();
                            gotoNext(FAILURE);
                        }
                        if (result != null) {
                            Gson gson = new Gson();
                            try {
                                // The whole stream is read into a string before parsing. The
                                // anonymous TypeToken keeps the SubmitResult type argument that
                                // erasure would otherwise drop.
                                HttpRequestResult<SubmitResult> res = gson.fromJson(DoctorUtil.streamToString(result),
                                        new TypeToken<HttpRequestResult<SubmitResult>>() {
                                        }.getType());
                                // Only a result of 1 counts as success. Any other value shows the
                                // server's message as a toast and takes the FAILURE route.
                                if (res.result == 1) {

                                    String message = res.message;

                                    // Uses the same consultation test as gotoNext: such orders
                                    // replace the server text with a fixed appointment reminder.
                                    if(order_token != null && order_token.equals(identy_id + order_number)){
                                        message = "已预约成功，请提前30分钟到医院取号候诊！";
                                    }

                                    // 提示成功
                                    new SweetAlertDialog(WXPayEntryActivity.this, SweetAlertDialog.SUCCESS_TYPE)
                                            .setTitleText(message)
                                            .setConfirmText("确认")
                                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                @Override
                                                public void onClick(SweetAlertDialog sDialog) {
                                                    sDialog.dismiss();
                                                    // Navigation waits for the user to confirm the
                                                    // dialog, so the activity stays open until then.
                                                    gotoNext(SUCCEED);
                                                }
                                            })
                                            .show();

                                } else {
                                    Toast.makeText(WXPayEntryActivity.this, res.message, Toast.LENGTH_SHORT)
                                            .show();
                                    gotoNext(FAILURE);
                                }
                            } catch (JsonSyntaxException ex) {
                                Toast.makeText(WXPayEntryActivity.this, "后台数据解析异常", Toast.LENGTH_SHORT)
                                        .show();
                                gotoNext(FAILURE);
                            } catch (IOException ex) {
                                Toast.makeText(WXPayEntryActivity.this, "后台数据IO异常", Toast.LENGTH_SHORT).show();
                                gotoNext(FAILURE);
                            }
                        }
                    }
                });
    }

    // 根据订单类型跳转不同的页面
    private void gotoNext(int errCode) {
        // A null order_token always goes to the order list. The comparison is plain string
        // concatenation with no separator.
        if (order_token != null && order_token.equals(identy_id + order_number)) {
            gotoWzResultActivity(errCode);
        } else {
            gotoUserOrderActivity(errCode);
        }
    }

    /**
     * Only SUCCEED opens the consultation screen; every other code, including -2 and FAILURE,
     * falls through to the order list.
     */
    private void gotoWzResultActivity(int errCode) {
        if (errCode == SUCCEED) {
            //  支付成功
            Toast.makeText(this, "支付成功！", Toast.LENGTH_LONG).show();
            Intent intent = new Intent(this,WZWdtwActivity.class);
            intent.setPackage(getPackageName());
            startActivity(intent);
            finish();
            // Turns off the transition animation for this switch.
            overridePendingTransition(0, 0);
        } else {
            gotoUserOrderActivity(errCode);
        }
    }

    private void gotoUserOrderActivity(int errCode) {

        // The home page is started first with NEW_TASK and CLEAR_TOP, so it is brought to the top
        // and anything above it is cleared before the order page opens over it.
        Intent resultOrder = new Intent(this, HomePageActivity.class);
        resultOrder.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        resultOrder.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(resultOrder);
        Intent intent = new Intent(this, PatientOrderActivity.class);
        // Tab 1 is used only for SUCCEED; WeChat error codes and FAILURE all select tab 2.
        if (errCode == SUCCEED) {
            // 跳转已支付页
            intent.putExtra("tabposition", 1);
        }else {
            // 跳转待支付页
            intent.putExtra("tabposition", 2);
        }
        startActivity(intent);
        finish();
        overridePendingTransition(0, 0);

    }
}
