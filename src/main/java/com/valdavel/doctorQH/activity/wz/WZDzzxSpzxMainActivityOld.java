/*
 * Collects a symptom description and up to four photos for a video consultation with the doctor
 * passed in the launching intent, uploads them as a question, then drives payment for that
 * question. Control runs submitTwzx → selectPay → payTwzxFee, which either confirms a zero-fee
 * order at once or goes getPayMessage → getPayInfo → a payment SDK, and ends in confirmPay and
 * gotoNext. picViews is the single ordered record of chosen images, and the four slot layouts are
 * rebuilt from it. loadDialog and errorHandler are shared with PayHelper, so every step shows
 * progress in the same dialog and reports failures through the same error popup.
 */
package com.valdavel.doctorQH.activity.wz;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.alipay.sdk.app.PayTask;
import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.PatientOrderActivity;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;
import com.valdavel.doctorQH.model.HttpRequestResult;
import com.valdavel.doctorQH.model.RomateClinicDoctor2;
import com.valdavel.doctorQH.model.pay.UppayInfo;
import com.valdavel.doctorQH.model.pay.WeixinPayInfo;
import com.valdavel.doctorQH.util.ApplicationConst;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.valdavel.doctorQH.util.ImageLoader;
import com.valdavel.doctorQH.util.PayHelper;
import com.valdavel.doctorQH.util.PayHelper.PayState;
import com.valdavel.doctorQH.util.PayResult;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.hyphenate.easeui.ui.EaseShowBigImageNewActivity;
import com.hyphenate.easeui.utils.EaseCommonUtils;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.unionpay.UPPayAssistEx;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class WZDzzxSpzxMainActivityOld extends BaseAppCompatActivity implements View.OnClickListener {

	/**
	 * The only message code payHandler acts on; PayAsyncTask tags its result with it, and any
	 * other what value falls to the default branch and is ignored.
	 */
	private final static int SDK_PAY_FLAG = 1;
	private View btnTakePic;
	private View btnSelectPic;
	//拍照图片文件
	protected File cameraFile;
	/**
	 * One progress dialog reused for every network step; each step only changes its title, and the
	 * callbacks dismiss it.
	 */
	private SweetAlertDialog loadDialog;
	private LayoutInflater inflater;
	private ImageLoader imageLoader;
	/**
	 * Inflated thumbnail views in display order, each tagged with its image file path; list order
	 * decides both the slot each view fills and the order files are uploaded, and the pick methods
	 * cap it at four.
	 */
	private List<View> picViews = new ArrayList<View>();
	private EditText editText;
	private LinearLayout picLayout1;
	private LinearLayout picLayout2;
	private LinearLayout picLayout3;
	private LinearLayout picLayout4;
	/**
	 * Read from the launching intent; submit and every payment step read its fields, so it must be
	 * present.
	 */
	private RomateClinicDoctor2 doctor;
	private String userId;
	private String dutyId;
	private String uppayOrderNumber;
	private SharedPreferences prefs;
	private String token;
	public String identy_id;
	private PayHelper payHelper;


	/**
	 * Shows msg.obj as an error dialog and ignores msg.what; the handler is bound to the looper of
	 * the thread that builds the activity, so messages sent from network callbacks or PayHelper
	 * appear there.
	 */
	private Handler errorHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			String rsMsg = (String) msg.obj;

			SweetAlertDialog alertDialog = new SweetAlertDialog(
					WZDzzxSpzxMainActivityOld.this, SweetAlertDialog.ERROR_TYPE);
			alertDialog.setContentText(rsMsg)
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

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initActionBar();

		imageLoader = new ImageLoader(this, true);

		inflater = LayoutInflater.from(this);

		prefs = getSharedPreferences("com.valdavel.doctorQH", MODE_PRIVATE);
		token = prefs.getString("token",
				null);
		userId = prefs.getString("user_id", null);

		identy_id = prefs.getString("identyId", null);
		// Both extras come from the caller; dutyId is sent only when the order is created in
		// payTwzxFee.
		doctor = getIntent().getParcelableExtra("doctor");
		dutyId = getIntent().getStringExtra("dutyId");
		setContentView(R.layout.activity_wz_dzzx_spzx);

		editText = (EditText) findViewById(R.id.edit_text);

		btnTakePic = findViewById(R.id.take_pic);
		btnTakePic.setOnClickListener(this);

		btnSelectPic = findViewById(R.id.select_pic);
		btnSelectPic.setOnClickListener(this);

		picLayout1 = (LinearLayout) findViewById(R.id.pic_1);
		picLayout2 = (LinearLayout) findViewById(R.id.pic_2);
		picLayout3 = (LinearLayout) findViewById(R.id.pic_3);
		picLayout4 = (LinearLayout) findViewById(R.id.pic_4);

		// The same dialog and error handler go to PayHelper so its requests reuse this screen's
		// progress and error display.
		loadDialog = DoctorUtil.getLoadDialog(this, null);

		payHelper = new PayHelper(this, loadDialog, errorHandler);
	}

	/**
	 * Replaces the default title with a custom view whose "支付" text routes through onClick to
	 * submitTwzx, so pressing pay is what submits the question; the Toolbar cast assumes the
	 * action bar is Toolbar-backed.
	 */
	private void initActionBar() {
		ActionBar ab = getSupportActionBar();
		ab.setDisplayShowHomeEnabled(false);
		ab.setDisplayShowCustomEnabled(true);
		ab.setDisplayShowTitleEnabled(false);
		View titleView = getLayoutInflater().inflate(R.layout.layout_title_back_text, null);
		ab.setCustomView(titleView, new ActionBar.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		((Toolbar) titleView.getParent()).setContentInsetsAbsolute(0, 0);
		TextView titleText = (TextView) titleView.findViewById(R.id.title_text);
		titleText.setText("视频咨询");

		TextView extraText = (TextView) titleView.findViewById(R.id.extra_text);
		extraText.setText("支付");
		extraText.setOnClickListener(this);
	}

	/**
	 * Receives the raw PayTask result from PayAsyncTask's background thread; the Bundle carries
	 * payInfo, payMode and orderNum so the server can be told which order was paid.
	 */
	@SuppressLint("HandlerLeak")
	private Handler payHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case SDK_PAY_FLAG: {
					Bundle b = (Bundle) msg.obj;
					PayResult payResult = new PayResult(b.getString("payInfo"));
					//同步获取返回码
					String resultStatus = payResult.getResultStatus();
					// Only "9000" leads to server confirmation; "8000" and every other status go
					// to gotoNext with Failure, which opens the order list instead of the question
					// list.
					if (TextUtils.equals(resultStatus, "9000")) {
						Toast.makeText(WZDzzxSpzxMainActivityOld.this, "支付成功",
								Toast.LENGTH_SHORT).show();
						confirmPay(b.getString("payMode"), b.getString("orderNum"));
					} else {
						// 判断resultStatus 为非“9000”则代表可能支付失败
						// “8000”代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）
						if (TextUtils.equals(resultStatus, "8000")) {
							Toast.makeText(WZDzzxSpzxMainActivityOld.this, "支付结果确认中",
									Toast.LENGTH_SHORT).show();
							gotoNext(PayState.Failure);
						} else {
							// 其他值就可以判断为支付失败， 包括用户主动取消支付，或者系统返回的错误
							Toast.makeText(WZDzzxSpzxMainActivityOld.this, "支付失败",
									Toast.LENGTH_SHORT).show();
							gotoNext(PayState.Failure);
						}
					}
					break;
				}
				default:
					break;

			}
		}

		;
	};

	/**
	 * Closes the screen with no exit animation.
	 */
	public void onCancelEvent(View view) {
		finish();
		overridePendingTransition(0, 0);
	}

	/**
	 * Builds a new multi-line editor that fills its parent, with top gravity and a hint; it is not
	 * attached here, so a caller must add it to a layout.
	 */
	public EditText getContentView() {
		EditText editText = new EditText(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		editText.setLayoutParams(params);
		editText.setPadding(4, 6, 4, 6);
		editText.setHint("请详细描述你的症状、疾病和身体状况，便于医生更准确的分析。");
		editText.setGravity(Gravity.TOP);
		return editText;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.take_pic:
				selectPicFromCamera();
				break;
			case R.id.select_pic:
				selectPicFromLocal();
				break;
			case R.id.extra_text:
				submitTwzx();
				break;
			default:
				break;
		}
	}

	/**
	 * The union pay plugin's "pay_result" confirms or fails its order. Request codes 4 and 5 match
	 * those passed by selectPicFromCamera and selectPicFromLocal; only RESULT_OK is handled, so a
	 * cancelled pick adds nothing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data != null && data.hasExtra("pay_result") && uppayOrderNumber != null) {
			String orderNumber = uppayOrderNumber;
			uppayOrderNumber = null;
			if ("success".equalsIgnoreCase(data.getStringExtra("pay_result"))) confirmPay("08", orderNumber);
			else gotoNext(PayState.Failure);
		} else if (resultCode == RESULT_OK) {
			// The camera writes to cameraFile through EXTRA_OUTPUT, so the image is read from that
			// file rather than from data, and the exists check skips a capture that produced no
			// file.
			if (requestCode == 4) {
				if (cameraFile != null && cameraFile.exists())
					showSelectImage(cameraFile.getAbsolutePath());
			} else if (requestCode == 5) {
				if (data != null) {
					Uri selectedImage = data.getData();
					if (selectedImage != null) {
						showSelectImageByUri(selectedImage);
					}
				}
			}
		}
	}

	private static final int ITEM_TAKE_PICTURE = 1;
	private static final int ITEM_PICTURE = 2;

	/**
	 * Below API 19 a generic content picker is used; from 19 the picker is aimed at MediaStore
	 * images so the returned URI can be resolved to a file path in showSelectImageByUri.
	 */
	@Override
	protected void selectPicFromLocal() {
		// The four-image limit is checked before launching, matching the four slot layouts.
		if (picViews.size() >= 4) {
			Toast.makeText(this, "最多只能选择四张图片。", Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent;
		if (Build.VERSION.SDK_INT < 19) {
			intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");

		} else {
			intent = new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		}
		startActivityForResult(intent, 5);

	}

	/**
	 * cameraFile is kept in a field because onActivityResult needs the path after the camera app
	 * returns.
	 */
	protected void selectPicFromCamera() {
		if (picViews.size() >= 4) {
			Toast.makeText(this, "最多只能选择四张图片。", Toast.LENGTH_SHORT).show();
			return;
		}

		if (!EaseCommonUtils.isSdcardExist()) {
			Toast.makeText(this, "SD卡不存在，不能拍照。", Toast.LENGTH_SHORT).show();
			return;
		}

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		// The save directory is created on first use so the camera has somewhere to write.
		File file = new File(ApplicationConst.SAVE_IMAGE_PATH);
		if (!file.exists())
			file.mkdirs();

		cameraFile = new File(ApplicationConst.SAVE_IMAGE_PATH,
				System.currentTimeMillis() + (int) (Math.random() * 10000)
						+ ".png");
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
		startActivityForResult(intent, 4);
	}

	/**
	 * Resolves a picked URI to a file path through the MediaStore DATA column; when the resolver
	 * returns no cursor the URI path is used as a file directly, and in both branches an
	 * unresolvable path returns without adding anything.
	 */
	public void showSelectImageByUri(Uri selectedImage) {
		String[] filePathColumn = {MediaStore.Images.Media.DATA};
		Cursor cursor = getContentResolver().query(selectedImage,
				filePathColumn, null, null, null);
		String picturePath;
		if (cursor != null) {
			picturePath = null;
			if (cursor.moveToFirst()) {
				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				if (columnIndex >= 0) {
					picturePath = cursor.getString(columnIndex);
				}
			}
			cursor.close();
			// A null column value or the literal text "null" both mean no usable path.
			if (picturePath == null || picturePath.equals("null")) {
				return;
			}
			showSelectImage(picturePath);
		} else {
			File file = new File(selectedImage.getPath());
			if (!file.exists()) {
				return;
			}
			showSelectImage(file.getAbsolutePath());
		}
	}

	/**
	 * Puts one image into the first empty slot and records it in picViews; nothing is added when
	 * all four slots are full or the bitmap cannot be decoded.
	 */
	protected void showSelectImage(String imagePath) {
		LinearLayout layout = getPicLayout();
		if (layout == null)
			return;
		File file = new File(imagePath);
		Bitmap bitmap = imageLoader.decodeFile(file);
		if (bitmap != null) {
			final View view = inflater.inflate(R.layout.activity_wz_kstw_guide_img_selected, null);
			layout.addView(view);
			ImageView mImageView = (ImageView) view.findViewById(R.id.image);
			mImageView.setImageBitmap(bitmap);
			// Tapping a thumbnail opens the full-size viewer with the local path.
			mImageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(WZDzzxSpzxMainActivityOld.this, EaseShowBigImageNewActivity.class);
					intent.putExtra(
							"imageLocalPath",
							imagePath
					);
					startActivity(intent);
				}

			});
			View delete = view.findViewById(R.id.delete);
			// Delete removes the view from picViews and rebuilds all slots, so later images shift
			// forward instead of leaving a gap.
			delete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					picViews.remove(view);
					refreshPicLayouts();
				}
			});
			// The tag holds the path that submitTwzx later uploads.
			view.setTag(imagePath);
			picViews.add(view);
		}
	}

	/**
	 * Returns the first slot with no child, checking 1 to 4 in order, or null when all four are
	 * used; it relies on each slot holding at most one view.
	 */
	private LinearLayout getPicLayout() {
		if (picLayout1.getChildCount() == 0) {
			return picLayout1;
		} else {
			if (picLayout2.getChildCount() == 0) {
				return picLayout2;
			} else {
				if (picLayout3.getChildCount() == 0) {
					return picLayout3;
				} else {
					if (picLayout4.getChildCount() == 0) {
						return picLayout4;
					} else {
						return null;
					}
				}

			}
		}
	}

	/**
	 * Clears every slot and re-adds views by list index; with images a, b, c, deleting a leaves
	 * [b, c], so b moves to slot 1, c to slot 2, and slots 3 and 4 stay empty.
	 */
	private void refreshPicLayouts() {
		picLayout1.removeAllViews();
		picLayout2.removeAllViews();
		picLayout3.removeAllViews();
		picLayout4.removeAllViews();
		int size = picViews.size();
		if (size > 0) {
			picLayout1.addView(picViews.get(0));
		}

		if (size > 1) {
			picLayout2.addView(picViews.get(1));
		}

		if (size > 2) {
			picLayout3.addView(picViews.get(2));
		}

		if (size > 3) {
			picLayout4.addView(picViews.get(3));
		}
	}

	/**
	 * Validates the text, builds the question request, and picks multipart or form upload
	 * depending on whether images exist; both paths share one callback.
	 */
	private void submitTwzx() {
		String questionContent = editText.getText().toString();
		// Rejects empty text and text over 500 chars (UTF-16 units, as counted by length).
		if (TextUtils.isEmpty(questionContent)) {
			Toast.makeText(this, "问题内容不能为空", Toast.LENGTH_LONG).show();
			return;
		} else if (questionContent.length() > 500) {
			Toast.makeText(this, "问题内容不能超过500字！", Toast.LENGTH_LONG).show();
			return;
		}
		loadDialog.setTitleText("");
		loadDialog.show();
		JsonObject object = DoctorUtil.getHttpDefaultJsonParam(this);
		object.addProperty("senderId", userId);
		object.addProperty("receiverId", doctor.user_id);
		object.addProperty("content", questionContent);
		object.addProperty("questionTypeId", "11");
		object.addProperty("receiverName", doctor.doctor);
		object.addProperty("msgType", "03");
		object.addProperty("msgUseChannel", "000000");
		object.addProperty("readF", "1");
		// msgFlag tells the server whether images accompany the text: 01 for text only, 02 with
		// pictures.
		if (picViews == null || picViews.isEmpty()) {
			object.addProperty("msgFlag", "01");
		} else {
			object.addProperty("msgFlag", "02");
		}
		object.addProperty("token", token);

		List<File> files = new ArrayList<File>();
		if (picViews != null && !picViews.isEmpty()) {
			for (int i = 0; i < picViews.size(); i++) {
				View view = picViews.get(i);
				String path = (String) view.getTag();
				if (path != null) {
					files.add(new File(path));
				}
			}
		}

		// Dismisses the dialog first; a successful reply needs result 1 and a non-null id, and
		// that id becomes the question id passed on to selectPay and later sent as q_id.
		FutureCallback<InputStream> callback = new FutureCallback<InputStream>() {

			@Override
			public void onCompleted(Exception ex, InputStream result) {

				loadDialog.dismiss();

				// Network failures report a fixed message through errorHandler.
				if (ex != null) {
					Message msg = new Message();
					msg.what = 1;
					msg.obj = "网络异常,请检查网络设置!";
					errorHandler.sendMessage(msg);
				}

				if (result != null) {
					Gson gson = new Gson();
					try {

						Result jRequestResult = gson.fromJson(
								DoctorUtil.streamToString(result),
								new TypeToken<Result>() {
								}.getType());

						if (jRequestResult != null
								&& jRequestResult.result == 1
								&& jRequestResult.id != null) {
							selectPay(jRequestResult.id);
						} else {
							// A server rejection shows the server's own rsMsg, with its result
							// code as msg.what.
							Message msg = new Message();
							msg.what = jRequestResult != null ? jRequestResult.result : 1;
							msg.obj = jRequestResult != null ? jRequestResult.rsMsg : "后台数据解析异常";
							errorHandler.sendMessage(msg);
						}
					} catch (JsonSyntaxException e) {
						Message msg = new Message();
						msg.what = 1;
						msg.obj = "后台数据解析异常";
						errorHandler.sendMessage(msg);
					} catch (IOException e) {
						Message msg = new Message();
						msg.what = 1;
						msg.obj = "后台数据IO异常";
						errorHandler.sendMessage(msg);
					}
				}
			}
		};
		if (!files.isEmpty()) {
			submitTwzxImage(object, callback, files.toArray(new File[files.size()]));
		} else {
			submitTwzxText(object, callback);
		}
	}

	/**
	 * Sends reqData plus one "file" part per image, repeating the same field name, with a 12 s
	 * timeout; the cast exposes the multipart setters on the builder.
	 */
	private void submitTwzxImage(JsonObject object,
								 FutureCallback<InputStream> callback,
								 File... files) {
		Builders.Any.B builders = (Builders.Any.B) Ion.with(this)
				.load(ApplicationConst.WZ_WZZX).setHeader("charset", "UTF-8")
				.setTimeout(12000);

		builders.setMultipartParameter("reqData", object.toString());
		for (File file : files) {
			builders.setMultipartFile("file", file);
		}
		builders.asInputStream().setCallback(callback);
	}

	/**
	 * Text-only questions go as a URL-encoded form to the same endpoint, with no explicit timeout
	 * set here.
	 */
	private void submitTwzxText(JsonObject object,
								FutureCallback<InputStream> callback) {
		Ion.with(this)
				.load(ApplicationConst.WZ_WZZX)
				.setHeader("Content-Type",
						"application/x-www-form-urlencoded;charset=utf-8")
				.setHeader("Accept", "application/json")
				.setBodyParameter("reqData", object.toString()).asInputStream()
				.setCallback(callback);
	}

	/**
	 * Opens the question list screen, limited to this app's package.
	 */
	private void gotoKstwListActivity() {
		Intent intent = new Intent(this, WZWdtwActivity.class);
		intent.setPackage(getPackageName());
		startActivity(intent);
		overridePendingTransition(0, 0);
	}

	/**
	 * Asks PayHelper for the payment method; the pay_code of the PayBean it returns becomes
	 * payMode for every later step, and qId is the question id from submit.
	 */
	private void selectPay(String qId) {
		loadDialog.setTitleText("查询支付方式...");

		JsonObject object = DoctorUtil.getHttpDefaultJsonParam(this);

		object.addProperty("hos_code", doctor.hos_code);
		object.addProperty("identy_id", identy_id);
		object.addProperty("token", token);
		object.addProperty("pay_channel", "000000");

		payHelper.selectPay(object,new PayHelper.CallBack(){

			@Override
			public void onPayNext(Object result) {
				PayHelper.PayBean payBean =(PayHelper.PayBean) result;
				payTwzxFee(payBean.pay_code,qId);
			}

		});
	}

	/**
	 * Creates the consultation order with bs_code T_01011 and a 20 s timeout; the reply decides
	 * whether payment is needed at all.
	 */
	private void payTwzxFee(final String payMode,final String qId) {
		loadDialog.setTitleText("生成网络预约订单...");
		loadDialog.show();

		JsonObject object = DoctorUtil.getHttpDefaultJsonParam(this);
		object.addProperty("hos_code", doctor.hos_code);
		object.addProperty("identy_id", identy_id);
		object.addProperty("pay_mode", payMode);
		object.addProperty("doctor_code", doctor.doctor_code);
		object.addProperty("duty_id", dutyId);
		object.addProperty("sy_code", "01");
		object.addProperty("on_clinc", "1");
		object.addProperty("q_id", qId);
		object.addProperty("token", token);
		object.addProperty("pay_channel", "000000");

		Ion.with(this).load(ApplicationConst.WZ_URL).setHeader("Content-Type",
				"application/x-www-form-urlencoded;charset=utf-8")
				.setHeader("Accept", "application/json")
				.setTimeout(20000)
				.setBodyParameter("bs_code", "T_01011")
				.setBodyParameter("reqData", object.toString())
				.asInputStream()
				.setCallback(new FutureCallback<InputStream>() {

					@Override
					public void onCompleted(Exception ex, InputStream result) {
						loadDialog.dismiss();

						if (ex != null) {
							Message msg = new Message();
							msg.what = 1;
							msg.obj = "网络异常,请检查网络设置!";
							errorHandler.sendMessage(msg);
						}

						if (result != null) {
							String json = null;
							Gson gson = new Gson();
							try {
								json = DoctorUtil.streamToString(result);
								Log.e("T_01011","resultString:" + json);

								SubmitInfoResult jRequestResult = gson
										.fromJson(
												json,
												SubmitInfoResult.class);
								if (jRequestResult.result == 1) {
									// A fee of zero or less, e.g. 0.0 for a free consultation,
									// skips the payment SDK and confirms the order directly; any
									// positive fee fetches payment data first, and both paths
									// carry order_number1 forward.
									if (jRequestResult.data.fee1 <= 0) {
										confirmPay(payMode, jRequestResult.data.order_number1);
									} else {
										getPayMessage(payMode, jRequestResult.data.order_number1);
									}
								} else {
									// Rejections show the server message, or "失败" when it is
									// empty.
									Message msg = new Message();
									msg.what = jRequestResult.result;
									msg.obj = TextUtils
											.isEmpty(jRequestResult.message) ? "失败"
											: jRequestResult.message;
									errorHandler.sendMessage(msg);
								}
							} catch (JsonSyntaxException e) {
								Message msg = new Message();
								msg.what = 1;
								msg.obj = "后台数据解析异常";
								errorHandler.sendMessage(msg);
							} catch (IOException e) {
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
	 * A PayHelper step with bs_type 10; its result is not used here, and success only moves on to
	 * getPayInfo with the same pay mode and order number.
	 */
	private void getPayMessage(final String payMode, final String orderNumber) {
		loadDialog.setTitleText("获取支付信息中...");

		JsonObject object = DoctorUtil.getHttpDefaultJsonParam(this);
		object.addProperty("identy_id", identy_id);
		object.addProperty("hos_code", doctor.hos_code);
		object.addProperty("bs_type", "10");
		object.addProperty("pay_channel", "000000");
		object.addProperty("token", token);

		payHelper.getPayMessage(object,new PayHelper.CallBack(){

			@Override
			public void onPayNext(Object result) {
				getPayInfo(payMode,orderNumber);
			}

		});
	}

	/**
	 * PayHelper hands back the raw JSON string, which is parsed differently per pay mode: "21"
	 * goes to IWXAPI, "ST" to PayTask through PayAsyncTask, and "08" to UPPayAssistEx; any other
	 * mode matches no branch and starts no payment.
	 */
	private void getPayInfo(final String payMode, final String orderNumber) {
		loadDialog.setTitleText("获取支付信息中...");

		JsonObject object = DoctorUtil.getHttpDefaultJsonParam(this);
		object.addProperty("identy_id", identy_id);
		object.addProperty("order_number", orderNumber);
		object.addProperty("pay_channel", "000000");
		object.addProperty("token", token);

		payHelper.getPayInfo(object,new PayHelper.CallBack(){

			@Override
			public void onPayNext(Object result) {
				if (TextUtils.equals(payMode, "21")) {
					// gson here is the field inherited from the base activity.
					HttpRequestResult<WeixinPayInfo> requestResult = WZDzzxSpzxMainActivityOld.this.gson.fromJson((String) result,
							new TypeToken<HttpRequestResult<WeixinPayInfo>>() {
							}.getType());
					if (requestResult.checkValidity()) {
						if (requestResult.result == 1) {
							IWXAPI api = WXAPIFactory.createWXAPI(WZDzzxSpzxMainActivityOld.this,
									requestResult.data.pay_infos.appId, false);
							boolean hasRegisteredApp = api.registerApp(requestResult.data.pay_infos.appId);

							boolean hasWeiXinApp = api.isWXAppInstalled();

							// 微信支付所需的最低 API 版本
							boolean checkWeiXinApi = api.getWXAppSupportAPI() >= 570425345;
							// Registration, app installation and the SDK API level are each
							// checked, and the first failure picks the error text before returning
							// without sending a request.
							if (!hasRegisteredApp || !hasWeiXinApp || !checkWeiXinApi) {
								Message msg = new Message();
								msg.what = 1;
								if (!hasRegisteredApp) {
									msg.obj = "注册到微信失败";
								} else if (!hasWeiXinApp) {
									msg.obj = "未安装微信";
								} else {
									msg.obj = "当期版本微信不支持支付功能，请升级";
								}

								errorHandler.sendMessage(msg);

								return;
							}

							// The identity, the order number and their concatenation are stored in
							// prefs before the request goes out; nothing in this activity reads
							// them back or handles this mode's outcome.
							SharedPreferences.Editor editor = prefs.edit();
							editor.putString("weixin_identy_id", identy_id);
							editor.putString("weixin_order_number", orderNumber);
							editor.putString("weixin_order_token", identy_id + orderNumber);
							editor.apply();

							PayReq request = new PayReq();
							// Also sets the global APP_ID to the app id from this reply.
							ApplicationConst.APP_ID = requestResult.data.pay_infos.appId;
							request.appId = requestResult.data.pay_infos.appId;
							request.partnerId = requestResult.data.pay_infos.partnerId;
							request.prepayId = requestResult.data.pay_infos.prepayId;
							request.nonceStr = requestResult.data.pay_infos.nonceStr;
							request.timeStamp = requestResult.data.pay_infos.timeStamp;
							request.packageValue = requestResult.data.pay_infos.packageValue;
							request.sign = requestResult.data.pay_infos.sign;

							api.sendReq(request);
						} else {
							Message msg = new Message();
							msg.what = requestResult.result;
							msg.obj = requestResult.message;
							errorHandler.sendMessage(msg);
						}
					} else {
						Message msg = new Message();
						msg.what = requestResult.result;
						msg.obj = "微信支付异常！";
						errorHandler.sendMessage(msg);
					}
				} else if (TextUtils.equals(payMode, "ST")) {
					Gson gson = new Gson();
					PayHelper.PayInfoResult requestResult = gson.fromJson((String) result, PayHelper.PayInfoResult.class);
					// A non-empty pay_info string is needed; it goes to PayAsyncTask along with
					// payMode and orderNumber, in the order doInBackground reads them.
					if (requestResult.result == 1 && !TextUtils.isEmpty(requestResult.data.pay_info)) {
						PayAsyncTask payTask = new PayAsyncTask();
						payTask.execute(requestResult.data.pay_info, payMode, orderNumber);

					} else {
						Message msg = new Message();
						msg.what = requestResult.result;
						msg.obj = TextUtils.isEmpty(requestResult.message) ? "失败" : requestResult.message;
						errorHandler.sendMessage(msg);
					}
				} else if (TextUtils.equals(payMode, "08")) {
					HttpRequestResult<UppayInfo> requestResult = WZDzzxSpzxMainActivityOld.this.gson.fromJson((String) result,
							new TypeToken<HttpRequestResult<UppayInfo>>() {
							}.getType());
					// The transaction number tn is handed to UPPayAssistEx.startPay with mode
					// "00"; onActivityResult reads the plugin's pay_result for this order.
					if (requestResult.result == 1 && !TextUtils.isEmpty(requestResult.data.pay_infos.tn)) {
						uppayOrderNumber = orderNumber;
						UPPayAssistEx.startPay(WZDzzxSpzxMainActivityOld.this, null, null, requestResult.data.pay_infos.tn, "00");
					} else {
						Message msg = new Message();
						msg.what = requestResult.result;
						msg.obj = TextUtils.isEmpty(requestResult.message) ? "失败" : requestResult.message;
						errorHandler.sendMessage(msg);
					}
				}
			}

		});

	}

	/**
	 * Tells the server the order is paid through PayHelper; the PayState its callback returns
	 * decides where gotoNext sends the user.
	 */
	private void confirmPay(String payMode, String orderNumber) {
		loadDialog.setTitleText("正在订单提交...");
		JsonObject object = DoctorUtil.getHttpDefaultJsonParam(this);
		object.addProperty("identy_id", identy_id);
		object.addProperty("order_number", orderNumber);
		object.addProperty("token", token);
		object.addProperty("pay_channel", "000000");
		object.addProperty("pay_mode", payMode);

		payHelper.confirmPay(object,new PayHelper.CallBack(){

			@Override
			public void onPayNext(Object result) {
				gotoNext((PayState) result);
			}

		});

	}

	/**
	 * Succeed opens the question list; any other state opens PatientOrderActivity at tab 2 with
	 * CLEAR_TOP, so activities above an existing instance are closed; both paths finish this
	 * screen.
	 */
	private void gotoNext(PayState state) {
		if (state == PayState.Succeed) {
			Toast.makeText(this, "支付成功，请等待医生呼叫！", Toast.LENGTH_LONG).show();
			// 跳转到问题列表
			gotoKstwListActivity();
			finish();
		} else {
			Intent intent = new Intent(this, PatientOrderActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("tabposition", 2);
			startActivity(intent);
			finish();
			overridePendingTransition(0, 0);
		}
	}

	/**
	 * Runs PayTask.pay off the main thread because it blocks until the payment UI returns; params
	 * are pay info, pay mode and order number, and the result is posted to payHandler under
	 * SDK_PAY_FLAG.
	 */
	class PayAsyncTask extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {
			String orderInfo = params[0];
			PayTask aliPay = new PayTask(WZDzzxSpzxMainActivityOld.this);
			String result = aliPay.pay(orderInfo, true);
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
	 * Gson target for the data part of the T_01011 reply; fee1 decides whether payment is needed,
	 * and order_number1 names the order in later steps.
	 */
	public class SubmitInfo {
		public String order_name;
		public int order_period;
		public double fee1;
		public String order_number1;
	}

	/**
	 * Reply wrapper for order creation; result 1 means success, otherwise message is shown.
	 */
	private class SubmitInfoResult {
		String message;
		int result;
		SubmitInfo data;
	}

	/**
	 * Reply to the question submit; result 1 with a non-null id is success, and rsMsg is shown on
	 * failure.
	 */
	private class Result {
		int result;
		String rsMsg;
		String msgFlag;
		String id;
	}
}
