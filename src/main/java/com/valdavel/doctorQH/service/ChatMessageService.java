/*
 * Keeps the signed-in user connected to the Hyphenate chat service and routes incoming text
 * messages. onCreate reads the user id from shared preferences and decrypts the remembered
 * password. onStartCommand logs in, creating the account first when the server reports it missing
 * and retrying on some errors, and attaches the service as message listener only after login
 * succeeds. Received text messages are saved, type "01" messages for this user are broadcast, and
 * type "03" opens the video chat guide screen unless the "active" flag is set. onDestroy cancels
 * retries, detaches the listener and logs out.
 */
package com.valdavel.doctorQH.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.valdavel.doctorQH.activity.RomateVedioChatGuideActivity;
import com.valdavel.doctorQH.model.ChatMessage;
import com.valdavel.doctorQH.util.ChatUtil;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.valdavel.doctorQH.util.Encryptor;
import com.hyphenate.EMCallBack;
import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.exceptions.HyphenateException;

import java.util.ArrayList;
import java.util.List;

public class ChatMessageService extends Service implements EMMessageListener {

    /**
     * Shared app preferences, read in onCreate for the credentials and again for every message
     * batch to check the "active" flag.
     */
    private SharedPreferences prefs;
    private String userId;
    private String password;
    private String token;
    /**
     * Bound to the main looper so delayed login retries run on the main thread and can all be
     * cancelled at once in onDestroy.
     */
    private Handler retryHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = getSharedPreferences("com.valdavel.doctorQH", MODE_PRIVATE);
        token = prefs.getString("token", null);
        userId = prefs.getString("user_id", null);
        // The stored method picks the decoder: 2 uses Encryptor with a fixed key, and any other
        // value, including the default 1 when unset, uses DoctorUtil.decrypt. A missing or empty
        // stored password leaves password null.
        int encryptType = prefs.getInt("remenber_encrypt_method", 1);
        String storedPassword = prefs.getString("remenber_password", null);
        if (!TextUtils.isEmpty(storedPassword)) {
            if (encryptType == 2) {
                password = Encryptor.decrypt(storedPassword, "ENCRYPTION_KEY_PLACEHOLDER");
            } else {
                password = DoctorUtil.decrypt(storedPassword);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With no remembered password the user id doubles as the password, and register below
        // creates the account with that same pair, so later logins still match.
        String pwd = password;
        if (pwd == null) {
            pwd = userId;
        }
        login(userId, pwd, new Runnable() {

            @Override
            public void run() {
                // The listener is added only after login succeeds or the server reports code 200;
                // a login that fails any other way leaves the service without a listener.
                EMClient.getInstance().chatManager().addMessageListener(ChatMessageService.this);
            }
        });
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Creates the account synchronously and then logs in through the same path, so the callback r
     * still runs on success; a failed creation shows the server's description and stops the
     * service.
     */
    private void register(String userId, String pwd, Runnable r) {
        try {
            EMClient.getInstance().createAccount(userId, pwd);
            login(userId, pwd, r);
        }
        catch (HyphenateException e) {
            Toast.makeText(ChatMessageService.this, e.getDescription(), Toast.LENGTH_LONG).show();
            e.printStackTrace();
            stopSelf();
        }

    }

    private void login(final String id, final String pwd, final Runnable r) {
        EMClient.getInstance().login(id, pwd, new EMCallBack() {

            @Override
            public void onSuccess() {
                // On success r runs on a fresh thread, while the code 200 path below runs r
                // directly on the callback's own thread.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        if (r != null) {
                            r.run();
                        }
                    }
                }).start();
            }

            @Override
            public void onProgress(int arg0, String arg1) {
            }

            @Override
            public void onError(int code, String error) {
                // 200: already logged in, 204: account missing, 2/3: retry after 3 s
                if (code == 200) {
                    if (r != null) {
                        r.run();
                    }
                } else if (code == 204) {
                    register(id, pwd, r);
                } else if (code == 2 || code == 3) {
                    // Codes 2 and 3 retry with the same credentials every 3000 ms with no limit;
                    // any code other than 2, 3, 200 or 204 ends the attempt silently.
                    retryHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            login(id, pwd, r);
                        }
                    }, 3000);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropping pending retries keeps a queued login from running after the service is gone.
        retryHandler.removeCallbacksAndMessages(null);
        EMClient.getInstance().chatManager().removeMessageListener(this);
        EMClient.getInstance().logout(true, new EMCallBack() {

            @Override
            public void onSuccess() {
            }

            @Override
            public void onProgress(int arg0, String arg1) {
            }

            @Override
            public void onError(int arg0, String arg1) {
            }
        });
    }

    @Override
    public void onMessageReceived(List<EMMessage> messages) {
        if (messages == null || messages.isEmpty()) {
            return;
        }
        ArrayList<ChatMessage> chatMessages = new ArrayList<ChatMessage>(messages.size());
        ArrayList<ChatMessage> remoteMessages = new ArrayList<ChatMessage>(messages.size());
        // Only text messages are converted and saved; other types are dropped. Example: a batch
        // holding a type "01" text for this user, an image and a type "03" text with "active"
        // false saves two messages, broadcasts one and opens the guide once.
        for (EMMessage msg : messages) {
            if (msg.getType() == EMMessage.Type.TXT) {
                ChatMessage chatMsg = new ChatMessage(msg);
                chatMessages.add(chatMsg);
                String msgType = chatMsg.getMsgType();
                // Messages with no type, or addressed to another receiver, are still saved but
                // start nothing.
                if (msgType != null && chatMsg.getReceiverId().equals(userId)) {
                    if (msgType.equals("03")) {
                        boolean isActive = prefs.getBoolean("active", false);
                        if (!isActive) {
                            startVedioChatGuideActivity(chatMsg);
                        } else {
                            continue;
                        }
                    } else if (msgType.equals("02")) {
                    } else if (msgType.equals("01")) {
                        remoteMessages.add(chatMsg);
                    }
                }
            }
        }
        // Saving runs for every non-empty batch, so ChatUtil gets an empty list when the batch
        // held no text messages.
        ChatUtil.saveChatMessage(this, chatMessages);
        if (remoteMessages.size() > 0) {
            Intent intent = new Intent();
            intent.setAction("chat_message_new_message");
            intent.putParcelableArrayListExtra("messages", remoteMessages);
            sendBroadcast(intent);
        }
    }

    private void startVedioChatGuideActivity(ChatMessage msg) {
        Intent intent = new Intent(ChatMessageService.this, RomateVedioChatGuideActivity.class);
        intent.setPackage(getPackageName());
        // NEW_TASK is needed because the activity is started from a service context; SINGLE_TOP
        // reuses the guide screen if it is already on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        // Tells the guide screen whether the app was in the foreground when the call message
        // arrived.
        intent.putExtra("isRunningForeground", !DoctorUtil.isAppIsInBackground(this));
        intent.putExtra("toUserId", msg.getSenderId());
        intent.putExtra("userName", msg.getSenderName());
        intent.putExtra("roomId", msg.getRoomId());
        intent.putExtra("roomName", msg.getRoomName());
        intent.putExtra("roomPass", msg.getRoomPass());
        startActivity(intent);
    }

    /**
     * The remaining callbacks are required by EMMessageListener and do nothing, so command
     * messages and delivery or read receipts are ignored.
     */
    @Override
    public void onMessageChanged(EMMessage arg0, Object arg1) {
    }

    @Override
    public void onCmdMessageReceived(List<EMMessage> arg0) {
    }

    @Override
    public void onMessageDelivered(List<EMMessage> arg0) {
    }

    @Override
    public void onMessageRead(List<EMMessage> arg0) {
    }

}
