/*
 * Runs the remote clinic's video features against two in-process servers, both singletons reset
 * before each test: MeetingServer holds the AV meeting rooms and MessageServer carries the message
 * channel. setUp also clears cached static state in ClientManager, ChatSQLiteHelper and the chat
 * SDK's listener list by reflection. tearDown destroys any VideoMessageService kept in the field
 * and releases the AV client. startService must run before ring: the service has to be connected
 * and bound before a call sent as d3001 can start the guide screen. Other tests cover the meeting
 * text chat, an invite over the chat SDK, the services a login starts, and reconnection.
 */
package com.valdavel.doctorQH.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.lib.MipcaActivityCaptureTest;
import com.hyphenate.chat.EMClient;
import com.valdavel.doctorQH.manager.ClientManager;
import com.valdavel.doctorQH.model.ChatMessage;
import com.valdavel.doctorQH.model.RomateClinicDoctor;
import com.valdavel.doctorQH.service.ChatMessageService;
import com.valdavel.doctorQH.sqlite.ChatSQLiteHelper;
import com.valdavel.doctorQH.service.VideoMessageService;
import com.valdavel.message.CdxtMessageService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import backend.Backend;
import meeting.MeetingServer;
import meeting.MessageServer;

/** Video consultation: text chat in the AV meeting, the incoming video call and the message service behind it. */
@RunWith(RobolectricTestRunner.class)
public class VideoConsultTest {

	/**
	 * Kept in a field so tearDown can destroy it. It stays null in tests that never start the
	 * service.
	 */
	private ServiceController<VideoMessageService> service;

	@Before
	public void setUp() {
		MeetingServer.get().reset();
		MessageServer.get().reset();
		ReflectionHelpers.setStaticField(ClientManager.class, "manager", null); // a new app's AV client
		ReflectionHelpers.setStaticField(ChatSQLiteHelper.class, "instance", null); // a new app's chat store
		((List<?>) ReflectionHelpers.getField(EMClient.getInstance().chatManager(), "listeners")).clear(); // a new app's chat SDK
		// user_name is the name that the text chat and the meeting show for the user.
		RuntimeEnvironment.getApplication().getSharedPreferences("com.valdavel.doctorQH", Context.MODE_PRIVATE).edit()
				.putBoolean("has_login", true).putString("identyId", "5001").putString("user_name", "张三").commit();
	}

	@After
	public void tearDown() {
		// The service is destroyed only when a test kept one here. The AV client is released after
		// every test.
		if (service != null) service.destroy();
		ClientManager.getInstance().release();
	}

	@Test
	public void aTextMessageIsSentToAndReceivedFromTheDoctorInTheMeeting() throws Exception {
		RomateClinicMainActivity main;
		int row;
		do { // the demo list has random doctors, some online
			main = Robolectric.buildActivity(RomateClinicMainActivity.class).setup().get();
			ListView list = (ListView) main.findViewById(R.id.list_view);
			// Row 0 is skipped. The loop stops at the first doctor whose onLine is "1", and
			// otherwise ends at the adapter's count.
			for (row = 1; row < list.getAdapter().getCount(); row++)
				if ("1".equals(((RomateClinicDoctor) list.getAdapter().getItem(row)).onLine)) break;
		} while (row == 11);
		// Opening the main screen has already connected the shared AV client.
		assertTrue(ClientManager.getInstance().isConnected());
		ListView list = (ListView) main.findViewById(R.id.list_view);
		RomateClinicDoctor doctor = (RomateClinicDoctor) list.getAdapter().getItem(row);
		list.performItemClick(null, row, row);
		// Tapping a doctor opens a popup menu, and its txt entry starts the text chat.
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		menu.getContentView().findViewById(R.id.txt).performClick();
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(RomateTextChatActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("张三", open.getStringExtra("user_name"));

		RomateTextChatActivity chat = Robolectric.buildActivity(RomateTextChatActivity.class, open).setup().get();
		// Building the chat screen joins meeting room 100 under the user's name from the
		// preferences.
		assertEquals("[张三]", MeetingServer.get().members(100).toString());
		// The doctor joins the same room as a peer. Its heard list records the lines said in the
		// room, as the final assert shows.
		MeetingServer.Peer other = MeetingServer.get().join(100, "", doctor.name);
		other.say("您好，请描述一下症状");
		((EditText) chat.findViewById(R.id.input_text)).setText("咳嗽两周了");
		chat.findViewById(R.id.send_msg).performClick();
		// The adapter holds the doctor's greeting and the user's message once both have come
		// through.
		MipcaActivityCaptureTest.idleUntil(() -> ((ListView) chat.findViewById(R.id.content)).getAdapter().getCount() == 2);

		ListView content = (ListView) chat.findViewById(R.id.content);
		assertEquals(2, content.getAdapter().getCount());
		TextView mine = (TextView) content.getAdapter().getView(1, null, content).findViewById(R.id.msg_text);
		assertEquals("咳嗽两周了", mine.getText().toString());
		// The doctor spoke before the user sent, so the peer heard its own line first and the
		// user's second.
		assertEquals("[" + doctor.name + ": 您好，请描述一下症状, 张三: 咳嗽两周了]", other.heard.toString());
	}

	/** The message service as login starts it, connected to the message stand-in; screens bind to it. */
	private VideoMessageService startService() throws Exception {
		// Creates the service and delivers one start with flags 0 and start id 1.
		service = Robolectric.buildService(VideoMessageService.class).create().startCommand(0, 1);
		MipcaActivityCaptureTest.idleUntil(() -> service.get().isConnect());
		// Registers the service's binder for its component, so a screen's bindService gets this
		// instance.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), VideoMessageService.class), service.get().onBind(null));
		return service.get();
	}

	/** The doctor calls; the service opens the guide screen. */
	private RomateVedioChatGuideActivity ring() throws Exception {
		// sendAs reports whether the message was delivered. The comma-separated body carries the
		// call kind, room id, room password and three caller lines.
		assertTrue(MessageServer.get().sendAs("d3001", "5001", "message_video_send,8801,pw88,市第一人民医院,心内科,赵医生", 0));
		MipcaActivityCaptureTest.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(RomateVedioChatGuideActivity.class.getName(), call.getComponent().getClassName());
		RomateVedioChatGuideActivity guide = Robolectric.buildActivity(RomateVedioChatGuideActivity.class, call).setup().get();
		MipcaActivityCaptureTest.idleUntil(() -> true);
		return guide;
	}

	@Test
	public void anIncomingCallShowsTheCallerAndAcceptingOpensTheVideoInTheDoctorsRoom() throws Exception {
		startService();
		RomateVedioChatGuideActivity guide = ring();
		// The three caller lines of the message become the description, joined by newlines.
		assertEquals("市第一人民医院\n心内科\n赵医生  邀请你视频聊天", ((TextView) guide.findViewById(R.id.description)).getText().toString());

		guide.findViewById(R.id.accept).performClick();
		assertTrue(guide.isFinishing());
		// Accepting answers the doctor with code 200 before the video screen starts.
		assertEquals("[message_video_arrived,200]", MessageServer.get().inbox("d3001").toString());
		Intent video = shadowOf(guide).getNextStartedActivity();
		assertEquals(RomateVedioChatActivity.class.getName(), video.getComponent().getClassName());
		// The room id and password are passed on from the call message.
		assertEquals(8801, video.getIntExtra("roomId", -1));
		assertEquals("pw88", video.getStringExtra("roomPass"));

		// the doctor is in the room already; the video screen enters it as the user
		MeetingServer.get().join(8801, "pw88", "赵医生");
		// Registers a front-facing camera at index 0 for the video screen to open.
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(0, front);
		ActivityController<RomateVedioChatActivity> call = Robolectric.buildActivity(RomateVedioChatActivity.class, video).setup();
		RomateVedioChatActivity chat = call.get();
		assertEquals("赵医生", ((TextView) chat.findViewById(R.id.title)).getText().toString());
		// Entering the room adds the user next to the doctor who joined first.
		assertEquals("[赵医生, 张三]", MeetingServer.get().members(8801).toString());

		// hanging up tells the doctor and leaves the room
		MipcaActivityCaptureTest.idleUntil(() -> true);
		chat.findViewById(R.id.exit).performClick();
		assertTrue(chat.isFinishing());
		// Pausing, stopping and destroying the controller runs the screen's teardown. After it the
		// inbox holds the earlier 200 and the 400 hang-up, and only the doctor remains in the
		// room.
		call.pause().stop().destroy();
		assertEquals("[message_video_arrived,200, message_video_arrived,400]", MessageServer.get().inbox("d3001").toString());
		assertEquals("[赵医生]", MeetingServer.get().members(8801).toString());
	}

	@Test
	public void aVideoInviteThroughTheChatServiceRingsWithTheCallersName() throws Exception {
		// The chat service signs into the SDK with user_id, so user_id is set before the service
		// starts.
		AccountSteps.prefs().edit().putString("user_id", "u5001").commit();
		ServiceController<ChatMessageService> chat = Robolectric.buildService(ChatMessageService.class).create().startCommand(0, 1);
		// Waits for the SDK's login as u5001. A short sleep then follows before anything is sent.
		MipcaActivityCaptureTest.idleUntil(() -> "u5001".equals(EMClient.getInstance().getCurrentUser()));
		Thread.sleep(200);
		ChatMessage invite = new ChatMessage();
		invite.setId("v1");
		invite.setSenderId("d3001");
		invite.setSenderName("赵医生");
		invite.setReceiverId("u5001");
		// The invite carries type 03, room 8801 and its password, as the guide screen reads them
		// below.
		invite.setMsgType("03");
		invite.setRoomId(8801);
		invite.setRoomPass("pw88");
		invite.setSendTime("2026-12-17 10:00:00");
		EMClient.getInstance().chatManager().sendMessage(invite.createEMMeaage("d3001"));
		// The started activity is read with no idling between, so the service reacts to the invite
		// synchronously.
		Intent ring = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		chat.destroy();
		assertEquals(RomateVedioChatGuideActivity.class.getName(), ring.getComponent().getClassName());
		assertEquals(8801, ring.getIntExtra("roomId", -1));
		RomateVedioChatGuideActivity guide = Robolectric.buildActivity(RomateVedioChatGuideActivity.class, ring).setup().get();
		assertTrue(((TextView) guide.findViewById(R.id.description)).getText().toString().endsWith("赵医生  邀请你视频聊天"));
	}

	@Test
	public void decliningEndsTheCallAndTheDoctorHangingUpClosesTheGuide() throws Exception {
		startService();
		RomateVedioChatGuideActivity guide = ring();
		// cancle declines the call: the doctor gets code 400 and no video screen starts.
		guide.findViewById(R.id.cancle).performClick();
		assertTrue(guide.isFinishing());
		assertEquals("[message_video_arrived,400]", MessageServer.get().inbox("d3001").toString());
		assertEquals(null, shadowOf(guide).getNextStartedActivity());

		// A second call rings the same way. The doctor then sends 400 itself, and the open guide
		// closes with a toast.
		final RomateVedioChatGuideActivity again = ring();
		assertTrue(MessageServer.get().sendAs("d3001", "5001", "message_video_arrived,400", 0));
		MipcaActivityCaptureTest.idleUntil(again::isFinishing);
		assertTrue(again.isFinishing());
		assertEquals("对方关闭了视频聊天", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void loggingInStartsTheMessageServicesAndTheVideoServiceConnectsAsTheUser() throws Exception {
		// Clearing the preferences first makes this a login from a logged-out state.
		AccountSteps.prefs().edit().clear().commit();
		// This class has no inherited backend, so the login gets its own backend for just that
		// call. finally stops it even when the login throws.
		Backend backend = new Backend();
		backend.start(0);
		backend.proxyHere();
		try {
			AccountSteps.logIn(new Intent(), AccountSteps.ID, AccountSteps.PWD);
		} finally {
			backend.stop();
		}
		List<String> started = new ArrayList<>();
		Intent video = null;
		// Drains every recorded service start in order. The expected order is video, chat, then
		// the Cdxt message service.
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
			started.add(i.getComponent().getClassName());
			if (i.getComponent().getClassName().equals(VideoMessageService.class.getName())) video = i;
		}
		assertEquals(Arrays.asList(VideoMessageService.class.getName(), ChatMessageService.class.getName(),
				CdxtMessageService.class.getName()), started);
		// The service is built from the login's own intent, so it connects with exactly what the
		// login passed.
		service = Robolectric.buildService(VideoMessageService.class, video).create().startCommand(0, 1);
		MipcaActivityCaptureTest.idleUntil(() -> service.get().isConnect());
		// Being online under the login's id shows the service connected as that user.
		assertTrue(MessageServer.get().isOnline(AccountSteps.ID));
	}

	@Test
	public void theMessageServiceReconnectsAfterTheServerDropsIt() throws Exception {
		final VideoMessageService s = startService();
		// connects records one entry per connection, by user id.
		assertEquals("[5001]", MessageServer.get().connects.toString());
		// drop cuts the connection on the server side.
		MessageServer.get().drop("5001");
		// The service first notices the loss.
		MipcaActivityCaptureTest.idleUntil(() -> !s.isConnect());
		assertFalse(MessageServer.get().isOnline("5001"));
		// It then reconnects by itself, adding a second entry.
		MipcaActivityCaptureTest.idleUntil(s::isConnect);
		assertTrue(s.isConnect());
		assertEquals("[5001, 5001]", MessageServer.get().connects.toString());
	}
}
