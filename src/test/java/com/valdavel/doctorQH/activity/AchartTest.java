/*
 * Logs in first as a user without the statistics tile and checks that the home screen lacks it. It
 * then logs in as the role "01" user and opens the chart screen from the tile. Each of the three
 * report buttons must start the same detail screen with its own title and page address.
 */
package com.valdavel.doctorQH.activity;

import static com.valdavel.doctorQH.activity.BookDoctorTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.valdavel.doctor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.WithBackend;

/** The statistics tile, shown to role "01" only, opens each report page. */
@RunWith(RobolectricTestRunner.class)
public class AchartTest extends WithBackend {

	@Test
	public void eachReportButtonOpensItsReportPage() throws Exception {
		AccountSteps.logIn();
		// findViewById giving null proves the tile is not in the layout at all for this user.
		assertNull(Robolectric.buildActivity(HomePageActivity.class).setup().get().findViewById(R.id.homepage_report));
		AccountSteps.logIn(AccountSteps.ROLE_01, AccountSteps.SEED_PWD);
		HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
		home.findViewById(R.id.homepage_report).performClick();
		AchartActivity chart = Robolectric.buildActivity(AchartActivity.class, next(home, AchartActivity.class)).setup().get();

		// Three parallel arrays: entry i of each belongs to the same button.
		int[] buttons = {R.id.achart_app, R.id.achart_pay, R.id.achart_reg};
		String[] titles = {"APP统计总览", "APP支付方式统计", "APP注册人数统计"};
		String[] pages = {"reportlet=APP.cpt", "report/findPay.html", "report/findReg.html"};
		for (int i = 0; i < buttons.length; i++) {
			chart.findViewById(buttons[i]).performClick();
			Intent page = next(chart, HospitalDetailItemDepartmentActivity.class);
			assertEquals(titles[i], page.getStringExtra("department_name"));
			// Only the end of the address is checked, so its host part is not pinned by the test.
			assertEquals(true, page.getStringExtra("intro").endsWith(pages[i]));
		}
	}
}
