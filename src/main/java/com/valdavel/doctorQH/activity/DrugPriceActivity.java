/*
 * Shows a paged, searchable list of drug prices for one hospital, with a category filter popup and
 * a way to switch hospital. Credentials and the hospital are read from shared preferences in
 * onCreate. A search submit or close, a category pick, a hospital change and a pull-to-refresh all
 * reset to page 1 through getFirstDrugPriceData. Load-more goes through getDrugPriceData, which
 * asks for the next page of the last loaded query. Both loaders write into the infos list that the
 * adapter also reads, then notify it. Their error callbacks post to errorHandler, which shows a
 * dialog.
 */
package com.valdavel.doctorQH.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;
import com.valdavel.doctorQH.model.HttpRequestCallBack;
import com.valdavel.doctorQH.model.HttpRequestCallBackSimpleNoDialog;
import com.valdavel.doctorQH.model.HttpRequestResult;
import com.valdavel.doctorQH.refresh.BGANormalRefreshViewHolder;
import com.valdavel.doctorQH.refresh.BGARefreshLayout;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * 药品目录Activity
 *
 */
public class DrugPriceActivity extends BaseAppCompatActivity implements BGARefreshLayout.BGARefreshLayoutDelegate {
	private TextView title;
	private ImageButton title_confirm;
	private String identy_id,hos_code,token,hos_name;
	private SharedPreferences prefs;
	/**
	 * c_page is the last page merged into the list and total_pages comes from the latest response.
	 * With total_pages 3, the first load leaves c_page at 1, and two load-mores take it to 2 and
	 * then 3. After that 3 < 3 fails and load-more only shows a toast.
	 */
	private int total_pages, c_page = 1;
	private DrugPriceInfoAdapter adapter;
	private View empty_view;
	private ListView listView;
	private TextView empty_text;
	private ProgressBar empty_progress;
	private BGARefreshLayout refreshLayout;
	private ArrayList<DrugPriceInfo> infos;
	private PopupMenu popup;
	private ArrayList<TypeItem> types;
	private SearchView searchView;
	private InputMethodManager imm;
	/**
	 * search follows the search box on every keystroke, while loaded_search is the query of the
	 * last page-1 load. Load-more pages loaded_search, so text typed but not submitted never gets
	 * mixed into an existing result set.
	 */
	private String type_code,search,loaded_search;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_drug_price);
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		searchView = (SearchView) findViewById(R.id.search_view);
		searchView.setQueryHint("输入药品名称");
		searchView.setIconified(false);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				View v = getCurrentFocus();
				if (v != null) {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
				// The query is trimmed, so a blank submit becomes an empty string, and the loaders
				// then send no search_name, the same as null.
				search = query.trim();
				empty_progress.setVisibility(View.VISIBLE);
				empty_text.setVisibility(View.GONE);
				getFirstDrugPriceData(search);
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// Only records the text; nothing is fetched until submit.
				search = newText.trim();
				return true;
			}
		});
		searchView.setOnCloseListener(new SearchView.OnCloseListener() {
			@Override
			public boolean onClose() {
				View v = getCurrentFocus();
				if (v != null) {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
				// Closing the search box clears the query and reloads the unfiltered first page.
				search = null;
				empty_progress.setVisibility(View.VISIBLE);
				empty_text.setVisibility(View.GONE);
				getFirstDrugPriceData(search);
				return true;
			}
		});
		prefs = getSharedPreferences("com.valdavel.doctorQH",
				MODE_PRIVATE);
		// Each value is null if it was never stored, and the null is then sent as-is in every
		// request.
		identy_id = prefs.getString("identyId", null);
		hos_code = prefs.getString("hospital_code", null);
		hos_name = prefs.getString("hospital_name", null);
		token = prefs.getString("token", null);
		// Must run after hos_name is read, because initActionBar puts it in the title.
		initActionBar();
		// The empty view and its children must be looked up before the first load below, because
		// the load callbacks toggle them. The search listeners above also use them, but only when
		// they fire later.
		empty_view = findViewById(android.R.id.empty);
		empty_text = (TextView) empty_view.findViewById(R.id.empty_text);
		empty_progress = (ProgressBar) empty_view.findViewById(R.id.empty_progress);
		empty_progress.setVisibility(View.VISIBLE);
		empty_text.setVisibility(View.GONE);
		listView = (ListView) findViewById(R.id.choose_list_left);
		listView.setEmptyView(empty_view);
		refreshLayout = (BGARefreshLayout) findViewById(R.id.swipe_container);
		// 为刷新控件设置刷新风格
		BGANormalRefreshViewHolder refreshViewHolder = new BGANormalRefreshViewHolder(this,true);
		refreshViewHolder.setLoadingMoreText("正在加载更多...");
		refreshLayout.setRefreshViewHolder(refreshViewHolder);
		refreshLayout.setDelegate(this);
		// This same list instance is handed to the adapter, so the loaders change it in place and
		// then call notifyDataSetChanged instead of replacing it.
		infos = new ArrayList<DrugPriceInfo>();
		adapter = new DrugPriceInfoAdapter(this, infos);
		listView.setAdapter(adapter);
		getFirstDrugPriceData(null);
	}

	private void initActionBar(){
		//这里自定义了ActionBar的显示样式
		ActionBar t=getSupportActionBar();
		t.setDisplayShowHomeEnabled(false);
		t.setDisplayShowCustomEnabled(true);
		t.setDisplayShowTitleEnabled(false);
		View v = getLayoutInflater().inflate(R.layout.layout_title_back_menu, null);
		ActionBar.LayoutParams l=new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,ActionBar.LayoutParams.MATCH_PARENT);
		t.setCustomView(v,l);
		//去掉Toolbar的内容边距
		Toolbar toolbar=(Toolbar)v.getParent();
		toolbar.setContentInsetsAbsolute(0,0);
		title = (TextView) v.findViewById(R.id.title_text);
		title.setText(hos_name);
		title.setEnabled(false);
		title_confirm =(ImageButton) v.findViewById(R.id.title_confirm);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Keeps the search box expanded each time the screen resumes, but without input focus.
		searchView.setFocusable(false);
		searchView.setIconified(false);
		searchView.clearFocus();
	}

	public void onSelectEvent(View view){
		// Request code 1 is the one onActivityResult matches to take the chosen hospital.
		Intent mIntent = new Intent(this, ChooseHospitalActivity.class);
		mIntent.putExtra("startActivityForResult", true);
		startActivityForResult(mIntent, 1);
		overridePendingTransition(0, 0);
	}

	public void onConfirmEvent(View view){
		// The popup is built on the first tap, but it is not shown on that tap; getType shows it
		// once the category request returns, whether it succeeds or fails. Later taps just show
		// the existing menu.
		if(popup==null) {
			types = new ArrayList<TypeItem>();
			popup = new PopupMenu(this, title_confirm,Gravity.BOTTOM);
			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					// Item id 0 is "all categories" and clears the filter. Any other id k maps to
					// types.get(k - 1); with two categories, tapping the second gives id 2 and so
					// index 1.
					int k = item.getItemId();
					if (k == 0) {
						type_code = null;
					} else {
						TypeItem ti = types.get(k - 1);
						type_code = ti.type_code;
					}
					// Reloads page 1 with the current box text, not loaded_search.
					getFirstDrugPriceData(search);
					return true;
				}
			});
			popup.getMenu().add(1, 0, 0, "全部分类");
			getType();
		}else{
			popup.show();
		}
	}

	public void onCancelEvent(View view){
		finish();
		overridePendingTransition(0, 0);
	}

	/**
	 * 获取选择院区的回调
	 * @param requestCode   请求码
	 * @param resultCode    请求结果码
	 * @param data  数据
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful return from the hospital chooser changes the hospital; it keeps the
		// current search and category filter.
		if(requestCode==1&&resultCode==RESULT_OK){
			hos_name = data.getStringExtra("hospital_name");
			hos_code = data.getStringExtra("hospital_code");
			title.setText(hos_name);
			getFirstDrugPriceData(search);
		}
	}

	@Override
	public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
		// Both the spinner and the text are hidden during a pull refresh, since the refresh header
		// shows progress itself.
		empty_progress.setVisibility(View.GONE);
		empty_text.setVisibility(View.GONE);
		getFirstDrugPriceData(search);
	}

	@Override
	public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
		// Starts a request and returns true only while pages remain; otherwise it shows a toast
		// and returns false.
		if(c_page<total_pages) {
			getDrugPriceData(loaded_search);
			return true;
		}else{
			Toast.makeText(this,"没有更多数据",Toast.LENGTH_SHORT).show();
			return false;
		}
	}

	/**
	 * Error callbacks send their message here, so the empty view and the dialog are updated
	 * through this Handler. The Handler is created with the activity instance, so it is bound to
	 * the looper of the thread that creates the activity.
	 */
	private Handler errorHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String info = (String) msg.obj;
			empty_text.setVisibility(View.VISIBLE);
			empty_progress.setVisibility(View.GONE);
			new SweetAlertDialog(DrugPriceActivity.this, SweetAlertDialog.ERROR_TYPE)
					.setContentText(info)
					.setConfirmText("确认")
					.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
						@Override
						public void onClick(SweetAlertDialog sweetAlertDialog) {
							sweetAlertDialog.dismiss();
						}
					})
					.show();
		}
	};

	/**
	 * 获取首页数据
	 */
	private void getFirstDrugPriceData(String c_name) {
		// Records which query the list now reflects, so later load-more calls page the same
		// search.
		loaded_search = c_name;
		// Old rows are dropped at once, before the request, so stale results never sit beside a
		// new filter.
		infos.clear();
		adapter.notifyDataSetChanged();
		JsonObject jsonObject = DoctorUtil.getHttpDefaultJsonParam(this);
		jsonObject.addProperty("hos_code", hos_code);
		jsonObject.addProperty("identy_id", identy_id);
		if (!TextUtils.isEmpty(c_name)) {
			jsonObject.addProperty("search_name", c_name);
		}
		if (!TextUtils.isEmpty(type_code)) {
			jsonObject.addProperty("type_code", type_code);
		}
		// Resets paging to page 1 here, so getDrugPriceData always continues from this load.
		c_page=1;
		jsonObject.addProperty("c_page", c_page);
		jsonObject.addProperty("token", token);
		httpRequest("http://app.example:8088/rmc/mobile/web",
				jsonObject,
				"S_07010",
				new HttpRequestCallBack() {

					@Override
					public void onReturnString(String jsonResult) {
						Gson gson = new Gson();
						HttpRequestResult<DrugPriceInfo> result = gson.fromJson(jsonResult, new TypeToken<HttpRequestResult<DrugPriceInfo>>() {
						}.getType());
						if (result != null) {
							if (result.result == 1) {
								total_pages=result.total_pages;
								if (result.data_list!=null&&result.data_list.size()>0) {
									// Cleared again on arrival, so if several page-1 requests
									// overlap, the rows of the last response to arrive replace the
									// earlier ones.
									infos.clear();
									infos.addAll(result.data_list);
									adapter.notifyDataSetChanged();
								} else {
									empty_text.setVisibility(View.VISIBLE);
									empty_progress.setVisibility(View.GONE);
								}
							} else {
								String message = result.message;
								if (TextUtils.isEmpty(message)) {
									// A failure without a server message falls back to a generic
									// failure text.
									message = "失败";
								}
								error(message);
							}
						} else {
							// A response that does not parse only shows the empty text; the
							// next-page loader reports the same case as an error instead.
							empty_text.setVisibility(View.VISIBLE);
							empty_progress.setVisibility(View.GONE);
						}
					}

					@Override
					public boolean afterRequest() {
						// Stops the pull-to-refresh animation.
						refreshLayout.endRefreshing();
						return false;
					}

					@Override
					public void error(final Object msg) {
						Message message = new Message();
						message.what=1;
						message.obj = msg;
						errorHandler.sendMessage(message);
					}

					@Override
					public void beforeRequest() {
					}
				});
	}

	/**
	 * 加载下一页数据
	 */
	private void getDrugPriceData(String c_name) {
		JsonObject jsonObject = DoctorUtil.getHttpDefaultJsonParam(this);
		jsonObject.addProperty("hos_code", hos_code);
		jsonObject.addProperty("identy_id", identy_id);
		if (!TextUtils.isEmpty(c_name)) {
			jsonObject.addProperty("search_name", c_name);
		}
		if (!TextUtils.isEmpty(type_code)) {
			jsonObject.addProperty("type_code", type_code);
		}
		// c_page is only advanced when a response succeeds, so a failed load-more asks for the
		// same page again next time.
		jsonObject.addProperty("c_page", c_page + 1);
		jsonObject.addProperty("token", token);
		httpRequest("http://app.example:8088/rmc/mobile/web",
				jsonObject,
				"S_07010",
				new HttpRequestCallBack() {

					@Override
					public void onReturnString(String jsonResult) {
						Gson gson = new Gson();
						HttpRequestResult<DrugPriceInfo> result = gson.fromJson(jsonResult, new TypeToken<HttpRequestResult<DrugPriceInfo>>() {
						}.getType());
						if (result != null) {
							if (result.result == 1) {
								total_pages=result.total_pages;
								// Incremented before the rows are checked, so a successful but
								// empty page still counts as loaded.
								c_page++;
								if (result.data_list!=null&&result.data_list.size()>0) {
									infos.addAll(result.data_list);
									adapter.notifyDataSetChanged();
									// Compares against the total_pages just received, to tell the
									// user whether another load-more will fetch anything.
									if(c_page<total_pages) {
										Toast.makeText(DrugPriceActivity.this, "加载完成,还可加载更多数据", Toast.LENGTH_SHORT).show();
									}else{
										Toast.makeText(DrugPriceActivity.this, "加载完成", Toast.LENGTH_SHORT).show();
									}
								} else {
									empty_text.setVisibility(View.VISIBLE);
									empty_progress.setVisibility(View.GONE);
								}
							} else {
								String message = result.message;
								if (TextUtils.isEmpty(message)) {
									message = "失败";
								}
								error(message);
							}
						} else {
							error("失败");
						}
					}

					@Override
					public boolean afterRequest() {
						// Stops the load-more footer animation.
						refreshLayout.endLoadingMore();
						return false;
					}

					@Override
					public void error(final Object msg) {
						Message message = new Message();
						message.what=1;
						message.obj = msg;
						errorHandler.sendMessage(message);
					}

					@Override
					public void beforeRequest() {
					}
				});
	}

	/**
	 * 获取药品分类并填充到分类菜单
	 */
	private void getType() {
		// The category request sends only the hospital and token, with no search or category
		// fields.
		JsonObject jsonObject = DoctorUtil.getHttpDefaultJsonParam(this);
		jsonObject.addProperty("hos_code", hos_code);
		jsonObject.addProperty("token", token);
		httpRequest("http://app.example:8088/rmc/mobile/web",
				jsonObject,
				"S_07011",
				20000,
				new HttpRequestCallBackSimpleNoDialog(this) {

					@Override
					public void onReturnString(String jsonResult) {
						Gson gson = new Gson();
						HttpRequestResult<TypeItem> result = gson.fromJson(jsonResult, new TypeToken<HttpRequestResult<TypeItem>>() {
						}.getType());
						if (result != null && result.result == 1
								&& result.data_list != null && result.data_list.size() > 0) {
							// Categories are appended to types and then added as menu items in the
							// same order.
							types.addAll(result.data_list);
							for (int i = 0; i < types.size(); i++) {
								TypeItem ti = types.get(i);
								Menu menu = popup.getMenu();
								// 菜单项id从1开始，0为“全部分类”
								menu.add(1, i + 1, 0, ti.type_name);
							}
						}
						// Shown on success and also when the response is empty or unusable; in
						// that case the menu only holds the "all categories" entry.
						popup.show();
					}

					@Override
					public void error(Object msg) {
						popup.show();
					}
				});
	}

	/**
	 * One row of the price list, filled by Gson from response fields of the same names. price is a
	 * float and is shown next to unit in the list.
	 */
	public class DrugPriceInfo implements HttpRequestResult.DataCheck{
		public String drug_name;//药品名称
		public String spec;
		public float price;
		public String unit;//单位
		public String drug_type;//中草药、中药、西药
		public String jx;//剂型
		public String mft;//生产厂家

		@Override
		public boolean checkValidity() {
			return false;
		}
	}

	/**
	 * A category entry: type_code is sent as the filter and type_name is the menu label.
	 */
	public class TypeItem implements HttpRequestResult.DataCheck{
		public String type_code;
		public String type_name;
		@Override
		public boolean checkValidity() {
			return false;
		}
	}

	/**
	 * Shows the shared infos list. Rows alternate their background colour, and a row's optional
	 * sections collapse when their fields are empty.
	 */
	class DrugPriceInfoAdapter extends BaseAdapter{

		private Context c;
		private LayoutInflater inflater;
		private ArrayList<DrugPriceInfo> priceInfos;
		/**
		 * A single holder field is reused by getView; it points at the current row's holder only
		 * during that call.
		 */
		private viewHolder holder;
		private final static int TYPE_1 = 0;//"第0行"样式的标识
		private final static int TYPE_2 = 1;//"第1行"样式的标识

		public DrugPriceInfoAdapter(Context c, ArrayList<DrugPriceInfo> priceInfos){
			this.c=c;
			this.priceInfos=priceInfos;
			this.inflater = LayoutInflater.from(c);
		}

		@Override
		public int getCount() {
			return priceInfos.size();
		}

		@Override
		public Object getItem(int position) {
			return priceInfos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		//偶数行与奇数行使用不同的样式
		@Override
		public int getItemViewType(int position) {
			// Position 0 gives TYPE_1 with a white background, and position 3 gives TYPE_2 with
			// the grey background.
			int type = 0;
			if(position % 2 == 0){
				type = TYPE_1;
			}else{
				type = TYPE_2;
			}
			return type;
		}

		//ListView样式的种类
		@Override
		public int getViewTypeCount() {
			// Declaring two types lets ListView recycle even and odd rows separately, to match
			// getItemViewType.
			return 2;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh holder is created on every call. On recycled views it is replaced by the one
			// stored in the view's tag.
			holder = new viewHolder();
			DrugPriceInfo priceInfo = (DrugPriceInfo) getItem(position);
			if(convertView==null){
				convertView = inflater.inflate(R.layout.drug_price_item,parent,false);
				holder.drug_name = (TextView) convertView.findViewById(R.id.drug_price_name);
				holder.price = (TextView) convertView.findViewById(R.id.drug_price_price);
				holder.drug_type = (TextView) convertView.findViewById(R.id.drug_price_type);
				holder.jx = (TextView) convertView.findViewById(R.id.drug_price_jx);
				holder.mft = (TextView) convertView.findViewById(R.id.drug_price_mft);
				holder.spec = (TextView) convertView.findViewById(R.id.drug_price_spec);
				holder.jx_layout = (LinearLayout) convertView.findViewById(R.id.drug_price_jx_layout);
				holder.mft_layout = (LinearLayout) convertView.findViewById(R.id.drug_price_mft_layout);
				convertView.setTag(holder);
			}else{
				holder = (viewHolder) convertView.getTag();
			}
			//将数据设置到每个Item上
			int type = getItemViewType(position);
			if(type==TYPE_1) {
				convertView.setBackgroundColor(c.getResources().getColor(R.color.white));
			}
			else {
				convertView.setBackgroundColor(c.getResources().getColor(R.color.grey_btn_bg));
			}
			holder.drug_name.setText(priceInfo.drug_name);
			// The float is joined straight into the text, so price 3 with unit "盒" shows as "3.0 元
			// / 盒".
			holder.price.setText(priceInfo.price+" 元 / "+priceInfo.unit);
			holder.spec.setText(priceInfo.spec);
			// The three named drug types each get their own text colour; any other value,
			// including null, gets the last colour.
			if(TextUtils.equals(priceInfo.drug_type,"中药")){
				holder.drug_type.setTextColor(Color.parseColor("#FF3CB1D6"));
			}else if(TextUtils.equals(priceInfo.drug_type,"西药")){
				holder.drug_type.setTextColor(Color.parseColor("#FFFF7F00"));
			}else if(TextUtils.equals(priceInfo.drug_type,"中草药")) {
				holder.drug_type.setTextColor(Color.parseColor("#FF3CD250"));
			}else {
				holder.drug_type.setTextColor(Color.parseColor("#FF3C963C"));
			}
			holder.drug_type.setText(priceInfo.drug_type);
			// Visibility is set both ways because a recycled row may still have the section hidden
			// or shown from an earlier item.
			if(TextUtils.isEmpty(priceInfo.jx))
				holder.jx_layout.setVisibility(View.GONE);
			else {
				holder.jx_layout.setVisibility(View.VISIBLE);
				holder.jx.setText(priceInfo.jx);
			}
			if(TextUtils.isEmpty(priceInfo.mft))
				holder.mft_layout.setVisibility(View.GONE);
			else{
				holder.mft_layout.setVisibility(View.VISIBLE);
				holder.mft.setText(priceInfo.mft);
			}
			return convertView;
		}

		/**
		 * Caches the row's child views, so findViewById only runs when a row is first inflated.
		 */
		public class viewHolder{
			public TextView drug_name,price,drug_type,jx,mft,spec;
			public LinearLayout jx_layout,mft_layout;
		}
	}
}
