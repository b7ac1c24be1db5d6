/*
 * Shows a list of doctor duty entries as rows holding a date with its weekday and a booking state.
 * getView reuses or inflates a row, parses the entry's dutyDate as yyyy-MM-dd, and appends the
 * weekday name from getWeek. It then styles both text views from s_state: "1" gives an open row
 * with plain text, and any other value gives a full row with struck-through text.
 */
package com.valdavel.doctorQH.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.model.RomateClinicDoctorDuty;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class ArrangeAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	/**
	 * Kept as the caller's list object, and getCount calls size() on it directly, so it must not
	 * be null.
	 */
	private ArrayList<RomateClinicDoctorDuty> dataList = null;
	private Context mContext;

	public ArrangeAdapter(Context context,  ArrayList<RomateClinicDoctorDuty> list) {
		mInflater = LayoutInflater.from(context);
		dataList = list;
		this.mContext = context;

	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup arg2) {
		// A fresh holder is built on every call but kept only when a row is inflated; on reuse it
		// is replaced by the holder tagged on the recycled view.
		RangeLayout holder = new  RangeLayout();
		//如果缓存convertView为空，则需要创建View
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.adaper_arrange,  null);
			holder.range_time = (TextView) convertView
					.findViewById(R.id.range_time);
			holder.range_state = (TextView) convertView
					.findViewById(R.id.range_state);

			convertView.setTag(holder);//绑定ViewHolder对象
		}
		else{
			holder = (RangeLayout) convertView.getTag();//取出ViewHolder对象
		}

		// Returning null here hands the list no row view, so an empty list must be avoided by the
		// caller; a blank dutyDate below gives an empty row.
		if (null == dataList || dataList.isEmpty())
			return null;
		RomateClinicDoctorDuty item = dataList.get(position);
		if(null != item){
			String times = item.dutyDate;
			//时间
			if(TextUtils.isEmpty(times)){
				holder.range_time.setText("");
				holder.range_state.setText("");
				return convertView;
			}

			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

			Date date = null;
			// Stays empty if parsing fails, so an unparseable date leaves the time field blank
			// rather than showing the raw text.
			String week = "";
			try {
				date = simpleDateFormat.parse(times);

				week = getWeek(date);
				// The shown text is the date string followed directly by the weekday name, with no
				// separator.
				week = times + week;

			} catch (ParseException e) {
				e.printStackTrace();
			}


			//状态
			if("1".equals(item.s_state)){
				//可预约
				holder.range_time.setText(week);
				holder.range_state.setText("可预约");
				holder.range_time.setTextColor(Color.parseColor("#66cc99"));
				holder.range_state.setTextColor(Color.parseColor("#66cc99"));

				// setFlags replaces the whole flag set, so setting only anti-aliasing also clears
				// a strike-through left on a recycled row by a full entry.
				holder.range_time.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG); //无划线
				holder.range_state.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG); //无划线
			}else{
				holder.range_time.setText( week );
				holder.range_state.setText("已满");
				holder.range_time.setTextColor(Color.parseColor("#ff4f4f4f"));
				holder.range_state.setTextColor(Color.parseColor("#ff4f4f4f"));

				// Both flags are set together because setFlags overwrites the set, and leaving
				// ANTI_ALIAS_FLAG out would turn anti-aliasing off.
				holder.range_time.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG|Paint.ANTI_ALIAS_FLAG); //中划线
				holder.range_state.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG|Paint.ANTI_ALIAS_FLAG); //中划线
			}
		}

		return convertView;
	}


	/**
	 * DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 indexes the array
	 * directly; a Monday gives 2 - 1 = 1, which is 星期一.
	 */
	public static String getWeek(Date dt) {
		String week[] = { "星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六" };
		Calendar cal = Calendar.getInstance();
		cal.setTime(dt);
		int w = cal.get(Calendar.DAY_OF_WEEK) - 1;
		if (w < 0)
			w = 0;
		return week[w];
	}

	class RangeLayout {
		TextView range_time;
		TextView range_state;
	}
}
