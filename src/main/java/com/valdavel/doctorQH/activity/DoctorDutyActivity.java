/*
 * Shows a hospital department's doctor duty roster as a two-week grid, the current week and the
 * next, each running Monday to Sunday with a morning and an afternoon row per day. onCreate reads
 * the token and the hospital from preferences and the intent, builds both week grids and tags
 * every cell with its date and shift. The user picks a department through
 * ChooseDepartmentActivity, and the result triggers getDoctorDutyData. That method clears the
 * grid, posts the date range to the server and, on success, groups the returned Doctor records by
 * date and shift into doctorDutyShow. It then redraws every tagged cell from that map.
 */
package com.valdavel.doctorQH.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;
import com.valdavel.doctorQH.model.HttpRequestCallBackSimple;
import com.valdavel.doctorQH.model.HttpRequestResult;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class DoctorDutyActivity extends BaseAppCompatActivity implements View.OnClickListener{
	
	/**
	 * Seven dates for Monday through Sunday, each at midnight; list index 0 is Monday, and
	 * initWeekLayout relies on that order.
	 */
	private List<Date> curWeek;
	private List<Date> nextWeek;
	
	/**
	 * Value of Doctor.is_valid that makes showDoctors draw the name in the stop colour.
	 */
	private static final String STOP = "2";
	private static final String NO_STOP = "1";
	
	/**
	 * Shared by every method here; format followed by DoctorUtil.stringToDate with the same
	 * pattern strips the time of day, so dates from different sources compare equal as map keys.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
	
	/**
	 * Maps date to shift name to doctors; initDoctorDutyShowData rebuilds it from scratch on each
	 * display, with an entry for all fourteen shown dates.
	 */
	HashMap<Date, HashMap<String, ArrayList<Doctor>>> doctorDutyShow = new HashMap<Date, HashMap<String, ArrayList<Doctor>>>();
	private WeekLayout curWeekLayout;
	private WeekLayout nextWeekLayout;
	private TextView deptChoose;
	private String hos_code;
	private String token;
	private static final String DATE_FORMART_PATTERN = "yyyy-MM-dd";
	/**
	 * Shift names serve both as keys in doctorDutyShow and as cell tags, and a Doctor's
	 * duty_arrange must equal one of them exactly to be shown.
	 */
	private static final String AM = "上午班";
	private static final String PM = "下午班";
	private String hos_name;
	private String dept_name;
	private SharedPreferences prefs;
	private String dept_code;
	
	/**
	 * Midnight of the current day, set on the first isToday call and reused for every later call.
	 */
	private Calendar today = null;
	
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		setContentView(R.layout.activity_doctor_duty);
		
		prefs = getSharedPreferences("com.valdavel.doctorQH", MODE_PRIVATE);
		// Defaults to null when no login token is stored; it is sent as is with the duty request.
		token = prefs.getString("token", null);
		
		Intent hosIntent = getIntent();
		hos_name = hosIntent.getStringExtra("hospital_name");
		hos_code = hosIntent.getStringExtra("hospital_code");
		
		// May call finish() when the hospital extras are missing, but onCreate still runs to its
		// end, because finish() does not return early.
		initActionBar();
		
		Date curDate = new Date();
		curWeek = getCurWeek(curDate);
		nextWeek = getNextWeek(curDate);
		
		curWeekLayout = new WeekLayout();
		initWeekLayout(curWeekLayout, findViewById(R.id.current_week), curWeek);
		// Only the current week's header shows the date label; the next week's header is set to a
		// fixed label and colour below.
		curWeekLayout.todayView.setText(getDoctorDutyDate(curDate));
		
		nextWeekLayout = new WeekLayout();
		initWeekLayout(nextWeekLayout, findViewById(R.id.next_week), nextWeek);
		nextWeekLayout.todayView.setText("下周");
		nextWeekLayout.todayView.setBackgroundColor(getResources().getColor(R.color.doctor_duty_next_week));
		nextWeekLayout.weekTitlesLayout.setBackgroundColor(getResources().getColor(R.color.doctor_duty_next_week));
		
		// dept_code is still null at this point, so this first call only shows the
		// empty-department toast and sends no request.
		getDoctorDutyData();
	}
	/**
	 * 获取排班显示的 todayView 文本信息
	 */
	 private String getDoctorDutyDate(Date curDate) {
		 // For a Wednesday, 5 March, the result is "03-05/周三 今天".
		 StringBuilder sb = new StringBuilder();
		 sb.append(new SimpleDateFormat("MM-dd").format(curDate));
		 sb.append("/");
		 Calendar calendar  = Calendar.getInstance();
		 calendar.setTime(curDate);
		 switch (calendar.get(Calendar.DAY_OF_WEEK)) {
		 case Calendar.MONDAY:
			 sb.append("周一");
			 break;
		 case Calendar.TUESDAY:
			 sb.append("周二");
			 break;
		 case Calendar.WEDNESDAY:
			 sb.append("周三");
			 break;
		 case Calendar.THURSDAY:
			 sb.append("周四");
			 break;
		 case Calendar.FRIDAY:
			 sb.append("周五");
			 break;
		 case Calendar.SATURDAY:
			 sb.append("周六");
			 break;
		 case Calendar.SUNDAY:
			 sb.append("周日");
			 break;
		 default:
			 break;
		 }
		 sb.append(" 今天");
		 return sb.toString();
	 }
	/**
	 * Expects dates to hold at least seven entries in Monday-first order; entry i is bound to the
	 * views ending in 0(i+1).
	 */
	private void initWeekLayout(WeekLayout weekLayout ,View weekRoot, List<Date> dates) {
		weekLayout.todayView = (TextView) weekRoot.findViewById(R.id.today);
		weekLayout.weekTitlesLayout = weekRoot.findViewById(R.id.week_title_layout);
		
		weekLayout.weekDate01 = getWeekDate(weekRoot, R.id.week_point_01, R.id.week_01, dates.get(0));
		weekLayout.weekDate02 = getWeekDate(weekRoot, R.id.week_point_02, R.id.week_02, dates.get(1));
		weekLayout.weekDate03 = getWeekDate(weekRoot, R.id.week_point_03, R.id.week_03, dates.get(2));
		weekLayout.weekDate04 = getWeekDate(weekRoot, R.id.week_point_04, R.id.week_04, dates.get(3));
		weekLayout.weekDate05 = getWeekDate(weekRoot, R.id.week_point_05, R.id.week_05, dates.get(4));
		weekLayout.weekDate06 = getWeekDate(weekRoot, R.id.week_point_06, R.id.week_06, dates.get(5));
		weekLayout.weekDate07 = getWeekDate(weekRoot, R.id.week_point_07, R.id.week_07, dates.get(6));
		
		// Each morning and afternoon cell carries its date and shift as view tags, and
		// showDoctorDutyData later reads them to find its doctors.
		weekLayout.dutyAMlayout01 = getDutyLayout(weekRoot, R.id.doctor_am_01, dates.get(0), AM);
		weekLayout.dutyAMlayout02 = getDutyLayout(weekRoot, R.id.doctor_am_02, dates.get(1), AM);
		weekLayout.dutyAMlayout03 = getDutyLayout(weekRoot, R.id.doctor_am_03, dates.get(2), AM);
		weekLayout.dutyAMlayout04 = getDutyLayout(weekRoot, R.id.doctor_am_04, dates.get(3), AM);
		weekLayout.dutyAMlayout05 = getDutyLayout(weekRoot, R.id.doctor_am_05, dates.get(4), AM);
		weekLayout.dutyAMlayout06 = getDutyLayout(weekRoot, R.id.doctor_am_06, dates.get(5), AM);
		weekLayout.dutyAMlayout07 = getDutyLayout(weekRoot, R.id.doctor_am_07, dates.get(6), AM);
		
		weekLayout.dutyPMlayout01 = getDutyLayout(weekRoot, R.id.doctor_pm_01, dates.get(0), PM);
		weekLayout.dutyPMlayout02 = getDutyLayout(weekRoot, R.id.doctor_pm_02, dates.get(1), PM);
		weekLayout.dutyPMlayout03 = getDutyLayout(weekRoot, R.id.doctor_pm_03, dates.get(2), PM);
		weekLayout.dutyPMlayout04 = getDutyLayout(weekRoot, R.id.doctor_pm_04, dates.get(3), PM);
		weekLayout.dutyPMlayout05 = getDutyLayout(weekRoot, R.id.doctor_pm_05, dates.get(4), PM);
		weekLayout.dutyPMlayout06 = getDutyLayout(weekRoot, R.id.doctor_pm_06, dates.get(5), PM);
		weekLayout.dutyPMlayout07 = getDutyLayout(weekRoot, R.id.doctor_pm_07, dates.get(6), PM);
	}

	private LinearLayout getDutyLayout(View weekRoot, int layoutId,
			Date date, String shiftName) {
		LinearLayout layout = (LinearLayout) weekRoot
				.findViewById(layoutId);
		layout.setTag(R.id.doctor_duty_tag_date, date);
		layout.setTag(R.id.doctor_duty_tag_duty, shiftName);
		return layout;
	}

	/**
	 * Binds one day header: the day-of-month text (for example "5") and a marker dot that is
	 * visible only for today; INVISIBLE keeps the dot's space so headers stay aligned.
	 */
	private WeekLayout.WeekDate getWeekDate(View weekRoot,
			int pointId, int dateId, Date date) {
		WeekLayout.WeekDate result = new WeekLayout.WeekDate();
		result.date = date;
		result.weekPointView = (ImageView) weekRoot.findViewById(pointId);
		if (isToday(date)) {
			result.weekPointView.setVisibility(View.VISIBLE);
		} else {
			result.weekPointView.setVisibility(View.INVISIBLE);
		}
		result.dateView = (TextView) weekRoot.findViewById(dateId);
		result.dateView.setText(new SimpleDateFormat("d").format(date));
		return result;
	}
	/**
	 * Compares by calendar day, since both sides are cut to midnight by a format and parse round
	 * trip before the comparison.
	 */
	private boolean isToday(Date date) {
		if (today == null) {
			today = Calendar.getInstance();
			String todayStr = DATE_FORMAT.format(today.getTime());
			Date todayDate = DoctorUtil.stringToDate(DATE_FORMART_PATTERN, todayStr);
			today.setTime(todayDate);
		}
		Calendar c = Calendar.getInstance();
		String dateStr = DATE_FORMAT.format(date);
		c.setTime(DoctorUtil.stringToDate(DATE_FORMART_PATTERN, dateStr));
		// Calendar.equals compares the instant and the calendar settings; both instances come from
		// getInstance, so equal midnights give true.
		return today.equals(c);
	}
	
	/**
	 * Replaces the default action bar with a custom bar showing the hospital name as title and a
	 * department chooser on the right.
	 */
	private void initActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);

		View v = getLayoutInflater().inflate(R.layout.layout_title_back_spine_text_bar,
				null);
		actionBar.setCustomView(v, new ActionBar.LayoutParams(
				ActionBar.LayoutParams.MATCH_PARENT,
				ActionBar.LayoutParams.MATCH_PARENT));
		// After setCustomView the inflated view's parent is the Toolbar, whose content insets are
		// zeroed so the custom bar spans the full width.
		Toolbar parent = (Toolbar) v.getParent();
		parent.setContentInsetsAbsolute(0, 0);
		TextView mTitle = (TextView) v.findViewById(R.id.title_text);
		// 不显示标题右侧的图片
		Drawable[] drawables = mTitle.getCompoundDrawables();

		// Keeps the left, top and bottom drawables but removes the right one, and the title is
		// made not clickable.
		mTitle.setCompoundDrawables(drawables[0], drawables[1], null,
				drawables[3]);
		mTitle.setClickable(false);
		// Without both hospital name and code the screen closes with no transition.
		if (TextUtils.isEmpty(hos_name) || TextUtils.isEmpty(hos_code)) {
			onCancelEvent(null);
		} else
			mTitle.setText(hos_name);

		deptChoose = (TextView) v.findViewById(R.id.extra_text);
		Drawable department_select_img = getResources().getDrawable(
				R.drawable.hospital_list_area_small_select);
		department_select_img.setBounds(0, 0,
				department_select_img.getMinimumWidth(),
				department_select_img.getMinimumHeight());

		deptChoose.setCompoundDrawables(null, null, department_select_img,
				null);

		// dept_name is still null when this runs from onCreate, so the chooser first shows the
		// "科室选择" prompt.
		if (TextUtils.isEmpty(dept_name) || TextUtils.isEmpty(dept_code))
			deptChoose.setText("科室选择");
		else
			deptChoose.setText(dept_name);
		deptChoose.setOnClickListener(this);
	}

	public void onCancelEvent(View v) {
		this.finish();
		this.overridePendingTransition(0, 0);
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.extra_text: // 科室选择
			{
				Intent department_choose_intent = new Intent(this,
						ChooseDepartmentActivity.class);
				department_choose_intent.putExtra("hospital_name", hos_name);
				department_choose_intent.putExtra("hospital_code", hos_code);
				// Request code 10 must match the case in onActivityResult, which reads the chosen
				// department back.
				department_choose_intent.putExtra("startActivityForResult", 1);
				this.startActivityForResult(department_choose_intent, 10);
				this.overridePendingTransition(0, 0);
			}
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed picks are ignored, so the previous department and grid stay in
		// place.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case 10: {
					// Expects the department_code and department_name extras; a null name would be
					// shown as empty text.
					dept_code = data.getStringExtra("department_code");
					dept_name = data.getStringExtra("department_name");
					deptChoose.setText(dept_name);
					getDoctorDutyData();
				}
			}
		}
	}
	
	private void getDoctorDutyData() {
		
		List<Date> dateList = new ArrayList<Date>();
		dateList.addAll(curWeek);
		dateList.addAll(nextWeek);
		// Sorting puts the earliest date first and the latest last, so the first and last elements
		// give the request range.
		Collections.sort(dateList, new Comparator<Date>() {
			
			@Override
			public int compare(Date lhs, Date rhs) {
				return lhs.compareTo(rhs);
			}
		});
		
		// Stops before any network call when no department is chosen, and the grid keeps its
		// current content.
		if (dept_code == null || dept_code.trim().equals("")) {
			Toast.makeText(this, "科室不能为空！", Toast.LENGTH_LONG).show();
			return;
		}
		
		JsonObject jsonObject = DoctorUtil.getHttpDefaultJsonParam(this);

		jsonObject.addProperty("hos_code", hos_code);
		if (dept_code != null && !dept_code.trim().equals("")) {
			jsonObject.addProperty("dept_code", dept_code);
		}
		// For a Wednesday, 5 March, the range runs from Monday, 3 March, to Sunday, 16 March.
		jsonObject.addProperty("start_date", DATE_FORMAT.format(dateList.get(0)));
		jsonObject.addProperty("end_date", DATE_FORMAT.format(dateList.get(dateList.size() - 1)));
		jsonObject.addProperty("token", token);
		
		// Clears both weeks before the request, so stale duties from an earlier department do not
		// stay on screen while the reply is pending.
		ArrayList<Doctor> dutyList = new ArrayList<Doctor>();
		showDoctorDutyResult(dutyList);
		httpRequest("http://app.example:8088/rmc/mobile/web", jsonObject, "S_00105", new HttpRequestCallBackSimple(this) {
			
			@Override
			public void onReturnString(String result) {
				Gson json = new Gson();
				Type type = new TypeToken<HttpRequestResult<Doctor>>() {
				}.getType();
				HttpRequestResult<Doctor> httpResult = json.fromJson(result,
						type);
				// An unparsable reply that yields null changes nothing; a result other than 1
				// reports the server message, or "失败" when it is empty.
				if (httpResult != null) {
					if (httpResult.result == 1) {
						ArrayList<Doctor> dataList = httpResult.data_list;
						// An empty or missing list leaves the grid cleared by the call above.
						if (dataList != null && dataList.size() > 0) {
							showDoctorDutyResult(dataList);
						}
					} else {
						error(TextUtils.isEmpty(httpResult.message)? "失败" :httpResult.message);
					}
				}
			}
		});
	}
	
	/**
	 * Returns the Monday-to-Sunday week containing date, each entry at midnight.
	 */
	private List<Date> getCurWeek(final Date date) {
		List<Date> dateList = new ArrayList<Date>();
		Calendar c = Calendar.getInstance();
		c.setTime(DoctorUtil.stringToDate(
				DATE_FORMART_PATTERN, DATE_FORMAT.format(date)));
		int day = c.get(Calendar.DAY_OF_WEEK);
		// Maps DAY_OF_WEEK to 1 for Monday through 7 for Sunday; for a Wednesday (4) day becomes
		// 3, the calendar steps back to Sunday, and the loop then adds Monday to Sunday. For a
		// Sunday it steps back 7, so that Sunday becomes the last entry.
		day = day == Calendar.SUNDAY ? 7 : (day - 1);
		
		c.add(Calendar.DATE, -day);
		for (int i = 1; i <= 7; i++) {
			c.add(Calendar.DATE, 1);
			dateList.add(c.getTime());
		}
		return dateList;
	}
	/**
	 * Same Monday-first calculation as getCurWeek, run on the date seven days later, which gives
	 * the following week.
	 */
	private List<Date> getNextWeek(final Date date) {
		List<Date> dateList = new ArrayList<Date>();
		Calendar c = Calendar.getInstance();
		c.setTime(DoctorUtil.stringToDate(
				DATE_FORMART_PATTERN, DATE_FORMAT.format(date)));
		c.add(Calendar.DATE, 7);
		int day = c.get(Calendar.DAY_OF_WEEK);
		day = day == Calendar.SUNDAY ? 7 : (day - 1);
		c.add(Calendar.DATE, -day);
		for (int i = 1; i <= 7; i++) {
			c.add(Calendar.DATE, 1);
			dateList.add(c.getTime());
		}
		return dateList;
	}
	
	/**
	 * Rebuilds the lookup map from result and then redraws all fourteen cells of each week.
	 */
	protected void showDoctorDutyResult(ArrayList<Doctor> result) {
		initDoctorDutyShowData(result);
		showDoctorDutyData(doctorDutyShow, curWeekLayout.dutyAMlayout01,
				curWeekLayout.dutyAMlayout02, curWeekLayout.dutyAMlayout03,
				curWeekLayout.dutyAMlayout04, curWeekLayout.dutyAMlayout05,
				curWeekLayout.dutyAMlayout06, curWeekLayout.dutyAMlayout07,
				curWeekLayout.dutyPMlayout01, curWeekLayout.dutyPMlayout02,
				curWeekLayout.dutyPMlayout03, curWeekLayout.dutyPMlayout04,
				curWeekLayout.dutyPMlayout05, curWeekLayout.dutyPMlayout06,
				curWeekLayout.dutyPMlayout07);
		showDoctorDutyData(doctorDutyShow, nextWeekLayout.dutyAMlayout01,
				nextWeekLayout.dutyAMlayout02, nextWeekLayout.dutyAMlayout03,
				nextWeekLayout.dutyAMlayout04, nextWeekLayout.dutyAMlayout05,
				nextWeekLayout.dutyAMlayout06, nextWeekLayout.dutyAMlayout07,
				nextWeekLayout.dutyPMlayout01, nextWeekLayout.dutyPMlayout02,
				nextWeekLayout.dutyPMlayout03, nextWeekLayout.dutyPMlayout04,
				nextWeekLayout.dutyPMlayout05, nextWeekLayout.dutyPMlayout06,
				nextWeekLayout.dutyPMlayout07);
		findViewById(R.id.root_view).invalidate();
	}
	/**
	 * For each cell, empties it, then fills it with the doctors stored under its date tag and
	 * shift tag; cells without matching data stay empty.
	 */
	private void showDoctorDutyData(HashMap<Date, HashMap<String, ArrayList<Doctor>>> dutyDoctors, LinearLayout... dutyLayouts) {
		HashMap<String, ArrayList<Doctor>> curWeekDutyMap;
		ArrayList<Doctor> doctors;
		for (LinearLayout dutyLayout : dutyLayouts) {
			dutyLayout.removeAllViews();
			// The tag holds a midnight Date from getCurWeek or getNextWeek, and HashMap lookup
			// matches it against keys of the same instant.
			curWeekDutyMap = dutyDoctors.get(dutyLayout.getTag(R.id.doctor_duty_tag_date));
			if (curWeekDutyMap == null) {
				continue;
			}
			doctors = curWeekDutyMap.get(dutyLayout.getTag(R.id.doctor_duty_tag_duty));
			if (doctors == null || doctors.isEmpty()) {
				continue;
			}
			showDoctors(dutyLayout, doctors);
		}
		
	}

	/**
	 * Adds one centred, single-line, 12sp TextView per doctor in list order; a null or empty name
	 * gives a blank row.
	 */
	private void showDoctors(LinearLayout dutyLayout, ArrayList<Doctor> doctors) {
		TextView doctorTextView;
		for (Doctor doc : doctors) {
			doctorTextView = new TextView(this);
			doctorTextView.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			doctorTextView.setGravity(Gravity.CENTER);
			doctorTextView.setSingleLine(true);
			doctorTextView.setTextSize(12);
			// Only STOP changes the colour; any other value, including null, keeps the default
			// text colour.
			if (doc.is_valid != null && doc.is_valid.equals(STOP)) {
				doctorTextView.setTextColor(getResources().getColor(R.color.doctor_duty_stop));
			}
			doctorTextView.setText(TextUtils.isEmpty(doc.doctor_name)?"":doc.doctor_name);
			dutyLayout.addView(doctorTextView);
		}
	}
	/**
	 * Seeds empty AM and PM lists for every shown date, then places each doctor; records with no
	 * shift, an unparsable date, a date outside the two weeks or a shift other than AM or PM are
	 * skipped.
	 */
	private void initDoctorDutyShowData(ArrayList<Doctor> doctors) {
		doctorDutyShow.clear();
		HashMap<String, ArrayList<Doctor>> dutyMap;
		for (Date date : curWeek) {
			dutyMap = new HashMap<String, ArrayList<Doctor>>();
			dutyMap.put(AM, new ArrayList<Doctor>());
			dutyMap.put(PM, new ArrayList<Doctor>());
			doctorDutyShow.put(date, dutyMap);
		}
		for (Date date : nextWeek) {
			dutyMap = new HashMap<String, ArrayList<Doctor>>();
			dutyMap.put(AM, new ArrayList<Doctor>());
			dutyMap.put(PM, new ArrayList<Doctor>());
			doctorDutyShow.put(date, dutyMap);
		}
		Date d;
		for (Doctor doc : doctors) {
			// Parsed with the same pattern as the seeded keys, so a duty_date such as "2024-03-05"
			// finds the key for that day.
			d = DoctorUtil.stringToDate(DATE_FORMART_PATTERN, doc.duty_date);
			if (TextUtils.isEmpty(doc.duty_arrange) || d == null) {
				continue;
			}
			dutyMap = doctorDutyShow.get(d);
			if (dutyMap == null) {
				continue;
			}
			ArrayList<Doctor> doctorList = dutyMap
					.get(doc.duty_arrange);
			if (doctorList == null) {
				continue;
			}
			// Uses Doctor.equals, so the same doctor_id appears once per shift cell; records with
			// a null doctor_id never match and are all added.
			if (!doctorList.contains(doc)) {
				doctorList.add(doc);
			}
		}
	}
	
	/**
	 * One duty record parsed by Gson from the server reply; field names match the JSON keys.
	 */
	public static class Doctor implements HttpRequestResult.DataCheck {
		public String doctor_id;
		public String doctor_name;
		public String is_valid;
		public String duty_arrange;
		public String duty_date;
		
		@Override
		public boolean equals(Object o) {
			if (o instanceof Doctor) {
				return equals((Doctor) o);
			}
			return super.equals(o);
		}
		/**
		 * Equality is by doctor_id alone and is false whenever this doctor_id is null.
		 */
		public boolean equals(Doctor d) {
			return doctor_id != null && doctor_id.equals(d.doctor_id);
		}

		@Override
		public boolean checkValidity() {
			return false;
		}
	}
	/**
	 * Holds the views of one week grid: header, seven day headers and seven morning and seven
	 * afternoon cells, numbered 01 to 07 for Monday to Sunday.
	 */
	public static class WeekLayout {
		public TextView todayView;
		public View weekTitlesLayout;
		public WeekDate weekDate01;
		public WeekDate weekDate02;
		public WeekDate weekDate03;
		public WeekDate weekDate04;
		public WeekDate weekDate05;
		public WeekDate weekDate06;
		public WeekDate weekDate07;
		public LinearLayout dutyAMlayout01;
		public LinearLayout dutyAMlayout02;
		public LinearLayout dutyAMlayout03;
		public LinearLayout dutyAMlayout04;
		public LinearLayout dutyAMlayout05;
		public LinearLayout dutyAMlayout06;
		public LinearLayout dutyAMlayout07;
		public LinearLayout dutyPMlayout01;
		public LinearLayout dutyPMlayout02;
		public LinearLayout dutyPMlayout03;
		public LinearLayout dutyPMlayout04;
		public LinearLayout dutyPMlayout05;
		public LinearLayout dutyPMlayout06;
		public LinearLayout dutyPMlayout07;
		public static class WeekDate {
			public TextView dateView;
			public ImageView weekPointView;
			public Date date;
		}
	}
	
	/**
	 * Has the same field names as the HttpRequestResult fields that the reply handler reads:
	 * result, message and data_list.
	 */
	public class Result {
		int result;
		String message;
		ArrayList<Doctor> data_list;
	}
}
