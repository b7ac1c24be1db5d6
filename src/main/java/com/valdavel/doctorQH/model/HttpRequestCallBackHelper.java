/*
 * Supplies callbacks with the loading dialog to show and the Handler that receives errors.
 */
package com.valdavel.doctorQH.model;

import android.os.Handler;

import cn.pedant.SweetAlert.SweetAlertDialog;

/**
 * 网络请求回调辅助类
 */
public interface HttpRequestCallBackHelper
{

    public SweetAlertDialog getLoadDialog();

    public Handler getHandler();
}
