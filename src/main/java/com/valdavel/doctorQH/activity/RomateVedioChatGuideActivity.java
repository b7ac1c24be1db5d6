/*
 * Shows an incoming video call invitation and lets the user accept or decline it. onCreate wakes
 * and unlocks the screen, starts a looping alarm ring and vibration, and shows who is calling. It
 * then registers a receiver for "message_arrived" broadcasts and binds VideoMessageService. Button
 * taps answer through the service binder with message type 1, "200" to accept and "400" to
 * decline, and the receiver closes the screen when the other side sends "400" or "501". onDestroy
 * releases the receiver, the binding, the vibration and the player.
 */
package com.valdavel.doctorQH.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseActivity;
import com.valdavel.doctorQH.service.VideoMessageService;

public class RomateVedioChatGuideActivity extends BaseActivity implements
        View.OnClickListener {

    private TextView descriptionView;
    private Button btnCancle, btnAccept;
    private String userName, department, hospital;
    /**
     * Read from the launch extras; false selects fullscreen and the _02 layout, true the _01
     * layout.
     */
    private boolean isRunningForeground;
    /**
     * Kept whole so that accepting can forward every launch extra to the call screen.
     */
    private Bundle extras;
    private openBroadcastReceiver openReceiver;
    private MediaPlayer mp;
    private Vibrator vibrator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate needs a launching intent that carries extras, since getExtras returns null
        // without any; the flag defaults to false when absent.
        extras = getIntent().getExtras();
        isRunningForeground = extras.getBoolean("isRunningForeground", false);

        Intent intent = getIntent();
        userName = intent.getStringExtra("userName");
        department = intent.getStringExtra("department");
        hospital = intent.getStringExtra("hospital");
        if (!isRunningForeground) {
            getWindow()
                    .setFlags(
                            WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // These flags let the invitation light the screen and appear over the lock screen while
        // the device is locked, and keep the screen on while it shows.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON // 点亮屏幕
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED // 在锁屏界面显示
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD // 解锁
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // 屏幕长亮

        if (isRunningForeground) {
            setContentView(R.layout.activity_romate_vedio_chat_guide_01);
        } else {
            setContentView(R.layout.activity_romate_vedio_chat_guide_02);
        }

        startMedia();

        startVibrator();

        descriptionView = (TextView) findViewById(R.id.description);
        // The three values are joined with newlines; a missing extra shows as the text "null".
        String des = hospital + "\n" + department + "\n" + userName + "  邀请你视频聊天";
        descriptionView.setText(des);

        btnCancle = (Button) findViewById(R.id.cancle);
        btnCancle.setOnClickListener(this);
        btnAccept = (Button) findViewById(R.id.accept);
        btnAccept.setOnClickListener(this);

        // Both registrations are undone in onDestroy; binding is asynchronous, so binder stays
        // null until onServiceConnected runs.
        initReceiver();
        bindMessageService();

    }

    private void initReceiver() {
        openReceiver = new openBroadcastReceiver();
        IntentFilter AnsIntent = new IntentFilter();
        AnsIntent.addAction("message_arrived");
        registerReceiver(openReceiver, AnsIntent);
    }

    private void bindMessageService() {
        Intent intent = new Intent(this, VideoMessageService.class);
        bindService(intent, connection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        // When a new intent arrives with the screen off, a bright wake lock with
        // ACQUIRE_CAUSES_WAKEUP is taken and released at once; taking it turns the screen on, and
        // after the release FLAG_KEEP_SCREEN_ON keeps it lit.
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn = pm.isScreenOn();
        if (!isScreenOn) {
            @SuppressWarnings("deprecation")
            PowerManager.WakeLock wl = pm
                    .newWakeLock(
                            PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                                    | PowerManager.ACQUIRE_CAUSES_WAKEUP, "bright");
            wl.acquire();
            wl.release();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private ServiceConnection connection = new ServiceConnection() {

        public void onServiceConnected(ComponentName name, IBinder service) {
            binder = (VideoMessageService.MessageBinder) service;

        }

        // Leaves binder unchanged, so the last connected binder stays in use.
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    private VideoMessageService.MessageBinder binder;

    @Override
    protected void onDestroy() {
        // The receiver and the binding are released before super.onDestroy, and the vibration and
        // ringtone are stopped after it.
        unregisterReceiver(openReceiver);
        unbindService(connection);
        super.onDestroy();
        vibrator.cancel();
        mp.stop();
        mp.release();
    }

    /**
     * Handles call signaling broadcasts; only message_type 1 is inspected, and of its texts "400"
     * and "501" close the screen while "200" only shows a toast. Other types and texts are
     * ignored.
     */
    public class openBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // The filter admits only "message_arrived", so action is non-null here and this check
            // repeats the filter.
            if (action.equals("message_arrived")) {
                int message_type = intent.getIntExtra("message_type", -1);
                if (message_type == 1) {
                    String message = intent.getStringExtra("message");
                    if ("400".equals(message)) {
                        Toast.makeText(RomateVedioChatGuideActivity.this,
                                "对方关闭了视频聊天", Toast.LENGTH_SHORT).show();
                        finish();
                    } else if ("200".equals(message)) {
                        Toast.makeText(RomateVedioChatGuideActivity.this,
                                "连接成功", Toast.LENGTH_SHORT).show();
                    } else if ("501".equals(message)) {
                        Toast.makeText(RomateVedioChatGuideActivity.this,
                                "对方网络原因，失去视频连接", Toast.LENGTH_LONG).show();
                        finish();
                    }

                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (binder == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.cancle:
                // binder is null until the service connects. A tap before that point is ignored.
                binder.sendMessage("400", 1);
                finish();
                break;

            case R.id.accept:
                // The reply goes out before the call screen opens; the new activity gets every
                // original extra plus userName, and NEW_TASK with EXCLUDE_FROM_RECENTS starts it
                // in a task left out of the recents list.
                binder.sendMessage("200", 1);
                Intent intent = new Intent(RomateVedioChatGuideActivity.this,RomateVedioChatActivity.class);
                intent.setPackage(getPackageName());
                intent.setFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                );
                intent.putExtras(extras);
                intent.putExtra("userName", userName);
                startActivity(intent);
                // Finishing runs onDestroy, which silences the ring and vibration before the call
                // screen takes over.
                finish();

                break;
        }
    }

    /**
     * 开启铃声
     */
    private void startMedia() {
        try {
            mp = new MediaPlayer();
            // The default alarm sound loops on the system stream until onDestroy stops it; if any
            // step throws, the error is only logged and the invitation stays silent.
            mp.setAudioStreamType(AudioManager.STREAM_SYSTEM);
            mp.setDataSource(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
            mp.setLooping(true);
            mp.prepare();
            mp.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 开启震动
     */
    private void startVibrator() {
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // Android reads the pattern as alternating off and on times: wait 500 ms, vibrate 1000 ms,
        // wait 500 ms, vibrate 1000 ms. Repeat index 0 restarts from the start, so it runs until
        // cancel in onDestroy.
        long[] pattern = {500, 1000, 500, 1000};
        vibrator.vibrate(pattern, 0);
    }
}
