/*
 * Sends four requests to one form-encoded web endpoint, each picked by its bs_code and carrying
 * the caller's JSON as reqData. Every method shows the shared loading dialog before sending and
 * dismisses it first thing in the completion callback. It then shows a dialog, passes a value to
 * CallBack.onPayNext, or posts a Message to the shared error Handler. The value's type depends on
 * the method: a PayBean from selectPay, always null from getPayMessage, the raw response String
 * from getPayInfo, and PayState.Succeed from confirmPay.
 */
package com.valdavel.doctorQH.util;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.widget.ArrayAdapter;

import cn.pedant.SweetAlert.SweetAlertDialog;
import com.valdavel.doctorQH.view.HtmlSweetAlertDialog;

import com.valdavel.doctor.R;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class PayHelper {
    /**
     * Used both to build each Ion request and to build every dialog, so it must be able to show
     * dialogs.
     */
    private Context context;

    /**
     * One shared instance: each call shows it and each completion dismisses it, so overlapping
     * requests hide it when the first one finishes.
     */
    private SweetAlertDialog loadDialog;

    /**
     * Receives failures as a Message whose what is 1 for network and parsing errors, or the
     * server's own result code, and whose obj is the text to show.
     */
    private Handler errorHandler;

    /**
     * None of the three references is null-checked, and every request uses loadDialog at once, so
     * all must be non-null before any call.
     */
    public PayHelper(Context context, SweetAlertDialog loadDialog, Handler errorHandler) {
        this.context = context;
        this.loadDialog = loadDialog;
        this.errorHandler = errorHandler;
    }

    //查询支付方式
    public void selectPay(final JsonObject param, final CallBack callback) {
        // 显示加载框
        loadDialog.show();
        // Body parameters make Ion send a form-encoded POST; bs_code S_00013 selects the
        // operation, reqData is param's JSON text, and the timeout is 20000 ms.
        Ion.with(context).load("http://app.example:8088/rmc/mobile/web").setHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8")
                .setHeader("Accept", "application/json").setTimeout(20000).setBodyParameter("bs_code", "S_00013").setBodyParameter("reqData", param.toString())
                .asInputStream().setCallback(new FutureCallback<InputStream>() {
            @Override
            public void onCompleted(Exception e, InputStream in) {
                // Dismissed before any branch so the loading dialog closes on every outcome,
                // including errors.
                loadDialog.dismiss();
                // There is no return after posting the network error, so control still reaches the
                // in check below.
                if (e != null) {
                    Message message = new Message();
                    message.what = 1;
                    message.obj = "网络异常,请检查网络设置!";
                    // what = 1 is also used for parse and IO errors, so the handler cannot tell
                    // these apart by what alone.
                    errorHandler.sendMessage(message);
                }
                if (in != null) {
                    try {
                        Gson mGson = new Gson();
                        PayListResult result = mGson.fromJson(DoctorUtil.streamToString(in), PayListResult.class);
                        // Gson returns null for an empty body; throwing here routes that case into
                        // the parse-error branch below.
                        if (result == null) throw new JsonSyntaxException("empty response");
                        final ArrayList<PayBean> data_list = result.data_list;
                        // Only result 1 counts as success. For example, result 0 with an empty
                        // message posts what = 0 and obj "失败".
                        if (result.result == 1) {
                            AlertDialog.Builder alert = new AlertDialog.Builder(
                                    context);
                            alert.setIcon(R.drawable.ic_launcher);
                            alert.setTitle("选择支付方式");
                            // With cancel disabled, the dialog closes only through the cancel
                            // button or a choice, and the cancel button never calls the callback.
                            alert.setCancelable(false);
                            alert.setNegativeButton("取消支付", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            // The single-choice row layout shows each item's toString, which is
                            // pay_name.
                            final ArrayAdapter<PayBean> arrayAdapter = new ArrayAdapter(
                                    context, android.R.layout.select_dialog_singlechoice);
                            arrayAdapter.addAll(data_list);
                            alert.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    if (callback != null) {
                                        // which is the clicked row's adapter position, so item is
                                        // the chosen PayBean as parsed from data_list.
                                        PayBean item = arrayAdapter.getItem(which);
                                        callback.onPayNext(item);
                                    }
                                }
                            });
                            //显示对话框
                            alert.show();
                        } else {
                            Message message = new Message();
                            message.what = result.result;
                            message.obj = TextUtils.isEmpty(result.message) ? "失败" : result.message;
                            errorHandler.sendMessage(message);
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

    //查询信息
    public void getPayMessage(final JsonObject param, final CallBack callback) {
        // 显示加载框
        loadDialog.show();
        // Same endpoint with bs_code S_06039. Every outcome, whether failure or success, ends in
        // callback.onPayNext(null), and the error handler is never used.
        Ion.with(context).load("http://app.example:8088/rmc/mobile/web").setHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8")
                .setHeader("Accept", "application/json").setTimeout(20000).setBodyParameter("bs_code", "S_06039").setBodyParameter("reqData", param.toString())
                .asInputStream().setCallback(new FutureCallback<InputStream>() {
            @Override
            public void onCompleted(Exception e, InputStream in) {
                loadDialog.dismiss();
                // The callback fires with null and the method returns, so a network failure lets
                // the caller's flow continue rather than stopping it.
                if (e != null) {
                    if (callback != null) {
                        callback.onPayNext(null);
                    }
                    return;
                }
                if (in != null) {
                    try {
                        String s = DoctorUtil.streamToString(in);
                        // Logs the raw response text before parsing, which is the only record of
                        // what the server sent.
                        LogUtil.e("S_06039", "getPayMessage:" + s);
                        Gson mGson = new Gson();
                        PayMessage payMessage = mGson.fromJson(s, PayMessage.class);

                        // An empty body makes payMessage null, so this read throws; the generic
                        // catch then still calls the callback with null.
                        if(payMessage.result == 1){
                            // The message is shown as HTML, and the callback waits until the user
                            // presses confirm.
                            HtmlSweetAlertDialog sweetAlertDialog = new HtmlSweetAlertDialog(context, SweetAlertDialog.WARNING_TYPE);
                            sweetAlertDialog
                                    .setTitleText("温馨提示")
                                    .setContentHtmlText(payMessage.message)
                                    .setConfirmText("确定")
                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sDialog) {
                                            sDialog.dismiss();
                                            if (callback != null) {
                                                callback.onPayNext(null);
                                            }
                                        }
                                    })
                                    .show();
                        }else{
                            // Any result other than 1 skips the notice and continues at once.
                            if (callback != null) {
                                callback.onPayNext(null);
                            }
                        }

                    } catch (Exception e1) {
                        if (callback != null) {
                            callback.onPayNext(null);
                        }
                    }
                } else {
                    if (callback != null) {
                        callback.onPayNext(null);
                    }
                }
            }
        });
    }

    //查询支付信息
    public void getPayInfo(final JsonObject param, final CallBack callback) {
        // 显示加载框
        loadDialog.show();
        // Same endpoint with bs_code T_02030. The body is not parsed here; the raw response String
        // goes to the callback for the caller to decode.
        Ion.with(context).load("http://app.example:8088/rmc/mobile/web").setHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8")
                .setHeader("Accept", "application/json").setTimeout(20000).setBodyParameter("bs_code", "T_02030").setBodyParameter("reqData", param.toString())
                .asInputStream().setCallback(new FutureCallback<InputStream>() {
            @Override
            public void onCompleted(Exception e, InputStream in) {
                loadDialog.dismiss();
                // The error is posted without returning, and the in check below still runs.
                if (e != null) {
                    Message message = new Message();
                    message.what = 1;
                    message.obj = "网络异常,请检查网络设置!";
                    errorHandler.sendMessage(message);
                }
                try {
                    // When callback is null, the stream is never read and nothing further happens.
                    if (in != null && callback != null) {
                        if (callback != null) {
                            String s = DoctorUtil.streamToString(in);
                            callback.onPayNext(s);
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
                    message.obj = "后台IO异常";
                    errorHandler.sendMessage(message);
                } catch (Exception e1) {
                    Message message = new Message();
                    message.what = 1;
                    message.obj = "后台IO异常";
                    errorHandler.sendMessage(message);
                }
            }
        });
    }

    //确认支付
    public void confirmPay(final JsonObject param, final CallBack callback) {
        // 显示加载框
        loadDialog.show();
        // Same endpoint with bs_code T_02031; this call commits the payment.
        Ion.with(context).load("http://app.example:8088/rmc/mobile/web").setHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8")
                .setHeader("Accept", "application/json").setTimeout(20000).setBodyParameter("bs_code", "T_02031").setBodyParameter("reqData", param.toString())
                .asInputStream().setCallback(new FutureCallback<InputStream>() {
            @Override
            public void onCompleted(Exception e, InputStream in) {
                loadDialog.dismiss();
                if (e != null) {
                    Message message = new Message();
                    message.what = 1;
                    message.obj = "网络异常,请检查网络设置!";
                    errorHandler.sendMessage(message);
                }
                if (in != null) {
                    try {
                        Gson mGson = new Gson();
                        PayInfoResult result = mGson.fromJson(DoctorUtil.streamToString(in), PayInfoResult.class);
                        // Gson returns null for an empty body; throwing here sends it to the
                        // parse-error message.
                        if (result == null) throw new JsonSyntaxException("empty response");
                        // On success the server's message becomes the dialog title, and
                        // PayState.Succeed reaches the callback only after the user confirms. Any
                        // other result goes only to the error handler.
                        if (result.result == 1) {
                            new SweetAlertDialog(context, SweetAlertDialog.SUCCESS_TYPE)
                                    .setTitleText(result.message)
                                    .setConfirmText("确认")
                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sDialog) {
                                            sDialog.dismiss();
                                            if (callback != null) {
                                                callback.onPayNext(PayState.Succeed);
                                            }
                                        }
                                    })
                                    .show();
                        } else {
                            Message message = new Message();
                            message.what = result.result;
                            message.obj = TextUtils.isEmpty(result.message) ? "失败" : result.message;
                            errorHandler.sendMessage(message);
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

    /**
     * Value passed to CallBack.onPayNext by confirmPay once the user confirms success.
     */
    public enum PayState{
        Succeed,
        Failure
    }

    /**
     * The single result hook for all four methods. The argument's type depends on which method
     * delivers it, so callers must cast accordingly.
     */
    public interface CallBack {
        public void onPayNext(Object object);
    }

    /**
     * Gson target for the S_00013 response. Field names must match the JSON keys exactly, since no
     * naming annotations are used.
     */
    public class PayListResult {
        public int result;
        public String message;
        public ArrayList<PayBean> data_list;
    }
    /**
     * Gson target for the T_02031 response. Only result and message are read by confirmPay.
     */
    public class PayInfoResult {
        public int result;
        public String message;
        public PayInfo data;
    }

    /**
     * One payment option in the selection list. pay_code travels to the caller inside the chosen
     * bean.
     */
    public class PayBean {
        public String pay_code;
        public String pay_name;

        @Override
        public String toString() {
            // The ArrayAdapter uses this as the row label, so a null pay_name shows as the text
            // "null".
            return pay_name;
        }
    }

    public class PayInfo {
        public String pay_info;
    }

    /**
     * Gson target for the S_06039 response; message holds HTML that is shown through
     * HtmlSweetAlertDialog.
     */
    private class PayMessage{
        public int result;
        public String message;
    }

}
