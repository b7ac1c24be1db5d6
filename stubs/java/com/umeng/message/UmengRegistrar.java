// Stand-in for the Umeng push SDK: the device token that PushAgent.enable stored, "" before that.
package com.umeng.message;

import android.content.Context;

public class UmengRegistrar {
    static final String PREFS = "umeng_push_stand_in";
    static final String KEY_ID = "registration_id";

    public static String getRegistrationId(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_ID, "");
    }
}
