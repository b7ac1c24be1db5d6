/*
 * Shows one patient's medical records as a paged list and opens a detail screen for the tapped
 * record. The hospital code, ID number and user name come from the launching intent, and the token
 * comes from shared preferences. requestRecord posts these with a page number, parses the reply
 * with Gson and fills the records list that the adapter was built on. Pull-to-refresh reloads page
 * 1 and replaces the list. Load-more asks for the next page while c_page is below total_pages.
 * Server failures are passed to errorHandler, which shows an error dialog.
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
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;
import com.valdavel.doctorQH.model.HttpRequestCallBack;
import com.valdavel.doctorQH.model.HttpRequestResult;
import com.valdavel.doctorQH.refresh.BGANormalRefreshViewHolder;
import com.valdavel.doctorQH.refresh.BGARefreshLayout;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class RecordActivity extends BaseAppCompatActivity implements
		BGARefreshLayout.BGARefreshLayoutDelegate {
	/**
	 * Last page loaded successfully. It starts at 1 and moves forward only after a later page's
	 * request succeeds, so a failed load-more asks for the same page again.
	 */
	private int c_page = 1;
	/**
	 * Page count from the most recent successful reply, used as the upper bound for load-more.
	 */
	private int total_pages;
	private BGARefreshLayout refreshLayout;
	private View empty_view;
	private TextView empty_text;
	private ProgressBar empty_progress;
	/**
	 * The adapter is given this same list object, so the clear and addAll calls made on this field
	 * are what the list shows after notifyDataSetChanged.
	 */
	private ArrayList<ResocrdResultItem> records = new ArrayList<ResocrdResultItem>();
	private RecordAdapter adapter;
	private ListView listView;
	private SharedPreferences prefs;
	private String token;
	private String hos_code;// 医院编码
	private String identy_id;// 身份证号
	private String user_name;
	
	/**
	 * Created on the main thread with the no-argument constructor, so it runs on that thread's
	 * looper. error() can therefore report from any thread and the views are still touched on the
	 * UI thread.
	 */
	private Handler errorHandler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Stops the loading spinner and shows the empty text, so the empty view does not stay
			// in its loading state after a failure.
			empty_text.setVisibility(View.VISIBLE);
			empty_progress.setVisibility(View.GONE);
			String message = (String)msg.obj;
			SweetAlertDialog dialog = new SweetAlertDialog(RecordActivity.this,
					SweetAlertDialog.ERROR_TYPE);
			dialog.setContentText(message).setConfirmText("确认")
					.setConfirmClickListener(
							new SweetAlertDialog.OnSweetClickListener() {

								@Override
								public void onClick(SweetAlertDialog sweetAlertDialog) {
									sweetAlertDialog.cancel();
								}
							}).show();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record);
		prefs = getSharedPreferences("com.valdavel.doctorQH", Context.MODE_PRIVATE);
		token = prefs.getString("token", null);
		Intent intent = getIntent();
		hos_code = intent.getStringExtra("hospital_code");
		identy_id = intent.getStringExtra("identyId");
		user_name = intent.getStringExtra("user_name");
		initActionBar();
		empty_view = findViewById(android.R.id.empty);
		empty_text = (TextView) empty_view.findViewById(R.id.empty_text);
		empty_progress = (ProgressBar) empty_view
				.findViewById(R.id.empty_progress);
		// The empty view shows a spinner while the first request runs; the text appears only once
		// a load ends with no rows.
		empty_progress.setVisibility(View.VISIBLE);
		empty_text.setVisibility(View.GONE);
		listView = (ListView)findViewById(R.id.record_list);
		listView.setEmptyView(empty_view);
		adapter = new RecordAdapter(getApplicationContext(), records);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Forwards the patient's identity from this screen's intent, plus the tapped row's
				// fields, so the detail screen can show the record.
				ResocrdResultItem record = (ResocrdResultItem) parent.getItemAtPosition(position);
				Intent intent = new Intent(RecordActivity.this, RecordDetailActivity.class);
				intent.putExtra("hospital_code", hos_code);
				intent.putExtra("user_name", user_name);
				intent.putExtra("identyId", identy_id);
				intent.putExtra("treat_date",record.treat_date);
				intent.putExtra("hospital_name", record.hospital_name);
				intent.putExtra("treat_type", record.treat_type);
				intent.putExtra("doctor_name", record.doctor_name);
				intent.putExtra("doctor_zc", record.doctor_zc);
				intent.putExtra("disease", record.disease);
				intent.putExtra("treat_type", record.treat_type);
				intent.putExtra("treat_no", record.treat_no);
				startActivity(intent);
				// Zero animation resources turn off the transition animation.
				overridePendingTransition(0, 0);
			}
		});
		refreshLayout = (BGARefreshLayout) findViewById(R.id.swipe_container);
		BGANormalRefreshViewHolder refreshViewHolder = new BGANormalRefreshViewHolder(
				this, true);
		refreshViewHolder.setLoadingMoreText("正在加载更多...");
		refreshLayout.setRefreshViewHolder(refreshViewHolder);
		refreshLayout.setDelegate(this);
		// 加载数据接口
		requestRecord(c_page, true);
	}

	private void initActionBar() {
		ActionBar bar = getSupportActionBar();
		bar.setDisplayShowHomeEnabled(false);
		bar.setDisplayShowCustomEnabled(true);
		bar.setDisplayShowTitleEnabled(false);
		View customView = getLayoutInflater().inflate(
				R.layout.layout_title_back_bar, null);
		ActionBar.LayoutParams params = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.MATCH_PARENT,
				ActionBar.LayoutParams.MATCH_PARENT);
		bar.setCustomView(customView, params);
		// Assumes the support action bar places the custom view directly inside a Toolbar. Zeroing
		// its insets lets the title bar use the full width.
		Toolbar parent = (Toolbar) customView.getParent();
		parent.setContentInsetsAbsolute(0, 0);
		TextView title_text = (TextView) customView
				.findViewById(R.id.title_text);
		title_text.setText(user_name+"的病历");
	}

	/**
	 * Has the public, single-View signature Android requires for a layout onClick handler. It
	 * closes the screen without an animation.
	 */
	public void onCancelEvent(View v) {
		finish();
		overridePendingTransition(0, 0);
	}

	/**
	 * Page is sent as c_page. isFirstPage chooses which indicator to stop and whether the reply
	 * replaces the list or is appended to it.
	 */
	private void requestRecord(int page, final boolean isFirstPage) {
		JsonObject param = DoctorUtil.getHttpDefaultJsonParam(RecordActivity.this);
		param.addProperty("hos_code", hos_code);
		param.addProperty("identy_id", identy_id);
		param.addProperty("c_page", page);
		param.addProperty("token", token);
		// Captured so the callback can record which page actually arrived.
		final int requestPage = page;
		this.httpRequest("http://app.medrecord.example:8088/rmc/mobile/web", param, "S_07030",
				new HttpRequestCallBack() {

					@Override
					public boolean afterRequest() {
						if (isFirstPage) {
							// A first-page request came from the initial load or pull-to-refresh,
							// so the refresh header is stopped; otherwise the load-more footer is
							// stopped.
							refreshLayout.endRefreshing();
						} else {
							refreshLayout.endLoadingMore();
						}
						return false;
					}

					@Override
					public void beforeRequest() {
						
					}

					@Override
					public void error(Object message) {
						Message msg = new Message();
						msg.what = 1;
						msg.obj = message;
						errorHandler.sendMessage(msg);
					}

					@Override
					public void onReturnString(String result) {
						Type type = new TypeToken<HttpRequestResult<ResocrdResultItem>>(){}.getType();
						// Gson returns null for an empty body, and that case falls through to
						// showing the empty text.
						HttpRequestResult<ResocrdResultItem> records = gson.fromJson(result, type);
						if(records != null){
							// A result of 1 means success. Any other value sends the server
							// message, or "失败" if it is blank, to error().
							if(records.result == 1){
								total_pages = records.total_pages;
								if(!isFirstPage){
									// A first-page reply leaves c_page alone because refresh has
									// already set it to 1. For example, with c_page 2 and
									// total_pages 3, a successful page-3 reply sets c_page to 3.
									c_page = requestPage;
								}
								if(records.data_list!=null&&records.data_list.size()>0){
	    							if(RecordActivity.this.records == null){
	    								RecordActivity.this.records = new ArrayList<ResocrdResultItem>();
	    							}
	    							if(isFirstPage){
	    								RecordActivity.this.records.clear();
	    							}
	    							RecordActivity.this.records.addAll(records.data_list);
	    							RecordActivity.this.adapter.notifyDataSetChanged();
	    						}else{
	    							// A refresh that returns no rows must still clear the old
	    							// rows; an empty load-more page keeps what is already shown.
	    							if(isFirstPage){
	    								RecordActivity.this.records.clear();
	    								RecordActivity.this.adapter.notifyDataSetChanged();
	    							}
	    							empty_text.setVisibility(View.VISIBLE);
	    							empty_progress.setVisibility(View.GONE);
	    						}
							}else{
								error(TextUtils.isEmpty(records.message)?"失败":records.message);
							}
						}else{
							empty_text.setVisibility(View.VISIBLE);
							empty_progress.setVisibility(View.GONE);
						}
						
					}
				});
	}

	@Override
	public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
		empty_progress.setVisibility(View.GONE);
		empty_text.setVisibility(View.GONE);
		// Resets paging before reloading, so later load-more calls count again from page 1.
		c_page = 1;
		requestRecord(c_page, true);
	}

	@Override
	public boolean onBGARefreshLayoutBeginLoadingMore(
			BGARefreshLayout refreshLayout) {
		// With c_page 3 and total_pages 3, this check is false, so the user sees a toast and
		// returning false tells the layout no load has started.
		if(c_page < total_pages){
			requestRecord(c_page + 1, false);
			return true;
		}else{
			Toast.makeText(this, "没有更多数据", Toast.LENGTH_SHORT).show();
			return false;
		}
	}

	class RecordAdapter extends BaseAdapter {

		private ArrayList<ResocrdResultItem> records;
		private Context context;
		private LayoutInflater inflater;

		public RecordAdapter(Context context, ArrayList<ResocrdResultItem> records) {
			this.context = context;
			this.records = records;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// Reads the activity's list directly, so the count changes as soon as that list is
			// cleared or appended to.
			return records.size();
		}

		@Override
		public Object getItem(int position) {
			return records.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Uses the row position as the id, so ids are not stable across refreshes.
			return position;
		}

		private ViewHolder holder;

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh holder is filled only when a new row is inflated; a recycled row takes the
			// holder stored in its tag instead.
			holder = new ViewHolder();
			ResocrdResultItem record = (ResocrdResultItem) getItem(position);
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.activity_record_item,
						parent, false);
				holder.treat_date = (TextView) convertView
						.findViewById(R.id.treat_date);
				holder.hospital_name = (TextView) convertView
						.findViewById(R.id.hospital_name);
				holder.treat_type = (TextView) convertView
						.findViewById(R.id.treat_type);
				holder.doctor_info = (TextView) convertView
						.findViewById(R.id.doctor_info);
				holder.disease = (TextView) convertView
						.findViewById(R.id.disease);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Each view is set only if the row layout contains that id, and null text fields are
			// shown as empty strings.
			if(holder.treat_date != null){
				holder.treat_date.setText(
						record.treat_date==null?"":record.treat_date);
			}
			if(holder.hospital_name != null){
				holder.hospital_name.setText(
						record.hospital_name==null?"":record.hospital_name);
			}
			if(holder.treat_type != null){
				// A type of "1" shows the outpatient tag in yellow; any other value, including
				// null, shows the inpatient tag in red.
				if(TextUtils.equals(record.treat_type, "1")){
					holder.treat_type.setText("门诊");
					holder.treat_type.setBackgroundResource(R.drawable.channel_tag_yellow);
				}else{
					holder.treat_type.setText("住院");
					holder.treat_type.setBackgroundResource(R.drawable.channel_tag_red);
				}
			}
			if(holder.doctor_info != null){
				// Name plus title in full-width parentheses, e.g. a name and title "主任" give
				// "name（主任）". A null title drops the parentheses, and a null name shows only the
				// title part.
				holder.doctor_info.setText(
						(record.doctor_name==null?"":record.doctor_name)+
						(record.doctor_zc==null?"":"（"+record.doctor_zc+"）"));
			}
			if(holder.disease != null){
				// Three non-breaking spaces indent the diagnosis. A null or empty diagnosis shows
				// the "暂无" placeholder with the same indent.
				holder.disease.setText(TextUtils.isEmpty(record.disease)?
						"\u00a0\u00a0\u00a0暂无":"\u00a0\u00a0\u00a0"+record.disease);
			}
			return convertView;
		}

		/**
		 * Holds a row's views after inflation so recycled rows skip the findViewById lookups.
		 */
		public class ViewHolder {
			public TextView treat_date;
			public TextView hospital_name;
			public TextView treat_type;
			public TextView doctor_info;
			public TextView disease;
		}

	}
	
	/**
	 * Mirrors the paged reply: result code, message, current page, page count and the record rows.
	 */
	class ResocrdResult{
		public int result;
		public String message;
		public int c_page;
		public int total_pages;
		public ArrayList<ResocrdResultItem> data_list;
	}
	
	/**
	 * One record row as parsed by Gson. The adapter displays its fields, and a tap passes them to
	 * the detail screen. checkValidity reports false for every item.
	 */
	class ResocrdResultItem implements HttpRequestResult.DataCheck{
		public String hospital_code;
		public String hospital_name;
		public String treat_type;
		public String treat_date;
		public String doctor_name;
		public String doctor_zc;
		public String disease;
		public String treat_no;

		@Override
		public boolean checkValidity() {
			return false;
		}
	}

}
