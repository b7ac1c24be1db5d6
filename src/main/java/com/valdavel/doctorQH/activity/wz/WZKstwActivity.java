/*
 * Chat-style question detail screen that starts with five randomly generated sample messages and
 * appends whatever the user types, only in memory. The activity and the adapter share the same
 * mList object, so adding to it and calling notifyDataSetChanged is enough to show a new message.
 * Rows whose userName is "自己" use the right-hand chat layout and all others use the left one. The
 * title bar's extra "评价" text opens WZKstwPjActivity.
 */
package com.valdavel.doctorQH.activity.wz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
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

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.List;

public class WZKstwActivity extends BaseAppCompatActivity implements View.OnClickListener{
    /**
     * The same list object is passed to the adapter, whose setData keeps the reference, so appends
     * here show up in the list.
     */
    private List<Message> mList = new ArrayList<Message>();
    private EditText inputTextView;
    private ListView listView;
    private KstwMessageAdapter adapter;
    private Button butSend;

    /**
     * The first entry, "自己", is the name the adapter checks to choose the right-hand layout, so
     * generated messages may also appear as the user's own.
     */
    String[] userNames = new String[]{
            "自己",
            "黄医生",
            "张医生",
    };
    String[] msgs = new String[]{
            "你看吧，完全不可能",
            "其他的情况看不清楚",
            "可以处理",
            "早点来",
    };
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initActionBar();
        setContentView(R.layout.activity_wz_kstw_detail);
        listView = (ListView) findViewById(R.id.content);
        mList = initData();
        adapter = new KstwMessageAdapter(this, mList);
        listView.setAdapter(adapter);
        inputTextView = (EditText)findViewById(R.id.input_text);
        butSend = (Button) findViewById(R.id.send_msg);
        butSend.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The text is read and the input is cleared before the message is built; empty
                // input is still appended as a message.
                final String text = inputTextView.getText().toString();
                inputTextView.setText("");
                final Message msg = new Message();
                msg.message = text;
                msg.userName = "自己";
                // The click already runs on the UI thread, where runOnUiThread runs the block at
                // once.
                WZKstwActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mList.add(msg);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });
        listView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                                       int oldRight, int oldBottom) {
                // Scrolls to the newest message after every layout change. mList always holds at
                // least the five seed messages, so the index is never negative.
                listView.smoothScrollToPosition(mList.size()-1);
            }
        });
    }

    private List<Message> initData() {
        List<Message> msgList = new ArrayList<Message>();

        // Math.random() is in [0,1), so the truncated product is always a valid index. For
        // example, 0.7 × 3 = 2.1 gives 2, the last of the three names.
        for (int i = 0; i < 5; i++) {
            Message liaotian = new Message();
            liaotian.userName = userNames[(int) (Math.random() * userNames.length)];
            liaotian.message = msgs[(int) (Math.random() * msgs.length)];
            msgList.add(liaotian);

        }
        return msgList;
    }

    private void initActionBar(){
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        View customView = getLayoutInflater().inflate(R.layout.layout_title_back_text, null);
        actionBar.setCustomView(customView, new ActionBar.LayoutParams(-1,-1));
        Toolbar parent =(Toolbar)customView.getParent();
        parent.setContentInsetsAbsolute(0,0);
        TextView titleTextView = (TextView) customView.findViewById(R.id.title_text);
        titleTextView.setText("问题详情");
        // Its clicks go to onClick, which handles the extra_text id.
        TextView extraTextView = (TextView) customView.findViewById(R.id.extra_text);

        extraTextView.setText("评价");
        extraTextView.setOnClickListener(this);
    }

    public void onCancelEvent(View v){
        finish();
        overridePendingTransition(0,0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.extra_text:
                Toast.makeText(this, "评价", Toast.LENGTH_LONG).show();
                // Starts the rating screen without question or doctor extras, unlike the history
                // screen's pj.
                Intent intent = new Intent(this, WZKstwPjActivity.class);
                intent.setPackage(getPackageName());
                startActivity(intent);
                overridePendingTransition(0, 0);
                break;
        }
    }

    class KstwMessageAdapter extends BaseAdapter {
        private Context context;
        private List<Message> data;
        private LayoutInflater inflater;

        public KstwMessageAdapter(Context context, List<Message> data) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            setData(data);
        }

        public void setData(List<Message> data) {
            this.data = data == null ? new ArrayList<Message>() : data;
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
            // A fresh view is inflated on every call and convertView is never used, so a row built
            // with one side's layout is never reused for the other.
            final Message mTetail = data.get(position);
            View detail = null;
            if(mTetail.userName!= null && mTetail.userName.trim().equals("自己")){
                detail = inflater.inflate(R.layout.activity_romate_chat_text_item_right, null);
            }
            else {
                detail = inflater.inflate(R.layout.activity_romate_chat_text_item_left, null);
            }
            // Only other people's messages get an avatar, loaded through Ion with doctor_photo as
            // both the placeholder and the error image.
            if (mTetail.userName !=  null && !mTetail.userName.trim().equals("自己")){
                ImageView roleHeader = (ImageView) detail.findViewById(R.id.roleHeaderImg);
                Ion.with(context)
                        .load((String) null)
                        .setHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8")
                        .setTimeout(12000)
                        .withBitmap()
                        .placeholder(R.drawable.doctor_photo)
                        .error(R.drawable.doctor_photo)
                        .intoImageView(roleHeader);
            }
            TextView userName = (TextView) detail.findViewById(R.id.user_name);
            TextView message = (TextView) detail.findViewById(R.id.msg_text);
            // Concatenating with "" turns a null name or message into the text "null" instead of
            // throwing.
            userName.setText(""+mTetail.userName);
            message.setText(""+mTetail.message);
            return detail;
        }
    }
    /**
     * One chat entry. userName decides the layout side, and message is the text shown.
     */
    class Message{
        String userName;
        String message;
    }
}
