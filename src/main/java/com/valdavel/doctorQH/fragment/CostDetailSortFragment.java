/*
 * Shows charges grouped by category in a grid, with a category total, for the hosting
 * UserAllCostDetailActivity, which loads and holds the last CostSort. onViewCreated registers a
 * listener that routes delivered results into setCostSort. It then either shows the activity's
 * cached result, or shows the progress bar and asks the activity to load. setCostSort fills the
 * grid and the total line. totalFee sums item fees through add, which adds BigDecimal values built
 * from each double's decimal string.
 */
package com.valdavel.doctorQH.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.UserAllCostDetailActivity;
import com.valdavel.doctorQH.fragment.base.BaseFragment;
import com.valdavel.doctorQH.util.DoctorUtil;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * 费用分类
 */
public class CostDetailSortFragment extends BaseFragment {

    /**
     * Set in onAttach, which throws for any other activity type; provides the cached CostSort,
     * loading and the callback.
     */
    private UserAllCostDetailActivity mParent;
    private GridView costSortView;
    private CostSortAdapter adapter;
    private View empty_view;
	private TextView empty_text;
	private ProgressBar empty_progress;
	private TextView total_fee;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof UserAllCostDetailActivity) {
            mParent = (UserAllCostDetailActivity) activity;
        } else {
            throw new RuntimeException("This activity can not call CostDetailSortFragment.class.");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    	View view = inflater.inflate(R.layout.fragment_cost_sort, container, false);
        total_fee = (TextView)view.findViewById(R.id.total_fee);
		costSortView = (GridView) view.findViewById(R.id.cost_sort_view);
		adapter = new CostSortAdapter(mParent, new ArrayList<CostSortItem>());
		costSortView.setAdapter(adapter);
		// Inflated on its own and added to the grid's parent so the GridView shows it while the
		// adapter has no items.
		empty_view = LayoutInflater.from(mParent).inflate(R.layout.list_empty_view,null);
		empty_text = (TextView)empty_view.findViewById(R.id.empty_text);
		empty_progress = (ProgressBar)empty_view.findViewById(R.id.empty_progress);
		((ViewGroup)costSortView.getParent()).addView(empty_view);
		costSortView.setEmptyView(empty_view);
        return view;
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registered before any load is requested below, so a result delivered through this
        // callback reaches setCostSort.
        mParent.setOnCostSortCallBack(new OnCostSortListener(){
			@Override
			public void onCostSort(CostSort costSort) {
				setCostSort(costSort);
			}
        });
        // A result already held by the activity is shown directly; otherwise the progress bar
        // shows until setCostSort runs.
        CostSort costSort = mParent.getCostSort();
        if (costSort == null) {
			empty_progress.setVisibility(View.VISIBLE);
			empty_text.setVisibility(View.GONE);
			mParent.getCostDetailSort();
        } else {
        	setCostSort(costSort);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // Nulls the support Fragment's private mChildFragmentManager field by reflection after
            // detaching; lookup or access failures are rethrown as RuntimeException.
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
     * 填充数据.
     * @param costSort
     */
    private void setCostSort(CostSort costSort) {
    	// Hides the progress bar and shows the empty text first, so an empty result leaves the
    	// empty message visible under the grid.
    	empty_progress.setVisibility(View.GONE);
    	empty_text.setVisibility(View.VISIBLE);
        if (costSort != null) {
        	// The total is shown only for a non-null result; with a null result it is hidden.
        	total_fee.setVisibility(View.VISIBLE);
        	// The sum is printed through String.valueOf(double), so items of 10 and 2.5 show
        	// "分类合计：¥ 12.5", and an empty list shows "分类合计：¥ 0.0".
        	total_fee.setText("分类合计：¥ "+String.valueOf(totalFee(costSort)));
        	adapter.setData(costSort.data_list == null ? new ArrayList<CostSortItem>() : costSort.data_list);
        	adapter.notifyDataSetChanged();
        } else {
        	total_fee.setVisibility(View.GONE);
        	adapter.setData(new ArrayList<CostSortItem>());
        	adapter.notifyDataSetChanged();
        }
    }
    
    /**
     * 计算分类费用合计
     * @param costSort　费用分类
     * @return 各分类费用之和
     */
    private double totalFee(CostSort costSort){
    	// Starts at 0, so a null or empty data_list returns 0.
    	double fee = 0;
    	ArrayList<CostSortItem> arrayList = costSort.data_list;
    	if (arrayList != null && arrayList.size() > 0) {
        	double dFee = 0;
    		for (CostSortItem costSortItem : arrayList) {
    			// Items whose fee was missing keep the -1 default and are counted as 0.
    			dFee = costSortItem.fee == -1 ? 0 : costSortItem.fee;
    			//用 BigDecimal 相加，避免浮点误差
    			fee = add(fee, dFee);
			}
    		return fee;
		}else{
    		return fee;
    	}
    }


    /**
     * Result of a category query; a non-static inner class, so each instance is tied to an
     * enclosing fragment.
     */
    public class CostSort {
        public int result;
        public String message;
        public ArrayList<CostSortItem> data_list;
    }


    /**
     * One category and its fee; fee stays -1 until assigned, and both the total and the grid show
     * that as 0.
     */
    public class CostSortItem {
        public String fee_type;
        public double fee = -1;
    }





	/**
	 * Feeds CostSortItem cells to the GridView from whichever list setData last supplied.
	 */
	class CostSortAdapter extends BaseAdapter{
		private ArrayList<CostSortItem> costSortItems;
		private LayoutInflater inflater;
		private Context c;
		private viewHolder holder;

		public CostSortAdapter(Context c, ArrayList<CostSortItem> costSortItems){
			this.c = c;
			this.costSortItems = costSortItems;
			inflater = LayoutInflater.from(c);
		}

		/**
		 * 填充数据.
		 * @param costSortItems
		 */
		public void setData(ArrayList<CostSortItem> costSortItems){
			// Stores the reference without copying; notifyDataSetChanged must follow, as
			// setCostSort does.
			this.costSortItems = costSortItems;
		}

		@Override
		public int getCount() {
			return costSortItems.size();
		}

		@Override
		public CostSortItem getItem(int position) {
			return costSortItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh holder is created on each call but is replaced by the stored tag when a cell
			// view is recycled.
			holder = new viewHolder();
			CostSortItem costSortItems = getItem(position);
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.fragment_cost_sort_item, parent, false);
				holder.item_name = (TextView) convertView.findViewById(R.id.item_name);
				holder.fee = (TextView) convertView.findViewById(R.id.fee);
				convertView.setTag(holder);
			} else {
				holder = (viewHolder) convertView.getTag();
			}
			if (holder.item_name != null) {
				holder.item_name.setText(costSortItems.fee_type);
			}
			if (holder.fee != null) {
				// A -1 fee becomes 0.0 before formatting, so the string " ¥0.0" goes to
				// DoctorUtil.subZeroAndDot, while 12.5 goes as " ¥12.5".
				holder.fee.setText(DoctorUtil.subZeroAndDot(String.format(" ¥%s", String.valueOf(costSortItems.fee == -1 ? 0 : costSortItems.fee))));
			}
			return convertView;
		}

		public class viewHolder{
			public TextView item_name;
			public TextView fee;
		}
	}

	/**
	 * 精确计算相加后的结果( 相加操作 )
	 * @param v1
	 *            被相加数
	 * @param v2
	 *            相加数
	 * @return 两个参数的和
	 */
	public static Double add(Double v1, Double v2) {
		// Each Double is converted through its shortest decimal string rather than its exact
		// binary value, so 0.1 becomes exactly 0.1. Passing double values autoboxes them.
		BigDecimal b1 = new BigDecimal(v1.toString());
		BigDecimal b2 = new BigDecimal(v2.toString());
		return new Double(b1.add(b2).doubleValue());
	}
	
	/**
	 * Called by the activity with a loaded CostSort. setCostSort accepts null, then hides the
	 * total and empties the grid.
	 */
	public interface OnCostSortListener{
		public void onCostSort(CostSort costSort);
	}

}
