/*
 * Lists the comparison items for one exam, fetched with the hospital code, identity and exam
 * number from the intent plus the saved token. Tapping an item opens a web page whose address is
 * built from those values and the item's name. The loading flow matches the report list: the empty
 * view shows a spinner, requestExamCompareList fills the adapter or reveals the empty text, and
 * failures reach errorHandler, which shows a dialog on the main thread.
 */
package com.valdavel.doctorQH.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;
import com.valdavel.doctorQH.model.HttpRequestCallBackSimpleNoDialog;
import com.valdavel.doctorQH.model.HttpRequestResult;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.valdavel.doctorQH.webview.SimpleWebViewActivity;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class ExamCompareListActivity extends BaseAppCompatActivity {

	private ListView listView;
	private ExamCompareAdapter adapter;
	private TextView btnCompare, btnCancleCompare;
	/**
	 * exam_no arrives from the intent and is used both in the request and in each item's web
	 * address.
	 */
	private String identy_id, user_name, hos_code, hos_name, exam_no, token;
	private SharedPreferences prefs;
	private View empty_view;
	private TextView empty_text;
	private ProgressBar empty_progress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exam_compare);
		prefs = getSharedPreferences("com.valdavel.doctorQH", Context.MODE_PRIVATE);
		token = prefs.getString("token", null);

		Intent intent = getIntent();
		identy_id = intent.getStringExtra("identyId");
		user_name = intent.getStringExtra("user_name");
		hos_code = intent.getStringExtra("hospital_code");
		hos_name = intent.getStringExtra("hospital_name");
		exam_no = intent.getStringExtra("exam_no");

		initActionBar();

		empty_view = findViewById(android.R.id.empty);
		empty_text = (TextView)empty_view.findViewById(R.id.empty_text);
		empty_progress = (ProgressBar)empty_view.findViewById(R.id.empty_progress);
		empty_progress.setVisibility(View.VISIBLE);
		empty_text.setVisibility(View.GONE);

		listView = (ListView) findViewById(R.id.exam_compare_list);
		listView.setEmptyView(empty_view);

		// Starts empty so the spinner in the empty view shows until the response arrives.
		adapter = new ExamCompareAdapter(getApplicationContext(), new ArrayList<ExamCompare>());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				ExamCompare exam = (ExamCompare)adapterView.getItemAtPosition(position);
				Intent intent = new Intent(ExamCompareListActivity.this, SimpleWebViewActivity.class);
				// The web screen receives only the finished address; all query values are joined
				// in getExamCompareUrl.
				intent.putExtra("url", getExamCompareUrl(exam));
				intent.setPackage(getPackageName());
				startActivity(intent);
				overridePendingTransition(0, 0);
			}
		});

		requestExamCompareList();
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
		Toolbar parent = (Toolbar) v.getParent();
		parent.setContentInsetsAbsolute(0, 0);
		TextView titleText = (TextView) v.findViewById(R.id.title_text);
		titleText.setText("体检报告对比");
	}

	public void onCancelEvent(View v) {
		finish();
		overridePendingTransition(0, 0);

	}

	class ExamCompare  implements HttpRequestResult.DataCheck {
		/**
		 * The only field Gson fills from each data_list entry; the list shows it and the web
		 * address carries it.
		 */
		String item_name;

		@Override
		public boolean checkValidity() {
			return false;
		}

	}

	class ExamCompareAdapter extends BaseAdapter {

		private Context context;
		private LayoutInflater inflater;
		private ArrayList<ExamCompare> items;
		private ViewHolder holder;
		private boolean comparable = false;

		public void setData(ArrayList<ExamCompare> items) {
			this.items = items == null ? new ArrayList<ExamCompare>() : items;
		}

		public ExamCompareAdapter(Context applicationContext,
				ArrayList<ExamCompare> items) {
			this.context = applicationContext;
			this.items = items == null ? new ArrayList<ExamCompare>() : items;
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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Replaced by the tag's holder when a recycled row is passed in.
			holder = new ViewHolder();
			final ExamCompare item = (ExamCompare) getItem(position);
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.activity_exam_compare_list_item,
						parent, false);
				holder.item_name = (TextView)convertView.findViewById(R.id.exam_compare_item_name);
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (holder.item_name != null && item != null) {
				// A missing name is shown as the literal text "null" rather than left blank.
				holder.item_name.setText(item.item_name == null ? "null" : item.item_name);
			}
			return convertView;
		}

		public class ViewHolder {
			public TextView item_name;
		}
	}

	// 获取请求
	private void requestExamCompareList() {
		JsonObject object = DoctorUtil.getHttpDefaultJsonParam(this);
		object.addProperty("hos_code", hos_code);
		object.addProperty("identy_id", identy_id);
		object.addProperty("exam_no", exam_no);
		object.addProperty("token", token);
		// 请求数据
		httpRequest("http://app.clinic.example:8088/rmc/mobile/web",
				object, "S_08012", new HttpRequestCallBackSimpleNoDialog(
						this) {

					@Override
					public void error(Object msg) {
						Message m = new Message();
						m.what = 1;
						m.obj = msg;
						errorHandler.sendMessage(m);
					}

					@Override
					public void onReturnString(String returnString) {
						Gson gson = new Gson();
						Type type = new TypeToken<HttpRequestResult<ExamCompare>>() {
						}.getType();
						HttpRequestResult<ExamCompare> result = gson.fromJson(
								returnString, type);
						if (result != null) {
							if (result.result == 1) {
								if (result.data_list != null
										&& result.data_list.size() > 0) {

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
								error(message);
							}
						} else {
							empty_text.setVisibility(View.VISIBLE);
							empty_progress.setVisibility(View.GONE);
						}
					}
				});
	}

	/**
	 * Bound to the main thread's Looper because it is created during activity construction; what
	 * is ignored and obj must be a String.
	 */
	private Handler errorHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			empty_text.setVisibility(View.VISIBLE);
			empty_progress.setVisibility(View.GONE);

			String errorMsg = (String) msg.obj;
			new SweetAlertDialog(ExamCompareListActivity.this, SweetAlertDialog.ERROR_TYPE)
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
	 * Only item_name is URI-encoded; the other values are joined as they are, and any null field
	 * appears as "null" in the query.
	 */
	private String getExamCompareUrl (ExamCompare item) {
		return "http://app.clinic.example:8088/rmc/exam_e_ay.jsp?identy_id="+identy_id+
				"&identy_id=" + identy_id + "&hos_code=" + hos_code + "&exam_no=" + exam_no + "&item_name=" + Uri.encode(item.item_name) + "&token="+token;

	}
}
