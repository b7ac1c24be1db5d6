/*
 * Keeps a connection to a message server open through a DorneDor_Wrapper client and turns the text
 * messages it receives into app broadcasts or the start of a video-chat screen. onCreate loads the
 * user id from preferences and registers this service as the client's callback. It then creates a
 * handler on its own looper, registers a connectivity receiver and starts a scheduler that retries
 * the connection every eight seconds. The client passes Messages to SendHandlerMessage, and
 * MessageHandler turns them into the On* callbacks. The is_connect and isConnecting flags are
 * shared by the scheduler thread, the receiver and those callbacks. Bound components use
 * MessageBinder to add destinations, send text and query history.
 */
package com.valdavel.doctorQH.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.valdavel.doctorQH.activity.RomateVedioChatGuideActivity;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.dornedor.DorneDor_Callback;
import com.dornedor.DorneDor_Wrapper;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class VideoMessageService extends Service implements DorneDor_Callback {
    private DorneDor_Wrapper m_client;
    private Handler m_messageHandler;
    private static final String TAG = VideoMessageService.class.getSimpleName();

    private String m_ServerAddress = "203.0.113.10";
    private int m_ServerPort = 10086;
    private String chatMessageReceiver = "";    //消息接收者ID，可以在这儿设置，也可以在activity中设置
    /**
     * Volatile because the scheduler thread reads it while the callbacks and the connectivity
     * receiver write it.
     */
    private volatile boolean is_connect;  // 服务器是否连接，默认false
    private String arrived_id; // 当前用户ID
    /**
     * Set by connect() and cleared only by OnConnectSuccess or OnConnectFail; while it is true,
     * neither the scheduler nor the receiver calls connect().
     */
    volatile boolean isConnecting = false;
    private ConnectBroadcastReceiver conBroadcastReceiver;
    private ConnectivityManager connectManager;
    private ScheduledExecutorService scheduler;
    private String user_id;
    /**
     * Filled from an incoming "message_video_send" message; a value of 0 means no video chat is
     * started.
     */
    private int room_id;
    private String room_password;
    private String userName;
    private String hospital;
    private String department;
    private SharedPreferences prefs;

    public VideoMessageService() {
        // Created in the constructor so the client exists before onCreate registers this service
        // as its callback.
        m_client = new DorneDor_Wrapper();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder, but every binder delegates to this same service instance.
        return new MessageBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        //登陆名
        prefs = getSharedPreferences("com.valdavel.doctorQH", MODE_PRIVATE);
        // The stored identity is the login id sent to Connect and the second destination that
        // addUser registers.
        arrived_id = prefs.getString("identyId", null);
        connectManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        m_client.SetDorneDor_Callback(this);
        // Service lifecycle methods run on the main thread, so this handler and every callback it
        // dispatches run there too.
        m_messageHandler = new MessageHandler(Looper.myLooper());
        initReceiver();
        // Started last so that connectManager and the client callback are already set when the
        // first run fires at delay 0.
        startReconnect();

    }


    private void startReconnect() {
        scheduler = Executors.newSingleThreadScheduledExecutor();
        // Runs at a fixed rate of 8000 ms, starting immediately, on the executor's single thread,
        // so connect() can be called off the main thread here.
        scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                Log.e("Reconnect", "is_connect=" + is_connect);
                if (!is_connect && !isConnecting) {
                    if (isNetworkAvailable()) {
                        connect();
                    }
                }

            }
        }, 0, 8 * 1000, TimeUnit.MILLISECONDS);
    }

    private boolean isNetworkAvailable() {
        // Only the active network is checked here, while the receiver below accepts any connected
        // network.
        NetworkInfo info = connectManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public void connect() {
        // Set before calling Connect so that a scheduler run or a broadcast that overlaps this
        // call skips connecting.
        isConnecting = true;
        // The result code is only logged; whether the attempt worked is reported later through
        // OnConnectSuccess or OnConnectFail.
        int result = m_client.Connect(m_ServerAddress, m_ServerPort, arrived_id, (byte) 1);
        Log.e(TAG, "call connect result: " + result);
    }

    public void disconnect() {
        m_client.Disconnect();
    }

    public boolean isConnect() {
        return is_connect;
    }

    @Override
    public void OnConnectSuccess() {
        is_connect = true;
        isConnecting = false;
        // Asks the client to synchronize right after connecting; completion comes back as handler
        // message 4, which calls OnSynchronizeComplete.
        m_client.SynchronizeMessage();
        sendConnectSuccess();
        Log.e(TAG, "is ok now");
    }

    @Override
    public void OnConnectFail() {
        is_connect = false;
        isConnecting = false;
        Log.e(TAG, "OnConnectFail");
    }

    @Override
    public void OnRecvMessage(byte[] message, int bufLen, String sourceStr, long sendTime, int msgTag) {
        Log.e(TAG, "OnRecvMessage");
        // The payload is comma-separated text whose first field picks the message kind. For
        // example "message_video_send,1234,pw,H,D,Name" plus the appended separator splits into 6
        // fields, so room_id is 1234 and userName is "Name" once the trailing "\n" is removed.
        String msgContent = new String(message) + System.getProperty("line.separator");
        Log.e("msgContent success", "msgContent=" + msgContent);
        if (!TextUtils.isEmpty(msgContent)) {
            String[] arrayMsg = msgContent.split(",");
            if ("message_video_send".equals(arrayMsg[0])) {
                if (arrayMsg.length > 5) {
                    user_id = sourceStr;
                    // A room field that is not a number makes parseInt throw
                    // NumberFormatException, and nothing here catches it.
                    room_id = Integer.parseInt(arrayMsg[1]);
                    room_password = arrayMsg[2];
                    hospital=arrayMsg[3];
                    department=arrayMsg[4];
                    userName = arrayMsg[5].replace("\n", "");
                    // A call starts only when the room is non-zero and a password is present;
                    // otherwise the fields are stored and nothing else happens.
                    if(room_id!=0&&!TextUtils.isEmpty(room_password)){
                        addUser(user_id);
                        startVideoChat();
                    }
                } else {
                    // A video request with fewer than six fields is reported as "400" with message
                    // type 1.
                    messageBroadcast("400",1);
                }
            } else if ("message_video_arrived".equals(arrayMsg[0]) && arrayMsg.length > 1) {
                // Matches the prefix that clientMessage adds. "message_video_arrived,ok"
                // broadcasts "ok", and trim strips the appended line separator.
                messageBroadcast(arrayMsg[1].trim(), 1);
            } else {
                // Any other text goes out as a chat broadcast with its trailing separator. The
                // role is "send" when the source is this user's own id and "arrived" otherwise.
                if (arrived_id.equals(sourceStr)) {
                    messageBroadcast(msgContent, 2, "send");
                } else {
                    messageBroadcast(msgContent, 2, "arrived");
                }
            }

        }

    }

    @Override
    public void OnRecvHistoryMessage(byte[] message, int bufLen, String sourceStr, long sendTime, int msgTag, int msgIndex, int totalCount) {
        Log.e(TAG, "OnRecvHistoryMessage");
        // History messages are only logged and are not broadcast.
        String msgContent = new String(message) + System.getProperty("line.separator");
        Log.e("HistoryMessage success", "msgContent=" + msgContent);
    }

    @Override
    public void OnRecvFileNotify(byte[] message, int bufLen, String sourceStr, int fileId, int fileSize, int packSize, long sendTime) {
        Log.e(TAG, "OnRecvFileNotify");
    }

    @Override
    public void OnSynchronizeComplete() {
        Log.e(TAG, "OnSynchronizeComplete");
    }

    @Override
    public void OnCommonNotify(byte[] message, int bufLen, String sourceStr, long sendTime) {
        Log.e(TAG, "OnCommonNotify");
    }

    @Override
    public void OnFileData(byte[] fileData, int dataLen, String sourceStr, int fileId, int dataIndex, long sendTime) {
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
    public void OnNewFileID(int newFileId) {
        Log.e(TAG, "OnNewFileID");
    }

    @Override
    public void SendHandlerMessage(Message message) {
        // Posting to the handler moves the client's events onto the main looper before any On*
        // callback runs.
        m_messageHandler.sendMessage(message);
    }

    private class MessageHandler extends Handler {
        public MessageHandler(Looper myLooper) {
            super(myLooper);
        }

        @Override
        public void handleMessage(Message msg) {
            // 0: 连接成功, 1: 连接失败, 2: 收到消息, 4: 同步完成
            switch (msg.what) {
                case 0:
                    OnConnectSuccess();
                    break;
                case 1:
                    OnConnectFail();
                    break;
                case 2:
                    // For message code 2, msg.obj must be an ORMSTRData, or this cast throws
                    // ClassCastException.
                    DorneDor_Wrapper.ORMSTRData recvMessageData = (DorneDor_Wrapper.ORMSTRData) msg.obj;
                    OnRecvMessage(recvMessageData.m_recvBuffer, recvMessageData.m_bufLen, recvMessageData.m_sourceStr, recvMessageData.m_sendTime, recvMessageData.m_msgTag);
                    break;
                case 4:
                    OnSynchronizeComplete();
                    break;
                // Any other code, such as 3, is ignored.
                default:
                    break;
            }
        }
    }

    private void initReceiver() {
        conBroadcastReceiver = new ConnectBroadcastReceiver();
        IntentFilter conFilter = new IntentFilter();
        // CONNECTIVITY_ACTION is the only action this receiver is registered for.
        conFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(conBroadcastReceiver, conFilter);
    }

    class ConnectBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            //监听网络连接，包括wifi和移动数据的打开和关闭,以及连接上可用的连接都会接到监听
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                //获取联网状态的NetworkInfo对象
                if (connectManager != null) {
                    // 获取连接网络
                    boolean networkConnected = false;
                    // From Lollipop on it scans getAllNetworks, and on older versions
                    // getAllNetworkInfo; one CONNECTED network is enough to try connecting.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Network[] allNetworks = connectManager.getAllNetworks();
                        for (Network network : allNetworks) {
                            NetworkInfo networkInfo = connectManager.getNetworkInfo(network);
                            if (networkInfo != null && networkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
                                networkConnected = true;
                                break;
                            }
                        }
                        if (networkConnected && !is_connect && !isConnecting) {
                            connect();
                        }
                    } else {
                        NetworkInfo[] allNetworkInfo = connectManager.getAllNetworkInfo();
                        if (allNetworkInfo != null) {
                            for (NetworkInfo info : allNetworkInfo) {
                                if (info.getState() == NetworkInfo.State.CONNECTED) {
                                    networkConnected = true;
                                    break;
                                }
                            }
                        }
                        if (networkConnected && !is_connect && !isConnecting) {
                            connect();
                        }
                    }
                    // Losing every network clears is_connect, so a later scheduler run or
                    // broadcast reconnects; isConnecting is left unchanged.
                    if (!networkConnected) {
                        is_connect = false;
                    }
                }

            } else if (intent.getAction().equals("message_chat")) {
                String runningActivityName = getRunningActivityName(VideoMessageService.this);
                if (!"RemoteChatActivity".equals(runningActivityName)) {
                    showNotify();
                }
            }

        }
    }


    private void sendConnectSuccess() {
        Intent intent = new Intent();
        // Connect success is announced on the same "message_arrived" action as type-1 messages,
        // but with type 4 and an isConnect extra.
        intent.setAction("message_arrived");
        intent.putExtra("message_type",4);
        intent.putExtra("isConnect",true);
        sendBroadcast(intent);
    }

    private void messageBroadcast(String message, int messageType) {
        Intent intent = new Intent();
        intent.setAction("message_arrived");
        // Limited to this app's package, so only its own receivers get the message.
        intent.setPackage(getPackageName());
        intent.putExtra("message_type", messageType);
        intent.putExtra("message", message);
        sendBroadcast(intent);
    }

    private void messageBroadcast(String message, int messageType,String messageRole) {
        Intent intent = new Intent();
        // Chat text uses the separate "message_chat" action and adds the role extra.
        intent.setAction("message_chat");
        intent.setPackage(getPackageName());
        intent.putExtra("message_type",messageType);
        intent.putExtra("message_role", messageRole);
        intent.putExtra("message", message);
        sendBroadcast(intent);
    }

    private void startVideoChat() {
        Intent intent = new Intent(this, RomateVedioChatGuideActivity.class);
        intent.setPackage(getPackageName());
        // NEW_TASK is needed because a Service context starts this activity, and SINGLE_TOP reuses
        // the activity if it is already on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Tells the activity whether the app was in the foreground when the call arrived.
        intent.putExtra("isRunningForeground", !DoctorUtil.isAppIsInBackground(this));
        intent.putExtra("roomId",  room_id);
        intent.putExtra("roomPass", room_password);
        intent.putExtra("userName", userName);
        intent.putExtra("department", department);
        intent.putExtra("hospital", hospital);
        startActivity(intent);
    }

    /**
     * 添加消息目标用户（对方和自己）
     */
    public int addUser(String remoteUserId) {
        Log.e(TAG, "addUser:" + remoteUserId);
        // Registers both the remote user and this user as destinations and remembers the remote
        // one as the chat receiver; the client's result code is returned as is.
        String[] source = new String[]{remoteUserId, arrived_id};
        chatMessageReceiver = remoteUserId;
        return m_client.AddDestinations(source, source.length);
    }

    /**
     * 发送文本消息，内容为空时返回-1
     */
    public int clientMessage(String messageContent, int msgTag) {
        if (TextUtils.isEmpty(messageContent)) {
            return -1;
        }
        // The prefix makes the peer's OnRecvMessage take the "message_video_arrived" branch, so
        // "ok" is sent as "message_video_arrived,ok".
        messageContent = "message_video_arrived" + "," + messageContent;
        byte[] msgData = messageContent.getBytes();
        int sendMessageRes = m_client.SendUserMessage(msgData,
                msgData.length, msgTag);

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                "yyyy-MM-dd hh:mm:ss");
        String dateStr = simpleDateFormat.format(new Date());

        return sendMessageRes;
    }

    private void showNotify() {
        Intent intent1 = new Intent();
        // Sends the "MLY" action with a fixed info text as the extra.
        intent1.setAction("MLY");
        intent1.putExtra("info", "广播发送了");
        sendBroadcast(intent1);
    }

    public static String getCurrentPkgName(Context co) {
        String currentPkgName = null;
        Field field = null;
        int START_TASK_TO_FRONT = 2;
        String f = "processState";
        ActivityManager.RunningAppProcessInfo currentInfo = null;
        try {
            // Reads the processState field of RunningAppProcessInfo by reflection.
            field = ActivityManager.RunningAppProcessInfo.class.getDeclaredField(f);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ActivityManager am = (ActivityManager) co.getSystemService(ACTIVITY_SERVICE);
        List appList = am.getRunningAppProcesses();
        // Among processes with foreground importance, takes the first whose processState equals
        // START_TASK_TO_FRONT (2) and returns its process name, or null if none match.
        for (Object ai : appList) {
            ActivityManager.RunningAppProcessInfo app = (ActivityManager.RunningAppProcessInfo) ai;
            if (app.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                Integer state = null;
                try {
                    state = field.getInt(app);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (state != null && state == START_TASK_TO_FRONT) {
                    currentInfo = app;
                    break;
                }
            }
        }
        if (currentInfo != null) {
            currentPkgName = currentInfo.processName;
        }
        return currentPkgName;
    }

    public int clientPicMessage(String receiverID, String filePath) {
        return -1;
    }

    public static String getRunningActivityName(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        // Takes the top activity of the most recent task and keeps only the part after the last
        // dot, so "a.b.RemoteChatActivity" becomes "RemoteChatActivity".
        String runningActivity = activityManager.getRunningTasks(1).get(0).topActivity.getClassName();
        return runningActivity.substring(runningActivity.lastIndexOf(".") + 1);
    }


    /**
     * 查询历史消息
     */
    private int queryHistoryMessages(String start, String end, int msgTag) {
        Log.e(TAG, "queryHistoryMessages:sender:" + start + ",receiver:" + end + ",msg_tag:" + msgTag);
        // start and end go in as the fourth and fifth arguments and all other numeric arguments
        // are zero; the result code is returned unchanged.
        int sendMessageRes = m_client.QueryHistoryMessages(
                0,
                0,
                start,
                end,
                msgTag,
                0,
                0,
                (byte) 0);
        return sendMessageRes;
    }

    private void loadHistroyMessage() {

    }

    @Override
    public void onDestroy() {
        // Disconnects first, then unregisters the receiver so broadcasts cannot start a new
        // connect. shutdownNow then stops future scheduler runs and interrupts one that is
        // running.
        disconnect();
        unregisterReceiver(conBroadcastReceiver);
        scheduler.shutdownNow();
        super.onDestroy();
    }

    /**
     * The binder's methods run on the caller's thread and delegate directly to the service's
     * methods.
     */
    public class MessageBinder extends Binder {
        public int add(String reviverId) {
            return addUser(reviverId);
        }

        public int sendMessage(String textMessage, int tag) {
            return clientMessage(textMessage, tag);
        }

        public int sendPicMessage(String receiverID, String filePath) {
            return clientPicMessage(receiverID, filePath);
        }

        public int getHistoryMessages(String start, String end, int msgTag) {
            return queryHistoryMessages(start, end, msgTag);
        }
    }

}
