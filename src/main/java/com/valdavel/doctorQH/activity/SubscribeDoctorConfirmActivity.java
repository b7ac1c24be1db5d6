/*
 * Confirms a doctor appointment booking. It shows the slot details stored in shared preferences,
 * lets the user pick the patient, treatment card and pay method, then creates the order on the
 * server and hands it to PayOrderHelper for payment. Each server call goes through the inherited
 * httpRequest with a service code (S_02015 fees, S_07020 cards, S_03010 family, S_00013 pay modes,
 * T_01011 order) and a callback that shows and dismisses the shared loadDialog. Fee and card state
 * is filled in asynchronously and reset when the patient changes. onConfirmEvent checks that state
 * in a fixed order: card, then pay method, then order creation. Request errors surface through
 * beforeOrderHandler, while payment outcomes end in gotoNext, which opens the order list on a tab
 * picked by the result code.
 */
package com.valdavel.doctorQH.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;
import com.valdavel.doctorQH.model.CallBack;
import com.valdavel.doctorQH.model.Callback2;
import com.valdavel.doctorQH.model.FamilyInfo;
import com.valdavel.doctorQH.model.HttpRequestCallBack;
import com.valdavel.doctorQH.model.HttpRequestResult;
import com.valdavel.doctorQH.model.pay.PayModelBean;
import com.valdavel.doctorQH.model.pay.TreatOrderInfo;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.valdavel.doctorQH.util.LogUtil;
import com.valdavel.doctorQH.util.PayOrderHelper;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SubscribeDoctorConfirmActivity extends BaseAppCompatActivity
{
	/**
	 * Social-security payment for this booking. It starts at -110, is overwritten from the
	 * "ss_pay" extra in onCreate, is set to null when S_02015 starts, and is then set to the
	 * parsed server value by freeCallback; the order carries it only when it is positive.
	 */
	public Double ss_pay = -110.0;
	private static final int SDK_PAY_FLAG = 1;

	private TextView doctor_confirm_hospital;
	private TextView doctor_confirm_hospital_area;
	private TextView doctor_confirm_department;
	private TextView doctor_confirm_doctor;
	private TextView doctor_confirm_time;
	private TextView doctor_confirm_time_bucket;
	private TextView doctor_confirm_num;
	private TextView doctor_confirm_patient;
	private TextView doctor_confirm_paytype;
	private TextView doctor_confirm_card;
	private TextView doctor_confirm_free;
	private TextView doctor_shebao_fee;
	private TextView doctor_confirm_position;
	private View doctor_confirm_position_layout;
	private View shebaoLayout;

	//赠送服务备注和项目
	private View free_remark_layout;
	private TextView free_remark;
	private View free_item_layout;
	private TextView free_item;

	/**
	 * checkTreatCardCount's afterRequest sets this to 0, the onConfirmEvent card callback raises
	 * it to the number of cards returned, and a patient change puts it back to -1.
	 */
	private int treatCardCount = -1; //0代表没有，-1代表没加载或没绑定卡
	/**
	 * The card used for the order, set by queryAndSelectDefaultTreatCard or by the
	 * MedicalCardActivity result and cleared on a patient change. An empty treatCardNo makes
	 * onConfirmEvent deal with cards before anything else.
	 */
	private String treatCardTypeCode;
	private String treatCardNo;

	public float treat_fee;
	public String treat_time;
	public String treat_time_show;
	public String treat_date;
	public String treat_bc;

	public int treat_num;
	/**
	 * agent_identy_id always comes from the logged-in account's preferences, while identy_id is
	 * the patient being booked for and follows the patient menu.
	 */
	public String agent_identy_id;
	public String identy_id;
	private String hos_code;
	private String hos_name;
	private String dept_code;
	private String dept_name;
	private String doctor_code;
	private String doctor_name;
	private String treatPosition;
	private String area_name;
	private String token;

	private SharedPreferences prefs;
	public String phone;
	private String user_name;
	private String pay_mode;
	public String treat_bc_name;
	private String order_number;
	private SweetAlertDialog loadDialog;

	/**
	 * Pay method chosen in onSelectPay; while it is null, onConfirmEvent reopens the pay-method
	 * query instead of ordering.
	 */
	private PayModelBean bean;
	//实际支付金额
	public double realPayFee;

	//家庭成员列表
	private ArrayList<FamilyInfo> familyInfos;
	/**
	 * Built lazily on the first onSelectPatient call, so the family list is fetched only once per
	 * screen.
	 */
	private PopupMenu popup;
	private Gson gson = new Gson();

	/**
	 * One reduction line from S_02015; value is text that freeCallback parses as a double, and
	 * items whose value does not parse or whose name is empty are ignored.
	 */
	public class FreeItem {
		public String name;
		public String value;
	}
	/**
	 * Data payload of S_02015: the social-security amount, reduction items and a free-text remark,
	 * all as strings parsed later by freeCallback.
	 */
	public class SocialSecurityInfo implements HttpRequestResult.DataCheck {
		/**
		 * 总减免金额
		 */
		public String free_amt;

		/**
		 * 社保支付金额
		 */
		public String ss_pay;

		/**
		 * 减免项目
		 */
		public ArrayList<FreeItem> free_list;

		public String remark;

		/**
		 * Reports the payload usable only when ss_pay is non-null and DoctorUtil.parseDouble gives
		 * a non-null number for it; the other fields may be missing.
		 */
		@Override
		public boolean checkValidity() {
			Double ss = DoctorUtil.parseDouble(ss_pay);
			return ss_pay != null && ss != null;
		}
	}
	/**
	 * Reads the booked slot from preferences and the chosen patient from the intent, fills the
	 * static labels, hides the fee rows until the server answers, and then starts the fee and
	 * default-card requests.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.subscribe_doctor_confirm);
		initActionBar();

		familyInfos = new ArrayList<>();
		loadDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
		loadDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
		loadDialog.setCancelable(false);

		prefs = getSharedPreferences("com.valdavel.doctorQH", Context.MODE_PRIVATE);
		token = prefs.getString("token", null);
		hos_code = prefs.getString("hospital_code", null);
		doctor_code = prefs.getString("doctor_code", null);
		treat_date = prefs.getString("treat_date", null);
		doctor_name = prefs.getString("doctor_name", null);
		hos_name = prefs.getString("hospital_name", null);
		dept_name = prefs.getString("department_name", null);
		dept_code = prefs.getString("department_code", null);
		treat_time = prefs.getString("treat_time", null);
		treat_time_show = prefs.getString("treat_time_show", null);
		treat_num = prefs.getInt("treat_num", 1);
		treat_fee = prefs.getFloat("treat_free", 0);
		realPayFee = treat_fee;
		treatPosition = prefs.getString("position", null);
		area_name = prefs.getString("area_name", null);

		// The extra's default -110 is only a placeholder, because the S_02015 request started at
		// the end of onCreate resets ss_pay before answering.
		ss_pay = getIntent().getDoubleExtra("ss_pay", -110);
		user_name = getIntent().getStringExtra("checked_user_name");
		if(TextUtils.isEmpty(user_name))
			user_name = prefs.getString("user_name", null);

		treat_bc = prefs.getString("treat_bc", null);
		treat_bc_name = prefs.getString("treat_bc_name", null);

		// A patient chosen on an earlier screen wins; otherwise the booking is for the account
		// holder.
		identy_id = getIntent().getStringExtra("checked_identy_id");
		if(TextUtils.isEmpty(identy_id))
			identy_id =  prefs.getString("identyId", null);
		agent_identy_id = prefs.getString("identyId", null);

		phone = prefs.getString("user_phone", null);

		doctor_confirm_hospital = (TextView)findViewById(R.id.doctor_confirm_hospital);
		doctor_confirm_hospital.setText(hos_name);

		doctor_confirm_hospital_area = (TextView) findViewById(R.id.doctor_confirm_hospital_area);
		if(TextUtils.isEmpty(area_name)) {
			doctor_confirm_hospital_area.setText("");
			doctor_confirm_hospital_area.setVisibility(View.GONE);
		}
		else {
			doctor_confirm_hospital_area.setText(area_name);
			doctor_confirm_hospital_area.setVisibility(View.VISIBLE);
		}

		doctor_confirm_department = (TextView)findViewById(R.id.doctor_confirm_department);
		doctor_confirm_department.setText(dept_name);

		doctor_confirm_doctor = (TextView)findViewById(R.id.doctor_confirm_doctor);
		doctor_confirm_doctor.setText(doctor_name);

		doctor_confirm_position_layout = findViewById(R.id.doctor_confirm_position_layout);
		doctor_confirm_position = (TextView) findViewById(R.id.doctor_confirm_position);

		// The position row is shown only for non-blank text; the null test inside the else branch
		// can no longer be true there.
		if(treatPosition == null || treatPosition.trim().equals(""))
			doctor_confirm_position_layout.setVisibility(View.GONE);
		else {
			doctor_confirm_position_layout.setVisibility(View.VISIBLE);
			doctor_confirm_position.setText(treatPosition == null ? "" : treatPosition);
		}

		doctor_confirm_time = (TextView)findViewById(R.id.doctor_confirm_time);
		// Calendar.DAY_OF_WEEK runs 1 (Sunday) to 7, so index weekDay - 1 picks from the weekdays
		// array; for a Monday date, 2 selects entry 1. An unparsable date is shown as raw text.
		SimpleDateFormat sf =  new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		String[] weekDays = getResources().getStringArray(R.array.weekdays);
		int weekDay = 0;
		try {
			Calendar cal = Calendar.getInstance();
			cal.setTime(sf.parse(treat_date));
			weekDay = cal.get(Calendar.DAY_OF_WEEK);
			doctor_confirm_time.setText(weekDays[weekDay - 1] + "\t" + treat_date);
		} catch (ParseException e) {
			doctor_confirm_time.setText(treat_date);
		}

		doctor_confirm_time_bucket = (TextView) findViewById(R.id.doctor_confirm_time_bucket);
		// Shows the shift name followed by the display time, using the raw treat_time when
		// treat_time_show is empty.
		doctor_confirm_time_bucket.setText(treat_bc_name + "  " + (TextUtils.isEmpty(treat_time_show) ? treat_time : treat_time_show));

		doctor_confirm_num = (TextView)findViewById(R.id.doctor_confirm_num);
		doctor_confirm_num.setText(treat_num + "号");

		doctor_confirm_patient = (TextView) findViewById(R.id.doctor_confirm_patient);
		doctor_confirm_patient.setText(String.format("就诊人:%s", user_name));

		doctor_confirm_paytype = (TextView)findViewById(R.id.doctor_confirm_paytype);
		// The pay-type label stays blank with no icon until a method is chosen in onSelectPay.
		doctor_confirm_paytype.setCompoundDrawables(null, null, null, null);
		doctor_confirm_paytype.setText(null);

		doctor_confirm_card = (TextView)findViewById(R.id.doctor_confirm_card);
		doctor_confirm_free = (TextView)findViewById(R.id.doctor_confirm_free);
		doctor_confirm_free.setText(treat_fee + " 元");

		shebaoLayout = findViewById(R.id.shebao_layout);
		doctor_shebao_fee = (TextView) findViewById(R.id.doctor_shebao_fee);
		// The social-security and reduction rows stay hidden until freeCallback decides whether
		// they have content.
		shebaoLayout.setVisibility(View.GONE);

		//赠送服务备注和项目
		free_remark_layout = findViewById(R.id.free_remark_layout);
		free_remark = (TextView) findViewById(R.id.free_remark);
		free_remark_layout.setVisibility(View.GONE);
		free_item_layout = findViewById(R.id.free_item_layout);
		free_item = (TextView) findViewById(R.id.free_item);
		free_item_layout.setVisibility(View.GONE);

		// Both requests depend on identy_id and hos_code, which are set above, so they must run
		// after the fields are read.
		requestSocialSecurityInfo(freeCallback);

		queryAndSelectDefaultTreatCard();
	}

	/**
	 * Replaces the default action bar content with the shared back-bar layout and sets its title.
	 */
	private void initActionBar(){
		android.support.v7.app.ActionBar actionbar = getSupportActionBar();
		actionbar.setDisplayShowHomeEnabled(false);
		actionbar.setDisplayShowCustomEnabled(true);
		actionbar.setDisplayShowTitleEnabled(false);
		View view = getLayoutInflater().inflate(R.layout.layout_title_back_bar, null);
		// -1 is MATCH_PARENT for both width and height, so the custom view fills the bar.
		actionbar.setCustomView(view, new ActionBar.LayoutParams(-1, -1));
		Toolbar parent = (Toolbar) view.getParent();
		// Clears the Toolbar's default start and end insets so the custom view reaches both edges.
		parent.setContentInsetsAbsolute(0, 0);
		TextView titleText = (TextView) view.findViewById(R.id.title_text);
		titleText.setText("挂号信息");
	}

	/**
	 * Closes the screen with no exit animation.
	 */
	public void onCancelEvent(View view){
		finish();
		overridePendingTransition(0, 0);
	}

	/**
	 * Fetches the account's family members with S_03010 using the account id, not the current
	 * patient, adds each one to the popup, and then shows the popup.
	 */
	private void getFamilyInfo(){
		JsonObject object = DoctorUtil.getHttpDefaultJsonParam(this);
		object.addProperty("identy_id", agent_identy_id);
		object.addProperty("token", token);

		LogUtil.e("S_03010", "object:" + object);
		httpRequest("http://app.mobile-clinic.example:8088/rmc/mobile/web", object, "S_03010", 20000, new HttpRequestCallBack() {

			@Override
			public void beforeRequest() {
				loadDialog.setTitleText("正在加载就诊人...");
				loadDialog.show();
			}

			@Override
			public boolean afterRequest() {
				loadDialog.dismiss();
				return false;
			} //关闭进度提示框

			@Override
			public void error(Object object) {
				// On failure the popup still opens, holding only the account holder entry added in
				// onSelectPatient.
				popup.show();
			}

			@Override
			public void onReturnString(String resultString) {
				HttpRequestResult<FamilyInfo> result = gson.fromJson(resultString, new TypeToken<HttpRequestResult<FamilyInfo>>() {
				}.getType());
				if(result!=null&&result.result==1)
				{

					// Menu ids are the list index plus one, because id 0 is the account holder;
					// with members [A, B], A gets id 1 and B gets id 2.
					if(result.data_list != null && result.data_list.size() > 0){
						familyInfos.addAll(result.data_list);
						for(int index = 0; index < familyInfos.size(); index++){
							FamilyInfo family = familyInfos.get(index);
							popup.getMenu().add(Menu.FIRST, index + 1, Menu.NONE, family.name);
						}
					}

				}
				popup.show();
			}
		});
	}

	/**
	 * The first tap builds the popup and shows it after the family request finishes; later taps
	 * just show the popup that already exists.
	 */
	public void onSelectPatient(View view){
		if(popup == null) {
			popup =  new PopupMenu(this, doctor_confirm_patient, Gravity.RIGHT);
			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					int position = item.getItemId();
					// Id 0 restores the account holder from preferences; any other id maps back to
					// familyInfos at id - 1, so id 2 selects familyInfos.get(1).
					if(position == 0){
						user_name = prefs.getString("user_name", null);
						doctor_confirm_patient.setText(String.format("就诊人:%s", user_name));
						identy_id = prefs.getString("identyId", null);
					}else{
						FamilyInfo family = familyInfos.get(position - 1);
						user_name = family.name;
						doctor_confirm_patient.setText(String.format("就诊人:%s", user_name));
						identy_id = family.identyId;
					}

					// 切换就诊人后重新请求扣费信息并选择默认就诊卡
					treatCardCount = -1;
					treatCardNo = null;
					treatCardTypeCode = null;
					doctor_confirm_card.setText(null);
					requestSocialSecurityInfo(freeCallback);
					queryAndSelectDefaultTreatCard();
					return true;
				}
			});
			// The holder entry is added before the family request so it appears first and keeps id
			// 0.
			popup.getMenu().add(Menu.FIRST, 0, Menu.NONE, user_name);
			getFamilyInfo();
		}
		else
			popup.show();
	}

	/**
	 * Opens the card picker for the current patient; request code 4 is matched in
	 * onActivityResult.
	 */
	public void onSelectCard(View view){
		Intent selectCardIntent = new Intent(this,MedicalCardActivity.class);
		Bundle selectCardBundle = new Bundle();
		selectCardBundle.putString("hospital_code", hos_code);
		selectCardBundle.putString("hospital_name", hos_name);
		selectCardBundle.putString("identyId", identy_id);
		selectCardBundle.putString("user_name", user_name);
		selectCardIntent.putExtras(selectCardBundle);
		startActivityForResult(selectCardIntent,4);
	}

	/**
	 * Queries the pay methods available for this hospital and patient with S_00013 and lets the
	 * user pick one from a single-choice dialog.
	 */
	public void onSelectPay(View view){
		JsonObject object = DoctorUtil.getHttpDefaultJsonParam(this);
		object.addProperty("hos_code", hos_code);
		object.addProperty("identy_id", identy_id);
		object.addProperty("token", token);
		object.addProperty("pay_channel", "000000");

		LogUtil.e("S_00013", "object:" + object);
		httpRequest("http://app.mobile-clinic.example:8088/rmc/mobile/web", object, "S_00013", 20000, new HttpRequestCallBack() {
			@Override
			public void beforeRequest() {
				loadDialog.setTitleText("查询支付方式...");
				loadDialog.show();
			}

			@Override
			public boolean afterRequest() {
				loadDialog.dismiss();
				return false;
			} //关闭进度提示框

			@Override
			public void error(Object object) {
				Message msg = new Message();
				msg.what = 1;
				msg.obj = object;
				beforeOrderHandler.sendMessage(msg);
			}

			@Override
			public void onReturnString(String resultString) {
				LogUtil.e("S_00013", "resultString:" + resultString);
				HttpRequestResult<PayModelBean> result = gson.fromJson(resultString, new TypeToken<HttpRequestResult<PayModelBean>>() {
				}.getType());
				final ArrayList<PayModelBean> data_list = result.data_list;
				// Only result 1 opens the picker; any other code shows the server message, or a
				// generic failure text when it is empty.
				if(result.result == 1){
					AlertDialog.Builder builder = new AlertDialog.Builder(SubscribeDoctorConfirmActivity.this);
					builder.setIcon(R.drawable.ic_launcher).setTitle("选择支付方式").setCancelable(false);
					builder.setNegativeButton("取消支付", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					final ArrayAdapter<PayModelBean> arrayAdapter = new ArrayAdapter<>(SubscribeDoctorConfirmActivity.this, android.R.layout.select_dialog_singlechoice);
					arrayAdapter.addAll(data_list);
					builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							bean = arrayAdapter.getItem(which);
							pay_mode = bean.pay_code;
							doctor_confirm_paytype.setText(bean.pay_name);
							Drawable drawable;
							// Code "01" gets the on-site icon, "21" the WeChat icon, and every
							// other code the Alipay icon.
							if(TextUtils.equals(pay_mode, "01"))
								drawable = SubscribeDoctorConfirmActivity.this.getResources().getDrawable(R.drawable.xianchang);
							else if(TextUtils.equals(pay_mode, "21"))
								drawable = SubscribeDoctorConfirmActivity.this.getResources().getDrawable(R.drawable.weixin);
							else
								drawable = SubscribeDoctorConfirmActivity.this.getResources().getDrawable(R.drawable.alipay);
							// The icon is sized to a square as tall as the label, so it must be
							// measured after layout; a label height of 0 would hide it.
							drawable.setBounds(0, 0, doctor_confirm_paytype.getHeight(), doctor_confirm_paytype.getHeight());

							doctor_confirm_paytype.setCompoundDrawables(drawable, null, null, null);
						}
					});
					builder.show();
				}else{
					Message msg = new Message();
					msg.what = result.result;
					msg.obj = TextUtils.isEmpty(result.message) ? "失败" : result.message;
					beforeOrderHandler.sendMessage(msg);
				}
			}
		});
	}

	/**
	 * Turns the S_02015 payload into the social-security and reduction rows and derives
	 * realPayFee; a null or non-SocialSecurityInfo argument resets everything to the full
	 * treat_fee.
	 */
	private CallBack freeCallback = new CallBack() {
		@SuppressWarnings("unchecked")
		@Override
		public void callback(Object object) {
			if(object != null && object instanceof SocialSecurityInfo) {
				SocialSecurityInfo socialSecurityInfo = (SocialSecurityInfo) object;
				ArrayList<FreeItem> free_list = socialSecurityInfo.free_list;
				StringBuilder freeItemBuilder = new StringBuilder();
				double totalFree = 0;
				if (free_list != null) {
					for (int i = 0; i < free_list.size(); i++) {
						FreeItem freeItem = free_list.get(i);
						if (freeItem == null)
							continue;

						// Each valid item adds its value to totalFree and one "name:value元" line;
						// every line after the first starts with a newline.
						Double freeValue = DoctorUtil.parseDouble(freeItem.value);
						if (freeValue == null || TextUtils.isEmpty(freeItem.name))
							continue;
						totalFree += freeValue;

						if (freeItemBuilder.length() == 0) {
							freeItemBuilder.append(freeItem.name);
							freeItemBuilder.append(":");
							freeItemBuilder.append(freeValue);
							freeItemBuilder.append("元");
						} else {
							freeItemBuilder.append("\n");
							freeItemBuilder.append(freeItem.name);
							freeItemBuilder.append(":");
							freeItemBuilder.append(freeValue);
							freeItemBuilder.append("元");
						}
					}
				}

				ss_pay = DoctorUtil.parseDouble(socialSecurityInfo.ss_pay);
				if (ss_pay != null && ss_pay > 0) {
					// Example: treat_fee 20, ss_pay 5 and one reduction of 3 show "-5.00元（实付
					// 12.00元）", assuming formatDouble gives two decimals.
					doctor_shebao_fee.setText("-" + DoctorUtil.formatDouble(ss_pay, 2) + "元（实付 " + DoctorUtil.formatDouble(treat_fee - ss_pay - totalFree, 2) + "元）");
					shebaoLayout.setVisibility(View.VISIBLE);
				} else {
					doctor_shebao_fee.setText("");
					shebaoLayout.setVisibility(View.GONE);
				}

				if (freeItemBuilder.length() > 0) {
					// The net amount goes on the reduction text only when the social-security row
					// is hidden, so it appears once.
					if(ss_pay == null || ss_pay <= 0)
						freeItemBuilder.append("\n（实付 " + DoctorUtil.formatDouble(treat_fee - totalFree, 2) + "元）");
					free_item.setText(freeItemBuilder.toString());
					free_item_layout.setVisibility(View.VISIBLE);
				} else {
					free_item.setText("");
					free_item_layout.setVisibility(View.GONE);
				}

				String remark = socialSecurityInfo.remark;
				if (TextUtils.isEmpty(remark)) {
					free_remark.setText("");
					free_remark_layout.setVisibility(View.GONE);
				} else {
					free_remark.setText(remark);
					free_remark_layout.setVisibility(View.VISIBLE);
				}

				// Same net as shown above: 20 - 3 - 5 gives 12; a null ss_pay counts as 0.
				realPayFee = treat_fee - totalFree - (ss_pay == null ? 0 : ss_pay);
			}
			else {
				// Without data, the payable amount falls back to the full fee and all fee rows are
				// hidden.
				realPayFee = treat_fee;
				doctor_shebao_fee.setText("");
				shebaoLayout.setVisibility(View.GONE);
				free_item.setText("");
				free_item_layout.setVisibility(View.GONE);
				free_remark.setText("");
				free_remark_layout.setVisibility(View.GONE);
			}
		}
	};

	//请求社保扣费及减免信息
	public void requestSocialSecurityInfo(final CallBack callBack){
		// Asks S_02015 for the social-security amount and reductions for a registration order with
		// this doctor, and passes the payload or null to callBack.
		JsonObject object = DoctorUtil.getHttpDefaultJsonParam(this);
		object.addProperty("hos_code", hos_code);
		object.addProperty("identy_id", identy_id);
		object.addProperty("order_type", "10");
		object.addProperty("doctor_code", doctor_code);
		object.addProperty("pay_channel", "000000");
		object.addProperty("token", token);

		LogUtil.e("S_02015", "object:" + object);
		httpRequest("http://app.mobile-clinic.example:8088/rmc/mobile/web", object, "S_02015", new HttpRequestCallBack() {
			@Override
			public void beforeRequest() {
				// ss_pay is cleared as soon as the request starts, so a stale value cannot be sent
				// with an order while the answer is pending.
				ss_pay = null;
				loadDialog.setTitleText("正在处理...");
				loadDialog.show();
			}

			@Override
			public boolean afterRequest() {
				loadDialog.dismiss();
				return false;
			} //关闭进度提示框

			@Override
			public void error(Object object) {
				if(callBack != null)
					callBack.callback(null);
			}

			@Override
			public void onReturnString(String resultString) {
				LogUtil.e("S_02015", "returnString:" + resultString);
				try {
					HttpRequestResult<SocialSecurityInfo> result = gson.fromJson(resultString, new TypeToken<HttpRequestResult<SocialSecurityInfo>>() {
					}.getType());
					// Result 1 hands over the payload. Result -8 is left alone with no callback
					// and no dialog. Any other code gives callBack null and shows the server
					// message.
					if (result.result == 1) {
						if(callBack != null)
							callBack.callback(result.data);
					}
					else if(result.result != -8){
						if(callBack != null)
							callBack.callback(null);

						Message msg = new Message();
						msg.what = 1;
						msg.obj = result.message;
						beforeOrderHandler.sendMessage(msg);
					}
				} catch (Exception exception) {
					// Any exception while parsing or handling the reply goes through this
					// callback's own error method, so callBack still receives null.
					error("后台数据异常！");
				}
			}
		});
	}

	/**
	 * Gate before ordering: a card must be chosen (or the patient must have none), then a pay
	 * method, and only then is the T_01011 order request built.
	 */
	public void onConfirmEvent(View view){
		if(TextUtils.isEmpty(treatCardNo)) {
			// With no card and an unknown count, the cards are fetched first. When the count ends
			// up 0, this method runs again with the same state, falls past the card checks and
			// orders without a card; otherwise the card picker opens.
			if (treatCardCount == -1) {
				checkTreatCardCount(new Callback2<ArrayList<MedicalCardActivity.MedicalCardItem>>() {
					@Override
					public void callback(ArrayList<MedicalCardActivity.MedicalCardItem> medicalCardItems) {
						if(medicalCardItems != null && medicalCardItems.size() > 0)
							treatCardCount = medicalCardItems.size();
						if (treatCardCount == 0)
							onConfirmEvent(null);
						else
							onSelectCard(null);
					}

					@Override
					public void error(Object object) {
					}
				});
				return;
			} else if (treatCardCount > 0) {
				onSelectCard(null);
				return;
			}
		}
		// With no pay method, the picker dialog opens and a toast asks the user to choose one; the
		// tap must be repeated after choosing.
		if(bean == null) {
			onSelectPay(null);
			Toast.makeText(SubscribeDoctorConfirmActivity.this, "请选择支付方式",Toast.LENGTH_SHORT).show();
			return;
		}

		// Unlike the other requests, this one starts from an empty JsonObject rather than
		// DoctorUtil.getHttpDefaultJsonParam.
		JsonObject object = new JsonObject();
		object.addProperty("phone", phone);
		object.addProperty("treat_date", treat_date);
		object.addProperty("agent_identy_id", agent_identy_id);
		object.addProperty("hos_code", hos_code);
		object.addProperty("user_name", user_name);
		object.addProperty("identy_id", identy_id);
		object.addProperty("treat_time", treat_time);
		object.addProperty("treat_bc", treat_bc);
		object.addProperty("dept_code", dept_code);
		object.addProperty("doctor_code", doctor_code);
		object.addProperty("treat_num", "" + treat_num);
		object.addProperty("pay_mode", pay_mode);             // 支付方式    01：现场；21：线上微信支付
		object.addProperty("token", token);
		object.addProperty("pay_channel", "000000");
		object.addProperty("version", DoctorUtil.getVersionName(this));

		if(!TextUtils.isEmpty(treatCardNo))
			object.addProperty("treat_card_no", treatCardNo);
		if(!TextUtils.isEmpty(treatCardTypeCode))
			object.addProperty("card_type_code", treatCardTypeCode);
		// The social-security amount is sent only when freeCallback produced a positive value.
		if(ss_pay != null && ss_pay > 0)
			object.addProperty("ss_pay", ss_pay);

		LogUtil.e("T_01011", "object:" + object);
		httpRequest("http://app.mobile-clinic.example:8088/rmc/mobile/web", object, "T_01011", 20000, new HttpRequestCallBack() {

			@Override
			public void beforeRequest() {
				loadDialog.setTitleText("生成挂号订单...");
				loadDialog.show();
			}

			@Override
			public boolean afterRequest() {
				loadDialog.dismiss();
				return false;
			} //关闭进度提示框

			@Override
			public void error(Object object) {
				Message msg = new Message();
				msg.what = 1;
				msg.obj = object;
				beforeOrderHandler.sendMessage(msg);
			}

			@Override
			public void onReturnString(String resultString) {
				LogUtil.e("T_01011", "returnString:" + resultString);
				HttpRequestResult<TreatOrderInfo> result = gson.fromJson(resultString, new TypeToken<HttpRequestResult<TreatOrderInfo>>() {
				}.getType());
				if(result.result==1)
				{
					order_number = result.data.order_number1;
					double totalFee = result.data.fee1 + result.data.fee2;
					// The payment amount is the locally derived realPayFee, not the fee1 + fee2
					// total from the order reply.
					final PayOrderHelper payOrderHelper = PayOrderHelper.buildTreatOrderPay((Activity) mContext,
							hos_code, identy_id, result.data.order_number1, pay_mode, realPayFee);

					// On-site payment first shows a reminder with the pickup deadline and starts
					// the pay step only after the user confirms.
					if(TextUtils.equals(pay_mode,"01")){
						SimpleDateFormat outputDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
						// The slot date and time are joined, as in "yyyy-MM-dd" plus "HH:mm"; if
						// they cannot be parsed, neither the reminder nor the pay step runs.
						Date treatDate = DoctorUtil.stringToDate("yyyy-MM-dd HH:mm", treat_date + " " + treat_time);
						if(treatDate == null)
							return;
						long treatTime = treatDate.getTime();
						// The deadline is 15 minutes after the slot start, so a 09:30 slot gives
						// 09:45.
						Date expireDate = new Date(treatTime + 15 * 60 * 1000);

						String remindText = "请于%s前到医院窗口取号，否则本次预约将失效.";
						remindText = String.format(remindText, outputDateFormat.format(expireDate));

						new SweetAlertDialog(SubscribeDoctorConfirmActivity.this, SweetAlertDialog.WARNING_TYPE)
								.setTitleText("温馨提示")
								.setContentText(remindText)
								.setConfirmText("确定")
								.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
									@Override
									public void onClick(SweetAlertDialog sweetAlertDialog) {
										sweetAlertDialog.dismiss();
										payOrderHelper.startPay(payFinishListener);
									}
								})
								.show();
					}
					else {
						// Online payment shows the server's order total (fee1 + fee2) and starts
						// paying at once.
						doctor_confirm_free.setText(totalFee + " 元");
						payOrderHelper.startPay(payFinishListener);
					}
				}else{
					Message msg = new Message();
					msg.what = result.result;
					msg.obj = TextUtils.isEmpty(result.message) ? "失败" : result.message;
					beforeOrderHandler.sendMessage(msg);
				}
			}
		});
	}

	/**
	 * Takes the card chosen in MedicalCardActivity (request code 4) and shows its number; a
	 * cancelled pick leaves the earlier card in place.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent){
		super.onActivityResult(requestCode, resultCode, intent);
		if(requestCode == 4 && resultCode == RESULT_OK){
			this.treatCardTypeCode = intent.getStringExtra("treat_card_type_code");
			this.treatCardNo = intent.getStringExtra("treat_card");
			doctor_confirm_card.setText(String.format("就诊卡号:%s", treatCardNo));
		}
	}

	// 查询卡信息并选择默认就诊卡
	private void queryAndSelectDefaultTreatCard() {
		// Auto-selection runs only for this one hospital code; for others the user picks the card.
		if(!"510000000001".equals(hos_code))  //仅该医院自动选择默认就诊卡
			return;

		this.checkTreatCardCount(new Callback2<ArrayList<MedicalCardActivity.MedicalCardItem>>() {
			@Override
			public void callback(ArrayList<MedicalCardActivity.MedicalCardItem> result) {
				MedicalCardActivity.MedicalCardItem medicalCard = null;
				if (result != null && !result.isEmpty()) {
					// A single card is used as is. With several, the first card of type "01" wins,
					// or the first card when none has that type.
					if(result.size() == 1)
					{
						medicalCard = result.get(0);
						treatCardTypeCode = medicalCard.card_type_code;
						treatCardNo = medicalCard.card_no;
						doctor_confirm_card.setText(String.format("就诊卡号:%s", treatCardNo));
						return;
					}
					else
					{
						//优先选择卡类型为01的就诊卡，否则取第一张
						for (MedicalCardActivity.MedicalCardItem cardItem : result) {
							String cardTypeCode = cardItem.card_type_code;
							if (TextUtils.equals("01", cardTypeCode)) {
								medicalCard = cardItem;
								break;
							}
						}
						if (medicalCard == null)
							medicalCard = result.get(0);
						treatCardTypeCode = medicalCard.card_type_code;
						treatCardNo = medicalCard.card_no;
						doctor_confirm_card.setText(String.format("就诊卡号:%s", treatCardNo));
					}
				} else {
					// With no cards returned, the booking uses type "01" with the patient's id
					// number as the card number.
					treatCardTypeCode = "01";
					treatCardNo = identy_id;
					doctor_confirm_card.setText(String.format("就诊卡号:%s", treatCardNo));
				}
			}

			@Override
			public void error(Object object) {
			}
		});
	}

	/**
	 * Fetches the current patient's cards with S_07020 and delivers the list, or null, on the UI
	 * thread; a null callBack skips the request entirely.
	 */
	private void checkTreatCardCount(final Callback2<ArrayList<MedicalCardActivity.MedicalCardItem>> callBack) {
		if (callBack == null)
			return;

		JsonObject object = DoctorUtil.getHttpDefaultJsonParam(this);
		object.addProperty("hos_code", hos_code);
		object.addProperty("identy_id", identy_id);
		object.addProperty("token", token);

		LogUtil.e("S_07020", "object:" + object);
		httpRequest("http://app.mobile-clinic.example:8088/rmc/mobile/web", object, "S_07020", 20000, new HttpRequestCallBack() {
			@Override
			public void beforeRequest() {
				loadDialog.setTitleText("获取就诊卡信息中...");
				loadDialog.show();
			}

			@Override
			public boolean afterRequest() {
				loadDialog.dismiss();
				// Every completed request resets the count to 0, and callers that find cards raise
				// it again.
				treatCardCount = 0;
				return false;
			} //关闭进度提示框

			@Override
			public void error(Object object) {
				Message msg = new Message();
				msg.what = 1;
				msg.obj = object;
				beforeOrderHandler.sendMessage(msg);
				// On failure the error dialog is shown and callers get null, which they treat as
				// having no cards.
				callBack.callback(null);
			}

			@Override
			public void onReturnString(String resultString) {
				LogUtil.e("S_07020", "resultString:" + resultString);
				final HttpRequestResult<MedicalCardActivity.MedicalCardItem> medicalCard = gson.fromJson(resultString,
						new TypeToken<HttpRequestResult<MedicalCardActivity.MedicalCardItem>>() {}.getType());

				// The reply is handed to the UI thread because callers update views and may start
				// activities.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						callBack.callback(medicalCard == null ? null : medicalCard.data_list);
					}
				});
			}
		});
	}

	/**
	 * Opens the home screen with the back stack above it cleared, then the order list on top, and
	 * closes this screen.
	 */
	private void gotoNext(int result){
		Intent startMainIntent = new Intent(this, HomePageActivity.class);
		startMainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startMainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(startMainIntent);

		// Result 0 (successful payment) opens tab 1 of the order list; any other code opens tab 2.
		Intent intent = new Intent(this, PatientOrderActivity.class);
		if(result == 0)
			intent.putExtra("tabposition", 1);
		else
			intent.putExtra("tabposition", 2);
		startActivity(intent);

		finish();
		overridePendingTransition(0, 0);
	}

	/**
	 * Shows an error dialog whose text is msg.obj cast to a String; msg.what is not used here, so
	 * the user stays on this screen.
	 */
	private Handler beforeOrderHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String message = (String) msg.obj;
			SweetAlertDialog sweetDialog = new SweetAlertDialog(SubscribeDoctorConfirmActivity.this, SweetAlertDialog.ERROR_TYPE)
					.setContentText(message)
					.setConfirmText("确认")
					.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
						public void onClick(SweetAlertDialog sDialog) {
							sDialog.cancel();
						}
					});
			sweetDialog.show();
		}
	};

	public static enum PayState {
		Succeed,
		Failure
	}

	/**
	 * Shows payment errors, and after confirmation always leaves for the order list through
	 * gotoNext with msg.what as the result code.
	 */
	private Handler afterOrderHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(final Message msg) {
			String message = String.valueOf(msg.obj);
			new SweetAlertDialog(SubscribeDoctorConfirmActivity.this, SweetAlertDialog.ERROR_TYPE)
					.setContentText(message)
					.setConfirmText("确认")
					.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
						public void onClick(SweetAlertDialog sDialog) {
							sDialog.cancel();
							// msg.what carries the pay result type from payFinishListener, which
							// is never 0 here, so this lands on tab 2.
							gotoNext(msg.what);
						}
					})
					.show();
			return false;
		}
	});

	/**
	 * Receives PayOrderHelper's outcome: type 0 is success, and every other type is a result code.
	 */
	private PayOrderHelper.OnPayFinishListener payFinishListener = new PayOrderHelper.OnPayFinishListener() {
		@Override
		public void onPayFinish(final int type, Object result, final PayOrderHelper helper) {
			// On success the helper's result is shown as the dialog title, and confirming opens
			// the order list on tab 1.
			if(type == 0) {
				// 支付成功
				SweetAlertDialog dialog = new SweetAlertDialog(SubscribeDoctorConfirmActivity.this, SweetAlertDialog.SUCCESS_TYPE);
				dialog.setTitleText(String.valueOf(result));
				dialog.setConfirmText("确认");
				dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
					public void onClick(SweetAlertDialog sDialog) {
						sDialog.dismiss();
						gotoNext(type);
					}
				});
				dialog.show();
			} 
			else {
				// The listed codes jump straight to the order list on tab 2. Any other code first
				// shows an error dialog through afterOrderHandler, then goes to the same tab.
				switch (type) {
					// 这些结果不提示，直接跳转订单列表
					case 32:
					case 64:
					case 128:
					case 512:
					case 524288:
						gotoNext(type);
						break;
					default:
						afterOrderHandler.obtainMessage(type, result).sendToTarget();
						break;
				}
			}
		}
	};

}
