/*
 * A RelativeLayout that inflates a list inside a swipe-refresh container and drives the list
 * through an EaseMessageAdapterNew. The constructors read style attributes for the avatar, the
 * bubble backgrounds and the nickname, and inflate the layout. The adapter exists only after
 * init(userId, toChatUsername, extra, chatType, provider), which copies those settings into it.
 * Before that call, most public methods do nothing or return null; getItem is the exception and
 * uses the adapter directly. The push and update methods ignore null or empty input and convert
 * lists to arrays before delegating.
 */
package com.hyphenate.easeui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.model.ChatMessage;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.adapter.EaseMessageAdapterNew;
import com.hyphenate.easeui.widget.chatrow.EaseCustomChatRowProvider;

import java.util.List;

public class EaseChatMessageListNew extends RelativeLayout {
	protected static final String TAG = "EaseChatMessageList";
	protected Context context;
	protected ListView listView;
	protected SwipeRefreshLayout swipeRefreshLayout;

	protected EaseMessageAdapterNew messageAdapter;


	protected boolean showAvatar;
	protected Drawable myBubbleBg;
	protected Drawable otherBuddleBg;
	/**
	 * 是否显示用户昵称
	 */
	protected boolean showUserNick;
	protected int chatType;



	/**
	 * defStyle is ignored. Delegating to the two-argument constructor still parses the XML
	 * attributes.
	 */
	public EaseChatMessageListNew(Context context,  AttributeSet attrs,int defStyle) {
		this(context, attrs);
	}

	public EaseChatMessageListNew(Context context, AttributeSet attrs) {
		super(context, attrs);
		parseStyle(context, attrs);
		init(context);
	}

	/**
	 * This constructor skips parseStyle, so showAvatar stays false here, while the XML default is
	 * true; the bubble drawables stay null.
	 */
	public EaseChatMessageListNew(Context context) {
		super(context);
		init(context);
	}

	/**
	 * The layout is inflated with this view as its root, so the swipe layout and the list become
	 * children of this view.
	 */
	private void init(Context context) {
		this.context = context;
		LayoutInflater.from(context).inflate(R.layout.ease_chat_message_list, this);

		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.chat_swipe_layout);
		listView = (ListView) findViewById(R.id.list);
	}

	/**
	 * Call this before anything that needs the adapter. The style fields are copied into the
	 * adapter only at this moment, so later calls to setShowUserNick do not reach it. The method
	 * ends by asking the adapter to refresh and select the last row.
	 */
	public void init(String  userId, String toChatUsername, String extra,int chatType, final EaseCustomChatRowProvider customChatRowProvider) {

		this.chatType = chatType;

		messageAdapter = new EaseMessageAdapterNew(context, userId,toChatUsername,extra,chatType,listView);
		messageAdapter.setShowAvatar(showAvatar);
		messageAdapter.setShowUserNick(showUserNick);
		messageAdapter.setMyBubbleBg(myBubbleBg);
		messageAdapter.setOtherBuddleBg(otherBuddleBg);
		messageAdapter.setCustomChatRowProvider(customChatRowProvider);

		listView.setAdapter(messageAdapter);
		refreshSelectLast();
	}

	protected void parseStyle(Context context, AttributeSet attrs) {
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.EaseChatMessageList);
		// Attributes are read by raw index; each bubble field reads its own index.
		showAvatar = ta.getBoolean(2, true);
		// A missing bubble attribute leaves that drawable null, and the row then keeps its layout
		// background.
		myBubbleBg = ta.getDrawable(0);
		otherBuddleBg = ta.getDrawable(1);
		showUserNick = ta.getBoolean(3, false);

		// Every value is read before recycling, because the TypedArray must not be used
		// afterwards.
		ta.recycle();
	}

	public void refresh() {
		if (messageAdapter != null) {
			messageAdapter.refresh();
		}
	}

	public void refreshSelectLast() {
		if (messageAdapter != null) {
			messageAdapter.refreshSelectLast();
		}
	}

	/**
	 * 刷新position
	 * @param position
	 */
	public void refreshSeekTo(int position) {
		if (messageAdapter != null) {
			messageAdapter.refreshSeekTo(position);
		}
	}

	/**
	 * 更新消息
	 */
	public void pushMoreMessages(List<ChatMessage> msg){
		if (msg==null||msg.isEmpty()){
			return;
		}
		if (messageAdapter!=null){
			// An array sized to the list is filled in place, giving the adapter exactly msg.size()
			// entries in list order.
			ChatMessage[] messages = msg.toArray(new ChatMessage[msg.size()]);
			messageAdapter.pushMoreMessages(messages);
		}
	}

	/**
	 * 更新消息
	 */
	public void refreshMessages(){
		if (messageAdapter!=null){
			// This calls updateMessage2, a different adapter method from the updateMessage used by
			// the no-argument updateMessageLast.
			messageAdapter.updateMessage2();
		}
	}
	/**
	 * 更新消息
	 */
	public void pushMoreMessages(ChatMessage[] msg){
		if (msg==null||msg.length==0){
			return;
		}
		if (messageAdapter!=null){
			messageAdapter.pushMoreMessages(msg);
		}
	}
	/**
	 * 添加更多消息到末尾
	 */
	public void pushMoreMessagesLast(ChatMessage[] msg){
		if (msg==null||msg.length==0){
			return;
		}
		if (messageAdapter!=null){
			messageAdapter.pushMoreMessagesLast(msg);
		}
	}
	/**
	 * 添加更多消息到末尾
	 */
	public void pushMoreMessagesLast(List<ChatMessage> msg){
		if (msg==null||msg.isEmpty()){
			return;
		}
		if (messageAdapter!=null){
			messageAdapter.pushMoreMessagesLast(msg.toArray(new ChatMessage[msg.size()]));
		}
	}
	/**
	 * 更新消息到末尾
	 */
	public void updateMessageLast(List<ChatMessage> msg){
		if (msg==null||msg.isEmpty()){
			return;
		}
		if (messageAdapter!=null){
			messageAdapter.updateMoreMessagesLast(msg.toArray(new ChatMessage[msg.size()]));
		}
	}
	/**
	 * 更新一条消息
	 */
	public void updateMessageLast(ChatMessage chatMessage){
		// Unlike the list overloads, this one does not check its argument; a null message is
		// passed to the adapter as it is.
		if (messageAdapter!=null){
			messageAdapter.updateToMessage(chatMessage);
		}
	}
	/**
	 * 更新消息
	 */
	public void updateMessageLast(){
		if (messageAdapter!=null){
			messageAdapter.updateMessage();
		}
	}

	public ListView getListView() {
		return listView;
	}
	public SwipeRefreshLayout getSwipeRefreshLayout(){
		return swipeRefreshLayout;
	}
	public ChatMessage getItem(int position) {
		// There is no null check here, so calling this before init throws a NullPointerException
		// instead of returning null.
		return messageAdapter.getItem(position);
	}
	
	/**
	 * This only stores the flag. It affects the adapter only if it is set before init copies it.
	 */
	public void setShowUserNick(boolean showUserNick){
		this.showUserNick = showUserNick;
	}
	
	public boolean isShowUserNick(){
		return showUserNick;
	}
	
	/**
	 * A listener set before init is dropped, not kept for later.
	 */
	public void setItemClickListener(MessageListItemClickListener listener){
		if(messageAdapter != null){
			messageAdapter.setItemClickListener(listener);
		}
	}
	
	/**
	 * set custom chat row provider
	 * @param rowProvider
	 */
	public void setCustomChatRowProvider(EaseCustomChatRowProvider rowProvider){
		if(messageAdapter != null){
			messageAdapter.setCustomChatRowProvider(rowProvider);
		}
	}

	/**
	 * 获取第一条消息
	 * @return
	 */
	public ChatMessage getFirstMessage(){
		if (messageAdapter!=null){
			return messageAdapter.getFirstMessage();
		}
		return null;
	}
	public ChatMessage getLastMessage(){
		if (messageAdapter!=null){
			return messageAdapter.getLastMessage();
		}
		return null;
	}
	


	/**
	 * The callbacks receive EMMessage objects and user names, not the ChatMessage items the
	 * adapter holds. onBubbleClick returns a boolean.
	 */
	public interface MessageListItemClickListener {

		void onResendClick(EMMessage message);

		void onBubbleLongClick(EMMessage message);
		
		boolean onBubbleClick(EMMessage message);
		
		void onUserAvatarClick(String username);
		
		void onUserAvatarLongClick(String username);
	}
}
