/*
 * Shows a patient's outpatient charges as a checkable list, totals the checked ones and leads the
 * user through paying them. onCreate builds the list and calls getData, which loads the charges
 * and patient details and ticks every row. Each check change, in the header or in a row, runs
 * calculationAllPrice, which rebuilds pay_fee and chargeListJson. The pay button runs
 * searchPayMode; the chosen method feeds createOrder, which sends that total and list and hands
 * the new order to PayOrderHelper. Failures before an order exists only show a dialog, while each
 * result given to payFinishListener ends in gotoNext.
 */
package com.valdavel.doctorQH.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;
import com.valdavel.doctorQH.model.HttpRequestCallBackSimple;
import com.valdavel.doctorQH.model.HttpRequestResult;
import com.valdavel.doctorQH.model.pay.PayModelBean;
import com.valdavel.doctorQH.util.CustomButtonListener;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.valdavel.doctorQH.util.PayOrderHelper;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class OutPatientServiceActivity extends BaseAppCompatActivity implements CustomButtonListener<Boolean> {
	private static final int SDK_PAY_FLAG = 1;
	private Gson gson = new Gson();
	private ListView listview;
	private View header_view;
	private CheckBox selectAll;
	private TextView pay;//支付
	private View empty_view;
	private TextView empty_text;
	private ProgressBar empty_progress;
	/**
	 * The same list instance is passed to the adapter, so filling it in getData fills the
	 * adapter's rows; its indices line up with the adapter's checked-state keys.
	 */
	private ArrayList<QueryReportActivity.OutPatientService> beans;
	private OutPatientServiceAdapter adapter;
	private TextView allPrice;
	private TextView nameText;
	private TextView sexText;
	private TextView ageText;
	private String identy_id;
	private String token;
	private String hos_code;
	/**
	 * identy_id comes from the launching intent while this comes from stored preferences;
	 * createOrder sends both.
	 */
	public String agent_identy_id;
	/**
	 * Set from the row picked in the searchPayMode dialog, just before createOrder reads it.
	 */
	private String pay_mode;//支付方式
	private String charge_list;
	private String order_number;
	/**
	 * Sum of the checked rows' fees, rebuilt from zero by calculationAllPrice on every check
	 * change.
	 */
	private float pay_fee;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_outpatient_service);
		Intent intent = getIntent();
		hos_code = intent.getStringExtra("hospital_code");
		identy_id = intent.getStringExtra("identyId");
		agent_identy_id = prefs.getString("identyId", null);
		//获取保存的Token
		token = prefs.getString("token", null);
		initActionBar();
		allPrice = ((TextView) findViewById(R.id.allPrice));
		nameText = ((TextView) findViewById(R.id.nameText));
		sexText = ((TextView) findViewById(R.id.sexText));
		ageText = ((TextView) findViewById(R.id.ageText));
		pay = ((TextView) findViewById(R.id.payButton));
		listview = ((ListView) findViewById(R.id.choose_list_left));
		header_view = LayoutInflater.from(this).inflate(R.layout.outpatient_service_header, null);
		selectAll = (CheckBox) header_view.findViewById(R.id.selectAll);
		selectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					adapter.selectAll();
				} else {
					adapter.clearAll();
				}
				calculationAllPrice();
			}
		});
		// The header becomes list position 0 and carries no data item, so item clicks on it
		// resolve to null.
		listview.addHeaderView(header_view);
		empty_view = LayoutInflater.from(this).inflate(R.layout.list_empty_view, null);
		empty_text = ((TextView) empty_view.findViewById(R.id.empty_text));
		empty_progress = ((ProgressBar) empty_view.findViewById(R.id.empty_progress));
		((ViewGroup) listview.getParent()).addView(empty_view);
		listview.setEmptyView(empty_view);
		// The spinner shows while getData runs; getData swaps it for the text when nothing comes
		// back.
		empty_progress.setVisibility(View.VISIBLE);
		empty_text.setVisibility(View.GONE);
		beans = new ArrayList<>();
		// Built over the still empty list, so the adapter's checked map starts empty and is filled
		// later through selectAll.
		adapter = new OutPatientServiceAdapter(this, beans);
		adapter.setCustomButtonListener(this);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				QueryReportActivity.OutPatientService item = (QueryReportActivity.OutPatientService) parent.getItemAtPosition(position);
				//表头行没有数据
				if (item == null) {
					return;
				}
				Intent intent1 = new Intent(OutPatientServiceActivity.this, OutPatientServiceDetailActivity.class);
				intent1.putParcelableArrayListExtra("item_list", item.item_list);
				startActivity(intent1);
				overridePendingTransition(0, 0);
			}
		});
		getData();
	}

	private void initActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		View mCustomActionBar = getLayoutInflater().inflate(R.layout.layout_title_back_bar, null);
		actionBar.setCustomView(mCustomActionBar, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
		Toolbar parent = (Toolbar) mCustomActionBar.getParent();
		parent.setContentInsetsAbsolute(0, 0);
		TextView title = (TextView) mCustomActionBar.findViewById(R.id.title_text);
		title.setText("门诊缴费");
	}

	public void onCancelEvent(View view) {
		this.finish();
		overridePendingTransition(0, 0);
	}

	//点击缴费
	public void onClickEvent(View view) {
		searchPayMode();
	}

	/**
	 * Shows the error from a failed pay-mode query or order creation; closing it does nothing
	 * else, so the user stays here and can try again.
	 */
	private Handler beforeOrderHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String message = (String) msg.obj;
			new SweetAlertDialog(OutPatientServiceActivity.this, SweetAlertDialog.ERROR_TYPE)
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
	 * msg.what carries the pay result code, which gotoNext receives once the user confirms; any
	 * code other than 0 opens the order list's tab 2.
	 */
	private Handler afterOrderHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			super.handleMessage(msg);
			final int what = msg.what;
			String message = (String) msg.obj;
			new SweetAlertDialog(OutPatientServiceActivity.this, SweetAlertDialog.ERROR_TYPE)
					.setContentText(message)
					.setConfirmText("确认")
					.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
						@Override
						public void onClick(SweetAlertDialog sweetAlertDialog) {
							sweetAlertDialog.cancel();
							gotoNext(what);
						}
					})
					.show();
		}
	};
	/**
	 * Receives the outcome of PayOrderHelper.startPay, and also the "稍后支付" choice from createOrder
	 * with a null helper.
	 */
	private PayOrderHelper.OnPayFinishListener payFinishListener = new PayOrderHelper.OnPayFinishListener() {
		@Override
		public void onPayFinish(final int type, Object extraData, PayOrderHelper instance) {
			switch (type) {
				// Code 0 shows a success dialog titled with extraData and only moves on, to tab 1,
				// after confirmation.
				case 0:
					new SweetAlertDialog(OutPatientServiceActivity.this, SweetAlertDialog.SUCCESS_TYPE)
							.setTitleText(String.valueOf(extraData))
							.setConfirmText("确认")
							.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
								@Override
								public void onClick(SweetAlertDialog sweetAlertDialog) {
									sweetAlertDialog.dismiss();
									gotoNext(type);
								}
							}).show();
					break;
				// These codes skip any dialog and go to tab 2 at once; 524288 is also the code the
				// "稍后支付" button passes in.
				case 32:
				case 64:
				case 128:
				case 512:
				case 524288:
					gotoNext(type);
					break;

				// Any other code is shown as an error through afterOrderHandler before gotoNext
				// runs with the same code.
				default:
					afterOrderHandler.obtainMessage(type, extraData).sendToTarget();
			}
		}
	};

	/**
	 * Asks the server for the pay methods of this hospital and patient, then lets the user pick
	 * one, which starts createOrder.
	 */
	private void searchPayMode() {
		JsonObject json = DoctorUtil.getHttpDefaultJsonParam(this);
		json.addProperty("hos_code", hos_code);
		json.addProperty("identy_id", identy_id);
		json.addProperty("token", token);
		json.addProperty("pay_channel", "000000");
		loadDialog.setTitleText("查询支付方式...");
		httpRequest("http://api.example:8088/rmc/mobile/web", json, "S_00013", new HttpRequestCallBackSimple(this) {
			@Override
			public void error(Object message) {
				Message msg = new Message();
				msg.what = SDK_PAY_FLAG;
				msg.obj = message;
				beforeOrderHandler.sendMessage(msg);
			}

			@Override
			public void onReturnString(String result) {
				HttpRequestResult<PayModelBean> r = gson.fromJson(result,
						new TypeToken<HttpRequestResult<PayModelBean>>() {
						}.getType());
				if (r.result == 1) {
					//去掉编码为01的支付方式
					ArrayList<PayModelBean> data_list = r.data_list;
					// Only the first method with code "01" is dropped; breaking right after remove
					// stops the for-each before its iterator would throw
					// ConcurrentModificationException.
					for (PayModelBean m : data_list) {
						if (TextUtils.equals(m.pay_code, "01")) {
							data_list.remove(m);
							break;
						}
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(OutPatientServiceActivity.this);
					builder.setIcon(R.drawable.ic_launcher); //设置图标
					builder.setTitle("选择支付方式");
					builder.setCancelable(false);
					builder.setNegativeButton("取消支付", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					// ArrayAdapter labels each row with the PayModelBean's toString.
					final ArrayAdapter<PayModelBean> arrayAdapter = new ArrayAdapter<PayModelBean>(OutPatientServiceActivity.this, android.R.layout.select_dialog_singlechoice);
					arrayAdapter.addAll(data_list);
					builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							PayModelBean value = arrayAdapter.getItem(which);
							pay_mode = value.pay_code;
							createOrder();
						}
					});
					builder.show();
				} else {
					// Routes a non-1 result through this callback's own error, so it ends in the
					// same beforeOrderHandler dialog.
					error(TextUtils.isEmpty(r.message) ? "支付方式查询失败" : r.message);
				}
			}
		});
	}

	/**
	 * Relies on pay_mode from the pay-mode dialog and on pay_fee and chargeListJson from the
	 * latest calculationAllPrice, so the order matches what was last checked.
	 */
	public void createOrder() {
		JsonObject json = DoctorUtil.getHttpDefaultJsonParam(OutPatientServiceActivity.this);
		json.addProperty("identy_id", identy_id);
		json.addProperty("hos_code", hos_code);
		json.addProperty("pay_type", "55");
		json.addProperty("agent_identy_id", agent_identy_id);
		json.addProperty("pay_mode", pay_mode);
		json.addProperty("pay_fee", DoctorUtil.formatNumber(pay_fee, 2));
		json.add("charge_list", chargeListJson);
		json.addProperty("token", token);
		json.addProperty("pay_channel", "000000");
		json.addProperty("version", DoctorUtil.getVersionName(this));
		loadDialog.setTitleText("生成缴费订单...");
		httpRequest("http://api.example:8088/rmc/mobile/web", json, "T_02042", new HttpRequestCallBackSimple(this) {
			@Override
			public void error(Object message) {
				Message msg = new Message();
				msg.what = SDK_PAY_FLAG;
				msg.obj = message;
				beforeOrderHandler.sendMessage(msg);
			}

			@Override
			public void onReturnString(String result) {
				final OutPatientServiceResult r = gson.fromJson(result, OutPatientServiceResult.class);
				if (r.result == 1) {
					order_number = r.data.order_number;
					// Builds the default prompt from the server's payment window in minutes and
					// fee.
					String message = String.format("订单生成成功,请在%s分钟内支付\n否则订单将自动失效\n缴费金额：%s", r.data.order_period + "", r.data.fee + "");
					String ifc = "";
					// A non-empty ifc replaces the default prompt with the counter instruction.
					if (!TextUtils.isEmpty(r.data.ifc)) {
						ifc = "请到相应窗口办理业务，并请初始快速识别码" + r.data.ifc + "进行身份确认";
					} else {
						ifc = message;
					}
					new SweetAlertDialog(OutPatientServiceActivity.this, SweetAlertDialog.WARNING_TYPE)
							.setTitleText("温馨提示")
							.setContentText(ifc)
							.setConfirmText("立即支付")
							.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
								@Override
								public void onClick(SweetAlertDialog sDialog) {
									sDialog.dismiss();
									// Pays the fee the server returned in r.data, not the locally
									// summed pay_fee.
									PayOrderHelper helper = PayOrderHelper.buildOpcOrderPay((Activity) mContext, hos_code, identy_id, r.data.order_number, pay_mode, r.data.fee);
									helper.startPay(payFinishListener);
								}
							}).setCancelText("稍后支付")
							.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
								@Override
								public void onClick(SweetAlertDialog sDialog) {
									sDialog.dismiss();
									// Choosing to pay later reports code 524288, which
									// payFinishListener turns straight into gotoNext and tab 2.
									payFinishListener.onPayFinish(524288, null, null);
								}
							})
							.show();
				} else {
					error(TextUtils.isEmpty(r.message) ? "失败" : r.message);
				}
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Starts the home page with NEW_TASK and CLEAR_TOP, then opens the order list over it and
	 * closes this screen. Example: type 0 gives tabposition 1; every other code gives 2.
	 */
	private void gotoNext(int type) {
		Intent intent = new Intent(OutPatientServiceActivity.this, HomePageActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		Intent intentResult = new Intent(OutPatientServiceActivity.this, PatientOrderActivity.class);
		if (type == 0) {
			intentResult.putExtra("tabposition", 1);
		} else {
			intentResult.putExtra("tabposition", 2);
		}
		startActivity(intentResult);
		finish();
		overridePendingTransition(0, 0);
	}

	/**
	 * Loads the charges and patient details for hos_code and identy_id, then fills the header
	 * texts and the list.
	 */
	private void getData() {
		// Emptying the list first makes the empty view with its spinner show while the request
		// runs.
		beans.clear();
		adapter.notifyDataSetChanged();
		JsonObject json = DoctorUtil.getHttpDefaultJsonParam(this);
		json.addProperty("hos_code", hos_code);
		json.addProperty("token", token);
		json.addProperty("identy_id", identy_id);
		httpRequest("http://api.example:8088/rmc/mobile/web", json, "S_06030", new HttpRequestCallBackSimple(OutPatientServiceActivity.this) {
			@Override
			public void onReturnString(String result) {
				Result rst = gson.fromJson(result, new TypeToken<Result>() {
				}.getType());
				if (rst != null) {
					if (rst.result == 1) {
						nameText.setText("姓名:" + (rst.patient_name != null ? rst.patient_name : "  "));
						sexText.setText("性别:" + (rst.sex != null ? rst.sex : "  "));
						// Example: age "35" prints "年龄:35岁"; a non-numeric age is printed without
						// the unit.
						ageText.setText("年龄:" + (rst.age == null ? "" : rst.age) + (DoctorUtil.isNumeric(rst.age) ? "岁" : ""));
						if (rst.data_list != null && rst.data_list.size() > 0) {
							beans.clear();
							beans.addAll(rst.data_list);
							// Checking the header runs its listener, which marks every row through
							// adapter.selectAll; the explicit call after it still computes the
							// total if the header was already checked, since that listener fires
							// only on a change.
							selectAll.setChecked(true);
							calculationAllPrice();
						} else {
							// A successful reply with no charges shows the empty text in place of
							// the spinner.
							empty_text.setVisibility(View.VISIBLE);
							empty_progress.setVisibility(View.GONE);
						}
					} else {
						// A non-1 result is passed to the callback's error with the server
						// message, or "失败" when there is none.
						error(TextUtils.isEmpty(rst.message) ? "失败" : rst.message);
					}
				} else {
					// An unparsable or empty body leaves the list empty and shows the empty text.
					empty_text.setVisibility(View.VISIBLE);
					empty_progress.setVisibility(View.GONE);
				}
			}
		});
	}

	@Override
	public void onButtonClickListner(Boolean isChecked) {
		calculationAllPrice();
	}

	@Override
	public void onCancelClickListner(Boolean isChecked) {

	}

	/**
	 * Rebuilds pay_fee, charge_list and chargeListJson from the adapter's checked flags. Example:
	 * checked fees 12.5 and 3 give pay_fee 15.5, shown as "合计:¥15.50".
	 */
	private void calculationAllPrice() {
		pay_fee = 0f;
		SparseBooleanArray checkedState = adapter.getmSpCheckedState();
		int size = checkedState.size();
		ArrayList<OutPatientServiceBean> charges = new ArrayList<OutPatientServiceBean>(size);
		chargeListJson = new JsonArray();
		for (int i = 0; i < size; i++) {
			// Keys are adapter positions 0 to n-1, put in order by selectAll, so index i points at
			// the same row in beans.
			if (checkedState.get(i)) {
				OutPatientServiceBean outPatientServiceBean = new OutPatientServiceBean();
				outPatientServiceBean.charge_code = beans.get(i).recipe_code;
				outPatientServiceBean.charge_fee = beans.get(i).fee + "";
				charges.add(outPatientServiceBean);
				pay_fee += beans.get(i).fee;
				// Each charge entry starts from the default request parameters and adds that row's
				// code and fee.
				JsonObject json = DoctorUtil.getHttpDefaultJsonParam(OutPatientServiceActivity.this);
				json.addProperty("charge_code", beans.get(i).recipe_code);
				json.addProperty("charge_fee", beans.get(i).fee + "");
				chargeListJson.add(json);
			}
		}
		// With nothing checked, the pay button is disabled and charge_list keeps its previous
		// value.
		if (charges.size() == 0) {
			pay.setEnabled(false);
		} else {
			pay.setEnabled(true);
			charge_list = gson.toJson(charges);
		}
		DecimalFormat df = new DecimalFormat("0.00");
		allPrice.setText("合计:¥" + df.format(pay_fee));
	}

	/**
	 * Replaced on every calculationAllPrice; createOrder sends whichever list was built last.
	 */
	JsonArray chargeListJson = new JsonArray();

	/**
	 * One checked charge, serialized by Gson into charge_list.
	 */
	private class OutPatientServiceBean {
		public String charge_code;
		public String charge_fee;
	}

	/**
	 * Gson shape of the charge-list reply; field names must match the JSON keys.
	 */
	private class Result {
		int result;
		String message;
		ArrayList<QueryReportActivity.OutPatientService> data_list;
		String patient_name;
		String sex;
		String age;
	}

	/**
	 * Draws one checkable row per charge and keeps each row's checked state in booleanArray, keyed
	 * by adapter position.
	 */
	class OutPatientServiceAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private ArrayList<QueryReportActivity.OutPatientService> beans;
		private SparseBooleanArray booleanArray;
		private Context c;
		private CustomButtonListener<Boolean> buttonListener;
		private viewHolder holder;

		public OutPatientServiceAdapter(Context c, ArrayList<QueryReportActivity.OutPatientService> beans) {
			this.c = c;
			this.beans = beans;
			inflater = LayoutInflater.from(c);
			// Marks each bean already present as checked; the list is empty when the activity
			// builds it, so selectAll fills the flags later.
			booleanArray = new SparseBooleanArray(beans.size());
			for (int i = 0; i < beans.size(); i++) {
				booleanArray.put(i, true);
			}
		}

		public void setCustomButtonListener(CustomButtonListener<Boolean> buttonListener) {
			this.buttonListener = buttonListener;
		}

		@Override
		public int getCount() {
			return beans.size();
		}

		@Override
		public Object getItem(int position) {
			return beans.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A fresh holder is made for each call and then swapped for the stored tag when the
			// row is recycled.
			holder = new viewHolder();
			final QueryReportActivity.OutPatientService item = (QueryReportActivity.OutPatientService) getItem(position);
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.outpatient_service_item, parent, false);
				holder.itemText = (CheckBox) convertView.findViewById(R.id.itemText);
				holder.doctorText = (TextView) convertView.findViewById(R.id.doctorText);
				holder.priceText = (TextView) convertView.findViewById(R.id.priceText);
				convertView.setTag(holder);
			} else {
				holder = (viewHolder) convertView.getTag();
			}
			boolean selected = booleanArray.get(position);
			//复用的视图仍带着上一位置的监听
			holder.itemText.setOnCheckedChangeListener(null);
			holder.itemText.setChecked(selected);
			holder.itemText.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Stores the new state under this row's position and tells the activity, which
					// recomputes the total.
					booleanArray.put(position, isChecked);
					if (null != buttonListener) {
						buttonListener.onButtonClickListner(isChecked);
					}
				}
			});
			holder.itemText.setText(item.recipe_name);
			holder.doctorText.setText(item.create_doctor);
			holder.priceText.setText("¥" + item.fee);
			return convertView;
		}

		public SparseBooleanArray getmSpCheckedState() {
			return booleanArray;
		}

		/**
		 * Marks each row checked and redraws; since getView detaches listeners before setChecked,
		 * the redraw sends no per-row callbacks, so the caller must recompute the total itself.
		 */
		public void selectAll() {
			for (int i = 0; i < beans.size(); i++) {
				if (!booleanArray.get(i))
					booleanArray.put(i, true);
			}
			notifyDataSetChanged();
		}

		/**
		 * Clears every row's flag and redraws, with the same rule on recomputing as selectAll.
		 */
		public void clearAll() {
			for (int i = 0; i < beans.size(); i++) {
				if (booleanArray.get(i))
					booleanArray.put(i, false);
			}
			notifyDataSetChanged();
		}

		public class viewHolder {
			public CheckBox itemText;
			public TextView priceText;
			public TextView doctorText;
		}
	}

	/**
	 * Gson shape of the order-creation reply; data is read only when result is 1.
	 */
	public class OutPatientServiceResult {
		int result;
		String message;
		OutPatientServiceInfo data;
	}

	/**
	 * Order details used for the prompt and for PayOrderHelper: order_period in minutes and fee as
	 * the amount to pay.
	 */
	public class OutPatientServiceInfo {
		public String order_number;
		public String ifc;
		public int order_period;
		public float fee;
	}
}
