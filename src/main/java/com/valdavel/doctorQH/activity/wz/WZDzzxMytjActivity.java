/*
 * Shows a list of recommended doctors loaded from a remote service. Each row can follow or
 * unfollow its doctor in place, and tapping a row opens that doctor's detail screen. Search text
 * is not used to filter this list; it is handed to WZChooseDoctorActivity. onCreate builds the
 * views, wires the adapter and search listeners, then calls getMXDoctorData(null). The Ion
 * callback either fills the adapter or clears it and posts a message to errorHandler, which shows
 * an alert. The search field links the query-change listener with the submit and close listeners.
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
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.adapter.WZDoctorAdapter;
import com.valdavel.doctorQH.model.CallBack;
import com.valdavel.doctorQH.model.RomateClinicDoctor2;
import com.valdavel.doctorQH.util.ApplicationConst;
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
import java.util.ArrayList;

/**
 * 名医推荐
 */
public class WZDzzxMytjActivity extends WZBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Its adapter data is replaced as a whole by setData on each load, never appended to.
	 */
	private ListView listView;
	
	private TextView empty_text;
	/**
	 * Placeholder registered as the list's empty view, so it appears whenever the adapter has no
	 * items; its text is shown and its progress bar hidden.
	 */
	private View empty_view;
	
	private InputMethodManager imm;
	
	private SharedPreferences prefs;
	private String token;
	
	private WZDoctorAdapter adapter;
	
	private SearchView searchView;
	
	/**
	 * Last trimmed query text, written on every keystroke and read on submit; null means no
	 * search_key is passed on.
	 */
	private String search;
	/**
	 * Shown at the start of getMXDoctorData and dismissed first thing in the request callback, so
	 * it closes on every completion path.
	 */
	private Dialog loadDialog;
	
	private ProgressBar empty_progress;
	
	
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//隐藏标题区域
		initActionBar();
		//获取键盘消息
        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		
		setContentView(R.layout.activity_wz_mytj);
		
		prefs = this.getSharedPreferences("com.valdavel.doctorQH", Context.MODE_PRIVATE);
    	token = prefs.getString("token", null);
		
    	listView = (ListView) findViewById(R.id.list_view);
    	
    	empty_view = LayoutInflater.from(this).inflate(R.layout.list_empty_view, null);
    	empty_text = (TextView) empty_view.findViewById(R.id.empty_text);
    	empty_progress = (ProgressBar) empty_view.findViewById(R.id.empty_progress);
    	empty_text.setVisibility(View.VISIBLE);
    	empty_progress.setVisibility(View.GONE);
    	
    	((ViewGroup) listView.getParent()).addView(empty_view);
		listView.setEmptyView(empty_view);
		
		// Starts with an empty list so the empty view shows until the first response arrives.
		adapter = new WZDoctorAdapter(WZDzzxMytjActivity.this, new ArrayList<RomateClinicDoctor2>());
		
		//添加关注医生回调
		adapter.setOnWZDoctorClickListner(new WZDoctorAdapter.OnWZDoctorClickListener() {
			
			@Override
			public void onVideoButtonClick(View v, RomateClinicDoctor2 item, int position) {
				//不处理
			}
			
			@Override
			public void onTextButtonClick(View v, RomateClinicDoctor2 item, int position) {
				//不处理
			}
			
			@Override
			public void onConcernedButtonClick(View v, final RomateClinicDoctor2 item, int position, boolean concerned) {
				// concerned is the row's current follow state: true sends an unfollow request,
				// false a follow request. On success only the item's is_concern is changed and the
				// list redrawn, with no refetch.
				if (concerned) {
					//已经被关注  , 取消关注
					removeConcerned(item, new CallBack() {
						
						@Override
						public void callback(Object object) {
							
							try {
								SimpleResult simpleResult = new Gson().fromJson(String.valueOf(object),
										new TypeToken<SimpleResult>() {}.getType());
								
								// Parsing or null-result failures are caught below and shown as a
								// failure toast.
								if (simpleResult.result == 1) {
									// An empty string marks "not followed", the counterpart of the
									// "1" set by the follow branch.
									item.is_concern = "";
									adapter.notifyDataSetChanged();
									showToast("取消关注成功！");
								} else {
									showToast("取消关注失败！"+simpleResult.message);
								}
								
							} catch (Exception e) {
								showToast("取消关注失败！");
							}
						}
					});
					
				} else {
					//未关注,添加关注
					addConcerned(item, new CallBack() {
						
						@Override
						public void callback(Object object) {
							try {
								
								SimpleResult simpleResult = new Gson().fromJson(String.valueOf(object),
										new TypeToken<SimpleResult>() {}.getType());
								
								if (simpleResult.result == 1) {
									item.is_concern = "1";
									adapter.notifyDataSetChanged();
									showToast("添加关注成功！");
								} else {
									showToast("添加关注失败！"+simpleResult.message);
								}
							} catch (Exception e) {
								showToast("添加关注失败！");
							}
						}
					});
				}
				
			}
		});
		
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(this);
		
		
		searchView = (SearchView) findViewById(R.id.search_view);
		searchView.setQueryHint("输入姓名查找医生");
		// Keeps the field expanded rather than collapsed to an icon.
		searchView.setIconified(false);
		searchView.clearFocus();//方法解决搜索框默认获得焦点的问题
		if (search!=null) {
			searchView.setQuery(search, false);
		}
		
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {
				
				View view = getCurrentFocus();
                if (view != null) {
                	//隐藏软键盘
                    imm.hideSoftInputFromWindow(view.getWindowToken(),
                            InputMethodManager.RESULT_UNCHANGED_SHOWN);
                }
                
				// Uses the stored field rather than the query argument; it holds the trimmed text,
				// e.g. "  abc " becomes "abc". Returning true marks the submit as handled.
				searchWZDoctor(search);
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				search = newText.trim();
				return true;
			}
		});
		
		searchView.setOnCloseListener(new SearchView.OnCloseListener() {

            @Override
            public boolean onClose() {
            	 View view = getCurrentFocus();
                 if (view != null) {
                 	//隐藏软键盘
                     imm.hideSoftInputFromWindow(view.getWindowToken(),
                             InputMethodManager.RESULT_UNCHANGED_SHOWN);
                 }
                 // Closing clears the stored text but still opens the chooser, this time with no
                 // search_key extra.
                 search = null;
 				 searchWZDoctor(search);
                 return true;
            }
		});
		
		
		loadDialog = DoctorUtil.getLoadDialog(this, null);
		// null sends no s_text, so the first load is unfiltered.
		getMXDoctorData(null);
	}
	
	
	private void initActionBar(){
        //设置自定义标题栏
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar is used unchecked, so the activity's theme must provide an action
        // bar.
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
		
		View view = getLayoutInflater().inflate(R.layout.layout_title_back_text, null);
		actionBar.setCustomView(view, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
				ActionBar.LayoutParams.MATCH_PARENT));
        // The custom view's parent is the Toolbar; zero content insets let the title view span its
        // full width.
        Toolbar parent =(Toolbar)view.getParent();
        parent.setContentInsetsAbsolute(0, 0);
		
		TextView title_text = (TextView) view.findViewById(R.id.title_text);
		title_text.setText("名医推荐");
    }


	@Override
	public void onCancelEvent(View v) {
		finish();
		// 0, 0 disables the exit animation, matching the forward transitions in gotoActivity.
		overridePendingTransition(0, 0);
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		// Repeats the onCreate steps so that returning from another screen does not leave the
		// search field focused with the keyboard raised.
		searchView.setFocusable(false);
		searchView.setIconified(false);
		searchView.clearFocus();//方法解决搜索框默认获得焦点的问题
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		
		}
	}



	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The row is read from the parent's adapter and passed as a Parcelable under "doctor".
		RomateClinicDoctor2 item = (RomateClinicDoctor2) parent.getAdapter().getItem(position);
		Bundle bundle = new Bundle();
		bundle.putParcelable("doctor", item);
		gotoActivity(WZYsjjActivity.class,bundle);
	}
	
	private void searchWZDoctor(String search){
		Bundle bundle = new Bundle();
		// The key is left out entirely when there is no text, rather than stored as null.
		if (search!=null) {
			bundle.putString("search_key", search);
		}
		gotoActivity(WZChooseDoctorActivity.class,bundle);
	}
	
	/**
	 * 跳转到界面
	 * @param clas
	 */
	private void gotoActivity(Class<?> clas,Bundle bundle) {
        Intent intent = new Intent(this, clas);
        if (bundle != null) {
			intent.putExtras(bundle);
		}
        // Limits intent resolution to this app's own package.
        intent.setPackage(getPackageName());
        startActivity(intent);
      	overridePendingTransition(0, 0);
     }
	
	/**
	 * Created on the main thread in a field initializer, so messages are handled on the UI thread.
	 * Each message resets the empty view to show its text and opens an alert with msg.obj as its
	 * content.
	 */
	private Handler errorHandler = new Handler(){
		
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			empty_text.setVisibility(View.VISIBLE);
			empty_progress.setVisibility(View.GONE);
			String message = (String) msg.obj;
			new SweetAlertDialog(WZDzzxMytjActivity.this, SweetAlertDialog.ERROR_TYPE)
		    .setContentText(message)
		    .setConfirmText("确认")
		    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
				
				@Override
				public void onClick(SweetAlertDialog sDialog) {
					sDialog.cancel();
				}
			})
		    .show();
		};
	};
	
	
	private void getMXDoctorData(String s){
		
		loadDialog.show();
		
    	// Starts from the shared default parameters; the request-specific fields are added below.
    	JsonObject object = DoctorUtil.getHttpDefaultJsonParam(this);
    	if (!TextUtils.isEmpty(s)) {
    		object.addProperty("s_text", s);
		}
    	//名医推荐
    	object.addProperty("reco_doc", "1");
    	//是否关注
    	object.addProperty("is_concern", "");
    	//专属app
    	object.addProperty("is_app_data", "2");
    	object.addProperty("user_id", userId);
    	object.addProperty("token", token);
    	
		// 日志中不输出 token
		LogUtil.e("M_35001", "object:"
				+ (TextUtils.isEmpty(token) ? object.toString() : object.toString().replace(token, "***")));

		// Form-encoded POST: bs_code selects the operation, reqData carries the JSON as one
		// string, and the timeout is 12000 ms.
		Ion.with(WZDzzxMytjActivity.this)
		.load(ApplicationConst.WZ_URL)
		.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8")
		.setHeader("Accept", "application/json")
		.setTimeout(12000)
		.setBodyParameter("bs_code", "M_35001")
		.setBodyParameter("reqData", object.toString())
		.asInputStream().setCallback(new FutureCallback<InputStream>() {

			@Override
			public void onCompleted(Exception e, InputStream in) {
				
				loadDialog.dismiss();
				
				// A failed request clears the list and queues a network error alert.
				if (e!=null) {
					clearList();
					Message msg2 = new Message();
					msg2.what = 1;
					msg2.obj = "网络异常,请检查网络设置!";
					errorHandler.sendMessage(msg2);
				}
				
				if (in!=null) {
					Gson gson =new Gson();
					try {
						String data = DoctorUtil.streamToString(in);
						
						LogUtil.e("M_35001", "resultString:"+data);
						
						Result result = gson.fromJson(data, new TypeToken<Result>() {}.getType());
						// result 1 means success. A missing or empty data_list then clears the
						// list instead of showing stale rows.
						if (result.result==1) {
							
							if (result!=null && result.data_list!=null && result.data_list.size()>0) {
								
								adapter.setData(result.data_list);
								
							} else {
								clearList();
							}
							
						} else {
							// Any other code forwards the server's own message to the alert.
							clearList();
							Message msg2 = new Message();
							msg2.what = result.result;
							msg2.obj = result.message;
							errorHandler.sendMessage(msg2);
						}
						
					} catch (JsonSyntaxException e2) {
						clearList();
						Message msg2 = new Message();
						msg2.what = 1;
						msg2.obj = "后台数据解析异常";
						errorHandler.sendMessage(msg2);
					} catch (IOException e3) {
						clearList();
						Message msg2 = new Message();
						msg2.what = 1;
						msg2.obj = "后台数据IO异常";
						errorHandler.sendMessage(msg2);
					} catch (Exception e4) {
						clearList();
						Message msg2 = new Message();
						msg2.what = 1;
						msg2.obj = "后台数据异常";
						errorHandler.sendMessage(msg2);
					}
				}
				
			}
		});
	
    }
	
	
	private void clearList(){
		// Every failure path in getMXDoctorData empties the list through this call.
		adapter.setData(null);
	}
	
	
	/**
	 * Mirrors the response JSON, which Gson fills by field name through reflection: a result code,
	 * a message and the doctor list.
	 */
	@SuppressWarnings("unused")
	private class Result{
		public int result;
		public String message;
		public ArrayList<RomateClinicDoctor2> data_list;
	}
	

}
