/*
 * Shows the hospital saved in preferences, together with its city name, and offers a button that
 * opens the hospital chooser. The displayed text is re-read from preferences in onResume, so it is
 * updated each time the screen comes to the front, including after the chooser closes, without any
 * result handling in this class.
 */
package com.valdavel.doctorQH.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;

/**
 * 我的医院
 */
public class MyHospitalActivity extends BaseAppCompatActivity implements View.OnClickListener {

	/**
	 * 市名称
	 */
	private String cityName;
	/**
	 * 市编码
	 */
	private String cityCode;
	/**
	 * 医院名称
	 */
	private String hos_name;
	private String hos_code;
	private Button btnChangeHospital;
	private TextView myHospitalView;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initActionBar();
		setContentView(R.layout.activity_my_hospital);

		myHospitalView = (TextView) findViewById(R.id.my_hospital);
		btnChangeHospital = (Button) findViewById(R.id.change_hospital);
		btnChangeHospital.setOnClickListener(this);
	}

	private void initActionBar() {

		ActionBar ab = getSupportActionBar();
		ab.setDisplayShowHomeEnabled(false);
		ab.setDisplayShowCustomEnabled(true);
		ab.setDisplayShowTitleEnabled(false);
		LayoutInflater inflator = this.getLayoutInflater();
		View customView = inflator.inflate(R.layout.layout_title_back_bar, null);
		ab.setCustomView(customView, new android.support.v7.app.ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
		Toolbar parent = (Toolbar) customView.getParent();
		parent.setContentInsetsAbsolute(0, 0);

		TextView title = (TextView) customView.findViewById(R.id.title_text);
		title.setText("我的医院");
	}

	public void onCancelEvent(View v) {
		setResult(RESULT_CANCELED);
		this.finish();
		overridePendingTransition(0, 0);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		// Request code 1 is not checked anywhere in this class; the new choice is picked up only
		// by the preference read in onResume.
		case R.id.change_hospital:
			Intent i = new Intent(this, ChooseHospitalActivity.class);
			i.putExtra("startActivityForResult", true);
			startActivityForResult(i, 1);
			overridePendingTransition(0, 0);
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshViews();
	}

	private void refreshViews() {
		// prefs is not declared here, so it comes from BaseAppCompatActivity. All four values may
		// be null when nothing has been saved.
		cityName = prefs.getString("city_name", null);
		cityCode = prefs.getString("city_code", null);

		hos_code = prefs.getString("hospital_code", null);
		hos_name = prefs.getString("hospital_name", null);

		// An empty or missing hospital name shows the "not chosen" message instead of the city and
		// hospital.
		if (!TextUtils.isEmpty(hos_name)) {
			myHospitalView.setText(cityName + " " + hos_name);
		} else {
			myHospitalView.setText("尚未选择任何医院！");
		}
	}

}
