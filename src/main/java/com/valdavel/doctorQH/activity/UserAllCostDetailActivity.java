/*
 * An activity that shows one hospital visit's costs in four tabs: overview, itemised detail,
 * summary, and prepayment (the prepayment tab only for treatType "2"). Each tab is a fragment
 * placed in cost_detail_content and swapped by the radio group. The fragments do not fetch data
 * themselves: they register a listener, then call one of the four public get… methods here. Each
 * of those methods posts form data to the same endpoint, with a bs_code chosen by treatType, and
 * parses the JSON reply with Gson into that fragment's model type. The result is kept in a field
 * that the fragment can read back through a getter. Every failure goes through errorHandler, which
 * shows an error dialog.
 */
package com.valdavel.doctorQH.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;
import com.valdavel.doctorQH.fragment.CostDetailDetailFragment;
import com.valdavel.doctorQH.fragment.CostDetailPrepayDetailFragment;
import com.valdavel.doctorQH.fragment.CostDetailSortFragment;
import com.valdavel.doctorQH.fragment.CostDetailTreatInfoFragment;
import com.valdavel.doctorQH.fragment.base.BaseFragment;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.valdavel.doctorQH.util.LogUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import java.io.IOException;
import java.io.InputStream;

//查看所有费用明细 , 包括: 费用总汇, 费用明细, 费用一览, 预交金信息

public class UserAllCostDetailActivity extends BaseAppCompatActivity {
	/**
	 * Empty-state widgets inflated from list_empty_view in onCreate; the error and empty-result
	 * paths show empty_text and hide empty_progress.
	 */
	private ProgressBar empty_progress;
	private TextView empty_text;
	private View empty_view;

	/**
	 * The token is read once in onCreate and added to every request's reqData; it is null if no
	 * token was ever stored.
	 */
	private  SharedPreferences prefs;
	private String token;
	private String hospital_code;
	private String identyId;
	private String hos_name;
	private String user_name;
	/**
	 * Expected to be "1" or "2"; it picks each request's bs_code and whether the prepayment tab is
	 * visible.
	 */
	private String treatType;
	private String treatNo;

	private RadioGroup tabGroup;
	/**
	 * -1 matches no view id, so the first tab selection always passes the check in
	 * onCheckedChanged.
	 */
	private  int cuurentTabId=-1;

	private FragmentManager fragmentManager;
	/**
	 * Reassigned on every tab switch, because a committed FragmentTransaction cannot be committed
	 * again.
	 */
	private FragmentTransaction fragmentTransaction;

	/**
	 * The four fragments are created once in onCreate and reused; replace swaps which one is
	 * attached, so each tab keeps the same instance.
	 */
	private CostDetailTreatInfoFragment treatInfoFragment;//一览信息
	private CostDetailDetailFragment detailFragment;//明细信息
	private CostDetailSortFragment sortFragment;//汇总信息
	private CostDetailPrepayDetailFragment prepayDetailFragment;//预交金信息

	/**
	 * Each holds the last parsed reply for its tab. It is set to null on a network error, a server
	 * error, a parse or IO error, and (for the last three) an empty data_list.
	 */
	private CostDetailTreatInfoFragment.TreatInfo treatInfo;  //用于存储一览查询结果
	private CostDetailDetailFragment.CostDetail costDetail;   //用于存储明细查询结果
	private CostDetailSortFragment.CostSort costSort;            //用于存储汇总查询结果
	private CostDetailPrepayDetailFragment.PrepayDetail prepayDetail;  //用于存储预交金查询结果

	/**
	 * Set by the fragments through the setOn…CallBack methods; while one is null, a finished
	 * request updates only its field.
	 */
	private CostDetailTreatInfoFragment.OnTreatInfoListener mOnTreatInfoCallBack;
	private CostDetailDetailFragment.OnCostDetailListener mOnCostDetailCallBack;
	private CostDetailSortFragment.OnCostSortListener mOnCostSortCallBack;
	private CostDetailPrepayDetailFragment.OnPrepayDetailListener mOnPrepayDetailCallBack;

	/**
	 * The no-arg Handler binds to the looper of the constructing thread, which for an activity
	 * field is the main thread, so the dialog is built there. msg.what is set by every sender but
	 * never read here.
	 */
	private  Handler errorHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			empty_text.setVisibility(View.VISIBLE);
			empty_progress.setVisibility(View.GONE);
			// The dialog text comes only from msg.obj, which is a fixed string or the server's
			// message field.
			String message=(String)msg.obj;
			new SweetAlertDialog(UserAllCostDetailActivity.this, SweetAlertDialog.ERROR_TYPE)
					.setContentText(message)
					.setConfirmText("确认")
					.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
						@Override
						public void onClick(SweetAlertDialog sDialog) {
							sDialog.cancel();
						}
					})
					.show();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_all_cost_detail);

		// Private preferences file under the app's package-like name; the token key must have been
		// written elsewhere for requests to carry one.
		prefs= getSharedPreferences("com.valdavel.doctorQH",MODE_PRIVATE);
		token=  prefs.getString("token", null);
		Intent intent=getIntent();
		hospital_code=intent.getStringExtra("hospital_code");
		identyId=intent.getStringExtra("identyId");
		hos_name=intent.getStringExtra("hospital_name");
		user_name=intent.getStringExtra("user_name");
		treatType=intent.getStringExtra("treat_type");
		// treat_type must be present: onCreate and every get… method call equals on it, so a
		// missing extra throws a NullPointerException.
		treatNo=intent.getStringExtra("treat_no");

		initActionBar();

		empty_view=LayoutInflater.from(this).inflate(R.layout.list_empty_view,null);
		empty_text=(TextView)empty_view.findViewById(R.id.empty_text);
		empty_progress=(ProgressBar)empty_view.findViewById(R.id.empty_progress);

		//碎片初始化,默认显示treatInfo
		fragmentManager=getSupportFragmentManager();
		fragmentTransaction=fragmentManager.beginTransaction();
		if (treatInfoFragment==null) treatInfoFragment=new CostDetailTreatInfoFragment();
		if (detailFragment==null) detailFragment=new CostDetailDetailFragment();
		if (sortFragment==null) sortFragment=new CostDetailSortFragment();
		if (prepayDetailFragment==null) prepayDetailFragment=new CostDetailPrepayDetailFragment();
		// The overview fragment is shown first, but cuurentTabId stays -1, so choosing the
		// overview tab later replaces it with itself once.
		fragmentTransaction.replace(R.id.cost_detail_content, treatInfoFragment).commit();

		//根据treatType判断是否显示预交金标签
		if (treatType.equals("1")){
		   findViewById(R.id.prepay_detail).setVisibility(View.GONE);
		}
		else if (treatType.equals("2")){
			findViewById(R.id.prepay_detail).setVisibility(View.VISIBLE);
		}

		tabGroup=(RadioGroup)findViewById(R.id.cost_detail_radiogroup);
		tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Skips re-selection of the shown tab. group.check with the id already checked
				// leaves RadioGroup unchanged, so it does not fire this listener again.
				if (cuurentTabId!=checkedId){
					group.check(checkedId);
					cuurentTabId=checkedId;
					BaseFragment f=null;
					switch (cuurentTabId){
						case R.id.treat_info:
							f=treatInfoFragment;
							break;
						case R.id.cost_detail:
							f=detailFragment;
							break;
						case R.id.summary:
							f=sortFragment;
							break;
						case R.id.prepay_detail:
							f=prepayDetailFragment;
							break;
						default:break;
					}
					// f stays null for an id outside the four tabs, and then the content is left
					// as is.
					if (f!=null) {
						fragmentTransaction=fragmentManager.beginTransaction();
						fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

						fragmentTransaction.replace(R.id.cost_detail_content, f).commit();
					}
				}
			}
		});
	}

	private void initActionBar(){
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		View vg=getLayoutInflater().inflate(R.layout.layout_title_back_bar,null);
		actionBar.setCustomView(vg, new ActionBar.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));

		// With the toolbar-backed AppCompat action bar, the custom view's parent is the Toolbar.
		// Zeroing its content insets lets the title bar fill the full width instead of starting
		// after the default left inset.
		Toolbar parent = (Toolbar) vg.getParent();
		parent.setContentInsetsAbsolute(0, 0);
		TextView title_text=(TextView)vg.findViewById(R.id.title_text);
		// Plain concatenation with no separator; a missing extra shows as the text "null".
		String title=hos_name+user_name;
		title_text.setText(title);
	}

	/**
	 * The public void (View) signature lets a layout's onClick attribute call this.
	 * overridePendingTransition(0, 0) after finish suppresses the exit animation.
	 */
	public void onCancelEvent(View v) {
		finish();
		overridePendingTransition(0, 0);
	}

	/**
	 * Lets the fragments adapt to inpatient/outpatient mode without reading the intent themselves.
	 */
	public String getTreatType(){
		return treatType;
	}

    //数据更新给fragment
	//treatInfo
	public CostDetailTreatInfoFragment.TreatInfo getTreatInfo(){
		// Pull side of the data flow: returns the last stored overview result, or null before any
		// reply or after a failure.
		return  treatInfo;
	}
	public void setTreatInfoCallBack(CostDetailTreatInfoFragment.OnTreatInfoListener callBack){
		mOnTreatInfoCallBack= callBack;
	}

	//CostDetail
	public CostDetailDetailFragment.CostDetail getCostDetail(){
		return costDetail;
	}
	public void setOnCostDetailCallBack(CostDetailDetailFragment.OnCostDetailListener callBack){
		mOnCostDetailCallBack= callBack;
	}

	//CostSort
	public CostDetailSortFragment.CostSort getCostSort(){
		return costSort;
	}
	public void setOnCostSortCallBack(CostDetailSortFragment.OnCostSortListener callBack){
		mOnCostSortCallBack= callBack;
	}

	//PrepayDetail
	public CostDetailPrepayDetailFragment.PrepayDetail getPrepayDetail(){
		return prepayDetail;
	}
	public void setOnPrepayDetailCallBack(CostDetailPrepayDetailFragment.OnPrepayDetailListener callBack){
		mOnPrepayDetailCallBack= callBack;
	}

	//由activity网络查询，然后再回调通知fragment获取结果
	public  void getCostDetailTeatInfo() {
		// reqData starts from DoctorUtil's default parameters, then adds hospital, identity, visit
		// number and token; the same set is built by all four fetch methods.
		JsonObject reqData = DoctorUtil.getHttpDefaultJsonParam(this);
		reqData.addProperty("hos_code", hospital_code);
		reqData.addProperty("identy_id",identyId);
		reqData.addProperty("treat_no",treatNo);
		reqData.addProperty("token", token);

		// The request type picks the service code: "S_06014" for "1" and "S_06024" for "2". For
		// any other treatType an empty bs_code is sent.
		String bs_code = "";
		if (treatType.equals("1"))
			bs_code = "S_06014";
		else if (treatType.equals("2"))
			bs_code = "S_06024";

		reqData.addProperty("token",token);
		// Posts two form fields, bs_code and the JSON text of reqData, with a 12000 ms (12 s)
		// timeout, and reads the reply as a raw stream.
		Ion.with(UserAllCostDetailActivity.this)
				.load("http://app.hospital-service.example:8088/rmc/mobile/web")
				.setHeader("Content-Type",
						"application/x-www-form-urlencoded;charset=utf-8")
				.setHeader("Accept", "application/json")
				.setTimeout(12000)
				.setBodyParameter("bs_code", bs_code)
				.setBodyParameter("reqData", reqData.toString())
				.asInputStream()
				.setCallback(new FutureCallback<InputStream>() {
					@Override
					public void onCompleted(Exception e,InputStream result) {
						// No return here: control falls through to the result check and then to
						// the listener, which receives null.
						if (e != null) {
							treatInfo = null;
							Message msg=new Message();
							msg.what=1;
							msg.obj="网络异常,请检查网络设置!";
							errorHandler.sendMessage(msg);
						}
						if (result != null) {
							Gson gson = new Gson();
							try {
								String returnString = DoctorUtil.streamToString(result);
								// Gson returns null for an empty body, which leaves treatInfo null
								// without showing a dialog.
								treatInfo = gson
										.fromJson(
												returnString,
												new TypeToken<CostDetailTreatInfoFragment.TreatInfo>() {
												}.getType());
								// A result of 1 means success. For example, result 0 with message
								// "X" sends a message whose obj is "X", so the dialog shows "X",
								// and the stored value is cleared.
								if (treatInfo != null && treatInfo.result != 1) {
									//获取失败
									Message msg = new Message();
									msg.what = treatInfo.result;
									msg.obj = treatInfo.message;
									errorHandler.sendMessage(msg);
									treatInfo = null;
								}
							} catch (JsonSyntaxException e2) {
								Message msg = new Message();
								msg.what = 1;
								msg.obj = "后台数据解析异常";
								errorHandler.sendMessage(msg);
								treatInfo = null;
							} catch (IOException e1) {
								Message msg = new Message();
								msg.what = 1;
								msg.obj = "后台数据IO异常";
								errorHandler.sendMessage(msg);
								treatInfo = null;
							}
						}
						// Unlike the other three methods, this listener is called after every
						// completion, with the parsed data or with null.
						if (mOnTreatInfoCallBack!=null) mOnTreatInfoCallBack.onTreatInfo(treatInfo);
					}
				});
	}

	//treatType为2时传入 start_date , end_date (可为空)
	public void getCostDetailDetail(final String start_date,final String end_date) {
		// start_date and end_date are used only for treatType "2"; for "1" they are ignored.
		JsonObject reqData = DoctorUtil.getHttpDefaultJsonParam(this);
		reqData.addProperty("hos_code", hospital_code);
		reqData.addProperty("identy_id",identyId);
		reqData.addProperty("treat_no",treatNo);
		reqData.addProperty("token", token);

		String bs_code = "";
		if (treatType.equals("1")) {
			bs_code = "S_06015";
		} else if (treatType.equals("2")) {
			bs_code = "S_06025";
			// Empty or null dates are left out of reqData rather than sent blank.
			if (!TextUtils.isEmpty(start_date)) {
				reqData.addProperty("start_date", start_date);
			}
			if (!TextUtils.isEmpty(end_date)) {
				reqData.addProperty("end_date", end_date);
			}
		}

		// loadDialog is shown only for the detail request, and it is dismissed as the first step
		// of the callback, whatever the outcome.
		loadDialog.show();
		Ion.with(UserAllCostDetailActivity.this)
				.load("http://app.hospital-service.example:8088/rmc/mobile/web")
				.setHeader("Content-Type","application/x-www-form-urlencoded;charset=utf-8")
				.setHeader("Accept", "application/json")
				.setTimeout(12000)
				.setBodyParameter("bs_code", bs_code)
				.setBodyParameter("reqData", reqData.toString())
				.asInputStream()
				.setCallback(new FutureCallback<InputStream>() {
					@Override
					public void onCompleted(Exception e,InputStream result) {
						loadDialog.dismiss();
						if (e != null) {
							costDetail = null;
							Message msg=new Message();
							msg.what=1;
							msg.obj="网络异常,请检查网络设置!";
							errorHandler.sendMessage(msg);
						}
						if (result != null) {
							Gson gson = new Gson();
							try {
								String returnString = DoctorUtil.streamToString(result);
								// Logs the raw reply under the tag S_06025, even when treatType
								// "1" sent S_06015.
								LogUtil.e("S_06025","returnString:"+returnString);
								costDetail = gson
										.fromJson(
												returnString,
												new TypeToken<CostDetailDetailFragment.CostDetail>() {
												}.getType());
								// A null parse is sent into the success branch on purpose, so the
								// empty check below handles it as "no data" rather than as a
								// server error.
								if (costDetail == null || costDetail.result == 1) {// 获取成功
									if (costDetail==null||costDetail.data_list==null||costDetail.data_list.size()<=0){
										costDetail=null;
										empty_text.setVisibility(View.VISIBLE);
										empty_progress.setVisibility(View.GONE);
									}
									else {
										// The listener is told here only when rows exist; the null
										// case is reported once, after the try block.
										if(mOnCostDetailCallBack!=null) mOnCostDetailCallBack.onCostDetail(costDetail);
									}
								} else {
									//获取数据失败
									Message msg = new Message();
									// This branch is reached only with a non-null costDetail whose
									// result is not 1, so the dereference cannot fail.
									msg.what = costDetail.result;
									msg.obj = costDetail.message;
									errorHandler.sendMessage(msg);
									costDetail = null;
								}
							} catch (JsonSyntaxException e2) {
								Message msg = new Message();
								msg.what = 1;
								msg.obj = "后台数据解析异常";
								errorHandler.sendMessage(msg);
								costDetail = null;
							} catch (IOException e1) {
								Message msg = new Message();
								msg.what = 1;
								msg.obj = "后台数据IO异常";
								errorHandler.sendMessage(msg);
								costDetail = null;
							}
						}
						// For a network error, a server error, a parse or IO error, or an empty
						// list, costDetail is null here. So in each traced path the listener is
						// called exactly once: with data above, or with null here.
						if (mOnCostDetailCallBack!=null && costDetail==null) mOnCostDetailCallBack.onCostDetail(costDetail);
					}
				});
	}

	public void getCostDetailSort(){
		JsonObject reqData = DoctorUtil.getHttpDefaultJsonParam(this);
		reqData.addProperty("hos_code", hospital_code);
		reqData.addProperty("identy_id",identyId);
		reqData.addProperty("treat_no",treatNo);
		reqData.addProperty("token", token);
		// Same code pairing as the other requests: "S_06016" for "1" and "S_06026" for "2".
		String bs_code = "";
		if (treatType.equals("1")) {
			bs_code = "S_06016";
		} else if (treatType.equals("2")) {
			bs_code = "S_06026";
		}

		Ion.with(UserAllCostDetailActivity.this)
				.load("http://app.hospital-service.example:8088/rmc/mobile/web")
				.setHeader("Content-Type",
						"application/x-www-form-urlencoded;charset=utf-8")
				.setHeader("Accept", "application/json")
				.setTimeout(12000)
				.setBodyParameter("bs_code", bs_code)
				.setBodyParameter("reqData", reqData.toString())
				.asInputStream()
				.setCallback(new FutureCallback<InputStream>() {
					@Override
					public void onCompleted(Exception e,InputStream result) {
						if (e != null) {
							costSort = null;
							Message msg=new Message();
							msg.what=1;
							msg.obj="网络异常,请检查网络设置!";
							errorHandler.sendMessage(msg);
						}
						if (result != null) {
							Gson gson = new Gson();
							try {
								String returnString = DoctorUtil.streamToString(result);
								costSort = gson
										.fromJson(
												returnString,
												new TypeToken<CostDetailSortFragment.CostSort>() {
												}.getType());
								// Same success rule as the detail request: result 1 or a null
								// parse, followed by an empty-list check that clears costSort.
								if (costSort == null || costSort.result == 1) {// 获取成功
									if (costSort==null||costSort.data_list==null||costSort.data_list.size()<=0){
										costSort=null;
										empty_text.setVisibility(View.VISIBLE);
										empty_progress.setVisibility(View.GONE);
									}
									else {
										if(mOnCostSortCallBack!=null){
											mOnCostSortCallBack.onCostSort(costSort);
										}
									}
								} else {
									//获取数据失败
									Message msg = new Message();
									msg.what = costSort.result;
									msg.obj = costSort.message;
									errorHandler.sendMessage(msg);
									costSort = null;
								}
							} catch (JsonSyntaxException e2) {
								Message msg = new Message();
								msg.what = 1;
								msg.obj = "后台数据解析异常";
								errorHandler.sendMessage(msg);
								costSort = null;
							} catch (IOException e1) {
								Message msg = new Message();
								msg.what = 1;
								msg.obj = "后台数据IO异常";
								errorHandler.sendMessage(msg);
								costSort = null;
							}
						}
						// Reports the null cases once; a non-empty summary has already been
						// delivered inside the try block.
						if (mOnCostSortCallBack!=null && costSort==null) mOnCostSortCallBack.onCostSort(costSort);
					}
				});
	}

	public void getCostDetailPrepayDetail(){
		JsonObject reqData = DoctorUtil.getHttpDefaultJsonParam(this);
		reqData.addProperty("hos_code", hospital_code);
		reqData.addProperty("identy_id",identyId);
		reqData.addProperty("treat_no",treatNo);
		reqData.addProperty("token", token);

		String bs_code = "";
		// treatType "1" has no prepayment query: the method returns before any request, and the
		// listener is never called.
		if (treatType.equals("1"))
		     return;
		else if (treatType.equals("2"))
		     bs_code= "S_06029";

		Ion.with(UserAllCostDetailActivity.this)
				.load("http://app.hospital-service.example:8088/rmc/mobile/web")
				.setHeader("Content-Type",
						"application/x-www-form-urlencoded;charset=utf-8")
				.setHeader("Accept", "application/json")
				.setTimeout(12000)
				.setBodyParameter("bs_code", bs_code)
				.setBodyParameter("reqData", reqData.toString())
				.asInputStream()
				.setCallback(new FutureCallback<InputStream>() {
					@Override
					public void onCompleted(Exception e,InputStream result) {
						if (e != null) {
							prepayDetail = null;
							Message msg=new Message();
							msg.what=1;
							msg.obj="网络异常,请检查网络设置!";
							errorHandler.sendMessage(msg);}
						if (result != null) {
							Gson gson = new Gson();
							try {
								String returnString = DoctorUtil.streamToString(result);
								prepayDetail = gson
										.fromJson(
												returnString,
												new TypeToken<CostDetailPrepayDetailFragment.PrepayDetail>() {
												}.getType());
								// A reply with result 1 and an empty or missing data_list shows
								// the empty text and ends with prepayDetail null.
								if (prepayDetail == null || prepayDetail.result == 1) {// 获取成功
									if (prepayDetail==null||prepayDetail.data_list==null||prepayDetail.data_list.size()<=0){
										prepayDetail=null;
										empty_text.setVisibility(View.VISIBLE);
										empty_progress.setVisibility(View.GONE);
									}
									else {
										if(mOnPrepayDetailCallBack!=null) mOnPrepayDetailCallBack.onPrepayDetail(prepayDetail);
									}
								} else {
									//获取数据失败
									Message msg = new Message();
									msg.what = prepayDetail.result;
									msg.obj = prepayDetail.message;
									errorHandler.sendMessage(msg);
									prepayDetail = null;
								}
							} catch (JsonSyntaxException e2) {
								Message msg = new Message();
								msg.what = 1;
								msg.obj = "后台数据解析异常";
								errorHandler.sendMessage(msg);
								prepayDetail = null;
							} catch (IOException e1) {
								Message msg = new Message();
								msg.what = 1;
								msg.obj = "后台数据IO异常";
								errorHandler.sendMessage(msg);
								prepayDetail = null;
							}
						}
						// A null reaches the listener after an error or an empty reply; a
						// non-empty reply was already delivered at the success branch.
						if (mOnPrepayDetailCallBack!=null && prepayDetail==null) mOnPrepayDetailCallBack.onPrepayDetail(prepayDetail);
						}
				});
	}

}
