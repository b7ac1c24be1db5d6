/*
 * Loads the stored user's messages from a web service into a swipeable list, and lets the user
 * mark messages read, delete them one at a time by swiping or several at once, and answer a
 * pending request. onCreate sets up an empty view, a swipe adapter wrapped in a dismiss-animation
 * adapter, and the edit-mode controls, then calls getMessageData. Every server call posts a form
 * with a bs_code service field and a JSON reqData string. That JSON is built from DoctorUtil's
 * default parameters plus the stored token. Any failure text goes through errorHandler to an error
 * dialog. The activity and its inner adapter share one list and the adapter's position-keyed
 * selection, so any code that reloads or removes rows must also clear that selection.
 */
package com.valdavel.doctorQH.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;
import com.valdavel.doctorQH.util.CustomButtonListener;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.valdavel.doctorQH.util.LogUtil;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.haarman.listviewanimations.itemmanipulation.AnimateDismissAdapter;
import com.haarman.listviewanimations.itemmanipulation.OnDismissCallback;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the adapter's CustomButtonListener, which receives a row's confirmed swipe-delete, and
 * as the click listener for the select-all box and the two bulk buttons, which onClick tells apart
 * by view id.
 */
public class UserMessageActivity extends BaseAppCompatActivity implements CustomButtonListener<UserMessageActivity.UserMessage>, View.OnClickListener {

    private SharedPreferences prefs;
    /**
     * Read once in onCreate together with token; either one stays null when the key was never
     * stored, and it is put into requests as it is.
     */
    private String identyId;
    private String token;
    /**
     * The adapter holds this same list instance, so clearing it, filling it or removing from it
     * here changes what the adapter shows once the adapter is notified.
     */
    private ArrayList<UserMessage> data_list;
    private TextView empty_text;
    private ProgressBar empty_progress;
    private ListView listView;
    private View empty_view;
    private UserMessageAdapter mAdapter;
    /**
     * The ListView holds this wrapper rather than mAdapter, but every data and selection change in
     * this class goes to mAdapter directly.
     */
    private AnimateDismissAdapter<UserMessage> mAnimateDismissAdapter;
    /**
     * The bar holding the select-all box and the mark-read and delete buttons; it is visible only
     * while isInActionMode is true.
     */
    private View handlerLayout;
    private Button changerReadBtn,deleteBtn;
    /**
     * True while edit mode is on. fillValues reads it to show each row's check mark, and
     * onItemClick changes the selection only while it holds.
     */
    private boolean isInActionMode;
    private CheckBox selectAll;
    private TextView title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_message);
        initActionBar();
        prefs = getSharedPreferences("com.valdavel.doctorQH", MODE_PRIVATE);
        identyId = prefs.getString("identyId", null);
        token = prefs.getString("token", null);
        // Inflated without a parent and then added to the ListView's parent on the next line, so
        // the view is in the hierarchy; setEmptyView only switches the visibility of a view that
        // is already attached.
        empty_view = LayoutInflater.from(this).inflate(R.layout.list_empty_view,null);
        empty_text = (TextView)empty_view.findViewById(R.id.empty_text);
        empty_progress = (ProgressBar)empty_view.findViewById(R.id.empty_progress);
        listView = (ListView) findViewById(R.id.choose_list_left);
        ((ViewGroup)listView.getParent()).addView(empty_view);
        listView.setEmptyView(empty_view);
        // The list starts out empty until getMessageData's reply arrives, so the empty view first
        // shows the spinner rather than the no-data text.
        empty_text.setVisibility(View.GONE);
        empty_progress.setVisibility(View.VISIBLE);
        data_list = new ArrayList<>();
        // The adapter receives data_list by reference, which is why getMessageData can refill the
        // list and simply notify the adapter.
        mAdapter = new UserMessageAdapter(this,data_list);
        mAdapter.setCustomButtonListener(this);
        mAnimateDismissAdapter = new AnimateDismissAdapter<>(mAdapter, new OnDismissCallback() {
            @Override
            public void onDismiss(AbsListView absListView, int[] ints) {

            }
        });
        listView.setAdapter(mAnimateDismissAdapter);
        // The dismiss adapter needs the list it animates on before it can animate any removal.
        mAnimateDismissAdapter.setAbsListView(listView);
        // CHOICE_MODE_MULTIPLE_MODAL exists only from API 11. The selection this screen acts on
        // lives in the adapter's SparseBooleanArray, not in the ListView's checked state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                if (isInActionMode){
                    mAdapter.toggleSelection(i);
                }
                // The counts are compared on every click, so the select-all box follows manual
                // picks: with 4 rows and all 4 selected it becomes checked, and deselecting one of
                // them unchecks it again.
                selectAll.setChecked(mAdapter.getCount() == mAdapter.getSelectedCount());
            }
        });

        handlerLayout = findViewById(R.id.handler_layout);
        handlerLayout.setVisibility(View.GONE);
        selectAll = (CheckBox) findViewById(R.id.select_all);
        selectAll.setOnClickListener(this);
        changerReadBtn = (Button) findViewById(R.id.change_read);
        changerReadBtn.setOnClickListener(this);
        deleteBtn = (Button) findViewById(R.id.delete);
        deleteBtn.setOnClickListener(this);

        // The load runs after every view it touches has been found above.
        getMessageData();
    }

    /**
     * Answers a request with deal_type 1, sending the sender id as user_id and the receiver id as
     * member_id. On a result of 1 it shows the server's message in a success dialog, and
     * confirming that dialog reloads the whole list. Its timeout is 12 seconds, against 20 in the
     * other calls.
     */
    private void confirmRequest(String sender_user_identyId,String receiver_user_identyId){
        JsonObject json = DoctorUtil.getHttpDefaultJsonParam(this);
        json.addProperty("user_id", sender_user_identyId);
        json.addProperty("member_id", receiver_user_identyId);
        json.addProperty("deal_type", "1");
        json.addProperty("token", token);
        // A form-encoded POST: bs_code picks the service and reqData carries the JSON as a string.
        // The other three requests in this class use the same shape.
        Ion.with(this)
                .load("http://api.clinic-portal.example:8088/rmc/mobile/web")
                .setHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8")
                .setHeader("Accept", "application/json")
                .setTimeout(12 * 1000)
                .setBodyParameter("bs_code", "S_03020")
                .setBodyParameter("reqData", json.toString())
                .asInputStream()
                .setCallback(new FutureCallback<InputStream>() {
                    @Override
                    public void onCompleted(Exception e, InputStream result) {
                        // Neither branch returns, so after an error post the stream is still
                        // parsed whenever result is non-null.
                        if (e != null) {
                            Message m = new Message();
                            m.what = 1;
                            m.obj = "网络异常,请检查网络设置!";
                            errorHandler.sendMessage(m);
                        }
                        if (result != null) {
                            Gson gson = new Gson();
                            Result ret;
                            try {
                                ret = gson.fromJson(DoctorUtil.streamToString(result), Result.class);
                                // Any result other than 1 is treated as failure. errorHandler
                                // shows only obj, here the server's message, and never reads what.
                                if (ret.result != 1) {
                                    Message m = new Message();
                                    m.what = ret.result;
                                    m.obj = ret.message;
                                    errorHandler.sendMessage(m);
                                } else {
                                    // The dialog is built inside the callback and needs the
                                    // activity as its context, hence UserMessageActivity.this.
                                    new SweetAlertDialog(UserMessageActivity.this, SweetAlertDialog.SUCCESS_TYPE)
                                            .setTitleText(ret.message)
                                            .setConfirmText("确认")
                                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                @Override
                                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                    sweetAlertDialog.dismiss();
                                                    getMessageData();
                                                }
                                            })
                                            .show();
                                }
                            } catch (JsonSyntaxException e1) {
                                // Malformed JSON and a failed stream read each post their own
                                // fixed text to the same error dialog.
                                Message m = new Message();
                                m.what = 1;
                                m.obj = "后台数据解析异常";
                                errorHandler.sendMessage(m);
                            } catch (IOException e2) {
                                Message m = new Message();
                                m.what = 1;
                                m.obj = "后台数据IO异常";
                                errorHandler.sendMessage(m);
                            }
                        }
                    }
                });
    }

    /**
     * Sends one update request per message without waiting for the replies, and sets each
     * message's readStatus to 1 locally at once, so the unread icon and the accept row disappear
     * on refresh. If a request fails, an error is shown but the local flag stays at 1.
     */
    private void doReadMessages(List<UserMessage> messages) {
        for (UserMessage msg : messages) {
            updateMessage(msg.messageId);
            msg.readStatus=1;
            mAdapter.notifyDatasetChanged();
        }
    }



    /**
     * Reports a single message as read. A success gives no feedback; only a failure or a parse
     * problem reaches errorHandler.
     */
    private void updateMessage(String messageId) {
        JsonObject json = DoctorUtil.getHttpDefaultJsonParam(this);
        json.addProperty("messageId", messageId);
        json.addProperty("token", token);
        Ion.with(this)
                .load("http://api.clinic-portal.example:8088/rmc/mobile/web")
                .setHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8")
                .setHeader("Accept", "application/json")
                .setTimeout(20 * 1000)
                .setBodyParameter("bs_code", "T_04011")
                .setBodyParameter("reqData", json.toString())
                .asInputStream()
                .setCallback(new FutureCallback<InputStream>() {
                    @Override
                    public void onCompleted(Exception e, InputStream result) {
                        if (e != null) {
                            Message m = new Message();
                            m.what = 1;
                            m.obj = "网络异常,请检查网络设置!";
                            errorHandler.sendMessage(m);
                        }
                        if (result != null) {
                            Gson gson = new Gson();
                            Result ret = null;
                            try {
                                ret = gson.fromJson(DoctorUtil.streamToString(result), Result.class);
                                if (ret.result != 1) {
                                    Message m = new Message();
                                    m.what = ret.result;
                                    m.obj = ret.message;
                                    errorHandler.sendMessage(m);
                                }
                            } catch (JsonSyntaxException e1) {
                                Message m = new Message();
                                m.what = 1;
                                m.obj = "后台数据解析异常";
                                errorHandler.sendMessage(m);
                            } catch (IOException e2) {
                                Message m = new Message();
                                m.what = 1;
                                m.obj = "后台数据IO异常";
                                errorHandler.sendMessage(m);
                            }
                        }
                    }
                });
    }

    /**
     * Reloads from scratch. The list is emptied and the selection cleared first, because selection
     * keys are row positions and would point at the wrong messages once new data arrives.
     */
    private void getMessageData(){
        data_list.clear();
        mAdapter.removeSelection();
        mAdapter.notifyDatasetChanged();
        JsonObject json = DoctorUtil.getHttpDefaultJsonParam(this);
        json.addProperty("identyId", identyId);
        json.addProperty("token", token);
        Ion.with(this)
                .load("http://api.clinic-portal.example:8088/rmc/mobile/web")
                .setHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8")
                .setHeader("Accept", "application/json")
                .setTimeout(20 * 1000)
                .setBodyParameter("bs_code", "S_04010")
                .setBodyParameter("reqData", json.toString())
                .asInputStream()
                .setCallback(new FutureCallback<InputStream>() {
                    @Override
                    public void onCompleted(Exception e, InputStream result) {
                        if (e != null) {
                            Message m = new Message();
                            m.what = 1;
                            m.obj = "网络异常,请检查网络设置!";
                            errorHandler.sendMessage(m);
                        }
                        if (result != null) {
                            Gson gson = new Gson();
                            Result ret = null;
                            try {
                                String returnStringP = DoctorUtil.streamToString(result);
                                LogUtil.e("S_04010", "returnStringP:" + returnStringP);
                                // A TypeToken of the plain Result class yields the same type as
                                // Result.class.
                                Type type = new TypeToken<Result>(){}.getType();
                                ret = gson.fromJson(returnStringP,type);
                                if(ret.result == 1){
                                    // A success with at least one message fills the shared list
                                    // and refreshes it, and setEmptyView then hides the empty
                                    // view. A success with no messages swaps the spinner for the
                                    // no-data text.
                                    if(ret.data_list!=null && ret.data_list.size()>0){
                                        data_list.addAll(ret.data_list);
                                        mAdapter.notifyDatasetChanged();
                                    }else{
                                        empty_text.setVisibility(View.VISIBLE);
                                        empty_progress.setVisibility(View.GONE);
                                    }
                                }else{
                                    Message m = new Message();
                                    m.what = ret.result;
                                    // Falls back to a fixed text when the server sends an empty or
                                    // null message, whereas the other calls pass the message
                                    // through unchanged.
                                    m.obj = TextUtils.isEmpty(ret.message)?"失败":ret.message;
                                    errorHandler.sendMessage(m);
                                }
                            } catch (JsonSyntaxException e1) {
                                Message m = new Message();
                                m.what = 1;
                                m.obj = "后台数据解析异常";
                                errorHandler.sendMessage(m);
                            } catch (IOException e2) {
                                Message m = new Message();
                                m.what = 1;
                                m.obj = "后台数据IO异常";
                                errorHandler.sendMessage(m);
                            }
                        }
                    }
               });
    }

    /**
     * Replaces the action bar title with a custom view that holds a title and an edit toggle. The
     * toggle switches edit mode.
     */
    private void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        LayoutInflater inflator = getLayoutInflater();
        View v = inflator.inflate(R.layout.layout_title_back_text, null);
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT);
        actionBar.setCustomView(v, layoutParams);
        // The cast assumes the support action bar puts the custom view directly into a Toolbar.
        // Zeroing the Toolbar's insets lets the MATCH_PARENT view reach both edges.
        Toolbar parent = (Toolbar) v.getParent();
        parent.setContentInsetsAbsolute(0, 0);
        title = (TextView) v.findViewById(R.id.title_text);
        title.setText("消息中心");
        TextView extra = (TextView) v.findViewById(R.id.extra_text);
        extra.setText("编辑");
        extra.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving edit mode clears the selection so hidden picks do not carry over into
                // the next edit session. Entering edit mode starts from the set that is already
                // empty.
                if(isInActionMode){
                    mAdapter.removeSelection();
                }
                isInActionMode = !isInActionMode;
                handlerLayout.setVisibility(isInActionMode ? View.VISIBLE : View.GONE);
                // The refresh makes fillValues show or hide every row's check mark according to
                // the new mode.
                mAdapter.notifyDatasetChanged();
            }
        });
    }

    /**
     * Closes the screen with RESULT_CANCELED.
     */
    public void onCancelEvent(View v) {
        setResult(RESULT_CANCELED);
        finish();
        // Passing 0, 0 right after finish turns off the exit transition animation.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.select_all:
                // The click has already flipped the box, so isChecked gives the new state: checked
                // selects every row and unchecked clears all of them.
                if(!selectAll.isChecked()){
                    mAdapter.removeSelection();
                }else {
                    mAdapter.selectAll();
                }
                break;
            case R.id.change_read:
                // Only messages with readStatus 2, which the code treats as unread, are sent.
                // Selected messages that are already read are dropped, and if none remain a toast
                // asks for an unread one.
                List<UserMessage> selectedMessages = mAdapter.getSelectedItems();
                List<UserMessage> unReadMsgList = new ArrayList<>();
                for(UserMessage msg:selectedMessages){
                    if(msg.readStatus == 2){
                        unReadMsgList.add(msg);
                    }
                }
                if(unReadMsgList.isEmpty()){
                    Toast.makeText(this,"请选择需要标记的未读消息！",Toast.LENGTH_LONG).show();
                }else {
                    doReadMessages(unReadMsgList);
                }
                break;
            case R.id.delete:
                List<UserMessage> msgList = mAdapter.getSelectedItems();
                // Sends nothing when nothing is selected, and shows a toast instead.
                if(msgList != null && !msgList.isEmpty()){
                    doDeleteMessage(msgList);
                }else {
                    Toast.makeText(this,"请选择需要删除的消息！",Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    @Override
    public void onButtonClickListner(final UserMessage model) {
        // Reached from a row's swipe delete after its own confirm dialog. Nothing is removed
        // locally here; deleteMessage's success dialog reloads the list.
        deleteMessage(model.messageId);
    }

    @Override
    public void onCancelClickListner(final UserMessage model) {

    }

    /**
     * Joins the ids with commas and no trailing separator, so messages with ids a, b and c give
     * "a,b,c". It then asks for confirmation before sending that string as a single request.
     */
    private void doDeleteMessage( final List<UserMessage> messages){
        final StringBuilder messageIds=new StringBuilder();
        for(UserMessage msg:messages){
            if(messageIds.length()==0){
                messageIds.append(msg.messageId);
            }else {
                messageIds.append(",").append(msg.messageId);
            }
        }
        new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                .setTitleText("温馨提示")
                .setContentText("是否删除所以选中的消息?")
                .setConfirmText("确认")
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        // The rows leave the adapter as soon as the request is sent, before any
                        // reply. removeSelection then drops the old position keys, which would now
                        // point at shifted rows. A successful reply reloads the list anyway.
                        sDialog.cancel();
                        deleteMessage(messageIds.toString());
                        for(UserMessage msg:messages){
                            mAdapter.remove(msg);
                        }
                        mAdapter.removeSelection();
                    }
                })
                .setCancelText("取消")
                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.cancel();
                    }
                })
                .show();
    }

    /**
     * messageIds is either one id or a comma-joined list, and both go out in one request. On
     * success, confirming the dialog reloads the list through getMessageData.
     */
    private void deleteMessage(String messageIds){
        JsonObject json = DoctorUtil.getHttpDefaultJsonParam(this);
        json.addProperty("messageIds", messageIds);
        json.addProperty("identy_id", identyId);
        json.addProperty("token", token);
        Ion.with(this)
                .load("http://api.clinic-portal.example:8088/rmc/mobile/web")
                .setHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8")
                .setHeader("Accept", "application/json")
                .setTimeout(20 * 1000)
                .setBodyParameter("bs_code", "T_04020")
                .setBodyParameter("reqData", json.toString())
                .asInputStream()
                .setCallback(new FutureCallback<InputStream>() {
                    @Override
                    public void onCompleted(Exception e, InputStream result) {
                        if (e != null) {
                            Message m = new Message();
                            m.what = 1;
                            m.obj = "网络异常,请检查网络设置!";
                            errorHandler.sendMessage(m);
                        }
                        if (result != null) {
                            Gson gson = new Gson();
                            Result ret = null;
                            try {
                                ret = gson.fromJson(DoctorUtil.streamToString(result), Result.class);
                                if (ret.result != 1) {
                                    Message m = new Message();
                                    m.what = ret.result;
                                    m.obj = ret.message;
                                    errorHandler.sendMessage(m);
                                } else {
                                    new SweetAlertDialog(UserMessageActivity.this, SweetAlertDialog.SUCCESS_TYPE)
                                            .setTitleText(ret.message)
                                            .setConfirmText("确认")
                                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                @Override
                                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                    sweetAlertDialog.dismiss();
                                                    getMessageData();
                                                }
                                            })
                                            .show();
                                }
                            } catch (JsonSyntaxException e1) {
                                Message m = new Message();
                                m.what = 1;
                                m.obj = "后台数据解析异常";
                                errorHandler.sendMessage(m);
                            } catch (IOException e2) {
                                Message m = new Message();
                                m.what = 1;
                                m.obj = "后台数据IO异常";
                                errorHandler.sendMessage(m);
                            }
                        }
                    }
                });
    }

    /**
     * Created along with the activity on the main thread, so a message posted to it shows its
     * dialog on that thread. It also swaps the spinner for the no-data text, so a failed load does
     * not leave the progress bar running.
     */
    private Handler errorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            empty_text.setVisibility(View.VISIBLE);
            empty_progress.setVisibility(View.GONE);
            // obj must be a String; every sender in this class posts one.
            String message = (String) msg.obj;
            new SweetAlertDialog(UserMessageActivity.this, SweetAlertDialog.ERROR_TYPE)
                    .setContentText(message)
                    .setConfirmText("确认")
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.cancel();
                        }
                    }).show();
        }
    };

    /**
     * Gson fills these fields by name from each reply. A result of 1 means success everywhere in
     * this class, and only getMessageData reads data_list.
     */
    private class Result{
        int result;
        String message;
        ArrayList<UserMessage> data_list;
    }

    /**
     * Builds swipeable rows over the shared list. The selection is kept as a SparseBooleanArray
     * keyed by row position, holding only true entries.
     */
    public class UserMessageAdapter extends BaseSwipeAdapter {

        private Context mContext;
        private LayoutInflater inflater;
        private ArrayList<UserMessage> messages;
        CustomButtonListener<UserMessage> buttonListener;
        /**
         * Parses dealDate in this exact pattern with the device's default locale.
         */
        private SimpleDateFormat formatDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        /**
         * Keys are row positions, not message ids, so they go stale whenever rows are added,
         * removed or reloaded.
         */
        private SparseBooleanArray mSelectedItemsIds;

        public UserMessageAdapter(Context mContext, ArrayList<UserMessage> messages) {
            mSelectedItemsIds = new SparseBooleanArray();
            this.mContext = mContext;
            this.messages = messages;
            inflater = LayoutInflater.from(this.mContext);
        }

        public void setCustomButtonListener(CustomButtonListener<UserMessage> listener) {
            this.buttonListener = listener;
        }


        @Override
        public View generateView(int position, ViewGroup parent) {
            // Inflates a fresh row and attaches its delete listener once. fillValues binds the
            // data, both for this row and when the row is reused later.
            View v = inflater.inflate(R.layout.user_message_item, parent, false);
            // getSwipeLayoutResourceId returns the same id for every position, so each row's
            // SwipeLayout is found the same way.
            SwipeLayout swipeLayout = (SwipeLayout) v.findViewById(getSwipeLayoutResourceId(position));
            // LayDown keeps the revealed delete view fixed underneath while the top surface slides
            // over it.
            swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
            View delete = v.findViewById(R.id.delete);
            delete.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // the row is reused for other positions: the message is the one it shows now
                    final UserMessage model = getItem(listView.getPositionForView(v));
                    new SweetAlertDialog(mContext, SweetAlertDialog.WARNING_TYPE)
                            .setTitleText("温馨提示")
                            .setContentText("是否删除此消息?")
                            .setConfirmText("确认")
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    sDialog.cancel();
                                    // Only the listener set through setCustomButtonListener gets
                                    // the confirmed message; without one, confirming does nothing.
                                    if (buttonListener != null) {
                                        buttonListener.onButtonClickListner( model);
                                    }
                                }
                            })
                            .setCancelText("取消")
                            .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    sweetAlertDialog.cancel();
                                }
                            })
                            .show();
                }
            });
            return v;
        }

        /**
         * Runs for new and recycled rows alike, so every view state below is set in both branches
         * of each condition. Leaving a branch out would show a stale value left over from the
         * row's previous message.
         */
        @Override
        public void fillValues(int position, View convertView) {
            final UserMessage model = getItem(position);
            ImageView image = (ImageView) convertView.findViewById(R.id.user_message_new);
            // readStatus 2 shows the unread icon; any other value hides it.
            if(model.readStatus == 2){
                image.setVisibility(View.VISIBLE);
            }else{
                image.setVisibility(View.GONE);
            }
            TextView message_type = (TextView) convertView.findViewById(R.id.message_type);
            // Picks one of three labels: pushMsg "1" paired with messageType "3", pushMsg "1"
            // paired with messageType "1", and any other pair, nulls included, which gets the
            // third label. TextUtils.equals compares null values without throwing.
            if(TextUtils.equals(model.pushMsg,"1") && TextUtils.equals(model.messageType,"3")){
                message_type.setText("家庭成员添加申请");
            }else if(TextUtils.equals(model.pushMsg,"1") && TextUtils.equals(model.messageType,"1")){
                message_type.setText("用户注册信息");
            }else{
                message_type.setText("用户就诊提醒");
            }
            TextView content = (TextView) convertView.findViewById(R.id.user_message_content);
            TextView time = (TextView) convertView.findViewById(R.id.user_message_time);
            content.setText(model.contents);

            CheckedTextView cv = (CheckedTextView) convertView.findViewById(R.id.item_checked);
            cv.setVisibility(isInActionMode?View.VISIBLE:View.GONE);
            // A position that is not in the set reads as false, so rows that were never picked
            // show unchecked.
            cv.setChecked(mSelectedItemsIds.get(position));
            try {
                // A dealDate that fits the pattern becomes epoch milliseconds and is shown through
                // getDate. One that does not parse is shown raw by the catch.
                long nt = formatDate.parse(model.dealDate).getTime();

                time.setText(getDate(nt));
            } catch (ParseException e) {
                time.setText(model.dealDate);
            }

            View accept_layout = convertView.findViewById(R.id.accept_layout);
            // Only a message that is unread and has toDeal 1 shows the accept row.
            if(model.readStatus == 2
                    && model.toDeal == 1){
                accept_layout.setVisibility(View.VISIBLE);
                View btn_accept = convertView.findViewById(R.id.btn_accept);
                btn_accept.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Marks the message read on the server and locally before the dialog
                        // opens. The accept row is therefore gone after the refresh even if the
                        // user refuses, and only agreeing calls confirmRequest.
                        updateMessage(model.messageId);
                        model.readStatus = 1;
                        mAdapter.notifyDatasetChanged();
                        new SweetAlertDialog(UserMessageActivity.this, SweetAlertDialog.WARNING_TYPE)
                                .setTitleText("接收对方的请求?")
                                .setConfirmText("同意")
                                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sDialog) {
                                        sDialog.cancel();
                                        confirmRequest(model.sender_user_identyId, model.receiver_user_identyId);
                                    }
                                })
                                .setCancelText("拒绝")
                                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        sweetAlertDialog.cancel();
                                    }
                                })
                                .show();
                    }
                });
            }else{
                accept_layout.setVisibility(View.GONE);
                View btn_accept = convertView.findViewById(R.id.btn_accept);
                // Clearing the listener keeps a reused row from acting on the message it showed
                // before.
                btn_accept.setOnClickListener(null);
            }
        }

        private static final long hour = 1000 * 60 * 60;
        /**
         * 1000 * 60 * 60 * 24 is 86,400,000 milliseconds; getDate adds it to test for the day
         * before.
         */
        private static final long day = 1000 * 60 * 60 * 24;
        private static final long minute = 1000 * 60;

        // Time of day for today, "yesterday" for the day before, the date otherwise.
        private String getDate(long time) {
            if (DateUtils.isToday(time)) {
                return DateUtils.formatDateTime(mContext, time, DateUtils.FORMAT_SHOW_TIME);
            } else {
                // Adding one day moves yesterday into today. A time yesterday at 15:00 plus
                // 86,400,000 ms is today at 15:00, so isToday holds. A time two days back lands on
                // yesterday and falls through to the date branch.
                if(DateUtils.isToday(time+day)){
                    return "昨天";
                }else{
                    return DateUtils.formatDateTime(mContext, time, DateUtils.FORMAT_SHOW_DATE);
                }
            }
        }

        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public UserMessage getItem(int position) {
            return messages.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions serve as ids, so an id changes once an earlier row is removed.
            return position;
        }

        @Override
        public int getSwipeLayoutResourceId(int position) {
            return R.id.swipe;
        }
        /**
         * Removes by equals, which UserMessage does not override, so only the same object matches.
         * It edits the shared list, so data_list shrinks too.
         */
        public void remove(UserMessage msg){
           this.messages.remove(msg);
           this.notifyDataSetChanged();
        }
        public List<UserMessage> getUserMessages() {
            return messages;
        }

        public void toggleSelection(int position) {
            // A missing key reads as false, so the first toggle of a row selects it and the second
            // deletes its key.
            selectView(position, !mSelectedItemsIds.get(position));
        }


        public void removeSelection() {
            mSelectedItemsIds.clear();
            notifyDataSetChanged();
        }


        /**
         * Stores only true values; false deletes the key. size() therefore equals the number of
         * selected rows, which getSelectedCount and the select-all check rely on.
         */
        public void selectView(int position, boolean value) {
            if (value){
                mSelectedItemsIds.put(position, value);
            }
            else{
                mSelectedItemsIds.delete(position);
            }
            notifyDataSetChanged();
        }

        public int getSelectedCount() {
            return mSelectedItemsIds.size();
        }

        public SparseBooleanArray getSelectedIds() {
            return mSelectedItemsIds;
        }
        /**
         * Puts every position from 0 to size - 1, so with 3 rows the keys are 0, 1 and 2 and the
         * count is 3.
         */
        public void selectAll(){
            for(int i=0;i<messages.size();i++){
                    mSelectedItemsIds.put(i,true);
            }
            notifyDatasetChanged();
        }

        /**
         * Walks the keys from highest to lowest, so the result comes in reverse row order: with
         * rows 1 and 4 picked it returns row 4's message, then row 1's. Every key must still be a
         * valid position in messages.
         */
        public List<UserMessage> getSelectedItems() {
            List<UserMessage> items = new ArrayList<>();
            for (int i = (mSelectedItemsIds.size() - 1); i >= 0; i--) {
                if (mSelectedItemsIds.valueAt(i)) {
                    items.add(messages.get(mSelectedItemsIds.keyAt(i)));
                }
            }
            return items;
        }

        /**
         * Builds the ids in the same descending order, each followed by a comma. With rows 0 and 2
         * picked it returns row 2's id, a comma, row 0's id and a trailing comma.
         */
        public String getSelectedItemIds(){
            List<Integer> items = new ArrayList<>();
            StringBuilder user_ids = new StringBuilder();
            for (int i = (mSelectedItemsIds.size() - 1); i >= 0; i--) {
                if (mSelectedItemsIds.valueAt(i)) {
                    int key = mSelectedItemsIds.keyAt(i);
                    items.add(key);
                    user_ids.append(mAdapter.getItem(key).messageId).append(",");
                }
            }
            return user_ids.toString();
        }

    }
    /**
     * A plain holder that Gson fills by field name from the list reply. readStatus and toDeal
     * drive the row's icon and accept row, and messageId is the value that the read and delete
     * requests send.
     */
    public class UserMessage{
        public String contents;
        public String dealDate;
        public int dealStatus;
        public String messageId;
        public String messageType;
        public String pushDate;
        public String pushMsg;
        public int readStatus;
        public String receiver_user_identyId;
        public String sender;
        public String sender_user_identyId;
        public int toDeal;
    }
}
