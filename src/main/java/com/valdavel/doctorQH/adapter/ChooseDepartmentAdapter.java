/*
 * Lists departments by name, using the inflater and getItem inherited from BaseListAdapter. Each
 * row's holder is created along with its view and read back from the view's tag on reuse.
 */
package com.valdavel.doctorQH.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.fragment.ChooseDepartMentFragment;

import java.util.List;

public class ChooseDepartmentAdapter extends BaseListAdapter {

	public ChooseDepartmentAdapter(Context context, List<ChooseDepartMentFragment.DepartMent> list) {
		super(context, list);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		ViewHolder holder;
		if (convertView == null) {
			view = inflater.inflate(R.layout.activity_choose_department_list_item, null);
			holder = new ViewHolder();
			holder.nameView = (TextView) view.findViewById(R.id.name);
			holder.addressView = (TextView) view.findViewById(R.id.address);
			view.setTag(holder);
		} else {
			view = convertView;
		}
		// Read from the tag for both new and recycled views, so the holder always belongs to the
		// view being returned.
		holder = (ViewHolder) view.getTag();
		// The cast requires every item in the list to be a DepartMent.
		ChooseDepartMentFragment.DepartMent department = (ChooseDepartMentFragment.DepartMent) getItem(position);
		if (holder.nameView != null) {
			// A null dept_name is shown as the literal text "null".
			holder.nameView.setText(department.dept_name == null ? "null" : department.dept_name);
		}
		return view; 
	}
	
	class ViewHolder {
		TextView nameView;
		TextView addressView;
	}
	
}
