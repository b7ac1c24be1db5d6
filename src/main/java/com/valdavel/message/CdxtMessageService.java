/*
 * Keeps the chat connection in the background and relays between app screens and the client
 * wrapper m_client. Commands arrive as ACTION_CDXT_MESSAGE_COMMAND local broadcasts, are queued on
 * commandHander, and are run against m_client only while isConnect is true. The wrapper reports
 * events through SendHandlerMessage, and MessageHandler maps each numbered event to an On* method.
 * Events that listeners need are rebroadcast as ACTION_CDXT_MESSAGE with a type and a JSON
 * payload. onStartCommand must run before anything else, because it creates the handler, registers
 * the receiver and opens the connection.
 */
package com.valdavel.message;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.valdavel.doctorQH.util.LogUtil;
import com.dornedor.DorneDor_Callback;
import com.dornedor.DorneDor_Wrapper;

import org.json.JSONException;
import org.json.JSONObject;

public class CdxtMessageService extends Service implements DorneDor_Callback {
    private final static String TAG = "CdxtMessageService";
    private String m_ServerAddress = "203.0.113.10";
    private int m_ServerPort = 10086;
    /**
     * The user id the connection is opened for. It comes from the start intent or, if that has
     * none, from the saved preference identyId.
     */
    private String sender;
    private DorneDor_Wrapper m_client = new DorneDor_Wrapper();
    private Handler m_messageHandler;
    private CdxtMessageCommandReceiver commandReceiver;
    /**
     * Cleared in onDestroy so that OnConnectFail stops reconnecting once the service is torn down.
     */
    private boolean isReconnect=true;
    /**
     * Static so that CdxtMessageHelper can read it. Set by OnConnectSuccess and cleared by
     * OnConnectFail. Every branch below that calls the wrapper checks it first.
     */
    public static boolean isConnect;
    /**
     * Set when OnSynchronizeComplete reports that the message sync has finished.
     */
    public static boolean isReady;
    /**
     * The parsed JSON can be null; the cases that read it skip the command when it is.
     */
    private Handler commandHander=new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            JSONObject jsonObject = null;
            try {
                if (msg.obj != null)
                    jsonObject = new JSONObject(msg.obj.toString());
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            // Stays -1 when a command is skipped or makes no wrapper call, so the log line below
            // shows -1 for those.
            int result=-1;
            LogUtil.e(TAG,"commandHander: msg.what:"+msg.what);
            switch (msg.what){
                case MessageConst.CONNECT:

                    break;
                case MessageConst.ADD_RECEIVER:
                    if(isConnect&&jsonObject!=null) {
                        String sender = jsonObject.optString("sender");
                        String receiver = jsonObject.optString("receiver");
                        LogUtil.e(TAG,"AddDestinations: sender:"+sender+",receiver:"+receiver);
                        // Both ids go in as one two-element destination list, and the count 2 is
                        // passed with it.
                        result = m_client.AddDestinations(new String[]{sender, receiver}, 2);
                    }
                    break;
                case MessageConst.SYNC_MESSAGE:
                    if(isConnect) {
                        result=m_client.SynchronizeMessage();
                    }
                    break;
                case MessageConst.QUERY_HISTORY_MESSAGE:
                    if(isConnect&&jsonObject!=null) {
                        String sender = jsonObject.optString("sender");
                        String receiver = jsonObject.optString("receiver");
                        int messageTag=jsonObject.optInt("messageTag");
                        result = m_client.QueryHistoryMessages(0, 0, sender, receiver, messageTag, 0, 0, (byte) 0);
                    }
                    break;
                case MessageConst.SEND_MESSAGE:
                    if(isConnect&&jsonObject!=null) {
                        String message = jsonObject.optString("message");
                        // getBytes uses the platform default charset, UTF-8 on Android, and the
                        // byte count is passed as the length. For example, "好" is one character
                        // but three bytes, so the length is 3.
                        byte[] buffer = message.getBytes();
                        int messageTag=jsonObject.optInt("messageTag");
                        result = m_client.SendUserMessage(buffer, buffer.length, messageTag);
                    }
                    break;
                case MessageConst.DISCONNECT:
                    break;
                case MessageConst.NEW_FILE_ID:
                    // The id the wrapper assigns comes back asynchronously through OnNewFileID and
                    // is rebroadcast as ON_NEW_FILE_ID under the key fileID.
                    if(isConnect&&jsonObject!=null) {
                        int id=jsonObject.optInt("id");
                        int fileSize=jsonObject.optInt("fileSize");
                        int blockCount=jsonObject.optInt("blockCount");
                        result = m_client.NewFileID(fileSize,blockCount);
                    }
                    break;
            }
            LogUtil.e(TAG,"isConnect:"+isConnect+";msg.what："+msg.what+",msg.obj:"+msg.obj+";result:"+result);
            return true;
        }
    });

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Setup runs once; later calls to onStartCommand keep the existing receiver and
        // connection, and connect again only for another sender (a new login).
        boolean isStarted=commandReceiver!=null;
        String lastSender=sender;
        if(!isStarted) {
            // The wrapper callback, the event handler and the command receiver are all set up
            // before the first Connect. Without this, SendHandlerMessage would have no handler to
            // post to.
            this.m_client.SetDorneDor_Callback(this);
            // onStartCommand runs on the main thread, so this captures the main looper. All On*
            // callbacks then run on the same thread as commandHander.
            Looper myLooper = Looper.myLooper();
            this.m_messageHandler=new MessageHandler(myLooper);
            commandReceiver=new CdxtMessageCommandReceiver();
            IntentFilter filter=new IntentFilter();
            filter.addAction(MessageConst.ACTION_CDXT_MESSAGE_COMMAND);
            LocalBroadcastManager.getInstance(this).registerReceiver(commandReceiver,filter);
        }
        // The intent can be null after a system restart, which is why the stored id is the
        // fallback. If both sources are null, Connect still receives null.
        sender=intent==null?null:intent.getStringExtra("sender");
        if(sender==null){
            sender=getSharedPreferences("com.valdavel.doctorQH",MODE_PRIVATE).getString("identyId",null);
        }
        // Example: started for A, then started again for A, and no new Connect happens. Then
        // started for B: TextUtils.equals("A", "B") is false, so Connect runs for B.
        if(!isStarted||!TextUtils.equals(lastSender,sender))
            m_client.Connect(m_ServerAddress, m_ServerPort, sender, (byte) 1);
        // The base implementation returns START_STICKY, so the system may recreate the service and
        // call this with a null intent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Set before Disconnect so that a failure reported during or after the disconnect does not
        // start a new Connect.
        isReconnect=false;
        m_client.Disconnect();
        if(commandReceiver!=null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(commandReceiver);
        super.onDestroy();
    }

    @Override
    public void SendHandlerMessage(Message msg) {
        // Every wrapper event passes through here onto the handler created in onStartCommand,
        // which must therefore have run first.
        m_messageHandler.sendMessage(msg);
    }

    @Override
    public void OnConnectSuccess() {
        Log.e(TAG, "OnConnectSuccess");
        // Starts the message sync whose completion sets isReady. isConnect is set after this call,
        // and listeners then get CONNECT_RESULT true.
        this.m_client.SynchronizeMessage();
        isConnect=true;
        JSONObject object = new JSONObject();
        try {
            object.put(MessageConst.IS_CONNECT, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendMessage(MessageConst.CONNECT_RESULT, object.toString());
    }

    @Override
    public void OnConnectFail() {
        Log.e(TAG, "OnConnectFail");
        isConnect=false;
        JSONObject object = new JSONObject();
        try {
            object.put(MessageConst.IS_CONNECT, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendMessage(MessageConst.CONNECT_RESULT, object.toString());
        // Retries at once with the same address, port and sender until onDestroy clears
        // isReconnect.
        if(isReconnect)
            m_client.Connect(m_ServerAddress, m_ServerPort, sender, (byte) 1);
    }

    @Override
    public void OnRecvMessage(byte[] recvBuffer, int bufLen, String sourceStr, long sendTime, int msgTag) {
        Log.e(TAG, "OnRecvMessage");
        String msgContent = new String(recvBuffer);
        Log.e("msgContent success", "msgContent=" + msgContent);
        // Drops empty messages and those whose first comma-separated field is message_video_send.
        // "message_video_send,123" is dropped, while "hello,world" (first field "hello") is
        // forwarded.
        if (TextUtils.isEmpty(msgContent)
                || "message_video_send".equals(msgContent.split(",")[0]))
            return;
        // Uses the same {message, messageTag} shape that the helper's NORMAL_MESSAGE branch reads
        // and filters by tag.
        JSONObject object = new JSONObject();
        try {
            object.put("message", msgContent);
            object.put("messageTag",msgTag);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendMessage(MessageConst.NORMAL_MESSAGE, object.toString());

    }

    @Override
    public void OnRecvHistoryMessage(byte[] recvBuffer, int bufLen, String sourceStr, long sendTime, int msgTag, int totalCnt, int seriNo) {
        Log.e(TAG, "OnRecvHistoryMessage");
        String msgContent = new String(recvBuffer);
        Log.e(TAG, "History msgContent=" + msgContent+",msgTag:"+msgTag+",totalCnt:"+totalCnt+",seriNo:"+seriNo);
        if (TextUtils.isEmpty(msgContent)
                || "message_video_send".equals(msgContent.split(",")[0]))
            return;
        // History items use the same filter and type as live messages, so listeners receive them
        // the same way. totalCnt and seriNo appear only in the log.
        JSONObject object = new JSONObject();
        try {
            object.put("message", msgContent);
            object.put("messageTag",msgTag);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendMessage(MessageConst.NORMAL_MESSAGE, object.toString());
    }

    /**
     * File notifications, common notifications, file data and file send results are only logged,
     * and none of them is rebroadcast.
     */
    @Override
    public void OnRecvFileNotify(byte[] recvBuffer, int bufLen, String sourceStr, int fileID, int filesize, int blockcnt, long sendTime) {
        Log.e(TAG, "OnRecvFileNotify");
    }

    @Override
    public void OnSynchronizeComplete() {
        Log.e(TAG, "OnSynchronizeComplete");
        // Read together with isConnect by CdxtMessageHelper.isServerReady.
        isReady =true;
    }

    @Override
    public void OnCommonNotify(byte[] commonBuffer, int bufLen, String sourceStr,
                               long sendTime) {
        Log.e(TAG, "OnCommonNotify");
    }

    @Override
    public void OnFileData(byte[] recvBuffer, int bufLen, String sourceStr,
                           int subNo, int fileID, long sendTime) {
        Log.e(TAG, "OnFileData");

    }

    @Override
    public void OnFileMessageSendSuccessfully() {
        Log.e(TAG, "OnFileMessageSendSuccessfully");
    }

    @Override
    public void OnFileMessageSendFailed() {
        Log.e(TAG, "OnFileMessageSendFailed");

    }

    @Override
    public void OnNewFileID(int fileID) {
        Log.e(TAG, "OnNewFileID");
        JSONObject object = new JSONObject();
        try {
            object.put("fileID", fileID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendMessage(MessageConst.ON_NEW_FILE_ID, object.toString());
    }

    /**
     * The reply direction, matching CdxtMessageHelper.sendCommand. Every registered helper
     * receiver gets this broadcast and filters it by its own callback and tag.
     */
    private void sendMessage(int messageType,String messageData){
        Intent intent=new Intent();
        intent.setAction(MessageConst.ACTION_CDXT_MESSAGE);
        intent.putExtra(MessageConst.MESSAGE_TYPE,messageType);
        intent.putExtra(MessageConst.MESSAGE_DATA,messageData);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused, so the service is driven only through startService and local
        // broadcasts.
        return null;
    }

    private class CdxtMessageCommandReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing command type becomes -1, which matches no case in commandHander and is
            // only logged.
            if(MessageConst.ACTION_CDXT_MESSAGE_COMMAND.equals(intent.getAction())){
                commandHander.obtainMessage(
                        intent.getIntExtra(MessageConst.COMMAND_TYPE,-1),
                        intent.getStringExtra(MessageConst.COMMAND_DATA))
                        .sendToTarget();
            }
        }
    }

    /**
     * Maps the wrapper's event codes 0 to 10 to the On* methods on the looper given at
     * construction, and ignores other codes. Each cast expects the payload type shown for its
     * code; for example, code 2 carries an ORMSTRData.
     */
    class MessageHandler extends Handler {
        public MessageHandler(Looper looper) {
            super(looper);
        }

        // 将SDK回调消息分发到对应的回调方法
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    CdxtMessageService.this.OnConnectSuccess();
                    break;
                case 1:
                    int failurecode = (Integer) msg.obj;
                    CdxtMessageService.this.OnConnectFail();
                    break;
                case 2:
                    DorneDor_Wrapper.ORMSTRData ormstrData = (DorneDor_Wrapper.ORMSTRData) msg.obj;
                    CdxtMessageService.this.OnRecvMessage(ormstrData.m_recvBuffer,
                            ormstrData.m_bufLen, ormstrData.m_sourceStr,
                            ormstrData.m_sendTime, ormstrData.m_msgTag);
                    break;
                case 3:
                    DorneDor_Wrapper.ORFNSTRData orfnsData = (DorneDor_Wrapper.ORFNSTRData) msg.obj;
                    CdxtMessageService.this.OnRecvFileNotify(orfnsData.m_recvBuffer,
                            orfnsData.m_bufLen, orfnsData.m_sourceStr,
                            orfnsData.m_fileID, orfnsData.m_filesize, orfnsData.m_blockcnt,
                            orfnsData.m_sendTime);
                    break;
                case 4:
                    CdxtMessageService.this.OnSynchronizeComplete();
                    break;
                case 5:
                    DorneDor_Wrapper.OCNSTRData ocnstrData = (DorneDor_Wrapper.OCNSTRData) msg.obj;
                    CdxtMessageService.this.OnCommonNotify(ocnstrData.m_recvBuffer,
                            ocnstrData.m_bufLen, ocnstrData.m_sourceString,
                            ocnstrData.m_sendTime);
                    break;
                case 6:
                    DorneDor_Wrapper.OFDSTRData ofdstrData = (DorneDor_Wrapper.OFDSTRData) msg.obj;
                    CdxtMessageService.this.OnFileData(ofdstrData.m_recvBuffer,
                            ofdstrData.m_bufLen, ofdstrData.m_sourceStr,
                            ofdstrData.m_subNo, ofdstrData.m_fileID, ofdstrData.m_sendTime);
                    break;
                case 7:
                    CdxtMessageService.this.OnFileMessageSendSuccessfully();
                    break;
                case 8:
                    CdxtMessageService.this.OnFileMessageSendFailed();
                    break;
                case 9:
                    int fileID = (Integer) msg.obj;
                    CdxtMessageService.this.OnNewFileID(fileID);
                    break;
                case 10:
                    DorneDor_Wrapper.ORHMSTRData orHMSTRDatadata = (DorneDor_Wrapper.ORHMSTRData) msg.obj;
                    CdxtMessageService.this.OnRecvHistoryMessage(orHMSTRDatadata.m_recvBuffer,
                            orHMSTRDatadata.m_bufLen, orHMSTRDatadata.m_sourceStr,
                            orHMSTRDatadata.m_sendTime,orHMSTRDatadata.m_msgTag,
                            orHMSTRDatadata.m_totalCnt,orHMSTRDatadata.m_seriNo);
                    break;
            }
        }
    }
}
