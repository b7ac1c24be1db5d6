/*
 * Connects one chat screen to the background message service through local broadcasts. sendCommand
 * puts each command and its JSON string into an ACTION_CDXT_MESSAGE_COMMAND broadcast. The service
 * replies with ACTION_CDXT_MESSAGE broadcasts, which CdxtMessageReceiver passes to messageHandler;
 * messageHandler parses them and calls the registered CdxtMessageCallback. Party ids, names,
 * title, order id and messageTag are copied from a ChatRecord when the helper is built. Text and
 * image messages are sent only after the server time arrives over HTTP, and images are uploaded
 * first to get their URL. Replies reach the callback only between start and finish.
 */
package com.valdavel.message;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseArray;
import android.widget.Toast;

import com.valdavel.doctorQH.model.CallBack;
import com.valdavel.doctorQH.model.HttpRequestCallBackFree;
import com.valdavel.doctorQH.model.HttpRequestCallBackHelper;
import com.valdavel.doctorQH.model.HttpRequestCallBackSimple;
import com.valdavel.doctorQH.model.wz.ChatRecord;
import com.valdavel.doctorQH.model.wz.NormalMessage;
import com.valdavel.doctorQH.model.wz.ServiceTimeResult;
import com.valdavel.doctorQH.util.ApplicationConst;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.valdavel.doctorQH.util.HttpRequestUtil;
import com.valdavel.doctorQH.util.LogUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CdxtMessageHelper {
    private static final String TAG="CdxtMessageHelper";

    private Gson gson = new Gson();
    private Activity mActivity;

    private CdxtMessageCallback messageCallback;
    private CdxtMessageReceiver messageReceiver;

    /**
     * 发送方id
     */
    private String sender;

    /**
     * 发送方名字
     */
    private String senderName;

    /**
     * 接收方id
     */
    private String receiver;

    /**
     * 接收方名字
     */
    private String receiverName;

    /**
     * 标题
     */
    private String title;

    /**
     * 问诊订单id
     */
    private String orderId;

    /**
     * 消息tag
     */
    private int messageTag;

    /**
     * Holds the keys that getId checks so it does not hand out the same id twice.
     */
    private SparseArray<Object> cache = new SparseArray<>();
    /**
     * Bound to the looper of the thread that builds the helper, so the callbacks run on that
     * thread. If a payload fails to parse, jsonObject stays null and the branches below skip the
     * message.
     */
    private Handler messageHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if(messageCallback==null)
                return true;
            LogUtil.e(TAG, "messageData:" + msg.obj);
            JSONObject jsonObject = null;
            try {
                if (msg.obj != null)
                    jsonObject = new JSONObject(msg.obj.toString());
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            switch (msg.what) {
                case MessageConst.CONNECT_RESULT:
                    if (jsonObject != null) {
                        messageCallback.onConnect(jsonObject.optBoolean(MessageConst.IS_CONNECT, false));
                    }
                    break;
                case MessageConst.NORMAL_MESSAGE:
                    if (jsonObject != null) {
                        String message = jsonObject.optString("message");
                        int tempMessageTag=jsonObject.optInt("messageTag");
                        // Only this chat's tag passes. With messageTag 7, a broadcast carrying
                        // messageTag 3 is dropped. A broadcast with no messageTag reads as 0 and
                        // reaches only a helper whose tag is 0.
                        if (messageTag==tempMessageTag) {
                            NormalMessage data = gson.fromJson(message, NormalMessage.class);
                            messageCallback.onNormalMessage(data);
                        }
                    }
                    break;
            }
            return true;
        }
    });

    /**
     * Copies the chat fields once, so later reassignment of the ChatRecord's fields does not
     * change this helper.
     */
    public CdxtMessageHelper(Activity activity,ChatRecord chatRecord) {
        this.mActivity=activity;

        this.sender = chatRecord.sender;
        this.senderName = chatRecord.senderName;
        this.receiver = chatRecord.receiver;
        this.receiverName = chatRecord.receiverName;
        this.title = chatRecord.title;
        this.orderId = chatRecord.orderId;
        this.messageTag = chatRecord.messageTag;
    }

    /**
     * 启动消息接收器
     *
     * @param messageCallback 注册一个消息回调
     */
    public void start(CdxtMessageCallback messageCallback){
        // Call this once per helper. Each call registers a new receiver, but messageReceiver keeps
        // only the latest one, and finish removes only that one. Broadcasts sent before this call
        // are never seen.
        this.messageCallback=messageCallback;
        messageReceiver=new CdxtMessageReceiver();
        IntentFilter filter=new IntentFilter();
        filter.addAction(MessageConst.ACTION_CDXT_MESSAGE);
        LocalBroadcastManager.getInstance(mActivity).registerReceiver(messageReceiver, filter);
    }

    /**
     * 结束接收器
     */
    public void finish(){
        // Does nothing if start was never called. After unregistering, no more messages reach the
        // callback, even though it is still set.
        if(messageReceiver!=null){
            LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(messageReceiver);
        }
    }

    /**
     * True only after the service has connected (OnConnectSuccess) and finished its first sync
     * (OnSynchronizeComplete). Both flags are static service fields, so no helper instance is
     * needed.
     */
    public static boolean isServerReady(){
        return CdxtMessageService.isConnect&&CdxtMessageService.isReady;
    }

    private void connect(){
        JSONObject data = new JSONObject();
        try {
            data.put("userId",sender);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendCommand(MessageConst.CONNECT,data.toString());
    }

    /**
     * 发送断开与服务器的连接
     */
    private void disconnect(){
        sendCommand(MessageConst.DISCONNECT,null);
    }

    /**
     * 添加发送方和接收方到接收器中
     */
    public void addReceiver(){
        // The service forwards this pair to its client only while it is connected, and drops the
        // command with no reply otherwise. So call this after onConnect(true).
        JSONObject data=new JSONObject();
        try {
            data.put("sender",sender);
            data.put("receiver",receiver);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendCommand(MessageConst.ADD_RECEIVER,data.toString());
    }

    private void syncMessage(){
        sendCommand(MessageConst.SYNC_MESSAGE,null);
    }

    /**
     * History items come back one by one as NORMAL_MESSAGE broadcasts. They therefore arrive
     * through onNormalMessage like live messages and are filtered by the same tag.
     */
    public void queryHistoryMessage(){
        JSONObject data=new JSONObject();
        try {
            // The service passes these fields straight to QueryHistoryMessages.
            data.put("sender",sender);
            data.put("receiver",receiver);
            data.put("messageTag",messageTag);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendCommand(MessageConst.QUERY_HISTORY_MESSAGE,data.toString());
    }

    public void sendTextMessage(String message){
        final String message1 = message;
        // Sending waits for the server time, which becomes msg_send_time. msg_flag "1" marks a
        // text message with an empty file_url. If the time request fails, a toast is shown and
        // nothing is sent.
        getServerTime( new CallBack() {
            @Override
            public void callback(Object obj) {
                // Any value other than a Long counts as failure. Only an Exception adds its
                // message to the toast; a String error message from a non-success result shows no
                // detail.
                if(obj!=null&&obj instanceof Long){
                    try{
                        JSONObject object = new JSONObject();
                        object.put("content", message1);
                        object.put("file_url", "");
                        object.put("receiverId", receiver);
                        object.put("receiverName", receiverName);
                        object.put("senderId", sender);
                        object.put("senderName", senderName);
                        object.put("msg_tag_title", title);
                        object.put("msg_flag", "1");
                        object.put("msg_send_time", obj);
                        object.put("msg_marked_topic", "");
                        object.put("orders_id", orderId);
                        sendMessage(object.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(mActivity, "发送失败 " + (obj instanceof Exception ? ((Exception) obj).getMessage() : "") + "！", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Works like sendTextMessage, but content is empty, the uploaded URL goes in file_url, and
     * msg_flag is "2".
     */
    public void sendImageMessage(String imageUrl) {

        final String imageUrl1 = imageUrl;
        getServerTime( new CallBack() {
            @Override
            public void callback(Object obj) {
                if(obj!=null&&obj instanceof Long){
                    try{
                        JSONObject object = new JSONObject();
                        object.put("content", "");
                        object.put("file_url", imageUrl1);
                        object.put("receiverId", receiver);
                        object.put("receiverName", receiverName);
                        object.put("senderId", sender);
                        object.put("senderName", senderName);
                        object.put("msg_tag_title", title);
                        object.put("msg_flag", "2");
                        object.put("msg_send_time", obj);
                        object.put("msg_marked_topic", "");
                        object.put("orders_id", orderId);
                        sendMessage(object.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(mActivity, "发送失败 " + (obj instanceof Exception ? ((Exception) obj).getMessage() : "") + "！", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Wraps the payload as {"message": payload JSON as a string, "messageTag": tag}. The service
     * reads both fields and sends the message text as bytes under that tag.
     */
    private void sendMessage(String message){
        JSONObject data=new JSONObject();
        try {
            data.put("message",message);
            data.put("messageTag",messageTag);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendCommand(MessageConst.SEND_MESSAGE,data.toString());
    }

    /**
     * Uploads the file under the form field "file", then sends an image message with the file_url
     * from the JSON reply. A reply without file_url gives an empty URL, and a reply that is not
     * JSON shows a failure toast. The Activity is passed to the request callback only if it
     * implements HttpRequestCallBackHelper.
     */
    public void sendImage(File file){
        Map<String,File> fileMap=new HashMap<>();
        fileMap.put("file",file);
        HttpRequestUtil.uploadFile(mActivity, ApplicationConst.WZ_UPLOAD_FILE, fileMap,new HttpRequestCallBackSimple(mActivity instanceof HttpRequestCallBackHelper?(HttpRequestCallBackHelper) mActivity:null){
            @Override
            public void onReturnString(String s) {
                LogUtil.e("CdxtMessageHelper","returnString:"+s);
                try{
                    JSONObject object_result = new JSONObject(s);
                    String fileUrl = object_result.optString("file_url");
                    sendImageMessage(fileUrl);
                }catch (Exception e){
                    e.printStackTrace();
                    Toast.makeText(mActivity, "发送失败 " + e.getMessage() + "！", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * 获取服务器时间
     * @param callBack 回调
     */
    private void getServerTime(CallBack callBack) {
        // With no callback, nothing could receive the time, so no request is made.
        if (callBack == null)
            return;
        JsonObject jsonObject = DoctorUtil.getHttpDefaultJsonParam(mActivity);
        HttpRequestUtil.httpRequest(mActivity, ApplicationConst.WZ_SERVICE_TIME, jsonObject, null, new HttpRequestCallBackFree(){
            @Override
            public void error(Object o) {
                callBack.callback(o);
            }

            @Override
            public void onReturnString(String s) {
                // A result of 1 passes serviceTime (a Long) on. Any other result goes through
                // error with msg, so the caller sees a non-Long and reports failure.
                ServiceTimeResult serviceTimeResult = gson.fromJson(s,ServiceTimeResult.class);
                if(serviceTimeResult.result==1){
                    callBack.callback(serviceTimeResult.serviceTime);
                } else {
                    error(serviceTimeResult.msg);
                }
            }
        });
    }

    /**
     * 发送命令到SDK服务
     * @param cmd 命令类型
     * @param data 命令数据
     */
    private void sendCommand(int cmd,String data){
        // Local broadcasts stay inside this app and reach the service's command receiver
        // asynchronously on the main thread. A null data arrives at the service as a null message
        // object and is parsed to no JSON.
        LogUtil.e("CdxtMessageHelper","commandType:"+cmd+";commandData:"+data);
        Intent intent=new Intent();
        intent.setAction(MessageConst.ACTION_CDXT_MESSAGE_COMMAND);
        intent.putExtra(MessageConst.COMMAND_TYPE,cmd);
        intent.putExtra(MessageConst.COMMAND_DATA,data);
        LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent);
    }

    /**
     * 求得随机的id
     */
    private int getId(){
        // Picks a random non-negative int below Integer.MAX_VALUE, and calls itself again until
        // the value is not a key in cache.
        int i = (int)(Math.random()*Integer.MAX_VALUE);
        if(cache.get(i)==null){
            return i;
        } else {
            return getId();
        }
    }

    /**
     * Turns each broadcast into a message on messageHandler and drops it at once while no callback
     * is set. A missing type becomes -1, which matches no case and is ignored.
     */
    private class CdxtMessageReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            if(messageCallback==null)
                return;
            if(MessageConst.ACTION_CDXT_MESSAGE.equals(intent.getAction())){
                messageHandler.obtainMessage(
                        intent.getIntExtra(MessageConst.MESSAGE_TYPE,-1),
                        intent.getStringExtra(MessageConst.MESSAGE_DATA))
                        .sendToTarget();

            }
        }
    }
}
