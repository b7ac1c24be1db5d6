/*
 * Code-value pair whose toString returns only value, so adapters that render items by toString
 * show the label.
 */
package com.valdavel.doctorQH.model;

/**
 * 代码项（代码 + 显示值），在Spinner中显示value
 */
public class PubCodeItem {
    public String code;
    public String value;

    public PubCodeItem(String code, String value) {
        this.code = code;
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
