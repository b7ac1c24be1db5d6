/*
 * Drives the satisfaction survey end to end under Robolectric against the WithBackend fake. The
 * home tile leads to a chooser whose outpatient button starts the survey with type "01" and the
 * hospital code from preferences. The test answers one of the two questions, types a suggestion
 * and submits. It then confirms the partly-answered warning and checks that the stored
 * survey_answers record holds just that answer and the suggestion. The activities get the login
 * state only from the shared preferences written in setUp.
 */
package com.valdavel.doctorQH.activity;

import static com.valdavel.doctorQH.activity.HospitalDetailItemDepartmentListActivityTest.clickTile;
import static com.valdavel.doctorQH.activity.UserMessageActivityTest.confirm;
import static com.valdavel.doctorQH.activity.UserMessageActivityTest.sweet;
import static com.valdavel.doctorQH.lib.MipcaActivityCaptureTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.google.gson.JsonObject;
import com.valdavel.doctor.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;
import backend.WithBackend;

/** The satisfaction tile: an outpatient survey of my hospital, answered in part and sent. */
@RunWith(RobolectricTestRunner.class)
public class SatisfactionInHospitalActivityTest extends WithBackend {

	@Before
	public void setUp() throws Exception {
		// Writes the login flag, user id and hospital into the app's private preferences before
		// any activity is built; the survey intent must carry this hospital code, "1001".
		RuntimeEnvironment.getApplication().getSharedPreferences("com.valdavel.doctorQH", Context.MODE_PRIVATE).edit()
				.putBoolean("has_login", true).putString("identyId", "5001")
				.putString("hospital_code", "1001").putString("hospital_name", "市第一人民医院").commit();
	}

	@Test
	public void aPartlyAnsweredSurveyIsSentAfterTheWarningWithTheChosenAnswers() throws Exception {
		HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
		clickTile(home, R.id.homepage_satisfaction);
		SatisfactionActivity choose = Robolectric.buildActivity(SatisfactionActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		choose.findViewById(R.id.satisfaction_out_patient).performClick();
		Intent survey = shadowOf(choose).getNextStartedActivity();
		assertEquals("01", survey.getStringExtra("s_type"));
		assertEquals("1001", survey.getStringExtra("hospital_code"));

		SatisfactionInHospitalActivity a = Robolectric.buildActivity(SatisfactionInHospitalActivity.class, survey).setup().get();
		ListView list = (ListView) a.findViewById(R.id.choose_list_left);
		// header, the two questions, footer
		idleUntil(() -> list.getAdapter().getCount() == 4);
		// Measuring and laying out by hand makes the list create its row views, so getChildAt
		// returns a real row; child 0 is the header, so child 1 is the first question.
		list.measure(0, 0);
		list.layout(0, 0, 480, 3000);
		// the first question's second answer ("一般", value 2); the second question stays open
		RadioButton second = (RadioButton) list.getChildAt(1).findViewById(R.id.satisfaction_inhospital_item_button2);
		assertEquals("一般", second.getText().toString());
		second.performClick();
		((EditText) a.findViewById(R.id.satisfaction_inhospital_footer_edit)).setText("挂号排队太久");
		a.findViewById(R.id.satisfaction_inhospital_footer_sumbit).performClick();
		// Submitting with the second question unanswered shows the partly-answered warning first;
		// the request is sent only after it is confirmed.
		confirm(sweet("部分问题还未作答,是否确认提交"));

		idleUntil(() -> sweet("提交成功，感谢您的参与") != null);
		assertNotNull(sweet("提交成功，感谢您的参与"));
		// The record is found by identy_id "5001", the id written in setUp; only answered
		// questions are sent, so answers holds one entry, question q1 with value "2".
		JsonObject sent = backend.where("survey_answers", "identy_id", "5001").get(0).getAsJsonObject();
		assertEquals("挂号排队太久", Backend.str(sent, "suggest"));
		assertEquals(1, sent.getAsJsonArray("answers").size());
		JsonObject answer = sent.getAsJsonArray("answers").get(0).getAsJsonObject();
		assertEquals("q1", Backend.str(answer, "item_code"));
		assertEquals("2", Backend.str(answer, "answer_value"));
		confirm(sweet("提交成功，感谢您的参与"));
		// Confirming the success dialog finishes the survey screen.
		assertTrue(a.isFinishing());
	}
}
