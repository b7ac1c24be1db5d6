/*
 * Callback base whose error and before/after hooks do nothing, leaving only onReturnString to
 * implement.
 */
package com.valdavel.doctorQH.model;

/**
 * 各回调均为空实现的网络请求回调
 */
public abstract class HttpRequestCallBackFree implements HttpRequestCallBack {

    public void error(Object errorMessage) {

    }

    public void beforeRequest() {

    }

    @Override
    public boolean afterRequest() {
        return false;
    }
}
