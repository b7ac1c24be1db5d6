/*
 * Shows hospitals as rows with a logo, name, level, a star rating derived from the level, and a
 * detail link. Each getView loads the logo asynchronously with Ion and sets the rating from
 * characters found in hos_level. It then binds a click that opens HospitalDetailActivity for that
 * row's hospital. The holder in use is kept in a field that getView overwrites on every call.
 */
package com.valdavel.doctorQH.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.AppCompatRatingBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.ChooseHospitalActivity;
import com.valdavel.doctorQH.activity.HospitalDetailActivity;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;

public class HospitalAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	private ArrayList<ChooseHospitalActivity.Hospital> hospitals;
	public HospitalAdapter(Context context,ArrayList<ChooseHospitalActivity.Hospital> hospitals) {
		this.context = context;
		this.hospitals = hospitals;
		inflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		return hospitals.size();
	}

	@Override
	public Object getItem(int position) {
		return hospitals.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup arg2) {
		// The holder field is reassigned on each call, so it refers only to the row being bound
		// right now.
		holder = new viewHolder();
		final ChooseHospitalActivity.Hospital model = (ChooseHospitalActivity.Hospital) getItem(position);
		//如果缓存convertView为空，则需要创建View
		 if(convertView == null){
			// Inflating against the parent with attach set to false applies the row XML's layout
			// params while leaving it to the ListView to add the view.
			convertView = inflater.inflate(R.layout.choose_hospital_item, arg2, false);
			 holder.hospitalImage = (ImageView) convertView.findViewById(R.id.item_image);
			 holder.hospitalName = (TextView) convertView.findViewById(R.id.item_name);
			 holder.hospitalGrade = (TextView) convertView.findViewById(R.id.item_Grade);
			 holder.hospitalDetail = (TextView) convertView.findViewById(R.id.item_checked);
			 holder.item_RatingBar = (AppCompatRatingBar) convertView.findViewById(R.id.item_RatingBar);
		convertView.setTag(holder);
		}
		else{
			holder = (viewHolder) convertView.getTag();
		}
		
		// Loads logo_url into the image view asynchronously with a 12000 ms timeout; the default
		// hospital drawable shows while loading and when the load fails.
		Ion.with(context)
		.load(model.logo_url)
		.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8")
		.setTimeout(12000 ) //设置超时时间
		.withBitmap()
		.placeholder(R.drawable.default_hospital) // 占位图
		.error(R.drawable.default_hospital) //错误图
		.intoImageView(holder.hospitalImage);
		
		holder.hospitalName.setText(model.hos_name);
		holder.hospitalGrade.setText(model.hos_level);
		// "三" is checked before "二", so a level holding both characters gets 3 stars, and a level
		// with neither gets 1.
		if(model.hos_level.contains("三")){
			holder.item_RatingBar.setRating(3.0f);
		}else if(model.hos_level.contains("二")) {
				holder.item_RatingBar.setRating(2.0f);
		}else{
			holder.item_RatingBar.setRating(1.0f);
			}
		// Rebound on every getView, so a recycled row opens the hospital it now shows; model is
		// final so the listener can capture it.
		holder.hospitalDetail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, HospitalDetailActivity.class);
				Bundle bundle = new Bundle();
				// The detail screen receives the name and code under the keys hospital_name and
				// hospital_code.
				bundle.putString("hospital_name", model.hos_name);
				bundle.putString("hospital_code",model.hos_code);
				intent.putExtras(bundle);
				context.startActivity(intent);
			}
		});	
		return convertView;
	}
	private viewHolder holder;
	public class viewHolder{
		public ImageView hospitalImage;
		public TextView hospitalName;
		public TextView hospitalGrade;
		public TextView hospitalDetail;
		public AppCompatRatingBar item_RatingBar;
		}
}
