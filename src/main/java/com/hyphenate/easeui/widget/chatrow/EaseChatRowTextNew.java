/*
 * Builds and fills one chat-list row for a text ChatMessage, choosing the received or sent layout
 * once, at construction, from message.direct(userId, toUserId). The constructor stores its
 * arguments and runs initView, which inflates the layout and then looks up the shared views and
 * the text view, so those lookups must come after inflation. setUpView replaces message and
 * position and refreshes the timestamp, avatar, nick, bubble, text and send-status views. The
 * send-status views change only for sent messages.
 */
package com.hyphenate.easeui.widget.chatrow;

import android.app.Activity;
import android.content.Context;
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
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.adapter.EaseMessageAdapterNew;
import com.hyphenate.easeui.widget.EaseChatMessageListNew;
import com.hyphenate.util.DateUtils;

public class EaseChatRowTextNew extends LinearLayout implements EaseChatRowNew {
    protected Context context;
    protected BaseAdapter adapter;
    protected LayoutInflater inflater;
    protected Activity activity;

    private TextView contentView;
    protected View bubbleLayout;
    protected ImageView userAvatarView;
    protected TextView usernickView;
    
    protected TextView percentageView;
    protected ProgressBar progressBar;
    protected ImageView statusView;

    protected ChatMessage message;
    protected int position;

	protected TextView timeStampView;
	protected TextView ackedView;
	protected TextView deliveredView;
	
	/**
	 * These two IDs are passed to message.direct each time the row decides whether a message was
	 * sent or received.
	 */
	protected String userId;
	protected String toUserId;

    public EaseChatRowTextNew(Context context, ChatMessage message, String userId, String toUserId, int position, BaseAdapter adapter) {
        super(context);
        this.context = context;
        this.message = message;
        this.userId = userId;
        this.toUserId = toUserId;
        this.position = position;
        this.adapter = adapter;
        this.inflater = LayoutInflater.from(context);
        initView();
    }

    /**
     * Order matters: onInflateView must first attach the layout as this view's children, otherwise
     * every findViewById below returns null.
     */
    private void initView() {
        onInflateView();
        timeStampView = (TextView) findViewById(R.id.timestamp);
        userAvatarView = (ImageView) findViewById(R.id.iv_userhead);
        bubbleLayout = findViewById(R.id.bubble);
        usernickView = (TextView) findViewById(R.id.tv_userid);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        statusView = (ImageView) findViewById(R.id.msg_status);
        ackedView = (TextView) findViewById(R.id.tv_ack);
        deliveredView = (TextView) findViewById(R.id.tv_delivered);
        
		onFindViewById();
    }
    
    /**
     * The layout is fixed at construction; a later setUpView with a message of the other direction
     * keeps the old layout.
     */
    @Override
    public void onInflateView() {
        inflater.inflate(message.direct(userId, toUserId) == EMMessage.Direct.RECEIVE ? 
                R.layout.ease_row_received_message : R.layout.ease_row_sent_message, this);
    }
    
    @Override
    public void onFindViewById() {
        contentView = (TextView) findViewById(R.id.tv_chatcontent);
    }
    
    /**
     * set property according message and position
     * 
     * @param message
     * @param position
     */
    @Override
    public void setUpView(ChatMessage message, int position, EaseChatMessageListNew.MessageListItemClickListener itemClickListener) {
        this.position = position;
        this.message = message;
        onSetUpView();
    }

	/**
	 * handleTextMessage first hides progress and status for sent rows, and setProgressBar runs
	 * last so it can show one of them again for a "failed" or "send" status.
	 */
	@Override
	public void onSetUpView() {
    	setUpBaseView();
    	
        // 处理文字内容部分
        contentView.setText(message.getContent() == null ? "" : message.getContent());

        //handle sendmessage or received
        handleTextMessage();
        // handle progress bar
        setProgressBar(message.getStatus());
    }

    /**
     * set timestamp, avatar, nick and bubble background of the row
     */
    private void setUpBaseView() {
        // Looked up again instead of using timeStampView; if the layout has no R.id.timestamp, the
        // whole timestamp block is skipped.
        TextView timestamp = (TextView) findViewById(R.id.timestamp);
        if (timestamp != null) {
            if (position == 0) {
                timestamp.setText(DateUtils.getTimestampString(message.getMsgTime()));
                timestamp.setVisibility(View.VISIBLE);
            } else {
                // show time stamp unless the last message is close enough in time
                ChatMessage prevMessage = (ChatMessage) adapter.getItem(position - 1);
                // The time is shown when there is no previous item or when DateUtils.isCloseEnough
                // says the two times are not close. For example, at position 3 the stamp appears
                // only if item 2 is not close in time. The previous item is cast to ChatMessage,
                // so the adapter must hold ChatMessage items.
                if (prevMessage == null || !DateUtils.isCloseEnough(message.getMsgTime().getTime(), prevMessage.getMsgTime().getTime())) {
                    timestamp.setText(DateUtils.getTimestampString(message.getMsgTime()));
                    timestamp.setVisibility(View.VISIBLE);
                } else {
                    timestamp.setVisibility(View.GONE);
                }
            }
        }
        // Receipt labels are set to INVISIBLE, which keeps their space, on every bind; nothing in
        // this class shows them again.
        if (deliveredView != null) {
                deliveredView.setVisibility(View.INVISIBLE);
        }
        if (ackedView != null) {
                ackedView.setVisibility(View.INVISIBLE);
        }
        // Avatar, nick and bubble styling apply only when the adapter is an EaseMessageAdapterNew;
        // with any other adapter these views keep their current state.
        if (adapter instanceof EaseMessageAdapterNew) {
            if (((EaseMessageAdapterNew) adapter).isShowAvatar())
                userAvatarView.setVisibility(View.VISIBLE);
            else
                userAvatarView.setVisibility(View.GONE);
            if(usernickView != null){
                if (((EaseMessageAdapterNew) adapter).isShowUserNick()) {
                    usernickView.setText(message.getSenderName());
                    usernickView.setVisibility(View.VISIBLE);                    
                } else {
                    usernickView.setVisibility(GONE);                    
                }
            }
            
            if(message.direct(userId, toUserId) ==EMMessage.Direct.SEND){
            	// A custom bubble replaces the background only when the adapter supplies a
            	// non-null drawable; otherwise the current background is left as it is.
            	if(((EaseMessageAdapterNew) adapter).getMyBubbleBg() != null){
            		bubbleLayout.setBackgroundDrawable(((EaseMessageAdapterNew) adapter).getMyBubbleBg());
            	}
            }else if(message.direct(userId, toUserId) == EMMessage.Direct.RECEIVE){
                if(((EaseMessageAdapterNew)adapter).getOtherBuddleBg() != null){
                	bubbleLayout.setBackgroundDrawable(((EaseMessageAdapterNew) adapter).getOtherBuddleBg());
                }
            }
        }
    }


    /**
	 * handle text message
	 */
	protected void handleTextMessage() {
		// Received rows are not touched here, so their progressBar and statusView keep the
		// visibility the received layout gives them.
		if (message.direct(userId, toUserId) == EMMessage.Direct.SEND) {
			progressBar.setVisibility(View.GONE);
			statusView.setVisibility(View.GONE);
		}
	}
	
	
	@Override
	public void onUpdateView() {
		// Redraws the whole list through the adapter, not just this row.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onBubbleClick() {
		
	}
	
	
	/**
	 * Only sent rows with a non-empty status change. "failed" shows the status icon, "succeed"
	 * hides both views and "send" shows the spinner. Any other string leaves both views hidden, as
	 * handleTextMessage set them.
	 */
	public void setProgressBar(String status) {
		// send message
    	// text message
        if (message.direct(userId, toUserId) == EMMessage.Direct.SEND && !TextUtils.isEmpty(status)) {
        	switch (status) {
        	case "failed":
        		progressBar.setVisibility(View.GONE);
        		statusView.setVisibility(View.VISIBLE);
        		// The listener reads the position field at click time, so it resends the item this
        		// row was last bound to. The cast throws ClassCastException if the adapter is not
        		// an EaseMessageAdapterNew.
        		statusView.setOnClickListener(new OnClickListener() {
        			@Override
        			public void onClick(View v) {
        				((EaseMessageAdapterNew)adapter).reSendText(position);

        			}
        		});
        		break;
        	case "succeed":
        		progressBar.setVisibility(View.GONE);
        		statusView.setVisibility(View.GONE);
        		break;
        	case "send":
        		progressBar.setVisibility(View.VISIBLE);
        		statusView.setVisibility(View.GONE);
        		break;
        	default:
        		break;
        	}
		}
    }
}
