/*
 * One chat-list row that shows a picture message. The constructor stores the message, the ids, the
 * position and the adapter, inflates the received or sent layout by message direction, and finds
 * the shared row views. The direction is fixed at construction, so binding a message of the other
 * direction later keeps the old layout. setUpView replaces the message and position and reruns
 * onSetUpView, which sets the timestamp, avatar, nickname and bubble from the adapter's settings,
 * loads a 160x160 thumbnail, and sets the status views from the message's status string. Tapping
 * the bubble opens the full-size viewer.
 */
package com.hyphenate.easeui.widget.chatrow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.model.ChatMessage;
import com.valdavel.doctorQH.util.ImageLoader;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.adapter.EaseMessageAdapterNew;
import com.hyphenate.easeui.ui.EaseShowBigImageNewActivity;
import com.hyphenate.easeui.widget.EaseChatMessageListNew;
import com.hyphenate.util.DateUtils;

public class EaseChatRowImageNew extends LinearLayout  implements EaseChatRowNew {

    protected Context context;
    protected BaseAdapter adapter;
    protected String userId;
    protected String toUserId;
    protected ChatMessage message;
    protected int position;

    protected ProgressBar progressBar;
    protected ImageView imageView;

    protected ImageView statusView;
    protected TextView percentageView;
    protected TextView deliveredView;
    protected TextView ackedView;
    protected TextView timeStampView;
    protected TextView usernickView;
    protected ImageView userAvatarView;
    protected View bubbleLayout;
    protected LayoutInflater inflater;
    private ImageLoader imageLoader;

    protected Activity activity;
    /**
     * The constructor builds the views but binds no data; setUpView has to follow before the row
     * shows its message.
     */
    public EaseChatRowImageNew(Context context, ImageLoader imageLoader, ChatMessage message, String userId, String toId, int position, BaseAdapter adapter) {
        super(context);
        this.context = context;
        this.message = message;
        this.userId = userId;
        toUserId = toId;
        this.position = position;
        this.adapter = adapter;
        inflater = LayoutInflater.from(context);
        this.imageLoader = imageLoader;
        initView();
    }


    /**
     * onInflateView must run before any lookup, because the views exist only after inflation.
     * onFindViewById runs last so that it can attach its listener to the bubbleLayout found above.
     */
    private void initView() {
        onInflateView();
        timeStampView = ((TextView) findViewById(R.id.timestamp));
        userAvatarView = ((ImageView) findViewById(R.id.iv_userhead));
        bubbleLayout = findViewById(R.id.bubble);
        usernickView = ((TextView) findViewById(R.id.tv_userid));

        progressBar = ((ProgressBar) findViewById(R.id.progress_bar));
        statusView = ((ImageView) findViewById(R.id.msg_status));
        ackedView = ((TextView) findViewById(R.id.tv_ack));
        deliveredView = ((TextView) findViewById(R.id.tv_delivered));

        onFindViewById();
    }

    @Override
    public void onInflateView() {
        // The layout is inflated into this view, so its views become this row's children.
        inflater.inflate(message.direct(userId, toUserId) == EMMessage.Direct.RECEIVE ?
                R.layout.ease_row_received_picture : R.layout.ease_row_sent_picture, this);
    }

    @Override
    public void onFindViewById() {
        percentageView = ((TextView) findViewById(R.id.percentage));
        imageView = ((ImageView) findViewById(R.id.image));
        // Guarded in case the inflated layout has no bubble view; in that case taps open nothing.
        if (bubbleLayout != null) {
            bubbleLayout.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    onBubbleClick();
                }
            });
        }
    }

    @Override
    public void setUpView(ChatMessage message, int position, EaseChatMessageListNew.MessageListItemClickListener listener) {
        // The listener argument is not stored or used by this row.
        this.position = position;
        this.message = message;
        onSetUpView();
    }


    @Override
    public void onSetUpView() {
        setUpBaseView();

        // The thumbnail is requested at 160x160, and ease_default_image is handed to the loader as
        // the default picture.
        imageLoader.displayImage(message.getImageUrl(), imageView, R.drawable.ease_default_image, 160, 160);

        handleSendMessage();
        setProgressBar(message.getStatus());

    }


    @Override
    public void onUpdateView() {
            // This notifies the whole adapter, not only this row.
            this.adapter.notifyDataSetChanged();

    }


    @Override
    public void onBubbleClick() {
        // Only "url" is sent. The viewer therefore always takes its cache or download path and,
        // with no "default_image" extra, falls back to its avatar drawable.
        Intent intent = new Intent(this.context, EaseShowBigImageNewActivity.class);
        intent.putExtra("url",  message.getImageUrl());
        this.context.startActivity(intent);

    }


    private void setUpBaseView() {
        TextView timestamp = (TextView) findViewById(R.id.timestamp);
        if (timestamp != null) {
            // The first row always shows its time. For a later row, for example position 3, the
            // time is compared with item 2 and hidden when DateUtils.isCloseEnough accepts the
            // gap.
            if (this.position == 0) {
                timestamp.setText(DateUtils.getTimestampString(message.getMsgTime()));
                timestamp.setVisibility(View.VISIBLE);
            } else {

                // show time stamp unless the previous message is close enough in time
                ChatMessage prevMessage = (ChatMessage) this.adapter.getItem(this.position - 1);

                if (prevMessage != null && DateUtils.isCloseEnough(message.getMsgTime().getTime(), prevMessage.getMsgTime().getTime())) {
                    timestamp.setVisibility(View.GONE);
                } else {
                    timestamp.setText(DateUtils.getTimestampString(message.getMsgTime()));
                    timestamp.setVisibility(View.VISIBLE);
                }
            }
        }

        // The delivered and read markers are always hidden for this row type.
        if (this.deliveredView != null) {
                this.deliveredView.setVisibility(View.INVISIBLE);
        }

        if (this.ackedView != null) {
                this.ackedView.setVisibility(View.INVISIBLE);
        }

        // Only an EaseMessageAdapterNew supplies the avatar, nickname and bubble settings; any
        // other adapter leaves the layout's defaults. userAvatarView is not checked for null here.
        if (this.adapter instanceof EaseMessageAdapterNew) {
            if (((EaseMessageAdapterNew) this.adapter).isShowAvatar()) {
                this.userAvatarView.setVisibility(View.VISIBLE);
            } else {
                this.userAvatarView.setVisibility(View.GONE);
            }

            if (this.usernickView != null) {

                if (((EaseMessageAdapterNew) this.adapter).isShowUserNick()) {
                    this.usernickView.setText(message.getSenderName());
                    this.usernickView.setVisibility(View.VISIBLE);
                } else {
                    this.usernickView.setVisibility(View.GONE);
                }
            }

            // The bubble background is replaced only when the adapter holds a drawable for this
            // direction; a null drawable keeps the layout's own background.
            if (message.direct(userId, toUserId) == EMMessage.Direct.SEND) {
                if (((EaseMessageAdapterNew) this.adapter).getMyBubbleBg() != null) {
                    this.bubbleLayout.setBackgroundDrawable(((EaseMessageAdapterNew) this.adapter).getMyBubbleBg());
                }
            } else if (message.direct(userId, toUserId) == EMMessage.Direct.RECEIVE) {
                if (((EaseMessageAdapterNew) this.adapter).getOtherBuddleBg() != null) {
                    this.bubbleLayout.setBackgroundDrawable(((EaseMessageAdapterNew) this.adapter).getOtherBuddleBg());
                }
            }
        }

    }


    /**
     * This resets the progress, status and percentage views to GONE, so setProgressBar starts from
     * a hidden state and a rebound row does not keep the previous message's indicators.
     */
    protected void handleSendMessage() {
        EMMessage.Direct direct = message.direct(userId, toUserId);
        EMMessage.Direct sendDirect = EMMessage.Direct.SEND;
        if (this.progressBar != null) {
                this.progressBar.setVisibility(View.GONE);
        }

        if (this.statusView != null) {
                this.statusView.setVisibility(View.GONE);
        }

        if (this.percentageView != null) {
                this.percentageView.setVisibility(View.GONE);
        }
    }

    /**
     * Only sent messages are handled. A null, empty or unrecognised status leaves every indicator
     * hidden from handleSendMessage. "send" shows the spinner and percentage, "succeed" hides all
     * three, and "failed" shows a clickable status icon.
     */
    public void setProgressBar(String status) {
        if (message.direct(userId, toUserId) == EMMessage.Direct.SEND) {
            if (TextUtils.isEmpty(status)) {
                return;
            }
            // display progress only for sending message
            switch (status) {
                case "send":
                        progressBar.setVisibility(VISIBLE);
                        percentageView.setVisibility(View.VISIBLE);
                        statusView.setVisibility(View.GONE);
                    break;
                case "succeed":
                        this.progressBar.setVisibility(View.GONE);
                        this.statusView.setVisibility(View.GONE);
                        percentageView.setVisibility(GONE);
                    break;
                case "failed":
                        this.progressBar.setVisibility(View.GONE);
                        this.percentageView.setVisibility(View.GONE);
                        this.statusView.setVisibility(View.VISIBLE);
                        // The listener reads this row's position at click time, so the resend uses
                        // the position from the latest setUpView. The cast assumes an
                        // EaseMessageAdapterNew.
                        this.statusView.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                    ((EaseMessageAdapterNew) EaseChatRowImageNew.this.adapter).reSendText(EaseChatRowImageNew.this.position);

                            }
                        });
                    break;
                }
        }
    }
}
