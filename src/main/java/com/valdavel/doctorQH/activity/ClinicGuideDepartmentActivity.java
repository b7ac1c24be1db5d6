/*
 * Lists the departments the server returns for one symptom at the current hospital, grouped as
 * recommended and other under header rows, and opens the doctor list for the one tapped. onCreate
 * reads the token and hospital from shared preferences and the symptom code and patient identity
 * from the launching intent. It binds an adapter that starts empty, then calls getDepartmentData.
 * The reply is parsed with Gson into Department objects, regrouped by orderDepartments and handed
 * to the adapter. Header rows are extra Department objects flagged isTitle; the click handler
 * skips them, and the patient extras pass unchanged to the next screen.
 */
package com.valdavel.doctorQH.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;
import com.valdavel.doctorQH.model.HttpRequestCallBackSimple;
import com.valdavel.doctorQH.model.HttpRequestResult;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

//就诊指南 选择科室
public class ClinicGuideDepartmentActivity extends BaseAppCompatActivity {
	private SharedPreferences prefs;
	private String token, hos_code, hos_name;
	/**
	 * Sent to the server as zz_code; it comes from the sym_code extra and may be null if the
	 * caller omits it.
	 */
	private String zz_code;//症状代码
	/**
	 * Patient identity and name are not used here and are only forwarded to
	 * SubscribeDoctorActivity.
	 */
	private String checkedIdentyId;
	private String checkedUserName;
	
	private ListView listView;
	private ClinicGuideDepartmentAdapter adapter;
	
	private View empty_view;
	private TextView empty_text;
	private ProgressBar empty_progress;
	
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_clinic_guide_department);
		initActionBar();
		
		prefs = getSharedPreferences("com.valdavel.doctorQH", Context.MODE_PRIVATE);
		token = prefs.getString("token", null);
		hos_code = prefs.getString("hospital_code", null);
		hos_name = prefs.getString("hospital_name", null);
		zz_code = getIntent().getStringExtra("sym_code");
		checkedIdentyId = getIntent().getStringExtra("checked_identy_id");
		checkedUserName = getIntent().getStringExtra("checked_user_name");
		
		listView = (ListView) findViewById(R.id.list_view);
		// Inflated without a parent and attached to the list's parent on the next line, because
		// setEmptyView only toggles visibility and needs a view already in the hierarchy.
		empty_view = LayoutInflater.from(this).inflate(R.layout.list_empty_view, null);
		empty_text = (TextView) empty_view.findViewById(R.id.empty_text);
		empty_progress = (ProgressBar) empty_view.findViewById(R.id.empty_progress);
		
		((ViewGroup) listView.getParent()).addView(empty_view);
		listView.setEmptyView(empty_view);
		// The spinner is hidden and the text shown, so while the request runs, and after an empty
		// or failed reply, the list shows the empty text.
		empty_progress.setVisibility(View.GONE);
		empty_text.setVisibility(View.VISIBLE);
		
		adapter = new ClinicGuideDepartmentAdapter(this, new ArrayList<Department>());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Department department = (Department) adapter.getItem(position);
				// Header rows carry no dept_code, so opening a doctor list for them is skipped.
				if (department.isTitle) return;
				Intent intent = new Intent(ClinicGuideDepartmentActivity.this, SubscribeDoctorActivity.class);
				intent.putExtra("department_name", department.dept_name);
				intent.putExtra("department_code", department.dept_code);
				
				intent.putExtra("checked_identy_id", checkedIdentyId);
				intent.putExtra("checked_user_name", checkedUserName);
				startActivity(intent);
				// Zero animation resources suppress the activity transition; every screen change
				// here does the same.
				overridePendingTransition(0, 0);
			}
		});
		getDepartmentData();
	}
	
	private void initActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		View customView = getLayoutInflater().inflate(R.layout.layout_title_back_bar, null);
		actionBar.setCustomView(customView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
		((Toolbar) customView.getParent()).setContentInsetsAbsolute(0, 0);//保证中间部分可以填满屏幕 去内边距
		TextView title_text = (TextView) customView.findViewById(R.id.title_text);
		title_text.setText("选择科室");
	}
	
	/**
	 * Public with a View parameter, the signature a layout onClick attribute needs.
	 */
	public void onCancelEvent(View view) {
		finish();
		overridePendingTransition(0, 0);
	}
	
	private void getDepartmentData() {
		JsonObject params = DoctorUtil.getHttpDefaultJsonParam(this);
		params.addProperty("hos_code", hos_code);
		params.addProperty("zz_code", zz_code);
		params.addProperty("sys_version", DoctorUtil.getVersionName(ClinicGuideDepartmentActivity.this));
		params.addProperty("sys_type", "Android");
		params.addProperty("use_channel", "000000");
		params.addProperty("token", token);
		
		// The request needs hos_code, zz_code and token; any of them is sent as null if the
		// preference or extra was missing.
		httpRequest("http://api.example:8088/rmc/mobile/web", params, "S_11011", new HttpRequestCallBackSimple(this) {
			@Override
			public void onReturnString(String jsonContent) {
				Gson gson = new Gson();
				// A TypeToken keeps the generic argument, so Gson builds Department objects for
				// data_list instead of maps.
				Type type = new TypeToken<HttpRequestResult<Department>>() {}.getType();
				HttpRequestResult<Department> httpRequestResult = gson.fromJson(jsonContent, type);
				
				if (httpRequestResult.result == 1) {//success
					ArrayList<Department> departments = httpRequestResult.data_list;
					ArrayList<Department> new_departments = orderDepartments(departments);
					// setData swaps the list reference only, so notifyDataSetChanged must follow
					// for the ListView to redraw.
					adapter.setData(new_departments);
					adapter.notifyDataSetChanged();
				} else { //failure
					// A blank server message falls back to the generic failure text.
					error(TextUtils.isEmpty(httpRequestResult.message) ? "失败" : httpRequestResult.message);
				}
			}
		});
	}
	
	//将接口的数据转换成自定义数据格式
	private ArrayList<Department> orderDepartments(ArrayList<Department> listInterface) {
		// A null data_list becomes an empty list, so the result is empty and the empty view stays
		// visible.
		listInterface = listInterface == null ? new ArrayList<Department>() : listInterface;
		final ArrayList<Department> result = new ArrayList<>();
		
		ArrayList<Department> recommends = new ArrayList<>();
		ArrayList<Department> common = new ArrayList<>();
		for (Department department : listInterface) {
			// Only the exact string "1" counts as recommended; null, "0" or any other value goes
			// to the other group. Example: A("1"), B(null), C("0") gives [recommend header, A,
			// other header, B, C].
			if (department.is_recommend != null && department.is_recommend.equals("1")) {
				recommends.add(department);
			} else {
				common.add(department);
			}
		}
		//recommends
		if (!recommends.isEmpty()) {
			Department titleRecommend = new Department();
			titleRecommend.isTitle = true;
			titleRecommend.title = "推荐科室";
			result.add(titleRecommend);
			result.addAll(recommends);
		}
		//common
		if (!common.isEmpty()) {
			Department titleCommon = new Department();
			titleCommon.isTitle = true;
			titleCommon.title = "其他科室";
			result.add(titleCommon);
			result.addAll(common);
		}
		return result;
	}
	
	
	
	private class ClinicGuideDepartmentAdapter extends BaseAdapter {
		private Context mContext;
		private LayoutInflater mInflater;
		private List<Department> mData;
		
		public ClinicGuideDepartmentAdapter(Context mContext, List<Department> mData) {
			this.mContext = mContext;
			this.mInflater = LayoutInflater.from(mContext);
			this.mData = mData;
		}
		public void setData(List<Department> mData) {
			this.mData = mData;
		}
		
		@Override
		public int getCount() {
			return mData.size();
		}
		@Override
		public Object getItem(int position) {
			return mData.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.activity_clinic_guide_department_list_item, null);
			}
			
			final Department department = (Department) getItem(position);
			
			TextView tv_name = (TextView) convertView.findViewById(R.id.dept_name);
			TextView tv_des = (TextView) convertView.findViewById(R.id.dept_des);
			// The listener is set on every bind so a recycled row opens the department it now
			// shows, not an earlier one.
			tv_des.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ClinicGuideDepartmentActivity.this, HospitalDetailItemDepartmentActivity.class);
					intent.putExtra("department_name", department.dept_name);
					intent.putExtra("department_code", department.dept_code);
					intent.putExtra("hospital_code", hos_code);
					startActivity(intent);
					overridePendingTransition(0, 0);
				}
			});
			
			// Only has_into equal to "1" enables the intro link; null or empty text disables it.
			if (TextUtils.isEmpty(department.has_into) || !department.has_into.equals("1")) {
				tv_des.setText("暂无简介");
				tv_des.setEnabled(false);
			} else {
				tv_des.setText("科室简介");
				tv_des.setEnabled(true);
			}
			
			if (department.isTitle) {
				// 0x88CCCCCC is grey with alpha 0x88, roughly half transparent.
				convertView.setBackgroundColor(0x88CCCCCC);
				convertView.setFocusable(false);
				tv_name.setTextColor(getResources().getColor(R.color.light_gray));
				tv_name.setTextSize(14);
				tv_name.setText(department.title);
				tv_des.setVisibility(View.INVISIBLE);
			} else {
				// Each style is reset in both branches because a recycled view may last have shown
				// a header.
				convertView.setBackgroundColor(Color.TRANSPARENT);
				convertView.setEnabled(true);
				tv_name.setTextColor(getResources().getColor(R.color.black));
				tv_name.setTextSize(15);
				tv_name.setText(department.dept_name);
				tv_des.setVisibility(View.VISIBLE);
			}
			return convertView;
		}
	}
	
	/**
	 * Gson fills the fields by their JSON names; isTitle and title are set only on the locally
	 * made header rows.
	 */
	private class Department implements HttpRequestResult.DataCheck {
		boolean isTitle = false;
		
		String has_into;
		String dept_id, dept_code, dept_name, is_recommend, dept_ename, title;
		
		@Override
		public boolean checkValidity() {
			return false;
		}
	}
}
