package com.av;

/**
 * Conference event callbacks for connection state, membership, messages and online status.
 */
public interface IEventNotify {

	/**
	 * 指定某人共享显示
	 */
	void OnAssignShow(char nSeat);

	/**
	 * 连接服务器失败
	 */
	void OnConnectFail();

	/**
	 * 连接服务器断开
	 */
	void OnDisconnect();

	/**
	 * on_list_members 会议成员列表
	 * 
	 * @param memberList
	 *            成员列表
	 */
	void OnListMembers(int[] memberList);

	/**
	 * 某人进入会议
	 * 
	 * @param memberID
	 *            某人代号
	 * @param nGroupID
	 *            所在组代号
	 * @param isVideoDevice
	 *            视频采集设备是否可用
	 * @param nPaintID
	 *            共享窗口索引
	 */
	void OnMemberEntryRoom(int memberID, int nGroupID, boolean isVideoDevice, int nPaintID, int b);

	/**
	 * 某人退出会议
	 * 
	 * @param memberID
	 *            某人代号
	 * @param nGroupID
	 *            所在组代号
	 */
	void OnMemberExitRoom(int memberID, int nGroupID, boolean isVideoDevice);

	/**
	 * 会控消息
	 */
	void OnNotifyOneInfo(int memberID, byte[] info);

	/**
	 * 开启收发数据包
	 * 
	 * @param pData
	 *            数据
	 */
	void OnRecvMessage(byte[] pData, byte[] srcID, int nDataLen);

	/**
	 * 会议成员在线状态
	 * 
	 * @param memberID
	 *            某人代号
	 * @param MemberName
	 *            每人的名字
	 * @param isOnline
	 *            是否在线
	 * @param memberIns
	 *            所有再线用户的目标代号
	 * @param memberSts
	 *            所有在线人的状态描述
	 */
	void OnRecvOnLine(int memberID, char[] MemberName, boolean isOnline, byte[] memberIns,
					  short memberSts);
}
