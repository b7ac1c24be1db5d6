/*
 * Runs the inpatient payment flow for one hospital stay. The stay details arrive as string extras
 * and are shown as labelled text, and the user enters an amount. The screen then asks the server
 * for payment methods, creates an order and hands it to PayOrderHelper. Control moves from
 * onClickEvent to the method-list request, then to a choice dialog, then to createOrder, and
 * finally to payFinishListener, which routes each outcome to gotoNext or to an error dialog. The
 * chosen pay_mode and the parsed pay_fee are kept in fields because createOrder runs later, from a
 * dialog callback, and reads them there.
 */
package com.valdavel.doctorQH.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;
import com.valdavel.doctorQH.model.HttpRequestCallBackSimple;
import com.valdavel.doctorQH.model.HttpRequestResult;
import com.valdavel.doctorQH.model.pay.PayModelBean;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.valdavel.doctorQH.util.PayOrderHelper;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BeHospitalizedActivity extends BaseAppCompatActivity {
	
	private Gson gson = new Gson();
	private String hos_code;
	private String token;
	/**
	 * order_number is filled from the create-order reply. pay_mode holds the pay_code of the
	 * method picked in the dialog and must be set before createOrder runs.
	 */
	private String order_number, pay_mode;
	private String identy_id;
	/**
	 * Read from saved preferences, unlike identy_id, which comes from the intent, so the two can
	 * differ; both go into the order request.
	 */
	public String agent_identy_id;
	private String s_arrears_fee;// 余额，负数为欠费
	private String s_days;// 住院天数
	private String s_patient_name;
	private String s_sex;
	private String s_age;
	private String s_treat_no;
	private String s_total_fee;// 总费用
	private String s_prepay_fee;// 预交金
	private String s_inhospital_date;// 入院日期；
	private String s_bed_no;// 床位号
	private String s_dept_name;// 住院科室
	private TextView arrears_fee, days, patient_name, sex, age, treat_no, total_fee, prepay_fee, inhospital_date, bed_no, dept_name;
	private MaterialEditText price;
	/**
	 * Amount parsed in onClickEvent and reused by createOrder; it is only assigned a value that
	 * parsed successfully.
	 */
	private float pay_fee;


	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_be_hospitalized);
		final Intent intent = getIntent();
		hos_code = intent.getStringExtra("hospital_code");
		identy_id = intent.getStringExtra("identyId");
		// prefs is inherited from the base activity; a missing key yields null here.
		agent_identy_id = prefs.getString("identyId", null);
		token = prefs.getString("token", null);
		s_arrears_fee = intent.getStringExtra("arrears_fee");
		s_days = intent.getStringExtra("days");
		s_patient_name = intent.getStringExtra("patient_name");
		s_sex = intent.getStringExtra("sex");
		s_age = intent.getStringExtra("age");
		s_treat_no = intent.getStringExtra("treat_no");
		s_total_fee = intent.getStringExtra("total_fee");
		s_prepay_fee = intent.getStringExtra("prepay_fee");
		s_inhospital_date = intent.getStringExtra("inhospital_date");
		s_bed_no = intent.getStringExtra("bed_no");
		s_dept_name = intent.getStringExtra("dept_name");


		initActionBar();

		arrears_fee = (TextView) findViewById(R.id.arrears_fee);
		days = (TextView) findViewById(R.id.days);
		patient_name = (TextView) findViewById(R.id.patient_name);
		sex = (TextView) findViewById(R.id.sex);
		age = (TextView) findViewById(R.id.age);
		treat_no = (TextView) findViewById(R.id.treat_no);
		total_fee = (TextView) findViewById(R.id.total_fee);
		prepay_fee = (TextView) findViewById(R.id.prepay_fee);
		inhospital_date = (TextView) findViewById(R.id.inhospital_date);
		bed_no = (TextView) findViewById(R.id.bed_no);
		dept_name = (TextView) findViewById(R.id.dept_name);
		price = (MaterialEditText) findViewById(R.id.be_hospitalized_price);

		// Limits the amount field to at most 8 integer digits and 2 decimals while typing, so
		// invalid keystrokes are dropped rather than flagged afterwards.
		price.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(8, 2)});

		days.setText("住院天数:" + s_days);
		patient_name.setText("姓名:" + s_patient_name);
		sex.setText("性别:" + s_sex);
		age.setText("年龄:" + s_age);
		treat_no.setText("住院号:" + s_treat_no);
		total_fee.setText("总费用:" + s_total_fee);
		prepay_fee.setText("预交金:" + s_prepay_fee);
		inhospital_date.setText("入院时间:" + s_inhospital_date);
		bed_no.setText("床位号:" + s_bed_no);
		dept_name.setText("住院科室:" + s_dept_name);

		// The arrears_fee extra must be a numeric string, otherwise parseFloat throws here and
		// onCreate fails. A negative balance means debt: for example, -120.5 is shown in red as
		// 已欠费:120.5, while 0 or more is shown as a plain balance.
		float arrears = Float.parseFloat(s_arrears_fee);
		if (arrears >= 0) {
			arrears_fee.setTextColor(getResources().getColor(R.color.light_black));
			arrears_fee.setText("余额:" + arrears);
		} else {
			arrears_fee.setTextColor(getResources().getColor(R.color.red));
			arrears_fee.setText("已欠费:" + Math.abs(arrears));
		}

	}

	private void initActionBar() {
		android.support.v7.app.ActionBar ab = getSupportActionBar();
		ab.setDisplayShowHomeEnabled(false);
		ab.setDisplayShowCustomEnabled(true);
		ab.setDisplayShowTitleEnabled(false);
		LayoutInflater inflator = this.getLayoutInflater();
		View v = inflator.inflate(R.layout.layout_title_back_bar, null);
		android.support.v7.app.ActionBar.LayoutParams layout = new android.support.v7.app.ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
		ab.setCustomView(v, layout);
		Toolbar parent = (Toolbar) v.getParent();
		parent.setContentInsetsAbsolute(0, 0);
		TextView titleText = (TextView) v.findViewById(R.id.title_text);
		titleText.setText("住院缴费");
	}

	public void onCancelEvent(final View view) {
		finish();
		overridePendingTransition(0, 0);
	}

	/**
	 * 缴费
	 */
	public void onClickEvent(final View view) {
		// Validates the amount in three steps, each stopping with an error on the field: empty
		// text, text that parseFloat rejects, and values below 1 (exactly 1 passes). Only after
		// all three checks pass is the payment method list requested.
		final String fee = price.getText().toString();
		if (TextUtils.isEmpty(fee)) {
			price.setError("请输入预交金额!");
			return;
		} else {
			price.setError(null);
		}

		try {
			pay_fee = Float.parseFloat(fee);
		} catch (NumberFormatException e) {
			price.setError("请输入正确的金额!");
			return;
		}
		if (pay_fee < 1) {
			price.setError("缴费金额必须大于1元!");
			return;
		} else {
			price.setError(null);
		}

		// Queries the available payment methods using hos_code and identy_id from the intent and
		// token from preferences, all read in onCreate. loadDialog and httpRequest are inherited
		// from the base activity.
		final JsonObject params = DoctorUtil.getHttpDefaultJsonParam(this);
		params.addProperty("hos_code", hos_code);
		params.addProperty("identy_id", identy_id);
		params.addProperty("token", token);
		params.addProperty("pay_channel", "000000");

		loadDialog.setTitleText("查询支付方式...");
		httpRequest("http://app-server.example:8088/rmc/mobile/web", params, "S_00013", new HttpRequestCallBackSimple(this) {

			@Override
			public void error(final Object error) {
				// Errors go through beforeOrderHandler so the dialog is built on that handler's
				// thread. Its handleMessage casts obj to String, so error values passed here must
				// be Strings.
				final Message message = new Message();
				message.what = 1;
				message.obj = error;
				beforeOrderHandler.sendMessage(message);
			}

			@Override
			public void onReturnString(final String json) {
				final HttpRequestResult<PayModelBean> result = gson.fromJson(json, new TypeToken<HttpRequestResult<PayModelBean>>() {
				}.getType());
				// 客户端移除微信支付选项
				final ArrayList<PayModelBean> data_list = result.data_list;
				// Removes at most one entry whose pay_code is "01". The break right after remove
				// ends the for-each before its iterator is used again, which would otherwise throw
				// ConcurrentModificationException.
				if (data_list != null) {
					for (PayModelBean bean : data_list) {
						if (TextUtils.equals(bean.pay_code, "01")) {
							data_list.remove(bean);
							break;
						}
					}
				}

				// On result 1, the remaining methods are offered in a non-cancelable single-choice
				// list. Any other result is reported through error() with the server message or a
				// fixed fallback text.
				if (result.result == 1) {
					AlertDialog.Builder builder = new AlertDialog.Builder(BeHospitalizedActivity.this);
					builder.setIcon(R.drawable.ic_launcher);
					builder.setTitle("选择支付方式");
					builder.setCancelable(false);
					builder.setNegativeButton("取消支付", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

					final ArrayAdapter<PayModelBean> arrayAdapter = new ArrayAdapter<PayModelBean>(BeHospitalizedActivity.this, android.R.layout.select_dialog_singlechoice);
					arrayAdapter.addAll(data_list);
					builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Picking an item stores its pay_code and immediately creates the
							// order, so pay_mode is set before createOrder reads it.
							final PayModelBean bean = arrayAdapter.getItem(which);
							pay_mode = bean.pay_code;
							createOrder();
						}
					});
					builder.show();
				} else {
					error(!TextUtils.isEmpty(result.message) ? result.message : "支付方式查询失败");
				}
			}
		});


	}

	/**
	 * Shows an error dialog with the String in msg.obj; confirming only closes it, leaving the
	 * user on this screen to try again.
	 */
	private Handler beforeOrderHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String error = (String) msg.obj;
			new SweetAlertDialog(BeHospitalizedActivity.this, SweetAlertDialog.ERROR_TYPE)
					.setContentText(error)
					.setConfirmText("确认")
					.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
						@Override
						public void onClick(SweetAlertDialog sDialog) {
							sDialog.cancel();
						}
					}).show();
		}
	};

	/**
	 * Builds the order request from the stored fields: pay_fee is formatted to 2 decimals by
	 * DoctorUtil.formatNumber, and pay_mode is the method picked earlier. On success, the reply's
	 * order_period and fee are shown, and the user either pays now through PayOrderHelper or
	 * defers.
	 */
	public void createOrder() {
		final JsonObject params = DoctorUtil.getHttpDefaultJsonParam(this);
		params.addProperty("identy_id", identy_id);
		params.addProperty("hos_code", hos_code);
		params.addProperty("pay_type", "30");
		params.addProperty("agent_identy_id", agent_identy_id);
		params.addProperty("pay_mode", pay_mode);
		params.addProperty("pay_fee", DoctorUtil.formatNumber(pay_fee, 2));
		params.addProperty("token", token);
		params.addProperty("pay_channel", "000000");
		params.addProperty("version", DoctorUtil.getVersionName(this));

		loadDialog.setTitleText("生成缴费订单...");
		httpRequest("http://app-server.example:8088/rmc/mobile/web", params, "T_02042", new HttpRequestCallBackSimple(this) {

			@Override
			public void error(final Object error) {
				final Message message = new Message();
				message.what = 1;
				message.obj = error;
				beforeOrderHandler.sendMessage(message);
			}

			@Override
			public void onReturnString(final String json) {
				// Parses the reply with the result type declared in OutPatientServiceActivity,
				// reading result, message and the data fields order_number, order_period and fee.
				final OutPatientServiceActivity.OutPatientServiceResult returnData = gson.fromJson(json, OutPatientServiceActivity.OutPatientServiceResult.class);
				if (returnData.result == 1) {
					order_number = returnData.data.order_number;
					String message = String.format("订单生成成功,请在%s分钟内支付\n否则订单将自动失效\n缴费金额：%s", returnData.data.order_period + "", returnData.data.fee + "");
					new SweetAlertDialog(BeHospitalizedActivity.this, SweetAlertDialog.WARNING_TYPE)
							.setTitleText("温馨提示")
							.setContentText(message)
							.setConfirmText("立即支付")
							.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
								@Override
								public void onClick(SweetAlertDialog sweetAlertDialog) {
									sweetAlertDialog.dismiss();
									// mContext, inherited from the callback, is cast to Activity
									// for PayOrderHelper, and payFinishListener receives the
									// payment outcome.
									PayOrderHelper.buildIpiOrderPay((Activity) mContext, hos_code, identy_id, returnData.data.order_number, pay_mode, returnData.data.fee).startPay(payFinishListener);
								}
							}).setCancelText("稍后支付")
							.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
								@Override
								public void onClick(SweetAlertDialog sweetAlertDialog) {
									sweetAlertDialog.dismiss();
									// Deferring reports a code that payFinishListener sends
									// straight to gotoNext, so the user lands on tab 2 of the
									// order list.
									payFinishListener.onPayFinish(524288, null, null);
								}
							}).show();
				} else {
					error(!TextUtils.isEmpty(returnData.message) ? returnData.message : "失败");
				}
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Unlike beforeOrderHandler, confirming this error also leaves the screen through gotoNext. It
	 * passes msg.what, which carries the payment result type, and any non-zero type opens tab 2.
	 */
	private Handler afterOrderHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			super.handleMessage(msg);
			String error = (String) msg.obj;
			new SweetAlertDialog(BeHospitalizedActivity.this, SweetAlertDialog.ERROR_TYPE)
					.setContentText(error)
					.setConfirmText("确认")
					.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
						@Override
						public void onClick(SweetAlertDialog sDialog) {
							sDialog.cancel();
							gotoNext(msg.what);
						}
					}).show();
		}
	};
	/**
	 * Routes each payment outcome. Type 0 shows extra as a success title and then opens tab 1. The
	 * listed codes go straight to gotoNext and tab 2. Every other type is sent to
	 * afterOrderHandler with the type as what and extra as obj, and that handler's dialog expects
	 * extra to be a String.
	 */
	private PayOrderHelper.OnPayFinishListener payFinishListener = new PayOrderHelper.OnPayFinishListener() {
		@Override
		public void onPayFinish(final int type, final Object extra, final PayOrderHelper helper) {
			switch (type) {
				case 0:
					new SweetAlertDialog(BeHospitalizedActivity.this, SweetAlertDialog.SUCCESS_TYPE)
							.setTitleText(String.valueOf(extra))
							.setConfirmText("确认")
							.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
								@Override
								public void onClick(SweetAlertDialog sDialog) {
									sDialog.dismiss();
									gotoNext(type);
								}
							}).show();
					break;
				case 32:
				case 64:
				case 128:
				case 512:
				case 524288:
					gotoNext(type);
					break;
				default:
					afterOrderHandler.obtainMessage(type, extra).sendToTarget();
					break;
			}
		}
	};
	private static final int SDK_PAY_FLAG = 1;

	/**
	 * Clears back to HomePageActivity and opens PatientOrderActivity above it, choosing
	 * tabposition 1 for type 0 and 2 for any other type. It then closes this screen without
	 * animation. Starting the home screen first with CLEAR_TOP removes screens stacked above an
	 * existing home instance, so the order list opens over home.
	 */
	private void gotoNext(int type) {
		Intent intent_home = new Intent(this, HomePageActivity.class);
		intent_home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent_home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent_home);
		Intent intent_order = new Intent(this, PatientOrderActivity.class);
		if (type == 0) {
			intent_order.putExtra("tabposition", 1);
		} else {
			intent_order.putExtra("tabposition", 2);
		}
		startActivity(intent_order);
		finish();
		overridePendingTransition(0, 0);
	}

	/**
	 * Input filter that accepts an edit only when the whole resulting text still matches the
	 * pattern. As an inner class, each instance holds a reference to the activity.
	 */
	public class DecimalDigitsInputFilter implements InputFilter {

		Pattern mPattern;

		public DecimalDigitsInputFilter(int digitsBeforeZero, int digitsAfterZero) {
			// Accepts up to digitsBeforeZero digits with an optional dot and up to digitsAfterZero
			// decimals. The empty alternative between the two bars lets the field be cleared, and
			// a lone dot is also allowed. With 8 and 2, 12345678.99 matches, while 123456789 and
			// 1.234 do not.
			mPattern = Pattern.compile("[0-9]{0," + digitsBeforeZero + "}+((\\.[0-9]{0," + digitsAfterZero + "})?)||(\\.)?");
		}


		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			// Builds the text as it would read after the edit by splicing source[start,end) into
			// dest in place of [dstart,dend). Typing 5 after 12.34 gives 12.345, which fails, so
			// "" is returned and the keystroke is dropped. Returning null keeps the edit
			// unchanged.
			String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length());
			Matcher matcher = mPattern.matcher(result);
			if (!matcher.matches())
				return "";
			return null;
		}

	}
}
