/*
 * Builds a SOAP envelope for the health-card web service and posts it with Ion, tagging the
 * request with HealthCardRequest.GROUP so that the last HealthCardRequest.release cancels it.
 * Callers pass params named after the operation's arguments, with a header from getHeader and
 * request content such as getStatusContent. Each param becomes one element inside the invoke
 * element. encrypt wraps Encryptor with a fixed key for sensitive field values, and the list
 * methods return fixed code tables.
 */
package com.valdavel.doctorQH.util;

import android.content.Context;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.valdavel.doctorQH.model.HttpRequestCallBack;
import com.valdavel.doctorQH.model.PubCodeItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 居民健康卡WebService：SOAP操作 invoke(arg0 = 请求头XML, arg1 = 请求内容XML)，返回内容在 return 元素中
 */
public class HealthCardUtil {

    public static final String WEB_SERVICE_URL = "http://app.example:8088/rmc/services/HealthCardService";
    private static final String NAMESPACE = "http://ws.healthcard.example/";
    private static final String METHOD = "invoke";
    private static final String APP_ID = "doctorQH";
    /**
     * 敏感字段加密密钥（见 Encryptor）
     */
    private static final String ENCRYPT_KEY = "ehc_doctorQH";

    /**
     * 把参数组装成SOAP请求POST到WebService，把返回的XML原文交给回调
     */
    public static void callWebService(Context context, List<WebServiceUtil.Param> params, final HttpRequestCallBack callBack) {
        // Parameter names are inserted as they are and only the values are escaped, so each name
        // must already be a valid element name.
        StringBuilder soap = new StringBuilder();
        soap.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
                .append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ws=\"")
                .append(NAMESPACE).append("\"><soapenv:Body><ws:").append(METHOD).append(">");
        for (WebServiceUtil.Param param : params) {
            soap.append("<").append(param.name).append(">")
                    .append(escape(param.value))
                    .append("</").append(param.name).append(">");
        }
        soap.append("</ws:").append(METHOD).append("></soapenv:Body></soapenv:Envelope>");

        // beforeRequest runs synchronously before the request is queued; afterRequest then comes
        // first in the completion callback, ahead of error or onReturnString.
        if (callBack != null) {
            callBack.beforeRequest();
        }
        Ion.with(context)
                .load(WEB_SERVICE_URL)
                .setHeader("SOAPAction", "\"\"")
                .setHeader("Content-Type", "text/xml;charset=UTF-8")
                .setTimeout(HttpRequestUtil.DEFAULT_TIMEOUT)
                .setStringBody(soap.toString())
                .group(HealthCardRequest.GROUP)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        // With no callback the response is simply dropped.
                        if (callBack == null) {
                            return;
                        }
                        callBack.afterRequest();
                        // A failed future or a null body becomes the network error message;
                        // otherwise the raw response XML is passed on unparsed for the caller to
                        // read.
                        if (e != null || result == null) {
                            callBack.error("网络异常,请检查网络设置!");
                        } else {
                            callBack.onReturnString(result);
                        }
                    }
                });
    }

    /**
     * 加密敏感字段，null返回null，空串返回空串
     */
    public static String encrypt(String text) {
        // Null and empty values pass through unchanged, so a blank optional field is sent blank
        // rather than as ciphertext.
        if (text == null || text.length() == 0) return text;
        return Encryptor.encrypt(text, ENCRYPT_KEY);
    }

    public static String getStatusHeader() {
        return getHeader("ehc.card.status");
    }

    public static String getCancelHeader() {
        return getHeader("ehc.card.cancel");
    }

    public static String getModifyHeader() {
        return getHeader("ehc.card.modify");
    }

    public static String getQRCodeHeader() {
        return getHeader("ehc.qrcode.apply");
    }

    public static String getRegisterPersonHeader() {
        return getHeader("ehc.person.register");
    }

    /**
     * 查询健康卡状态的请求内容
     */
    public static String getStatusContent(String identyId) {
        // A null id gives an empty id_card element rather than the text null.
        return "<request><id_card>" + (identyId == null ? "" : escape(identyId)) + "</id_card></request>";
    }

    /**
     * 证件类型
     */
    public static List<PubCodeItem> getIdCardTypeList(Context context) {
        // Codes and labels alternate in one flat array, which toList reads two at a time, giving 8
        // items here.
        return toList(new String[]{"01", "居民身份证", "02", "居民户口簿", "03", "护照", "04", "军官证",
                "05", "驾驶证", "06", "港澳居民来往内地通行证", "07", "台湾居民来往内地通行证", "99", "其他证件"});
    }

    /**
     * 民族（GB/T 3304）
     */
    public static List<PubCodeItem> getNationList(Context context) {
        // Codes are positional, so this order defines them: the first name gets 01 and the 56th
        // gets 56.
        String[] names = ("汉族,蒙古族,回族,藏族,维吾尔族,苗族,彝族,壮族,布依族,朝鲜族,满族,侗族,瑶族,白族,"
                + "土家族,哈尼族,哈萨克族,傣族,黎族,傈僳族,佤族,畲族,高山族,拉祜族,水族,东乡族,纳西族,景颇族,"
                + "柯尔克孜族,土族,达斡尔族,仫佬族,羌族,布朗族,撒拉族,毛南族,仡佬族,锡伯族,阿昌族,普米族,塔吉克族,"
                + "怒族,乌孜别克族,俄罗斯族,鄂温克族,德昂族,保安族,裕固族,京族,塔塔尔族,独龙族,鄂伦春族,赫哲族,"
                + "门巴族,珞巴族,基诺族").split(",");
        List<PubCodeItem> list = new ArrayList<PubCodeItem>(names.length);
        for (int i = 0; i < names.length; i++) {
            // %02d pads to two digits, e.g. index 0 becomes 01 and index 9 becomes 10.
            list.add(new PubCodeItem(String.format("%02d", i + 1), names[i]));
        }
        return list;
    }

    /**
     * 性别：1 男，2 女
     */
    public static List<PubCodeItem> getSexList(Context context) {
        return toList(new String[]{"1", "男", "2", "女"});
    }

    private static List<PubCodeItem> toList(String[] codeAndValues) {
        // The array must have even length; an odd one would throw ArrayIndexOutOfBoundsException
        // when reading the last label.
        List<PubCodeItem> list = new ArrayList<PubCodeItem>(codeAndValues.length / 2);
        for (int i = 0; i < codeAndValues.length; i += 2) {
            list.add(new PubCodeItem(codeAndValues[i], codeAndValues[i + 1]));
        }
        return list;
    }

    private static String getHeader(String method) {
        // The timestamp is taken when the header is built, so a header belongs to the request it
        // is built for. The method name is inserted unescaped, and only fixed names are passed in.
        return "<header><app_id>" + APP_ID + "</app_id><method>" + method + "</method>"
                + "<timestamp>" + DoctorUtil.formatNow("yyyyMMddHHmmss") + "</timestamp>"
                + "<enc_type>AES</enc_type><version>1.0</version></header>";
    }

    private static String escape(String s) {
        if (s == null) return "";
        // The ampersand is replaced first so that the & in the later entities is not escaped
        // again; this covers text inside elements, where quotes need no escaping.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
