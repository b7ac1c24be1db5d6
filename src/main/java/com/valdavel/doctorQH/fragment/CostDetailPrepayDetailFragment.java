/*
 * Lists prepayment records for the hosting UserAllCostDetailActivity, which loads them and holds
 * the last PrepayDetail. onCreateView sets up the list and its empty view. Unless the activity's
 * treat type is "1", onViewCreated registers a listener that routes delivered results into
 * setPrepayDetail. It then either shows the cached detail, or shows the progress bar and asks the
 * activity to load. setPrepayDetail sorts the records by seq before passing them to the adapter.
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.UserAllCostDetailActivity;
import com.valdavel.doctorQH.fragment.base.BaseFragment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * 预交明细
 */
public class CostDetailPrepayDetailFragment extends BaseFragment {

	/**
	 * Set in onAttach, which throws for any other activity type; source of the treat type, cached
	 * data, loading and the callback.
	 */
	private UserAllCostDetailActivity mParent;
	private ListView listView;
	private PrepayDetailAdapter adapter;
	private View empty_view;
	private TextView empty_text;
	private ProgressBar empty_progress;
	
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof UserAllCostDetailActivity) {
            mParent = (UserAllCostDetailActivity) activity;
        } else {
            throw new RuntimeException("This activity can not call the Fragment.");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cost_prepay_detail, container, false);
		listView = (ListView) view.findViewById(R.id.prepay_detail_list);
		// Starts with an empty list; setPrepayDetail swaps in the loaded records.
		adapter = new PrepayDetailAdapter(mParent, new ArrayList<PrepayDetailItem>());
		listView.setAdapter(adapter);
		// Inflated on its own and added to the list's parent so the ListView shows it while the
		// adapter has no rows.
		empty_view = LayoutInflater.from(mParent).inflate(R.layout.list_empty_view,null);
		empty_text = (TextView)empty_view.findViewById(R.id.empty_text);
		empty_progress = (ProgressBar)empty_view.findViewById(R.id.empty_progress);
		((ViewGroup)listView.getParent()).addView(empty_view);
		listView.setEmptyView(empty_view);
        return view;
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getTreatType() must return a non-null value here because equals is called on it. For
        // "1", no callback is registered and nothing is loaded, so the list stays empty with the
        // empty view as inflated.
        if (mParent.getTreatType().equals("1")) {
            //treatType 为 "1" 时不加载预交明细
            return;
        }
        // Registered before any load is requested below, so a result delivered through this
        // callback reaches setPrepayDetail.
        mParent.setOnPrepayDetailCallBack(new OnPrepayDetailListener(){
			@Override
			public void onPrepayDetail(PrepayDetail detail) {
				setPrepayDetail(detail);
			}
        });
        PrepayDetail detail = mParent.getPrepayDetail();
        if (detail == null) {
			// Shows the progress bar while loading. setPrepayDetail switches back to the empty
			// text once a result arrives.
			empty_progress.setVisibility(View.VISIBLE);
			empty_text.setVisibility(View.GONE);
			mParent.getCostDetailPrepayDetail();
        } else {
        	setPrepayDetail(detail);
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
     * @param detail
     */
    private void setPrepayDetail(PrepayDetail detail) {
    	// Hides the progress bar and shows the empty text first, so an empty or null result leaves
    	// the empty message visible.
    	empty_progress.setVisibility(View.GONE);
    	empty_text.setVisibility(View.VISIBLE);
        if (detail != null) {
        	if (detail.data_list != null) {
        		// Sorts the delivered list in place, so a list the activity keeps for its cached
        		// PrepayDetail is reordered as well.
        		Collections.sort(detail.data_list, PrepayDetail.comparator);
        	}
        	// A null data_list is replaced by a fresh empty list so the adapter always has a list
        	// to count.
        	adapter.setData(detail.data_list == null ? new ArrayList<PrepayDetailItem>() : detail.data_list);
        	adapter.notifyDataSetChanged();
        } else {
        	adapter.setData(new ArrayList<PrepayDetailItem>());
        	adapter.notifyDataSetChanged();
        }
    }
	
	/**
	 * Result of a prepayment query; static nested, unlike the item class, so it can be created
	 * without a fragment instance.
	 */
	public static class PrepayDetail{
		public int result;
		public String message;
		public ArrayList<PrepayDetailItem> data_list;
		
		public static Comparator<PrepayDetailItem> comparator = new Comparator<PrepayDetailItem>() {
			@Override
			public int compare(PrepayDetailItem lhs, PrepayDetailItem rhs) {
				// Orders records by ascending seq: seq 3 against seq 1 gives 2, so seq 1 comes
				// first. Records left at the -1 default sort ahead of any with seq 0 or above.
				return lhs.seq - rhs.seq;
			}
		};
	}
	
	/**
	 * 预交明细详细数据
	 */
	public class PrepayDetailItem{
		public String invoice_no;
		public String payment_mode;
		/**
		 * seq and fee start at -1 until assigned; seq sets the display order.
		 */
		public int seq = -1;
		public double fee = -1;
		public String payment_dete;
	}
	
	/**
	 * Feeds PrepayDetailItem rows to the ListView from whichever list setData last supplied.
	 */
	class PrepayDetailAdapter extends BaseAdapter{
		private ArrayList<PrepayDetailItem> detailItems;
		private LayoutInflater inflater;
		private Context c;
		private viewHolder holder;
		
		public PrepayDetailAdapter(Context c, ArrayList<PrepayDetailItem> detailItems){
			this.c = c;
			this.detailItems = detailItems;
			inflater = LayoutInflater.from(c);
		}
		
		/**
		 * 填充数据.
		 * @param detailItems
		 */
		public void setData(ArrayList<PrepayDetailItem> detailItems){
			// Stores the reference without copying; notifyDataSetChanged must follow, as
			// setPrepayDetail does.
			this.detailItems = detailItems;
		}
		
		@Override
		public int getCount() {
			return detailItems.size();
		}

		@Override
		public PrepayDetailItem getItem(int position) {
			return detailItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh holder is created on each call but is replaced by the stored tag when a row
			// view is recycled.
			holder = new viewHolder();
			PrepayDetailItem detailItem = getItem(position);
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.fragment_cost_prepay_detail_item, parent, false);
				holder.invoice_no = (TextView) convertView.findViewById(R.id.invoice_no);
				holder.payment_mode = (TextView) convertView.findViewById(R.id.payment_mode);
				holder.fee = (TextView) convertView.findViewById(R.id.fee);
				holder.payment_dete = (TextView) convertView.findViewById(R.id.payment_dete);
				convertView.setTag(holder);
			} else {
				holder = (viewHolder) convertView.getTag();
			}
			// Each view is checked for null because the row layout may lack an id. Null text
			// fields are shown as empty strings.
			if (holder.invoice_no != null) {
				holder.invoice_no.setText(detailItem.invoice_no == null ? "" : detailItem.invoice_no);
			}
			if (holder.payment_mode != null) {
				holder.payment_mode.setText(detailItem.payment_mode == null ? "" : detailItem.payment_mode);
			}
			if (holder.fee != null) {
				// No space after the sign, so a fee of 100 shows "¥100.0".
				holder.fee.setText("¥"+detailItem.fee);
			}
			if (holder.payment_dete != null) {
				// The date is prefixed to a fixed label, e.g. "X" gives "X预交明细"; a null date shows
				// the label alone.
				holder.payment_dete.setText(detailItem.payment_dete == null ? "预交明细" : detailItem.payment_dete+"预交明细");
			}
			return convertView;
		}
		
		public class viewHolder{
			public TextView invoice_no;
			public TextView fee;
			public TextView payment_mode;
			public TextView payment_dete;
		}
	}
	
	/**
	 * 预交明细回调
	 */
    public interface OnPrepayDetailListener {
        /**
         * Called by the activity with a loaded PrepayDetail. setPrepayDetail accepts null and
         * shows an empty list for it.
         */
        void onPrepayDetail(PrepayDetail prepayDetail);
    }
}
