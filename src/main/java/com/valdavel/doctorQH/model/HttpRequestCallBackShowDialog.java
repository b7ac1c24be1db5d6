/*
 * Callback base that shows the helper's loading dialog before a request and dismisses it
 * afterwards, skipping both when the helper or dialog is null; error and onReturnString stay
 * abstract.
 */
package com.valdavel.doctorQH.model;

/**
 * 网络请求回调辅助类(带载入对话框)
 */
public abstract class HttpRequestCallBackShowDialog implements HttpRequestCallBack
{
    protected HttpRequestCallBackHelper helper;

    public HttpRequestCallBackShowDialog(HttpRequestCallBackHelper helper){
        this.helper = helper;
    }

    public void beforeRequest()
    {
        if(helper != null && helper.getLoadDialog() != null )
            helper.getLoadDialog().show();
    }

    @Override
    public boolean afterRequest() {
        if(helper != null && helper.getLoadDialog() != null)
            helper.getLoadDialog().dismiss();

        return false;
    }
}
