package com.av;

import java.nio.Buffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

public class client {

	/**
	 * These handles are not set anywhere in Java, so they are presumably left for the native layer
	 * to fill in.
	 */
	private long mClientHandler = 0;
	private long mAVCallbackHandler = 0;
	private long mEventNotifyHandler = 0;
	/**
	 * The native side reports events through these inner objects, which pass each one on to the
	 * current listener.
	 */
	private EventNotify mEventNotify = new EventNotify();
	private AVCallback mAVCallback = new AVCallback();
	private IEventNotify evenNotifyListener = null;
	private IAVCallback remoteListener = null;
	static String TAG = "Client";

	static {
		// Loads when the class is first initialized; every native method below needs this library.
		System.loadLibrary("AVNetMeeting");
	}

	/**
	 * Either listener may be null; the inner dispatchers check for null before each call.
	 */
	public client(OnRemoteListener remoteListener,	OnEventNotifyListener evenNotifyListener) {
		this.remoteListener = remoteListener;
		this.evenNotifyListener = evenNotifyListener;
	}

	/**
	 * 设置远程视频监听器
	 */
	public void setAVCallBack(OnRemoteListener listener) {
		remoteListener = listener;
	}

	/*
	 * [接口] 设置回调
	 */
	public void setOnEventNotifyListener(OnEventNotifyListener listener) {
		evenNotifyListener = listener;
	}

	/**
	 * Characters outside US-ASCII are replaced during encoding. array() returns the whole backing
	 * array, which can be longer than the encoded data.
	 */
	private byte[] getBytes(char[] chars) {
		Charset charset = Charset.forName("US-ASCII");
		CharBuffer buffer = CharBuffer.allocate(chars.length);
		buffer.put(chars);
		((Buffer) buffer).flip();
		return charset.encode(buffer).array();
	}

	/**
	 * 视频帧
	 * 
	 * @param buff
	 *            图片数据
	 * @param isKeyframe
	 *            是否关键帧
	 */
	public native void SendFrame(byte[] buff, boolean isKeyframe);

	/**
	 * 音频包
	 * 
	 * @param adpcmbuf
	 *            音频包数据
	 * @param dwFrameLen
	 *            包的长度
	 */
	public native void SendAudio(byte[] adpcmbuf, int dwFrameLen);

	/**
	 * 设置采集音频和视频设备状态（是否打开）
	 * 
	 * @param isAudio
	 *            音频设备状态
	 * @param isVideo
	 *            视频设备状态
	 */
	public native void SetDeviceState(boolean isAudio, boolean isVideo);

	/**
	 * 设定发送窗口ID
	 */
	public native void AssignOneShow(int nSeat);

	/**
	 * 指定发送窗口释放
	 */
	public native void ExitOneShow(int nSeat);

	/**
	 * 获取远程会员网络状态
	 * 
	 * @param memberID
	 *            会员ID
	 * @return 当前状态
	 */
	public native int GetNetworkState(int memberID);

	/**
	 * 发送文本信息
	 * 
	 * @param msg
	 *            消息
	 */
	public native void SendMessage(String msg);

	/**
	 * SetMyMemberName 告诉服务器自己的名字
	 * 
	 * @param userName
	 *            名字
	 */
	public native void SetMyMemberName(String userName);

	/**
	 * 进入会议
	 */
	public native void EntryMeeting(int meetingID, String meetname,
			String userMd5Pass, boolean is_canChatVideo,
			boolean is_tourist);

	/**
	 * 退出会议
	 */
	public native void ExitMeeting();

	/**
	 * 连接服务器
	 * 
	 * @param ip
	 *            服务器地址
	 * @param dstPort
	 *            目标端口
	 */

	public native void ConnectServer(String ip, short dstPort);

	public native void KickOne(int seatID);

	/**
	 * 设置要一视频帧率
	 * 
	 * @param firm
	 *            帧率
	 */
	public native void SetVideoFrameRate(int firm);

	public native void init();

	public native void release();

	/*
	 * [方法] 连麦上课起。
	 */
	public native void AssignOneTalk(int nSeat);

	/*
	 * [方法] 连麦下课。
	 */
	public native void ExitOneTalk(int nSeat);

	/**
	 * Not used from Java in this class.
	 */
	public long mDummy = 0;

	/**
	 * Receiver for native media callbacks; drops the data when no remote listener is set.
	 */
	class AVCallback {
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
		void OnRemotePaint(int memberID, int nMemberID, boolean isKeyFrame,byte[] data, int nLen,boolean isKeyFrame2) {
			// The listener is read on each call, so swapping it with setAVCallBack takes effect on
			// the next frame.
			if (remoteListener != null)
				remoteListener.OnRemotePaint(memberID, nMemberID, isKeyFrame,data, nLen,isKeyFrame2);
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
		void OnRemotePlay(int memberID, int nMemberID, boolean isKeyFrame,byte[] data, int nLen, short memberID2, int date) {
			if (remoteListener != null) {
				remoteListener.OnRemotePlay(memberID, nMemberID, isKeyFrame,data, nLen, memberID2, date);
			}
		}
	}

	/**
	 * Receiver for native conference events; each event is silently dropped while no listener is
	 * set.
	 */
	class EventNotify {
		/**
		 * 会控消息
		 */
		void OnNotifyOneInfo(int memberID, byte[] info) {
			if (evenNotifyListener != null)
				evenNotifyListener.OnNotifyOneInfo(memberID, info);
		}

		/**
		 * 指定某人共享显示
		 */
		void OnAssignShow(char nSeat) {
			if (evenNotifyListener != null)
				evenNotifyListener.OnAssignShow(nSeat);
		}

		/**
		 * 某人退出会议
		 * 
		 * @param memberID
		 *            某人代号
		 * @param nGroupID
		 *            所在组代号
		 */
		void OnMemberExitRoom(int memberID, int nGroupID, boolean isVideoDevice) {
			if (evenNotifyListener != null) {
				evenNotifyListener.OnMemberExitRoom(memberID, nGroupID,isVideoDevice);
			}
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
		void OnMemberEntryRoom(int memberID, int nGroupID,boolean isVideoDevice, int nPaintID, int b) {
			if (evenNotifyListener != null) {
				evenNotifyListener.OnMemberEntryRoom(memberID, nGroupID,isVideoDevice, nPaintID, b);
			}
		}
		/**
		 * on_list_members 会议成员列表
		 * 
		 * @param memberList
		 *            成员列表
		 */
		void OnListMembers(int[] memberList) {
			if (evenNotifyListener != null) {
				evenNotifyListener.OnListMembers(memberList);
			}
		}

		/**
		 * 开启收发数据包
		 * 
		 * @param pData
		 *            数据
		 */
		void OnRecvMessage(byte[] pData, byte[] srcID, int nDataLen) {
			if (evenNotifyListener != null) {
				evenNotifyListener.OnRecvMessage(pData,srcID, nDataLen);
			}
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
		void OnRecvOnLine(int memberID, char[] MemberName, boolean isOnline,byte[] memberIns, short memberSts) {
			if (evenNotifyListener != null) {
				evenNotifyListener.OnRecvOnLine(memberID, MemberName,isOnline, memberIns, memberSts);
			}
		}

		/**
		 * 连接服务器断开
		 */
		void OnDisconnect() {
			if (evenNotifyListener != null) {
				evenNotifyListener.OnDisconnect();
			}
		}

		/**
		 * 连接服务器失败
		 */
		void OnConnectFail() {
			if (evenNotifyListener != null) {
				evenNotifyListener.OnConnectFail();
			}
		}
	}

}
