// Stand-in for the Hyphenate chat SDK: there is no chat server here, so a message sent to the
// signed-in user is delivered straight to the registered listeners (a test plays the other side).
package com.hyphenate.chat;

import com.hyphenate.EMMessageListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EMChatManager {
    private final List<EMMessageListener> listeners = new ArrayList<EMMessageListener>();
    private final EMClient client;

    EMChatManager(EMClient client) {
        this.client = client;
    }

    public synchronized void addMessageListener(EMMessageListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeMessageListener(EMMessageListener listener) {
        listeners.remove(listener);
    }

    public void sendMessage(EMMessage message) {
        String user = client.getCurrentUser();
        if (user == null || !user.equals(message.to)) {
            return;
        }
        List<EMMessage> received = Collections.singletonList(message);
        List<EMMessageListener> copy;
        synchronized (this) {
            copy = new ArrayList<EMMessageListener>(listeners);
        }
        for (EMMessageListener l : copy) {
            l.onMessageReceived(received);
        }
    }
}
