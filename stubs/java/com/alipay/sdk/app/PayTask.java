// Stand-in for the Alipay SDK: Alipay is not reachable here, so every payment ends as if the user
// cancelled it (resultStatus 6001); none ever succeeds.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    public PayTask(Activity activity) {
    }

    public String pay(String orderInfo, boolean showPayLoading) {
        return "resultStatus={6001};memo={用户中途取消};result={}";
    }
}
