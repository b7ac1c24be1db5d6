/*
 * Holder for the order reply, with the amount due and the order number nested in data.
 */
package com.valdavel.doctorQH.model.wz;

/**
 * 问诊下单（T_01011）结果
 */
public class SubmitInfoResult {
    public int result;
    public String message;
    public SubmitInfo data;

    public static class SubmitInfo {
        /**
         * 应付金额，不大于0时无需支付
         */
        public double fee1;
        public String order_number1;
    }
}
