/*
 * Shows the signed-in user's inspection orders as a scrollable list, each row with a barcode of
 * its order number. Creation reads the stored hospital code, identity id and token, wires the list
 * to an adapter over a shared ArrayList, and starts a form-encoded POST through Ion. The reply is
 * parsed by Gson into Result and copied into that list. Barcodes are drawn on a background
 * HandlerThread and handed back to the UI thread. Tapping a barcode opens a dialog with a freshly
 * drawn copy.
 */
package com.valdavel.doctorQH.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.WriterException;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class InspectionListActivity extends BaseAppCompatActivity {

	/**
	 * Posts barcode rendering to asynThread's looper; getView uses it, so it must be set before
	 * any row with a pay_no is drawn.
	 */
	protected Handler asynHandler;
	private HandlerThread asynThread;
	private ArrayList<Inspection> inspectionList;
	private ListView lv_inspection;
	private InspectionAdapter inspectionAdapter;
	private String hos_code;
	private String identity_id;
	private String token;
	private View empty_view;
	private TextView empty_text;
	private ProgressBar empty_progress;
	private SwipeRefreshLayout swipe_container;
	/**
	 * Screen density factor, used to scale the barcode size from a 300-unit base into pixels.
	 */
	private float density;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_inspection_list);
		// The action bar is set up before the page view, and the page view's last step starts the
		// first load.
		initActionBar();
		initPageView();

		// The worker thread starts after initPageView, but its handler is only needed once rows
		// exist, which happens after the network reply fills the list.
		asynThread = new HandlerThread("asynchronous thread");
		asynThread.start();
		asynHandler = new Handler(asynThread.getLooper());
	}

	private void initActionBar() {
		ActionBar myActionBar = getSupportActionBar();
		// Without a support action bar the custom title bar is skipped and the page still works.
		if (myActionBar == null)
			return;
		myActionBar.setDisplayShowHomeEnabled(false);
		myActionBar.setDisplayShowCustomEnabled(true);
		myActionBar.setDisplayShowTitleEnabled(false);

		LayoutInflater inflator = (LayoutInflater) this
				.getLayoutInflater();
		View actionBarCustomView = inflator.inflate(R.layout.layout_title_back_add_bar, null);
		ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		myActionBar.setCustomView(actionBarCustomView, layout);
		((Toolbar)actionBarCustomView.getParent()).setContentInsetsAbsolute(0, 0);
		TextView title = (TextView) actionBarCustomView.findViewById(R.id.title_text);
		title.setText("检查单");
		// INVISIBLE rather than GONE keeps the confirm button's space, so the title layout does
		// not shift.
		actionBarCustomView.findViewById(R.id.title_confirm).setVisibility(View.INVISIBLE);
	}

	private void initPageView() {
		hos_code = prefs.getString("hospital_code", "");
		identity_id = prefs.getString("identyId", "");
		// Unlike the other two values, a missing token stays null, and Gson's addProperty then
		// writes it as a JSON null.
		token = prefs.getString("token", null);
		empty_view = findViewById(android.R.id.empty);
		empty_text = (TextView) empty_view.findViewById(R.id.empty_text);
		empty_progress = (ProgressBar) empty_view.findViewById(R.id.empty_progress);
		empty_progress.setVisibility(View.VISIBLE);
		empty_text.setVisibility(View.GONE);
		lv_inspection = (ListView) findViewById(R.id.lv_inspection);
		inspectionList = new ArrayList<InspectionListActivity.Inspection>();
		inspectionAdapter = new InspectionAdapter(inspectionList, this);
		lv_inspection.setAdapter(inspectionAdapter);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		density = metrics.density;

		swipe_container = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		swipe_container.setColorSchemeResources(R.color.holo_blue_bright,
				R.color.holo_green_light, R.color.holo_orange_light,
				R.color.holo_red_light);
		swipe_container.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				initData();
			}
		});
		// Disabled, so users cannot pull to refresh; setRefreshing in initData still shows the
		// spinner during each load.
		swipe_container.setEnabled(false);

		initData();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Quitting the looper drops any barcode jobs still queued for rows that will never be
		// shown.
		asynThread.quit();
	}

	private void initData() {
		// Shows the spinner until the callback clears it, whatever the outcome.
		swipe_container.setRefreshing(true);
		JsonObject params = DoctorUtil.getHttpDefaultJsonParam(this);
		params.addProperty("hos_code", hos_code);
		params.addProperty("identy_id", identity_id);
		params.addProperty("token", token);
		// Logs the request target with the business code at error level.
		Log.e("request=", "http://api.hospital.example:8088/rmc/mobile/web" + "?bs_code=S_02018");
		Ion.with(this)
				.load("http://api.hospital.example:8088/rmc/mobile/web")
				.setHeader("Content-Type","application/x-www-form-urlencoded;charset=utf-8")
				.setHeader("Accept","application/json")
				.setTimeout(12000)
				.setBodyParameter("bs_code", "S_02018")
				.setBodyParameter("reqData", params.toString()).asInputStream()
				.setCallback(new FutureCallback<InputStream>() {
							@Override
							public void onCompleted(Exception e,
													InputStream stream) {
								empty_progress.setVisibility(View.GONE);
								swipe_container.setRefreshing(false);
								// 处理网络异常
								if (e != null) {
									Message msg = new Message();
									msg.what = 1;
									msg.obj = "网络异常,请检查网络设置!";
									errorHandler.sendMessage(msg);
								}
								// 处理IO流
								if (stream != null) {
									Gson gson = new Gson();;
									Result result;
									try {
										result = gson.fromJson(
												DoctorUtil.streamToString(stream),
												new TypeToken<Result>() {
												}.getType());
										// A null parse result, such as from an empty body, falls
										// through with no message and no list change.
										if (result != null) {
											if (result.result == 1) {
												// A successful reply with no rows keeps the previous
												// list and only shows a toast; the empty text
												// appears only if that old list is also empty.
												if(result.data_list != null && result.data_list.size() > 0){
													inspectionList.clear();
													inspectionList.addAll(result.data_list);
													// Passes the same list object the adapter already
													// holds, so this only triggers a redraw.
													inspectionAdapter.setList(inspectionList);
												}else{
													Toast.makeText(InspectionListActivity.this, "没有更多数据", Toast.LENGTH_SHORT).show();
												}
												if(inspectionList.size() > 0){
													empty_text.setVisibility(View.GONE);
													empty_progress.setVisibility(View.GONE);
													inspectionAdapter.notifyDataSetChanged();
												}else {
													showEmptyContent();
												}
											} else {
												Message msg = new Message();
												// Any non-1 result code is forwarded as the message
												// code, with the server message or a fallback text.
												msg.what = result.result;
												msg.obj = TextUtils
														.isEmpty(result.message) ? "失败"
														: result.message;
												errorHandler.sendMessage(msg);
											}
										}
									} catch (JsonSyntaxException e1) {
										Message msg = new Message();
										msg.what = 1;
										msg.obj = "后台数据解析异常";
										errorHandler.sendMessage(msg);
									} catch (IOException e1) {
										Message msg = new Message();
										msg.what = 1;
										msg.obj = "后台数据IO异常";
										errorHandler.sendMessage(msg);
									}
								}
							}
						});
	}

	private void showEmptyContent() {
		empty_text.setVisibility(View.VISIBLE);
		empty_progress.setVisibility(View.GONE);
		empty_text.setText("没有检查单");
	}

	/**
	 * Shape of the JSON reply: result 1 means success, and data_list holds the rows.
	 */
	class Result {
		String message;
		int result;
		ArrayList<Inspection> data_list;
	}

	class Inspection {
		String exam_no; // 检查单号
		String exe_date; // 执行日期
		String order_name; // 检查项目
		String name; // 姓名
		String org_name; // 机构名称
		String org_code; // 机构code
		String pay_no; // 单号
		String identy_id; // 身份证号
	}

	/**
	 * Keeps a reference to the list it is given rather than a copy, so changes to inspectionList
	 * show after notifyDataSetChanged.
	 */
	class InspectionAdapter extends BaseAdapter {

		private ArrayList<Inspection> data;
		private Context context;
		private LayoutInflater inflater;

		public InspectionAdapter(ArrayList<Inspection> data, Context context) {
			this.data = data;
			this.context = context;
			inflater = LayoutInflater.from(this.context);
		}

		public void setList(ArrayList<Inspection> data){
			this.data = data;
			this.notifyDataSetChanged();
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
			// Uses the position as the id, so ids are not stable across reloads.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh holder is built on every call; when a recycled view is reused, it is
			// replaced by the stored one.
			ViewHolder viewHolder = new ViewHolder();
			final Inspection iteminfo = data.get(position);

			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.adapter_inspection_item, null);

				viewHolder.tv_identity_value = (TextView) convertView
						.findViewById(R.id.tv_identity_value);
				viewHolder.tv_inspection_title = (TextView) convertView
						.findViewById(R.id.tv_inspection_title);
				viewHolder.tv_itemName_value = (TextView) convertView
						.findViewById(R.id.tv_itemName_value);
				viewHolder.tv_program_value = (TextView) convertView
						.findViewById(R.id.tv_program_value);
				viewHolder.image_barcode = (ImageView) convertView
						.findViewById(R.id.image_barcode);
				viewHolder.tv_orderNumber = (TextView) convertView
						.findViewById(R.id.tv_orderNumber);
				viewHolder.tv_inspection_date = (TextView) convertView
						.findViewById(R.id.tv_inspection_date);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			if (iteminfo != null) {
				viewHolder.tv_inspection_title.setText(iteminfo.org_name);
				viewHolder.tv_itemName_value.setText(iteminfo.name);
				viewHolder.tv_identity_value.setText(iteminfo.identy_id);
				viewHolder.tv_program_value.setText(iteminfo.order_name);
				viewHolder.tv_orderNumber.setText("No. " + iteminfo.pay_no);
				viewHolder.tv_inspection_date.setText("体检日期：" + iteminfo.exe_date);

				if (viewHolder.image_barcode != null) {
					final ImageView imageView = viewHolder.image_barcode;
					// Clears any barcode left from the row this recycled view showed before, so a
					// stale image does not flash.
					imageView.setImageBitmap(null);
					final String finalShowString;
					if (!TextUtils.isEmpty(iteminfo.pay_no)) {
						finalShowString = iteminfo.pay_no;
						imageView.setVisibility(View.VISIBLE);
						// The tag records which order number this view currently wants; the
						// background job checks it before setting its bitmap.
						imageView.setTag(finalShowString);
						asynHandler.post(new Runnable() {
							@Override
							public void run() {
								Bitmap barcodeBitmap = null;
								try {
									// Width is 300 scaled by density and height a third of it; at
									// density 2.0 that gives 600 by 200 pixels, at 1.5 it gives
									// 450 by 150.
									barcodeBitmap = DoctorUtil.createBarcode(finalShowString,
											(int)(300 * density), ((int)(300 * density)) / 3, 0);
								} catch (Exception e) {
									e.printStackTrace();
								}

								if(barcodeBitmap != null && imageView != null
										&& finalShowString.equals(imageView.getTag())){
									final Bitmap finalBarcodeBitmap = barcodeBitmap;
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											imageView.setImageBitmap(finalBarcodeBitmap);
										}
									});
								}
							}
						});
						imageView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Reads the tag at click time, which equals the pay_no last bound
								// to this view.
								showQRCodeDialog((String)imageView.getTag());
							}
						});
					} else {
						finalShowString = null;
						imageView.setVisibility(View.GONE);
						// Removes the listener a recycled view may still carry from a row that had
						// an order number.
						imageView.setOnClickListener(null);
					}
				}
			}
			return convertView;
		}

		class ViewHolder {
			TextView tv_inspection_title;
			TextView tv_identity_value;
			TextView tv_orderNumber;
			TextView tv_inspection_date;
			TextView tv_itemName_value;
			TextView tv_program_value;
			ImageView image_barcode;
		}
	}

	public void onCancelEvent(View v){
		finish();
		// Zero animation ids close the screen with no exit transition.
		overridePendingTransition(0, 0);
	}

	private void showQRCodeDialog(String barCode){
		View barcodeView = LayoutInflater.from(this).inflate(R.layout.medical_card_barcode, null);
		ImageView qrcodeImage = (ImageView) barcodeView.findViewById(R.id.barcode);
		Bitmap barcodeBitmap = null;
		try {
			// Drawn again on the UI thread at the same size as the row barcode; only
			// WriterException is caught, and on failure the dialog shows an empty image.
			barcodeBitmap = DoctorUtil.createBarcode(barCode,
					(int)(300 * density), ((int)(300 * density)) / 3, 0);
		} catch (WriterException e) {
			e.printStackTrace();
		}
		if(barcodeBitmap != null){
			qrcodeImage.setImageBitmap(barcodeBitmap);
		}
		AlertDialog qrcodeDialog = new AlertDialog.Builder(this)
				.setView(barcodeView)
				.create();
		qrcodeDialog.show();
	}
}
