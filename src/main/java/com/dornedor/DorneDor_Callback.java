/*
 * Declares the events a listener must handle: connection results, live and history messages,
 * common notifications, file notices, file blocks, file-send outcomes, new file IDs and sync
 * completion. It also declares SendHandlerMessage for posting an android.os.Message, which is the
 * only method DorneDor_Wrapper calls on it.
 */
package com.dornedor;

import android.os.Message;

public interface DorneDor_Callback 
{
	public void OnConnectSuccess();
	public void OnConnectFail();
	public void OnNewFileID(int fileid);
	void OnRecvMessage(byte[] recvBuffer, int bufLen, String sourceStr, long sendTime, int msgTag);
	
	void OnRecvHistoryMessage(byte[] recvBuffer, int bufLen, String sourceStr,
			long sendTime, int msgTag, int totalCnt, int seriNo);
	
	void OnRecvFileNotify(byte[] recvBuffer, int bufLen, String sourceStr,
			int fileID, int filesize, int blockcnt, long sendTime);
	
	void OnSynchronizeComplete();
	
	void OnCommonNotify(byte[] recvBuffer, int bufLen, String sourceStr,
			long sendTime);
	
	void OnFileData(byte[] fileBlock, int blockLen, String sourceStr,
			int subNo, int fileID, long sendTime);
	
	void OnFileMessageSendSuccessfully();
	void OnFileMessageSendFailed();
	
	void SendHandlerMessage(Message msg);
}
