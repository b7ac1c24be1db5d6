/*
 * Adds nothing to PayResult; it only gives the Alipay result its own type.
 */
package com.valdavel.doctorQH.model.pay;

import com.valdavel.doctorQH.util.PayResult;

/**
 * 支付宝 PayTask.pay 返回的结果
 */
public class AliPayResult extends PayResult {

    public AliPayResult(String rawResult) {
        super(rawResult);
    }
}
