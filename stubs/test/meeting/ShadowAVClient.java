/*
 * Stand-in for the native AVNetMeeting library behind the project's JNI bridge com.av.client: a Robolectric shadow
 * that skips the loadLibrary and answers the native methods against MeetingServer, calling back the bridge's own
 * EventNotify object (mEventNotify) as the native side does. Camera frames and audio are only counted.
 */
package meeting;

import com.av.client;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.charset.StandardCharsets;

@Implements(client.class)
public class ShadowAVClient implements MeetingServer.Member {

	@RealObject
	private client real;
	private int id = -1;

	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected void init() {
	}

	@Implementation
	protected void ConnectServer(String ip, short dstPort) {
		id = MeetingServer.get().connect(this);
	}

	@Implementation
	protected void EntryMeeting(int meetingID, String roomPassword, String memberName, boolean isSendAudio, boolean isSendVideo) {
		// both callers pass (room, room password, member name)
		MeetingServer.get().enter(id, meetingID, roomPassword, memberName);
	}

	@Implementation
	protected void SendMessage(String msg) {
		MeetingServer.get().say(id, msg);
	}

	@Implementation
	protected void SendFrame(byte[] buff, boolean isKeyframe) {
		MeetingServer.get().media(id, true);
	}

	@Implementation
	protected void SendAudio(byte[] adpcmbuf, int dwFrameLen) {
		MeetingServer.get().media(id, false);
	}

	@Implementation
	protected void ExitMeeting() {
		MeetingServer.get().exit(id);
	}

	@Implementation
	protected void release() {
		MeetingServer.get().disconnect(id);
		id = -1;
	}

	private void notify(String method, ClassParameter<?>... args) {
		Object events = ReflectionHelpers.getField(real, "mEventNotify");
		ReflectionHelpers.callInstanceMethod(events, method, args);
	}

	public void online(int memberId) {
		notify("OnRecvOnLine", ClassParameter.from(int.class, memberId), ClassParameter.from(char[].class, new char[0]),
				ClassParameter.from(boolean.class, true), ClassParameter.from(byte[].class, new byte[0]), ClassParameter.from(short.class, (short) 0));
	}

	public void entered(int roomId, int memberId) {
		// the room first, as the video screen reads it
		notify("OnMemberEntryRoom", ClassParameter.from(int.class, roomId), ClassParameter.from(int.class, memberId),
				ClassParameter.from(boolean.class, true), ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0));
	}

	public void exited(int memberId) {
		notify("OnMemberExitRoom", ClassParameter.from(int.class, memberId), ClassParameter.from(int.class, 0), ClassParameter.from(boolean.class, false));
	}

	public void message(String fromName, String text) {
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		notify("OnRecvMessage", ClassParameter.from(byte[].class, fromName.getBytes(StandardCharsets.UTF_8)),
				ClassParameter.from(byte[].class, data), ClassParameter.from(int.class, data.length));
	}

	public void disconnected() {
		notify("OnDisconnect");
	}
}
