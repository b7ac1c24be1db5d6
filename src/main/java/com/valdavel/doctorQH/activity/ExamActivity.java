/*
 * Lists a person's exam reports, fetched from the server for the hospital and identity passed in
 * the intent, and lets the user open one or pick up to two to compare. onCreate reads the saved
 * token and intent extras, builds the title bar, attaches an adapter that starts empty so the
 * list's empty view shows a spinner, then calls requestExamList. The response callback either
 * fills the adapter or swaps the spinner for the empty text, and failures reach errorHandler,
 * which shows an error dialog. The title button toggles compare mode through refreshCompareStat,
 * and startCompare packs the checked reports into comma-joined strings for the report screen.
 */
package com.valdavel.doctorQH.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;
import com.valdavel.doctorQH.model.Exam;
import com.valdavel.doctorQH.model.HttpRequestCallBackSimpleNoDialog;
import com.valdavel.doctorQH.model.HttpRequestResult;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.valdavel.doctorQH.util.LogUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * 体检报告列表 
 */
public class ExamActivity extends BaseAppCompatActivity implements OnClickListener {

	/**
	 * Filled from intent extras in onCreate; token comes from preferences instead and is null when
	 * none was saved.
	 */
	private String hos_code, identy_id, user_name,hos_name, token;
	private SharedPreferences prefs;
	private View empty_view;
	private TextView empty_text;
	private ProgressBar empty_progress;
	private ListView listView;
	private ExamAdapter adapter;
	private TextView btnCompare, btnCancleCompare;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exam);
		// The token is sent as-is in the request body, so a missing token reaches the server as a
		// null property.
		prefs = getSharedPreferences("com.valdavel.doctorQH", Context.MODE_PRIVATE);
		token = prefs.getString("token", null);
		
		Intent intent = getIntent();
		identy_id = intent.getStringExtra("identyId");
		user_name = intent.getStringExtra("user_name");
		hos_code = intent.getStringExtra("hospital_code");
		hos_name = intent.getStringExtra("hospital_name");
		
		initActionBar();
		
		empty_view = findViewById(android.R.id.empty);
		empty_text = (TextView)empty_view.findViewById(R.id.empty_text);
		empty_progress = (ProgressBar)empty_view.findViewById(R.id.empty_progress);
		// While the adapter is empty the list shows this view, so the spinner is what the user
		// sees until the response arrives; the callbacks later hide it and show the text when
		// there is nothing to list.
		empty_progress.setVisibility(View.VISIBLE);
		empty_text.setVisibility(View.GONE);

		listView = (ListView) findViewById(R.id.record_list);
		listView.setEmptyView(empty_view);

		adapter = new ExamAdapter(getApplicationContext(), new ArrayList<Exam>());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				// The row's own name and identity are forwarded, but the hospital comes from this
				// screen; passing the Exam as an extra only compiles if Exam is Serializable or
				// Parcelable.
				Exam exam = (Exam)adapterView.getItemAtPosition(position);
				Intent intent = new Intent(ExamActivity.this, ExamDetailActivity.class);
				intent.putExtra("hospital_code", hos_code);
				intent.putExtra("hospital_name", hos_name);
				intent.putExtra("user_name", exam.user_name);
				intent.putExtra("identyId", exam.identy_id);
				intent.putExtra("exam_item", exam);
				startActivity(intent);
				overridePendingTransition(0, 0);
			}
		});
		
		btnCancleCompare = (TextView) findViewById(R.id.cancle_compare);
		btnCancleCompare.setOnClickListener(this);
		// Hidden until compare mode is entered; refreshCompareStat toggles it.
		btnCancleCompare.setVisibility(View.GONE);

		// Runs last because the response callback touches the adapter and the empty-view widgets
		// set up above.
		requestExamList();
	}
	
	private void initActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		LayoutInflater inflator = getLayoutInflater();
		View v = inflator.inflate(R.layout.layout_title_back_text, null);
		ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		actionBar.setCustomView(v, layout);
		// With AppCompat the custom view's parent is the Toolbar; zeroing its insets lets the
		// custom title span the full width.
		Toolbar parent = (Toolbar) v.getParent();
		parent.setContentInsetsAbsolute(0, 0);
		TextView titleText = (TextView) v.findViewById(R.id.title_text);
		// If the user_name extra is missing, string concatenation renders it as "null".
		titleText.setText(user_name+"的体检报告");
		btnCompare = (TextView) v.findViewById(R.id.extra_text);
		btnCompare.setText("对比");
		btnCompare.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Selections from an earlier compare session are cleared before checkboxes
				// reappear.
				adapter.clearChecked();
				refreshCompareStat(true, btnCompare, btnCancleCompare, listView);
			}
		});
	}
	
	public void onCancelEvent (View v) {
		finish();
		overridePendingTransition(0, 0);
	}

	private void requestExamList() {
		JsonObject object = DoctorUtil.getHttpDefaultJsonParam(this);
		object.addProperty("hos_code", hos_code);
		object.addProperty("identy_id", identy_id);
		// 在加入 token 之前记录参数，避免 token 写入日志
		LogUtil.e("S_08010", "object:"+object);
		object.addProperty("token", token);
		// 请求数据
		httpRequest("http://app.clinic.example:8088/rmc/mobile/web",
				object, "S_08010", new HttpRequestCallBackSimpleNoDialog(
						this) {

					@Override
					public void onReturnString(String returnString) {
						LogUtil.e("S_08010", "returnString:"+returnString);
						Gson gson = new Gson();
						Type type = new TypeToken<HttpRequestResult<Exam>>() {
						}.getType();
						HttpRequestResult<Exam> result = gson.fromJson(
								returnString, type);
						if (result != null) {
							if (result.result == 1) {
								if (result.data_list != null
										&& result.data_list.size() > 0) {
									
									// Replaces the list reference, so checkbox states start from
									// the flags in the freshly parsed objects.
									adapter.setData(result.data_list);
									adapter.notifyDataSetChanged();
								}else {
									empty_text.setVisibility(View.VISIBLE);
									empty_progress.setVisibility(View.GONE);
								}
							} else {
								String message;
								if (TextUtils.isEmpty(result.message)) {
									message = "失败";
								} else {
									message = result.message;
								}
								// Goes through error() rather than showing a dialog here, so the
								// UI work runs on the handler's thread.
								error(message);
							}
						} else {
							empty_text.setVisibility(View.VISIBLE);
							empty_progress.setVisibility(View.GONE);
						}
					}
					@Override
					public void error(Object msg) {
						Message m = new Message();
						// The handler does not inspect what; any message it gets is treated as an
						// error.
						m.what = 1;
						m.obj = msg;
						errorHandler.sendMessage(m);
					}
				});
	}
	
	/**
	 * Created with the no-argument constructor while the activity is constructed, so it is bound
	 * to the main thread's Looper and runs the dialog there whatever thread posts to it.
	 */
	private Handler errorHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			empty_text.setVisibility(View.VISIBLE);
			empty_progress.setVisibility(View.GONE);

			// msg.obj must be a String; any other object passed to error() would throw
			// ClassCastException here.
			String errorMsg = (String) msg.obj;
			new SweetAlertDialog(ExamActivity.this, SweetAlertDialog.ERROR_TYPE)
					.setContentText(errorMsg)
					.setConfirmText("确认")
					.setConfirmClickListener(
							new SweetAlertDialog.OnSweetClickListener() {

								@Override
								public void onClick(SweetAlertDialog sDialog) {

									sDialog.cancel();
								}
							}).show();

		}

	};
	
	/**
	 * Backs the report list. The checked state lives on each Exam object, not on the row, so it
	 * survives row recycling; comparable decides whether rows show their checkbox.
	 */
	class ExamAdapter extends BaseAdapter {

		private Context context;
		private LayoutInflater inflater;
		private ArrayList<Exam> items;
		private ViewHolder holder;
		private boolean comparable = false;

		public void setData(ArrayList<Exam> items) {
			this.items = items == null ? new ArrayList<Exam>() : items;
		}

		/**
		 * Only resets flags; callers rely on refreshCompareStat's notifyDataSetChanged to redraw
		 * the rows.
		 */
		public void clearChecked() {
			for (Exam item : items) {
				item.isChecked = false;
			}
		}

		public void setComparable(boolean comparable) {
			this.comparable = comparable;
		}

		/**
		 * Builds a new list each call, in display order, so its size is the current number of
		 * selected reports.
		 */
		public List<Exam> getCheckedItems () {
			List<Exam> checkItems = new ArrayList<Exam>();
			for (Exam item : items) {
				if (item.isChecked) {
					checkItems.add(item);
				}
			}
			return checkItems;
		}

		public ExamAdapter(Context applicationContext,
				ArrayList<Exam> items) {
			this.context = applicationContext;
			this.items = items == null ? new ArrayList<Exam>() : items;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Position doubles as the ID, which stays meaningful only while the list is not
			// replaced.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Replaced by the tag's holder when a recycled row is passed in.
			holder = new ViewHolder();
			final Exam item = (Exam) getItem(position);
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.activity_exam_item,
						parent, false);
				holder.checkBox = (CheckBox)convertView.findViewById(R.id.exam_check);
				holder.user_name = (TextView) convertView.findViewById(R.id.user_name);
				holder.sex = (TextView) convertView.findViewById(R.id.sex);
				holder.age = (TextView) convertView.findViewById(R.id.age);
				holder.group_name = (TextView) convertView.findViewById(R.id.group_name);
				holder.create_date = (TextView) convertView.findViewById(R.id.create_date);
				convertView.setTag(holder);
				
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Each holder field is set only if the view exists in the inflated layout; fields left
			// null have their text skipped below.
			if (holder.checkBox != null) {
				if (comparable) {
					holder.checkBox.setVisibility(View.VISIBLE);
				} else {
					holder.checkBox.setVisibility(View.GONE);
				}
				// 复用的行可能还挂着上一条记录的监听，先移除再设置选中状态
				holder.checkBox.setOnCheckedChangeListener(null);
				holder.checkBox.setChecked(item.isChecked);
				holder.checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// A check is accepted only while fewer than two reports are already
						// checked. For example, with two checked, a third tap resets the box to
						// false and shows the toast. That setChecked(false) re-enters this
						// listener with false, which only clears the third item's already-false
						// flag.
						if (isChecked) {
							List<Exam> checkedItems = getCheckedItems();
							if (checkedItems.size() >= 0 && checkedItems.size() < 2) {
								item.isChecked = isChecked;
								buttonView.setChecked(isChecked);
							} else {
								buttonView.setChecked(false);//不选中
								Toast.makeText(ExamActivity.this, "只能选择两个", Toast.LENGTH_SHORT).show();
							}
						} else {
							item.isChecked = isChecked;
							buttonView.setChecked(isChecked);
						}
						
						
					}
				});
			}
			
			if (holder.hos_name != null) {
				holder.hos_name.setText(hos_name == null ? "" : hos_name);
			}
            if (holder.exam_no != null) {
            	holder.exam_no.setText(item.exam_no == null ? "" : item.exam_no);
			}
            if (holder.user_name != null) {
				holder.user_name.setText(item.user_name == null ? "" : item.user_name);
			}
            if (holder.sex != null) {
				holder.sex.setText(item.sex == null ? "" : item.sex);
			}
            if (holder.age != null) {
				// Appends "岁" unless it is already present: "35" becomes "35岁", while "35岁" is
				// left unchanged.
				holder.age.setText(item.age == null ? "" : item.age + (item.age.contains("岁")? "":"岁"));
			}
            if (holder.marriage != null) {
				holder.marriage.setText(item.marriage == null ? "" : item.marriage);
			}
            if (holder.identy_id != null) {
				holder.identy_id.setText(item.identy_id == null ? "" : item.identy_id);
			}
            if (holder.group_name != null) {
				holder.group_name.setText(item.group_name == null ? "" : item.group_name);
			}
            if (holder.group_no != null) {
				holder.group_no.setText(item.group_no == null ? "" : item.group_no);
			}
            if (holder.create_date != null) {
				holder.create_date.setText(item.create_date == null ? "" : item.create_date);
			}
            if (holder.phone != null) {
				holder.phone.setText(item.phone == null ? "" : item.phone);
			}
			return convertView;
		}

		public class ViewHolder {
			public TextView hos_name;
			public TextView exam_no;
			public TextView user_name;
			public TextView sex;
			public TextView age;
			public TextView marriage;
			public TextView identy_id;
			public TextView group_name;
			public TextView group_no;
			public TextView create_date;
			public TextView phone;
			public CheckBox checkBox;
		}

	}

	@Override
	public void onClick(View v) {
		
		// Only the cancel-compare button is registered with this listener; the compare button has
		// its own anonymous listeners.
		switch (v.getId()) {
		case R.id.cancle_compare:
			refreshCompareStat(false, btnCompare, btnCancleCompare, listView);
			break;
		default:
			break;
		}
		
	}
	
	/**
	 * Swaps the title button between two roles. With true, it reads "开始对比", runs startCompare, and
	 * shows the cancel button and checkboxes. With false, it restores "对比", clears selections and
	 * re-enters compare mode on the next tap, and hides cancel and the checkboxes.
	 * notifyDataSetChanged makes every visible row re-run getView so checkbox visibility follows
	 * comparable.
	 */
	private void refreshCompareStat(boolean ifStartCompare, final TextView btnCompare, final TextView btnCancleCompare, final ListView listview) {
		if (ifStartCompare) {
			btnCompare.setText("开始对比");
			btnCompare.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					startCompare();
				}
			});
			btnCancleCompare.setVisibility(View.VISIBLE);
			ExamAdapter adapter = (ExamAdapter)listview.getAdapter();
			adapter.setComparable(ifStartCompare);
			adapter.notifyDataSetChanged();
		} else {
			btnCompare.setText("对比");
			btnCompare.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					adapter.clearChecked();
					refreshCompareStat(true, btnCompare, btnCancleCompare, listview);
				}
			});
			btnCancleCompare.setVisibility(View.GONE);
			ExamAdapter adapter = (ExamAdapter)listview.getAdapter();
			adapter.setComparable(ifStartCompare);
			adapter.notifyDataSetChanged();
		}
		
	}

	/**
	 * Accepts one or two selections. Only reports with a non-empty exam number are included, and
	 * each is paired with its date in the same position.
	 */
	protected void startCompare() {
		
		List<Exam> checkedItems = adapter.getCheckedItems();
		if (checkedItems == null || checkedItems.isEmpty()) {
			Toast.makeText(ExamActivity.this, "请选择需要对比的体检报告", Toast.LENGTH_LONG).show();
			return;
		}
		
		StringBuilder examNos = new StringBuilder();
		StringBuilder examDates = new StringBuilder();
		String exam_no;
		String exam_date;
		for (Exam item : checkedItems) {
			
			exam_no = item.exam_no;
			if (!TextUtils.isEmpty(exam_no)) {
				examNos.append(exam_no);
				examNos.append(",");
				exam_date = item.create_date;
				// A null create_date is appended as the text "null", keeping the two lists the
				// same length.
				examDates.append(exam_date);
				examDates.append(",");
			}
		}
		
		// Reached when every selected report lacks an exam number.
		if (examNos.length() == 0 || examDates.length() == 0) {
			Toast.makeText(ExamActivity.this, "请选择有效的体检报告", Toast.LENGTH_LONG).show();
			return;
		}

		
		// Drops the trailing comma. For example, numbers E1 and E2 with dates d1 and d2 give
		// "E1,E2" and "d1,d2".
		String numbers = examNos.substring(0, examNos.length() - 1);
		String dates = examDates.substring(0, examDates.length() - 1);
		
		Intent intent = new Intent(this, ExamReportActivity.class);
		intent.putExtra("identyId", identy_id);
		intent.putExtra("user_name", user_name);
		intent.putExtra("hospital_code", hos_code);
		intent.putExtra("hospital_name", hos_name);
		intent.putExtra("exam_date", dates);
		intent.putExtra("exam_no", numbers);
		// Limits the explicit intent to components of this app.
		intent.setPackage(getPackageName());
		startActivity(intent);
		overridePendingTransition(0, 0);
	}

}
