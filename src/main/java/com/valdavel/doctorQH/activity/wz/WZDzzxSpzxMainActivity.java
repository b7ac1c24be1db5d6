/*
 * Lets a patient write a question for a doctor's video consultation slot and pay for it through a
 * chain of server calls. Tapping the action bar's "支付" text runs getServiceTime, then requestTopic
 * (saves the question and returns a topic id), then selectPay (pay modes and a chooser), then
 * payTwzxFee (creates the order). When the order's fee is zero, confirmPay runs at once. Otherwise
 * checkOrderPay, getPayMessage and getPayInfo lead to a WeChat, Alipay or UnionPay SDK call.
 * Alipay results come back through payHandler and UnionPay results through onActivityResult, and
 * both end in confirmPay and then gotoNext. The identity fields from prefs, msgTag, topicId and
 * uppayOrderNumber are shared across these steps.
 */
package com.valdavel.doctorQH.activity.wz;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;
import com.valdavel.doctorQH.view.HtmlSweetAlertDialog;

import com.alipay.sdk.app.PayTask;
import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.HomePageActivity;
import com.valdavel.doctorQH.activity.PatientOrderActivity;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;
import com.valdavel.doctorQH.model.HttpRequestCallBackSimple;
import com.valdavel.doctorQH.model.HttpRequestResult;
import com.valdavel.doctorQH.model.RomateClinicDoctorDuty;
import com.valdavel.doctorQH.model.pay.OpcCheckResult;
import com.valdavel.doctorQH.model.pay.UppayInfo;
import com.valdavel.doctorQH.model.pay.WeixinPayInfo;
import com.valdavel.doctorQH.model.wz.ChatRecord;
import com.valdavel.doctorQH.model.wz.ServiceTimeResult;
import com.valdavel.doctorQH.model.wz.SubmitInfoResult;
import com.valdavel.doctorQH.model.wz.TopicResult;
import com.valdavel.doctorQH.util.ApplicationConst;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.valdavel.doctorQH.util.HttpRequestUtil;
import com.valdavel.doctorQH.util.LogUtil;
import com.valdavel.doctorQH.util.PayHelper;
import com.valdavel.doctorQH.util.PayResult;
import com.valdavel.doctorQH.util.Result;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.unionpay.UPPayAssistEx;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * 网络视频咨询主界面
 */

public class WZDzzxSpzxMainActivity extends BaseAppCompatActivity implements View.OnClickListener {

	/**
	 * Random tag created by requestTopic for each question. It is sent with the question and
	 * copied into the ChatRecord later, so the chat screen gets the same value.
	 */
	private int msgTag;
	/**
	 * Set only when the topic request succeeds. The same id also travels down the pay chain as the
	 * q_id/topicId parameter.
	 */
	private String topicId;
	/**
	 * These four values are read from prefs once in onCreate and sent as-is in requests. Each may
	 * be null if its key was never stored.
	 */
	private String token;
	private String userId;
	public String identy_id;
	private String user_name;
	/**
	 * Non-null only while a UnionPay payment is pending. It holds the order number from
	 * UPPayAssistEx.startPay until onActivityResult picks it up.
	 */
	private String uppayOrderNumber;
	/**
	 * Message what-code that ties PayAsyncTask's posted result to the matching case in payHandler.
	 */
	private static final int SDK_PAY_FLAG = 1;

	/**
	 * Comes from the "doctorDuty" intent extra. It supplies the duty id, hospital code, date and
	 * doctor data used by almost every request, so the activity needs it to be present.
	 */
	private RomateClinicDoctorDuty doctorDuty;

	/**
	 * Question input. It is read in requestTopic for the request and again in gotoKstwListActivity
	 * as the chat title.
	 */
	private EditText editText;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		// prefs, loadDialog, gson, errorHandler and httpRequest are not declared here and come
		// from the base activity.
		super.onCreate(savedInstanceState);
		initActionBar();
		token = prefs.getString("token",null);
		userId = prefs.getString("user_id", null);
		identy_id=prefs.getString("identyId", null);
		user_name=prefs.getString("user_name", null);
		doctorDuty = getIntent().getParcelableExtra("doctorDuty");
		setContentView(R.layout.activity_wz_dzzx_spzx);
		editText = (EditText) findViewById(R.id.edit_text);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a reply carrying "pay_result" while a UnionPay order is pending is handled. Other
		// activity results are ignored.
		if (data != null && data.hasExtra("pay_result") && uppayOrderNumber != null) {
			String orderNumber = uppayOrderNumber;
			// Cleared before confirming, so a second result for the same order is not processed
			// again.
			uppayOrderNumber = null;
			// Case-insensitive "success" confirms the order with pay mode "08". Any other value
			// sends the user to the order list through the failure path.
			if ("success".equalsIgnoreCase(data.getStringExtra("pay_result"))) confirmPay("08", orderNumber);
			else gotoNext(PayHelper.PayState.Failure, null);
		}
	}

	private void initActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		// Custom title view. Its extra_text view, labelled "支付", is the only entry point into the
		// payment chain.
		View actionBarView = getLayoutInflater().inflate(R.layout.layout_title_back_text, null);
		actionBar.setCustomView(actionBarView, new ActionBar.LayoutParams(
				ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
		Toolbar parent =(Toolbar) actionBarView.getParent();
		// Removes the toolbar's default content insets so the custom view spans the full width.
		parent.setContentInsetsAbsolute(0, 0);
		((TextView)actionBarView.findViewById(R.id.title_text)).setText("视频咨询");
		TextView extraTv = (TextView)actionBarView.findViewById(R.id.extra_text);
		extraTv.setText("支付");
		extraTv.setOnClickListener(this);
	}

	public void onCancelEvent(View v) {
		// Closes without an exit animation.
		finish();
		overridePendingTransition(0,0);
	}
	public EditText getContentView() {
		// Builds a new, detached EditText on every call, with top gravity and a
		// symptom-description hint. It is separate from the editText field.
		EditText editText = new EditText(this);
		editText.setLayoutParams(new LinearLayout.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
				ActionBar.LayoutParams.MATCH_PARENT));
		editText.setPadding(4, 6, 4, 6);
		editText.setHint("请详细描述你的症状、疾病和身体状况，便于医生更准确的分析。");
		editText.setGravity(Gravity.TOP);
		return editText;
	}

	@Override
	public void onClick(View v) {
		// Only the action bar's pay text is handled. Other view ids do nothing.
		switch (v.getId()) {
		case R.id.extra_text:
			getServiceTime();
			break;
		}
	}
	/**
	 * First step of payment. It fetches the server time, and on result 1 passes it to
	 * requestTopic, where it becomes msgSendTime. Otherwise the result code and message go to
	 * errorHandler. The question text is only validated after this call returns.
	 */
	private void getServiceTime() {
		JsonObject object = DoctorUtil.getHttpDefaultJsonParam(this);
		loadDialog.setTitleText("正在处理...");
		httpRequest(ApplicationConst.WZ_SERVICE_TIME, object,null, new HttpRequestCallBackSimple(
				WZDzzxSpzxMainActivity.this) {

			@Override
			public void onReturnString(String returnString) {
				LogUtil.e("WZ_SERVICE_TIME", "returnString:" + returnString);
				ServiceTimeResult serviceTimeResult = gson.fromJson(returnString,
						ServiceTimeResult.class);
				if (serviceTimeResult.result == 1) {
					requestTopic(serviceTimeResult.serviceTime);
				} else {
					Message msg = new Message();
					msg.what = serviceTimeResult.result;
					msg.obj = serviceTimeResult.msg;
					errorHandler.sendMessage(msg);
				}
			}
		});
	}

	private void requestTopic(final long serviceTime) {
		String content = editText.getText().toString();
		// An empty question stops the chain here, with a toast and no request.
		if (TextUtils.isEmpty(content)) {
			Toast.makeText(this, "问题内容不能为空", Toast.LENGTH_LONG).show();
			return;
		}
		// Length is counted in Java chars, so 500 characters pass and 501 are rejected.
		if (content.length() > 500) {
			Toast.makeText(this, "问题内容不能超过500字！", Toast.LENGTH_LONG).show();
			return;
		}
		loadDialog.setTitleText("正在处理...");
		loadDialog.show();
		JsonObject object = DoctorUtil.getHttpDefaultJsonParam(this);
		object.addProperty("senderId", userId);
		object.addProperty("msgFlag", "3");
		// Math.random() is in [0,1), so the tag lies in 0..Integer.MAX_VALUE-1. For example, 0.5 ×
		// 2147483647 = 1073741823.5, which truncates to 1073741823.
		msgTag = (int) (Math.random() * Integer.MAX_VALUE);
		object.addProperty("msgTag", msgTag);
		object.addProperty("doctor_duty_id", doctorDuty.dutyId);
		object.addProperty("msgFileUrl", "");
		object.addProperty("msgContent", content);
		object.addProperty("hos_code", doctorDuty.hosCode);
		object.addProperty("receiverName", doctorDuty.doctorName);
		object.addProperty("receiverId", doctorDuty.doctor.user_id);
		object.addProperty("msgSendTime", serviceTime);
		object.addProperty("identy_id", identy_id);
		object.addProperty("ordersId", "");
		object.addProperty("senderMsgId", "");
		object.addProperty("senderName", user_name);
		object.addProperty("area_code", "");
		LogUtil.e("WZ_TOPIC", "object:" + object);
		httpRequest(ApplicationConst.WZ_TOPIC, object, null,new HttpRequestCallBackSimple(
				WZDzzxSpzxMainActivity.this) {

			@Override
			public void onReturnString(String returnString) {
				LogUtil.e("WZ_TOPIC", "returnString:" + returnString);
				TopicResult topicResult = gson.fromJson(returnString, TopicResult.class);
				// On success the topic id is stored and passed on with serviceTime. Any other
				// result forwards the server's code and message to errorHandler.
				if (topicResult.result == 1) {
					topicId = topicResult.msgTopicId;
					selectPay(serviceTime,topicResult.msgTopicId);
				} else {
					Message msg = new Message();
					msg.what = topicResult.result;
					msg.obj = topicResult.msg;
					errorHandler.sendMessage(msg);
				}
			}
		});
	}

	/**
	 * 支付方式代码 方式名称
	 08 银联支付
	 21 微信APP支付
	 ST 支付宝支付
	 */


	private void selectPay(final long serviceTime,final String q_id) {
		// Refuses to continue without a topic id. Then it asks for the available pay modes
		// (S_00013) and shows a non-cancelable chooser. Picking an entry calls payTwzxFee with
		// that entry's pay_code. "取消支付" only dismisses, and nothing else runs.
		if(q_id == null || q_id.length() == 0){
			Toast.makeText(this, "保存问诊信息失败，请重试！", Toast.LENGTH_LONG).show();
			return;
		}
		loadDialog.setTitleText("查询支付方式...");
		JsonObject object = DoctorUtil.getHttpDefaultJsonParam(this);
		object.addProperty("hos_code", doctorDuty.hosCode);
		object.addProperty("identy_id", identy_id);
		object.addProperty("token", token);
		object.addProperty("pay_channel", "000000");

		HttpRequestUtil.httpRequest(this, ApplicationConst.WZ_URL, object, "S_00013", new
				HttpRequestCallBackSimple(WZDzzxSpzxMainActivity.this) {

					@Override
					public void onReturnString(String returnString) {
						Log.e("S_00013", "returnString:" + returnString);
						PayHelper.PayListResult payListResult = gson.fromJson(returnString, PayHelper.PayListResult.class);
						final ArrayList<PayHelper.PayBean> payList = payListResult.data_list;
						if (payListResult.result == 1) {
							AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
							builder.setIcon(R.drawable.ic_launcher);
							builder.setTitle("选择支付方式");
							builder.setCancelable(false);
							builder.setNegativeButton("取消支付", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});

							// ArrayAdapter shows each PayBean using its toString() in the
							// single-choice rows.
							final ArrayAdapter<PayHelper.PayBean> arrayAdapter = new
									ArrayAdapter<PayHelper.PayBean>(mContext, android.R.layout
									.select_dialog_singlechoice);
							arrayAdapter.addAll(payList);
							builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									PayHelper.PayBean payBean = arrayAdapter.getItem(which);
									payTwzxFee(payBean.pay_code,serviceTime,q_id);
								}
							});
							builder.show();
						} else {// 查询支付方式错误
							// Falls back to "失败" when the server sends no message.
							error(TextUtils.isEmpty(payListResult.message) ? "失败" : payListResult.message);
						}
					}
				});
	}


	/**
	 * Creates the paid order (T_01011). This call is a direct Ion form post, not HttpRequestUtil:
	 * bs_code and reqData are body fields, with a 20-second timeout. A result with fee1 <= 0, such
	 * as 0, skips the check and SDK steps and goes straight to confirmPay. Any positive fee goes
	 * through checkOrderPay.
	 */
	private void payTwzxFee(final String payMode,final long serviceTime,final String q_id) {
		loadDialog.setTitleText("生成网络预约订单...");
		loadDialog.show();
		JsonObject object = DoctorUtil.getHttpDefaultJsonParam(this);
		object.addProperty("source_origin", "1");
		object.addProperty("duty_id", doctorDuty.dutyId);
		object.addProperty("pay_mode", payMode);
		object.addProperty("treat_date", doctorDuty.dutyDate);
		object.addProperty("pay_channel", "000000");
		object.addProperty("on_clinc", "1");
		object.addProperty("q_id",q_id);
		object.addProperty("sy_code", "01");
		object.addProperty("hos_code", doctorDuty.hosCode);
		object.addProperty("identy_id", identy_id);
		object.addProperty("doctor_code", doctorDuty.doctorId);
		object.addProperty("area_code", "");
		LogUtil.e("T_01011", "object:" + object);
		Ion.with(this).load(ApplicationConst.WZ_URL)
				.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8")
				.setHeader("Accept", "application/json").setTimeout(20000)
				.setBodyParameter("bs_code", "T_01011")
				.setBodyParameter("reqData", object.toString()).asInputStream()
				.setCallback(new FutureCallback<InputStream>() {
					@Override
					public void onCompleted(Exception e, InputStream result) {
						// The loading dialog is dismissed before any outcome is handled, because
						// each later branch reports on its own.
						loadDialog.dismiss();
						// A transport failure reports a network message with what = 1.
						if (e != null) {
							Message msg = new Message();
							msg.what = 1;
							msg.obj = "网络异常,请检查网络设置!";
							errorHandler.sendMessage(msg);
						}
						if (result != null) {
							try {
								String resultString = DoctorUtil.streamToString(result);
								LogUtil.e("T_01011", "resultString:" + resultString);
								SubmitInfoResult submitInfoResult = new Gson().fromJson
										(resultString, SubmitInfoResult.class);
								if (submitInfoResult.result == 1) {
									if (submitInfoResult.data.fee1 <= 0) {
										confirmPay(payMode,
												submitInfoResult.data.order_number1);
									} else {
										checkOrderPay(payMode,
												doctorDuty.hosCode,
												identy_id, submitInfoResult.data,q_id);
									}
								} else {
									Message msg = new Message();
									msg.what = submitInfoResult.result;
									msg.obj = TextUtils.isEmpty(submitInfoResult.message) ?
											"失败" : submitInfoResult.message;
									errorHandler.sendMessage(msg);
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

	/**
	 * Asks the server whether order_number1 can still be paid (S_02011). Only result 1 moves on to
	 * getPayMessage, and any other result ends in error(). The topicId parameter shadows the field
	 * and is only passed along.
	 */
	public void checkOrderPay(final String payMode, String hosCode, String identyId, final SubmitInfoResult.SubmitInfo data,final String topicId) {
		loadDialog.setTitleText("正在检测订单是否可支付...");
		JsonObject object = DoctorUtil.getHttpJsonParam(this,
				new Pair<String, String>("hos_code", hosCode),
				new Pair<String, String>("identy_id", identyId),
				new Pair<String, String>("order_number", data.order_number1),
				new Pair<String, String>("pay_channel", "000000")
		);
		Log.e("S_02011", "checkOrderPay request");
		HttpRequestUtil.httpRequest(this, ApplicationConst.WZ_URL, object, "S_02011", new
				HttpRequestCallBackSimple(WZDzzxSpzxMainActivity.this) {
					@Override
					public void onReturnString(String returnString) {
						Log.e("S_02011", "returnString:" + returnString);
						OpcCheckResult opcCheckResult = gson.fromJson(returnString, OpcCheckResult.class);
						if (opcCheckResult.result == 1) {
							getPayMessage(payMode,data,topicId);
						} else {
							error(TextUtils.isEmpty(opcCheckResult.message) ? "失败" : opcCheckResult.message);
						}
					}
				});
	}

	/**
	 * Fetches a notice for bs_type "10" (S_06039). On result 1 the message is shown as HTML, and
	 * getPayInfo runs only after the user confirms. Any other result continues to getPayInfo at
	 * once, so this step never blocks payment.
	 */
	private void getPayMessage(final String payMode,
							   final SubmitInfoResult.SubmitInfo data,final String topicId) {
		loadDialog.setTitleText("获取支付信息中...");
		JsonObject object = DoctorUtil.getHttpJsonParam(this,
				new Pair<String, String>("hos_code", doctorDuty.hosCode),
				new Pair<String, String>("identy_id", identy_id),
				new Pair<String, String>("bs_type", "10"),
				new Pair<String, String>("pay_channel", "000000"));
		HttpRequestUtil.httpRequest(this, ApplicationConst.WZ_URL, object, "S_06039",
				new HttpRequestCallBackSimple(WZDzzxSpzxMainActivity.this) {

			@Override
			public void onReturnString(String returnString) {
				LogUtil.e("S_06039", "returnString:" + returnString);
				final Result result = new Gson().fromJson(returnString, Result.class);
				if (result.result == 1) {
					new HtmlSweetAlertDialog(mContext, SweetAlertDialog.WARNING_TYPE)
							.setTitleText("温馨提示")
							.setContentHtmlText(result.message)
							.setConfirmText("确定")
							.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
								@Override
								public void onClick(SweetAlertDialog sweetAlertDialog) {
									sweetAlertDialog.dismiss();
									getPayInfo(payMode, data,topicId);
								}
							}).show();
				} else {
					getPayInfo(payMode, data,topicId);
				}
			}
		});
	}

	/**
	 * Fetches the SDK payload for the order (T_02030) and parses the reply differently for each
	 * pay code: "21", "ST" or "08". For any other code, none of the branches match, so the reply
	 * is only logged.
	 */
	private void getPayInfo(final String payMode, final SubmitInfoResult.SubmitInfo data,final String topic) {
		loadDialog.setTitleText("获取支付信息中...");
		JsonObject object = DoctorUtil.getHttpDefaultJsonParam(this);
		object.addProperty("identy_id", identy_id);
		object.addProperty("order_number", data.order_number1);
		object.addProperty("pay_channel", "000000");
		object.addProperty("token", token);
		LogUtil.e("T_02030", "object:" + object);
		HttpRequestUtil.httpRequest(this, ApplicationConst.WZ_URL, object, "T_02030", new
				HttpRequestCallBackSimple(WZDzzxSpzxMainActivity.this) {

					@Override
					public void onReturnString(String returnString) {
						LogUtil.e("T_02030", "returnString:" + returnString);
						if (TextUtils.equals(payMode, "21")) {// 微信
							HttpRequestResult<WeixinPayInfo> result = gson.fromJson(returnString,
									new TypeToken<HttpRequestResult<WeixinPayInfo>>() {
									}.getType());
							// checkValidity() is tested before the result code. If it fails, a
							// fixed WeChat error is reported with the server's result code.
							if (!result.checkValidity()) {
								Message msg = new Message();
								msg.what = result.result;
								msg.obj = "微信支付异常！";
								errorHandler.sendMessage(msg);
								return;
							}
							if (result.result == 1) {
								// All three checks must pass: registration with the server's
								// appId, an installed client, and a supported API level. Only then
								// is the request sent.
								IWXAPI api = WXAPIFactory.createWXAPI(WZDzzxSpzxMainActivity.this,
										result.data.pay_infos.appId, false);
								boolean isReg = api.registerApp(result.data.pay_infos.appId);
								boolean isInstalled = api.isWXAppInstalled();
								// 微信支持支付功能的最低 API 版本
								boolean isPaySupported = api.getWXAppSupportAPI() >=
										570425345;
								if (isReg && isInstalled && isPaySupported) {
									// The identity, the order number and a token are saved before
									// sendReq. The token is identy_id and order_number1 joined, so
									// "A1" and "B2" give "A1B2". Nothing in this class reads them
									// back.
									SharedPreferences.Editor editor = prefs.edit();
									editor.putString("weixin_identy_id", identy_id);
									editor.putString("weixin_order_number", data
											.order_number1);
									editor.putString("weixin_order_token", identy_id+data
											.order_number1);
									editor.apply();
									PayReq req = new PayReq();
									// Overwrites the global APP_ID with the server-supplied id, so
									// other code that reads it sees this value.
									ApplicationConst.APP_ID = result.data.pay_infos.appId;
									req.appId = result.data.pay_infos.appId;
									req.partnerId = result.data.pay_infos.partnerId;
									req.prepayId = result.data.pay_infos.prepayId;
									req.nonceStr = result.data.pay_infos.nonceStr;
									req.timeStamp = result.data.pay_infos.timeStamp;
									req.packageValue = result.data.pay_infos.packageValue;
									req.sign = result.data.pay_infos.sign;
									api.sendReq(req);
								} else {
									// Only the first failing check is reported, tested in this
									// order: registration, then installation, then API support.
									Message msg = new Message();
									msg.what = 1;
									if (!isReg) {
										msg.obj = "注册到微信失败";
									} else if (!isInstalled) {
										msg.obj = "未安装微信";
									} else {
										msg.obj = "当期版本微信不支持支付功能，请升级";
									}
									errorHandler.sendMessage(msg);
								}
							} else {
								Message msg = new Message();
								msg.what = result.result;
								msg.obj = result.message;
								errorHandler.sendMessage(msg);
							}
						} else if (TextUtils.equals(payMode, "ST")) {// 支付宝
							PayHelper.PayInfoResult payInfoResult = new Gson().fromJson(returnString, PayHelper.PayInfoResult.class);
							// Needs result 1 and a non-empty pay_info. The task receives pay_info,
							// the pay code and the order number as params[0], [1] and [2].
							if (payInfoResult.result == 1 && !TextUtils.isEmpty(payInfoResult
									.data.pay_info)) {
								new PayAsyncTask().execute(payInfoResult.data.pay_info,payMode,data.order_number1);
							} else {
								Message msg = new Message();
								msg.what = payInfoResult.result;
								msg.obj = TextUtils.isEmpty(payInfoResult.message) ? "失败" :
										payInfoResult.message;
								errorHandler.sendMessage(msg);
							}
						}else if(TextUtils.equals(payMode, "08")) { // 银联
							HttpRequestResult<UppayInfo> result = gson.fromJson(returnString,
									new TypeToken<HttpRequestResult<UppayInfo>>() {
									}.getType());
							// Needs result 1 and a non-empty tn. The order number is stored before
							// startPay so onActivityResult can confirm the right order.
							if (result.result == 1 && !TextUtils.isEmpty(result.data.pay_infos.tn)) {
								// 此处的TN应该为服务端后台实时获取
								String serverMode = "00";
								uppayOrderNumber = data.order_number1;
								UPPayAssistEx.startPay(WZDzzxSpzxMainActivity.this, null, null, result.data.pay_infos.tn, serverMode);
							} else {
								Message msg = new Message();
								msg.what = result.result;
								msg.obj = TextUtils.isEmpty(result.message) ? "失败" :
										result.message;
								errorHandler.sendMessage(msg);
							}
						}
					}
				});
	}
	/**
	 * Created while the activity is constructed on the main thread, so results posted from
	 * PayAsyncTask's background thread are handled there. That is where toasts and dialogs can be
	 * shown. Returning true marks each message as consumed.
	 */
	private	Handler payHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
				case SDK_PAY_FLAG: {
					Bundle bundle = (Bundle) msg.obj;
					PayResult payResult = new PayResult(bundle.getString
							("payInfo"));
					String resultInfo = payResult.getResultStatus();
					// 判断resultStatus 为9000则代表支付成功
					if (TextUtils.equals(resultInfo, "9000")) {
						Toast.makeText(WZDzzxSpzxMainActivity.this, "支付成功",
								Toast.LENGTH_SHORT)
								.show();
						confirmPay(bundle.getString("payMode"),bundle.getString("orderNum"));
					} else if (TextUtils.equals(resultInfo, "8000")) {
						Toast.makeText(WZDzzxSpzxMainActivity.this, "支付结果确认中",
								Toast.LENGTH_SHORT)
								.show();
						gotoNext(PayHelper.PayState.Failure, null);
					} else {
						// 判断resultStatus 为非"9000"则代表可能支付失败
						Toast.makeText(WZDzzxSpzxMainActivity.this, "支付失败",
								Toast.LENGTH_SHORT)
								.show();
						gotoNext(PayHelper.PayState.Failure, null);
					}
				}
				break;
				default:
					break;
			}
			return true;
		}
	});

	/**
	 * Runs the Alipay PayTask.pay call off the main thread, because the call returns only when the
	 * payment flow ends. The result is bundled with the pay code and order number and posted to
	 * payHandler as SDK_PAY_FLAG.
	 */
	class PayAsyncTask extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {
			String orderInfo = params[0];
			PayTask alipay = new PayTask(WZDzzxSpzxMainActivity.this);
			String result = alipay.pay(orderInfo, true);

			Message msg = new Message();
			msg.what = SDK_PAY_FLAG;
			Bundle bundle = new Bundle();
			bundle.putString("payInfo", result);
			bundle.putString("payMode", params[1]);
			bundle.putString("orderNum", params[2]);
			msg.obj = bundle;
			payHandler.sendMessage(msg);
			return null;
		}
	}
	/**
	 * Reports the payment to the server (T_02031). It is reached from a zero fee, from Alipay
	 * status 9000 and from UnionPay "success". On success, the user's confirmation of the dialog
	 * opens the chat through gotoNext. On failure it only calls error(), with no navigation.
	 */
	private void confirmPay(final String payMode,final String orderNum) {
		loadDialog.setTitleText("正在订单提交...");
		JsonObject object = DoctorUtil.getHttpDefaultJsonParam(this);
		object.addProperty("identy_id", identy_id);
		object.addProperty("order_number", orderNum);
		object.addProperty("token", token);
		object.addProperty("pay_channel", "000000");
		object.addProperty("pay_mode", payMode);
		HttpRequestUtil.httpRequest(this, ApplicationConst.WZ_URL, object, "T_02031", new
				HttpRequestCallBackSimple(WZDzzxSpzxMainActivity.this) {
					@Override
					public void onReturnString(String returnString) {

						PayHelper.PayInfoResult payInfoResult = new Gson().fromJson(returnString, PayHelper.PayInfoResult.class);
						if (payInfoResult.result == 1) {
							new SweetAlertDialog(mContext, SweetAlertDialog.SUCCESS_TYPE)
									.setTitleText(payInfoResult.message)
									.setConfirmText("确认")
									.setConfirmClickListener(new SweetAlertDialog
											.OnSweetClickListener() {
										@Override
										public void onClick(SweetAlertDialog sweetAlertDialog) {
											sweetAlertDialog.dismiss();
											gotoNext(PayHelper.PayState.Succeed, orderNum);
										}
									})
									.show();
						} else {
							error(TextUtils.isEmpty(payInfoResult.message) ? "失败" : payInfoResult.message);
						}
					}
				});
	}
	/**
	 * Success opens the chat for the order and closes this screen. Any other state opens
	 * HomePageActivity with NEW_TASK and CLEAR_TOP, then PatientOrderActivity on tab 2. Because
	 * they start in that order, the order list sits on top of the home screen.
	 */
	private void gotoNext(PayHelper.PayState state, String orderId) {
		if (state == PayHelper.PayState.Succeed) {
			Toast.makeText(this, "支付成功！", Toast.LENGTH_LONG).show();
			gotoKstwListActivity(orderId);
			finish();
		} else {
			Intent intent = new Intent(this, HomePageActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);

			Intent intent1 = new Intent(this, PatientOrderActivity.class);
			intent1.putExtra("tabposition", 2);
			startActivity(intent1);
			finish();
			overridePendingTransition(0,0);
		}
	}

	private void gotoKstwListActivity(String orderId) {
		// Builds the chat header from the duty's doctor and the current question text. messageTag
		// reuses msgTag so it matches the value sent in requestTopic.
		ChatRecord chatRecord = new ChatRecord();
		chatRecord.sender = DoctorUtil.getChatUserId(this);
		chatRecord.senderName = prefs.getString("user_name",null);
		chatRecord.receiver = doctorDuty.doctor.user_id;
		chatRecord.receiverName = doctorDuty.doctor.doctor;
		chatRecord.title = editText.getText().toString();
		chatRecord.orderId = orderId;
		chatRecord.messageTag = msgTag;
		chatRecord.doctorPhoto=doctorDuty.doctor.photo;
		Intent intent = new Intent(this, WZChatActivity.class);
		intent.putExtra("user_name",prefs.getString("user_name",null));
		intent.putExtra("chatRecord", chatRecord);
		intent.putExtra("isOver", false);
		// setPackage limits the intent to this app's own package.
		intent.setPackage(getPackageName());
		startActivity(intent);
		overridePendingTransition(0,0);
	}

}
