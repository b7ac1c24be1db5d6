/*
 * Lists a hospital's departments, lets the user filter them by name and optionally pick a
 * treatment date, then acts on the tapped department. The int argument "startActivityForResult"
 * picks the mode. At 0, the hospital comes from preferences, the filter bar is shown, and a tap
 * stores the department and opens SubscribeDoctorActivity, after any department notice is
 * confirmed. Any other value takes the hospital from the arguments, hides the filter bar, and
 * returns the department to the caller as the activity result. The department list is filled once,
 * after the views exist, by a request whose code depends on the mode; the empty view shows a
 * spinner until a failure or an empty answer switches it to text.
 */
package com.valdavel.doctorQH.fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.SubscribeDoctorActivity;
import com.valdavel.doctorQH.adapter.ChooseAdapter;
import com.valdavel.doctorQH.fragment.base.BaseFragment;
import com.valdavel.doctorQH.model.HttpRequestCallBackSimpleNoDialog;
import com.valdavel.doctorQH.model.HttpRequestResult;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.valdavel.doctorQH.util.LogUtil;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;

public class ChooseDepartMentFragment extends BaseFragment {
	private AppCompatActivity mActivity;
	/**
	 * Replaced by updateListView on every filter change, so it may point at a filtered copy rather
	 * than departments.
	 */
	private ChooseAdapter<DepartMent> leftAdapter;
	private ListView listView;
	private SharedPreferences prefs;
	private String hos_name;
	private String hos_code;
	private String area_code;
	private String token;
	private View empty_view;
	private TextView empty_text;
	private ProgressBar empty_progress;
	private View screenLayout;
	private EditText screen_name;
	private TextView screen_time;
	/**
	 * Mode from the arguments: 0 is the browse flow; 2 and 3 select other request codes and also
	 * return the choice to the caller.
	 */
	private int startActivityForResult;
	private int cYear;
	private int cMonth;
	private int cDay;
	/**
	 * Set only after the user picks a date, as "year-month-day" without zero padding. It stays
	 * null otherwise and is then not sent.
	 */
	private String treate_date;
	/**
	 * Full list from the server; the filter always works from this list, not from what is shown.
	 */
	private ArrayList<DepartMent> departments;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = (AppCompatActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The empty view is inflated without a parent and then added to the list's parent, since a
		// ListView empty view must sit in the layout to be shown.
		empty_view = inflater.inflate(R.layout.list_empty_view, null);
		empty_text = (TextView) empty_view.findViewById(R.id.empty_text);
		empty_progress = (ProgressBar) empty_view.findViewById(R.id.empty_progress);
		View view = inflater.inflate(R.layout.fragment_department, container, false);
		listView = (ListView) view.findViewById(R.id.choose_list_left);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setItemsCanFocus(true);
		((ViewGroup) listView.getParent()).addView(empty_view);
		listView.setEmptyView(empty_view);
		// Starts in the loading state; the request callbacks switch it to the text state when
		// nothing can be shown.
		empty_progress.setVisibility(View.VISIBLE);
		empty_text.setVisibility(View.GONE);

		screenLayout = view.findViewById(R.id.screen);
		startActivityForResult = getArguments().getInt("startActivityForResult");
		// 根据启动的方式信息隐藏和显示日期
		if (startActivityForResult != 0) {
			screenLayout.setVisibility(View.GONE);
		} else {
			screenLayout.setVisibility(View.VISIBLE);
		}
		screen_name = (EditText) view.findViewById(R.id.screen_name);
		screen_time = (TextView) view.findViewById(R.id.screen_time);
		// Filtering runs on every edit in onTextChanged; the other two callbacks do nothing.
		screen_name.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				updateListView(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		initDate();
		screen_time.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new listener is made each time the date field is tapped, so its counter starts
				// at 0 for each dialog.
				DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
					// 只处理第一次回调
					int index = 0;
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						// The picked date is always kept as the dialog's next starting date, even
						// when the label is not updated.
						cYear = year;
						cMonth = monthOfYear;
						cDay = dayOfMonth;
						// Only the first callback of each dialog updates the label and
						// treate_date. Later callbacks just bump the counter.
						if (index < 1) {
							// monthOfYear is zero-based, so day 5 of monthOfYear 2 shows as "3月5日"
							// and becomes "Y-3-5" for year Y.
							String showTime = year + "年" + (monthOfYear + 1) + "月" + dayOfMonth + "日";
							treate_date = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
							screen_time.setText(showTime);
						}
						index++;
					}
				};
				DatePickerDialog dialog = new DatePickerDialog(mActivity, 0, listener, cYear, cMonth, cDay);
				dialog.show();
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 判断是首页查询医生的方式进入还是更换科室的方式进入
				if (startActivityForResult == 0) {
					// The item comes from the list's current adapter, so positions stay right
					// while a filter is applied.
					final DepartMent department = (DepartMent) parent.getAdapter().getItem(position);
					// A department with a notice first shows it, and it continues only when the
					// user confirms. Dismissing the dialog another way leaves the user on the
					// list.
					if (!TextUtils.isEmpty(department.seedr_note)) {
						String note = department.seedr_note;
						new SweetAlertDialog(mActivity, SweetAlertDialog.WARNING_TYPE).setTitleText("温馨提示").setContentText(note).setConfirmText("确定").setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
							@Override
							public void onClick(SweetAlertDialog sweetAlertDialog) {
								sweetAlertDialog.dismiss();
								gotoChooseNext(department);
							}
						}).show();
						return;
					}
					gotoChooseNext(department);
				} else {
					final DepartMent department = (DepartMent) parent.getAdapter().getItem(position);
					Intent intent = new Intent();
					intent.putExtra("department_code", department.dept_code);
					intent.putExtra("department_name", department.dept_name);
					intent.putExtra("room_id", department.room_id);
					// In the return modes, the department code, name and room id go back to the
					// calling activity, which then closes.
					mActivity.setResult(Activity.RESULT_OK, intent);
					mActivity.finish();
					mActivity.overridePendingTransition(0, 0);
				}
			}

		});
		return view;
	}

	/**
	 * Seeds the date picker with today's date when the view is built.
	 */
	private void initDate() {
		Calendar c = Calendar.getInstance();
		cYear = c.get(Calendar.YEAR);
		cMonth = c.get(Calendar.MONTH);
		cDay = c.get(Calendar.DAY_OF_MONTH);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = mActivity.getSharedPreferences("com.valdavel.doctorQH", Context.MODE_PRIVATE);
		Bundle bundle = getArguments();
		// Arguments are read before the view exists because the mode decides where the hospital
		// comes from.
		startActivityForResult = bundle.getInt("startActivityForResult");
		if (startActivityForResult != 0) {
			hos_name = bundle.getString("hospital_name");
			hos_code = bundle.getString("hospital_code");
		} else {
			// Only this mode reads area_code, so only it can send area_code in the request.
			hos_name = prefs.getString("hospital_name", null);
			hos_code = prefs.getString("hospital_code", null);
			area_code = prefs.getString("area_code", null);
		}
		token = prefs.getString("token", null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The list is created here, after onCreateView has set listView, and is shared with the
		// adapter so appending to it updates the screen.
		departments = new ArrayList<DepartMent>();
		leftAdapter = new ChooseAdapter<DepartMent>(mActivity, R.layout.choose_department_item, departments);
		listView.setAdapter(leftAdapter);
		getDepartmentData();
	}

	// 请求科室信息数据
	private void getDepartmentData() {
		JsonObject object = DoctorUtil.getHttpDefaultJsonParam(getActivity());
		String commonCode;
		// Mode 2 uses "S_00108", mode 3 uses "S_00103", and every other value uses "S_01020".
		if (startActivityForResult == 2) {
			commonCode = "S_00108";
		} else if (startActivityForResult == 3) {
			commonCode = "S_00103";
		} else {
			commonCode = "S_01020";
		}
		object.addProperty("hos_code", hos_code);
		if (!TextUtils.isEmpty(area_code)) {
			object.addProperty("area_code", area_code);
		}

		object.addProperty("token", token);
		LogUtil.e(commonCode, "hos_code:" + hos_code);
		httpRequest("http://app.example:8088/rmc/mobile/web", object, commonCode, new HttpRequestCallBackSimpleNoDialog(this) {
			@Override
			public void error(Object obj) {
				// Errors are posted to errorHandler instead of handled here; what = 1 is not
				// checked by the handler.
				Message message = new Message();
				message.what = 1;
				message.obj = obj;
				errorHandler.sendMessage(message);
			}

			@Override
			public void onReturnString(String returnString) {
				LogUtil.e("S_01020", "returnString:" + returnString);
				HttpRequestResult result = gson.fromJson(returnString, new TypeToken<HttpRequestResult<DepartMent>>() {
				}.getType());
				if (result != null) {
					if (result.result == 1) {
						if (result.data_list != null && result.data_list.size() > 0) {
							// 进行显示
							if (startActivityForResult == 2) {
								DepartMent newM = new DepartMent();
								newM.dept_name = "所有科室";
								departments.add(newM);
							}
							departments.addAll(result.data_list);
							leftAdapter.notifyDataSetChanged();
						} else {
							// A successful answer with no departments stops the spinner and shows
							// the empty text.
							empty_text.setVisibility(View.VISIBLE);
							empty_progress.setVisibility(View.GONE);
						}
					} else {
						// Goes through the error override above, so it also ends up in
						// errorHandler.
						error(TextUtils.isEmpty(result.message) ? "失败" : result.message);
					}
				} else {
					// An unparseable or empty answer also ends the loading state.
					empty_text.setVisibility(View.VISIBLE);
					empty_progress.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * A Handler made with no looper runs on the thread that built this fragment. It switches to
	 * the empty text and shows the message in an error dialog. msg.obj must be a String or the
	 * cast throws.
	 */
	private Handler errorHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			empty_text.setVisibility(View.VISIBLE);
			empty_progress.setVisibility(View.GONE);
			String result = (String) msg.obj;
			new SweetAlertDialog(mActivity, SweetAlertDialog.ERROR_TYPE).setContentText(result).setConfirmText("确认").setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
				@Override
				public void onClick(SweetAlertDialog sweetAlertDialog) {
					sweetAlertDialog.dismiss();
				}
			}).show();
		};
	};

	public class DepartMent implements HttpRequestResult.DataCheck {

		public String dept_code;
		public String dept_name;
		public String room_id;
		public String seedr_note;

		@Override
		public String toString() {
			// Returns an empty string instead of null for entries without a name.
			return dept_name == null ? "" : dept_name;
		}

		@Override
		public boolean checkValidity() {
			return false;
		}

	}

	@Override
	public void onDetach() {
		super.onDetach();
		try {
			// Clears the private child fragment manager field in the support Fragment class by
			// reflection. If the field is missing or cannot be set, detach fails with a
			// RuntimeException.
			Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
			childFragmentManager.setAccessible(true);
			childFragmentManager.set(this, null);
		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	private void gotoChooseNext(DepartMent department) {
		// commit writes the chosen department to preferences synchronously, before the next
		// activity starts.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("department_code", department.dept_code);
		editor.putString("department_name", department.dept_name);
		editor.commit();

		Intent intent = new Intent(mActivity, SubscribeDoctorActivity.class);
		intent.putExtra("department_name", department.dept_name);
		intent.putExtra("department_code", department.dept_code);
		// The date goes to SubscribeDoctorActivity only if the user picked one.
		if (!TextUtils.isEmpty(treate_date)) {
			intent.putExtra("treat_date", treate_date);
		}
		intent.putExtra("room_id", department.room_id);
		startActivity(intent);
		mActivity.overridePendingTransition(0, 0);
	}

	/**
	 * 按科室名称过滤并更新ListView
	 * 
	 * @param sfzh
	 *            科室名称关键字
	 */
	private void updateListView(String sfzh) {
		// An empty query brings back the full list in a new adapter.
		if (TextUtils.isEmpty(sfzh)) {
			leftAdapter = new ChooseAdapter<DepartMent>(mActivity, R.layout.choose_department_item, departments);
			listView.setAdapter(leftAdapter);
		} else {
			ArrayList<DepartMent> cacheList = new ArrayList<ChooseDepartMentFragment.DepartMent>();
			// When nothing is loaded yet, the current adapter is kept as it is.
			if (departments != null && !departments.isEmpty()) {
				for (DepartMent departMent : departments) {
					if (departMent != null) {
						// Matching is a case-sensitive substring test on the department name, so
						// "科" keeps every name containing that character.
						if (departMent.dept_name.contains(sfzh)) {
							cacheList.add(departMent);
						}
					}
				}
				leftAdapter = new ChooseAdapter<DepartMent>(mActivity, R.layout.choose_department_item, cacheList);
				listView.setAdapter(leftAdapter);
			}
		}
	}
}
