/*
 * Runs one order payment through the app server and a third-party channel, then reports a single
 * outcome. A factory method builds an instance, which registers itself in a static cache under a
 * random key. startPay picks a route by order type. Old and emergency-appointment orders go
 * through checkOrderPay, and new outpatient and inpatient orders through getPayMessage, or
 * straight to submitOrder. Both routes reach getPayInfo, which launches WeChat, Alipay or
 * UnionPay. A channel success comes back through continuePay or onAliPayCompleted into
 * submitOrder. Every ending passes through finishPay, which drops the cache entry, clears fields
 * and notifies the listener.
 */
package com.valdavel.doctorQH.util;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;
import com.valdavel.doctorQH.view.HtmlSweetAlertDialog;

import com.alipay.sdk.app.PayTask;
import com.valdavel.doctorQH.model.HttpRequestCallBack;
import com.valdavel.doctorQH.model.HttpRequestResult;
import com.valdavel.doctorQH.model.pay.AliPayInfo;
import com.valdavel.doctorQH.model.pay.AliPayResult;
import com.valdavel.doctorQH.model.pay.OpcCheckResult;
import com.valdavel.doctorQH.model.pay.SubmitResult;
import com.valdavel.doctorQH.model.pay.UppayInfo;
import com.valdavel.doctorQH.model.pay.WeixinPayInfo;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.unionpay.UPPayAssistEx;

import java.util.HashMap;
import java.util.Map;

/**
 * 支付订单工具类
 */
public class PayOrderHelper {

    /**
     * Status codes handed to OnPayFinishListener. Each error value is a distinct single bit. The
     * three *_SUCCESS values mean a channel payment finished, and continuePay turns them into
     * submitOrder. SUCCESS (0) is reported only after the server confirms the order.
     */
    public static final int ERROR_GET_INFO = 0x01;
    public static final int ERROR_WEIXIN_PAY_INFO = 0x02;
    public static final int ERROR_WEIXIN_REGISTER = 0x04;
    public static final int ERROR_WEIXIN_INSTALL = 0x08;
    public static final int ERROR_WEIXIN_SUPPORT = 0x10;
    public static final int ERROR_WEIXIN_PAY = 0x20;
    public static final int ERROR_ALIPAY_RESUME = 0x40;
    public static final int ERROR_ALIPAY_FAILD = 0x80;
    public static final int ERROR_ALIPAY_PAY_INFO = 0x100;
    public static final int ERROR_UPPAY_PAY_INFO = 0x1000;
    public static final int ERROR_UPPAY_PAY = 0x200;
    public static final int ERROR_SUBMIT = 0x400;
    public static final int ERROR_CHECK_ORDER = 0x800;
    public static final int WEIXIN_PAY_SUCCESS = 0x10000;
    public static final int ALIPAY_SUCCESS = 0x20000;
    public static final int UPPAY_SUCCESS = 0x40000;
    public static final int SUCCESS = 0x00;
    public static final int ERROR_CANCEL = 0x80000;
    /**
     * Maps secretKey to a live helper. The constructor adds each entry, and only finishPay or
     * clearCache removes it. The map is static, so an instance and its Activity stay reachable
     * until then.
     */
    private static Map<String,PayOrderHelper> helperCache = new HashMap<>();
    /**
     * The one helper waiting for a UnionPay result. getPayInfo sets it after launching the plugin,
     * and onUPPayResult takes it and clears it. A second UnionPay launch overwrites the first.
     */
    private static PayOrderHelper upPayHelper;

    private String hos_code;
    private String identy_id;
    private String bs_type;
    private String order_number;
    private String pay_model;
    private double pay_fee;
    /**
     * True for the three typed factories and false for buildOldOrderPay. It decides whether
     * startPay dispatches by bs_type or goes straight to checkOrderPay.
     */
    private boolean isNewOrder = true;
    private Activity context;
    private OnPayFinishListener onPayFinishListener;
    private Gson gson = new Gson();
    /**
     * Set by startPay and never reset in this class, so each instance runs at most one payment,
     * even after finishPay.
     */
    private boolean isPaying = false;
    /**
     * One progress dialog shared by every request. Each step retitles it, and
     * HttpRequestCallBackSimple shows it before a request and dismisses it after.
     */
    private SweetAlertDialog loadDialog;
    /**
     * Used both as the helperCache key and as extData of the WeChat request.
     */
    private String secretKey;

    private PayOrderHelper(Activity context,
                           String hos_code,
                           String identy_id,
                           String bs_type,
                           String order_number,
                           String pay_model,
                           double pay_fee){
        this.context = context;
        loadDialog = DoctorUtil.getLoadDialog(context, null);
        this.hos_code = hos_code;
        this.identy_id = identy_id;
        this.bs_type = bs_type;
        this.order_number = order_number;
        this.pay_model = pay_model;
        this.pay_fee = pay_fee;
        // Computed only after all fields are assigned, because createSecretKey concatenates them.
        this.secretKey = createSecretKey();

        // Registration happens at construction, so a helper stays cached even if startPay is never
        // called.
        helperCache.put(this.secretKey,this);

    }

    /**
     * 生成用于缓存的秘钥
     * @return
     */
    private String createSecretKey(){
        // Joins the Activity's string form, all order fields, System.nanoTime() and Math.random(),
        // then hashes the result with DoctorUtil.MD5. The time and random parts give two helpers
        // with identical order data different keys.
        return DoctorUtil.MD5(this.context + this.hos_code + this.identy_id + this.bs_type + this.order_number + this.pay_model + this.pay_fee + System.nanoTime() + Math.random());
    }

    /**
     * 门诊订单支付
     * @param context Activity
     * @param hos_code 机构代号
     * @param identy_id 身份证号
     * @param order_number 订单号
     * @param pay_model 支付渠道
     * @param pay_fee 支付费用
     * @return
     */
    public static PayOrderHelper buildTreatOrderPay(Activity context,
                                                    String hos_code,
                                                    String identy_id,
                                                    String order_number,
                                                    String pay_model,
                                                    double pay_fee){
        // bs_type "10" makes startPay route to payTreatOrder.
        return new PayOrderHelper(context,hos_code,identy_id,"10",order_number,pay_model,pay_fee);
    }

    /**
     * 住院订单支付
     * @param context Activity
     * @param hos_code 机构代号
     * @param identy_id 身份证号
     * @param order_number 订单号
     * @param pay_model 支付渠道
     * @param pay_fee 支付费用
     * @return
     */
    public static PayOrderHelper buildIpiOrderPay(Activity context,
                                                  String hos_code,
                                                  String identy_id,
                                                  String order_number,
                                                  String pay_model,
                                                  double pay_fee){
        // bs_type "30" makes startPay route to payIpiOrder.
        return new PayOrderHelper(context,hos_code,identy_id,"30",order_number,pay_model,pay_fee);
    }

    /**
     * 急救预约订单支付
     * @param context Activity
     * @param hos_code 机构代号
     * @param identy_id 身份证号
     * @param order_number 订单号
     * @param pay_model 支付渠道
     * @param pay_fee 支付费用
     * @return
     */
    public static PayOrderHelper buildOpcOrderPay(Activity context,
                                                  String hos_code,
                                                  String identy_id,
                                                  String order_number,
                                                  String pay_model,
                                                  double pay_fee){
        // bs_type "55" makes startPay route to payOpcOrder, which runs checkOrderPay first.
        return new PayOrderHelper(context,hos_code,identy_id,"55",order_number,pay_model,pay_fee);
    }

    /**
     * 老版本订单支付
     * @param context Activity
     * @param hos_code 机构代号
     * @param identy_id 身份证号
     * @param order_number 订单号
     * @param pay_model 支付渠道
     * @param pay_fee 支付费用
     * @return
     */
    public static PayOrderHelper buildOldOrderPay(Activity context,
                                                  String hos_code,
                                                  String identy_id,
                                                  String order_number,
                                                  String pay_model,
                                                  double pay_fee){
        // bs_type stays null, so the later getPayMessage request sends a null bs_type.
        // isNewOrder=false sends startPay directly to checkOrderPay.
        PayOrderHelper instance = new PayOrderHelper(context,hos_code,identy_id,null,order_number,pay_model,pay_fee);
        instance.isNewOrder = false;
        return instance;
    }

    /**
     * 根据秘钥，获取已缓存的支付辅助类
     * @param secretKey 已缓存辅助类的秘钥
     * @return  支付辅助类实例
     */
    public static PayOrderHelper getCachedHelper(String secretKey){
        // Returns null for an unknown key, or once finishPay has removed the entry.
        return helperCache.get(secretKey);
    }

    /**
     * 清楚缓存
     */
    public static void clearCache(){
        // Drops every entry without releasing fields or notifying listeners. upPayHelper is left
        // as it is.
        helperCache.clear();
    }

    /**
     * 释放资源
     */
    private void release(){
        // Runs before the listener is called. order_number and secretKey are kept, but the
        // instance the listener receives has null context, hos_code, identy_id and pay_model.
        hos_code = null;
        identy_id = null;
        bs_type = null;
        context = null;
        pay_model = null;
        pay_fee = 0;
    }

    /**
     * 开始支付
     * @param onPayFinishListener 支付完成监听器
     */
    public void startPay(OnPayFinishListener onPayFinishListener){
        // Repeated calls on the same instance do nothing, including calls after the payment has
        // finished.
        if(isPaying){
            return;
        }
        // The listener is stored before any request starts, so every finishPay path can reach it.
        this.onPayFinishListener = onPayFinishListener;
        isPaying = true;
        if(!isNewOrder){
            // 老版本订单，使用老版本订单支付
            checkOrderPay();
        }else if(TextUtils.equals(bs_type,"10")){
            // 新版本门诊订单
            payTreatOrder(isNewOrder);
            // isNewOrder is cleared only after payTreatOrder has read it as true.
            isNewOrder = false;
        }else if(TextUtils.equals(bs_type,"30")){
            // 新版本住院订单
            payIpiOrder(isNewOrder);
            isNewOrder = false;
        }else if(TextUtils.equals(bs_type,"55")){
            // 新版本急救预约订单
            isNewOrder = false;
            // payOpcOrder ignores its argument and always calls checkOrderPay, so clearing the
            // flag first does not change the route.
            payOpcOrder(isNewOrder);
        }
    }

    /**
     * 继续付款
     * @param state 上一步的返回状态
     * @param extra 继续付款的额外数据
     */
    public void continuePay(int state , Object extra){
        // A channel success goes on to server confirmation. Any other state, such as ERROR_CANCEL,
        // ends the payment with that state and extra passed through unchanged.
        if(state == PayOrderHelper.WEIXIN_PAY_SUCCESS ||
                state == PayOrderHelper.ALIPAY_SUCCESS ||
                state == PayOrderHelper.UPPAY_SUCCESS){

            submitOrder();
        }else {
             finishPay(state,extra);
        }
    }

    /**
     * 银联支付控件返回的支付结果，交给进行中的银联支付
     * @param payResult pay_result：success、fail或cancel
     */
    public static void onUPPayResult(String payResult){
        // The pending helper is read and cleared before dispatch, so a duplicate result call finds
        // null and returns.
        PayOrderHelper helper = upPayHelper;
        upPayHelper = null;
        if(helper == null){
            return;
        }
        // Example: "cancel" gives continuePay(ERROR_CANCEL) and then finishPay. Any value other
        // than "success" or "cancel", including null, maps to ERROR_UPPAY_PAY.
        if(TextUtils.equals(payResult,"success")){
            helper.continuePay(UPPAY_SUCCESS, null);
        }else if(TextUtils.equals(payResult,"cancel")){
            helper.continuePay(ERROR_CANCEL, "用户取消支付");
        }else {
            helper.continuePay(ERROR_UPPAY_PAY, "支付失败");
        }
    }

    /**
     * 门诊订单支付相关
     * @param isNew 是否为新版本订单
     */
    private void payTreatOrder(boolean isNew){
        // Window payment ("01") or a fee exactly equal to 0 skips the channel and confirms the
        // order directly. Otherwise isNew chooses between getPayMessage and the server check.
        if(TextUtils.equals(pay_model,"01")){
            // 如果是窗口支付，直接提交
            submitOrder();
        }else if(pay_fee == 0){
            // 如果支付金额是0，也直接提交
            submitOrder();
        }else if(isNew){
            // 如果新版本支付订单
            getPayMessage();
        }else {
            // 老版本支付订单
            checkOrderPay();
        }
    }

    /**
     * 住院订单支付相关
     * @param isNew 是否为新版本订单
     */
    private void payIpiOrder(boolean isNew){
        if(isNew){
            // 如果新版本住院订单
            getPayMessage();
        }else {
            // 老版本住院订单
            checkOrderPay();
        }
    }

    /**
     * 急救预约订单支付相关
     * @param isNew 是否为新版本订单
     */
    private void payOpcOrder(boolean isNew){
        // The isNew argument is not used.
        checkOrderPay();
    }

    /**
     * 针对预约订单付款前检测
     */
    public void checkOrderPay(){
        // Old and emergency-appointment orders must pass this server check before payment info is
        // fetched.
        loadDialog.setTitleText("正在检测订单是否可支付...");
        PayUtil.checkOrderPay(context, hos_code, identy_id, order_number, new HttpRequestCallBackSimple() {
            @Override
            public void error(Object extra) {
                finishPay(ERROR_CHECK_ORDER, extra);
            }

            @Override
            public void onReturnString(String returnString) {
                // result==1 means the order is payable. Otherwise error() is called directly,
                // which ends with ERROR_CHECK_ORDER and the server message, or "失败" if there is
                // none.
                OpcCheckResult result = gson.fromJson(returnString,OpcCheckResult.class);
                if(result.result == 1){
                    getPayMessage();
                }else {
                    error(TextUtils.isEmpty(result.message)?"失败":result.message);
                }
            }
        });
    }

    /**
     * 获取支付互联网提示信息
     */
    private void getPayMessage(){
        // A failure here never stops the payment. A request error, a non-1 result and an empty
        // message all continue to getPayInfo.
        loadDialog.setTitleText("获取支付信息中...");
        PayUtil.getPayMessage(context, hos_code, identy_id, bs_type, new HttpRequestCallBackSimple() {
            @Override
            public void error(Object extra) {
                getPayInfo();
            }

            @Override
            public void onReturnString(String returnString) {
                HttpRequestResult result = gson.fromJson(returnString, new TypeToken<HttpRequestResult>(){}.getType());
                if(result.result == 1){
                    if(TextUtils.isEmpty(result.message)){
                        getPayInfo();
                    }else {
                        // When the server returns a notice, it is shown as HTML, and getPayInfo
                        // runs only after the user taps confirm.
                        new HtmlSweetAlertDialog(context, SweetAlertDialog.WARNING_TYPE)
                                .setTitleText("温馨提示")
                                .setContentHtmlText(result.message)
                                .setConfirmText("确定")
                                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        sweetAlertDialog.dismiss();
                                        getPayInfo();
                                    }
                                })
                                .show();
                    }
                }else {
                    getPayInfo() ;
                }
            }


        });
    }

    /**
     * 获取支付信息
     */
    private void getPayInfo(){
        loadDialog.setTitleText("获取支付信息中...");
        // The response is parsed by pay_model. "21" is WeChat, "ST" is Alipay and "08" is
        // UnionPay, and each shape is read into its own HttpRequestResult type.
        PayUtil.getPayInfo(context, hos_code, identy_id, order_number, new HttpRequestCallBackSimple() {
            @Override
            public void error(Object extra) {
                finishPay(ERROR_GET_INFO, extra);
            }

            @Override
            public void onReturnString(String returnString) {
                LogUtil.e("getPayInfo","returnString:" + returnString);
                if(TextUtils.equals(pay_model,"21")){
                    /*微信支付*/
                    HttpRequestResult<WeixinPayInfo> result = gson.fromJson(returnString,new TypeToken<HttpRequestResult<WeixinPayInfo>>(){}.getType());
                    // Validity is checked before result, so a malformed WeChat response reports
                    // the fixed WeChat error message rather than the server's.
                    if(!result.checkValidity()){
                        finishPay(ERROR_WEIXIN_PAY_INFO, "微信支付异常！");
                    }else if(result.result == 1){
                        IWXAPI api = WXAPIFactory.createWXAPI(context, result.data.pay_infos.appId, false);
                        // The appId comes from the server response. All three checks must pass,
                        // and on failure they are reported in order: registration, then
                        // installation, then API level.
                        boolean isRegisted = api.registerApp(result.data.pay_infos.appId);
                        boolean isInstalled = api.isWXAppInstalled();
                        boolean isSupport = api.getWXAppSupportAPI()>=0x22000001;
                        if(isRegisted && isInstalled  && isSupport){
                            PayReq request = new PayReq();
                            // Writes the appId into a global static, so each WeChat payment
                            // overwrites it.
                            ApplicationConst.APP_ID = result.data.pay_infos.appId;
                            request.appId = result.data.pay_infos.appId;
                            request.partnerId = result.data.pay_infos.partnerId;
                            request.prepayId= result.data.pay_infos.prepayId;
                            request.nonceStr= result.data.pay_infos.nonceStr;
                            request.timeStamp= result.data.pay_infos.timeStamp;
                            request.packageValue = result.data.pay_infos.packageValue;
                            request.sign= result.data.pay_infos.sign;
                            // Lets the WeChat result be matched back to this instance through
                            // getCachedHelper.
                            request.extData = secretKey;//辅助类秘钥
                            // sendReq only launches WeChat. The helper stays cached and unfinished
                            // until continuePay is called with the result.
                            api.sendReq(request);
                        }else if(!isRegisted){
                            finishPay(ERROR_WEIXIN_REGISTER, "注册到微信失败");
                        }else if(!isInstalled){
                            finishPay(ERROR_WEIXIN_INSTALL, "未安装微信");
                        }else {
                            finishPay(ERROR_WEIXIN_SUPPORT, "当期版本微信不支持支付功能，请升级");
                        }
                    }else {
                        finishPay(ERROR_WEIXIN_PAY_INFO, result.message);
                    }
                }else if(TextUtils.equals(pay_model,"ST")){
                    /*支付宝支付*/
                    HttpRequestResult<AliPayInfo> result = gson.fromJson(returnString,new TypeToken<HttpRequestResult<AliPayInfo>>(){}.getType());
                    // Needs result 1 and a non-empty pay_info. PayTask blocks, so it runs inside
                    // AliPayAsyncTask off the main thread.
                    if(result.result == 1 && !TextUtils.isEmpty(result.data.pay_info)){
                        new AliPayAsyncTask().execute(result.data.pay_info);
                    }else {
                        finishPay(ERROR_ALIPAY_PAY_INFO, TextUtils.isEmpty(result.message) ? "失败" : result.message);
                    }

                }else if(TextUtils.equals(pay_model,"08")){
                    /*银联支付*/
                    HttpRequestResult<UppayInfo> result = gson.fromJson(returnString,new TypeToken<HttpRequestResult<UppayInfo>>(){}.getType());
                    if(result.result == 1 && !TextUtils.isEmpty(result.data.pay_infos.tn)){
                        // Launches the UnionPay plugin with the server's transaction number tn.
                        // This method does not end the payment.
                        UPPayAssistEx.startPay(context, null, null, result.data.pay_infos.tn, "00");
                        // 银联支付控件的结果回到Activity的onActivityResult，再经onUPPayResult交回这里
                        upPayHelper = PayOrderHelper.this;
                    }else {
                        // Uses the server message, or "失败" when it is empty.
                        finishPay(ERROR_UPPAY_PAY_INFO, TextUtils.isEmpty(result.message) ? "失败" : result.message);
                    }
                }
            }
        });
    }

    /**
     * 提交支付结果
     */
    private void submitOrder(){
        // Sends pay_model as pay_mode. Every route, including window payment and zero fee, ends
        // here before SUCCESS can be reported.
        loadDialog.setTitleText("正在订单提交...");
        PayUtil.confirmPay(context, hos_code, identy_id, order_number, pay_model, new HttpRequestCallBackSimple() {
            @Override
            public void error(Object extra) {
                finishPay(ERROR_SUBMIT, extra);
            }

            @Override
            public void onReturnString(String returnString) {
                LogUtil.e("submitOrder","returnString:" + returnString);
                HttpRequestResult<SubmitResult> result = gson.fromJson(returnString, new TypeToken<HttpRequestResult<SubmitResult>>(){}.getType());
                // result==1 finishes with SUCCESS and the server message. Any other result goes
                // through error() and ends as ERROR_SUBMIT.
                if(result.result == 1){
                    finishPay(SUCCESS,result.message);
                }else {
                    error(TextUtils.isEmpty(result.message)?"失败":result.message);
                }
            }
        });
    }

    /**
     * 完成支付
     * @param state 完成状态
     * @param extra 完成额外数据
     */
    private void finishPay(int state,Object extra){
        // Removal and release both happen before the listener is called, so a later
        // getCachedHelper for this key returns null.
        helperCache.remove(secretKey);
        release();
        if(onPayFinishListener != null)
        onPayFinishListener.onPayFinish(state,extra,this);
    }

    /**
     * 支付宝支付完成回调
     * @param payResult 支付结果
     */
    private void onAliPayCompleted(String payResult){
        // Only "9000" goes on to submitOrder. The failure branches call finishPay right after
        // their toast, while context is still set.
        AliPayResult result = new AliPayResult(payResult);
        // 支付宝返回此次支付结果及加签，建议对支付宝签名信息拿签约时支付宝提供的公钥做验签
        String resultStatus = result.getResultStatus();
        // 判断resultStatus 为“9000”则代表支付成功，具体状态码代表含义可参考接口文档
        if (TextUtils.equals(resultStatus, "9000")) {
            Toast.makeText(context,"支付成功", Toast.LENGTH_SHORT).show();
            // 支付完成后，提交支付结果
            submitOrder();
        } else {
            // 判断resultStatus 为非“9000”则代表可能支付失败
            // “8000”代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）
            if (TextUtils.equals(resultStatus, "8000")) {
                Toast.makeText(context,"支付结果确认中", Toast.LENGTH_SHORT).show();
                finishPay(ERROR_ALIPAY_RESUME, "支付结果确认中");
            } else {
                // 其他值就可以判断为支付失败，包括用户主动取消支付，或者系统返回的错误
                Toast.makeText(context,"支付失败", Toast.LENGTH_SHORT).show();
                finishPay(ERROR_ALIPAY_FAILD, "支付失败");
            }
        }
    }

    /**
     * 支付宝异步支付类
     */
    private class AliPayAsyncTask extends AsyncTask<String,Void,Void>{

        @Override
        protected Void doInBackground(String... params) {
            // Only the first parameter is used, which is the order string returned by getPayInfo.
            final String payInfo = params[0];
            PayTask alipay = new PayTask(context);
            final String result = alipay.pay(payInfo,true);
            // The result is posted back to the UI thread, because onAliPayCompleted shows Toasts
            // and starts the next network request.
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onAliPayCompleted(result);
                }
            });
            return null;
        }
    }

    /**
     * 支付完成监听器
     */
    public interface OnPayFinishListener {
        /**
         * extra is the server or local message string on most paths, or the object passed to a
         * request callback's error().
         */
        void onPayFinish(int state, Object extra, PayOrderHelper instance);
    }

    /**
     * 简单的回调，重写了before和after方法
     */
    private class HttpRequestCallBackSimple implements HttpRequestCallBack{
        @Override
        public void beforeRequest() {
            // Every request of this helper shows the same dialog, so steps that chain requests
            // reuse it with a new title.
            loadDialog.show();
        }

        @Override
        public void onReturnString(String returnString) {

        }

        @Override
        public boolean afterRequest() {
            // Dismisses after each request; the chained request that follows shows it again.
            loadDialog.dismiss();
            return false;
        }

        /**
         * Empty default. Each anonymous subclass in this class overrides error and onReturnString.
         */
        @Override
        public void error(Object extra) {

        }
    }

}
