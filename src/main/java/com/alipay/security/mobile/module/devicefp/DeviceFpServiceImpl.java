/*
 * Keeps one shared service object that sends device data to a remote gateway through three RPC
 * proxies, all built from one gateway setting. It offers log upload, device data reporting and app
 * list lookup. If building the proxies fails, the missing ones stay null, and each method then
 * returns false or null instead. reportDeviceData hands the request to a DeviceDataReportTask on a
 * new thread and blocks until the static lastReport becomes non-null or the wait runs out.
 */
package com.alipay.security.mobile.module.devicefp;

import android.content.Context;

import com.alipay.android.phone.mrpc.core.ad;
import com.alipay.android.phone.mrpc.core.e;
import com.alipay.android.phone.mrpc.core.o;
import com.alipay.security.mobile.module.commonutils.LogUtils;
import com.alipay.security.mobile.module.commonutils.StringUtils;
import com.alipay.security.mobile.module.devicefp.config.ClientInfoProvider;
import com.alipay.tscenter.biz.rpc.deviceFp.BugTrackMessageService;
import com.alipay.tscenter.biz.rpc.vkeydfp.AppListCmdService;
import com.alipay.tscenter.biz.rpc.vkeydfp.DeviceDataReportService;
import com.alipay.tscenter.biz.rpc.vkeydfp.request.AppListCmdRequest;
import com.alipay.tscenter.biz.rpc.vkeydfp.request.DeviceDataReportRequest;
import com.alipay.tscenter.biz.rpc.vkeydfp.result.AppListCmdResult;
import com.alipay.tscenter.biz.rpc.vkeydfp.result.AppListResult;
import com.alipay.tscenter.biz.rpc.vkeydfp.result.DeviceDataReportResult;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceFpServiceImpl implements DeviceFpService {

	private static DeviceFpServiceImpl	instance					= null;
	private Context						context						= null;
	private ad							rpcFactory					= null;
	private BugTrackMessageService		bugTrackService				= null;
	DeviceDataReportService				deviceDataService			= null;
	private AppListCmdService			appListService				= null;
	static volatile DeviceDataReportResult	lastReport;

	/**
	 * Synchronized so that two first calls build only one instance; later calls ignore their
	 * context argument.
	 */
	public static synchronized DeviceFpServiceImpl getInstance(Context appContext) {
		if (null == instance) {
			instance = new DeviceFpServiceImpl(appContext);
		}
		return instance;
	}

	private DeviceFpServiceImpl(Context appContext) {
		this.context = appContext;
		try {
			// One gateway config object is shared by all three proxies.
			e e = new e();
			e.a = ClientInfoProvider.getRpcGateway();
			rpcFactory = new o(appContext);
			bugTrackService = rpcFactory.a(BugTrackMessageService.class, e);
			deviceDataService = rpcFactory.a(DeviceDataReportService.class, e);
			appListService = rpcFactory.a(AppListCmdService.class, e);
		} catch (Exception e) {
			// An exception here leaves the proxies not yet assigned as null, so their methods fall
			// back to false or null.
			LogUtils.logException(e);
		}
	}

	@Override
	public final boolean collectLog(String msg) {
		if (StringUtils.isBlank(msg)) {
			return false;
		}
		if (bugTrackService != null) {
			String resultStr = null;
			try {
				// RPC failures are swallowed and leave resultStr null, which makes the method
				// return false.
				resultStr = bugTrackService.logCollect(StringUtils.encode(msg));
			} catch (Exception e) {
			}
			if (!StringUtils.isBlank(resultStr)) {
				JSONObject jsonObject = null;
				try {
					// A reply without a "success" key throws JSONException, which is logged, and
					// the method returns false.
					jsonObject = new JSONObject(resultStr);
					return (Boolean) jsonObject.get("success");
				} catch (JSONException e) {
					LogUtils.logException(e);
				}
			}
		}
		return false;
	}

	@Override
	public final synchronized DeviceDataReportResult reportDeviceData(DeviceDataReportRequest request) {
		if (deviceDataService != null) {
			try {
				// lastReport is static and shared, so calls are serialized on the singleton
				// instance.
				lastReport = null;
				new Thread(new DeviceDataReportTask(this, request)).start();
				// poll every 50 ms, for at most 300 seconds, until the task stores a result
				int rc = 300000;
				// The loop ends once rc goes negative: 300000 / 50 gives 6000 passes, and one more
				// pass is needed to reach -50.
				while (lastReport == null && (rc >= 0)) {
					Thread.sleep(50);
					rc -= 50;
				}
			} catch (Exception ex) {
				LogUtils.logException(ex);
			}
		}
		// Null on timeout; after an interrupt, whatever lastReport holds at that moment.
		return lastReport;
	}

	@Override
	public final AppListResult getAppList(String os, String user_id, String baiduId, String md5mac) {
		AppListCmdResult result = null;
		try {
			AppListCmdRequest tAppListCommandRequestDTO = new AppListCmdRequest();
			tAppListCommandRequestDTO.os = os;
			tAppListCommandRequestDTO.apdid = md5mac;
			tAppListCommandRequestDTO.userId = user_id;
			tAppListCommandRequestDTO.token = baiduId;
			result = appListService.getAppListCmd(tAppListCommandRequestDTO);
		} catch (Exception e) {
		}
		return result;
	}

}
