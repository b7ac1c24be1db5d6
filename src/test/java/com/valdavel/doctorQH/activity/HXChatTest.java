/*
 * Exercises the consultation chat screen against the test backend and the chat SDK: loading a
 * question's history, sending text and a camera photo, opening a picture full size, receiving
 * doctor replies through ChatMessageService, and refusing input once a consultation has ended.
 * Each test opens HXChatActivity through open with the same doctor extras. It then waits on the
 * message list adapter's row count and checks both the visible rows and what ChatUtil reads back
 * from the local store for user u5001. setUp resets the logged-in user in shared preferences, the
 * chat store singleton and the SDK's listener list before each test.
 */
package com.valdavel.doctorQH.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.hyphenate.chat.EMClient;
import com.hyphenate.easeui.ui.EaseShowBigImageNewActivity;
import com.hyphenate.easeui.widget.EaseChatMessageListNew;
import com.valdavel.doctor.R;
import com.valdavel.doctorQH.lib.MipcaActivityCaptureTest;
import com.valdavel.doctorQH.model.ChatMessage;
import com.valdavel.doctorQH.model.RomateClinicDoctor2;
import com.valdavel.doctorQH.service.ChatMessageService;
import com.valdavel.doctorQH.sqlite.ChatSQLiteHelper;
import com.valdavel.doctorQH.util.ChatUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import backend.WithBackend;

/** The consultation chat opened from "my questions": history, sending text and pictures, the doctor's replies. */
@RunWith(RobolectricTestRunner.class)
public class HXChatTest extends WithBackend {

	@Before
	public void setUp() throws Exception {
		// The user_id u5001 written here is the key that ChatUtil lookups and the SDK's
		// current-user wait compare against.
		RuntimeEnvironment.getApplication().getSharedPreferences("com.valdavel.doctorQH", Context.MODE_PRIVATE).edit()
				.putBoolean("has_login", true).putString("identyId", "5001").putString("user_id", "u5001")
				.putString("user_name", "张三").commit();
		// Clearing the store singleton and the listener list keeps a store or listeners from an
		// earlier test in the same JVM from leaking rows or duplicate deliveries into this one.
		ReflectionHelpers.setStaticField(ChatSQLiteHelper.class, "instance", null); // a new app's chat store
		((List<?>) ReflectionHelpers.getField(EMClient.getInstance().chatManager(), "listeners")).clear(); // a new app's chat SDK
	}

	/** The chat as WZWdtwActivity opens it for a question row. */
	private static HXChatActivity open(String questionId, boolean isOver) throws Exception {
		RomateClinicDoctor2 doctor = new RomateClinicDoctor2();
		doctor.doctor = "赵医生";
		doctor.user_id = "d3001";
		// The extras are question_id, doctor and isOver; isOver true is used only by the
		// finished-consultation test.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HXChatActivity.class)
				.putExtra("question_id", questionId).putExtra("doctor", doctor).putExtra("isOver", isOver);
		return Robolectric.buildActivity(HXChatActivity.class, intent).setup().get();
	}

	private static ListAdapter rows(HXChatActivity chat) {
		// The rows are read from the ListView inside the custom message list, and its adapter
		// items are ChatMessage objects.
		return ((EaseChatMessageListNew) chat.findViewById(R.id.message_list)).getListView().getAdapter();
	}

	/**
	 * Searches depth first and returns the first view that is an instance of type and, when text
	 * is not null, whose text equals it; it returns null when nothing matches. A non-null text
	 * casts to TextView, so it only suits TextView subclasses such as Button and EditText.
	 */
	private static <T extends View> T find(View v, Class<T> type, String text) {
		if (type.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString()))) return type.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), type, text);
				if (found != null) return found;
			}
		return null;
	}

	private static void type(HXChatActivity chat, String text) {
		View menu = chat.findViewById(R.id.input_menu);
		// The text goes into the first EditText in the input menu, and then the button labelled 发送
		// is clicked; either lookup returning null throws.
		find(menu, EditText.class, null).setText(text);
		find(menu, Button.class, "发送").performClick();
	}

	@Test
	public void theChatShowsItsHistorySendsTextAndAPictureAndStoresThem() throws Exception {
		final HXChatActivity chat = open("q1", false);
		assertEquals("与 赵医生 聊天", ((TextView) chat.findViewById(R.id.title_text)).getText().toString());
		// M_36005: the question's history, not the other question's message
		MipcaActivityCaptureTest.idleUntil(() -> rows(chat).getCount() == 2);
		assertEquals("头痛多久了？有没有发烧？", ((ChatMessage) rows(chat).getItem(1)).getContent());

		// nothing typed: the chat says so and sends nothing
		type(chat, "");
		// An empty text only shows a toast, and the row count stays at 2.
		assertEquals("消息内容不能为空", ShadowToast.getTextOfLatestToast());
		assertEquals(2, rows(chat).getCount());

		type(chat, "三天了，没有发烧");
		// A sent text is appended at once and turns succeed only when the server confirms it, so
		// the wait covers both the new row and its status.
		MipcaActivityCaptureTest.idleUntil(() -> rows(chat).getCount() == 3 && "succeed".equals(((ChatMessage) rows(chat).getItem(2)).getStatus()));
		assertEquals("三天了，没有发烧", ((ChatMessage) rows(chat).getItem(2)).getContent());

		// a photo from the camera
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The take-picture button is found by the text of its string resource, not by an id.
		find(chat.findViewById(R.id.input_menu), Button.class, chat.getString(R.string.attach_take_pic)).performClick();
		Intent camera = shadowOf(chat).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera intent's EXTRA_OUTPUT path is where the chat expects the picture. An 8x8 JPEG
		// is written there before RESULT_OK is returned with no data intent.
		File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);
		MipcaActivityCaptureTest.idleUntil(() -> rows(chat).getCount() == 4 && "succeed".equals(((ChatMessage) rows(chat).getItem(3)).getStatus()));
		String url = ((ChatMessage) rows(chat).getItem(3)).getImageUrl();
		// The row shows the uploaded picture's server URL once the upload succeeds.
		assertTrue(url, url.startsWith("http://app.example:8088/rmc/files/"));
		// The part after the last slash is the key of the uploaded bytes in backend.files, and
		// their length must equal the photo file's.
		assertEquals(photo.length(), backend.files.get(url.substring(url.lastIndexOf('/') + 1)).length);
		// tapping the picture opens it full size
		View row = rows(chat).getView(3, null, (ViewGroup) chat.findViewById(R.id.message_list));
		row.findViewById(R.id.bubble).performClick();
		// The full-size screen is started from an application context, so it is read from the
		// application's shadow and not the chat activity's.
		Intent big = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(EaseShowBigImageNewActivity.class.getName(), big.getComponent().getClassName());
		assertEquals(url, big.getStringExtra("url"));
		assertFalse(Robolectric.buildActivity(EaseShowBigImageNewActivity.class, big).setup().get().isFinishing());

		// all four are kept in the local store with the server's ids
		List<ChatMessage> stored = ChatUtil.getAllMessagesByTopic(chat, "u5001", "q1");
		// The four stored messages are the two history messages, the text and the photo.
		assertEquals(4, stored.size());
		// Every stored message has a non-empty id, taken from the server's reply.
		for (ChatMessage m : stored) assertFalse(m.getId() == null || m.getId().isEmpty());
		assertEquals("三天了，没有发烧", stored.get(2).getContent());
		// The stored photo keeps its local absolute path, while the visible row shows the server
		// URL.
		assertEquals(photo.getAbsolutePath(), stored.get(3).getImageUrl());
	}

	@Test
	public void aSentTextIsStoredWithTheUserAsSenderAndTheDoctorAsReceiver() throws Exception {
		final HXChatActivity chat = open("q1", false);
		MipcaActivityCaptureTest.idleUntil(() -> rows(chat).getCount() == 2);
		type(chat, "三天了");
		MipcaActivityCaptureTest.idleUntil(() -> rows(chat).getCount() == 3 && "succeed".equals(((ChatMessage) rows(chat).getItem(2)).getStatus()));
		// Index 2 is the sent text, after the two history messages.
		ChatMessage sent = ChatUtil.getAllMessagesByTopic(chat, "u5001", "q1").get(2);
		assertEquals("张三", sent.getSenderName());
		assertEquals("赵医生", sent.getReceiverName());
	}

	@Test
	public void theDoctorsReplyReachesTheChatThroughTheMessageServiceAndIsStored() throws Exception {
		final HXChatActivity chat = open("q1", false);
		MipcaActivityCaptureTest.idleUntil(() -> rows(chat).getCount() == 2);
		// Starting the service logs the SDK in, and the wait below holds until the SDK's current
		// user is u5001.
		ServiceController<ChatMessageService> service = Robolectric.buildService(ChatMessageService.class).create().startCommand(0, 1);
		MipcaActivityCaptureTest.idleUntil(() -> "u5001".equals(EMClient.getInstance().getCurrentUser()));
		Thread.sleep(200);

		// the doctor's app sends a reply on question q1
		ChatMessage reply = new ChatMessage();
		reply.setId("c9");
		reply.setMsgId("c9");
		reply.setSenderId("d3001");
		reply.setSenderName("赵医生");
		reply.setReceiverId("u5001");
		reply.setContent("建议先测一下血压");
		reply.setMsgType("01");
		reply.setMsgTopicId("q1");
		reply.setSendTime("2026-12-17 09:10:00");
		// delivered on the chat SDK's own thread
		Thread sdk = new Thread(() -> EMClient.getInstance().chatManager().sendMessage(reply.createEMMeaage("d3001")));
		sdk.start();
		sdk.join(5000);
		assertFalse("the SDK thread is stuck", sdk.isAlive());

		// The reply must appear as the third row and also be the last stored message of q1.
		MipcaActivityCaptureTest.idleUntil(() -> rows(chat).getCount() == 3);
		assertEquals("建议先测一下血压", ((ChatMessage) rows(chat).getItem(2)).getContent());
		List<ChatMessage> stored = ChatUtil.getAllMessagesByTopic(chat, "u5001", "q1");
		assertEquals("建议先测一下血压", stored.get(stored.size() - 1).getContent());
		service.destroy();
	}

	@Test
	public void aReplyInTheSameBatchAsAVideoInviteDuringACallStillReachesTheChat() throws Exception {
		final HXChatActivity chat = open("q1", false);
		MipcaActivityCaptureTest.idleUntil(() -> rows(chat).getCount() == 2);
		ServiceController<ChatMessageService> service = Robolectric.buildService(ChatMessageService.class).create().startCommand(0, 1);
		MipcaActivityCaptureTest.idleUntil(() -> "u5001".equals(EMClient.getInstance().getCurrentUser()));
		// active true marks a video call as on screen. The batch then holds a type 03 invite with
		// a room id and a type 01 reply, and the reply must still reach the chat.
		chat.getSharedPreferences("com.valdavel.doctorQH", Context.MODE_PRIVATE).edit().putBoolean("active", true).commit(); // a video call is on screen
		ChatMessage invite = new ChatMessage();
		invite.setId("v2");
		invite.setSenderId("d3001");
		invite.setReceiverId("u5001");
		invite.setMsgType("03");
		invite.setRoomId(8801);
		ChatMessage reply = new ChatMessage();
		reply.setId("c10");
		reply.setMsgId("c10");
		reply.setSenderId("d3001");
		reply.setSenderName("赵医生");
		reply.setReceiverId("u5001");
		reply.setContent("请按时服药");
		reply.setMsgType("01");
		reply.setMsgTopicId("q1");
		reply.setSendTime("2026-12-17 09:20:00");
		// the SDK hands both over in one batch
		service.get().onMessageReceived(Arrays.asList(invite.createEMMeaage("d3001"), reply.createEMMeaage("d3001")));
		MipcaActivityCaptureTest.idleUntil(() -> rows(chat).getCount() == 3);
		assertEquals(3, rows(chat).getCount());
		assertEquals("请按时服药", ((ChatMessage) rows(chat).getItem(2)).getContent());
		service.destroy();
	}

	@Test
	public void aReplyThatArrivesWhileATextIsStillSendingKeepsItsRow() throws Exception {
		final HXChatActivity chat = open("q1", false);
		MipcaActivityCaptureTest.idleUntil(() -> rows(chat).getCount() == 2);
		// The latch holds the backend's /rmc/wz/send handler for up to ten seconds, so the typed
		// text stays unconfirmed. The original handler is kept and applied once the latch opens.
		CountDownLatch sent = new CountDownLatch(1);
		Function<JsonObject, JsonObject> send = backend.handler("/rmc/wz/send");
		backend.on("/rmc/wz/send", r -> {
			try {
				sent.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			return send.apply(r);
		});
		type(chat, "三天了");
		// The text's row appears as row 3 before the server has answered.
		MipcaActivityCaptureTest.idleUntil(() -> rows(chat).getCount() == 3);
		// the doctor answers before the server has confirmed the text
		ChatMessage reply = new ChatMessage();
		reply.setId("c11");
		reply.setMsgId("c11");
		reply.setSenderId("d3001");
		reply.setSenderName("赵医生");
		reply.setReceiverId("u5001");
		reply.setContent("量过体温吗？");
		reply.setMsgType("01");
		reply.setMsgTopicId("q1");
		// The reply's send time is one minute after now, later than the pending text, and the
		// reply is expected as row 4.
		reply.setSendTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 60000)));
		ServiceController<ChatMessageService> service = Robolectric.buildService(ChatMessageService.class).create();
		service.get().onMessageReceived(Arrays.asList(reply.createEMMeaage("d3001")));
		MipcaActivityCaptureTest.idleUntil(() -> rows(chat).getCount() == 4);
		// Releasing the send must turn the text's row at index 2 to succeed while the count stays
		// 4, with no row lost or doubled.
		sent.countDown();
		MipcaActivityCaptureTest.idleUntil(() -> "succeed".equals(((ChatMessage) rows(chat).getItem(2)).getStatus()));
		assertEquals(4, rows(chat).getCount());
		assertEquals("三天了", ((ChatMessage) rows(chat).getItem(2)).getContent());
		assertEquals("succeed", ((ChatMessage) rows(chat).getItem(2)).getStatus());
		assertEquals("量过体温吗？", ((ChatMessage) rows(chat).getItem(3)).getContent());
		service.destroy();
	}

	@Test
	public void aFinishedConsultationHidesTheInputAndRefusesToSend() throws Exception {
		// Question q2 is opened as finished and has a one-row history.
		final HXChatActivity chat = open("q2", true);
		MipcaActivityCaptureTest.idleUntil(() -> rows(chat).getCount() == 1);
		// The input layout is hidden, yet type still reaches its views, which checks that sending
		// itself is refused.
		assertEquals(View.GONE, chat.findViewById(R.id.input_menu_layout).getVisibility());
		int sent = backend.requests.size();
		type(chat, "还有一个问题");
		assertEquals("该就诊已结束，消息发送失败", ShadowToast.getTextOfLatestToast());
		// No request reached the backend and no row was added.
		assertEquals(sent, backend.requests.size());
		assertEquals(1, rows(chat).getCount());
	}
}
