/*
 * Lets the user set up an exam booking by picking a hospital, a patient (themselves or a family
 * member) and a booking type, then opens ExaminationBookingPersonnalActivity with those choices.
 * Defaults for user, ID number, hospital and token come from shared preferences in onCreate. The
 * hospital is chosen through ChooseHospitalActivity for a result. The patient menu is built on
 * first tap from the saved user plus a family list fetched from the server, and choose_identy_id
 * and choose_user_name hold the current patient that the query button forwards.
 */
package com.valdavel.doctorQH.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;
import com.valdavel.doctorQH.model.FamilyInfo;
import com.valdavel.doctorQH.model.HttpRequestCallBackSimple;
import com.valdavel.doctorQH.model.HttpRequestResult;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class ExaminationBookingChooseActivity extends BaseAppCompatActivity {

	/**
	 * identy_id is the logged-in user's ID number from preferences; the choose_ fields start equal
	 * to the user's values and change with the patient menu.
	 */
	public String identy_id, choose_identy_id, choose_user_name;
	private RadioGroup radioGroup;
	private PopupMenu popup;
	private ArrayList<FamilyInfo> familyInfos;
	private TextView query_report_hospital, query_report_user;
	private SharedPreferences prefs;
	private String token;
	private String hos_code, hos_name, user_name;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_query_examination_booking);
		initActionBar();

		radioGroup = (RadioGroup) findViewById(R.id.query_exam_booking_type);
		// Selects the first radio button as the default booking type.
		radioGroup.check(radioGroup.getChildAt(0).getId());

		query_report_hospital = (TextView) findViewById(R.id.query_report_hospital);
		query_report_user = (TextView) findViewById(R.id.query_report_user);
		familyInfos = new ArrayList<>();
		prefs = getSharedPreferences("com.valdavel.doctorQH", Context.MODE_PRIVATE);
		user_name = prefs.getString("user_name", null);
		identy_id = prefs.getString("identyId", null);
		hos_code = prefs.getString("hospital_code", null);
		hos_name = prefs.getString("hospital_name", null);
		token = prefs.getString("token", null);
		choose_user_name = user_name;
		query_report_user.setText(user_name);
		choose_identy_id = identy_id;
		// The hospital label keeps its layout text when no hospital has been saved.
		if(hos_name != null) {
			query_report_hospital.setText(hos_name);
		}
	}

	public void onClickEvent(View view) {
		switch (view.getId()) {
		case R.id.query_report_hospital:

			Intent hospitalIntent = new Intent(
					ExaminationBookingChooseActivity.this,
					ChooseHospitalActivity.class);
			hospitalIntent.putExtra("startActivityForResult", true);
			// Request code 1 is the one onActivityResult checks for.
			startActivityForResult(hospitalIntent, 1);
			overridePendingTransition(0, 0);
			break;
		case R.id.query_report_user:
			// The first tap builds the menu and fetches family members before showing it; later
			// taps only reshow it, so the family list is requested at most once.
			if (popup == null) {
				popup = new PopupMenu(ExaminationBookingChooseActivity.this,
						query_report_user, Gravity.RIGHT);
				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {

						int id = item.getItemId();
						// Item ID 0 is the logged-in user; family members use index + 1, so IDs 1
						// and 2 read familyInfos.get(0) and familyInfos.get(1).
						if (id == 0) {
							choose_user_name = user_name;
							query_report_user.setText(user_name);
							choose_identy_id = identy_id;
						} else {
							FamilyInfo familyInfo = familyInfos.get(id - 1);
							choose_user_name = familyInfo.name;
							query_report_user.setText(choose_user_name);
							choose_identy_id = familyInfo.identyId;
						}
						return true;
					}
				});
				// Adds the logged-in user first so the menu has this entry even when the family
				// request fails.
				popup.getMenu().add(1, 0, 0, user_name);
				getFamilyInfo();
			} else {
				popup.show();
			}

			break;
		case R.id.btn_examination_booking_query:

			// A hospital is required; without a saved or chosen hospital code the query stops
			// here.
			if (hos_code == null) {
				Toast.makeText(ExaminationBookingChooseActivity.this, "请选择医院",
						Toast.LENGTH_SHORT).show();
				return;
			}

			// When the checked type matches the group-booking string, a not-yet-available toast is
			// shown and nothing is opened.
			String int_str = DoctorUtil.getRadioGroupValue(radioGroup);
			if (int_str != null
					&& int_str.equals(getString(R.string.examination_booking_group))) {

				Toast.makeText(ExaminationBookingChooseActivity.this,
						"暂时未开放该功能！", Toast.LENGTH_LONG).show();
				return;

			}

			Intent it = new Intent(ExaminationBookingChooseActivity.this,
					ExaminationBookingPersonnalActivity.class);
			it.putExtra("hospital_code", hos_code);
			it.putExtra("hospital_name", hos_name);
			// Forwards the currently chosen patient, which may be a family member rather than the
			// logged-in user.
			it.putExtra("identyId", choose_identy_id);
			it.putExtra("user_name", choose_user_name);
			startActivity(it);
			overridePendingTransition(0, 0);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// requestCode标示请求的标示 resultCode表示有数据
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {

			// Cancelled or other results keep the previous hospital.
			hos_code = data.getStringExtra("hospital_code");
			hos_name = data.getStringExtra("hospital_name");
			query_report_hospital.setText(hos_name);
		}
	}

	private void initActionBar() {

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		View barView = getLayoutInflater().inflate(R.layout.layout_title_back_bar,
				 null);
		actionBar.setCustomView(barView, 
				new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
						ActionBar.LayoutParams.MATCH_PARENT));
		Toolbar parent = (Toolbar) barView.getParent();
		parent.setContentInsetsAbsolute(0, 0);

		((TextView) barView.findViewById(R.id.title_text))
				.setText(R.string.homepage_examination_booking);
	}

	public void onCancelEvent(View view) {
		finish();
		overridePendingTransition(0, 0);
	}

	private void getFamilyInfo() {
		// Sets the title of the base class's loadDialog before the request.
		loadDialog.setTitleText("正在加载就诊人...");

		JsonObject params = DoctorUtil
				.getHttpDefaultJsonParam(ExaminationBookingChooseActivity.this);
		params.addProperty("identy_id", identy_id);
		params.addProperty("token", token);

		httpRequest("http://app.example:8088/rmc/mobile/web", params, "S_03010",
				new HttpRequestCallBackSimple(ExaminationBookingChooseActivity.this) {

					@Override
					public void error(Object msg) {
						// The menu is still shown on failure, holding only the logged-in user.
						popup.show();
					}

					@Override
					public void onReturnString(String jsonResult) {
						Gson gson = new Gson();
						HttpRequestResult<FamilyInfo> result = gson
								.fromJson(jsonResult,
										new TypeToken<HttpRequestResult<FamilyInfo>>() {
										}.getType());
						if (result != null) {
							if (result.result == 1
									&& result.data_list != null
									&& result.data_list.size() > 0) {

								// Only a success code with a non-empty list adds family members;
								// otherwise the menu opens with just the user.
								familyInfos.addAll(result.data_list);
								for (int i = 0; i < familyInfos.size(); i++) {
									FamilyInfo familyInfo = familyInfos.get(i);
									// Menu IDs are list index + 1, matching the lookup in
									// onMenuItemClick.
									popup.getMenu().add(1, i + 1, 0,
											familyInfo.name);

								}
							}
						}
						popup.show();
					}
				});
	}
}
