/*
 * Shows a patient's itemized charges as a list with a total, for the hosting
 * UserAllCostDetailActivity, which runs the queries and holds the last loaded CostDetail. onAttach
 * takes the activity and its treat type. onCreateView builds the list, its empty view and the date
 * search bar. onViewCreated registers a listener that routes delivered results into setCostDetail,
 * then either shows the activity's cached result or starts a query through searchData. When the
 * treat type is "2", the start and end date fields are sent with each query; both default to today
 * and are changed through a date dialog. Otherwise the query carries null dates.
 */
package com.valdavel.doctorQH.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.UserAllCostDetailActivity;
import com.valdavel.doctorQH.fragment.base.BaseFragment;
import com.valdavel.doctorQH.lib.DatePicker;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.valdavel.doctorQH.view.DatePickerDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * 费用明细
 */
public class CostDetailDetailFragment extends BaseFragment implements View.OnClickListener{

    /**
     * Set in onAttach, which throws for any other activity type; used afterwards for queries, the
     * cached result and the callback.
     */
    private UserAllCostDetailActivity mParent;
	private ListView listView;
	/**
	 * Handed to the adapter when it is created; setCostDetail later points the adapter at other
	 * lists, so this one only serves as the initial empty data.
	 */
	private ArrayList<CostDetailItem> detailItems = new ArrayList<CostDetailDetailFragment.CostDetailItem>();
	private CostDetailAdapter adapter;
	private View empty_view;
	private TextView empty_text;
	private ProgressBar empty_progress;
	private TextView totalFeeView;
	private View searchLayout;
	private TextView startDateView;
	private TextView endDateView;
	private TextView searchView;
	
	/**
	 * Copied from the activity on attach; the value "2" shows the date search bar and makes
	 * searchData send the two dates.
	 */
	private String treatType;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof UserAllCostDetailActivity) {
        	mParent = (UserAllCostDetailActivity) activity;
			treatType = mParent.getTreatType();
        } else {
            throw new RuntimeException("This activity can not call the Fragment.");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cost_detail, container, false);
		listView = (ListView) view.findViewById(R.id.cost_detail_list);
		adapter = new CostDetailAdapter(mParent, detailItems);
		listView.setAdapter(adapter);
		// Inflated on its own and added to the list's parent so the ListView can show it whenever
		// the adapter has no rows; searchData and setCostDetail toggle its progress bar and text.
		empty_view = LayoutInflater.from(mParent).inflate(R.layout.list_empty_view,null);
		empty_text = (TextView)empty_view.findViewById(R.id.empty_text);
		empty_progress = (ProgressBar)empty_view.findViewById(R.id.empty_progress);
		((ViewGroup)listView.getParent()).addView(empty_view);
		listView.setEmptyView(empty_view);
		
		searchLayout = view.findViewById(R.id.search_layout);
		
		startDateView = (TextView) view.findViewById(R.id.start_date);
		// Both fields start as today's date in yyyy-MM-dd, the same pattern showDatePicker parses
		// back when the dialog opens.
		startDateView.setText(DoctorUtil.formatDate("yyyy-MM-dd", new Date()));
		startDateView.setOnClickListener(this);
		
		endDateView = (TextView) view.findViewById(R.id.end_date);
		endDateView.setText(DoctorUtil.formatDate("yyyy-MM-dd", new Date()));
		endDateView.setOnClickListener(this);
		
		searchView = (TextView) view.findViewById(R.id.search);
		searchView.setOnClickListener(this);
		
		totalFeeView = (TextView) view.findViewById(R.id.total_fee);
		
		//treatType 为 "2" 时显示查询控件
		if("2".equals(treatType)){
			searchLayout.setVisibility(View.VISIBLE);
		}else{
			searchLayout.setVisibility(View.GONE);
		}
		return view;
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        /*构造回调，在Activity中调用*/
        mParent.setOnCostDetailCallBack(new OnCostDetailListener() {
            @Override
            public void onCostDetail(CostDetail detail) {
                setCostDetail(detail);
            }
        });

        // A result already held by the activity is shown directly; a new query starts only when it
        // holds none.
        CostDetail costDetail = mParent.getCostDetail();
        if (costDetail == null) {
        	searchData();
        } else {
            setCostDetail(costDetail);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // Nulls the support Fragment's private mChildFragmentManager field by reflection after
            // detaching. If the field is missing or inaccessible, the exception is rethrown as a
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

    /**
     * Ends the loading state by hiding the progress bar and showing the empty text, then fills the
     * total and the rows. A null detail or null data_list gives an empty list, and a null
     * total_fee gives an empty total; for example, total_fee "35.5" is shown as "¥ 35.5".
     */
    private void setCostDetail(CostDetail detail) {
        empty_progress.setVisibility(View.GONE);
        empty_text.setVisibility(View.VISIBLE);
        if (detail != null) {
        	totalFeeView.setText(detail.total_fee == null ? "" : "¥ "+detail.total_fee);
        	adapter.setData(detail.data_list == null ? new ArrayList<CostDetailItem>() : detail.data_list);
        	adapter.notifyDataSetChanged();
        } else {
        	totalFeeView.setText("");
        	adapter.setData(new ArrayList<CostDetailItem>());
        	adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        // The two date fields and the search button share this listener, and the view id selects
        // the action.
        switch (v.getId()) {
		case R.id.start_date:
			showDatePicker(startDateView);
			break;
		case R.id.end_date:
			showDatePicker(endDateView);
			break;
		case R.id.search:
			searchData();
			break;
		default:
			break;
		}
    }
	
	/**
	 * 显示日期对话框
	 */
	private void showDatePicker(final TextView tv_date){
		int year;
		int month;
		int day;
		Calendar c = Calendar.getInstance();
		// Opens the dialog on the date already shown in the field. If that text does not parse,
		// the calendar stays at the current time.
		Date date = DoctorUtil.stringToDate("yyyy-MM-dd", tv_date.getText().toString());
		if(date !=null){
			c.setTime(date);
		}
		DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
			
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				// Writes the picked date back into the field that opened the dialog, which is the
				// text searchData reads on the next search.
				tv_date.setText(DoctorUtil.formatDate("yyyy-MM-dd", year, monthOfYear, dayOfMonth));
			}
		};
		year = c.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based (March gives 2) and is passed to the dialog unchanged.
		month = c.get(Calendar.MONTH);
		day = c.get(Calendar.DAY_OF_MONTH);
		DatePickerDialog dpd;
		//Build.VERSION.SDK_INT 不低于11 时使用 Holo 浅色主题
		if(Build.VERSION.SDK_INT>=11){
			dpd = new DatePickerDialog(mParent,AlertDialog.THEME_HOLO_LIGHT,"请选择预约日期",dateSetListener,year, month, day);
		}else{
			dpd = new DatePickerDialog(mParent,"请选择预约日期",dateSetListener,year, month, day);
		}
		dpd.show();
	}
	
	/**
	 * 根据起止时间查询数据
	 */
	private void searchData(){
		// Both the progress bar and the empty text are hidden while the query runs, so an empty
		// list shows neither until setCostDetail is called.
		empty_progress.setVisibility(View.GONE);
		empty_text.setVisibility(View.GONE);
		if("2".equals(treatType)){
			String startDate = startDateView.getText().toString();
			String endDate = endDateView.getText().toString();
			// The dates are sent exactly as the two fields display them.
			mParent.getCostDetailDetail(startDate, endDate);
		}else{
			mParent.getCostDetailDetail(null, null);
		}
	}

    /**
     * Callback through which the activity hands a loaded CostDetail to setCostDetail, which also
     * accepts null.
     */
    public interface OnCostDetailListener {
        void onCostDetail(CostDetail costDetail);
    }

    /**
     * Holder for one charge query's result; a non-static inner class, so each instance is tied to
     * an enclosing fragment.
     */
    public class CostDetail {
		public int result;
		public String message;
        public String total_fee;
        public ArrayList<CostDetailItem> data_list;
	}
	
	/**
	 * One charge row; fee and price start at -1 until assigned.
	 */
	public class CostDetailItem{
        public String item_name;
        public String spec;
        public String qty;
        public String unit;
        public double fee = -1;
        public double price = -1;
	}



	/**
	 * Feeds CostDetailItem rows to the ListView, one row layout per item, reading from whichever
	 * list setData last supplied.
	 */
	class CostDetailAdapter extends BaseAdapter{
		private ArrayList<CostDetailItem> detailItems;
		private LayoutInflater inflater;
		private Context c;
		private viewHolder holder;
		
		public CostDetailAdapter(Context c, ArrayList<CostDetailItem> detailItems){
			this.c = c;
			this.detailItems = detailItems;
			inflater = LayoutInflater.from(c);
		}
		
		/**
		 * 填充数据.
		 * @param detailItems
		 */
		public void setData(ArrayList<CostDetailItem> detailItems){
			// Replaces the list reference without copying it; the caller must then call
			// notifyDataSetChanged, as setCostDetail does.
			this.detailItems = detailItems;
		}
		
		@Override
		public int getCount() {
			return detailItems.size();
		}

		@Override
		public CostDetailItem getItem(int position) {
			return detailItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh holder is created on every call but is replaced by the stored tag when a row
			// view is recycled, so only newly inflated rows keep it.
			holder = new viewHolder();
			CostDetailItem detailItem = getItem(position);
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.fragment_cost_detail_item, parent, false);
				holder.itme_name = (TextView) convertView.findViewById(R.id.itme_name);
				holder.fee = (TextView) convertView.findViewById(R.id.fee);
				holder.unit = (TextView) convertView.findViewById(R.id.unit);
				convertView.setTag(holder);
			} else {
				holder = (viewHolder) convertView.getTag();
			}
			
			if(TextUtils.isEmpty(detailItem.spec)){
				holder.itme_name.setText(detailItem.item_name);
			}else{
				// A non-empty spec is appended in full-width parentheses, e.g. name "A" with spec
				// "B" shows "A（B）".
				holder.itme_name.setText(String.format("%s（%s）",detailItem.item_name, detailItem.spec));
			}
	            
	        // The double is concatenated directly, so 12.5 shows "¥ 12.5" and 3 shows "¥ 3.0".
	        holder.fee.setText("¥ "+detailItem.fee);
	        if (TextUtils.isEmpty(detailItem.unit)) {
	        	holder.unit.setText("数量："+detailItem.qty);
			}else{
	        	// With a unit, qty "2" and unit "box" show "数量：2 × box"; without a unit only the
	        	// quantity follows the label.
	        	holder.unit.setText("数量："+detailItem.qty+" × "+detailItem.unit);
	        }
			return convertView;
		}
		
		public class viewHolder{
			public TextView itme_name;
			public TextView unit;
			public TextView fee;
		}
	}

}
