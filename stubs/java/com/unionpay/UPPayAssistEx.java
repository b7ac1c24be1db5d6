// Stand-in for the UnionPay payment SDK: the plugin is "installed" and its user always cancels.
// startPay opens the plugin's activity (UPPayPluginActivity) for result with request code 10, like
// the real SDK, and it answers the calling Activity with RESULT_OK and pay_result "cancel".
// No payment ever happens.
package com.unionpay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;


public class UPPayAssistEx {
    public static void startPay(Context context, String spId, String sysProvider, String orderInfo, String mode) {
        ((Activity) context).startActivityForResult(new Intent(context, UPPayPluginActivity.class).putExtra("tn", orderInfo).putExtra("mode", mode), 10);
    }
}
