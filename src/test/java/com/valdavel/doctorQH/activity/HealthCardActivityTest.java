/*
 * Covers the health-card screens against the backend's health_cards table, keyed by the id_card
 * 5001 of the user in preferences. The card screen reads the card's status and shows a matching
 * status text and request button, and the request form submits an application with three photos.
 * An approved card gets a QR code row that opens the modify screen, and the card can then be
 * cancelled. Helpers read the button and status text, fetch the stored card row and answer camera
 * requests. A last test parses an indented SOAP reply directly with HealthCardResult and checks
 * that the modify screen rejects card info without its keys.
 */
package com.valdavel.doctorQH.activity;

import static com.valdavel.doctorQH.lib.MipcaActivityCaptureTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.valdavel.doctor.R;
import com.valdavel.doctorQH.model.HealthCardResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;

import backend.Backend;
import backend.WithBackend;

/**
 * The resident health card (home tile 居民健康卡, shown in the doctorQH build): its status from the health-card web
 * service, applying for one, its QR code, changing its details.
 */
@RunWith(RobolectricTestRunner.class)
public class HealthCardActivityTest extends WithBackend {

	@Before
	public void setUp() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("com.valdavel.doctorQH", Context.MODE_PRIVATE).edit()
				.putBoolean("has_login", true).putString("identyId", "5001").putString("user_name", "张三").commit();
	}

	/** As HomePageFragment's tile starts it. */
	private ActivityController<HealthCardActivity> open() throws Exception {
		// The intent carries the app package com.valdavel.doctor, as the home tile's start does.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HealthCardActivity.class).setPackage("com.valdavel.doctor");
		return Robolectric.buildActivity(HealthCardActivity.class, intent).setup();
	}

	private static String button(Activity a) {
		Button b = (Button) a.findViewById(R.id.btn_request);
		// A button that is not visible reads as an empty string, so the waits never match a hidden
		// button's stale text.
		return b.getVisibility() == android.view.View.VISIBLE ? b.getText().toString() : "";
	}

	private static String status(Activity a) {
		return ((TextView) a.findViewById(R.id.status_text)).getText().toString();
	}

	private JsonObject card() {
		// Returns the first health_cards row whose id_card is 5001 and throws when there is none.
		return backend.where("health_cards", "id_card", "5001").get(0).getAsJsonObject();
	}

	/** The user picks a photo with the camera (and crops it when asked): the stand-in camera writes a picture where told. */
	private static void photo(Activity a, int slot) throws Exception {
		while (shadowOf(a).getNextStartedActivityForResult() != null) ; // earlier starts
		// Draining earlier for-result starts first lets the loop below see only the starts made by
		// this pick.
		a.findViewById(slot).performClick();
		// The picture source is chosen in a popup window, where the camera option is clicked.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.img_source_cam).performClick();
		// Each started for-result activity, the camera and then a crop when one is asked for, gets
		// a 64x48 gray PNG at its EXTRA_OUTPUT and a RESULT_OK. A result can start the next
		// activity, so the loop runs until none is pending.
		for (ShadowActivity.IntentForResult r; (r = shadowOf(a).getNextStartedActivityForResult()) != null; ) {
			File out = new File(((Uri) r.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
			// The target folder may not exist yet, so it is created first.
			out.getParentFile().mkdirs();
			Bitmap bm = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
			bm.eraseColor(Color.GRAY);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			bm.compress(Bitmap.CompressFormat.PNG, 100, png);
			Files.write(out.toPath(), png.toByteArray());
			shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, null);
		}
	}

	@Test
	public void applyingSendsTheFormAndTheCardIsThenUnderReview() throws Exception {
		ActivityController<HealthCardActivity> c = open();
		final HealthCardActivity card = c.get();
		// The button text only appears after the status query returns, which is why it is awaited.
		idleUntil(() -> button(card).equals("申请办卡"));
		assertEquals("申请办卡", button(card));
		card.findViewById(R.id.btn_request).performClick();
		Intent next = shadowOf(card).getNextStartedActivity();
		assertEquals(HealthCardRequestActivity.class.getName(), next.getComponent().getClassName());

		final HealthCardRequestActivity form = Robolectric.buildActivity(HealthCardRequestActivity.class, next).setup().get();
		assertEquals("张三", ((TextView) form.findViewById(R.id.user_name)).getText().toString());
		((TextView) form.findViewById(R.id.phone)).setText("13800000001");
		((TextView) form.findViewById(R.id.phone2)).setText("13800000009");
		((Spinner) form.findViewById(R.id.nation)).setSelection(1);
		((Spinner) form.findViewById(R.id.sex)).setSelection(1);
		((TextView) form.findViewById(R.id.birthday)).setText("19900101");
		((TextView) form.findViewById(R.id.unit)).setText("宜宾市某公司");
		((TextView) form.findViewById(R.id.address)).setText("人民路8号 & 9号");
		shadowOf(form).setCurrentFocus(form.findViewById(R.id.address)); // the field typed in last keeps the focus
		photo(form, R.id.health_card_card_front_add);
		photo(form, R.id.health_card_card_back_add);

		// not agreed yet / a photo missing: nothing is sent
		form.findViewById(R.id.btn_submit).performClick();
		// The first submit is refused because the agreement box is unchecked.
		assertEquals("未同意办卡协议，无法注册健康卡！", ShadowToast.getTextOfLatestToast());
		((CheckBox) form.findViewById(R.id.agree)).setChecked(true);
		form.findViewById(R.id.btn_submit).performClick();
		// With the agreement checked, the missing personal photo is reported next, and the table
		// stays empty.
		assertEquals("本人照片不能为空！", ShadowToast.getTextOfLatestToast());
		assertEquals(0, backend.where("health_cards").size());

		photo(form, R.id.health_card_card_person_add);
		form.findViewById(R.id.btn_submit).performClick();
		idleUntil(form::isFinishing);
		assertTrue(form.isFinishing());
		assertEquals("申请已提交,请等待审核", ShadowToast.getTextOfLatestToast());
		JsonObject sent = card();
		assertEquals("张三", Backend.str(sent, "name"));
		// Spinner index 1 is sent as nation code 01, and the typed birthday 19900101 is sent as
		// 1990-01-01.
		assertEquals("01", Backend.str(sent, "nation"));
		assertEquals("1990-01-01", Backend.str(sent, "birthday"));
		assertEquals("人民路8号 & 9号", Backend.str(sent, "address"));
		// The address is sent with its ampersand unchanged, and the new card is stored with status
		// 2.
		assertEquals("2", Backend.str(sent, "ehc_card_status"));

		// back on the card screen, which asks again
		c.pause().resume();
		// Pausing and resuming makes the card screen query again, and it now shows the
		// under-review text with the waiting button.
		idleUntil(() -> status(card).equals("健康卡审核中..."));
		assertEquals("等待审核", button(card));
	}

	/**
	 * Inserts a card with status 4, ecardId EHC7 and main_index MI7 but no qr_code, which the
	 * screen treats as approved without a QR code.
	 */
	private void approvedCard() {
		JsonObject c = new JsonObject();
		String[] f = {"id_card", "5001", "id_number", "5001", "id_type", "01", "name", "张三", "sex", "1", "nation", "01", "birthday", "1990-01-01",
				"cellphone", "13800000001", "telephone", "13800000009", "address", "人民路8号", "unit", "某公司", "ecardId", "EHC7", "main_index", "MI7",
				"ehc_card_status", "4"};
		// The flat array is read as key and value pairs, two entries at a time.
		for (int i = 0; i < f.length; i += 2) c.addProperty(f[i], f[i + 1]);
		backend.db.getAsJsonArray("health_cards").add(c);
	}

	@Test
	public void anApprovedCardGetsItsQrCodeItsDetailsChangeAndItCanBeCancelled() throws Exception {
		approvedCard();
		ActivityController<HealthCardActivity> c = open();
		final HealthCardActivity card = c.get();
		// For status 4 the screen asks in a dialog whether to request the QR code, so the test
		// waits for the dialog.
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("你还未申请二维码", status(card));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("审核已通过，是否立即申请二维码？", shadowOf(ask).getTitle().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// the QR code row, with the image decoded from the reply
		final ListView list = (ListView) card.findViewById(R.id.list_view);
		idleUntil(() -> list.getAdapter().getCount() == 1);
		// Accepting the dialog sets the stored status to 1 and turns the button into the cancel
		// action.
		assertEquals("1", Backend.str(card(), "ehc_card_status"));
		assertEquals("注销健康卡", button(card));
		final ImageView qr = (ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.qr_code);
		// The QR image is decoded after the row is shown, so the wait holds until its bitmap is
		// set.
		idleUntil(() -> ((BitmapDrawable) qr.getDrawable()).getBitmap() != null);

		// tapping the row opens the details, filled from the service's answer; a changed address is sent
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		// Clicking the row opens the modify screen, filled from the service's answer.
		Intent next = shadowOf(card).getNextStartedActivity();
		assertEquals(HealthCardModifyActivity.class.getName(), next.getComponent().getClassName());
		final HealthCardModifyActivity modify = Robolectric.buildActivity(HealthCardModifyActivity.class, next).setup().get();
		assertEquals("13800000001", ((TextView) modify.findViewById(R.id.phone)).getText().toString());
		// The spinners show the names for nation code 01 and sex code 1.
		assertEquals("汉族", ((Spinner) modify.findViewById(R.id.nation)).getSelectedItem().toString());
		assertEquals("男", ((Spinner) modify.findViewById(R.id.sex)).getSelectedItem().toString());
		assertEquals("19900101", ((TextView) modify.findViewById(R.id.birthday)).getText().toString());
		((TextView) modify.findViewById(R.id.address)).setText("南岸路20号");
		modify.findViewById(R.id.btn_submit).performClick();
		idleUntil(modify::isFinishing);
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		assertEquals("南岸路20号", Backend.str(card(), "address"));
		// The birthday shown as 19900101 is stored back as 1990-01-01, unchanged by the address
		// edit.
		assertEquals("1990-01-01", Backend.str(card(), "birthday"));

		// cancelling the card, after confirming
		card.findViewById(R.id.btn_request).performClick();
		AlertDialog cancel = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否立即注销健康卡？", shadowOf(cancel).getTitle().toString());
		// Confirming the cancel sets the status to 0, and the screen returns to the apply state.
		cancel.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleUntil(() -> status(card).equals("卡已注销，请重新申请"));
		assertEquals("0", Backend.str(card(), "ehc_card_status"));
		assertEquals("申请办卡", button(card));
	}

	@Test
	public void anAddressWithAnAmpersandIsChangedAsTyped() throws Exception {
		approvedCard();
		// Setting status 1 and a qr_code makes the screen open straight to the QR row, with no
		// dialog.
		card().addProperty("ehc_card_status", "1");
		card().addProperty("qr_code", "EHC7:1");
		final HealthCardActivity card = open().get();
		final ListView list = (ListView) card.findViewById(R.id.list_view);
		// The adapter can still be null before the first reply arrives, hence the null check.
		idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		final HealthCardModifyActivity modify = Robolectric.buildActivity(HealthCardModifyActivity.class, shadowOf(card).getNextStartedActivity()).setup().get();
		((TextView) modify.findViewById(R.id.address)).setText("南岸路20号 & 21号");
		modify.findViewById(R.id.btn_submit).performClick();
		idleUntil(modify::isFinishing);
		// An ampersand in a changed address is stored as typed.
		assertEquals("南岸路20号 & 21号", Backend.str(card(), "address"));
	}

	@Test
	public void repliesParseWhenIndentedAndCardInfoWithoutItsKeysClosesTheDetails() throws Exception {
		// A SOAP envelope whose return element holds an escaped, indented response document; the
		// newlines and spaces between its tags must not break parsing.
		String reply = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n  <soap:Body>\n    <ns2:invokeResponse xmlns:ns2=\"http://ws.healthcard.example/\">\n"
				+ "      <return>&lt;response&gt;\n  &lt;result&gt;success&lt;/result&gt;\n  &lt;desc&gt;ok&lt;/desc&gt;\n  &lt;ehc_cardinfo&gt;\n"
				+ "    &lt;ehc_card_status&gt;1&lt;/ehc_card_status&gt;\n    &lt;qr_code&gt;Q1&lt;/qr_code&gt;\n    &lt;name&gt;张三&lt;/name&gt;\n"
				+ "  &lt;/ehc_cardinfo&gt;\n&lt;/response&gt;</return>\n    </ns2:invokeResponse>\n  </soap:Body>\n</soap:Envelope>";
		// The third argument names the element whose children are read into the fields of the
		// given class.
		HealthCardResult<HealthCardActivity.Status> r = new HealthCardResult<>(HealthCardActivity.Status.class, reply, "ehc_cardinfo");
		assertEquals("success", r.result);
		assertNotNull(r.data);
		assertEquals("1", r.data.ehc_card_status);
		assertEquals("Q1", r.data.qr_code);
		// The same reply also parses into a second class that reads only qr_code.
		HealthCardResult<HealthCardActivity.QRCode> q = new HealthCardResult<>(HealthCardActivity.QRCode.class, reply, "ehc_cardinfo");
		assertEquals("Q1", q.data.qr_code);

		// this reply has a name but no ecardId, id type or number: the details screen refuses it
		Intent intent = new Intent().putExtra("health_card_info", reply);
		// The reply is passed as the health_card_info extra, and the screen closes at once with an
		// error toast.
		HealthCardModifyActivity modify = Robolectric.buildActivity(HealthCardModifyActivity.class, intent).setup().get();
		assertTrue(modify.isFinishing());
		assertEquals("健康卡信息错误，无法修改！", ShadowToast.getTextOfLatestToast());
	}
}
