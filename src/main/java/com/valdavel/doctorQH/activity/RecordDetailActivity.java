/*
 * Shows the detail of one treatment record in three tabs: prescriptions, disposals and checks. All
 * three tabs share a single ListView, one backing list and one adapter, and the adapter's row
 * layout follows the type set through setType. onCreate reads the record keys from the launching
 * Intent and the saved token from shared preferences; each tab change or pull-down refresh resets
 * that tab's page counter to 1 and posts a request with a tab-specific service code. Request
 * callbacks compare currentTabTag with their own tab, so a reply that arrives after the user
 * switched tabs is dropped. Only the disposal and check tabs page further, bounded by the total
 * page count from their last reply, and failures go through errorHandler to an error dialog.
 */
package com.valdavel.doctorQH.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;
import com.valdavel.doctorQH.model.HttpRequestCallBack;
import com.valdavel.doctorQH.model.HttpRequestResult;
import com.valdavel.doctorQH.refresh.BGANormalRefreshViewHolder;
import com.valdavel.doctorQH.refresh.BGARefreshLayout;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * Acts as the refresh delegate for both pull-down and load-more gestures, and as the
 * TabContentFactory so that every tab gets the same content view.
 */
public class RecordDetailActivity extends BaseAppCompatActivity
		implements BGARefreshLayout.BGARefreshLayoutDelegate, TabHost.TabContentFactory {
	/**
	 * List-type codes passed to RecordDetailAdapter.setType; any other value makes setType throw.
	 */
	private static final int PRESCRIPTION = 1;
	private static final int DISPOSAL     = 2;
	private static final int CHECK        = 3;
	/**
	 * Tab tags; onTabChanged and both refresh callbacks dispatch by comparing currentTabTag with
	 * these.
	 */
	private static final String TAB_PRESCRIPTION = "PRESCRIPTION";
	private static final String TAB_DISPOSAL     = "DISPOSAL";
	private static final String TAB_CHECK        = "CHECK";
	/**
	 * Null until the first tab is selected; the refresh delegates and every request callback call
	 * equals on it, so they rely on setTabs having run.
	 */
	private String                currentTabTag;
	private SharedPreferences prefs;
	private String            user_name;
	private String            hos_name;
	private ListView          listView;
	private RecordDetailAdapter  adapter;
	private View              empty_view;
	private TextView          empty_text;
	private ProgressBar  empty_progress;
	private View         headerView;
	private RadioGroup   tabGroup;
	private View         tabContentView;
	private BGARefreshLayout refreshLayout;

	/**
	 * Page last requested per tab, counted from 1. It is reset to 1 on tab change and refresh,
	 * advanced in onBGARefreshLayoutBeginLoadingMore, and stepped back by one when a load-more
	 * request fails.
	 */
	private int c_page_prescription = 1;
	private int c_page_disposal     = 1;
	private int c_page_check        = 1;

	/**
	 * Total pages from the latest successful disposal or check reply; 0 until then, so a load-more
	 * before any reply is refused.
	 */
	private int total_pages_disposal;
	private int total_pages_check;

	private String token;
	private String hospital_code;
	private String identyId;
	private String tratType;
	private String treatNo;

	/**
	 * The single list shared by all tabs and handed to the adapter. It holds PrescriptionItem,
	 * DisposalItem or CheckItem objects depending on the active tab, and is cleared before a first
	 * page so rows of one class are not bound by another tab's cast.
	 */
	private ArrayList<Object> data = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record_detail);

		// The token may be null if none was saved; it is sent as is in every request body.
		prefs = getSharedPreferences("com.valdavel.doctorQH", MODE_PRIVATE);
		token = prefs.getString("token", null);
		Intent intent = getIntent();
		// These extras identify the record and are copied into every request body.
		hospital_code = intent.getStringExtra("hospital_code");
		identyId = intent.getStringExtra("identyId");
		hos_name = intent.getStringExtra("hospital_name");
		user_name = intent.getStringExtra("user_name");
		tratType = intent.getStringExtra("treat_type");
		treatNo = intent.getStringExtra("treat_no");

		initActionBar(intent);

		tabContentView = findViewById(R.id.tab_content);

		empty_view = findViewById(android.R.id.empty);
		empty_text = (TextView) empty_view.findViewById(R.id.empty_text);
		empty_progress = (ProgressBar) empty_view.findViewById(R.id.empty_progress);
		// Start in the loading state; the callbacks switch to the empty text when a reply has no
		// rows or fails.
		empty_progress.setVisibility(View.VISIBLE);
		empty_text.setVisibility(View.GONE);
		listView = (ListView) findViewById(R.id.record_detail_list);
		// The list shows empty_view whenever the adapter has no rows, which covers both the
		// loading state and the empty state.
		listView.setEmptyView(empty_view);
		// The adapter keeps a reference to data, so the callbacks change that same list and then
		// call notifyDataSetChanged.
		adapter = new RecordDetailAdapter(getApplicationContext(), data);
		listView.setAdapter(adapter);

		refreshLayout = (BGARefreshLayout) findViewById(R.id.swipe_container);
		// 设置下拉刷新和上拉加载更多的风格
		BGANormalRefreshViewHolder refreshViewHolder = new BGANormalRefreshViewHolder(this, true);
		refreshViewHolder.setLoadingMoreText("正在加载更多...");
		refreshLayout.setRefreshViewHolder(refreshViewHolder);
		// Pull-down and pull-up gestures now call back into onBGARefreshLayoutBeginRefreshing and
		// onBGARefreshLayoutBeginLoadingMore.
		refreshLayout.setDelegate(this);

		// Runs last because adding the first tab selects it, which fires onTabChanged and starts
		// the first request using the views set up above.
		setTabs();
	}

	/**
	 * A Handler built with no Looper argument binds to the thread that creates the activity.
	 * error() can therefore post from its callback and the dialog still shows on the UI thread;
	 * msg.obj carries the message text.
	 */
	private Handler errorHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Swap the spinner for the empty text so the list does not look as if it is still
			// loading behind the dialog.
			empty_text.setVisibility(View.VISIBLE);
			empty_progress.setVisibility(View.GONE);
			final String errorMsg = (String) msg.obj;

			SweetAlertDialog dialog =  new SweetAlertDialog(RecordDetailActivity.this, SweetAlertDialog.ERROR_TYPE)
					.setContentText(errorMsg)
					.setConfirmText("确认")
					.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
						@Override
						public void onClick(SweetAlertDialog sweetAlertDialog) {
							sweetAlertDialog.cancel();
						}
					});
			dialog.show();
		}
	};

	private void setTabs() {
		TabHost tabHost = (TabHost) findViewById(R.id.tab_host);
		tabHost.setup();
		// Set before addTab so that the automatic selection of the first tab also reaches this
		// listener. Switching to any of the three tabs restarts it at page 1 and replaces the
		// contents of the shared list.
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				currentTabTag = tabId;
				if (currentTabTag.equals(TAB_PRESCRIPTION)) {
					c_page_prescription = 1;
					getRecordDetailPrescription(c_page_prescription, true);
				} else if (currentTabTag.equals(TAB_DISPOSAL)) {
					c_page_disposal = 1;
					getRecordDetailDisposal(c_page_disposal, true);
				} else if (currentTabTag.equals(TAB_CHECK)) {
					c_page_check = 1;
					getRecordDetailCheck(c_page_check, true);
				}
			}
		});

		// Every tab uses this activity as its content factory, so all three show the same list
		// view.
		TabHost.TabSpec viewSpec = tabHost.newTabSpec(TAB_PRESCRIPTION)
				.setIndicator(getString(R.string.record_detail_prescription)).setContent(this);
		tabHost.addTab(viewSpec);
		viewSpec = tabHost.newTabSpec(TAB_DISPOSAL)
				.setIndicator(getString(R.string.record_detail_disposal)).setContent(this);
		tabHost.addTab(viewSpec);
		viewSpec = tabHost.newTabSpec(TAB_CHECK)
				.setIndicator(getString(R.string.record_detail_check)).setContent(this);
		tabHost.addTab(viewSpec);

		TabWidget widget = tabHost.getTabWidget();
		// The default indicator built from a plain label contains a TextView with id
		// android.R.id.title; each one is set to size 16.
		for (int i = 0; i < widget.getChildCount(); i++) {
			TextView tv = (TextView) widget.getChildAt(i).findViewById(android.R.id.title);
			tv.setTextSize(16);
		}
	}

	@Override
	public View createTabContent(String tabId) {
		return tabContentView;
	}

	private void initHeader(Intent intent) {
		String treatDateString = intent.getStringExtra("treat_date");
		TextView v = (TextView) findViewById(R.id.treat_date);
		if (v != null) {
			v.setText(treatDateString == null ? "" : treatDateString);
		}
		String hospitalNameString = intent.getStringExtra("hospital_name");
		v = (TextView) findViewById(R.id.hospital_name);
		if (v != null) {
			v.setText(hospitalNameString == null ? "" : hospitalNameString);
		}
		String treatTypeString = intent.getStringExtra("treat_type");
		v = (TextView) findViewById(R.id.treat_type);
		if (v != null) {
			String typeName = "";
			if (treatTypeString != null) {
				if (treatTypeString.equals("1")) {
					typeName = "门诊";
				} else if (treatTypeString.equals("2")) {
					typeName = "住院";
				}
			}
			v.setText(typeName);
		}
		String doctorNameString = intent.getStringExtra("doctor_name");
		String doctorZC = intent.getStringExtra("doctor_zc");
		v = (TextView) findViewById(R.id.doctor_info);
		if (v != null) {
			StringBuilder sb = new StringBuilder();
			sb.append(doctorNameString == null ? "" : doctorNameString);
			sb.append(doctorZC == null ? "" : "（" + doctorZC + "）");
			v.setText(sb.toString());
		}
		String diseaseString = intent.getStringExtra("disease");
		v = (TextView) findViewById(R.id.disease);
		if (v != null) {
			v.setText("诊断：" + (diseaseString == null ? "" : diseaseString));
		}
	}

	/**
	 * Hides the support action bar and shows the record summary in the layout's own title_text
	 * view instead.
	 */
	private void initActionBar(Intent intent) {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.hide();

		TextView titleText = (TextView) findViewById(R.id.title_text);
		titleText.setText(getTitleString(intent));

	}

	/**
	 * Builds a three-line title. With every extra set and treat_type "1", line one is the date,
	 * two spaces and the hospital; line two is the outpatient label 门诊, two spaces, then the
	 * doctor name with the title in full-width parentheses; line three is 诊断： followed by the
	 * diagnosis. Type "2" gives the inpatient label 住院, and any other value gives an empty label
	 * with its trailing spaces dropped. Missing extras become empty strings, but the 诊断： prefix is
	 * always written.
	 */
	private String getTitleString(Intent intent) {
		StringBuffer sb = new StringBuffer();
		String treatDateString = intent.getStringExtra("treat_date");
		sb.append(treatDateString == null ? "" : treatDateString + "  ");
		String hospitalNameString = intent.getStringExtra("hospital_name");
		sb.append(hospitalNameString == null ? "" : hospitalNameString).append("\n");
		String treatTypeString = intent.getStringExtra("treat_type");
		String typeName = "";
		if (treatTypeString != null) {
			if (treatTypeString.equals("1")) {
				typeName = "门诊";
			} else if (treatTypeString.equals("2")) {
				typeName = "住院";
			}
		}
		sb.append(TextUtils.isEmpty(typeName) ? "" : typeName + "  ");
		String doctorNameString = intent.getStringExtra("doctor_name");
		String doctorZC = intent.getStringExtra("doctor_zc");
		sb.append(doctorNameString == null ? "" : doctorNameString);
		sb.append(doctorZC == null ? "" : "（" + doctorZC + "）").append("\n");
		String diseaseString = intent.getStringExtra("disease");
		sb.append("诊断：" + (diseaseString == null ? "" : diseaseString));
		return sb.toString();
	}

	/**
	 * Binds the shared list with one of three row layouts picked by listType; each row's holder is
	 * stored as the view tag and read back when the ListView recycles that view.
	 */
	class RecordDetailAdapter extends BaseAdapter {
		private Context            c;
		private ArrayList<Object>  items;
		private LayoutInflater inflater;
		private PrescriptionViewHolder prescriptionHolder;
		private DisposalViewHolder disposalHolder;
		private CheckViewHolder check_viewHolder;

		/**
		 * Stays at -1 until setType is first called; getView returns null for that value.
		 */
		private int listType = -1;


		public RecordDetailAdapter(Context c, ArrayList<Object> items) {
			this.c = c;
			this.items = items;
			inflater = LayoutInflater.from(c);
		}

		/**
		 * Rejects any code other than the three list types with a RuntimeException; the callbacks
		 * call it before every notifyDataSetChanged.
		 */
		public void setType(int listType) {
			if (listType != PRESCRIPTION && listType != DISPOSAL && listType != CHECK) {
				throw new RuntimeException("Wrong list type.");
			} else {
				this.listType = listType;
			}
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Positions double as ids; rows have no stable key.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			try {
				// The layout chosen here must match the item class held in the list, because each
				// branch casts getItem to its own type.
				switch (listType) {
					case PRESCRIPTION:
						convertView = getPrescriptionView(position, convertView, parent);
						break;
					case DISPOSAL:
						convertView = getDisposalView(position, convertView, parent);
						break;
					case CHECK:
						convertView = getCheckView(position, convertView, parent);
						break;
					default:
						convertView = null;
						break;
				}
			} catch (Exception e) {
			}
			return convertView;
		}


		private View getPrescriptionView(int position, View convertView, ViewGroup parent) {
			// A new holder is created on each call, but it is replaced by the tagged one when a
			// view is reused, so only freshly inflated views keep it.
			prescriptionHolder = new PrescriptionViewHolder();
			PrescriptionItem item = (PrescriptionItem) getItem(position);
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.activity_record_detail_prescription_item, parent, false);
				prescriptionHolder.item_name = (TextView) convertView.findViewById(R.id.item_name);
				prescriptionHolder.spec = (TextView) convertView.findViewById(R.id.spec);
				prescriptionHolder.count = (TextView) convertView.findViewById(R.id.count);
				convertView.setTag(prescriptionHolder);
			} else {
				prescriptionHolder = (PrescriptionViewHolder) convertView.getTag();
			}

			if (prescriptionHolder.item_name != null) {
				StringBuffer itemNameStringBuffer = new StringBuffer();
				itemNameStringBuffer.append(item.drug_name == null ? "" : item.drug_name);
				prescriptionHolder.item_name.setText(itemNameStringBuffer.toString());
			}
			if (prescriptionHolder.spec != null) {
				StringBuffer specStringBuffer = new StringBuffer();
				// A null or empty spec shows 无 (none).
				specStringBuffer.append(TextUtils.isEmpty(item.spec) ? "无" : item.spec);
				prescriptionHolder.spec.setText(specStringBuffer.toString());
			}
			if (prescriptionHolder.count != null) {
				StringBuffer countStringBuffer = new StringBuffer();
				// Example: qty "2" and unit "box" give 数量：2 × box. An empty unit drops the × part,
				// and a null qty leaves nothing after the colon.
				countStringBuffer.append("数量：").append(item.qty == null ? "" : item.qty)
						.append(TextUtils.isEmpty(item.unit) ? "" : " × " + item.unit);
				prescriptionHolder.count.setText(countStringBuffer.toString());
			}

			return convertView;
		}

		/**
		 * Same binding as prescription rows, reading item_name in place of drug_name.
		 */
		private View getDisposalView(int position, View convertView, ViewGroup parent) {
			disposalHolder = new DisposalViewHolder();
			DisposalItem item = (DisposalItem) getItem(position);
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.activity_record_detail_disposal_item, parent, false);
				disposalHolder.item_name = (TextView) convertView.findViewById(R.id.item_name);
				disposalHolder.spec = (TextView) convertView.findViewById(R.id.spec);
				disposalHolder.count = (TextView) convertView.findViewById(R.id.count);
				convertView.setTag(disposalHolder);
			} else {
				disposalHolder = (DisposalViewHolder) convertView.getTag();
			}

			if (disposalHolder.item_name != null) {
				StringBuffer itemNameStringBuffer = new StringBuffer();
				itemNameStringBuffer.append(item.item_name == null ? "" : item.item_name);
				disposalHolder.item_name.setText(itemNameStringBuffer.toString());
			}
			if (disposalHolder.spec != null) {
				StringBuffer specStringBuffer = new StringBuffer();
				specStringBuffer.append(TextUtils.isEmpty(item.spec) ? "无" : item.spec);
				disposalHolder.spec.setText(specStringBuffer.toString());
			}
			if (disposalHolder.count != null) {
				StringBuffer countStringBuffer = new StringBuffer();
				countStringBuffer.append("数量：").append(item.qty == null ? "" : item.qty)
						.append(TextUtils.isEmpty(item.unit) ? "" : " × " + item.unit);
				disposalHolder.count.setText(countStringBuffer.toString());
			}

			return convertView;
		}
		/**
		 * Check rows show the exam name, a count and a type label.
		 */
		private View getCheckView(int position, View convertView, ViewGroup parent) {
			check_viewHolder = new CheckViewHolder();
			CheckItem item = (CheckItem) getItem(position);
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.activity_record_detail_check_item, parent, false);
				check_viewHolder.exam_name = (TextView) convertView.findViewById(R.id.exam_name);
				check_viewHolder.exam_no = (TextView) convertView.findViewById(R.id.exam_no);
				check_viewHolder.item_type = (TextView) convertView.findViewById(R.id.item_type);
				convertView.setTag(check_viewHolder);
			} else {
				check_viewHolder = (CheckViewHolder) convertView.getTag();
			}
			if (check_viewHolder.exam_name != null) {
				check_viewHolder.exam_name.setText(item.exam_name == null ? "" : item.exam_name);
			}

			if (check_viewHolder.exam_no != null) {
				// A null or empty qty shows 0 × 次; qty "3" shows 3 × 次.
				check_viewHolder.exam_no.setText((TextUtils.isEmpty(item.qty) ? "0" : item.qty) + " × 次");
			}
			String item_type = "";
			if (check_viewHolder.item_type != null) {
				// Type "1" maps to 检查 (examination), "2" to 检验 (lab test) and anything else to
				// blank. Calling equals on the literal tolerates a null item_type.
				if ("1".equals(item.item_type)) {
					item_type = "检查";
				} else if ("2".equals(item.item_type)) {
					item_type = "检验";
				}
				check_viewHolder.item_type.setText(item_type);
			}

			return convertView;
		}

		/**
		 * Holds the row's TextViews so rebinding a recycled row skips the findViewById lookups.
		 */
		public class PrescriptionViewHolder {
			public TextView item_name;
			public TextView spec;
			public TextView count;
		}

		public class DisposalViewHolder {
			public TextView item_name;
			public TextView spec;
			public TextView count;
		}
		public class CheckViewHolder {
			public TextView exam_name;
			public TextView exam_no ;
			public TextView item_type;
		}
	}

	/**
	 * Closes the screen; overridePendingTransition(0, 0) right after finish suppresses the exit
	 * animation.
	 */
	public void onCancelEvent(View v) {
		finish();
		overridePendingTransition(0, 0);
	}

	public View getPrescriptionHeaderView() {
		return this.getLayoutInflater().inflate(R.layout.activity_record_detail_prescription_item_header, null);
	}

	public void hideView(View v) {
	}

	public void showView(View v) {
	}

	/**
	 * Requests one page of prescriptions with service code S_07031. isFirstPage decides whether
	 * the list is cleared first; this tab has no load-more path, and the callers in this class
	 * pass true.
	 */
	public void getRecordDetailPrescription(final int page, final boolean isFirstPage) {
		JsonObject jsonParam = DoctorUtil.getHttpDefaultJsonParam(this);
		jsonParam.addProperty("hos_code", hospital_code);
		jsonParam.addProperty("identy_id", identyId);
		jsonParam.addProperty("treat_type", tratType);
		jsonParam.addProperty("treat_no", treatNo);
		jsonParam.addProperty("c_page", page);
		jsonParam.addProperty("token", token);
		httpRequest("http://api.example:8088/rmc/mobile/web", jsonParam, "S_07031", new HttpRequestCallBack() {

			@Override
			public void beforeRequest() {
				// Before the request, this clears the list for a first page and shows the spinner.
				// It then switches the adapter type before notifying, so the ListView never
				// redraws old rows with the new cast.
				if (data == null) {
					data = new ArrayList<>();
				}
				if (isFirstPage) {
					data.clear();
				}
				empty_progress.setVisibility(View.VISIBLE);
				empty_text.setVisibility(View.GONE);
				hideView(headerView);
				adapter.setType(PRESCRIPTION);
				adapter.notifyDataSetChanged();
			}

			@Override
			public boolean afterRequest() {
				if (isFirstPage) {
					// Stops the pull-down indicator; only first pages are requested here, so there
					// is no load-more footer to end. The return value is true when the user has
					// already left this tab.
					refreshLayout.endRefreshing();
				}
				if (!currentTabTag.equals(TAB_PRESCRIPTION)) {
					return true;
				}
				return false;
			}

			@Override
			public void error(Object msg) {
				// Hands the text to errorHandler, which shows the dialog on the activity's thread.
				Message errorMessage= new Message();
				errorMessage.what = 1;
				errorMessage.obj = msg;
				errorHandler.sendMessage(errorMessage);
			}

			@Override
			public void onReturnString(String json) {

				// Drops replies that arrive after the user switched tabs; otherwise prescription
				// rows would land in another tab's list.
				if (!currentTabTag.equals(TAB_PRESCRIPTION)) {
					return;
				}
				HttpRequestResult<PrescriptionItem> result
						= gson.fromJson(json, new TypeToken<HttpRequestResult<PrescriptionItem>>() {}.getType());
				// result 1 means success. A success with no rows shows the empty text; any other
				// result is reported through error with the server message, or 失败 (failed) when
				// that message is empty.
				if (result.result == 1) {
					if (result.data_list != null && result.data_list.size() > 0) {
						if (!currentTabTag.equals(TAB_PRESCRIPTION)) {
							return;
						}
						if (data == null) {
							data = new ArrayList<>();
						}
						if (isFirstPage) {
							data.clear();
						}
						data.addAll(result.data_list);
						showView(headerView);
						adapter.setType(PRESCRIPTION);
						adapter.notifyDataSetChanged();

					} else {
						empty_text.setVisibility(View.VISIBLE);
						empty_progress.setVisibility(View.GONE);
					}
				} else {
					error(TextUtils.isEmpty(result.message) ? "失败" : result.message);
				}
			}
		});
	}

	/**
	 * Requests disposal items with service code S_07032. Unlike prescriptions, this tab pages: it
	 * records total_pages and rolls the page counter back when a load-more fails.
	 */
	private void getRecordDetailDisposal(final int page, final boolean isFirstPage) {
		JsonObject jsonParam = DoctorUtil.getHttpDefaultJsonParam(this);
		jsonParam.addProperty("hos_code", hospital_code);
		jsonParam.addProperty("identy_id", identyId);
		jsonParam.addProperty("treat_type", tratType);
		jsonParam.addProperty("treat_no", treatNo);
		jsonParam.addProperty("c_page", page);
		jsonParam.addProperty("token", token);
		httpRequest("http://api.example:8088/rmc/mobile/web", jsonParam, "S_07032", new HttpRequestCallBack() {

			@Override
			public void beforeRequest() {
				if (data == null) {
					data = new ArrayList<>();
				}
				if (isFirstPage) {
					data.clear();
				}
				empty_progress.setVisibility(View.VISIBLE);
				empty_text.setVisibility(View.GONE);
				hideView(headerView);
				adapter.setType(DISPOSAL);
				adapter.notifyDataSetChanged();
			}

			@Override
			public boolean afterRequest() {
				// A first page ends the pull-down indicator; a later page ends the load-more
				// footer.
				if (isFirstPage) {
					refreshLayout.endRefreshing();
				} else {
					refreshLayout.endLoadingMore();
				}
				if (!currentTabTag.equals(TAB_DISPOSAL)) {
					return true;
				}
				return false;
			}

			@Override
			public void error(Object msg) {
				// Undoes the advance made in onBGARefreshLayoutBeginLoadingMore so the same page
				// is requested again next time; a failed page 3 sets the counter back to 2.
				// Server-side failures reported from onReturnString also pass through here.
				if (!isFirstPage) {
					c_page_disposal = page - 1;
				}
				Message errorMessage= new Message();
				errorMessage.what = 1;
				errorMessage.obj = msg;
				errorHandler.sendMessage(errorMessage);
			}

			@Override
			public void onReturnString(String json) {
				if (!currentTabTag.equals(TAB_DISPOSAL)) {
					return;
				}
				HttpRequestResult<DisposalItem> result
						= gson.fromJson(json, new TypeToken<HttpRequestResult<DisposalItem>>() {}.getType());
				if (result.result == 1) {
					// Stored before the row check, so an empty page still updates the bound that
					// load-more uses.
					total_pages_disposal = result.total_pages;
					if (result.data_list != null && result.data_list.size() > 0) {
						if (!currentTabTag.equals(TAB_DISPOSAL)) {
							return;
						}
						if (data == null) {
							data = new ArrayList<>();
						}
						if (isFirstPage) {
							data.clear();
						}
						data.addAll(result.data_list);
						showView(headerView);
						adapter.setType(DISPOSAL);
						adapter.notifyDataSetChanged();
					} else {
						empty_text.setVisibility(View.VISIBLE);
						empty_progress.setVisibility(View.GONE);
					}
				} else {
					error(TextUtils.isEmpty(result.message) ? "失败" : result.message);
				}
			}
		});
	}

	/**
	 * Requests check items with service code S_07036; paging and rollback mirror the disposal tab.
	 */
	private void getRecordDetailCheck(final int page, final boolean isFirstPage) {
		JsonObject jsonParam = DoctorUtil.getHttpDefaultJsonParam(this);
		jsonParam.addProperty("hos_code", hospital_code);
		jsonParam.addProperty("identy_id", identyId);
		jsonParam.addProperty("treat_type", tratType);
		jsonParam.addProperty("treat_no", treatNo);
		jsonParam.addProperty("c_page", page);
		jsonParam.addProperty("token", token);
		httpRequest("http://api.example:8088/rmc/mobile/web", jsonParam, "S_07036", new HttpRequestCallBack() {

			@Override
			public void beforeRequest() {
				if (data == null) {
					data = new ArrayList<>();
				}
				if (isFirstPage) {
					data.clear();
				}
				empty_progress.setVisibility(View.VISIBLE);
				empty_text.setVisibility(View.GONE);
				hideView(headerView);
				adapter.setType(CHECK);
				adapter.notifyDataSetChanged();
			}

			@Override
			public boolean afterRequest() {
				if (isFirstPage) {
					refreshLayout.endRefreshing();
				} else {
					refreshLayout.endLoadingMore();
				}
				if (!currentTabTag.equals(TAB_CHECK)) {
					return true;
				}
				return false;
			}

			@Override
			public void error(Object msg) {
				if (!isFirstPage) {
					c_page_check = page - 1;
				}
				Message errorMessage= new Message();
				errorMessage.what = 1;
				errorMessage.obj = msg;
				errorHandler.sendMessage(errorMessage);
			}

			@Override
			public void onReturnString(String json) {
				if (!currentTabTag.equals(TAB_CHECK)) {
					return;
				}
				HttpRequestResult<CheckItem> result
						= gson.fromJson(json, new TypeToken<HttpRequestResult<CheckItem>>() {}.getType());
				if (result.result == 1) {
					total_pages_check = result.total_pages;
					if (result.data_list != null && result.data_list.size() > 0) {
						if (!currentTabTag.equals(TAB_CHECK)) {
							return;
						}
						if (data == null) {
							data = new ArrayList<>();
						}
						if (isFirstPage) {
							data.clear();
						}
						data.addAll(result.data_list);
						adapter.setType(CHECK);
						adapter.notifyDataSetChanged();
					} else {
						empty_text.setVisibility(View.VISIBLE);
						empty_progress.setVisibility(View.GONE);
					}
				} else {
					error(TextUtils.isEmpty(result.message) ? "失败" : result.message);
				}
			}
		});
	}

	@Override
	public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout bgaRefreshLayout) {
		if (currentTabTag.equals(TAB_PRESCRIPTION)) {
			c_page_prescription = 1;
			getRecordDetailPrescription(c_page_prescription, true);
		} else if (currentTabTag.equals(TAB_DISPOSAL)) {
			c_page_disposal = 1;
			getRecordDetailDisposal(c_page_disposal, true);
		} else if (currentTabTag.equals(TAB_CHECK)) {
			c_page_check = 1;
			getRecordDetailCheck(c_page_check, true);
		}
	}

	@Override
	public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout bgaRefreshLayout) {
		if (currentTabTag.equals(TAB_PRESCRIPTION)) {
			return false;
		} else if (currentTabTag.equals(TAB_DISPOSAL)) {
			if (c_page_disposal++ < total_pages_disposal) {
				getRecordDetailDisposal(c_page_disposal, false);
				return true;
			} else {
				Toast.makeText(RecordDetailActivity.this, "没有更多数据", Toast.LENGTH_SHORT).show();
				return false;
			}
		} else if (currentTabTag.equals(TAB_CHECK)) {
			if (c_page_check++ < total_pages_check) {
				getRecordDetailCheck(c_page_check, false);
				return true;
			} else {
				Toast.makeText(RecordDetailActivity.this, "没有更多数据", Toast.LENGTH_SHORT).show();
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * One row of the prescription reply. Gson fills the public fields by matching JSON keys to
	 * their names, and every value, including qty, is read as a string.
	 */
	class PrescriptionItem implements HttpRequestResult.DataCheck {
		public String drug_name;
		public String spec;
		public String qty;
		public String unit;

		@Override
		public boolean checkValidity() {
			return false;
		}
	}

	/**
	 * One row of the disposal reply; same shape as PrescriptionItem, with item_name in place of
	 * drug_name.
	 */
	class DisposalItem implements HttpRequestResult.DataCheck {
		public String item_name;
		public String spec;
		public String qty;
		public String unit;

		@Override
		public boolean checkValidity() {
			return false;
		}
	}
	/**
	 * One row of the check reply; item_type holds the code that getCheckView maps to a label.
	 */
	class CheckItem implements HttpRequestResult.DataCheck {
		public String exam_name;
		public String qty;
		public String item_type;

		@Override
		public boolean checkValidity() {
			return false;
		}
	}
}
