/*
 * Holds the WeChat Pay parameters read from the response and reports through the DataCheck
 * contract whether they are complete.
 */
package com.valdavel.doctorQH.model.pay;

import android.text.TextUtils;

import com.valdavel.doctorQH.model.HttpRequestResult;

/**
 * 微信支付参数（T_02030 的 data.pay_infos）
 */
public class WeixinPayInfo implements HttpRequestResult.DataCheck {
    public PayInfos pay_infos;

    /**
     * 调起微信支付所需的参数都齐全时有效
     */
    @Override
    public boolean checkValidity() {
        // TextUtils.isEmpty treats null and "" alike, so a missing pay_infos object or any one
        // blank field makes the whole result invalid.
        return pay_infos != null
                && !TextUtils.isEmpty(pay_infos.appId)
                && !TextUtils.isEmpty(pay_infos.partnerId)
                && !TextUtils.isEmpty(pay_infos.prepayId)
                && !TextUtils.isEmpty(pay_infos.nonceStr)
                && !TextUtils.isEmpty(pay_infos.timeStamp)
                && !TextUtils.isEmpty(pay_infos.packageValue)
                && !TextUtils.isEmpty(pay_infos.sign);
    }

    public static class PayInfos {
        public String appId;
        public String partnerId;
        public String prepayId;
        public String nonceStr;
        public String timeStamp;
        public String packageValue;
        public String sign;
    }
}
