/*
 * Native bindings that load authsdk and then curl at class load, for SDK setup, cleanup, JSON
 * requests and authentication.
 */
package com.dralelor;

public class DraleLor {
	static {
		System.loadLibrary("authsdk");
		System.loadLibrary("curl");
	}
	public native void cleanSDK();
	public native void initSDK();
	public native String requestInterface(String jsonContent);
	public native String authSDK(String path, String userName, String certId,String projectId, String mdspk);
}
