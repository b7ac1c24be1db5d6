/*
 * Builds the close-up head view by inflating a head layout with a base image and six tappable
 * features: eye, ear, nose, mouth, face and hair. Each feature gets a PersonOnTouchListener
 * holding its image view, its normal and pressed drawable ids, the Woman value for that feature,
 * and the activity. Construction stores the activity, resources, model and context, runs initView,
 * and only then hands the layout to the Woman through setHeadLayout. cancelView resets all seven
 * images to their normal drawables, and recycle releases those same seven views.
 */
package com.valdavel.doctorQH.view;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.ClinicGuideActivity;
import com.valdavel.doctorQH.listener.PersonOnTouchListener;
import com.valdavel.doctorQH.model.People;
import com.valdavel.doctorQH.model.Woman;

public class WomenHeadLinearLayout extends ClinicGuideBaseLayout {
	private ImageView women_big_head_iv, women_eye_iv, women_ear_iv,
			women_nose_iv, women_mouth_iv, women_face_iv, women_hair_iv;
	private ClinicGuideActivity clinicGuideActivity;
	private Context context;
	private View women_head;
	private Woman woman;

	public WomenHeadLinearLayout(Context context,
			final ClinicGuideActivity clinicGuideActivity, Woman woman) {
		super(context);
		this.init(clinicGuideActivity);
		this.clinicGuideActivity = clinicGuideActivity;
		// All of these fields are read during initView, directly or through cancelView and the
		// listeners, so they are set before it is called.
		this.resources = clinicGuideActivity.getResources();
		this.woman = woman;
		this.context = context;
		this.setGravity(Gravity.CENTER);
		this.setOrientation(LinearLayout.VERTICAL);
		initView();
		// Called last so the model receives a layout whose views and listeners are already in
		// place.
		this.woman.setHeadLayout(this);
	}

	private void initView() {
		// The cast requires the root of clinic_guide_women_head to be a RelativeLayout, or a
		// ClassCastException is thrown here.
		women_head = (RelativeLayout) LayoutInflater.from(context).inflate(
				R.layout.clinic_guide_women_head, null);
		women_big_head_iv = (ImageView) women_head
				.findViewById(R.id.women_big_head);
		women_eye_iv = (ImageView) women_head.findViewById(R.id.women_eye);
		women_ear_iv = (ImageView) women_head.findViewById(R.id.women_ear);
		women_nose_iv = (ImageView) women_head.findViewById(R.id.women_nose);
		women_mouth_iv = (ImageView) women_head.findViewById(R.id.women_mouth);
		women_face_iv = (ImageView) women_head.findViewById(R.id.women_face);
		women_hair_iv = (ImageView) women_head.findViewById(R.id.women_hair);
		// 初始化图像
		cancelView();
		// women_big_head_iv gets no listener, so touching the head outline outside a feature
		// selects nothing.
		women_eye_iv.setOnTouchListener(new PersonOnTouchListener(this,
				women_eye_iv, R.drawable.women_eye_normal,
				R.drawable.women_eye_pressed, woman.getEye(),
				clinicGuideActivity));
		women_ear_iv.setOnTouchListener(new PersonOnTouchListener(this,
				women_ear_iv, R.drawable.women_ear_normal,
				R.drawable.women_ear_pressed, woman.getEar(),
				clinicGuideActivity));
		women_nose_iv.setOnTouchListener(new PersonOnTouchListener(this,
				women_nose_iv, R.drawable.women_nose_normal,
				R.drawable.women_nose_pressed, woman.getNose(),
				clinicGuideActivity));
		// The value names differ from the view names: mouth uses getCavity, face uses getCheek and
		// hair uses getHead.
		women_mouth_iv.setOnTouchListener(new PersonOnTouchListener(this,
				women_mouth_iv, R.drawable.women_mouth_normal,
				R.drawable.women_mouth_pressed, woman.getCavity(),
				clinicGuideActivity));
		women_face_iv.setOnTouchListener(new PersonOnTouchListener(this,
				women_face_iv, R.drawable.women_face_normal,
				R.drawable.women_face_pressed, woman.getCheek(),
				clinicGuideActivity));
		women_hair_iv.setOnTouchListener(new PersonOnTouchListener(this,
				women_hair_iv, R.drawable.women_hair_normal,
				R.drawable.women_hair_pressed, woman.getHead(),
				clinicGuideActivity));
		// With a null inflate root the XML size is not applied, so the head is added at the
		// women_big_head_w by women_big_head_h dimensions, truncated from float pixels.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				(int) getResources().getDimension(R.dimen.women_big_head_w),
				(int) getResources().getDimension(R.dimen.women_big_head_h));
		this.addView(women_head, params);
	}

	@Override
	public void cancelView() {
		// The base head image is reloaded too, so after a reset all seven views show their normal
		// drawables.
		women_big_head_iv.setImageBitmap(getBitmap(R.drawable.women_big_head));
		women_eye_iv.setImageBitmap(getBitmap(R.drawable.women_eye_normal));
		women_ear_iv.setImageBitmap(getBitmap(R.drawable.women_ear_normal));
		women_nose_iv.setImageBitmap(getBitmap(R.drawable.women_nose_normal));
		women_mouth_iv.setImageBitmap(getBitmap(R.drawable.women_mouth_normal));
		women_face_iv.setImageBitmap(getBitmap(R.drawable.women_face_normal));
		women_hair_iv.setImageBitmap(getBitmap(R.drawable.women_hair_normal));
	}

	@Override
	public People getPeople() {
		return this.woman;
	}

	@Override
	public void recycle() {
		// This covers exactly the seven views that cancelView fills.
		recycleImageView(women_big_head_iv);
		recycleImageView(women_eye_iv);
		recycleImageView(women_ear_iv);
		recycleImageView(women_nose_iv);
		recycleImageView(women_mouth_iv);
		recycleImageView(women_face_iv);
		recycleImageView(women_hair_iv);
	}

	@Override
	public int getType() {
		// Fixed type code 16, distinct from the 8 and 4 of the back and front body layouts.
		return 16;
	}
}
