package com.valdavel.doctorQH.activity.wz;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.adapter.WZDoctorAdapter;
import com.valdavel.doctorQH.model.CallBack;
import com.valdavel.doctorQH.model.HttpRequestCallBackSimple;
import com.valdavel.doctorQH.model.RomateClinicDoctor2;
import com.valdavel.doctorQH.util.ApplicationConst;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.google.gson.JsonObject;

import java.util.ArrayList;

/**
 * 选择医生：按姓名查找医生（M_35001，可带 extra search_key），可关注/取消关注，点击进入医生简介。
 */
public class WZChooseDoctorActivity extends WZBaseActivity implements AdapterView.OnItemClickListener {

	private WZDoctorAdapter adapter;
	private String search;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wz_choose_doctor);
		initActionBar(getString(R.string.wz_choose_doctor_title));
		search = getIntent().getStringExtra("search_key");

		ListView listView = (ListView) findViewById(R.id.list_view);
		((ViewGroup) listView.getParent()).addView(empty_view);
		listView.setEmptyView(empty_view);
		adapter = new WZDoctorAdapter(this, new ArrayList<RomateClinicDoctor2>());
		adapter.setOnWZDoctorClickListner(new ConcernListener());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		SearchView searchView = (SearchView) findViewById(R.id.search_view);
		searchView.setQueryHint(getString(R.string.search_doctor_hint));
		searchView.setIconified(false);
		searchView.clearFocus();
		if (search != null) {
			searchView.setQuery(search, false);
		}
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				hideSoftKeyboard();
				search = query.trim();
				getDoctorData();
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				return false;
			}
		});
		getDoctorData();
	}

	protected void initActionBar(String title) {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		View view = getLayoutInflater().inflate(R.layout.layout_title_back_text, null);
		actionBar.setCustomView(view, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
				ActionBar.LayoutParams.MATCH_PARENT));
		((Toolbar) view.getParent()).setContentInsetsAbsolute(0, 0);
		((TextView) view.findViewById(R.id.title_text)).setText(title);
	}

	/**
	 * M_35001 的请求参数；子类可加筛选条件。
	 */
	protected JsonObject getRequestParam() {
		JsonObject object = DoctorUtil.getHttpDefaultJsonParam(this);
		if (!TextUtils.isEmpty(search)) {
			object.addProperty("s_text", search);
		}
		object.addProperty("is_concern", "");
		object.addProperty("is_app_data", "2");
		object.addProperty("user_id", userId);
		object.addProperty("token", token);
		return object;
	}

	protected void getDoctorData() {
		httpRequest(ApplicationConst.WZ_URL, getRequestParam(), "M_35001", new HttpRequestCallBackSimple(this) {
			@Override
			public void error(Object errorMessage) {
				adapter.setData(null);
				super.error(errorMessage);
			}

			@Override
			public void onReturnString(String resultString) {
				Result result = gson.fromJson(resultString, Result.class);
				if (result == null) {
					error("后台数据异常");
				} else if (result.result == 1) {
					adapter.setData(result.data_list);
				} else {
					error(TextUtils.isEmpty(result.message) ? "失败" : result.message);
				}
			}
		});
	}

	/**
	 * 关注状态改变后（已更新 doctor.is_concern）调用。
	 */
	protected void onConcernChanged(RomateClinicDoctor2 doctor) {
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		RomateClinicDoctor2 doctor = (RomateClinicDoctor2) parent.getAdapter().getItem(position);
		Intent intent = new Intent(this, WZYsjjActivity.class);
		intent.putExtra("doctor", doctor);
		intent.setPackage(getPackageName());
		startActivity(intent);
		overridePendingTransition(0, 0);
	}

	private class ConcernListener implements WZDoctorAdapter.OnWZDoctorClickListener {
		@Override
		public void onConcernedButtonClick(View v, final RomateClinicDoctor2 doctor, int position, final boolean concerned) {
			CallBack callBack = new CallBack() {
				@Override
				public void callback(Object object) {
					SimpleResult result = gson.fromJson(String.valueOf(object), SimpleResult.class);
					if (result != null && result.result == 1) {
						doctor.is_concern = concerned ? "" : "1";
						onConcernChanged(doctor);
						showToast(concerned ? "取消关注成功！" : "添加关注成功！");
					} else {
						showToast((concerned ? "取消关注失败！" : "添加关注失败！") + (result == null ? "" : result.message));
					}
				}
			};
			if (concerned) {
				removeConcerned(doctor, callBack);
			} else {
				addConcerned(doctor, callBack);
			}
		}

		@Override
		public void onTextButtonClick(View v, RomateClinicDoctor2 doctor, int position) {
		}

		@Override
		public void onVideoButtonClick(View v, RomateClinicDoctor2 doctor, int position) {
		}
	}

	private class Result {
		int result;
		String message;
		ArrayList<RomateClinicDoctor2> data_list;
	}
}
