/*
 * Runs HTTP requests one at a time, in the order they were added. addTask appends to list and
 * calls excute, which starts the entry at index 0 only when isBusy is false. A wrapping callback
 * forwards to the entry's own callback. On error or result, it removes the head and starts the
 * next entry. The head stays in the list while its request runs.
 */
package com.valdavel.doctorQH.manager;

import android.content.Context;

import com.valdavel.doctorQH.model.HttpRequestCallBack;
import com.valdavel.doctorQH.model.HttpRequestEntity;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.valdavel.doctorQH.util.HttpRequestUtil;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class HttpRequestQueueManager {

	/**
	 * True from the start of a request until its error or onReturnString callback. While it is
	 * set, excute returns without starting anything.
	 */
	public boolean isBusy = false;
	public List<HttpRequestEntity> list = new ArrayList<HttpRequestEntity>();
	private static HttpRequestQueueManager instance;

	public static HttpRequestQueueManager getInstance() {
		if (instance == null) {
			instance = new HttpRequestQueueManager();
		}
		return instance;
	}

	public void addTask(HttpRequestEntity entity) {
		list.add(entity);
		excute();
	}

	public void addTask(Context context, String url, String bsCode,
			JsonObject object, HttpRequestCallBack callBack) {
		HttpRequestEntity entity = new HttpRequestEntity(context, url, bsCode,
				object, callBack);
		addTask(entity);
	}

	private void excute() {
		if (isBusy) {
			return;
		}
		final HttpRequestEntity entity = DoctorUtil.getItemFromList(this.list,
				0);
		// With no entry, isBusy stays false, so the next addTask starts at once.
		if (entity != null) {
			isBusy = true;
			final HttpRequestCallBack entityCallBack = entity.callBack;
			HttpRequestUtil.httpRequest(entity.context, entity.url,
					entity.object, entity.bsCode, entity.timeOut,
					new HttpRequestCallBack() {

						@Override
						public void beforeRequest() {
							if (entityCallBack != null) {
								entityCallBack.beforeRequest();
							}
						}

						@Override
						public boolean afterRequest() {
							if (entityCallBack != null) {
								return entityCallBack.afterRequest();
							}
							// Without an entry callback, afterRequest reports false.
							return false;
						}

						@Override
						public void error(Object obj) {
							if (entityCallBack != null) {
								entityCallBack.error(obj);
							}
							onTaskEnd();
						}

						@Override
						public void onReturnString(String result) {
							// The try keeps the queue moving if the caller's handler throws.
							// Otherwise isBusy would stay true and every later task would stall.
							try {
								if (entityCallBack != null) {
									entityCallBack.onReturnString(result);
								}
								onTaskEnd();
							} catch (Exception ex) {
								onTaskEnd();
							}
						}
					});
		}
	}

	private void onTaskEnd() {
		// The head is removed only after it completes. Example: with A and B queued, A stays at
		// index 0 while it runs. It is then removed, so B becomes index 0 and excute starts it.
		if (!list.isEmpty()) {
			list.remove(0);
		}
		isBusy = false;
		excute();
	}
}
