/*
 * Lets the user choose a hospital and then a department, and opens the waiting-time search for
 * that pair. The hospital starts from preferences and can be replaced through the chooser (request
 * code 1). The department can only be picked once a hospital is set (request code 3). The query
 * button needs both codes set, then hands the launch to checkUserInfoAndCallback as a Runnable.
 */
package com.valdavel.doctorQH.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;

public class QueryWaitDoctorActivity extends BaseAppCompatActivity{

	private TextView query_report_hospital;
	private TextView query_report_user;
	private SharedPreferences prefs;
	private String hos_code;
	private String hos_name;
	/**
	 * Null until the department screen returns OK; the query button refuses to proceed while it is
	 * null.
	 */
	private String dept_code;
	private String dept_name;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_query_cost);
		initActionBar();
		query_report_hospital = (TextView) findViewById(R.id.query_report_hospital);
		query_report_hospital.setEnabled(false);
		query_report_user = (TextView) findViewById(R.id.query_report_user);
		prefs = getSharedPreferences("com.valdavel.doctorQH", MODE_PRIVATE);
		hos_code = prefs.getString("hospital_code", null);
		hos_name = prefs.getString("hospital_name", null);
		// The user field is reused here as the department picker, so it starts with a prompt.
		query_report_user.setText("选择科室");
		if (hos_name != null) {
			query_report_hospital.setText(hos_name);
		}else{
			query_report_hospital.setText("选择医院");
		}
	}
	public void onClickEvent(View v){
		switch (v.getId()) {
		case R.id.query_report_user:
			// The department list depends on the hospital, so picking one is blocked until
			// hos_code is set.
			if(hos_code==null){
				Toast.makeText(this, "请先选择医院", Toast.LENGTH_SHORT).show();
			}else{
				Intent intent1 = new Intent(this, SubscribeDepartmentActivity.class);
				intent1.putExtra("hospital_name", hos_name);
				intent1.putExtra("hospital_code", hos_code);
				intent1.putExtra("startActivityForResult", 1);
				// Returns in onActivityResult under request code 3 with department_code and
				// department_name.
				startActivityForResult(intent1, 3);
				overridePendingTransition(0, 0);
			}
			break;
		case R.id.query_report_hospital:
			Intent intent = new Intent(this, ChooseHospitalActivity.class);
			intent.putExtra("startActivityForResult", true);
			// Returns in onActivityResult under request code 1.
			startActivityForResult(intent, 1);
			overridePendingTransition(0, 0);
			break;
		case R.id.btn_bill_query:
			if(hos_code==null){
				Toast.makeText(this, "请选择医院", Toast.LENGTH_SHORT).show();
				return;
			}
			if(dept_code==null){
				Toast.makeText(this, "请选择科室", Toast.LENGTH_SHORT).show();
				return;
			}
			// The launch is deferred into a Runnable that checkUserInfoAndCallback receives, so it
			// starts only if that method runs it.
			checkUserInfoAndCallback(new Runnable() {
				
				@Override
				public void run() {
					Intent it = new Intent(QueryWaitDoctorActivity.this, WaitingSearchActivity.class);
					it.putExtra("hospital_code", hos_code);
					it.putExtra("hospital_name", hos_name);
					it.putExtra("department_code", dept_code);
					it.putExtra("department_name", dept_name);
					startActivity(it);
					overridePendingTransition(0, 0);
				}
			});
			break;
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1:
			if(resultCode==RESULT_OK){
				// Updates the hospital used by later picks and queries; dept_code is left as it
				// was.
				hos_code = data.getStringExtra("hospital_code");
				hos_name = data.getStringExtra("hospital_name");
				query_report_hospital.setText(hos_name);
			}
			break;
		case 3:
			if(resultCode==RESULT_OK){
				// Fills the code the query button requires and shows the name in the picker field.
				dept_code = data.getStringExtra("department_code");
				dept_name = data.getStringExtra("department_name");
				query_report_user.setText(dept_name);
			}
			break;
		}
	}


	private void initActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		LayoutInflater inflater = getLayoutInflater();
		View v = inflater.inflate(R.layout.layout_title_back_bar, null);
		actionBar.setCustomView(v, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
		Toolbar parent =(Toolbar) v.getParent();
		parent.setContentInsetsAbsolute(0, 0);
		TextView title_text = (TextView) v.findViewById(R.id.title_text);
			title_text.setText(R.string.search_wait_time);
	}

	public void onCancelEvent(View v){
		finish();
		overridePendingTransition(0, 0);
	}
}
