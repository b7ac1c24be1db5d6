/*
 * Runs a two-party video call screen: camera preview frames are cropped, rotated and sent through
 * the shared ClientManager on a background thread, while remote RGB frames and audio from a
 * ClientCallBack are drawn on a GL surface and played by SoundManager. onCreate must run first: it
 * wires both GL surfaces, connects to the server and asks to enter the room, registers a broadcast
 * receiver, binds the message service and starts the send and receive HandlerThreads. Room entry
 * is confirmed only in OnMemberEntryRoom, which sets isInRoom and starts recording; both audio and
 * video sending check that flag. onDestroy stops frame forwarding, unregisters, exits the client
 * and quits the threads.
 */
package com.valdavel.doctorQH.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.av.ClientCallBack;
import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseActivity;
import com.valdavel.doctorQH.manager.ClientManager;
import com.valdavel.doctorQH.manager.SoundManager;
import com.valdavel.doctorQH.model.ScreenRotationDegree;
import com.valdavel.doctorQH.opengles.CameraGLRenderer;
import com.valdavel.doctorQH.opengles.CameraGLSurfaceView;
import com.valdavel.doctorQH.opengles.RGBGLRenderer;
import com.valdavel.doctorQH.service.VideoMessageService;
import com.valdavel.doctorQH.util.DoctorUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * <pre>
 *     desc   : 远程视频Activity
 * </pre>
 */
public class RomateVedioChatActivity extends BaseActivity implements Camera.PreviewCallback, View.OnClickListener, CameraGLRenderer.CameraGLRendererInterface {

    //图片宽度320
    private static final int mImageWidth = 320;
    //图片高度240
    private static final int mImageHeight = 240;
    /**
     * Size of the outgoing video frame; sendData reads these swapped (width 240, height 320) to
     * pick the crop region before a quarter-turn rotation.
     */
    private static final int mSendCameraWidth = 320;
    private static final int mSendCameraHeight = 240;
    /**
     * Camera preview size requested in initCamera; frames of any other size are dropped by the
     * length checks in onPreviewFrame and sendData.
     */
    private static final int mCameraWidth = 480;
    private static final int mCameraHeight = 320;
    /**
     * NV21 uses 12 bits per pixel, so 480 * 320 * 3 / 2 = 230400 bytes per preview frame.
     */
    private static final int mCameraBufferSize = mCameraWidth * mCameraHeight * 3 / 2;
    //解码后的RGB图片字节数
    private static final int mImageByteLength = 230400;
    /**
     * Signal icons indexed by refreshSignalView; that method only picks indices 1 to 4, so the
     * first entry is never shown.
     */
    private static final int[] signalSrcs = {
            R.drawable.signal_0,
            R.drawable.signal_1,
            R.drawable.signal_2,
            R.drawable.signal_3,
            R.drawable.signal_4
    };
    /**
     * One int per pixel of a 320x240 image, 76800 entries.
     */
    private static final int[] mColorBuf = new int[mImageWidth * mImageHeight];
    //--------GUI--------
    //标题
    private TextView titleView;
    //信号ImageView
    private ImageView signalView;
    //通话时间
    private TextView connectTimeView;
    //文字聊天界面
    private View textChatView;
    //文字聊天标题
    private TextView textChatTitleView;
    //输入文字
    private EditText inputTextView;
    //文字聊天显示ListView
    private ListView contentListView;
    //文本消息Adapter
    private TextMessageAdapter adapter;
    //文字聊天按钮
    private View btnTextChat;
    //退出按钮
    private View btnExit;
    //切换摄像头
    private View btnSwitchCamera;
    //说话按钮
    private TextView btnSpeak;
    //发送按钮
    private Button butSend;
    //声音按钮
    private TextView btnVoice;

    //我的画面
    private CameraGLSurfaceView mineSurface;
    //对方画面
    private GLSurfaceView otherSurface;
    /**
     * Wrappers around the two surfaces; their layout params and padding are swapped to move each
     * video between the large and small window.
     */
    private LinearLayout mineSurfaceLayout;
    private LinearLayout otherSurfaceLayout;
    private CameraGLRenderer mineRenderer;
    private RGBGLRenderer otherRenderer;
    private FrameLayout surfaceLayout;

    /**
     * Shared singleton client; this activity replaces its callback in onCreate and calls exit on
     * it in onDestroy.
     */
    private ClientManager clientManager;
    //声音管理器
    private SoundManager soundManager;
    //计时命令
    private TimerCommand timerCommand;

    private Bitmap otherBitmap;
    //用来计算已经连接时间
    private int connectTime = 0;
    //计时器
    private Handler timerHandler = new Handler();
    /**
     * True while the local camera view is the small overlay window and the remote view fills the
     * layout.
     */
    private boolean isMineSamll = true;

    //--------参数--------
    private int roomId;
    /**
     * userName comes from shared preferences, not the intent; it is sent when entering the room
     * and compared against chat message authors.
     */
    private String roomPass, userName;

    private String token;
    private SharedPreferences prefs;

    //是否使用前置摄像头
    private boolean isFrontCamera = true;
    /**
     * Only one camera instance is held at a time; initCamera and closeCamera release it before
     * replacing or clearing it.
     */
    private Camera mCamera = null;
    private List<Message> mList = new ArrayList<>();
    /**
     * isSpeak gates sending recorded audio, isVoice gates playing remote audio; both are toggled
     * by their buttons.
     */
    private boolean isSpeak = true;
    private boolean isVoice = true;
    /**
     * Cleared at the start of onDestroy so camera and remote frames stop being queued to the
     * worker threads.
     */
    private boolean isOnLive = true;

    /**
     * Set only when the server reports this user entering the requested room; until then no audio
     * or video is sent.
     */
    private boolean isInRoom = false;

    private InputMethodManager imm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, which happens further down.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        prefs = this.getSharedPreferences("com.valdavel.doctorQH", MODE_PRIVATE);
        // Either value is null when absent; userName is replaced by an empty string when passed to
        // EntryMeeting.
        token = prefs.getString("token", null);
        userName = prefs.getString("user_name", null);
        //-----------获取参数--------------
        Intent intent = getIntent();
        // roomId defaults to -1 when the intent lacks it; roomPass may be null and is sent as an
        // empty string.
        roomId = intent.getIntExtra("roomId", -1);
        roomPass = intent.getStringExtra("roomPass");
        setContentView(R.layout.activity_romate_chat_vedio);
        // Holds at most one front and one back camera; with none the call screen cannot work, so
        // the activity closes before any view or connection is set up.
        List<Camera.CameraInfo> cameras = getCameraInfo();
        if (cameras == null || cameras.isEmpty()) {
            Toast.makeText(this, "未发现可用摄像头，不能进行视频通话！", Toast.LENGTH_LONG).show();
            finish();
            return;
        } else {
            // With exactly one camera the initial facing must match it, because openCamera looks
            // cameras up by facing; with two, the front camera is used first.
            if (cameras.size() == 1) {
                if (cameras.get(0).facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    isFrontCamera = true;
                } else {
                    isFrontCamera = false;
                }
            }
        }
        //------------GUI-------------
        surfaceLayout = (FrameLayout) findViewById(R.id.surface_lauout);
        mineSurfaceLayout = (LinearLayout) findViewById(R.id.mine_surface_layout);
        mineSurfaceLayout.setOnClickListener(this);
        //我的Surface
        mineSurface = (CameraGLSurfaceView) findViewById(R.id.mine_surface);
        // The activity is passed as the renderer's CameraGLRendererInterface, through which
        // openCamera, closeCamera and setCameraPreviewSize are called on it; the local preview is
        // drawn rotated 270 degrees.
        mineRenderer = new CameraGLRenderer(this, mCameraWidth, mCameraHeight, ScreenRotationDegree.D_270);
        mineSurface.setRenderer(mineRenderer);
        //对方的Surface
        otherSurfaceLayout = (LinearLayout) findViewById(R.id.other_surface_layout);
        otherSurfaceLayout.setOnClickListener(this);
        otherSurface = (GLSurfaceView) findViewById(R.id.other_surface);
        // GLES 2.0 context must be requested before setRenderer.
        otherSurface.setEGLContextClientVersion(2);
        // Remote frames are 320x240 RGB buffers drawn without rotation.
        otherRenderer = new RGBGLRenderer(mImageWidth, mImageHeight, ScreenRotationDegree.D_0);
        otherSurface.setRenderer(otherRenderer);

        // Needs both surfaces and their layouts found first, since it reorders them inside
        // surfaceLayout.
        setFontSurface();

        titleView = (TextView) findViewById(R.id.title);
        // The title uses the intent's userName extra, which differs from the userName field read
        // from preferences.
        String userNamee = intent.getStringExtra("userName");
        titleView.setText(userNamee);
        signalView = (ImageView) findViewById(R.id.signal);
        refreshSignalView();
        connectTimeView = (TextView) findViewById(R.id.connet_time);
        refreshConnectTimeView();
        timerCommand = new TimerCommand();
        // The first run happens right away on the main looper, so the clock shows 00:00:01 almost
        // immediately and then advances once per second.
        timerHandler.post(timerCommand);

        textChatView = findViewById(R.id.text_chat);
        textChatView.setVisibility(View.GONE);
        textChatTitleView = (TextView) findViewById(R.id.text_chat_title);
        contentListView = (ListView) findViewById(R.id.content);
        adapter = new TextMessageAdapter(this, mList);
        contentListView.setAdapter(adapter);
        inputTextView = (EditText) findViewById(R.id.input_text);

        btnTextChat = findViewById(R.id.txt);
        btnTextChat.setOnClickListener(this);
        btnExit = findViewById(R.id.exit);
        btnExit.setOnClickListener(this);
        btnSwitchCamera = findViewById(R.id.switch_camera);
        btnSwitchCamera.setOnClickListener(this);

        // getCameraInfo lists at most one camera per facing, so a single entry means there is
        // nothing to switch to.
        if (cameras.size() == 1) {
            btnSwitchCamera.setVisibility(View.GONE);
        }

        btnSpeak = (TextView) findViewById(R.id.speak);
        btnSpeak.setOnClickListener(this);
        btnVoice = (TextView) findViewById(R.id.voice);
        btnVoice.setOnClickListener(this);
        //-------声音管理器-------
        soundManager = new SoundManager();
        //-------客户端管理器------
        clientManager = ClientManager.getInstance();
        // Set before connecting so connection and room events for this screen reach this
        // activity's callback.
        clientManager.setCallBack(callBack);
        //连接服务器
        if (!clientManager.isConnected()) {
            // If the connection is not yet up after this call, room entry is left to OnRecvOnLine,
            // which retries once the user is reported online.
            clientManager.connectServer();
        }
        //检测成功连接并且未进入房间
        if (clientManager.isConnected() && !isInRoom) {
            //进入房间
            clientManager.EntryMeeting(roomId, roomPass == null ? "" : roomPass, userName == null ? "" : userName, false, true);
        }
        initReceiver();
        bindMessageService();
        // Outgoing camera frames and incoming remote frames each get their own looper thread so
        // encoding and drawing stay off the UI thread; both are quit in onDestroy.
        sendHandlerThread = new HandlerThread("romate_video_chat_send_thread");
        sendHandlerThread.start();
        sendHandler = new Handler(sendHandlerThread.getLooper());
        receiveHandlerThread = new HandlerThread("romate_video_chat_receive_thread");
        receiveHandlerThread.start();
        receiveHandler = new Handler(receiveHandlerThread.getLooper());
    }

    /**
     * Ticks once a second on timerHandler, which was created on the main thread; it reschedules
     * itself until onDestroy removes it.
     */
    private class TimerCommand implements Runnable {
        @Override
        public void run() {
            connectTime++;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The signal icon changes every second tick, the clock every tick.
                    if (connectTime % 2 == 0) {
                        refreshSignalView();
                    }
                    refreshConnectTimeView();
                }
            });
            timerHandler.postDelayed(TimerCommand.this, 1000);
        }
    }

    /**
     * Listens for message_arrived broadcasts, which carry the peer's close and connected notices
     * handled in openBroadcastReceiver.
     */
    private void initReceiver() {
        openReceiver = new openBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("message_arrived");
        registerReceiver(openReceiver, filter);
    }

    private void bindMessageService() {
        Intent intent = new Intent(this, VideoMessageService.class);
        bindService(intent, connection, Context.BIND_AUTO_CREATE);//绑定服务
    }

    private VideoMessageService.MessageBinder binder;
    //接收到消息广播
    private RomateVedioChatActivity.openBroadcastReceiver openReceiver;
    /**
     * binder stays null until the service connects; the exit button uses it to notify the peer.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            binder = (VideoMessageService.MessageBinder) iBinder;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // Marks the call screen as visible in shared preferences; onStop writes false.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("active", true);
        editor.apply();
    }

    private void refreshSignalView() {
        // Math.random() is in [0, 1), so the product with 4 truncates to 0 to 3 and the index is 1
        // to 4.
        int i = 1 + (int) (Math.random() * (signalSrcs.length - 1));
        signalView.setImageResource(signalSrcs[i]);
    }

    private void refreshConnectTimeView() {
        // Example: 3725 seconds gives hour 1, min 2, sec 5 and shows 01:02:05; each part is
        // zero-padded to two digits.
        int hour = connectTime / 3600;
        int min = (connectTime % 3600) / 60;
        int sec = connectTime % 60;

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append((hour < 10) ? "0" : "");
        stringBuilder.append(hour);
        stringBuilder.append(":");
        stringBuilder.append((min < 10) ? "0" : "");
        stringBuilder.append(min);
        stringBuilder.append(":");
        stringBuilder.append((sec < 10) ? "0" : "");
        stringBuilder.append(sec);
        connectTimeView.setText(stringBuilder.toString());
    }

    /**
     * Keeps only the first front and first back camera found, so the list never has more than two
     * entries whatever the device reports.
     */
    private List<Camera.CameraInfo> getCameraInfo() {
        int count = Camera.getNumberOfCameras();
        List<Camera.CameraInfo> cameras = new ArrayList<>();
        boolean front = false, back = false;
        for (int i = 0; i < count; i++) {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT && !front) {
                cameras.add(cameraInfo);
                front = true;
            }
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK && !back) {
                cameras.add(cameraInfo);
                back = true;
            }
        }
        return cameras;
    }

    private ClientCallBack callBack = new ClientCallBack() {
        // Timing state for OnRemotePaint; count is also shared with OnRemotePlay, so its 20-entry
        // logging limit is used up by video and audio callbacks together.
        long timeStramp = System.nanoTime();
        long total = 0;
        int count = 0;

        @Override
        public void OnRecvMessage(byte[] message, byte[] mphone, int msgtype) {

        }

        @Override
        public void OnRecvOnLine(int userId, char[] userName, boolean userOnline, byte[] clientIP, short port) {
            Log.e("OnRecvOnLine", "OnRecvOnLine");
            // Retries room entry when the server reports the user online and the room has not been
            // entered yet.
            if (userOnline && !isInRoom) {
                clientManager.EntryMeeting(roomId, roomPass == null ? "" : roomPass,
                        RomateVedioChatActivity.this.userName == null ? "" : RomateVedioChatActivity.this.userName, false, true);
            }
        }

        @Override
        public void OnMemberEntryRoom(int roomId, int userId, boolean entry, int camera, int mic) {
            super.OnMemberEntryRoom(roomId, userId, entry, camera, mic);
            // Only this activity's room and an entry event start recording; each recorded chunk is
            // sent only while speaking is on, the client is connected and the room is entered.
            if (roomId == RomateVedioChatActivity.this.roomId && entry) {
                isInRoom = true;
                soundManager.record(new SoundManager.SoundCallBack() {
                    @Override
                    public void onSoundRecord(byte[] bytes, int size) {
                        if (isSpeak && clientManager.isConnected() && isInRoom) {
                            try {
                                clientManager.SendAudio(bytes, size);
                            } catch (Exception e) {
                                Log.e("onSoundRecord", "onSoundRecord SendAudio error");
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
            // Playback starts on every member event, whatever the room or entry flag.
            soundManager.startPlay();
        }

        @Override
        public void OnDisconnect() {
            // Callbacks may arrive off the UI thread, so the toast and finish are posted to it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(RomateVedioChatActivity.this, "已断开连接！", Toast.LENGTH_LONG).show();
                    finish();
                }
            });
        }

        @Override
        public void OnConnectFail() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(RomateVedioChatActivity.this, "连接失败！", Toast.LENGTH_LONG).show();
                    finish();
                }
            });
        }

        @Override
        public void OnRemotePaint(int roomId, int userId, boolean keyFrame, final byte[] FrameData, int datalen, boolean iInsertKey) {
            // Accumulates the nanoseconds between successive remote frames in total and counts
            // them.
            long t = System.nanoTime();
            total += t - timeStramp;
            count++;
            timeStramp = t;
            final int len = (FrameData == null) ? 0 : FrameData.length;
            // Only 320x240 RGB frames (320 * 240 * 3 = 230400 bytes) are drawn; frames arriving
            // while one is still being handed to the renderer are dropped rather than queued.
            if (otherSurface != null && FrameData != null && mImageByteLength == len && !isShowing && isOnLive) {
                receiveHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        isShowing = true;
                        paintRemote(FrameData);
                        isShowing = false;
                    }
                });
            }
        }

        @Override
        public void OnRemotePlay(int roomId, int memberId, boolean keyFrame, final byte[] bytes, int size, short smaple, int datalen) {
            // Remote audio is played only while the voice toggle is on; otherwise it is discarded.
            if (isVoice) {
                if (count < 20) {
                    Log.e("OnRemotePlay", "AudioData length:" + bytes.length);
                    StringBuilder sb = new StringBuilder();
                    for (byte b : bytes) {
                        sb.append(b).append(" ");
                    }
                    Log.e("OnRemotePlay", "AudioData data:" + sb);
                    count++;
                }
                soundManager.play(bytes, size);
            }
        }
    };
    private boolean isShowing = false;

    /**
     * Hands the RGB bytes to the remote renderer; it is run on the receive thread.
     */
    public void paintRemote(byte[] FrameData) {
        otherRenderer.setPixelByteBuffer(FrameData);
    }

    /**
     * Returns the letterboxed area of an image fitted into a container, or null for any
     * non-positive size. Example: image 320x240 in 1080x1920 gives scale min(3.375, 8) = 3.375, aw
     * 0, ah 1920 - 810 = 1110, top 555, so RectF(0, 555, 1080, 1365).
     */
    public RectF getImageRectF(float imageWidth, float imageHeight, float containerWidth, float containerHeight) {
        if (imageWidth <= 0 || imageHeight <= 0 || containerWidth <= 0 || containerHeight <= 0) {
            return null;
        }
        float scale = Math.min(containerWidth / imageWidth, containerHeight / imageHeight);
        float aw = containerWidth - imageWidth * scale;
        float ah = containerHeight - imageHeight * scale;
        float left = 0;
        float top = 0;
        if (aw > 0) {
            left = aw / 2;
            containerWidth -= left;
        }
        if (ah > 0) {
            top = ah / 2;
            containerHeight -= top;
        }
        return new RectF(left, top, containerWidth, containerHeight);
    }

    @Override
    protected void onPause() {
        // GL surfaces pause their render threads with the activity and resume them in onResume.
        mineSurface.onPause();
        otherSurface.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mineSurface.onResume();
        otherSurface.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("active", false);
        editor.apply();
    }

    @Override
    protected void onDestroy() {
        // Set before teardown so pending camera and remote callbacks stop posting work to the
        // threads being quit.
        isOnLive = false;
        // 无摄像头时onCreate提前结束，接收器和服务均未注册
        if (openReceiver != null) {
            unregisterReceiver(openReceiver);
            unbindService(connection);
        }
        super.onDestroy();
        if (clientManager != null) {
            // Leaves the meeting and server session held by the shared client.
            clientManager.exit();
        }
        if (soundManager != null) {
            soundManager.release();
        }
        if (timerCommand != null) {
            timerHandler.removeCallbacks(timerCommand);
        }
        if (sendHandlerThread != null) {
            sendHandlerThread.quitSafely();
        }
        if (receiveHandlerThread != null) {
            receiveHandlerThread.quitSafely();
        }
    }

    @Override
    public void openCamera() {
        initCamera();
    }

    @Override
    public void closeCamera() {
        // The preview callback is cleared before stopping so no frame is delivered to a released
        // camera.
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * The requested size is ignored; initCamera always reopens at the fixed 480x320.
     */
    @Override
    public void setCameraPreviewSize(int width, int height) {
        initCamera();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mine_surface_layout:
                // Tapping the small window swaps it with the large one; a tap on the large window
                // does nothing. The flag is flipped before setFontSurface and
                // switchSurfaceViewPosition because both read it.
                if (isMineSamll) {
                    isMineSamll = !isMineSamll;
                    setFontSurface();
                    switchSurfaceViewPosition();
                }
                break;
            case R.id.other_surface_layout:
                if (!isMineSamll) {
                    isMineSamll = !isMineSamll;
                    setFontSurface();
                    switchSurfaceViewPosition();
                }
                break;
            // Flips the facing and reopens the camera; the button is hidden when only one camera
            // exists.
            case R.id.switch_camera:
                isFrontCamera = !isFrontCamera;
                initCamera();
                break;
            case R.id.exit:
                // Message 400 with type 1 is the same close notice that openBroadcastReceiver
                // reacts to, telling the peer the call ended.
                binder.sendMessage("400", 1);
                finish();
                break;
            case R.id.txt:
                // While text chat is open, both video windows are hidden; closing it also
                // dismisses the soft keyboard.
                if (textChatView.getVisibility() == View.GONE) {
                    textChatView.setVisibility(View.VISIBLE);
                    mineSurfaceLayout.setVisibility(View.GONE);
                    otherSurfaceLayout.setVisibility(View.GONE);
                    inputTextView.requestFocus();
                } else {
                    inputTextView.clearFocus();
                    imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                    textChatView.setVisibility(View.GONE);
                    mineSurfaceLayout.setVisibility(View.VISIBLE);
                    otherSurfaceLayout.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.speak:
                isSpeak = !isSpeak;
                showSpeakButton();
                break;
            case R.id.voice:
                isVoice=!isVoice;
                showVoiceButton();
                break;
        }
    }

    private void showSpeakButton() {
        if (isSpeak) {
            setTextViewDrawableTop(btnSpeak, R.drawable.btn_speak_white);
        } else {
            setTextViewDrawableTop(btnSpeak, R.drawable.btn_speak_blue);
        }
    }

    private void showVoiceButton() {
        if (isVoice) {
            setTextViewDrawableTop(btnVoice, R.drawable.btn_voice_white);
        } else {
            setTextViewDrawableTop(btnVoice, R.drawable.btn_voice_blue);
        }
    }

    /**
     * Replaces only the top compound drawable, keeping the other three; bounds are set first
     * because setCompoundDrawables draws with the drawable's own bounds.
     */
    private void setTextViewDrawableTop(TextView textView, int drawable) {
        //设置上方图标的大小
        Drawable topDrawable = getResources().getDrawable(drawable);
        topDrawable.setBounds(0, 0, topDrawable.getMinimumWidth(), topDrawable.getMinimumHeight());
        Drawable[] drawables = textView.getCompoundDrawables();
        //画到控件的上面
        textView.setCompoundDrawables(drawables[0], topDrawable, drawables[2], drawables[3]);
    }

    private void setFontSurface() {
        // In a FrameLayout the child added last is drawn on top, and setZOrderMediaOverlay lifts
        // that surface above the other one, so the small window must be both added last and marked
        // as overlay.
        if (isMineSamll) {
            otherSurface.setZOrderMediaOverlay(false);
            mineSurface.setZOrderMediaOverlay(true);
            surfaceLayout.removeAllViews();
            surfaceLayout.addView(otherSurfaceLayout);
            surfaceLayout.addView(mineSurfaceLayout);
        } else {
            mineSurface.setZOrderMediaOverlay(false);
            otherSurface.setZOrderMediaOverlay(true);
            surfaceLayout.removeAllViews();
            surfaceLayout.addView(mineSurfaceLayout);
            surfaceLayout.addView(otherSurfaceLayout);
        }
    }

    /**
     * Called after isMineSamll has been flipped; the window that becomes small takes the padding
     * of the one that was small, and the two layouts swap layout params so each takes the other's
     * size and position.
     */
    private void switchSurfaceViewPosition() {
        ViewGroup.MarginLayoutParams mineLp = (ViewGroup.MarginLayoutParams) mineSurfaceLayout.getLayoutParams();
        ViewGroup.MarginLayoutParams otherLp = (ViewGroup.MarginLayoutParams) otherSurfaceLayout.getLayoutParams();
        if (isMineSamll) {
            // 小窗口画面内边距
            int mWidth = otherSurfaceLayout.getPaddingLeft();
            mineSurfaceLayout.setPadding(mWidth, mWidth, mWidth, mWidth);
            otherSurfaceLayout.setPadding(0, 0, 0, 0);
        } else {
            // 小窗口画面内边距
            int mWidth = mineSurfaceLayout.getPaddingLeft();
            mineSurfaceLayout.setPadding(0, 0, 0, 0);
            otherSurfaceLayout.setPadding(mWidth, mWidth, mWidth, mWidth);
        }
        mineSurfaceLayout.setLayoutParams(otherLp);
        otherSurfaceLayout.setLayoutParams(mineLp);
    }

    /**
     * Opens the first camera whose facing matches; if none matches, mCamera stays null and the
     * next call in initCamera throws, which its catch handles.
     */
    private void openCamera(boolean isFrontCamera) {
        int count = Camera.getNumberOfCameras();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            boolean r = cameraInfo.facing == (isFrontCamera ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK);
            if (r) {
                mCamera = Camera.open(i);
                break;
            }
        }
    }

    private void initCamera() {
        // A device camera can be held by only one client, so any previous instance is released
        // before opening the new one.
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        try {
            openCamera(isFrontCamera);
            mCamera.setPreviewTexture(mineSurface.getSurfaceTexture());
            Camera.Parameters p = mCamera.getParameters();
            p.setPreviewFormat(ImageFormat.NV21);
            p.setPreviewSize(mCameraWidth, mCameraHeight);
            p.setPreviewFormat(ImageFormat.NV21);
            try {
                // A failure here is tolerated; the camera keeps its previous settings, and frames
                // of another size are later dropped by the length checks.
                mCamera.setParameters(p);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A single reusable buffer of exactly one NV21 frame; the camera delivers the next
            // frame only after onPreviewFrame returns it.
            mCamera.addCallbackBuffer(new byte[mCameraBufferSize]);
            mCamera.setPreviewCallbackWithBuffer(this);
            mCamera.startPreview();
            mCamera.autoFocus(null);
        } catch (Exception e) {
            if (mCamera != null) {
                mCamera.release();
                mCamera = null;
            }
            e.printStackTrace();
        }
    }

    //预览帧回调，在发送线程中发送NV21数据
    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        // Copies the frame because its buffer goes back to the camera at once and will be
        // overwritten; while a send is still in progress, new frames are skipped instead of
        // queued.
        if (!isSending && isOnLive && data != null && mCameraBufferSize == data.length) {
            isSending = true;
            final byte[] frame = data.clone();
            sendHandler.post(new Runnable() {
                @Override
                public void run() {
                    sendData(frame);
                    isSending = false;
                }
            });
        }
        mCamera.addCallbackBuffer(data);//将缓冲区归还给相机循环使用
    }

    private boolean isSending = false;

    private HandlerThread sendHandlerThread;
    private Handler sendHandler;
    private HandlerThread receiveHandlerThread;
    private Handler receiveHandler;

    /**
     * Frames are sent only while connected and in the room. With these constants the crop is 240
     * wide by 320 high, offset 120 pixels from the left and 0 from the top of the 480x320 preview;
     * a quarter turn of 240x320 gives 320x240, matching the send size.
     */
    private void sendData(byte[] data) {
        if (data != null) {
            if (data.length == mCameraBufferSize) {
                if (clientManager.isConnected() && isInRoom) {
                    byte[] sendData = data;
                    int w = mSendCameraHeight, h = mSendCameraWidth;
                    int sw = Math.min(mCameraWidth, w), sh = Math.min(mCameraHeight, h);
                    int dsw = (mCameraWidth - sw) / 2, dsh = (mCameraHeight - sh) / 2;
                    //裁剪
                    sendData = DoctorUtil.cropYUVData(sendData, mCameraWidth, mCameraHeight, sw, sh, dsw, dsh);
                    //旋转90或270度
                    sendData = DoctorUtil.rotationNV21Data(sendData, sw, sh, isFrontCamera ? ScreenRotationDegree.D_270 : ScreenRotationDegree.D_90);
                    clientManager.SendFrame(sendData, true);
                }
            }
        }
    }

    /**
     * Reads three bytes big-endian from index, which needs index + 2 to be inside the array.
     * Example: 0x01 0x02 0x03 gives 0x010203 = 66051; masking with 0xFF keeps negative bytes from
     * extending their sign.
     */
    public int byte3ToInt(byte[] b, int index) {
        int firstByte = 0;
        int secondByte = 0;
        int thirdByte = 0;
        firstByte = b[index] & 0xFF;
        secondByte = b[index + 1] & 0xFF;
        thirdByte = b[index + 2] & 0xFF;
        return (firstByte << 16) | (secondByte << 8) | thirdByte;
    }

    /**
     * Shows chat messages from mList; a null list is replaced by an empty one so getCount never
     * fails.
     */
    class TextMessageAdapter extends BaseAdapter {

        private List<Message> data;
        private Context context;
        private LayoutInflater inflater;

        public TextMessageAdapter(Context context, List<Message> data) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            setData(data);
        }

        public void setData(List<Message> data) {
            this.data = (data == null) ? new ArrayList<Message>() : data;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Message msg = data.get(position);
            // The left or right layout is chosen only when a row is inflated, by comparing the
            // author with the local userName; msg.userName must be non-null for equals.
            if (convertView == null) {
                Log.e("userName", msg.userName + "," + userName);
                if (msg.userName.equals(userName)) {
                    convertView = inflater.inflate(R.layout.activity_romate_chat_text_item_right, null);
                } else {
                    convertView = inflater.inflate(R.layout.activity_romate_chat_text_item_left, null);
                }
            }
            TextView nameView = ((TextView) convertView.findViewById(R.id.user_name));
            nameView.setText("" + msg.userName);
            TextView txtView = ((TextView) convertView.findViewById(R.id.msg_text));
            txtView.setText("" + msg.message);
            return convertView;
        }
    }

    public class Message {
        String userName;
        String message;
    }

    /**
     * Handles notices relayed by VideoMessageService: with message type 1, text 400 means the peer
     * closed the call and this screen finishes, while 200 only shows a connected toast.
     */
    public class openBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("message_arrived")) {
                int type = intent.getIntExtra("message_type", -1);
                if (type == 1) {
                    String text = intent.getStringExtra("message");
                    if ("400".equals(text)) {
                        Toast.makeText(RomateVedioChatActivity.this, "对方关闭了视频聊天", Toast.LENGTH_SHORT).show();
                        finish();
                    }else if("200".equals(text)){
                        Toast.makeText(RomateVedioChatActivity.this, "连接成功", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }
}
