/*
 * Generic adapter for picker lists that shows one text label per item in a row layout chosen by
 * the caller. getView reuses or inflates the row, then picks the label field by testing the item's
 * runtime type against a fixed chain of model classes, falling back to toString for any other
 * type. The same list is handed to ArrayAdapter and kept in datas, and getCount, getItem and
 * getView all read datas.
 */
package com.valdavel.doctorQH.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.ChooseCityActivity;
import com.valdavel.doctorQH.activity.ChooseDateActivity;
import com.valdavel.doctorQH.activity.ChooseHospitalActivity;
import com.valdavel.doctorQH.activity.HospitalDetailItemActivity;
import com.valdavel.doctorQH.activity.HospitalDetailItemDepartmentListActivity;
import com.valdavel.doctorQH.fragment.ChooseDepartMentFragment;

import java.util.List;

public class ChooseAdapter<T> extends ArrayAdapter<T>

{
	/**
	 * Row layout resource inflated in getView; that layout must contain a TextView with id
	 * item_checked, since the holder looks the label up by that id.
	 */
	private int id;
	private Context context;
	private List<T> datas;

	public ChooseAdapter(Context context, int texttviewResoucreId, List<T> objects) {
		// ArrayAdapter never inflates this 0 resource because getView is overridden here and
		// inflates the layout stored in id instead.
		super(context, 0, objects);
		this.context = context;
		this.id = texttviewResoucreId;
		this.datas = objects;

	}

	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public T getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public class viewHolder {

		public TextView Name;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
      // A new holder each call; on reuse it is dropped in favor of the holder tagged on
      // convertView.
      viewHolder holder = new viewHolder();
		T model = datas.get(position);
		//如果缓存convertView为空，则需要创建View
		if(convertView == null){

			convertView = LayoutInflater.from(context).inflate(this.id, null);
			holder.Name = (TextView) convertView.findViewById(R.id.item_checked);
			convertView.setTag(holder);//绑定ViewHolder对象
		}
		else{
			holder = (viewHolder) convertView.getTag();//取出ViewHolder对象
		}

		// The branches are tried in order and the first type that matches decides which field
		// becomes the label.
		if(model instanceof ChooseCityActivity.City){
			holder.Name.setText(((ChooseCityActivity.City) model).CityName);
		} else if(model instanceof ChooseCityActivity.Province){
			holder.Name.setText(((ChooseCityActivity.Province) model).ProvinceName);
		} else if(model instanceof ChooseDepartMentFragment.DepartMent){
			holder.Name.setText(((ChooseDepartMentFragment.DepartMent) model).dept_name);
		} else if(model instanceof ChooseDateActivity.TreatDateInfo){
			holder.Name.setText(((ChooseDateActivity.TreatDateInfo) model).treat_date);
		} else if(model instanceof String){
			// A String item is shown exactly as given.
			holder.Name.setText(((String) model));
		} else if(model instanceof ChooseCityActivity.City2){
			holder.Name.setText(((ChooseCityActivity.City2) model).city);
		} else if(model instanceof ChooseCityActivity.Province2){
			holder.Name.setText(((ChooseCityActivity.Province2) model).provice);
		} else if(model instanceof ChooseHospitalActivity.Hospital){
			holder.Name.setText(((ChooseHospitalActivity.Hospital) model).hos_name);
		} else if(model instanceof HospitalDetailItemActivity.HospitalItem){
			holder.Name.setText(((HospitalDetailItemActivity.HospitalItem) model).title);
		} else if(model instanceof HospitalDetailItemDepartmentListActivity.HospitalDetailDepartment){
			holder.Name.setText(((HospitalDetailItemDepartmentListActivity.HospitalDetailDepartment) model).dept_name);
		} else {
			holder.Name.setText(model.toString());
		}

		return convertView;
	}
}
