/*
 * Shows doctors in a list with a photo, name, title, hospital, department, intro, a follow button,
 * and text and video chat buttons. getView fills each view it finds from a RomateClinicDoctor2,
 * skips views the layout lacks, and turns the chat buttons on or off from the open_text and
 * open_video flags. Button clicks go to one OnWZDoctorClickListener along with the doctor and row
 * position. The follow button is styled and wired only while a listener is set. setData swaps the
 * list and refreshes the list view.
 */
package com.valdavel.doctorQH.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.model.RomateClinicDoctor2;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.List;

public class WZDoctorAdapter extends BaseAdapter {

	/**
	 * Callbacks for a row's follow, text chat and video chat buttons; each receives the clicked
	 * view, the doctor and the row position.
	 */
	public interface OnWZDoctorClickListener {
		/**
		 * isConcerned is true when the doctor's is_concern equals "1" at the moment of the click.
		 */
		public void onConcernedButtonClick(View v, RomateClinicDoctor2 doctor, int position, boolean isConcerned);

		public void onTextButtonClick(View v, RomateClinicDoctor2 doctor, int position);

		public void onVideoButtonClick(View v, RomateClinicDoctor2 doctor, int position);
	}

	public void setOnWZDoctorClickListner(OnWZDoctorClickListener listner) {
		this.listener = listner;
	}

	private OnWZDoctorClickListener listener;

	private LayoutInflater mInflater;// 用来导入布局
	private List<RomateClinicDoctor2> mData;
	private Context mContext;

	public WZDoctorAdapter(Context c, List<RomateClinicDoctor2> doctors) {
		mContext = c;
		mInflater = LayoutInflater.from(c);
		// A null list becomes an empty one, so getCount and getView never see null.
		this.mData = doctors != null ? doctors : new ArrayList<RomateClinicDoctor2>();
	}

	public void setData(List<RomateClinicDoctor2> doctors) {
		this.mData = doctors != null ? doctors : new ArrayList<RomateClinicDoctor2>();
		// Makes attached list views redraw their rows from the new list.
		this.notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup arg2) {
		ViewHolder holder = null;
		if (convertView == null) {
			// 获得容器
			convertView = mInflater.inflate(R.layout.activity_wz_doctor_list_item, null);
			holder = new ViewHolder();
			// 获得布局中的控件
			holder.photo = (ImageView) convertView.findViewById(R.id.photo);
			holder.doctor = (TextView) convertView.findViewById(R.id.doctor);
			holder.doctor_zc = (TextView) convertView.findViewById(R.id.doctor_zc);
			holder.good = (TextView) convertView.findViewById(R.id.good);
			holder.hos_name = (TextView) convertView.findViewById(R.id.hos_name);
			holder.dept_name = (TextView) convertView.findViewById(R.id.dept_name);
			holder.btn_wz_text_chat = (ImageView) convertView.findViewById(R.id.btn_wz_text_chat);
			holder.btn_wz_video_chat = (ImageView) convertView.findViewById(R.id.btn_wz_video_chat);
			holder.skill = (TextView) convertView.findViewById(R.id.skill);
			holder.price = (TextView) convertView.findViewById(R.id.price);
			holder.sale_number = (TextView) convertView.findViewById(R.id.sale_number);
			holder.sale_number_unit = (TextView) convertView.findViewById(R.id.sale_number_unit);
			convertView.setTag(holder);// 绑定ViewHolder对象
		} else {
			holder = (ViewHolder) convertView.getTag();// 取出ViewHolder对象
		}

		// Final so the click handlers below capture this row's doctor.
		final RomateClinicDoctor2 doctor = mData.get(position);

		// Each view is null-checked, so the layout may leave out any of them and the row still
		// binds.
		if (holder.photo != null) {
			// Asynchronous photo load with a 12000 ms timeout; the doctor placeholder shows while
			// loading and when the load fails.
			Ion.with(mContext)
			.load(doctor.photo)
			.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8")
			.setTimeout(12000 ) //设置超时时间
			.withBitmap()
			.placeholder(R.drawable.doctor_photo) // 占位图
			.error(R.drawable.doctor_photo) //错误图
			.intoImageView(holder.photo);
		}
		if (holder.doctor != null) {
			holder.doctor.setText(doctor.doctor == null ? "" : doctor.doctor);
		}
		if (holder.doctor_zc != null) {
			holder.doctor_zc.setText(doctor.doctor_zc == null ? "" : doctor.doctor_zc);
		}
		// Without a listener the follow view is not touched, so a recycled row keeps the text,
		// style and click handler from its last bind.
		if (holder.good != null && listener != null) {
			// "1" shows the followed state 已关注; null or any other value shows +关注.
			if (doctor.is_concern != null && doctor.is_concern.equals("1")) {
				holder.good.setBackgroundResource(R.drawable.btn_stroke_orange_bg);
				holder.good.setTextColor(mContext.getResources().getColor(R.color.btn_orange_text_color));
				holder.good.setText("已关注");
			} else {
				holder.good.setBackgroundResource(R.drawable.btn_stroke_blue_bg);
				holder.good.setTextColor(mContext.getResources().getColor(R.color.btn_blue_text_color));
				holder.good.setText("+关注");
			}
			holder.good.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The followed state is recomputed from the same doctor object at click time,
					// so a change to is_concern made after binding is reflected.
					listener.onConcernedButtonClick(view, doctor, position, doctor.is_concern != null && doctor.is_concern.equals("1"));
				}
			});
		}
		if (holder.hos_name != null) {
			holder.hos_name.setText(doctor.hos_name == null ? "" : doctor.hos_name);
		}
		if (holder.dept_name != null) {
			holder.dept_name.setText(doctor.dept_name == null ? "" : doctor.dept_name);
		}
		if (holder.skill != null) {
			// The intro is prefixed with the 简介： label; a null intro leaves only the label.
			holder.skill.setText("简介：" + (doctor.intro == null ? "" : doctor.intro));
		}

		OnWZDoctorClickListener listener = this.listener;
		if (holder.btn_wz_text_chat != null) {
			// Text chat is clickable only when open_text is "1"; otherwise the button shows the
			// other image and has no handler.
			if (doctor.open_text != null && doctor.open_text.equals("1")) {
				holder.btn_wz_text_chat.setImageResource(R.drawable.btn_wz_text_chat);

				holder.btn_wz_text_chat.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Reads the field at click time, so replacing or clearing the listener
						// after binding takes effect.
						if (WZDoctorAdapter.this.listener != null) {
							WZDoctorAdapter.this.listener.onTextButtonClick(view, doctor, position);
						}
					}
				});
			} else {
				holder.btn_wz_text_chat.setImageResource(R.drawable.wz_text_chat_pressed);
				// Clearing the handler matters for recycled rows, which could otherwise keep a
				// handler bound to an earlier doctor.
				holder.btn_wz_text_chat.setOnClickListener(null);
			}
		}
		if (holder.btn_wz_video_chat != null) {
			// Same rule as text chat, driven by open_video.
			if (doctor.open_video != null && doctor.open_video.equals("1")) {
				holder.btn_wz_video_chat.setImageResource(R.drawable.btn_wz_video_chat);

				holder.btn_wz_video_chat.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (WZDoctorAdapter.this.listener != null) {
							WZDoctorAdapter.this.listener.onVideoButtonClick(view, doctor, position);
						}
					}
				});
			} else {
				holder.btn_wz_video_chat.setImageResource(R.drawable.wz_video_chat_pressed);
				// Cleared for the same reason as the text chat handler, so a recycled row does not
				// call back with a previous doctor.
				holder.btn_wz_video_chat.setOnClickListener(null);
			}
		}
		return convertView;
	}

	class ViewHolder {
		ImageView photo;// 照片
		TextView doctor;// 医生姓名
		TextView doctor_zc;// 职称
		TextView good;// 关注
		TextView hos_name;// 医院
		TextView dept_name;// 科室
		TextView skill;// 简介
		TextView price;// 费用
		TextView sale_number;// 销售数
		TextView sale_number_unit;// 销售数单位
		ImageView btn_wz_text_chat;
		ImageView btn_wz_video_chat;
	}
}
