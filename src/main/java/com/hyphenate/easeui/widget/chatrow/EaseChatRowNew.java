/*
 * Contract for a chat row: inflate, find views, bind data, refresh and handle bubble taps. In
 * EaseChatRowImageNew, setUpView stores the message and position, then calls onSetUpView.
 */
package com.hyphenate.easeui.widget.chatrow;

import com.valdavel.doctorQH.model.ChatMessage;
import com.hyphenate.easeui.widget.EaseChatMessageListNew;

public interface EaseChatRowNew {
    public void onInflateView();

    public void onFindViewById();

    public void onSetUpView();

    public void onUpdateView();

    public void onBubbleClick();

    public void setUpView(ChatMessage message, int position,
                          EaseChatMessageListNew.MessageListItemClickListener itemClickListener);
}
