package com.av;

/**
 * No-op implementation of every event and media callback, meant to be subclassed so that only the
 * needed methods are overridden.
 */
public class ClientCallBack  {

	/**
	 * 指定某人共享显示
	 */
	public void OnAssignShow(char nSeat) {

	}

	/**
	 * 连接服务器失败
	 */
	public void OnConnectFail() {

	}

	/**
	 * 连接服务器断开
	 */
	public void OnDisconnect() {

	}

	/**
	 * on_list_members 会议成员列表
	 * 
	 * @param memberList
	 *            成员列表
	 */
	public void OnListMembers(int[] memberList) {

	}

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
	public void OnMemberEntryRoom(int memberID, int nGroupID,
			boolean isVideoDevice, int nPaintID, int b) {

	}

	/**
	 * 某人退出会议
	 * 
	 * @param memberID
	 *            某人代号
	 * @param nGroupID
	 *            所在组代号
	 */
	public void OnMemberExitRoom(int memberID, int nGroupID,
			boolean isVideoDevice) {

	}

	/**
	 * 会控消息
	 */
	public void OnNotifyOneInfo(int memberID, byte[] info) {

	}

	/**
	 * 远程视频数据
	 * 
	 * @param memberID
	 *            某人代号
	 * @param nMemberID
	 *            本地角色
	 * @param isKeyFrame
	 *            I帧
	 * @param data
	 *            画图数据
	 * @param nLen
	 *            数据大小
	 */
	public void OnRemotePaint(int memberID, int nMemberID, boolean isKeyFrame,
			byte[] data, int nLen, boolean isKeyFrame2) {

	}

	/**
	 * 远程音频数据
	 * 
	 * @param memberID
	 *            某人代号
	 * @param nMemberID
	 *            本地角色
	 * @param isKeyFrame
	 *            I帧
	 * @param nLen
	 *            数据大小
	 * @param memberID2
	 *            某人代号
	 * @param date
	 *            时间戳
	 */
	public void OnRemotePlay(int memberID, int nMemberID, boolean isKeyFrame,
			byte[] data, int nLen, short memberID2, int date) {

	}

	/**
	 * 开启收发数据包
	 * 
	 * @param pData
	 *            数据
	 */
	public void OnRecvMessage(byte[] pData, byte[] srcID, int nDataLen) {

	}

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
	public void OnRecvOnLine(int memberID, char[] MemberName, boolean isOnline,
			byte[] memberIns, short memberSts) {

	}
}
