/*
 * Runs a one-to-one text chat with a doctor over the shared ClientManager connection. onCreate
 * reads the doctor and the local user name from the launching intent and builds the list and send
 * button. It then registers callBack and enters meeting 100 if the link is already up. Incoming
 * messages arrive through callBack, are decoded as UTF-8 and appended to mList on the UI thread;
 * TextMessageAdapter reads the same list, so notifying it redraws the chat. A disconnect or failed
 * connect closes the screen, and onDestroy calls exit on the manager.
 */
package com.valdavel.doctorQH.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.av.ClientCallBack;
import com.av.Util;
import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;
import com.valdavel.doctorQH.manager.ClientManager;
import com.valdavel.doctorQH.model.RomateClinicDoctor;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.List;

public class RomateTextChatActivity extends BaseAppCompatActivity {

    /**
     * Set near the end of onCreate; it stays null when onCreate returns early, which is why
     * onDestroy checks it before calling exit.
     */
    private ClientManager clientManager;
    private RomateClinicDoctor doctor;
    private String userName;
    private EditText inputTextView;
    private Button butSend;
    private ListView contentListView;
    private TextMessageAdapter adapter;
    /**
     * The single message store, shared by reference with the adapter; only OnRecvMessage adds to
     * it, and always from inside runOnUiThread.
     */
    private List<Message> mList;

    public RomateTextChatActivity() {
        mList = new ArrayList<Message>();
    }

    /**
     * Handler for manager events; every branch hops to the UI thread with runOnUiThread before
     * touching views or mList, since adapter data must change on the main thread.
     */
    private ClientCallBack callBack = new ClientCallBack() {

        @Override
        public void OnRecvMessage(byte[] userName, byte[] msg, int msgSn) {
            try {
                // trim removes leading and trailing characters up to U+0020, NUL included, so the
                // sender name can be matched against userName and doctor.name in getView; the
                // message body is left untrimmed.
                String _userName = new String(userName, "UTF-8");
                final Message message = new Message();
                message.userName = _userName.trim();
                message.message = new String(msg, "UTF-8");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mList.add(message);
                        adapter.notifyDataSetChanged();
                        // After the add the list has at least one item, so the target index is
                        // never negative; with three messages it scrolls to position 2.
                        contentListView.smoothScrollToPosition(mList.size() - 1);
                    }
                });
            } catch (Exception e) {
                // A decoding or posting failure is only logged; that message is dropped and the
                // chat goes on.
                e.printStackTrace();
            }
        }

        @Override
        public void OnDisconnect() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(RomateTextChatActivity.this, "已断开连接！", Toast.LENGTH_LONG).show();
                    // Closing the screen runs onDestroy, which calls exit on the manager.
                    finish();
                }
            });
        }

        @Override
        public void OnConnectFail() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(RomateTextChatActivity.this, "连接失败！", Toast.LENGTH_LONG).show();
                    finish();
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        doctor = intent.getParcelableExtra("doctor");
        userName = intent.getStringExtra("user_name");
        // finish() does not return, so return right after it to skip the setup below.
        // initActionBar still guards doctor for null.
        if (doctor == null || doctor.name == null || userName == null) {
            Toast.makeText(this, "医生信息错误！", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        initActionBar();
        setContentView(R.layout.activity_romate_chat_text);

        contentListView = (ListView) findViewById(R.id.content);
        adapter = new TextMessageAdapter(this, mList);
        contentListView.setAdapter(adapter);

        inputTextView = (EditText) findViewById(R.id.input_text);
        butSend = (Button) findViewById(R.id.send_msg);
        butSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The typed text is sent as is and is not put into mList here, so it appears in
                // the list only if it comes back through OnRecvMessage.
                String msg = inputTextView.getText().toString();
                if (clientManager == null || TextUtils.isEmpty(msg)) {
                    Toast.makeText(RomateTextChatActivity.this, "不能发送空消息！", Toast.LENGTH_LONG).show();
                    return;
                }
                Util.getSendMessageBytes(msg, mList.size());
                clientManager.SendMessage(msg);
                // Clearing happens after SendMessage returns, so a send that throws leaves the
                // text in the box.
                inputTextView.setText("");
            }
        });

        // The callback is set before EntryMeeting, so events raised while entering are routed to
        // this screen.
        clientManager = ClientManager.getInstance();
        clientManager.setCallBack(callBack);
        if (clientManager.isConnected()) {
            // Meeting entry is attempted only when the manager reports a live connection;
            // otherwise nothing is entered here and the screen just waits for callbacks.
            clientManager.EntryMeeting(100, "", userName, false, true);
        }
    }

    private void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        LayoutInflater mInflater = LayoutInflater.from(this);
        View mCustomView = mInflater.inflate(R.layout.layout_title_back_bar, null);
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        actionBar.setCustomView(mCustomView, lp);
        Toolbar parent = (Toolbar) mCustomView.getParent();
        // Removing the Toolbar's default start and end insets lets the custom bar span the full
        // width.
        parent.setContentInsetsAbsolute(0, 0);
        TextView title_bar = (TextView) mCustomView.findViewById(R.id.title_text);
        title_bar.setText("与  " + (doctor == null ? "" : doctor.name) + " 聊天");
    }

    /**
     * Public with a single View argument, the signature an XML onClick attribute needs; passing 0,
     * 0 to overridePendingTransition turns off the close animation.
     */
    public void onCancelEvent(View view) {
        this.finish();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (clientManager != null) {
            clientManager.exit();
        }
    }

    /**
     * Adapter over the activity's message list; it picks a left or right bubble layout per row and
     * loads the doctor's avatar into rows sent by the doctor.
     */
    class TextMessageAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater inflater;
        private List<Message> data;

        public TextMessageAdapter(Context context, List<Message> data) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.setData(data);
        }

        public void setData(List<Message> data) {
            // A null list is replaced by an empty one so getCount never dereferences null; a
            // non-null list is kept by reference, so rows added to mList show up after
            // notifyDataSetChanged.
            this.data = (data == null ? new ArrayList<Message>() : data);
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
            View view;
            if (msg.userName != null) {
                // Both names are trimmed before comparing, so a row whose sender equals the local
                // userName uses the right-hand layout and any other sender the left; a fresh view
                // is inflated for every row and convertView is not reused.
                view = msg.userName.trim().equals(userName.trim()) ? inflater.inflate(R.layout.activity_romate_chat_text_item_right, null) : inflater.inflate(R.layout.activity_romate_chat_text_item_left, null);
            } else {
                view = inflater.inflate(R.layout.activity_romate_chat_text_item_left, null);
            }

            // An exact, untrimmed match against doctor.name decides whether the avatar is fetched;
            // other rows keep the layout's own header image.
            if (msg.userName.equals(doctor.name)) {
                ImageView header = (ImageView) view.findViewById(R.id.roleHeaderImg);
                // Ion loads doctor.avatar with a 12000 ms timeout, showing doctor_photo while
                // loading and again if the load fails.
                Ion.with(context).load(doctor.avatar)
                        .setHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8")
                        .setTimeout(12000).withBitmap()
                        .placeholder(R.drawable.doctor_photo)
                        .error(R.drawable.doctor_photo)
                        .intoImageView(header);
            }

            TextView userNameTx = (TextView) view.findViewById(R.id.user_name);
            // Concatenating with an empty string turns a null name or message into the text "null"
            // instead of throwing.
            userNameTx.setText("" + msg.userName);
            TextView msgTx = (TextView) view.findViewById(R.id.msg_text);
            msgTx.setText("" + msg.message);
            return view;
        }

    }

    /**
     * Plain holder for one received line, its sender name and text, read directly by the adapter.
     */
    public class Message {
        String message;
        String userName;
    }

}
