/*
 * Shows the list of doctors the user has consulted before. onCreate reads the token and user id
 * from private preferences and sets up the list view, its empty placeholder and the adapter, then
 * posts a request to a remote endpoint right away. The callback parses the JSON reply into Result.
 * It then either fills the adapter or clears it and sends a text to errorHandler, which shows an
 * alert. Every outcome goes through the one adapter's setData. Tapping a row passes that doctor as
 * a parcelable to WZYsjjActivity.
 */
package com.valdavel.doctorQH.activity.wz;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.model.RomateClinicDoctor2;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class WZDzzxLszxysActivity extends WZBaseActivity implements
		View.OnClickListener ,AdapterView.OnItemClickListener{

	private ListView listView;
	private View empty_view;
	private TextView empty_text;  //数据空时的文字提示
	private ProgressBar empty_progress;	 //数据空时的加载提示
	private Dialog loadDialog;
	private SharedPreferences prefs;
	private String token;
	private String userId;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		initActionBar();
		setContentView(R.layout.activity_wz_lszxys);
		prefs = getSharedPreferences("com.valdavel.doctorQH", MODE_PRIVATE);
		// Either value is null when the key was never stored. Gson's addProperty then writes it as
		// JSON null in the request.
		token = prefs.getString("token",null);
		userId = prefs.getString("user_id",null);
		listView = (ListView) findViewById(R.id.list_view);
		// The empty view starts with its text shown and its progress bar hidden. The list shows it
		// until data arrives.
		empty_view = LayoutInflater.from(this).inflate(R.layout.list_empty_view, null);
		empty_text = (TextView) empty_view.findViewById(R.id.empty_text);
		empty_progress = (ProgressBar) empty_view.findViewById(R.id.empty_progress);
		empty_text.setVisibility(View.VISIBLE);
		empty_progress.setVisibility(View.GONE);
		//将空布局添加到listview
		((ViewGroup) listView.getParent()).addView(empty_view);
		listView.setEmptyView(empty_view);
		// The adapter starts with an empty list, and the reply later replaces that list through
		// setData.
		adapter = new LsjzysAdapter(this, new ArrayList<HistoryDoctor>());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		// This must be created before getLSDoctorData, which shows it at once.
		loadDialog = DoctorUtil.getLoadDialog(this, null);
		getLSDoctorData();
	}

	private void initActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);// 去掉原log，主标题，副标题
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		View view = getLayoutInflater().inflate(R.layout.layout_title_back_text, null);
		ActionBar.LayoutParams params = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
		// The title view fills the whole bar. The next line zeroes the parent Toolbar's content
		// insets so no default gap is left at the left edge.
		actionBar.setCustomView(view, params);
		((Toolbar)view.getParent()).setContentInsetsAbsolute(0,0);
		((TextView)view.findViewById(R.id.title_text)).setText("历史咨询医生");
	}

	@Override
	public void onCancelEvent(View v) {
		// Closes the screen with no exit animation.
		finish();
		overridePendingTransition(0, 0);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The adapter holds HistoryDoctor items, a subclass of RomateClinicDoctor2, so this cast
		// holds for every row.
		RomateClinicDoctor2 historyDoctor = (RomateClinicDoctor2) parent.getAdapter().getItem(position);
		Bundle bundle = new Bundle();
		bundle.putParcelable("doctor",historyDoctor);
		gotoActivity(WZYsjjActivity.class,bundle);
	}

	/**
	 * With a null key the bundle stays empty, and WZChooseDoctorActivity starts with no search_key
	 * extra.
	 */
	private void searchWZDoctor(String searchKey){
		Bundle bundle = new Bundle();
		if(searchKey != null)
			bundle.putString("search_key", searchKey);
		WZDzzxLszxysActivity.this.gotoActivity(WZChooseDoctorActivity.class, bundle);
	}

	/**
	 * A null bundle adds no extras. setPackage keeps the intent inside this app, and the zero
	 * transition turns off the enter animation.
	 */
	private void gotoActivity(Class cls,Bundle bundle){
		Intent intent = new Intent(this, cls);
		if(bundle != null) {
			intent.putExtras(bundle);
		}
		intent.setPackage(getPackageName());
		startActivity(intent);
		overridePendingTransition(0, 0);
	}

	/**
	 * Built with the default constructor on the thread creating the activity, so handleMessage
	 * runs there. It resets the empty view to text, expects msg.obj to be a String and ignores
	 * msg.what.
	 */
	private Handler errorHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			empty_text.setVisibility(View.VISIBLE);
			empty_progress.setVisibility(View.GONE);
			String message = (String) msg.obj;
			new SweetAlertDialog(WZDzzxLszxysActivity.this, SweetAlertDialog.ERROR_TYPE)
					.setContentText(message)
					.setConfirmText("确认")
					.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
						@Override
						public void onClick(SweetAlertDialog sweetAlertDialog) {
							sweetAlertDialog.cancel();
						}
					})
					.show();
		}
	};

	/**
	 * Adds the consultation fields that Gson fills from data_list entries, matched by field name.
	 */
	class HistoryDoctor extends RomateClinicDoctor2 {
		public String describe;
		public String replies;
		public String treat_date;
	}


	class LsjzysAdapter extends BaseAdapter {

		private List<HistoryDoctor> data;
		private LayoutInflater inflater;
		private Context context;

		public LsjzysAdapter(Context c, List<HistoryDoctor> data) {
			this.context = c;
			this.inflater = LayoutInflater.from(context);
			setData(data);
		}

		/**
		 * A null list becomes an empty one, so getCount and getItem never see null.
		 * notifyDataSetChanged redraws the rows and lets the list switch to or from the empty
		 * view.
		 */
		public void setData(List<HistoryDoctor> data) {
			this.data = data == null ? new ArrayList<HistoryDoctor>() : data;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are just positions, so they change when the data is replaced.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final HistoryDoctor doctor = data.get(position);
			ViewHolder viewHolder = null;
			// Only new rows are inflated and given a ViewHolder tag. Recycled rows reuse the tag
			// read below.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.activity_wz_lszxys_list_item, null);
				viewHolder = new ViewHolder();
				viewHolder.photo = (ImageView)convertView.findViewById(R.id.photo);
				viewHolder.doctor = (TextView) convertView.findViewById(R.id.doctor);
				viewHolder.doctor_zc = (TextView) convertView.findViewById(R.id.doctor_zc);
				viewHolder.hos_name = (TextView) convertView.findViewById(R.id.hos_name);
				viewHolder.dept_name = (TextView) convertView.findViewById(R.id.dept_name);
				viewHolder.skill = (TextView) convertView.findViewById(R.id.skill);
				viewHolder.describe = (TextView) convertView.findViewById(R.id.describe);
				viewHolder.replies = (TextView) convertView.findViewById(R.id.replies);
				viewHolder.treat_date = (TextView) convertView.findViewById(R.id.treat_date);
				convertView.setTag(viewHolder);
			}
			ViewHolder _holder = (ViewHolder) convertView.getTag();

			// Each view is checked for null, so the item layout may leave any of these ids out.
			if (_holder.photo != null) {
				// Loads the photo URL in the background, with a 12-second timeout. The default
				// doctor image shows while loading and on failure.
				Ion.with(context).load(doctor.photo)
						.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8")
						.setTimeout(12000)
						.withBitmap()
						.placeholder(R.drawable.doctor_photo)
						.error(R.drawable.doctor_photo)
						.intoImageView(_holder.photo);
			}
			if (_holder.doctor != null) {
				// Null fields are written as empty strings so a recycled row never keeps the text
				// of the doctor it showed before.
				_holder.doctor.setText(doctor.doctor == null ? "" : doctor.doctor);
			}
			if (_holder.doctor_zc != null) {
				_holder.doctor_zc.setText(doctor.doctor_zc == null ? "" : doctor.doctor_zc);
			}
			if (_holder.hos_name != null) {
				_holder.hos_name.setText(doctor.hos_name == null ? "" : doctor.hos_name);
			}
			if (_holder.dept_name != null) {
				_holder.dept_name.setText(doctor.dept_name == null ? "" : doctor.dept_name);
			}

			if (_holder.describe != null) {
				_holder.describe.setText(doctor.describe == null ? "" : doctor.describe);
			}
			if (_holder.replies != null) {
				_holder.replies.setText(doctor.replies == null ? "" : doctor.replies);
			}
			if (_holder.treat_date != null) {
				_holder.treat_date.setText(doctor.treat_date == null ? "" : doctor.treat_date);
			}
			return convertView;
		}

		class ViewHolder {
			ImageView photo;
			TextView doctor;
			TextView doctor_zc;
			TextView hos_name;
			TextView dept_name;
			TextView skill;

			TextView describe;
			TextView replies;
			TextView treat_date;
		}
	}

	/**
	 * Set in onCreate before getLSDoctorData runs, so the callback can use it.
	 */
	private LsjzysAdapter adapter;

	/**
	 * Sends one form POST: a fixed bs_code and reqData, which is the default JSON params plus
	 * user_code and token. The callback runs with either an exception or a stream.
	 */
	private void getLSDoctorData(){
		loadDialog.show();
		final Gson gson = new Gson();
		JsonObject param = DoctorUtil.getHttpDefaultJsonParam(this);
		param.addProperty("user_code",userId);
		param.addProperty("token",token);
		Ion.with(this)
				.load("http://api.example:8088/rmc/mobile/web")
				.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8")
				.setHeader("Accept", "application/json")
				.setTimeout(12000)
				.setBodyParameter("bs_code", "M_35002")
				.setBodyParameter("reqData",
						param.toString()
				).asInputStream()
				.setCallback(new FutureCallback<InputStream>() {
					@Override
					public void onCompleted(Exception e, InputStream result) {
						// Dismissed first, so the dialog closes on every path below.
						loadDialog.dismiss();
						// A transport failure clears the list and shows a generic network message.
						if(e != null) {
							clearList();
							Message errorMsg = new Message();
							errorMsg.what = 1;
							errorMsg.obj = "网络异常,请检查网络设置!";
							errorHandler.sendMessage(errorMsg);
						}
						if(result != null) {
							try {
								// Reads the whole stream into a string and maps it onto Result.
								Result r = gson.fromJson(DoctorUtil.streamToString(result), new TypeToken<Result>(){}.getType());
								// A result of 1 means success. A non-empty data_list fills the
								// adapter, and a null or empty one clears it. For example, result
								// 1 with an empty data_list shows the empty view with no alert.
								if(r.result == 1){
									if(r != null && r.data_list != null && r.data_list.size() > 0){
										adapter.setData(r.data_list);
									} else {
										clearList();
									}
								} else {
									// Any other code clears the list and shows the server's own
									// message, with the code passed as msg.what.
									clearList();
									Message errorMsg = new Message();
									errorMsg.what = r.result;
									errorMsg.obj = r.message;
									errorHandler.sendMessage(errorMsg);
								}
							} catch (JsonSyntaxException e1) {
								// Malformed JSON lands here and gets the parse error message.
								clearList();
								Message errorMsg = new Message();
								errorMsg.what = 1;
								errorMsg.obj = "后台数据解析异常";
								errorHandler.sendMessage(errorMsg);
							} catch (IOException e1) {
								// A failure while reading the stream lands here.
								clearList();
								Message errorMsg = new Message();
								errorMsg.what = 1;
								errorMsg.obj = "后台数据IO异常";
								errorHandler.sendMessage(errorMsg);
							} catch (Exception e1) {
								// Any other failure in this block gets the generic data message.
								clearList();
								Message errorMsg = new Message();
								errorMsg.what = 1;
								errorMsg.obj = "后台数据异常";
								errorHandler.sendMessage(errorMsg);
							}
						}
					}
				});
	}

	/**
	 * setData(null) turns into an empty list, so the empty view appears again.
	 */
	private void clearList(){
		adapter.setData(null);
	}

	/**
	 * Matches the reply's shape: a status code, a message and the doctor list. Gson fills each
	 * field by name.
	 */
	private class Result {
		int result;
		String message;
		ArrayList<HistoryDoctor> data_list;
	}
}
