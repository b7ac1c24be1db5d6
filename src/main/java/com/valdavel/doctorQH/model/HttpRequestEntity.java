/*
 * Holds what one JSON request needs: the Android context, target URL, a code kept in bsCode, the
 * JSON body, a timeout and the reply callback, all public and filled by the constructors.
 */
package com.valdavel.doctorQH.model;

import android.content.Context;

import com.google.gson.JsonObject;

/**
 * 请求实体类
 *
 */
public class HttpRequestEntity {

	public Context context;
	public String url;
	public String bsCode;
	public JsonObject object;
	public int timeOut;
	public HttpRequestCallBack callBack;
	
	public HttpRequestEntity(Context context, String url, String transcode,
							 JsonObject object, int timeOut, HttpRequestCallBack callBack) {
		this.context = context;
		this.url = url;
		this.bsCode = transcode;
		this.object = object;
		this.timeOut = timeOut;
		this.callBack = callBack;
	}


	/**
	 * Leaves timeOut at the int default of 0.
	 */
	public HttpRequestEntity(Context context, String url, String transcode,
							 JsonObject object, HttpRequestCallBack callBack) {
		this.context = context;
		this.url = url;
		this.bsCode = transcode;
		this.object = object;
		this.callBack = callBack;
	}
}
