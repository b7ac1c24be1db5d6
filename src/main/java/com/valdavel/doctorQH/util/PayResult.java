/*
 * Takes the text between resultStatus={ and the next closing brace of the raw result; on null or
 * malformed input resultStatus stays null.
 */
package com.valdavel.doctorQH.util;

/**
 * 支付宝支付结果，原文形如 resultStatus={9000};memo={…};result={…}
 */
public class PayResult {
    private String resultStatus;

    public PayResult(String rawResult) {
        if (rawResult == null) return;
        String prefix = "resultStatus={";
        int start = rawResult.indexOf(prefix);
        if (start < 0) return;
        start += prefix.length();
        // e.g. resultStatus={9000};memo={} gives 9000.
        int end = rawResult.indexOf('}', start);
        if (end >= start) resultStatus = rawResult.substring(start, end);
    }

    /**
     * 9000 成功，8000 处理中，其他为失败
     */
    public String getResultStatus() {
        return resultStatus;
    }
}
