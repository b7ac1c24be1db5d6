/*
 * Bridges a native messaging client library to Java. The static block loads the two shared
 * libraries, and the native methods send requests for connecting, destination lists, messages,
 * history queries and file transfer. Each event method that takes a byte[] source copies its
 * arguments into one of the ...STRData holders, sets Message.what to the matching constant and
 * hands the Message to m_callback.SendHandlerMessage, so the listener chooses the thread that
 * handles it. SetDorneDor_Callback must run before any event is forwarded, because every
 * forwarding method dereferences m_callback without a null check.
 */
package com.dornedor;

import android.os.Message;

public class DorneDor_Wrapper 
{

	/**
	 * Holders carry one event's arguments as Message.obj. They are inner (non-static) classes, so
	 * instances are created from inside a DorneDor_Wrapper instance, as the forwarding methods do.
	 * The ...Data variants key the source by an int ID and the ...STRData variants by a decoded
	 * string.
	 */
	public class OCNData
	{
		public byte[] m_recvBuffer;
		public int m_bufLen;
		public int m_sourceID;
		public long m_sendTime;
	}
	public class OFDData
	{
		public byte[] m_recvBuffer;
		public int m_bufLen;
		public int m_sourceID;
		public int m_subNo;
		public int m_fileID;
		public long m_sendTime;
	}
	public class ORFNData
	{
		public byte[] m_recvBuffer;
		public int m_bufLen;
		public int m_sourceID;
		public int m_fileID;
		public int m_filesize;
		public int m_blockcnt;
		public long m_sendTime;
	}
	public class ORHMData
	{
		public byte[] m_recvBuffer;
		public int m_bufLen;
		public int m_sourceID;
		public long m_sendTime;
		public int m_msgTag;
		public int m_totalCnt;
		public int m_seriNo;
	}
	public class ORMData
	{
		public byte[] m_recvBuffer;
		public int m_bufLen;
		public int m_sourceID;
		public long m_sendTime;
		public int m_msgTag;
	}
	/**
	 * Payload for OnComNot; m_sourceString holds the source bytes decoded with the platform
	 * default charset.
	 */
	public class OCNSTRData
	{
		public byte[] m_recvBuffer;
		public int m_bufLen;
		public String m_sourceString;
		public long m_sendTime;
	}
	/**
	 * Payload for OnFData: one file block and its length, plus the source, m_subNo and m_fileID.
	 */
	public class OFDSTRData
	{
		public byte[] m_recvBuffer;
		public int m_bufLen;
		public String m_sourceStr;
		public int m_subNo;
		public int m_fileID;
		public long m_sendTime;
	}
	/**
	 * Payload for OnRecvFileNot, carrying filesize and blockcnt alongside the fileID they were
	 * reported with.
	 */
	public class ORFNSTRData
	{
		public byte[] m_recvBuffer;
		public int m_bufLen;
		public String m_sourceStr;
		public int m_fileID;
		public int m_filesize;
		public int m_blockcnt;
		public long m_sendTime;
	}
	/**
	 * Payload for OnRecvHistoryMes, including totalCnt and seriNo exactly as passed to
	 * OnRecvHistoryMessage.
	 */
	public class ORHMSTRData
	{
		public byte[] m_recvBuffer;
		public int m_bufLen;
		public String m_sourceStr;
		public long m_sendTime;
		public int m_msgTag;
		public int m_totalCnt;
		public int m_seriNo;
	}	
	/**
	 * Payload for OnRecvMes; unlike the other holders, m_sendTime is an int here, matching the int
	 * sendTime that OnRecvMessage receives.
	 */
	public class ORMSTRData
	{
		public byte[] m_recvBuffer;
		public int m_bufLen;
		public String m_sourceStr;
		public int m_sendTime;
		public int m_msgTag;
	}
	
///Callback///
	public static final int OnConnSuc = 0; //成功连接上服务器
	/**
	 * Together with OnConnSuc (0), the values 0 to 10 are distinct Message.what codes for a
	 * handler to switch on. OnConnFail and OnNewFID put an Integer in obj, while OnConnSuc,
	 * OnSyncComplete, OnFMSendSuc and OnFMSendFail set no obj.
	 */
	public static final int OnConnFail = 1; //连接服务器失败
	public static final int OnRecvMes = 2; //接收服务器发来的通用消息
    public static final int OnRecvFileNot = 3; //接收到的文件为通知或BLOCK
    public static final int OnSyncComplete = 4; //同步消息完成
    public static final int OnComNot = 5; //当有来自服务器的通用通知包
    public static final int OnFData = 6; //当有文件的数据块到达
    public static final int OnFMSendSuc = 7; //对发送文件消息成功的通知
    public static final int OnFMSendFail = 8; //对发送文件消息失败的通知
    public static final int OnNewFID = 9; //当有新文件ID产生
    public static final int OnRecvHistoryMes = 10; //历史消息查询

   

    ////成员变量定义////
     DorneDor_Callback m_callback = null;
	
     
	/**
	 * Runs once at class initialization, before any native method can be used; if either library
	 * is not found, System.loadLibrary throws UnsatisfiedLinkError and the class fails to
	 * initialize.
	 */
	static
	{	
		System.loadLibrary("stlport_shared");
		System.loadLibrary("MSClient_SDK");
	}

	/**
	 * Stores the listener that receives every forwarded Message; if it is null or never set, the
	 * next forwarded event throws NullPointerException.
	 */
	public void SetDorneDor_Callback(DorneDor_Callback callback)
	{
		m_callback = callback;
	}

	
	public void OnConnectSuccess()
	{
		Message msg = new Message();
		msg.what = OnConnSuc;
		m_callback.SendHandlerMessage(msg);
	}
	
	/**
	 * obj holds iretptype autoboxed to Integer, so the handler must cast obj to Integer to read
	 * it.
	 */
	public void OnConnectFail(int iretptype)
	{
		Message msg = new Message();
		msg.what = OnConnFail;
		msg.obj = iretptype;
		m_callback.SendHandlerMessage(msg);
	}
	
	/**
	 * The recvBuffer array is stored by reference and not copied, so any later write to it is
	 * visible to the handler. The source bytes are decoded with the default charset.
	 */
	public void OnRecvMessage(byte[] recvBuffer, int bufLen, byte[] sourceStr, int sendTime, int msgTag)
	{
		System.out.println(sendTime);
		ORMSTRData msgData = new ORMSTRData();
		msgData.m_recvBuffer = recvBuffer;
		msgData.m_bufLen = bufLen;
		msgData.m_sourceStr = new String(sourceStr);
		msgData.m_sendTime = sendTime;
		msgData.m_msgTag = msgTag;
		
		Message msg = new Message();
		msg.what = OnRecvMes;
		msg.obj = msgData;
		m_callback.SendHandlerMessage(msg);
	}
	
	/**
	 * Follows the same pattern as OnRecvMessage but with a long sendTime and the totalCnt/seriNo
	 * pair, and is posted as OnRecvHistoryMes.
	 */
	public void OnRecvHistoryMessage(byte[] recvBuffer, int bufLen,	byte[] sourceStr, long sendTime, int msgTag, int totalCnt, int seriNo) 
	{
		ORHMSTRData msgData = new ORHMSTRData();
		msgData.m_recvBuffer = recvBuffer;
		msgData.m_bufLen = bufLen;
		msgData.m_sourceStr = new String(sourceStr);
		msgData.m_sendTime = sendTime;
		msgData.m_msgTag = msgTag;
		msgData.m_totalCnt = totalCnt;
		msgData.m_seriNo = seriNo;
		
		Message msg = new Message();
		msg.what = OnRecvHistoryMes;
		msg.obj = msgData;
		m_callback.SendHandlerMessage(msg);
	}
	/**
	 * Posted as OnRecvFileNot, with the whole notice buffer, fileID, filesize and blockcnt in one
	 * ORFNSTRData.
	 */
	public void OnRecvFileNotify(byte[] recvBuffer, int bufLen,	byte[] sourceStr, int fileID, int filesize, int blockcnt,	long sendTime) 
	{
		ORFNSTRData msgData = new ORFNSTRData();
		msgData.m_recvBuffer = recvBuffer;
		msgData.m_bufLen = bufLen;
		msgData.m_sourceStr = new String(sourceStr);
		msgData.m_fileID = fileID;
		msgData.m_sendTime = sendTime;
		msgData.m_filesize = filesize;
		msgData.m_blockcnt = blockcnt;
		
		Message msg = new Message();
		msg.what = OnRecvFileNot;
		msg.obj = msgData;
		m_callback.SendHandlerMessage(msg);
	}
	
	/**
	 * Sets no obj; what = OnSyncComplete alone signals the event.
	 */
	public void OnSynchronizeComplete() 
	{
		Message msg = new Message();
		msg.what = OnSyncComplete;
		m_callback.SendHandlerMessage(msg);
		
	}
	
	/**
	 * This payload names its decoded source field m_sourceString, not m_sourceStr as the other
	 * string holders do.
	 */
	public void OnCommonNotify(byte[] recvBuffer, int bufLen, byte[] sourceStr,	long sendTime) 
	{
		OCNSTRData msgData = new OCNSTRData();
		msgData.m_recvBuffer = recvBuffer;
		msgData.m_bufLen = bufLen;
		msgData.m_sourceString = new String(sourceStr);
		msgData.m_sendTime = sendTime;
		
		Message msg = new Message();
		msg.what = OnComNot;
		msg.obj = msgData;
		m_callback.SendHandlerMessage(msg);
		
	}
	////STR////
	public void OnFileData(byte[] fileBlock, int blockLen, byte[] sourceStr, int subNo,	int fileID, long sendTime)
	{
		// fileBlock is stored as m_recvBuffer and blockLen as m_bufLen, so the handler reads a
		// block from the same field names it uses for messages.
		OFDSTRData msgData = new OFDSTRData();
		msgData.m_recvBuffer = fileBlock;
		msgData.m_bufLen = blockLen;
		msgData.m_sourceStr = new String(sourceStr);
		msgData.m_subNo = subNo;
		msgData.m_fileID = fileID;
		msgData.m_sendTime = sendTime;
		
		Message msg = new Message();
		msg.what = OnFData;
		msg.obj = msgData;
		m_callback.SendHandlerMessage(msg);
	}
	
	///INT///
	public void OnCommonNotify(byte[] recvBuffer, int bufLen, int sourceID,	long sendTime) {
		
	}

	public void OnFileData(byte[] fileBlock, int blockLen, int sourceID,int subNo, int fileID, long sendTime) {
		
	}

	public void OnRecvFileNotify(byte[] fileBuffer, int bufLen, int sourceID,int fileID, int filesize, int blockcnt, long sendTime) {
		
	}

	public void OnRecvHistoryMessage(byte[] recvBuffer, int bufLen, int sourceID,long sendTime, int msgTag, int totalCnt, int seriNo) {
		
	}

	public void OnRecvMessage(byte[] recvBuffer, int bufLen, int sourceID,long sendTime, int msgTag) {
		
	}
	
	/////////////////////////////////////////////////////////////////////////

	public void OnFileMessageSendSuccessfully()
	{
		// Send-outcome events carry no payload; only what distinguishes success (OnFMSendSuc) from
		// failure (OnFMSendFail).
		Message msg = new Message();
		msg.what = OnFMSendSuc;
		m_callback.SendHandlerMessage(msg);
		
	}
	
	public void OnFileMessageSendFailed()
	{
		Message msg = new Message();
		msg.what = OnFMSendFail;
		m_callback.SendHandlerMessage(msg);
	}
	
	/**
	 * Posts the new ID as an autoboxed Integer in obj, with what = OnNewFID.
	 */
	public void OnNewFileID(int fileID)
	{
		Message msg = new Message();
		msg.what = OnNewFID;
		msg.obj = fileID;
		m_callback.SendHandlerMessage(msg);
	}
	
	
///DLL Callout///
	
	/**
	 * 连接或重连
	 * @param ip 服务器ip
	 * @param port 服务器对外监听端口
	 * @param aStrReserveInfo 连接时上传的保留字串 用以标识客户端
	 * @param iretptype 配置类型（1，2，3，4）
	 * @return 
	 * @see
	 */
	public native int Connect(String ip, int port, String aStrReserveInfo, byte iretptype);    
	/**
	 * This overload identifies the client by an int reserved ID instead of a reserve string.
	 */
	public native int Connect(String ip, int port, int aReservedId, byte iretptype);    
	

	/**
	 * 断开连接操作
	 * @return 
	 * @see
	 */
	public native int Disconnect();    

	/**
	 * 将接收方ID加入发送列表。
	 * @param aID 需要加入发送列表的接收方ID，可以加入一个或一组接收方ID
	 * @param aCount 需要加入发送列表的接收方数量
	 * @return 0-加入成功；<0-加入失败
	 * @see
	 */
	public native int AddDestinations(int[] aID, int aCount);
	/**
	 * Overload that takes receiver IDs as strings instead of ints.
	 */
	public native int AddDestinations(String[] aID, int aCount);

	/**
	 * 将接收方ID从发送列表中删除。
	 * @param aID 需要从发送列表删除的接收方ID，可以删除一个或一组接收方ID
	 * @param aCount 需要从发送列表删除的接收方数量
	 * @return 0-删除成功；<0-删除失败
	 * @see
	 */
	public native int SubDestinations(int[] aID, int aCount);
	public native int SubDestinations(String[] aID, int aCount);

	public native int ClearDestinations();

	/**
	 * 发送系统消息
	 * @param aMsgBuffer 需要发送的消息内容
	 * @param aMsgLen 消息内容的长度
	 * @return 0-向服务器端转发系统消息成功；<0-向服务器端转发系统消息失败
	 * @see
	 */
	 public native int SendSystemMessage(byte[] aMsgBuffer, int aMsgLen);
		    
	/**
	 * 发送用户（应用）消息
	 * @param aMsgBuffer 需要发送的消息内容
	 * @param aMsgLen 消息内容的长度
	 * @return 0-向服务器端转发用户消息成功；<0-向服务器端转发用户消息失败
	 * @see
	 */
	 public native int SendUserMessage(byte[] aMsgBuffer, int aMsgLen, int aMsgTag);
		    
	    ///Sync///
	    public native int SynchronizeMessage();
	    ///History///
	    public native int QueryHistoryMessages(int startdate, int enddate, int starttime, int endtime, int lastseqnum, int msgtag, int maxcount, byte order);
	    /**
	     * Overload that takes starttime and endtime as strings; the other parameters match the int
	     * form.
	     */
	    public native int QueryHistoryMessages(int startdate, int enddate, String starttime, String endtime, int lastseqnum, int msgtag, int maxcount, byte order);
	    ///Send File///
	    public native int NewFileID(int filetype, int filesize);
	    public native int SendFileNotify(byte[] aFileBuffer, int filetype, int deletable);
	    public native int SendFileData(byte[] fileBlock, int blockLen,int subNo,int fileID);
	    public native int QuerySendProgress();
	    ///Recv File///
	    public native int QueryRecvProgress();
	    public native int RefuseRecvFile(int fileID);
	    public native int AbortRecvFile(int fileID);
	    public native int AcceptRecvFile(int fileID);
	    public native int AbortSendFile(int fileID);

}
