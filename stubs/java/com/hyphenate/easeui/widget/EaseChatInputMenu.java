// Stand-in for Hyphenate EaseUI (the project's variant of the chat input bar): a text field with
// a send button, and a "+" button that shows the extend menu of the items the app registers.
package com.hyphenate.easeui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.List;

public class EaseChatInputMenu extends LinearLayout {
    public interface ChatInputMenuListener {
        void onSendMessage(String content);
    }

    public interface EaseChatExtendMenuItemClickListener {
        void onExtendMenuItemClick(int itemId, View view);
    }

    public static class ChatMenuItemModel {
        public final String name;
        public final int image;
        public final int id;
        public final EaseChatExtendMenuItemClickListener clickListener;

        public ChatMenuItemModel(String name, int image, int id, EaseChatExtendMenuItemClickListener l) {
            this.name = name;
            this.image = image;
            this.id = id;
            this.clickListener = l;
        }
    }

    private final EditText editText;
    private final LinearLayout extendMenuContainer;
    private ChatInputMenuListener listener;

    public EaseChatInputMenu(Context context) {
        this(context, null);
    }

    public EaseChatInputMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LinearLayout primary = new LinearLayout(context);
        editText = new EditText(context);
        primary.addView(editText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        Button more = new Button(context);
        more.setText("+");
        more.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                extendMenuContainer.setVisibility(extendMenuContainer.getVisibility() == VISIBLE ? GONE : VISIBLE);
            }
        });
        primary.addView(more);
        Button send = new Button(context);
        send.setText("发送");
        send.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = editText.getText().toString();
                if (listener != null) {
                    editText.setText("");
                    listener.onSendMessage(content);
                }
            }
        });
        primary.addView(send);
        addView(primary, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        extendMenuContainer = new LinearLayout(context);
        extendMenuContainer.setVisibility(GONE);
        addView(extendMenuContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setChatInputMenuListener(ChatInputMenuListener listener) {
        this.listener = listener;
    }

    public void setChatMenuItemModels(List<ChatMenuItemModel> models) {
        extendMenuContainer.removeAllViews();
        if (models != null) {
            for (ChatMenuItemModel m : models) {
                addChatMenuItemModel(m.name, m.image, m.id, m.clickListener);
            }
        }
    }

    public void addChatMenuItemModel(String name, int drawableRes, final int itemId,
                                     final EaseChatExtendMenuItemClickListener l) {
        Button item = new Button(getContext());
        item.setText(name);
        item.setCompoundDrawablesWithIntrinsicBounds(0, drawableRes, 0, 0);
        item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (l != null) {
                    l.onExtendMenuItemClick(itemId, v);
                }
            }
        });
        extendMenuContainer.addView(item, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    public void hideExtendMenuContainer() {
        extendMenuContainer.setVisibility(GONE);
    }
}
