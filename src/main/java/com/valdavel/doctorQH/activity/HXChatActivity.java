/*
 * Runs one doctor chat screen that talks to an HTTP messaging backend rather than sending through
 * the Hyphenate client, which here only supplies the list and input widgets. On start it asks the
 * server for the latest page of messages and falls back to the local ChatUtil store when that
 * request fails. New messages arrive by broadcast and are handed to a private HandlerThread, which
 * keeps only those from the current peer on the current question. Sending first shows and stores a
 * local "send" entry, then posts to the server, and a listener marks the entries as succeeded. A
 * swipe-down on the list pages older messages from the server, keyed on the time of the first
 * shown message.
 */
package com.valdavel.doctorQH.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;
import com.valdavel.doctorQH.model.ChatMessage;
import com.valdavel.doctorQH.model.RomateClinicDoctor2;
import com.valdavel.doctorQH.util.ApplicationConst;
import com.valdavel.doctorQH.util.ChatUtil;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.valdavel.doctorQH.util.HttpUtil;
import com.valdavel.doctorQH.util.ImageLoader;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.utils.EaseCommonUtils;
import com.hyphenate.easeui.widget.EaseAlertDialog;
import com.hyphenate.easeui.widget.EaseChatInputMenu;
import com.hyphenate.easeui.widget.EaseChatMessageListNew;
import com.hyphenate.util.PathUtil;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class HXChatActivity extends BaseAppCompatActivity {
    /**
     * Reason codes passed to OnMessageSendListener.onMessageSendFailed; sendListener reacts only
     * to ERROR_NETWORK, so the other codes reach it but change nothing on screen.
     */
    private static final int ERROR_NETWORK = 0;
    private static final int ERROR_JSON = 1;
    private static final int ERROR_IO = 2;
    private static final int ERROR_NO_RETURN = 4;

    /**
     * Message.what codes for the background handler built in onCreate: NEW_MESSAGE carries an
     * ArrayList of ChatMessage in obj, and UPDATE_ITEM reloads the local store.
     */
    private static final int NEW_MESSAGE = 1;
    private static final int UPDATE_ITEM = 5;
    /**
     * Sent as pageSize on both the initial fetch and every load-more request, so each server page
     * holds at most 10 messages.
     */
    private static final int NEW_MSG_COUNT = 10;
    /**
     * Read once from the "isOver" intent extra; when true the input menu is hidden and sendMessage
     * refuses every send with a toast.
     */
    private boolean isOver = false;

    private static final int ITEM_TAKE_PICTURE = 1;
    private static final int ITEM_PICTURE = 2;
    private static final int ITEM_LOCATION = 3;

    /**
     * Parallel arrays read by the same index in registerExtendMenuItem, whose loop bound is
     * itemStrings.length, so all three must keep the same length and order.
     */
    private static final int[] itemStrings = {R.string.attach_take_pic, R.string.attach_picture};
    private static final int[] itemdrawables = {R.drawable.ease_chat_takepic_selector,
            R.drawable.ease_chat_image_selector};
    private static final int[] itemIds = {ITEM_TAKE_PICTURE, ITEM_PICTURE};

    /**
     * 请求相机
     */
    protected static final int REQUEST_CODE_CAMERA = 6;
    /**
     * 请求相册
     */
    protected static final int REQUEST_CODE_LOCAL = 7;


    /**
     * Target file for the camera capture, set in selectPicFromCamera and read back in
     * onActivityResult once REQUEST_CODE_CAMERA returns.
     */
    protected File cameraFile;
    protected ListView listView;
    protected int pagesize = 20;
    /**
     * Set when a server page request starts and cleared in its callback; the refresh listener
     * refuses a new load while it is true.
     */
    protected boolean isloading = false;
    /**
     * Cleared when the server returns an empty page or no first message exists; after that every
     * swipe only shows the no-more-messages toast.
     */
    protected boolean haveMoreData = true;
    protected InputMethodManager inputManager;

    private SharedPreferences prefs;

    private RomateClinicDoctor2 doctor;

    /**
     * Topic id from the "question_id" extra; when present it scopes the server queries, the local
     * reload and the incoming-message filter to this question.
     */
    private String questionId;
    private String toUserId;
    private String toUserName;
    private TextView title;

    private EaseChatMessageListNew messageList;
    private EaseChatInputMenu inputMenu;

    private FrameLayout input_menu_layout;

    private boolean isMessageListInited;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Bound to the looper of thread, so handleMessage and every Runnable posted here run on that
     * background thread and not on the main thread.
     */
    private Handler handler;

    private HandlerThread thread;

    private ImageLoader imageLoader;

    private String token;
    private String userId;
    private String userName;

    /**
     * Gson target for the fetch responses; result 1 means success and data_list holds the
     * messages.
     */
    class MessageResult {
        int result;
        String message;
        ArrayList<ChatMessage> data_list;
    }

    /**
     * Response shape for sends, where the text arrives in a field named context; Gson fills it by
     * field name, and toChatMessage moves it into the ChatMessage content.
     */
    class ChatMessage2 extends ChatMessage {
        private String context;

        /**
         * Copies context into content only when it is non-null and returns this same object, so no
         * new message is created.
         */
        public ChatMessage toChatMessage() {
            if (context != null) {
                setContent(context);
            }
            return this;
        }
    }

    /**
     * Same as MessageResult but parses each item as ChatMessage2, so that getChatMessages can pick
     * up the context field.
     */
    class MessageResult2 {
        int result;
        String message;
        ArrayList<ChatMessage2> data_list;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.getString("cameraFile") != null) {
            cameraFile = new File(savedInstanceState.getString("cameraFile"));
        }
        setContentView(R.layout.activity_hx_chat);

        // The same preference file holds the login data read below and the "messageId" of the most
        // recent locally created message.
        prefs = getSharedPreferences("com.valdavel.doctorQH", MODE_PRIVATE);

        token = prefs.getString("token", null);
        userId = prefs.getString("user_id", null);
        userName = prefs.getString("user_name", null);

        // The peer comes from the "doctor" Parcelable; without it toUserId and toUserName stay
        // null, the title reads the quick-question text, and the incoming filter drops every
        // message.
        doctor = getIntent().getParcelableExtra("doctor");
        questionId = getIntent().getStringExtra("question_id");
        isOver = getIntent().getBooleanExtra("isOver", false);
        if (doctor != null) {
            toUserName = doctor.doctor;
            toUserId = doctor.user_id;
            // A doctor without a display name shows by user id: doctor null and user_id "u1" give
            // toUserName "u1" and the title "与 u1 聊天".
            toUserName = toUserName == null ? toUserId : toUserName;
        }

        // Must follow the extras above, because the title text is chosen from toUserName.
        initActionBar();

        imageLoader = new ImageLoader(this, true);
        // Started before the handler is built, because the Handler constructor needs the running
        // thread's looper; onDestroy quits it.
        thread = new HandlerThread("hxchat");
        thread.start();
        handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case NEW_MESSAGE: {
                        ArrayList<ChatMessage> list = (ArrayList<ChatMessage>) msg.obj;
                        if (list != null && !list.isEmpty()) {
                            ArrayList<ChatMessage> tmp = new ArrayList<>();
                            for (ChatMessage cm : list) {
                                // Keeps only messages on this question that were sent by the peer.
                                // With questionId "q1" and toUserId "d9", a message with topic q1
                                // and sender d9 is kept, while one with topic q2 or sender userId
                                // is dropped; a null questionId drops them all.
                                if (questionId != null && questionId.equals(cm.getMsgTopicId())
                                        && toUserId != null && toUserId.equals(cm.getSenderId())) {
                                    tmp.add(cm);
                                }
                            }
                            // Called even when the filter kept nothing, in which case it receives
                            // an empty list.
                            messageList.pushMoreMessagesLast(tmp);
                        }
                    }
                    break;
                    case UPDATE_ITEM:
                        refreshLocalMessages();
                        break;
                }
            }
        };


        inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        messageList = (EaseChatMessageListNew) findViewById(R.id.message_list);
        input_menu_layout = (FrameLayout) findViewById(R.id.input_menu_layout);
        // A finished consultation hides the whole input area, so no send can even start from the
        // keyboard.
        if (isOver)
            input_menu_layout.setVisibility(View.GONE);
        else
            input_menu_layout.setVisibility(View.VISIBLE);
        listView = messageList.getListView();
        messageList.setShowUserNick(true);
        swipeRefreshLayout = messageList.getSwipeRefreshLayout();
        swipeRefreshLayout.setColorSchemeResources(R.color.holo_blue_bright, R.color.holo_green_light,
                R.color.holo_orange_light, R.color.holo_red_light);
        //init input menu
        inputMenu = (EaseChatInputMenu) findViewById(R.id.input_menu);
        // Extend menu items are registered before the send listener is attached and before any
        // user input is possible.
        registerExtendMenuItem();

        inputMenu.setChatInputMenuListener(new EaseChatInputMenu.ChatInputMenuListener() {
            @Override
            public void onSendMessage(String content) {
                sendTextMessage(content, HXChatActivity.this.sendListener);
            }
        });
        // The list must be initialised here, before the server fetch below, because that fetch's
        // callback pushes messages into messageList.
        onMessageListInit();
        setRefreshLayoutListener();
        // Keeps the soft keyboard closed on entry; hideKeyboard compares against the window's
        // softInputMode later.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        //查询服务器最新数据
        refreshServerNewMessages();

        // Registered only after handler exists, since onReceive posts to it at once; onDestroy
        // unregisters it.
        IntentFilter filter = new IntentFilter();
        filter.addAction("chat_message_new_message");
        registerReceiver(broadcastReceiver, filter);

    }

    /**
     * Shared by every send path, whether typed text, camera, gallery or resend. On success it
     * updates the local entries; on failure it refreshes the last list row only for network
     * errors.
     */
    OnMessageSendListener sendListener = new OnMessageSendListener() {
        @Override
        public void onMessageSendSuccess(String content, String imagePath, ChatMessage... msgs) {
            // For an image send, the local file is copied into the image cache under each returned
            // URL, so the bubble can show the picture without downloading it; an existing cache
            // file is left untouched.
            if (!TextUtils.isEmpty(imagePath)) {//复制图像文件
                for (ChatMessage m : msgs) {
                    String url = m.getImageUrl();
                    if (!TextUtils.isEmpty(url)) {
                        File dst = imageLoader.getFile(url);
                        if (!dst.exists()) {
                            File src = new File(imagePath);
                            HttpUtil.copyFile(src, dst);
                        }
                    }
                }
            }
            // Null entries are skipped; each returned message is marked "succeed" and replaces the
            // last list row through updateMessageLast.
            for (ChatMessage m : msgs) {
                if (m != null) {
                    m.setStatus("succeed");
                    messageList.updateMessageLast(m);
                }
            }
            // Passes the "messageId" saved by setMsgIdToEditor, which ties the server copies to
            // the local entry created just before the request.
            ChatUtil.saveChatMessageSucceed(HXChatActivity.this, Arrays.asList(msgs), prefs.getString("messageId", null));
        }

        @Override
        public void onMessageSendFailed(int why, String content, String imagePath) {
            // Only ERROR_NETWORK refreshes the last row; ERROR_JSON, ERROR_IO and ERROR_NO_RETURN
            // leave the entry as it is.
            switch (why) {
                case ERROR_NETWORK:
                    messageList.updateMessageLast();
                    break;
            }
        }
    };

    /**
     * Accepts only the "chat_message_new_message" action and hands a non-empty "messages" list to
     * the background handler, which does the filtering.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("chat_message_new_message".equals(action)) {
                ArrayList<ChatMessage> newMsgs = intent.getParcelableArrayListExtra("messages");
                if (newMsgs != null && !newMsgs.isEmpty()) {
                    handler.obtainMessage(NEW_MESSAGE, newMsgs).sendToTarget();
                }
            }
        }
    };

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (cameraFile != null) {
            outState.putString("cameraFile", cameraFile.getAbsolutePath());
        }
    }

    /**
     * Replaces the stock action bar content with a custom back-bar layout, and needs toUserName to
     * be set already.
     */
    private void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        //自定义标题栏
        View actionbar = getLayoutInflater().inflate(R.layout.layout_title_back_bar, null);
        // -1 by -1 is MATCH_PARENT in both directions, so the custom view fills the bar.
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(-1, -1);
        actionBar.setCustomView(actionbar, lp);
        // The custom view's parent is the Toolbar; zeroing its insets removes the default start
        // gap so the layout reaches the edge.
        Toolbar p = (Toolbar) actionbar.getParent();
        p.setContentInsetsAbsolute(0, 0);

        title = (TextView) actionbar.findViewById(R.id.title_text);
        // An empty or null peer name falls back to the quick-question title.
        if (!TextUtils.isEmpty(toUserName)) {
            title.setText("与 " + toUserName + " 聊天");
        } else {
            title.setText("快速提问");
        }
    }

    /**
     * Has the public void (View) signature that android:onClick handlers need; it closes the
     * screen with no transition animation.
     */
    public void onCancelEvent(View v) {
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Quitting the looper drops any messages still queued on the handler; the receiver is
        // unregistered to pair with its registration in onCreate.
        thread.quit();
        unregisterReceiver(broadcastReceiver);
    }

    //从相机或图库的返回
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Canceled results are ignored. A camera result sends cameraFile only if the capture
        // really wrote it, and a gallery result goes through sendPicByUri to turn the Uri into a
        // path.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_CAMERA) {
                if (cameraFile != null && cameraFile.exists())
                    sendImageMessage(cameraFile.getAbsolutePath(), sendListener);
            } else if (requestCode == REQUEST_CODE_LOCAL) {
                if (data != null) {
                    Uri selectedImage = data.getData();
                    if (selectedImage != null) {
                        sendPicByUri(toUserId, selectedImage, sendListener);
                    }
                }

            }
        }
    }

    /**
     * 隐藏软键盘
     */
    protected void hideKeyboard() {
        // Only hides when a view has focus, because the window token is taken from the focused
        // view; a window already set to SOFT_INPUT_STATE_HIDDEN is skipped.
        if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            if (getCurrentFocus() != null)
                inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

    }

    /**
     * 初始化消息列表
     */
    protected void onMessageListInit() {
        // Binds the list to this question, this user and the peer; isMessageListInited records
        // that it has run.
        messageList.init(questionId, userId, toUserId, 1, null);


        setListItemClickListener();
        ListView lv = messageList.getListView();
        // Returning false lets the list still handle the touch and scroll, while any touch closes
        // the keyboard and the extend menu.
        lv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard();
                inputMenu.hideExtendMenuContainer();
                return false;
            }
        });
        isMessageListInited = true;
    }

    /**
     * 设置消息条目相应事件
     */
    protected void setListItemClickListener() {
        // Installs no-op handlers for avatars and long clicks; bubble clicks return false so the
        // widget's own click handling still runs.
        messageList.setItemClickListener(new EaseChatMessageListNew.MessageListItemClickListener() {

            @Override
            public void onResendClick(final EMMessage message) {
                new EaseAlertDialog(HXChatActivity.this, R.string.resend, R.string.confirm_resend, null, new EaseAlertDialog.AlertDialogUser() {
                    @Override
                    public void onResult(boolean confirmed, Bundle bundle) {
                        if (!confirmed) {
                            return;
                        }
                    }
                }, true).show();
            }

            @Override
            public void onBubbleLongClick(EMMessage message) {

            }

            @Override
            public boolean onBubbleClick(EMMessage message) {
                // 消息框点击事件，这里不做覆盖，如需覆盖，return true
                return false;
            }

            @Override
            public void onUserAvatarClick(String username) {
            }

            @Override
            public void onUserAvatarLongClick(String username) {
            }
        });

    }

    /**
     * 设置下拉刷新事件监听
     */
    protected void setRefreshLayoutListener() {
        // A swipe-down pages older messages from the server; every path that starts no request
        // must stop the spinner itself.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // The 600 ms delay runs on a Handler made on the main thread, because this
                // listener is called there.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // A page loads only when the list is scrolled to the top, no request is in
                        // flight and the server has not yet returned an empty page; otherwise the
                        // spinner stops and the no-more toast shows.
                        if (listView.getFirstVisiblePosition() == 0 && !isloading && haveMoreData) {
                            loadMoreFromServer();
                        } else {
                            swipeRefreshLayout.setRefreshing(false);
                            Toast.makeText(HXChatActivity.this, getResources().getString(R.string.no_more_messages),
                                    Toast.LENGTH_SHORT).show();
                        }

                    }
                }, 600);
            }
        });
    }





    /**
     * 扩展菜单项的点击事件
     */
    EaseChatInputMenu.EaseChatExtendMenuItemClickListener extendMenuItemClickListener = new EaseChatInputMenu.EaseChatExtendMenuItemClickListener() {

        @Override
        public void onExtendMenuItemClick(int itemId, View view) {
            // Maps the item ids registered from itemIds to their actions; any other id does
            // nothing.
            switch (itemId) {
                case ITEM_PICTURE:
                    selectPicFromLocal();//发图片
                    break;
                case ITEM_TAKE_PICTURE://拍照
                    selectPicFromCamera();
                    break;
            }
        }
    };

    /**
     * 注册扩展菜单项的监听事件
     */
    protected void registerExtendMenuItem() {
        // Menu models are set to null first and then rebuilt, one item per array index in
        // itemStrings order.
        inputMenu.setChatMenuItemModels(null);
        for (int i = 0; i < itemStrings.length; i++) {
            inputMenu.addChatMenuItemModel(getString(itemStrings[i]), itemdrawables[i], itemIds[i], extendMenuItemClickListener);
        }

    }

    /**
     * 选择图库
     */
    @Override
    protected void selectPicFromLocal() {
        Intent intent;
        // Before API 19 a generic image GET_CONTENT chooser is used; from 19 on the app picks
        // straight from external MediaStore images, whose Uri sendPicByUri can query for a file
        // path.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");

        } else {
            intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        }
        startActivityForResult(intent, REQUEST_CODE_LOCAL);
    }

    /**
     * 通过相机拍照
     */
    protected void selectPicFromCamera() {
        // Capture needs external storage, because cameraFile lives under PathUtil's image path.
        if (!EaseCommonUtils.isSdcardExist()) {
            Toast.makeText(this, "SD卡不存在，不能拍照。", Toast.LENGTH_SHORT).show();
            return;
        }

        // The name is the current client user followed by the capture time in milliseconds, which
        // keeps each shot's file distinct.
        cameraFile = new File(PathUtil.getInstance().getImagePath(), EMClient.getInstance().getCurrentUser()
                + System.currentTimeMillis() + ".jpg");
        // The camera app writes to this path through EXTRA_OUTPUT, so the folder has to exist
        // before it starts.
        cameraFile.getParentFile().mkdirs();
        startActivityForResult(
                new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(cameraFile)),
                REQUEST_CODE_CAMERA);
    }


    /**
     * 根据图库图片uri发送图片
     *
     * @param selectedImage
     */
    public void sendPicByUri(String toChatUsername, Uri selectedImage, OnMessageSendListener listener) {
        // Resolves the Uri to a path by reading the MediaStore DATA column from the first row of
        // the result.
        String[] filePathColumn = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
        if (cursor != null) {
            int columnIndex = cursor.moveToFirst() ? cursor.getColumnIndex(filePathColumn[0]) : -1;
            String picturePath = columnIndex >= 0 ? cursor.getString(columnIndex) : null;
            cursor.close();
            cursor = null;

            // A null path, or one that reads as the text "null", stops the send without any
            // message.
            if (picturePath == null || picturePath.equals("null")) {

                return;
            }
            sendImageMessage(picturePath, listener);
        } else {
            // A null cursor means the Uri is treated as a file Uri whose path names the file
            // directly; a missing file ends the send quietly.
            File file = new File(selectedImage.getPath());
            if (!file.exists()) {

                return;

            }
            sendImageMessage(file.getAbsolutePath(), listener);

        }

    }


    /**
     * Reloads the history from the local store, scoped by topic when questionId is set and by the
     * user pair otherwise, and appends it to the list.
     */
    private void refreshLocalMessages() {
        List<ChatMessage> list;
        if (questionId != null)
            list = ChatUtil.getAllMessagesByTopic(this, userId, questionId);
        else
            list = ChatUtil.getAllMessagesByUser(this, userId, toUserId);
        if (list != null && !list.isEmpty()) {
            for (ChatMessage m : list) {
                // Entries without an id are shown as failed; addMessageAction and addMessageImage
                // set only msgId, so a local entry that got no server copy lands here.
                if (m != null && TextUtils.isEmpty(m.getId())) {
                    m.setStatus("failed");
                }
            }
            messageList.pushMoreMessagesLast(list);
        }
    }

    /**
     * 查询服务器最新消息
     */
    private void refreshServerNewMessages() {
        // Fetches the newest page for this user and, when set, this question, and saves it locally
        // before showing it.
        JsonObject jo = DoctorUtil.getHttpDefaultJsonParam(this);
        jo.addProperty("userId", userId);
        jo.addProperty("msgFlag", "2");
        jo.addProperty("pageSize", String.valueOf(NEW_MSG_COUNT));
        jo.addProperty("msgType", "02");
        // beginTime is the current time, so the request asks the server for the page relative to
        // now.
        jo.addProperty("beginTime", String.valueOf(System.currentTimeMillis()));
        jo.addProperty("msgUseChannel", "000000");
        if (questionId != null)
            jo.addProperty("msgTopicId", questionId);
        jo.addProperty("token", token);
        Ion.with(this)
                .load(ApplicationConst.WZ_URL)
                .setHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8")
                .setHeader("Accept", "application/json")
                .setTimeout(12000)
                .setBodyParameter("bs_code", "M_36005")
                .setBodyParameter("reqData", jo.toString())
                .asInputStream()
                .setCallback(new FutureCallback<InputStream>() {
                    @Override
                    public void onCompleted(Exception e, InputStream result) {
                        // A request error reloads local history, and a result stream that is also
                        // present is then parsed as well.
                        if (e != null) {
                            refreshLocalMessages();
                        }
                        // Any reply other than result 1, or a body that fails to parse or read,
                        // falls back to local history. A result of 1 with an empty list leaves the
                        // view unchanged.
                        if (result != null) {
                            Gson gson = new Gson();
                            try {
                                MessageResult mr = gson.fromJson(DoctorUtil.streamToString(result), new TypeToken<MessageResult>() {
                                }.getType());
                                if (mr.result == 1) {
                                    List<ChatMessage> messages = mr.data_list;

                                    if (messages != null && !messages.isEmpty()) {

                                        ChatUtil.saveChatMessage(HXChatActivity.this, mr.data_list);

                                        // With a question id, the freshly saved page is re-read
                                        // from the local store for the whole topic, so local
                                        // unsent entries appear beside it; without one, only the
                                        // server page is shown.
                                        if (TextUtils.isEmpty(questionId)) {
                                            messages = mr.data_list;
                                        } else {
                                            messages = ChatUtil.getAllMessagesByTopic(HXChatActivity.this, userId, questionId);
                                        }
                                        for (ChatMessage m : messages) {
                                            if (m != null && TextUtils.isEmpty(m.getId())) {
                                                m.setStatus("failed");
                                            }
                                        }
                                        messageList.pushMoreMessagesLast(messages);
                                    }
                                } else {
                                    refreshLocalMessages();
                                }

                            } catch (JsonSyntaxException ex) {
                                refreshLocalMessages();
                            } catch (IOException ex) {
                                refreshLocalMessages();
                            }
                        }

                    }
                });
    }

    /**
     * 从远程服务器加载更多
     */
    private void loadMoreFromServer() {
        // Set before anything else so that a second swipe during the request is refused in
        // onRefresh.
        isloading = true;
        ChatMessage firstMessage = messageList.getFirstMessage();
        // Without a first message that has a send time there is nothing to page back from, so
        // loading stops for good through haveMoreData.
        if (firstMessage != null && firstMessage.getSendTime() != null) {
            JsonObject jo = DoctorUtil.getHttpDefaultJsonParam(this);
            jo.addProperty("userId", userId);
            jo.addProperty("msgFlag", "2");
            jo.addProperty("pageSize", String.valueOf(NEW_MSG_COUNT));
            jo.addProperty("msgType", "02");

            /**
             * 问题：页码怎么做？！！！
             */
            Date time = firstMessage.getMsgTime();
            // The page is anchored on the first message's msgTime; a null msgTime falls back to
            // now and so repeats the newest page.
            jo.addProperty("beginTime", String.valueOf(time != null ? time.getTime() : System.currentTimeMillis()));
            jo.addProperty("msgUseChannel", "000000");
            if (questionId != null)
                jo.addProperty("msgTopicId", questionId);
            jo.addProperty("token", token);
            Ion.with(this)
                    .load(ApplicationConst.WZ_URL)
                    .setHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8")
                    .setHeader("Accept", "application/json")
                    .setTimeout(12000)
                    .setBodyParameter("bs_code", "M_36005")
                    .setBodyParameter("reqData", jo.toString())
                    .asInputStream()
                    .setCallback(new FutureCallback<InputStream>() {
                        @Override
                        public void onCompleted(Exception e, InputStream result) {
                            // The flag and the spinner are reset before parsing, so a failed or
                            // unparseable reply still allows another swipe.
                            isloading = false;
                            swipeRefreshLayout.setRefreshing(false);
                            if (result != null) {
                                Gson gson = new Gson();
                                try {
                                    MessageResult mr = gson.fromJson(DoctorUtil.streamToString(result), new TypeToken<MessageResult>() {
                                    }.getType());
                                    if (mr.result == 1) {
                                        List<ChatMessage> messages = mr.data_list;
                                        if (messages != null && !messages.isEmpty()) {

                                            ChatUtil.saveChatMessage(HXChatActivity.this, mr.data_list);

                                            messageList.pushMoreMessages(messages);
                                            // After older messages are pushed, the list seeks to
                                            // the last index of the fetched batch, e.g. index 9
                                            // for a full page of 10.
                                            messageList.refreshSeekTo(messages.size() - 1);
                                        } else {
                                            // An empty successful page marks the end of history,
                                            // and later swipes go straight to the no-more toast.
                                            haveMoreData = false;
                                            Toast.makeText(HXChatActivity.this, getResources().getString(R.string.no_more_messages),
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    }

                                } catch (JsonSyntaxException ex) {
                                } catch (IOException ex) {
                                }
                            }

                        }
                    });
        } else {
            // This branch does the same cleanup the callback would do, because no request was
            // started.
            isloading = false;
            swipeRefreshLayout.setRefreshing(false);
            haveMoreData = false;
            Toast.makeText(HXChatActivity.this, getResources().getString(R.string.no_more_messages),
                    Toast.LENGTH_SHORT).show();
            return;
        }

    }

    /**
     * 从本地数据库加载更多
     * 本地服务暂未实现
     */
    private void loadMoreFromLocal() {

        messageList.getFirstMessage();

    }


    /**
     * Never returns null: a null or empty list gives a new empty list, and otherwise each item is
     * passed through toChatMessage in order.
     */
    private ArrayList<ChatMessage> getChatMessages(ArrayList<ChatMessage2> list) {
        if (list != null && !list.isEmpty()) {
            ArrayList<ChatMessage> m = new ArrayList<>(list.size());
            for (ChatMessage2 msg2 : list) {
                m.add(msg2.toChatMessage());
            }
            return m;
        }

        return new ArrayList<>();
    }

    /**
     * Text and image sends share sendMessage; the unused argument is passed as null so the sending
     * mode is chosen by which one is non-empty.
     */
    private void sendTextMessage(String content, OnMessageSendListener listener) {
        sendMessage(content, null, listener);
    }

    private void sendImageMessage(String imagePath, OnMessageSendListener listener) {
        sendMessage(null, imagePath, listener);
    }


    /**
     * Shows a local entry at once, builds reqData, and sends it as a form post for text or a
     * multipart upload for an image. The callback reports to listener, which may be null.
     */
    private void sendMessage(final String content, final String imagePath, final OnMessageSendListener listener) {
        // A finished consultation and an empty message are both rejected before any local entry is
        // created or any request is made.
        if (isOver) {
            Toast.makeText(HXChatActivity.this, "该就诊已结束，消息发送失败", Toast.LENGTH_LONG).show();
            return;
        }
        if (TextUtils.isEmpty(imagePath) && TextUtils.isEmpty(content)) {
            Toast.makeText(HXChatActivity.this, "消息内容不能为空", Toast.LENGTH_LONG).show();
            return;
        }
        JsonObject jo = DoctorUtil.getHttpDefaultJsonParam(HXChatActivity.this);
        jo.addProperty("senderId", userId);
        if (toUserId != null)
            jo.addProperty("receiverId", toUserId);
        // Text is added only when there is no image, so a call with both an image and text sends
        // the image alone.
        if (TextUtils.isEmpty(imagePath) && !TextUtils.isEmpty(content)) {
            jo.addProperty("content", content);
            addMessageAction(content);
        }
        jo.addProperty("senderName", userName);
        if (toUserName != null)
            jo.addProperty("receiverName", toUserName);
        jo.addProperty("msgType", "01");
        jo.addProperty("msgUseChannel", "000000");
        if (questionId != null)
            jo.addProperty("msgTopicId", questionId);
        jo.addProperty("readF", "1");

        // msgFlag "02" marks an image send and "01" a text send; the local image entry is created
        // here.
        if (!TextUtils.isEmpty(imagePath)) {
            jo.addProperty("msgFlag", "02");
            addMessageImage(imagePath);
        } else {
            jo.addProperty("msgFlag", "01");
        }
        final String msgId = message.getMsgId();
        jo.addProperty("token", token);
        // An exception reports ERROR_NETWORK. A reply stream is then parsed: result 1 with
        // messages reports success, any other result reports ERROR_NO_RETURN, and a parse or read
        // failure reports ERROR_JSON or ERROR_IO.
        FutureCallback<InputStream> callback = new FutureCallback<InputStream>() {
            @Override
            public void onCompleted(Exception e, InputStream result) {
                if (e != null) {
                    if (listener != null) {
                        listener.onMessageSendFailed(ERROR_NETWORK, content, imagePath);
                    }
                }
                if (result != null) {
                    Gson gson = new Gson();
                    try {
                        MessageResult2 mr = gson.fromJson(DoctorUtil.streamToString(result), new TypeToken<MessageResult2>() {
                        }.getType());
                        if (mr.result == 1) {
                            ChatMessage[] array;
                            ArrayList<ChatMessage> messages = getChatMessages(mr.data_list);
                            // A successful reply with an empty data_list calls neither success nor
                            // failure, so the entry stays in its "send" state.
                            if (messages != null && !messages.isEmpty()) {
                                if (listener != null) {
                                    setMsgIdToEditor(msgId);
                                    listener.onMessageSendSuccess(content, imagePath,
                                            messages.toArray(array = new ChatMessage[messages.size()]));
                                }
                            }
                        } else {
                            if (listener != null) {
                                listener.onMessageSendFailed(ERROR_NO_RETURN, content, imagePath);
                            }
                        }
                    } catch (JsonSyntaxException ex) {
                        if (listener != null) {
                            listener.onMessageSendFailed(ERROR_JSON, content, imagePath);
                        }
                    } catch (IOException ex) {
                        if (listener != null) {
                            listener.onMessageSendFailed(ERROR_IO, content, imagePath);
                        }
                    }
                }

            }
        };
        // Chooses the transport by whether an image path is present, and both transports go to
        // WZ_SEND with the same reqData JSON.
        if (!TextUtils.isEmpty(imagePath)) {
            File file = new File(imagePath);
            sendImage(jo, callback, file);
        } else
            sendText(jo, callback);
    }

    /**
     * 消息发送完以后，调用该对象做完发送后的动作。
     */
    interface OnMessageSendListener {
        /**
         * Receives every message the server returned for one send, which may be more than one, as
         * a varargs array.
         */
        void onMessageSendSuccess(String content, String imagePath, ChatMessage... messages);

        void onMessageSendFailed(int why, String content, String imagePath);
    }

    /**
     * Multipart upload with reqData as a text part and the image under the "file" part, with a 12
     * s timeout.
     */
    private void sendImage(JsonObject jo, FutureCallback<InputStream> callback, File file) {
        Ion.with(HXChatActivity.this)
                .load(ApplicationConst.WZ_SEND)
                .setHeader("charset", "UTF-8")
                .setTimeout(12000)
                .setMultipartParameter("reqData", jo.toString())
                .setMultipartFile("file", file)
                .asInputStream()
                .setCallback(callback);
    }

    /**
     * Form-encoded post with only reqData and a 12 s timeout; no bs_code is set, unlike the fetch
     * requests.
     */
    private void sendText(JsonObject jo, FutureCallback<InputStream> callback) {
        Ion.with(HXChatActivity.this)
                .load(ApplicationConst.WZ_SEND)
                .setHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8")
                .setHeader("Accept", "application/json")
                .setTimeout(12000)
                .setBodyParameter("reqData", jo.toString())
                .asInputStream()
                .setCallback(callback);
    }

    private void toast(String msg) {
        Toast.makeText(HXChatActivity.this, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Holds the most recent local entry created by addMessageAction or addMessageImage, and each
     * new send replaces it.
     */
    ChatMessage message = null;

    /**
     * Builds the local text entry with a random UUID msgId and the current time as sendTime, saves
     * it, records its msgId, and queues it for the list.
     */
    private void addMessageAction(final String content) {
        message = new ChatMessage();
        message.setReceiverName(toUserName);
        message.setStatus("send");
        message.setMsgUseChannel(questionId);
        message.setReceiverId(toUserId);
        message.setSenderId(userId);
        message.setMsgType("01");
        message.setMsgUseChannel("000000");
        message.setSenderName(userName);
        message.setReadF("1");
        message.setMsgTopicId(questionId);
        message.setContent(content);
        message.setMsgId(UUID.randomUUID().toString());
        message.setSendTime(DoctorUtil.formatNow("yyyy-MM-dd HH:mm:ss"));
        // The entry is saved and its msgId stored before the request starts, so sendListener can
        // link the server copy to it when the reply arrives.
        ChatUtil.saveChatMessage(this, message);
        setMsgIdToEditor(message.getMsgId());
        final List<ChatMessage> messages = new ArrayList();
        messages.add(message);
        // The push runs as a Runnable on the background handler thread, in order after any queued
        // incoming messages.
        handler.post(new Runnable() {
            @Override
            public void run() {
                messageList.pushMoreMessages(messages);
            }
        });
    }

    /**
     * Same as addMessageAction but with msgType "02" and the local file path stored as the image
     * URL; sendTextMessage(ChatMessage) later reads that field as a path.
     */
    private void addMessageImage(final String imageUrl) {
        message = new ChatMessage();
        message.setReceiverName(toUserName);
        message.setStatus("send");
        message.setMsgUseChannel(questionId);
        message.setReceiverId(toUserId);
        message.setSenderId(userId);
        message.setMsgType("02");
        message.setMsgUseChannel("000000");
        message.setSenderName(userName);
        message.setReadF("1");
        message.setImageUrl(imageUrl);
        message.setMsgTopicId(questionId);
        message.setMsgId(UUID.randomUUID().toString());
        message.setSendTime(DoctorUtil.formatNow("yyyy-MM-dd HH:mm:ss"));
        ChatUtil.saveChatMessage(this, message);
        setMsgIdToEditor(message.getMsgId());
        final List<ChatMessage> messages = new ArrayList();
        messages.add(message);
        handler.post(new Runnable() {
            @Override
            public void run() {
                messageList.pushMoreMessages(messages);
            }
        });
    }

    /**
     * commit writes synchronously, so the id is stored before sendMessage starts the request; each
     * send overwrites the previous id.
     */
    private void setMsgIdToEditor(String msgId) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("messageId", msgId);
        editor.commit();
    }


    /**
     * Resends a stored entry through the normal send path: a non-empty image URL is treated as a
     * local image path, and anything else resends the content as text. A null entry is ignored.
     */
    public void sendTextMessage(ChatMessage message) {
        if (message == null)
            return;
        if (!TextUtils.isEmpty(message.getImageUrl())) {
            sendImageMessage(message.getImageUrl(), sendListener);
        } else {
            sendTextMessage(message.getContent(), sendListener);
        }

    }
}
