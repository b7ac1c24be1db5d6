// Stand-in for the Umeng push SDK: there is no push server, so the device token is made and kept
// locally, aliases are kept in memory and the sound/debug/start calls do nothing. A message
// "arrives" when deliver(..) is called (what the push channel would do) and its notification is
// tapped through click(..); both reach the handlers the app set.
package com.umeng.message;

import android.content.Context;

import com.umeng.message.entity.UMessage;
import com.umeng.message.proguard.k;

import org.json.JSONException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class PushAgent {
    private static PushAgent instance;

    private final Context context;
    private final Map<String, Set<String>> aliases = new HashMap<String, Set<String>>();
    private UmengMessageHandler messageHandler = new UmengMessageHandler();
    private UmengNotificationClickHandler clickHandler = new UmengNotificationClickHandler();

    private PushAgent(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent(context);
        }
        return instance;
    }

    public void setDebugMode(boolean debugMode) {
    }

    public void setNotificationPlaySound(int playSound) {
    }

    public void setMessageHandler(UmengMessageHandler handler) {
        messageHandler = handler;
    }

    public void setNotificationClickHandler(UmengNotificationClickHandler handler) {
        clickHandler = handler;
    }

    public void onAppStart() {
    }

    public void enable(IUmengRegisterCallback callback) {
        String id = UmengRegistrar.getRegistrationId(context);
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString().replace("-", "");
            context.getSharedPreferences(UmengRegistrar.PREFS, Context.MODE_PRIVATE).edit()
                    .putString(UmengRegistrar.KEY_ID, id).apply();
        }
        if (callback != null) {
            callback.onRegistered(id);
        }
    }

    public synchronized boolean addAlias(String alias, String type) throws k.e, JSONException {
        Set<String> set = aliases.get(type);
        if (set == null) {
            set = new HashSet<String>();
            aliases.put(type, set);
        }
        return set.add(alias);
    }

    public synchronized boolean removeAlias(String alias, String type) throws k.e, JSONException {
        Set<String> set = aliases.get(type);
        return set != null && set.remove(alias);
    }

    /** Stand-in only: a message arrives from the push channel. */
    public void deliver(UMessage msg) {
        messageHandler.handleMessage(context, msg);
    }

    /** Stand-in only: the user taps (or, with clickOrDismiss false, dismisses) the message's notification. */
    public void click(UMessage msg) {
        clickHandler.handleMessage(context, msg);
    }
}
