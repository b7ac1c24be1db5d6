/*
 * Callback base that shows and dismisses the helper's loading dialog around a request and forwards
 * errors to the helper's Handler, doing nothing where the helper, dialog or handler is null;
 * onReturnString is left to subclasses.
 */
package com.valdavel.doctorQH.model;

import android.os.Message;

public abstract class HttpRequestCallBackSimple implements HttpRequestCallBack {

    protected HttpRequestCallBackHelper helper;

    public HttpRequestCallBackSimple(HttpRequestCallBackHelper helper){
        this.helper = helper;
    }

    public void error(Object errorMessage)
    {
        if(helper != null && helper.getHandler() != null)
        {
            // Errors reach the Handler as what = 1, with the error object in obj; without a helper
            // or handler, the error is dropped.
            Message msg = new Message();
            msg.what = 1;
            msg.obj = errorMessage;
            helper.getHandler().sendMessage(msg);
        }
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
