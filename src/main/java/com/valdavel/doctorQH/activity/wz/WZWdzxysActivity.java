/*
 * Shows the signed-in user's consultation records in a list with two tabs, "咨询中" and "已结束", and
 * loads the rows for whichever tab is selected. onCreate reads the token and user id from private
 * preferences, then builds the list, its empty view, the load dialog and the tabs. Tab selection
 * reaches onSelected, which calls getWdyyData to post an M_35009 request whose q_state is the tab
 * id. A successful reply is parsed by Gson into Result, and its data_list goes to the adapter. Any
 * failure clears the list and sends a message to errorHandler, which shows an error dialog.
 */
package com.valdavel.doctorQH.activity.wz;

import android.content.Context;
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
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;
import com.valdavel.doctorQH.util.ApplicationConst;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.valdavel.doctorQH.util.LogUtil;
import com.valdavel.doctorQH.view.SimpleTabHost;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class WZWdzxysActivity extends BaseAppCompatActivity implements SimpleTabHost.OnTabSelectedListener{
	
	/**
	 * Private preferences holding the login values, read once in onCreate.
	 */
	private SharedPreferences prefs;
	/**
	 * Read once in onCreate and null when the key is absent; it is sent unchanged with every
	 * request.
	 */
	private String token;
	private String userId;
	
	private ListView listView;
	private View empty_view;
	private TextView empty_text;
	private ProgressBar empty_progress;
	private SweetAlertDialog loadDialog;
	
	/**
	 * The only list model; clearList and a successful response both replace its data through
	 * setData.
	 */
	private RecordListAdapter adapter;
	private SimpleTabHost tabHost;
	/**
	 * Each tab id doubles as the q_state value sent to the server: "1" for the first tab, "2" for
	 * the second.
	 */
	private final static String TAB_ZXZ = "1";
	private final static String TAB_YJS = "2";
	
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = getSharedPreferences("com.valdavel.doctorQH", Context.MODE_PRIVATE);
		token = prefs.getString("token", null);
		userId = prefs.getString("user_id", null);
		
		//初始化ActionBar
		initActionBar();
		
		setContentView(R.layout.activity_wz_wdzxys);

		this.listView = (ListView) this.findViewById(R.id.list_view);
		//实例一个适配器空数据
		adapter = new RecordListAdapter(this, new ArrayList<Record>());
		this.listView.setAdapter(adapter);
		// setEmptyView only toggles visibility, so the inflated view must be attached to the
		// list's parent to appear on screen at all.
		empty_view = LayoutInflater.from(this).inflate(R.layout.list_empty_view, null);
		empty_text = (TextView) empty_view.findViewById(R.id.empty_text);
		empty_progress = (ProgressBar) empty_view.findViewById(R.id.empty_progress);
		empty_text.setVisibility(View.VISIBLE);
		empty_progress.setVisibility(View.GONE);
		((ViewGroup)listView.getParent()).addView(empty_view);
		listView.setEmptyView(empty_view);
		//进度条窗口
		loadDialog = DoctorUtil.getLoadDialog(this, null);
		
		//初始化tab
		tabHost = (SimpleTabHost) findViewById(R.id.tab_host);
		tabHost.setOnTabSelectedListener(this);
		tabHost.initTabs(new SimpleTabHost.TabHost(TAB_ZXZ, "咨询中"), new SimpleTabHost.TabHost(TAB_YJS, "已结束"));
		//默认选择第一个
		tabHost.selectTab(0);
	}
	
	/**
	 * 初始化actionbar
	 */
	private void initActionBar() {
		ActionBar appActionBar = getSupportActionBar();
		// The default title and home icon are turned off and a custom title layout fills the bar
		// instead.
		appActionBar.setDisplayShowHomeEnabled(false);
		appActionBar.setDisplayShowCustomEnabled(true);
		appActionBar.setDisplayShowTitleEnabled(false);
		
		View actionBar = this.getLayoutInflater().inflate(
				R.layout.layout_title_back_text, null);
		ActionBar.LayoutParams params = new ActionBar.LayoutParams(
										ActionBar.LayoutParams.MATCH_PARENT,
										ActionBar.LayoutParams.MATCH_PARENT);
		appActionBar.setCustomView(actionBar, params);
		((Toolbar) actionBar.getParent())
			.setContentInsetsAbsolute(0, 0);
		((TextView)actionBar.findViewById(R.id.title_text)).setText("我的预约");
	}
	
	/*
	 * 关闭当前界面
	 */
    public void onCancelEvent(View v) {
        // Passing 0, 0 to overridePendingTransition disables the exit animation.
        this.finish();
        //无动画
        overridePendingTransition(0, 0);
    }

	@Override
	public void onSelected(View view, SimpleTabHost.TabHost tab) {
		//未传入tab时从view的tag中获取
		if(tab == null) {
			try {
				tab = (SimpleTabHost.TabHost) view.getTag();
			} catch(Exception e) {
			}
		}
		if(tab != null) {
			// Only the two known ids start a load; any other tab id is ignored.
			if(TAB_ZXZ.equals(tab.getId())) {
				getWdyyData(TAB_ZXZ);
			} else if(TAB_YJS.equals(tab.getId())) {
				getWdyyData(TAB_YJS);
			}
		}
	}
	
	private void getWdyyData(String type) {
		// Rejects any type other than "1" or "2" with a toast, before the list or dialog is
		// touched.
		if(type == null || !(type.equals(TAB_ZXZ) || type.equals(TAB_YJS))) {
			Toast.makeText(WZWdzxysActivity.this, "问诊状态错误", Toast.LENGTH_LONG).show();
			return;
		}
		//把list清空
		clearList();
		loadDialog.show();
		JsonObject jsonObject = DoctorUtil.getHttpDefaultJsonParam(this);
		jsonObject.addProperty("user_code", userId);
		jsonObject.addProperty("q_state", type);
		//日志中不包含token
		LogUtil.e("M_35009", "object:" + jsonObject);
		jsonObject.addProperty("token", token);
		// Posts form fields bs_code and reqData, the JSON parameters as a string, with a 12 * 1000
		// = 12000 ms timeout.
		Ion.with(WZWdzxysActivity.this).load(ApplicationConst.WZ_URL)
			.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8")
			.setHeader("Accept", "application/json")
			.setTimeout(12 * 1000)
			.setBodyParameter("bs_code", "M_35009")
			.setBodyParameter("reqData", jsonObject.toString())
			.asInputStream().setCallback(new FutureCallback<InputStream>() {
				@Override
				public void onCompleted(Exception ex, InputStream result) {
					// Dismissed first, so the dialog closes on every outcome.
					loadDialog.dismiss();
					// There is no return here, so the parsing block below still runs whenever
					// result is non-null.
					if(ex != null){
						clearList();
						Message message = new Message();
						message.what = 1;
						message.obj = "网络异常,请检查网络设置!";
						errorHandler.sendMessage(message);
					}
					if(result != null) {
						Gson gson = new Gson();
						try {
							String resultString = DoctorUtil.streamToString(result);
							LogUtil.e("M_35009", "resultString:" + resultString);
							// The TypeToken yields the plain Result type; Gson fills its fields by
							// matching JSON keys.
							Type returnType = new TypeToken<Result>(){}.getType();
							Result returnResult = gson.fromJson(resultString, returnType);
							// Success means result == 1. A non-empty data_list then replaces the
							// adapter's list, while an empty or missing one leaves it cleared.
							if(returnResult.result == 1) {
								//返回成功
								if(returnResult != null && returnResult.data_list != null && returnResult.data_list.size() > 0) {
									adapter.setData(returnResult.data_list);
								} else {
									//把list清空
									clearList();
								}
							} else {
								//把list清空
								clearList();
								//返回失败
								Message message = new Message();
								// The server's code goes into what, but errorHandler reads only
								// obj, so only the message text reaches the user.
								message.what = returnResult.result;
								message.obj = returnResult.message;
								errorHandler.sendMessage(message);
							}
						} catch (JsonSyntaxException e) {
							//把list清空
							clearList();
							// The three catch blocks differ only in the text shown; each one
							// clears the list first, so no stale rows remain.
							Message message = new Message();
							message.what = 1;
							message.obj = "后台数据解析异常";
							errorHandler.sendMessage(message);
						} catch (IOException io) {
							//把list清空
							clearList();
							Message message = new Message();
							message.what = 1;
							message.obj = "后台数据IO异常";
							errorHandler.sendMessage(message);
						} catch (Exception e) {
							//把list清空
							clearList();
							Message message = new Message();
							message.what = 1;
							message.obj = "后台数据异常";
							errorHandler.sendMessage(message);
						}
					}
				}
			});
	}
	
	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there
	 * and can touch views. It forces the empty view to its text state and shows an error dialog
	 * with msg.obj as content.
	 */
	private Handler errorHandler = new Handler() {
    	@Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            empty_text.setVisibility(View.VISIBLE);
            empty_progress.setVisibility(View.GONE);
            String errorMsg = (String) msg.obj;
            new SweetAlertDialog(WZWdzxysActivity.this, SweetAlertDialog.ERROR_TYPE)
            	.setContentText(errorMsg)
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
	 * 内部类，返回结果
	 */
	private class Result {
		/**
		 * Gson fills these fields from the keys result, message and data_list; a missing key
		 * leaves 0 or null.
		 */
		int result;
		String message;
		ArrayList<Record> data_list;
	}
	
	/**
	 * 记录内部类
	 */
	class Record {
		//问诊单号
		String q_id;
		//医生工号
		String doctor_id;
		//医生姓名
		String doctor_name;
		//医生职级
		String title;
		//问诊结束时间
		String end_date;
		//问诊剩余时间
		String over_min;
		//医生头像
		String photo;
		//医院名称
		String hos_name;
		//医院科室名称
		String department_name;
		//病症描述
		String describe;
		//咨询时间
		String create_date;
		//预约挂号码
		String registration_num;
		//支付状态
		String pay_status;
		//就诊状态
		String treatment_status;
	}
	
	/**
	 * Binds each Record to a row of activity_wz_wdzxys_list_item, reusing rows through a
	 * ViewHolder stored in the view's tag.
	 */
	class RecordListAdapter extends BaseAdapter {
		private List<Record> data;
		private LayoutInflater inflater;
		private Context context;

		public RecordListAdapter(Context context, List<Record> data) {
			this.context = context;
			inflater = LayoutInflater.from(context);
			this.setData(data);
		}
		
		/**
		 * A null list becomes an empty one, so getCount never sees null. The given list is kept by
		 * reference, and notifyDataSetChanged redraws the ListView.
		 */
		public void setData(List<Record> data) {
			if(data == null) {
				data = new ArrayList<WZWdzxysActivity.Record>();
			}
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
			// The position doubles as the id; rows have no stable id of their own.
			return position;
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			ViewHolder viewHolder = null;
			final Record record = data.get(position);
			//如果第一次加载或者无法重用
			if (view == null) {
				view = inflater.inflate(
						R.layout.activity_wz_wdzxys_list_item, null);
				viewHolder = new ViewHolder();
				viewHolder.photo = (ImageView)view.findViewById(R.id.photo);
				viewHolder.doctor = (TextView)view.findViewById(R.id.doctor);
				viewHolder.doctor_zc = (TextView)view.findViewById(R.id.doctor_zc);
				viewHolder.good = (TextView)view.findViewById(R.id.good);
				viewHolder.hos_name = (TextView)view.findViewById(R.id.hos_name);
				viewHolder.dept_name = (TextView)view.findViewById(R.id.dept_name);
				viewHolder.describe = (TextView)view.findViewById(R.id.describe);
				viewHolder.create_date = (TextView)view.findViewById(R.id.create_date);
				viewHolder.sign = (TextView)view.findViewById(R.id.sign);
				viewHolder.end_date = (TextView)view.findViewById(R.id.end_date);
				viewHolder.pay_status = (TextView)view.findViewById(R.id.pay_status);
				viewHolder.treatment_status = (TextView)view.findViewById(R.id.treatment_status);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}
			//赋值
			//photo
			if(viewHolder != null && viewHolder.photo != null) {
				// Loads asynchronously from record.photo; the doctor_photo drawable shows while
				// loading and again on failure.
				Ion.with(WZWdzxysActivity.this).load(record.photo)
				.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8")
				.setTimeout(12 * 1000)
				.withBitmap()
				.placeholder(R.drawable.doctor_photo)
				.error(R.drawable.doctor_photo)
				.intoImageView(viewHolder.photo);
			}
			//doctor text
			if(viewHolder != null && viewHolder.doctor != null) {
				viewHolder.doctor.setText(record.doctor_name == null ? "" : record.doctor_name);
			}
			//doctor zc text
			if(viewHolder != null && viewHolder.doctor_zc != null) {
				viewHolder.doctor_zc.setText(record.title == null ? "" : record.title);
			}
			//doctor 评论
			if(viewHolder != null && viewHolder.good != null) {
				// Always cleared, so recycled rows never keep old text.
				viewHolder.good.setText("");
			}
			//hos_name text
			if(viewHolder != null && viewHolder.hos_name != null) {
				viewHolder.hos_name.setText(record.hos_name == null ? "" : record.hos_name);
			}
			//dept_name text
			if(viewHolder != null && viewHolder.dept_name != null) {
				viewHolder.dept_name.setText(record.department_name == null ? "" : record.department_name);
			}
			//describe text
			if(viewHolder != null && viewHolder.describe != null) {
				viewHolder.describe.setText(record.describe == null ? "" : record.describe);
			}
			//create_date text
			if(viewHolder != null && viewHolder.create_date != null) {
				viewHolder.create_date.setText(record.create_date == null ? "" : record.create_date);
			}
			// The sign label is shown only when an end date exists. end_date text is cleared
			// otherwise, so a recycled row does not keep an earlier date.
			if(viewHolder != null && viewHolder.end_date != null && record.end_date != null) {
				viewHolder.end_date.setText(record.end_date);
				if(viewHolder != null && viewHolder.sign != null) {
					viewHolder.sign.setVisibility(View.VISIBLE);
				}
			} else {
				if(viewHolder != null && viewHolder.end_date != null) {
					viewHolder.end_date.setText("");
				}
				if(viewHolder != null && viewHolder.sign != null) {
					viewHolder.sign.setVisibility(View.GONE);
				}
			}
			//pay_status text
			if(viewHolder != null && viewHolder.pay_status != null) {
				// A null field becomes "", which overwrites text left from a recycled row.
				viewHolder.pay_status.setText(record.pay_status == null ? "" : record.pay_status);
			}
			//treatment_status text
			if(viewHolder != null && viewHolder.treatment_status != null) {
				viewHolder.treatment_status.setText(record.treatment_status == null ? "" : record.treatment_status);
			}
			return view;
		}
		
		/**
		 * Caches the row's child views so getView avoids repeated findViewById calls.
		 */
		class ViewHolder {
			ImageView photo;
			TextView doctor;
			TextView doctor_zc;
			TextView good;
			TextView hos_name;
			TextView dept_name;
			TextView describe;
			TextView create_date;
			TextView sign;
			TextView end_date;
			TextView pay_status;
			TextView treatment_status;
		}
	}
	
	/**
	 * 清空当前listview数据
	 */
	private void clearList() {
		// A null list becomes an empty one in setData, which redraws the list and leaves the empty
		// view showing.
		adapter.setData(null);
	}
}
