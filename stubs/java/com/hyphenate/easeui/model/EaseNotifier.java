// Stand-in for Hyphenate EaseUI: the new-message notifier. No message reaches it in this app, so
// init only keeps the context.
package com.hyphenate.easeui.model;

import android.content.Context;

public class EaseNotifier {
    protected Context appContext;

    public EaseNotifier init(Context context) {
        appContext = context.getApplicationContext();
        return this;
    }
}
