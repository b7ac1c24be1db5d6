/*
 * Sends form-encoded POSTs and multipart uploads through Ion, and both go through StreamCallback,
 * which reads the body as text and hands it to the caller's HttpRequestCallBack. Each request
 * calls beforeRequest at once, then afterRequest when Ion completes, followed by error or
 * onReturnString. A null callback is allowed: the request is still sent and its result is dropped.
 */
package com.valdavel.doctorQH.util;

import android.content.Context;

import com.google.gson.JsonSyntaxException;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.valdavel.doctorQH.model.HttpRequestCallBack;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * 网络请求工具：表单POST bs_code + reqData(JSON)，回调顺序 beforeRequest → afterRequest → error / onReturnString
 */
public class HttpRequestUtil {

    /**
     * 默认超时 20 秒
     */
    public static final int DEFAULT_TIMEOUT = 20 * 1000;

    public static void httpRequest(Context context, String url, Object reqData, String bsCode,
                                   HttpRequestCallBack callBack) {
        httpRequest(context, url, reqData, bsCode, DEFAULT_TIMEOUT, callBack);
    }

    /**
     * @param bsCode  业务代码，为null时不发送
     * @param timeout 超时毫秒数，不大于0时为20秒
     */
    public static void httpRequest(Context context, String url, Object reqData, String bsCode,
                                   int timeout, final HttpRequestCallBack callBack) {
        if (callBack != null) {
            callBack.beforeRequest();
        }
        Builders.Any.B builder = Ion.with(context)
                .load(url)
                .setHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8")
                .setHeader("Accept", "application/json")
                .setTimeout(timeout > 0 ? timeout : DEFAULT_TIMEOUT);
        // A null reqData is sent as an empty JSON object; otherwise its toString must already
        // produce the JSON text.
        Builders.Any.U body = builder.setBodyParameter("reqData", reqData == null ? "{}" : reqData.toString());
        if (bsCode != null) {
            body.setBodyParameter("bs_code", bsCode);
        }
        // The body is taken as a stream so that DoctorUtil.streamToString does the decoding inside
        // the callback.
        body.asInputStream().setCallback(new StreamCallback(callBack));
    }

    /**
     * 以multipart方式上传文件，Map的键为表单字段名
     */
    public static void uploadFile(Context context, String url, Map<String, File> files,
                                  final HttpRequestCallBack callBack) {
        if (callBack != null) {
            callBack.beforeRequest();
        }
        Builders.Any.B builder = Ion.with(context)
                .load(url)
                .setHeader("charset", "UTF-8")
                .setTimeout(DEFAULT_TIMEOUT);
        // Each map entry becomes one multipart part, so a field name can carry only one file.
        for (Map.Entry<String, File> entry : files.entrySet()) {
            builder.setMultipartFile(entry.getKey(), entry.getValue());
        }
        builder.asInputStream().setCallback(new StreamCallback(callBack));
    }

    /**
     * One completion handler serves both request kinds; it holds the caller's callback, which may
     * be null.
     */
    private static class StreamCallback implements FutureCallback<InputStream> {
        private final HttpRequestCallBack callBack;

        StreamCallback(HttpRequestCallBack callBack) {
            this.callBack = callBack;
        }

        @Override
        public void onCompleted(Exception e, InputStream inputStream) {
            if (callBack == null) {
                return;
            }
            callBack.afterRequest();
            // A null stream is handled exactly like a transport failure.
            if (e != null || inputStream == null) {
                callBack.error("网络异常,请检查网络设置!");
                return;
            }
            try {
                callBack.onReturnString(DoctorUtil.streamToString(inputStream));
            } catch (JsonSyntaxException e1) {
                callBack.error("后台数据解析异常");
            } catch (IOException e1) {
                callBack.error("后台数据IO异常");
            }
        }
    }
}
