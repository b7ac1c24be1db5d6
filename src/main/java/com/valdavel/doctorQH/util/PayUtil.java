package com.valdavel.doctorQH.util;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.valdavel.doctorQH.model.HttpRequestCallBack;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * 支付帮助类
 */

public class PayUtil {
    private static final String BASE_URL = "http://pay.example:8088/rmc/mobile/web";

    /**
     * 获取支付渠道
     * @param activity Activity
     * @param hos_code 机构代号
     * @param identy_id 身份证
     * @param back HttpRequest
     */
    @SuppressWarnings("all")
    public static void selectPay(Activity activity,
                                 String hos_code,
                                 String identy_id,
                                 HttpRequestCallBack back){
        HttpRequestUtil.httpRequest(activity, BASE_URL, DoctorUtil.getHttpJsonParam(activity,
                new Pair<String, Object>("hos_code", hos_code),
                new Pair<String, Object>("identy_id", identy_id),
                new Pair<String, Object>("pay_channel", "000000")), "S_00013", back);
    }

    /**
     * 针对预约订单付款前检测
     * @param activity Activity
     * @param hos_code 机构代号
     * @param identy_id 身份证号码
     * @param order_number 订单号
     * @param back HttpRequestCallBack
     */
    @SuppressWarnings("all")
    public static void checkOrderPay(Activity activity,
                                     String hos_code,
                                     String identy_id,
                                     String order_number,
                                     HttpRequestCallBack back){
        JsonObject object = DoctorUtil.getHttpJsonParam(activity,
                new Pair<String, Object>("hos_code", hos_code),
                new Pair<String, Object>("identy_id", identy_id),
                new Pair<String, Object>("order_number", order_number),
                new Pair<String, Object>("pay_channel", "000000"));
        Log.e("S_02011","checkOrderPay request");
        HttpRequestUtil.httpRequest(activity,BASE_URL,object,"S_02011",back);
    }

    /**
     * 获取支付互联网提示信息
     * @param activity Activity
     * @param hos_code 机构代号
     * @param identy_id 身份证
     * @param bs_type 处方类型
     * @param back HttpRequest
     */
    @SuppressWarnings("all")
    public static void getPayMessage(Activity activity,
                                     String hos_code,
                                     String identy_id,
                                     String bs_type,
                                     HttpRequestCallBack back){
        HttpRequestUtil.httpRequest(activity, BASE_URL, DoctorUtil.getHttpJsonParam(activity,
                new Pair<String, Object>("hos_code", hos_code),
                new Pair<String, Object>("identy_id", identy_id),
                new Pair<String, Object>("bs_type", bs_type),
                new Pair<String, Object>("pay_channel", "000000")), "S_06039", back);
    }

    /**
     * 支付确认结果
     * @param activity
     * @param hos_code 机构代号
     * @param identy_id 身份证
     * @param order_number 订单号
     * @param pay_mode 支付方式
     * @param back  HttpRequest
     */
    @SuppressWarnings("all")
    public static void confirmPay(Activity activity,
                                  String hos_code,
                                  String identy_id,
                                  String order_number,
                                  String pay_mode,
                                  HttpRequestCallBack back){
        HttpRequestUtil.httpRequest(activity,BASE_URL,DoctorUtil.getHttpJsonParam(activity,
                new Pair<String, Object>("hos_code", hos_code),
                new Pair<String, Object>("identy_id", identy_id),
                new Pair<String, Object>("pay_channel", "000000"),
                new Pair<String, Object>("order_number",order_number),
                new Pair<String, Object>("pay_mode", pay_mode)),"T_02031",back);
    }

    /**
     * 生成门诊预约挂号订单
     * @param activity Activity
     * @param hos_code 机构代号
     * @param identy_id 身份证号
     * @param agent_identy_id 代理人身份证号或者手机号
     * @param user_name 病人姓名
     * @param phone 病人手机
     * @param pay_mode 支付方式
     * @param treat_date 就诊日期
     * @param treat_time 就诊时间
     * @param treat_bc 就诊班次
     * @param department_code 就诊科室
     * @param doctor_code 就诊医生
     * @param treat_num 时段ID
     * @param back HttpRequest
     */
    @SuppressWarnings("all")
    public static void createTreatOrder(Activity activity, String hos_code, String identy_id, String agent_identy_id, String user_name,
                                        String phone, String pay_mode, String treat_date, String treat_time, String treat_bc,
                                        String department_code, String doctor_code, String treat_num,String treat_card_no,
                                        String card_type_code,Double ss_pay,
                                        HttpRequestCallBack back){
        JsonObject object = DoctorUtil.getHttpDefaultJsonParam(activity);
        object.addProperty("hos_code",hos_code);
        object.addProperty("identy_id",identy_id);
        object.addProperty("pay_channel","000000");
        object.addProperty("agent_identy_id",agent_identy_id);
        object.addProperty("user_name",user_name);
        object.addProperty("phone",phone);
        object.addProperty("pay_mode", pay_mode);
        object.addProperty("treat_date", treat_date);
        object.addProperty("treat_time", treat_time);
        object.addProperty("treat_bc", treat_bc);
        object.addProperty("dept_code", department_code);
        object.addProperty("doctor_code", doctor_code);
        object.addProperty("treat_num", treat_num);
        if(!TextUtils.isEmpty(treat_card_no))
            object.addProperty("treat_card_no", treat_card_no);
        if(!TextUtils.isEmpty(card_type_code))
            object.addProperty("card_type_code", card_type_code);
        if(ss_pay != null && ss_pay > 0)
            object.addProperty("ss_pay",ss_pay);

        HttpRequestUtil.httpRequest(activity, BASE_URL, object, "T_01011", 20000, back);
    }


    /**
     * 生成订单
     * @param activity Activity
     * @param hos_code 机构代号
     * @param identy_id 身份证号
     * @param agent_identy_id 代理人身份证或者手机号
     * @param pay_mode 支付宝方式
     * @param pay_type 支付分层
     * @param pay_fee 支付费用
     * @param charge_list 支付详单
     * @param back HttpRequest
     */
    @SuppressWarnings("all")
    public static void createPayOrder(Activity activity, String hos_code, String identy_id, String agent_identy_id, String pay_mode, String pay_type, Double pay_fee, JsonArray charge_list,
                                      HttpRequestCallBack back){
        JsonObject object = DoctorUtil.getHttpDefaultJsonParam(activity);
        object.addProperty("hos_code",hos_code);
        object.addProperty("identy_id",identy_id);
        object.addProperty("pay_channel","000000");
        object.addProperty("agent_identy_id",agent_identy_id);
        object.addProperty("pay_mode",pay_mode);
        object.addProperty("pay_type",pay_type);
        object.addProperty("pay_fee",DoctorUtil.formatNumber(pay_fee,2));
        if(charge_list != null && charge_list.size() > 0)
            object.add("charge_list",charge_list);

        HttpRequestUtil.httpRequest(activity, BASE_URL, object, "T_02042", 20000, back);
    }

    /**
     * 获取订单状态
     *
     * @param activity
     * @param hos_code      机构号
     * @param identy_id     病人身份证号
     * @param order_number  订单号
     * @param back      HttpRequest
     */
    @SuppressWarnings("all")
    public static void getOrderStatus(Activity activity, String hos_code, String identy_id,String order_number, HttpRequestCallBack back){
        JsonObject object = DoctorUtil.getHttpDefaultJsonParam(activity);
        object.addProperty("hos_code",hos_code);
        object.addProperty("identy_id",identy_id);
        object.addProperty("pay_channel","000000");
        object.addProperty("order_number",order_number);

        HttpRequestUtil.httpRequest(activity, BASE_URL, object, "S_02011", 20000, back);
    }


    /***
     * 获取支付信息
     * @param activity Activity
     * @param hos_code 机构代号
     * @param identy_id 身份证
     * @param order_number 订单编号
     * @param back HttpRequest
     */
    @SuppressWarnings("all")
    public static void getPayInfo(Activity activity, String hos_code, String identy_id, String order_number, HttpRequestCallBack back){
        JsonObject object = DoctorUtil.getHttpJsonParam(activity,
                new Pair<String, Object>("hos_code", hos_code),
                new Pair<String, Object>("identy_id", identy_id),
                new Pair<String, Object>("pay_channel", "000000"),
                new Pair<String,Object>("order_number",order_number));
        Log.e("T_02030","getPayInfo request");
        HttpRequestUtil.httpRequest(activity, BASE_URL, object, "T_02030", back);
    }

    /**
     * 取消订单
     * @param activity Activity
     * @param hos_code 机构号
     * @param identy_id 病人证件号
     * @param order_number 订单号
     * @param back HttpRequest
     */
    @SuppressWarnings("all")
    public static void cancelOrder(Activity activity, String hos_code, String identy_id, String order_number, HttpRequestCallBack back){
        HttpRequestUtil.httpRequest(activity,BASE_URL,DoctorUtil.getHttpJsonParam(activity,
                new Pair<String, Object>("hos_code", hos_code),
                new Pair<String, Object>("identy_id", identy_id),
                new Pair<String, Object>("pay_channel", "000000"),
                new Pair<String, Object>("order_number", order_number)),"T_02021",back);
    }

    /**
     * 获取理由
     * @param activity Activity
     * @param hos_code 机构代号
     * @param order_number 订单编号
     * @param back HttpRequest
     */
    @SuppressWarnings("all")
    public static void findRefundReason(Activity activity, String hos_code,String order_number, HttpRequestCallBack back){
        JsonObject object = DoctorUtil.getHttpDefaultJsonParam(activity);
        object.addProperty("hos_code",hos_code);
        object.addProperty("pay_channel","000000");
        object.addProperty("order_number",order_number);

        HttpRequestUtil.httpRequest(activity, BASE_URL, object, "S_02016", back);
    }

    /**
     * 退款
     * @param activity Activity
     * @param hos_code 机构代号
     * @param identy_id 身份代号
     * @param order_number 订单号
     * @param reason 原因
     * @param back HttpRequest
     */
    @SuppressWarnings("all")
    public static void refundOrder(Activity activity, String hos_code, String identy_id, String order_number, String reason,HttpRequestCallBack back){
        JsonObject object = DoctorUtil.getHttpDefaultJsonParam(activity);
        object.addProperty("hos_code",hos_code);
        object.addProperty("identy_id",identy_id);
        object.addProperty("pay_channel","000000");
        object.addProperty("order_number",order_number);
        if(reason != null && reason.trim().length() > 0)
            object.addProperty("reason",reason);
        LogUtil.e("T_02080","object:" + object);
        HttpRequestUtil.httpRequest(activity, BASE_URL, object, "T_02080", back);
    }
}
