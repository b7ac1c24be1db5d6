// Stand-in for the Hyphenate chat SDK: an in-process account store instead of the chat server.
// Error codes are the SDK's EMError values: 200 already signed in, 202 wrong password,
// 203 user exists, 204 user not found.
package com.hyphenate.chat;

import android.content.Context;

import com.hyphenate.EMCallBack;
import com.hyphenate.exceptions.HyphenateException;

import java.util.HashMap;
import java.util.Map;

public class EMClient {
    private static final EMClient INSTANCE = new EMClient();

    private final Map<String, String> accounts = new HashMap<String, String>();
    private final EMChatManager chatManager = new EMChatManager(this);
    private String currentUser;

    public static EMClient getInstance() {
        return INSTANCE;
    }

    /**
     * Context and options are ignored here, whereas the SDK's init sets the client up with them.
     */
    public void init(Context context, EMOptions options) {
    }

    public synchronized void createAccount(String username, String password) throws HyphenateException {
        if (username == null || username.isEmpty()) {
            throw new HyphenateException(101, "invalid user name");
        }
        if (accounts.containsKey(username)) {
            throw new HyphenateException(203, "user already exist");
        }
        accounts.put(username, password);
    }

    public void login(String username, String password, EMCallBack callback) {
        int code;
        String error;
        synchronized (this) {
            if (currentUser != null) {
                code = 200;
                error = "user already login";
            } else if (!accounts.containsKey(username)) {
                code = 204;
                error = "user not found";
            } else if (password == null || !password.equals(accounts.get(username))) {
                code = 202;
                error = "invalid password";
            } else {
                currentUser = username;
                code = 0;
                error = null;
            }
        }
        // The callback runs on the caller's thread before login returns; the SDK calls it later
        // from its own thread.
        if (code == 0) {
            callback.onSuccess();
        } else {
            callback.onError(code, error);
        }
    }

    public void logout(boolean unbindToken, EMCallBack callback) {
        synchronized (this) {
            currentUser = null;
        }
        if (callback != null) {
            callback.onSuccess();
        }
    }

    public synchronized String getCurrentUser() {
        return currentUser;
    }

    public EMChatManager chatManager() {
        return chatManager;
    }
}
