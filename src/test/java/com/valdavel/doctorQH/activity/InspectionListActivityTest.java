/*
 * Logs in through ReportSteps, opens the inspection list, and checks the second of two slips: its
 * program name, its order number, and that tapping its barcode shows a dialog.
 */
package com.valdavel.doctorQH.activity;

import static com.valdavel.doctorQH.activity.ReportSteps.logIn;
import static com.valdavel.doctorQH.activity.ReportSteps.open;
import static com.valdavel.doctorQH.activity.ReportSteps.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valdavel.doctor.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.WithBackend;

/** Inspection slips of the user at his hospital, each with its barcode. */
@RunWith(RobolectricTestRunner.class)
public class InspectionListActivityTest extends WithBackend {

	@Before
	public void setUp() throws Exception {
		// Logs in before the test, so the list is fetched for a known user.
		logIn();
	}

	@Test
	public void theSlipsAtTheUsersHospitalShowAndABarcodeOpensLarge() throws Exception {
		InspectionListActivity a = open(new Intent(RuntimeEnvironment.getApplication(), InspectionListActivity.class));
		// ReportSteps.rows is given the list's id and the expected count of two slips.
		ListView slips = rows(a, R.id.lv_inspection, 2);
		// Renders position 1, the second slip, through the adapter.
		View row = slips.getAdapter().getView(1, null, slips);
		assertEquals("腹部彩超", ((TextView) row.findViewById(R.id.tv_program_value)).getText().toString());
		// The order number is shown with a "No. " prefix.
		assertEquals("No. 900100002", ((TextView) row.findViewById(R.id.tv_orderNumber)).getText().toString());
		row.findViewById(R.id.image_barcode).performClick();
		// The enlarged barcode appears in an AlertDialog; both its existence and its showing state
		// are checked.
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(true, ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}
}
