/*
 * Lets the user pick a symptom in two panes, body parts on the left and the checked part's
 * symptoms on the right, then opens ClinicGuideDepartmentActivity for it. The token and hospital
 * come from shared preferences, and sex, body code and patient identity from the intent. A
 * hospital returned by ChooseHospitalActivity replaces the hospital pair for this screen only.
 * getSymptomData sends hospital, sex and an optional keyword and parses a Result whose body parts
 * each carry their own symptom list. It checks the body part matching bodyCode, or the first one,
 * and feeds both adapters. Selection marks live on the CheckedObject items, so a new reply
 * discards them.
 */
package com.valdavel.doctorQH.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;
import com.valdavel.doctorQH.model.CheckedObject;
import com.valdavel.doctorQH.model.HttpRequestCallBackSimple;
import com.valdavel.doctorQH.model.SingleCheckedList;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

//就诊指南 选择症状
public class ClinicGuideSymptomActivity extends BaseAppCompatActivity implements View.OnClickListener {
	private SharedPreferences prefs;
	private String token, hos_code, hos_name;
	private InputMethodManager imm;
	private String checkedIdentyId;//就诊者 身份Id
	private String checkedUserName;//就诊者 用户名
	
	private SearchView searchView;
	
	private View hosLayout;
	private TextView hosNameView;
	
	private ListView leftListView;
	private ListView rightListView;
	
	/**
	 * -1 when the intent has no sex extra; it is still sent to the server, as "-1".
	 */
	private int sex;//性别
	/**
	 * Used only to choose which body part is checked first when data arrives.
	 */
	private String bodyCode;//身体位置编码
	
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_clinic_guide_symptom);
		initActionBar();
		
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		
		sex = getIntent().getIntExtra("sex", -1);
		bodyCode = getIntent().getStringExtra("bodyCode");
		checkedIdentyId = getIntent().getStringExtra("checked_identy_id");
		checkedUserName = getIntent().getStringExtra("checked_user_name");
		prefs = getSharedPreferences("com.valdavel.doctorQH", Context.MODE_PRIVATE);
		token = prefs.getString("token", null);
		hos_code = prefs.getString("hospital_code", null);
		hos_name = prefs.getString("hospital_name", null);
		searchView = (SearchView) findViewById(R.id.search_view);
		searchView.setQueryHint("输入症状");
		// Not iconified means the search field is shown expanded rather than as a single icon.
		searchView.setIconified(false);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			// 用户输入字符点击搜索图标时回调
			@Override
			public boolean onQueryTextSubmit(String query) {
				View view;
				// getCurrentFocus can be null, and hideSoftInputFromWindow needs a window token,
				// so the keyboard is hidden only when some view has focus.
				if ((view = getCurrentFocus()) != null) {//取消输入键盘
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}
				// The query is trimmed, so a query of only spaces is sent with no key_word, like a
				// full reload.
				getSymptomData(query.trim());
				return true;
			}
			
			// 当字符改变之后回调（响应每一次字符的输入）
			@Override
			public boolean onQueryTextChange(String newText) {
				// Returning true without acting means typing alone never queries; only submit or
				// close does.
				return true;
			}
		});
		searchView.setOnCloseListener(new SearchView.OnCloseListener() {
			@Override
			public boolean onClose() {
				View view;
				if ((view = getCurrentFocus()) != null) {//取消输入键盘
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}
				// Closing the search reloads the unfiltered list.
				getSymptomData(null);
				return true;
			}
		});
		
		hosLayout = findViewById(R.id.hos_layout);
		hosLayout.setOnClickListener(this);
		hosLayout.setEnabled(false);
		hosNameView = (TextView) findViewById(R.id.hos_name);
		refreshHosName();
		
		leftListView = (ListView) findViewById(R.id.choose_list_left);
		leftAdapter = new LeftAdapter(this, leftData);
		leftListView.setAdapter(leftAdapter);
		leftListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				BodyPart bodyPart = (BodyPart) leftAdapter.getItem(position);
				// The tapped part's symptom list gets check(-1), an index that matches no row,
				// before the right pane shows it.
				bodyPart.symptom_list.check(-1);
				rightAdapter.setData(bodyPart.symptom_list);
				rightAdapter.notifyDataSetChanged();
				
				// The left check is updated after the right pane is filled; both adapters redraw
				// to show the new marks.
				leftAdapter.mData.check(position);
				leftAdapter.notifyDataSetChanged();
			}
		});
		rightListView = (ListView) findViewById(R.id.choose_list_right);
		rightAdapter = new RightAdapter(this, rightData);
		rightListView.setAdapter(rightAdapter);
		rightListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Without a hospital code the department request would have nothing to query, so
				// the tap stops here with a prompt.
				if (TextUtils.isEmpty(hos_code)) {
					Toast.makeText(ClinicGuideSymptomActivity.this, "请选择就诊医院", Toast.LENGTH_LONG).show();
					return;
				}
				rightAdapter.mData.check(position);
				rightAdapter.notifyDataSetChanged();
				
				Symptom symptom = (Symptom) rightAdapter.getItem(position);
				Intent intent = new Intent(ClinicGuideSymptomActivity.this, ClinicGuideDepartmentActivity.class);
				// Only sym_code is forwarded; the department screen reads the hospital from shared
				// preferences, not from this screen's override.
				intent.putExtra("sym_code", symptom.sym_code);
				
				intent.putExtra("checked_identy_id", checkedIdentyId);
				intent.putExtra("checked_user_name", checkedUserName);
				startActivity(intent);
				overridePendingTransition(0, 0);
			}
		});
		
		// Initial load with no keyword.
		getSymptomData(null);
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
		title_text.setText("选择症状");
	}
	
	public void onCancelEvent(View view) {
		finish();
		overridePendingTransition(0, 0);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Clearing focus on each resume keeps the search field from raising the keyboard when
		// returning from another screen.
		searchView.setFocusable(false);
		searchView.setIconified(false);
		searchView.clearFocus();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.hos_layout:
			Intent intent = new Intent(ClinicGuideSymptomActivity.this, ChooseHospitalActivity.class);
			intent.putExtra("startActivityForResult", true);
			// Request code 1 must match the check in onActivityResult.
			startActivityForResult(intent, 1);
			overridePendingTransition(0, 0);
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick leaves the earlier hospital; a successful one may set either value to
		// null if the extra is missing, which refreshHosName shows as the prompt.
		if (resultCode == RESULT_OK && requestCode == 1) {
			hos_code = data.getStringExtra("hospital_code");
			hos_name = data.getStringExtra("hospital_name");
			
			//刷新医院信息
			refreshHosName();
		}
	}
	
	private void refreshHosName() {
		//就诊医院
		if (hos_code == null || hos_name == null) {
			hosNameView.setText("请在个人中心选择医院");
		} else {
			hosNameView.setText(hos_name);
		}
	}
	
	private LeftAdapter leftAdapter;
	private RightAdapter rightAdapter;
	/**
	 * Placeholder lists for the first bind; getSymptomData replaces them with setData and never
	 * fills these.
	 */
	private SingleCheckedList<BodyPart> leftData = new SingleCheckedList<>();
	private SingleCheckedList<Symptom> rightData = new SingleCheckedList<>();
	
	private void getSymptomData(String key_word) {
		JsonObject params = DoctorUtil.getHttpDefaultJsonParam(this);
		params.addProperty("hos_code", hos_code);
		params.addProperty("sex", sex + "");
		// key_word is left out for null or empty input, so the server gets no filter.
		if (!TextUtils.isEmpty(key_word)) {
			params.addProperty("key_word", key_word);
		}
		params.addProperty("sys_version", DoctorUtil.getVersionName(ClinicGuideSymptomActivity.this));
		params.addProperty("sys_type", "Android");
		params.addProperty("use_channel", "000000");
		params.addProperty("token", token);
		
		httpRequest("http://api.example:8088/rmc/mobile/web", params, "S_11010", new HttpRequestCallBackSimple(this) {
			@Override
			public void onReturnString(String jsonContent) {
				Gson gson = new Gson();
				Type type = new TypeToken<Result>() {}.getType();
				Result result = gson.fromJson(jsonContent, type);
				
				if (result.result == 1) {//success
					SingleCheckedList<BodyPart> bodyPartList = result.data_list;
					// An empty or missing reply clears both panes, which also ends any earlier
					// selection.
					if (bodyPartList == null || bodyPartList.isEmpty()) {
						leftAdapter.setData(new SingleCheckedList<BodyPart>());
						leftAdapter.notifyDataSetChanged();
						rightAdapter.setData(new SingleCheckedList<Symptom>());
						rightAdapter.notifyDataSetChanged();
						return;
					}
					// Example: parts with stbw_dm "01" and "02" and bodyCode "02" give index 1; a
					// null or unmatched bodyCode gives -1, so the first part is used.
					int startIndex = getBodyPartIndex(bodyPartList, bodyCode);
					if (startIndex < 0) startIndex = 0;
					bodyPartList.check(startIndex);
					
					leftAdapter.setData(bodyPartList);
					leftAdapter.notifyDataSetChanged();
					// Scrolls the left pane so the preselected part is visible.
					leftListView.smoothScrollToPosition(startIndex);
					// The right pane shares the body part's own list object, so checks made there
					// persist while that reply is shown.
					rightAdapter.setData(bodyPartList.get(startIndex).symptom_list);
					rightAdapter.notifyDataSetChanged();
				} else { //failure
					// A blank server message falls back to the generic failure text.
					error(TextUtils.isEmpty(result.message) ? "失败" : result.message);
				}
			}
		});
	}
	
	private int getBodyPartIndex(List<BodyPart> bodyPartList, String bodyPartCode) {
		// -1 signals no match; the caller maps it to 0.
		if (bodyPartCode == null || bodyPartList == null || bodyPartList.isEmpty()) return -1;
		int index = -1;
		for (int i = 0; i < bodyPartList.size(); i++) {
			BodyPart bodyPart = bodyPartList.get(i);
			// The first part whose code equals bodyPartCode wins; null entries are skipped.
			if (bodyPart != null && bodyPartCode.equals(bodyPart.stbw_dm)) {
				index = i;
				break;
			}
		}
		return index;
	}
	
	private SingleCheckedList<BodyPart> getBodyPartList(String... bodys) {
		SingleCheckedList<BodyPart> bodyParts = new SingleCheckedList<>();
		for (String des : bodys) {
			BodyPart bodyPart = new BodyPart();
			bodyPart.stbw_dm = "1";
			bodyPart.stbw_cmc = des;
			bodyPart.stbw_order = "2";
			bodyPart.symptom_list = getSymptomList(bodyPart);
			bodyParts.add(bodyPart);
		}
		return bodyParts;
	}
	
	private SingleCheckedList<Symptom> getSymptomList(BodyPart part) {
		SingleCheckedList<Symptom> symptoms = new SingleCheckedList<>();
		for (int i = 0; i < 40; i++) {
			Symptom symptom = new Symptom();
			symptom.sym_dict_id = i + "";
			symptom.sym_name = part.stbw_cmc + "症状" + i;
			symptoms.add(symptom);
		}
		return symptoms;
	}
	
	private class RightAdapter extends BaseAdapter {
		private Context mContext;
		private LayoutInflater mInflater;
		private SingleCheckedList<Symptom> mData;
		
		public RightAdapter(Context mContext, SingleCheckedList<Symptom> mData) {
			this.mContext = mContext;
			this.mInflater = LayoutInflater.from(mContext);
			this.mData = mData;
		}
		/**
		 * Replaces the reference only; callers follow with notifyDataSetChanged.
		 */
		public void setData(SingleCheckedList<Symptom> mData) {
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
			// Rows are recycled, so text and colour are set on every bind.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.activity_clinic_guide_symptom_right_list_item, null);
			}
			
			Symptom symptom = (Symptom) getItem(position);
			
			TextView item_checked = (TextView) convertView.findViewById(R.id.item_checked);
			
			item_checked.setText(symptom.sym_name == null ? "" : symptom.sym_name);
			
			// A checked symptom is drawn in blue, others in dark grey.
			if (symptom.isChecked()) {
				item_checked.setTextColor(0xFF07B8DD);
			} else {
				item_checked.setTextColor(0xFF333333);
			}
			
			return convertView;
		}
	}
	
	private class LeftAdapter extends BaseAdapter {
		private Context mContext;
		private LayoutInflater mInflater;
		private SingleCheckedList<BodyPart> mData;
		
		public LeftAdapter(Context mContext, SingleCheckedList<BodyPart> mData) {
			this.mContext = mContext;
			this.mInflater = LayoutInflater.from(mContext);
			this.mData = mData;
		}
		public void setData(SingleCheckedList<BodyPart> mData) {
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
				convertView = mInflater.inflate(R.layout.activity_clinic_guide_symptom_left_list_item, null);
			}
			
			BodyPart bodyPart = (BodyPart) getItem(position);
			
			ImageView left_icon = (ImageView) convertView.findViewById(R.id.left_icon);
			TextView item_checked = (TextView) convertView.findViewById(R.id.item_checked);
			
			item_checked.setText(bodyPart.stbw_cmc == null ? "" : bodyPart.stbw_cmc);
			
			// The checked part shows the icon, a blue background and white text; every branch
			// resets all three, as rows are recycled.
			if (bodyPart.isChecked()) {
				left_icon.setVisibility(View.VISIBLE);
				convertView.setBackgroundColor(0xFF0099FF);
				item_checked.setTextColor(Color.WHITE);
			} else {
				left_icon.setVisibility(View.INVISIBLE);
				convertView.setBackgroundColor(Color.TRANSPARENT);
				item_checked.setTextColor(0xFFB7B7B7);
			}
			
			return convertView;
		}
	}
	
	/**
	 * Mirrors the reply JSON for Gson: result 1 means success, message explains a failure.
	 */
	private class Result {
		int result;
		String message;
		SingleCheckedList<BodyPart> data_list;
	}
	
	/**
	 * Each body part owns its symptom list, so switching parts on the left swaps whole lists on
	 * the right.
	 */
	private class BodyPart extends CheckedObject {
		String stbw_dm;//身体位置代码
		String stbw_cmc;//身体位置名称
		String stbw_order;//人体区域排序
		SingleCheckedList<Symptom> symptom_list;//症状列表
	}
	
	private class Symptom extends CheckedObject {
		String sym_dict_id;//症状ID
		String sym_code;//症状代码
		/**
		 * The symptom screen uses only sym_name for display and sym_code for the next screen.
		 */
		String sym_name, sym_overview, zz_order, desc_content;//症状名称
	}
}
