/*
 * Four hooks a network request calls: before, result string, error, after.
 */
package com.valdavel.doctorQH.model;

public interface HttpRequestCallBack {

    void error(Object message);

    void beforeRequest();

    void onReturnString(String result);

    boolean afterRequest();
}
