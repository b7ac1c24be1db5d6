/*
 * Lists hospital branches, showing each Branch's area as the name and its address beneath it when
 * one is present. Rows are inflated through the inherited inflater, and their holders are kept in
 * the view tag.
 */
package com.valdavel.doctorQH.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.model.Branch;

import java.util.List;

public class ChooseHospitalAreaAdapter extends BaseListAdapter {

	public ChooseHospitalAreaAdapter(Context context, List<Branch> list) {
		super(context, list);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		ViewHolder holder;
		if (convertView == null) {
			view = inflater.inflate(R.layout.activity_choose_area_list_item, null);
			holder = new ViewHolder();
			holder.nameView = (TextView) view.findViewById(R.id.name);
			holder.addressView = (TextView) view.findViewById(R.id.address);
			view.setTag(holder);
		} else {
			view = convertView;
		}
		holder = (ViewHolder) view.getTag();
		// The cast requires every item in the list to be a Branch.
		Branch hospital = (Branch) getItem(position);
		if (holder.nameView != null) {
			// A null area appears as the literal text "null".
			holder.nameView.setText(hospital.area == null ? "null" : hospital.area);
		}
		if (holder.addressView != null) {
			// An empty or null address hides the line with GONE so it takes no space; the else
			// branch makes it visible again, which matters when a recycled row was hidden for an
			// earlier branch.
			if (TextUtils.isEmpty(hospital.address)) {
				holder.addressView.setText("");
				holder.addressView.setVisibility(View.GONE);
			} else {
				holder.addressView.setText(hospital.address);
				holder.addressView.setVisibility(View.VISIBLE);
			}
		}
		return view; 
	}
	
	class ViewHolder {
		TextView nameView;
		TextView addressView;
	}
	
}
