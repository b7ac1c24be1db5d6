/*
 * Keeps one process-wide wrapper around a com.av client, forwards meeting, media and message calls
 * to it, and routes the client's events through the inner relay. getInstance builds the singleton
 * lazily and rebuilds the relay or the client when release has cleared them. The relay's listener
 * can be swapped with setCallBack without recreating the client. The relay also maintains
 * isConnected, which exit reads to decide whether to leave the meeting. The pass-through methods
 * dereference mClient directly, so after release, getInstance must run before any of them.
 */
package com.valdavel.doctorQH.manager;

import com.av.ClientCallBack;
import com.av.OnEventNotifyListener;
import com.av.OnRemoteListener;
import com.av.client;

public class ClientManager {

	private static final String TAG = "ClientManager";

	private static ClientManager manager;

	private client mClient;
	private CallBackSub callBack;
	private boolean isConnected = false;

	public static ClientManager getInstance() {
		return getInstance(null);
	}

	/**
	 * The callBack argument is used only when the singleton or its relay is created. If a relay
	 * already exists, it keeps its listener, and callers must use setCallBack to replace it.
	 */
	public static ClientManager getInstance(ClientCallBack callBack) {
		if (manager == null) {
			manager = new ClientManager(callBack);
		}
		// These two checks restore what release() nulls, so the same instance can be reused after
		// release.
		if (manager.callBack == null) {
			manager.callBack = manager.new CallBackSub();
			manager.callBack.setCallBack(callBack);
		}
		if (manager.mClient == null) {
			manager.mClient = new client(manager.callBack, manager.callBack);
			manager.mClient.init();
		}
		return manager;
	}

	private ClientManager() {
		this(null);
	}

	private ClientManager(ClientCallBack callBack) {
		this.callBack = new CallBackSub();
		this.callBack.setCallBack(callBack);
		mClient = new client(this.callBack, this.callBack);
		mClient.init();
	}

	/**
	 * Builds and initializes a fresh client on the existing relay. It does not release the
	 * previous client; releaseClient does that separately.
	 */
	public void initClient() {
		mClient = new client(this.callBack, this.callBack);
		mClient.init();
	}

	/**
	 * Passing null silences every event while the client keeps running.
	 */
	public void setCallBack(ClientCallBack callBack) {
		this.callBack.setCallBack(callBack);
	}

	public boolean isConnected() {
		return isConnected;
	}

	public void connectServer() {
		// isConnected is not set here. It becomes true only when the relay receives OnRecvOnLine,
		// and OnConnectFail clears it.
		mClient.ConnectServer("203.0.113.10", (short) 6);
	}

	public void exit() {
		// ExitMeeting is sent only while connected. Detaching the listener afterwards stops events
		// reaching the old caller, but the client and relay stay alive.
		if (mClient != null && isConnected) {
			mClient.ExitMeeting();
		}
		if (callBack != null) {
			callBack.setCallBack(null);
		}
	}

	public void releaseClient() {
		if (mClient != null) {
			// The reference is copied for the worker thread. mClient keeps pointing at the same
			// client until initClient replaces it.
			final client oldClient = mClient;
			new Thread(new Runnable() {

				@Override
				public void run() {
					oldClient.release();
				}
			}).start();
		}
		// Cleared at once, without waiting for the release thread to finish.
		isConnected = false;
	}

	/**
	 * callBack is cleared before the background release finishes, so setCallBack and initClient
	 * throw until getInstance rebuilds it; mClient becomes null at once, and the worker frees the old client.
	 */
	public void release() {
		// exit must run first, while mClient and isConnected still hold. After the clearing below,
		// ExitMeeting would be skipped.
		exit();
		callBack = null;
		if (mClient != null) {
			final client oldClient = mClient;
			// Because mClient is nulled before the thread starts, the next getInstance creates a
			// new client instead of reusing the one being released.
			mClient = null;
			new Thread(new Runnable() {

				@Override
				public void run() {
					oldClient.release();
					System.gc();
				}
			}).start();
		}
		isConnected = false;
		System.gc();
	}

	public void SetVideoFrameRate(int frameRate) {
		mClient.SetVideoFrameRate(frameRate);
	}

	public void SetMyMemberName(String name) {
		mClient.SetMyMemberName(name);
	}

	public void SendFrame(byte[] data, boolean isKeyFrame) {
		mClient.SendFrame(data, isKeyFrame);
	}

	public void SendAudio(byte[] audio, int length) {
		mClient.SendAudio(audio, length);
	}

	public void EntryMeeting(int meetingId, String memberName, String password,
			boolean isSendAudio, boolean isSendVideo) {
		mClient.EntryMeeting(meetingId, memberName, password, isSendAudio,
				isSendVideo);
	}

	public void SetDeviceState(boolean IsCam, boolean IsMic) {
		mClient.SetDeviceState(IsCam, IsMic);
	}

	public int GetNetworkState(int Mode) {
		return mClient.GetNetworkState(Mode);
	}

	public void AssignOneShow(int nMemberID) {
		mClient.AssignOneShow(nMemberID);
	}

	public void ExitOneShow(int nMemberID) {
		mClient.ExitOneShow(nMemberID);
	}

	public void AssignOneTalk(int nMemberID) {
		mClient.AssignOneTalk(nMemberID);
	}

	public void ExitOneTalk(int nMemberID) {
		mClient.ExitOneTalk(nMemberID);
	}

	public void SendMessage(String sMessage) {
		mClient.SendMessage(sMessage);
	}

	public void ExitMeeting() {
		mClient.ExitMeeting();
	}

	public void KickOne(int nMemberID) {
		mClient.KickOne(nMemberID);
	}

	/**
	 * Registered with the client as both event and remote listener. Each override forwards to the
	 * current ClientCallBack and drops the event when none is set. The connection events also
	 * write the outer isConnected.
	 */
	class CallBackSub implements OnEventNotifyListener, OnRemoteListener {

		private ClientCallBack callBack;

		private String id;

		private CallBackSub() {
			// Gives a non-negative int as text, from 0 up to Integer.MAX_VALUE - 1. For example,
			// 0.5 * 2147483647 truncates to 1073741823.
			id = String.valueOf((int) (Math.random() * Integer.MAX_VALUE));
		}

		private void setCallBack(ClientCallBack callBack) {
			this.callBack = callBack;
		}

		@Override
		public void OnNotifyOneInfo(int memberID, byte[] info) {
			if (callBack != null) {
				callBack.OnNotifyOneInfo(memberID, info);
			}
		}

		@Override
		public void OnAssignShow(char Role) {
			if (callBack != null) {
				callBack.OnAssignShow(Role);
			}
		}

		@Override
		public void OnMemberExitRoom(int MemberID, int AVFlag, boolean bKick) {
			if (callBack != null) {
				callBack.OnMemberExitRoom(MemberID, AVFlag, bKick);
			}
		}

		@Override
		public void OnMemberEntryRoom(int MemberID, int AVFlag,
				boolean ischairman, int accountID, int roomNo) {
			if (callBack != null) {
				callBack.OnMemberEntryRoom(MemberID, AVFlag, ischairman,
						accountID, roomNo);
			}
		}

		@Override
		public void OnListMembers(int[] MemberIDList) {
			if (callBack != null) {
				callBack.OnListMembers(MemberIDList);
			}
		}

		@Override
		public void OnRecvMessage(byte[] name, byte[] content,
				int contentLength) {
			if (callBack != null) {
				callBack.OnRecvMessage(name, content, contentLength);
			}
		}

		@Override
		public void OnRecvOnLine(int MemberID, char[] RoomPSW, boolean AllReady,
				byte[] Machine, short ProfileVer) {
			// The flag is set before forwarding, so a listener that calls isConnected() inside
			// this callback already sees true.
			isConnected = true;
			if (callBack != null) {
				callBack.OnRecvOnLine(MemberID, RoomPSW, AllReady, Machine,
						ProfileVer);
			}
		}

		@Override
		public void OnDisconnect() {
			// Cleared before forwarding, so the listener sees false during its own OnDisconnect
			// handling.
			isConnected = false;
			if (callBack != null) {
				callBack.OnDisconnect();
			}
		}

		@Override
		public void OnConnectFail() {
			isConnected = false;
			if (callBack != null) {
				callBack.OnConnectFail();
			}
		}

		@Override
		public void OnRemotePaint(int MemberID, int VideoID, boolean isvideo,
				byte[] dib, int dwSize, boolean isFullScreen) {
			if (callBack != null) {
				callBack.OnRemotePaint(MemberID, VideoID, isvideo, dib,
						dwSize, isFullScreen);
			}
		}

		@Override
		public void OnRemotePlay(int MemberID, int VideoID, boolean isVideo,
				byte[] content, int contentLength, short width, int height) {
			if (callBack != null) {
				callBack.OnRemotePlay(MemberID, VideoID, isVideo, content,
						contentLength, width, height);
			}
		}
	}
}
