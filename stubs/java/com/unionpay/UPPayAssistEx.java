// Stand-in for the UnionPay payment SDK: the UnionPay payment plugin is not installed here, so
// startPay starts nothing and answers PLUGIN_NOT_FOUND; no payment ever happens.
package com.unionpay;

import android.content.Context;

public class UPPayAssistEx {
    public static final int PLUGIN_NOT_FOUND = -1;

    public static int startPay(Context context, String spId, String sysProvider, String orderInfo, String mode) {
        return PLUGIN_NOT_FOUND;
    }
}
