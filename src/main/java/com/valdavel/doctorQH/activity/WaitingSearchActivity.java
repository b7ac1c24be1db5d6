/*
 * Shows a live patient queue for a hospital department, optionally narrowed to one doctor, loaded
 * at start and reloaded every minute. A Timer task posts to handler on the main thread, which
 * shows the spinner and calls onRefresh, the same path a pull-to-refresh takes. getWaitDoctorData
 * sends the hospital, department, identity, token and optional doctor code, and its callback
 * refills waitDoctors, the list shared with WaitDoctorAdapter. Errors go through errorHandler,
 * which stops polling and shows a dialog. Picking a doctor in ChooseWaitDoctorActivity restarts
 * the timer with the new doctor_code, and onDestroy stops it.
 */
package com.valdavel.doctorQH.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;
import com.valdavel.doctorQH.model.HttpRequestCallBack;
import com.valdavel.doctorQH.model.HttpRequestResult;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class WaitingSearchActivity extends BaseAppCompatActivity implements
		SwipeRefreshLayout.OnRefreshListener {
	private ListView listView;
	private WaitDoctorAdapter leftAdapter;
	private SwipeRefreshLayout refreshLayout;
	private View empty_view;
	private TextView empty_text;

	/**
	 * The adapter holds this same list instance, so it is cleared and refilled in place rather
	 * than reassigned; notifyDataSetChanged only sees changes made to this object.
	 */
	private ArrayList<WaitDoctor> waitDoctors;
	private String hos_code, hos_name;
	private String dept_code, dept_name;
	private String doctor_code, doctor_name;
	/**
	 * Sent with each request and compared with each entry's q_identity_no to find and highlight
	 * the user's own row.
	 */
	public String identy_id;
	private String token;

	private SharedPreferences prefs;

	/**
	 * Built in startTimer and cancelled and nulled in stopTimer; a cancelled TimerTask cannot be
	 * scheduled again, so nulling both lets startTimer create fresh ones.
	 */
	private Timer timer;
	private TimerTask task;

	private TextView title;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wait_doctor);
		Intent intent = getIntent();
		hos_code = intent.getStringExtra("hospital_code");
		hos_name = intent.getStringExtra("hospital_name");

		dept_code = intent.getStringExtra("department_code");
		dept_name = intent.getStringExtra("department_name");

		doctor_code = intent.getStringExtra("doctor_code");
		doctor_name = intent.getStringExtra("doctor_name");

		initActionBar();

		prefs = this.getSharedPreferences("com.valdavel.doctorQH",
				Context.MODE_PRIVATE);
		// Null when never stored; TextUtils.equals(null, null) is true, so entries with a null
		// q_identity_no would then count as the user's.
		identy_id = prefs.getString("identyId", null);
		token = prefs.getString("token", null);

		empty_view = findViewById(android.R.id.empty);
		empty_text = (TextView) empty_view.findViewById(R.id.empty_text);
		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		refreshLayout.setOnRefreshListener(this);

		refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
				android.R.color.holo_green_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_red_light);

		listView = (ListView) findViewById(R.id.grid);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setItemsCanFocus(true);

		View header = LayoutInflater.from(this).inflate(
				R.layout.wait_doctor_header, null);
		// The header takes list position 0, so adapter indexes are offset by getHeaderViewsCount
		// when scrolling.
		listView.addHeaderView(header);
		listView.setEmptyView(empty_view);

		waitDoctors = new ArrayList<>();
		leftAdapter = new WaitDoctorAdapter(this, waitDoctors);
		listView.setAdapter(leftAdapter);

		// The zero initial delay makes the first load run immediately, without a swipe.
		startTimer();
	}

	private void initActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		View customNav = (View) getLayoutInflater().inflate(
				R.layout.layout_title_back_spine_text_bar, null);

		actionBar.setCustomView(customNav,new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,ActionBar.LayoutParams.MATCH_PARENT));

		Toolbar parent = (Toolbar) customNav.getParent();
		parent.setContentInsetsAbsolute(0, 0);

		title = (TextView) customNav.findViewById(R.id.title_text);

		if (!TextUtils.isEmpty(doctor_name)) {
			title.setText(doctor_name);
		} else {
			title.setText("所有医生");
		}


		TextView extra_text = (TextView) customNav.findViewById(R.id.extra_text);
		extra_text.setText("我的位置");
		extra_text.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Converts an index in waitDoctors to a ListView position: a user at index 2 with
				// one header is scrolled to position 3.
				int position = getMyPosition();
				if(position == -1)
				{
					Toast.makeText(WaitingSearchActivity.this, "我没在这里排队！", Toast.LENGTH_LONG).show();
				}else {
					listView.smoothScrollToPosition(position + listView.getHeaderViewsCount());
				}
			}
		});
	}

	/**
	 * Linear scan that returns the first index whose q_identity_no equals identy_id, or -1 for a
	 * null or empty list or no match.
	 */
	protected int getMyPosition()
	{
		if(waitDoctors == null || waitDoctors.isEmpty())
			return -1;
		for(int position = 0;position < waitDoctors.size(); position++)
		{
			WaitDoctor item = waitDoctors.get(position);
			if(item != null && TextUtils.equals(item.q_identity_no, identy_id))
			{
				return position;
			}
		}
		return -1;
	}

	public void onSpineEvent(View view) {
		Intent intent = new Intent(this, ChooseWaitDoctorActivity.class);
		intent.putExtra("hospital_name", hos_name);
		intent.putExtra("hospital_code", hos_code);

		intent.putExtra("department_name", dept_name);
		intent.putExtra("department_code", dept_code);

		// Request code 2 is the one onActivityResult checks for.
		startActivityForResult(intent, 2);
		this.overridePendingTransition(0, 0);
	}

	public void onCancelEvent(View view) {

		finish();
		this.overridePendingTransition(0, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result for request code 2 changes the doctor; a cancelled chooser leaves the
		// current filter and polling as they were.
		if (requestCode == 2 && resultCode == RESULT_OK) {
			doctor_name = data.getStringExtra("doctor_name");
			doctor_code = data.getStringExtra("doctor_code");
			title.setText(doctor_name);

			// Stopping first discards the old timer and task, so startTimer builds new ones and
			// fetches at once with the new doctor_code.
			stopTimer();
			startTimer();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the periodic task so no further refreshes are posted for a destroyed screen.
		stopTimer();
	}

	private void startTimer() {
		if (timer == null) {
			timer = new Timer();
		}

		if (task == null) {
			task = new TimerTask() {
				@Override
				public void run() {
					// Runs on the Timer's own thread, so it only sends a message; the UI work
					// happens in handler, which was created on the main thread.
					handler.sendEmptyMessage(0);
				}
			};
		}

		if (timer != null && task != null) {
			// Fires at once, then every 60 * 1000 ms, one minute.
			timer.schedule(task, 0, 60 * 1000);
		}
	}

	private void stopTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		if (task != null) {
			task.cancel();
			task = null;
		}
	}

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Timer-driven loads are not started by a swipe, so the spinner is turned on here;
			// afterRequest turns it off.
			refreshLayout.setRefreshing(true);
			onRefresh();
		}
	};

	@Override
	public void onRefresh() {
		getWaitDoctorData();
	}

	private void getWaitDoctorData() {
		JsonObject param = DoctorUtil.getHttpDefaultJsonParam(this);
		param.addProperty("hos_code", hos_code);
		param.addProperty("identy_id", identy_id);
		param.addProperty("dept_code", dept_code);

		param.addProperty("token", token);

		// Omitted when empty, which matches the all-doctors title.
		if (!TextUtils.isEmpty(doctor_code)) {
			param.addProperty("doctor_code", doctor_code);
		}

		httpRequest("http://app.clinic.example:8088/rmc/mobile/web", param, "S_07051", 1000 * 90, new HttpRequestCallBack() {

			@Override
			public void beforeRequest() {
				// Empties the list and hides the empty-state text before each request, so stale
				// rows and messages are not shown while loading.
				waitDoctors.clear();
				leftAdapter.notifyDataSetChanged();
				empty_text.setVisibility(View.GONE);
			}

			@Override
			public boolean afterRequest() {
				refreshLayout.setRefreshing(false);
				return false;
			}

			@Override
			public void error(Object error) {
				// The error object travels as msg.obj, and errorHandler casts it to String.
				Message message = new Message();
				message.what = 1;
				message.obj = error;
				errorHandler.sendMessage(message);
			}

			@Override
			public void onReturnString(String jsonString) {
				// result 1 with a non-empty data_list replaces the list; result 1 with no data, or
				// a body that parses to null, shows the empty text; any other result goes to error
				// with the server message or a fallback text.
				HttpRequestResult<WaitDoctor> result = gson.fromJson(jsonString,
						new TypeToken<HttpRequestResult<WaitDoctor>>() {
						}.getType());
				if (result != null) {
					if (result.result == 1) {
						if (result.data_list != null && result.data_list.size() > 0) {
							waitDoctors.clear();
							waitDoctors.addAll(result.data_list);
							leftAdapter.notifyDataSetChanged();
						} else {
							empty_text.setVisibility(View.VISIBLE);
						}
					} else {
						// Going through error means a server rejection also stops the timer, just
						// like a transport failure.
						error(TextUtils.isEmpty(result.message) ? "失败" : result.message);
					}
				} else {
					empty_text.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	private Handler errorHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// After any error the minute polling ends; a pull-to-refresh still calls onRefresh
			// directly, and a new doctor choice restarts the timer.
			stopTimer();
			empty_text.setVisibility(View.VISIBLE);
			String message = (String) msg.obj;
			new SweetAlertDialog(WaitingSearchActivity.this,
					SweetAlertDialog.ERROR_TYPE).setContentText(message)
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
	 * Fields are filled by Gson from each data_list element by field name.
	 */
	public class WaitDoctor implements HttpRequestResult.DataCheck {
		String q_identity_no;
		String q_num, q_name;
		String q_diagRoom, q_status;
		String q_doctor;
		String q_remark;

		@Override
		public boolean checkValidity() {
			return false;
		}
	}

	class WaitDoctorAdapter extends BaseAdapter {
		private Context context;
		private ArrayList<WaitDoctor> waitDoctors;
		private LayoutInflater inflater;
		private viewHolder holder;

		public WaitDoctorAdapter(Context context,
								 ArrayList<WaitDoctor> waitDoctors) {
			super();
			this.context = context;
			this.waitDoctors = waitDoctors;
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return waitDoctors.size();
		}

		@Override
		public WaitDoctor getItem(int position) {
			return waitDoctors.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public class viewHolder {
			public TextView wait_doctor_item_number;
			public TextView wait_doctor_item_name;

			public TextView wait_doctor_item_status;
			public TextView wait_doctor_item_diagRoom;
			public TextView wait_doctor_item_doctor;
			public Drawable background;
		}

		@Override
		public View getView(int position, View view, ViewGroup arg2) {
			// A fresh holder is made each call but is replaced by the stored tag when a row is
			// recycled.
			holder = new viewHolder();
			WaitDoctor waitDoctor = getItem(position);
			if (view == null) {
				view = inflater.inflate(R.layout.wait_doctor_item,
						arg2, false);
				// Keeps the row's original background so a recycled row can drop the highlight
				// later.
				holder.background = view.getBackground();
				holder.wait_doctor_item_number = (TextView) view
						.findViewById(R.id.wait_doctor_item_number);
				holder.wait_doctor_item_name = (TextView) view
						.findViewById(R.id.wait_doctor_item_name);
				holder.wait_doctor_item_status = (TextView) view
						.findViewById(R.id.wait_doctor_item_state);
				holder.wait_doctor_item_diagRoom = (TextView) view
						.findViewById(R.id.wait_doctor_item_room);
				holder.wait_doctor_item_doctor = (TextView) view
						.findViewById(R.id.wait_doctor_item_doctor);
				view.setTag(holder);
			} else {
				holder = (viewHolder) view.getTag();
			}

			holder.wait_doctor_item_number.setText(waitDoctor.q_num);
			holder.wait_doctor_item_name.setText(waitDoctor.q_name);
			holder.wait_doctor_item_status.setText(waitDoctor.q_status);
			holder.wait_doctor_item_diagRoom.setText(waitDoctor.q_diagRoom);
			holder.wait_doctor_item_doctor.setText(waitDoctor.q_doctor);

			// The status label gets a red background only when the text equals "就诊", otherwise
			// gray.
			if (TextUtils.equals(waitDoctor.q_status, "就诊")) {
				holder.wait_doctor_item_status
						.setBackgroundResource(R.drawable.wait_doctor_btn_red);
			} else {
				holder.wait_doctor_item_status
						.setBackgroundResource(R.drawable.wait_doctor_btn_gray);
			}

			// highlight the current user's own queue entry
			if (TextUtils.equals(waitDoctor.q_identity_no, identy_id)){
				view.setBackgroundColor(0x8000FF00);
			} else {
				// Restoring is needed because a recycled view may still carry the highlight from
				// the user's row.
				view.setBackgroundDrawable(holder.background);
			}

			return view;
		}

	}
}
