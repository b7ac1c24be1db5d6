/*
 * Builds a Umeng push message whose custom field holds the given fields, clicks it through
 * PushAgent, and reads the activity the application starts in response. The first test walks the
 * ms_type codes, checking each target screen and the extras copied from the message or from the
 * saved login preferences. The second test lists the messages that start nothing.
 */
package com.valdavel.doctorQH.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;
import com.valdavel.doctorQH.activity.CheckReportActivity;
import com.valdavel.doctorQH.activity.ExamActivity;
import com.valdavel.doctorQH.activity.OutPatientServiceActivity;
import com.valdavel.doctorQH.activity.QueryReportActivity;
import com.valdavel.doctorQH.activity.TestReportActivity;
import com.valdavel.doctorQH.activity.UserMessageActivity;
import com.valdavel.doctorQH.activity.WaitingSearchActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A tapped push notification opens the screen its ms_type names. */
@RunWith(RobolectricTestRunner.class)
public class DoctorApplicationTest {

	private Intent tap(String fields) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The fields are wrapped in braces with single-quoted values. That string becomes
		// customizedFieldValue, whose object is serialised again as the body's "custom" string.
		JSONObject custom = new JSONObject().put("customizedFieldValue", "{" + fields + "}");
		UMessage msg = new UMessage(new JSONObject().put("body", new JSONObject().put("custom", custom.toString())));
		PushAgent.getInstance(app).click(msg);
		// This is null when the click started no activity, which the second test relies on.
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void eachMessageTypeOpensItsScreenWithItsExtras() throws Exception {
		// These preferences supply the identyId, user_name and hospital_name extras asserted
		// below; hospital_code comes from the message itself.
		RuntimeEnvironment.getApplication().getSharedPreferences("com.valdavel.doctorQH", Context.MODE_PRIVATE).edit()
				.putString("identyId", "5001").putString("user_name", "张三").putString("hospital_name", "市第一人民医院").commit();

		assertEquals(UserMessageActivity.class.getName(), tap("ms_type:'0010'").getComponent().getClassName());

		// The padded value ' 0020 ' is expected to route like '0020', so spaces around ms_type
		// must not matter.
		Intent i = tap("ms_type:' 0020 ',hos_code:'1001'");
		assertEquals(OutPatientServiceActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("1001", i.getStringExtra("hospital_code"));
		assertEquals("5001", i.getStringExtra("identyId"));

		i = tap("ms_type:'0021'");
		assertEquals(QueryReportActivity.class.getName(), i.getComponent().getClassName());
		// The default of 0 makes a missing sub_type extra fail this check.
		assertEquals(2, i.getIntExtra("sub_type", 0));

		i = tap("ms_type:'0030',hos_code:'1001'");
		assertEquals(CheckReportActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("张三", i.getStringExtra("user_name"));
		assertEquals(TestReportActivity.class.getName(), tap("ms_type:'0031'").getComponent().getClassName());

		i = tap("ms_type:'0032',hos_code:'1001'");
		assertEquals(ExamActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("市第一人民医院", i.getStringExtra("hospital_name"));

		i = tap("ms_type:'0040',hos_code:'1001',dept_code:'d1',doctor_name:'王医生'");
		assertEquals(WaitingSearchActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("d1", i.getStringExtra("department_code"));
		assertEquals("王医生", i.getStringExtra("doctor_name"));

		// A code with no screen of its own is expected to fall back to the messages screen.
		assertEquals(UserMessageActivity.class.getName(), tap("ms_type:'9999'").getComponent().getClassName());
	}

	@Test
	public void aBlankOrTriageTypeOpensNothing() throws Exception {
		assertNull(tap("ms_type:' '"));
		assertNull(tap("ms_type:'0100'"));
		// A message with no ms_type at all, even with other fields set, starts no screen.
		assertNull(tap("hos_code:'1001'"));
	}
}
