package com.av;

/**
 * Media callbacks for remote video frames and audio packets.
 */
public interface IAVCallback {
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
	void OnRemotePaint(int memberID, int nMemberID, boolean isKeyFrame, byte[] data, int nLen,
					   boolean isKeyFrame2);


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
	void OnRemotePlay(int memberID, int nMemberID, boolean isKeyFrame, byte[] data, int nLen,
					  short memberID2, int date);
}
