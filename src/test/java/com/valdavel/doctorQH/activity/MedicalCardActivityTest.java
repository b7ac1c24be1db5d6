/*
 * Covers the medical-card list reached from the personal tab and the binding screen it opens for
 * result, against the backend's treat_cards table. setUp writes a logged-in patient 5001 and a
 * chosen hospital into the app's shared preferences before any activity is built, because the
 * screens read them during setup. The first test goes through the list, the bind screen and the
 * result handed back to the list. The second drives the bind screen alone through an unknown card,
 * a holder mismatch and a family member picked from its popup. The third opens the virtual-card
 * screen from extras.
 */
package com.valdavel.doctorQH.activity;

import static com.valdavel.doctorQH.activity.ContactActivityTest.sweet;
import static com.valdavel.doctorQH.lib.MipcaActivityCaptureTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.PopupMenu;
import android.widget.ListView;
import android.widget.TextView;

import com.valdavel.doctor.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;

import backend.Backend;
import backend.WithBackend;

/** Medical cards (Personal tab → 电子医保卡): the patient's cards at the hospital, binding another one. */
@RunWith(RobolectricTestRunner.class)
public class MedicalCardActivityTest extends WithBackend {

	@Before
	public void setUp() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("com.valdavel.doctorQH", Context.MODE_PRIVATE).edit()
				.putBoolean("has_login", true).putString("identyId", "5001").putString("user_name", "张三")
				.putString("hospital_code", "1001").putString("hospital_name", "市第一人民医院").commit();
	}

	/**
	 * Joins the card_no text of every adapter row, each followed by ';'. One card gives
	 * "100100001;" and two give "100100001;100100002;". The rows are inflated through getView, so
	 * the list needs no layout pass.
	 */
	private static String cards(ListView l) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			s.append(((TextView) l.getAdapter().getView(i, null, l).findViewById(R.id.card_no)).getText()).append(';');
		return s.toString();
	}

	/**
	 * Reads the bound field of the first treat_cards row with this card_no, and throws if there is
	 * no such row. The tests expect "1" after a bind and "0" after a refusal.
	 */
	private static String bound(Backend b, String cardNo) {
		return Backend.str(b.where("treat_cards", "card_no", cardNo).get(0).getAsJsonObject(), "bound");
	}

	@Test
	public void theCardsListAndABoundCardJoinsIt() throws Exception {
		HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
		home.findViewById(R.id.home_tab_personal).performClick();
		home.findViewById(R.id.medical_card).performClick();
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(MedicalCardActivity.class.getName(), next.getComponent().getClassName());
		MedicalCardActivity cards = Robolectric.buildActivity(MedicalCardActivity.class, next).setup().get();
		final ListView list = (ListView) cards.findViewById(R.id.medical_card_list);
		idleUntil(() -> list.getAdapter().getCount() > 0);
		assertEquals("100100001;", cards(list));

		cards.findViewById(R.id.doctor_confirm_submit).performClick();
		// The add button starts the bind screen for result, and this record is kept so its result
		// can be fed back to the list later.
		ShadowActivity.IntentForResult add = shadowOf(cards).getNextStartedActivityForResult();
		assertEquals(BindingCardActivity.class.getName(), add.intent.getComponent().getClassName());
		final BindingCardActivity bind = Robolectric.buildActivity(BindingCardActivity.class, add.intent).setup().get();
		assertEquals("市第一人民医院", ((TextView) bind.findViewById(R.id.bindingcard_hospital)).getText().toString());
		((TextView) bind.findViewById(R.id.bindingcard_media)).setText("100100002");
		bind.findViewById(R.id.bindingcard_button).performClick();
		idleUntil(() -> sweet("绑定成功") != null);
		sweet("绑定成功").findViewById(R.id.confirm_button).performClick();
		// Confirming the success dialog finishes the bind screen, and by then the backend already
		// marks the card as bound.
		assertTrue(bind.isFinishing());
		assertEquals("1", bound(backend, "100100002"));

		// Robolectric does not deliver results on its own, so the bind screen's result code and
		// intent are passed to the list by hand. The list then reloads and shows two cards.
		shadowOf(cards).receiveResult(add.intent, shadowOf(bind).getResultCode(), shadowOf(bind).getResultIntent());
		idleUntil(() -> list.getAdapter().getCount() == 2);
		assertEquals("100100001;100100002;", cards(list));
	}

	@Test
	public void aCardBindsOnlyToItsHolderWhoMayBeAFamilyMember() throws Exception {
		final BindingCardActivity bind = Robolectric.buildActivity(BindingCardActivity.class).setup().get();
		((TextView) bind.findViewById(R.id.bindingcard_media)).setText("100100009");
		bind.findViewById(R.id.bindingcard_button).performClick();
		idleUntil(() -> sweet("该医院没有此就诊卡") != null);
		assertNotNull(sweet("该医院没有此就诊卡"));

		// 王芳's card, for 张三: refused
		((TextView) bind.findViewById(R.id.bindingcard_media)).setText("100100003");
		bind.findViewById(R.id.bindingcard_button).performClick();
		idleUntil(() -> sweet("就诊卡与就诊人信息不符") != null);
		assertNotNull(sweet("就诊卡与就诊人信息不符"));
		// The refused bind leaves the card's bound flag at "0".
		assertEquals("0", bound(backend, "100100003"));

		// the patient picked from the family popup (S_03010) is 王芳: bound to her
		bind.findViewById(R.id.bindingcard_name).performClick();
		// The family popup's menu fills asynchronously, so the test waits for two items; 王芳 is the
		// item at index 1.
		final PopupMenu popup = popup(bind);
		idleUntil(() -> popup.getMenu().size() == 2);
		assertEquals("王芳", popup.getMenu().getItem(1).getTitle().toString());
		// Choosing menu id 1 fills the ID-number field with 王芳's number, and the same card then
		// binds.
		popup.getMenu().performIdentifierAction(1, 0);
		assertEquals("511502196507084329", ((TextView) bind.findViewById(R.id.bindingcard_pid)).getText().toString());
		bind.findViewById(R.id.bindingcard_button).performClick();
		idleUntil(() -> sweet("绑定成功") != null);
		assertEquals("1", bound(backend, "100100003"));
	}

	@Test
	public void theVirtualCardShowsTheNameAndNumberItIsOpenedWith() {
		// as HomePageFragment opens it after S_06051/S_06052 (its tile is not among the home tiles)
		Intent intent = new Intent().putExtra("name", "张三").putExtra("card_no", "V100100001");
		VirtualCardInfoActivity v = Robolectric.buildActivity(VirtualCardInfoActivity.class, intent).setup().get();
		assertEquals("张三", ((TextView) v.findViewById(R.id.name)).getText().toString());
		assertEquals("V100100001", ((TextView) v.findViewById(R.id.card_no)).getText().toString());
	}

	/**
	 * Reads BindingCardActivity's private field popup by reflection. getDeclaredField throws if
	 * the field is renamed.
	 */
	private static PopupMenu popup(Activity a) throws Exception {
		Field f = BindingCardActivity.class.getDeclaredField("popup");
		f.setAccessible(true);
		return (PopupMenu) f.get(a);
	}
}
