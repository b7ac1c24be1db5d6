/*
 * Callback base with no loading dialog: beforeRequest does nothing and afterRequest returns false,
 * while errors go to the helper's Handler.
 */
package com.valdavel.doctorQH.model;

import android.os.Message;

public abstract class HttpRequestCallBackSimpleNoDialog implements HttpRequestCallBack
{
    protected HttpRequestCallBackHelper helper;

    public HttpRequestCallBackSimpleNoDialog(HttpRequestCallBackHelper helper){
        this.helper = helper;
    }

    public void error(Object errorMessage)
    {
        if(helper != null && helper.getHandler() != null)
        {
            // Sent as what = 1, with obj holding the error; nothing is sent without a helper and
            // handler.
            Message msg = new Message();
            msg.what = 1;
            msg.obj = errorMessage;
            helper.getHandler().sendMessage(msg);
        }
    }

    public void beforeRequest()
    {

    }

    @Override
    public boolean afterRequest() {
        return false;
    }
}
