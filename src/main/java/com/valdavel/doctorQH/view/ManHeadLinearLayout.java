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
import com.valdavel.doctorQH.model.Man;
import com.valdavel.doctorQH.model.People;

public class ManHeadLinearLayout extends ClinicGuideBaseLayout {
	private ClinicGuideActivity clinicGuideActivity;
	private View women_head;

	private Man man;
	private ImageView man_big_header_iv, women_eye_iv, women_ear_iv, women_nose_iv, women_mouth_iv, women_face_iv, women_hair_iv;

	/**
	 * Builds a vertically centered panel showing an enlarged head whose eye, ear, nose, mouth,
	 * face and hair images can each be touched. initView inflates the layout through the activity,
	 * loads normal bitmaps through cancelView, and gives each part a PersonOnTouchListener
	 * carrying its normal and pressed drawables and a Man value: mouth maps to getCavity, face to
	 * getCheek and hair to getHead. The base head image gets no listener. The constructor assigns
	 * the activity and model before initView uses them, then registers the panel through
	 * setHeadLayout.
	 */
	public ManHeadLinearLayout(Context context,
			ClinicGuideActivity clinicGuideActivity, Man man) {
		super(context);
		// init runs before this class's fields are assigned, so at that point clinicGuideActivity
		// and man are still unset here.
		init(clinicGuideActivity);
		this.setGravity(Gravity.CENTER);
		this.setOrientation(LinearLayout.VERTICAL);
		this.clinicGuideActivity = clinicGuideActivity;
		resources = clinicGuideActivity.getResources();
		this.man = man;
		initView();
		this.man.setHeadLayout(this);
	}

	private void initView() {
		// Inflated through the activity rather than the constructor's context, with no root, so
		// the size comes from the dimension resources passed to addView; the root must be a
		// RelativeLayout for the cast.
		women_head = (RelativeLayout) LayoutInflater.from(clinicGuideActivity)
				.inflate(R.layout.clinic_guide_man_head, null);
		man_big_header_iv = (ImageView) women_head.findViewById(R.id.man_big_header);
		women_eye_iv = (ImageView) women_head.findViewById(R.id.women_eye);
		women_ear_iv = (ImageView) women_head.findViewById(R.id.women_ear);
		women_nose_iv = (ImageView) women_head
				.findViewById(R.id.women_nose);
		women_mouth_iv = (ImageView) women_head
				.findViewById(R.id.women_mouth);
		women_face_iv = (ImageView) women_head
				.findViewById(R.id.women_face);
		women_hair_iv = (ImageView) women_head
				.findViewById(R.id.women_hair);
		
		cancelView();

		women_eye_iv
				.setOnTouchListener(new PersonOnTouchListener(this, women_eye_iv,
						R.drawable.man_eye_normal,
						R.drawable.man_eye_pressed, man.getEye(),
						clinicGuideActivity));

		women_ear_iv
				.setOnTouchListener(new PersonOnTouchListener(this,
						women_ear_iv, R.drawable.man_ear_normal,
						R.drawable.man_ear_pressed, man.getEar(),
						clinicGuideActivity));

		women_nose_iv
				.setOnTouchListener(new PersonOnTouchListener(this,
						women_nose_iv, R.drawable.man_nose_normal,
						R.drawable.man_nose_pressed, man.getNose(),
						clinicGuideActivity));

		women_mouth_iv
				.setOnTouchListener(new PersonOnTouchListener(this,
						women_mouth_iv, R.drawable.man_mouth_normal,
						R.drawable.man_mouth_pressed, man.getCavity(),
						clinicGuideActivity));

		women_face_iv
				.setOnTouchListener(new PersonOnTouchListener(this,
						women_face_iv, R.drawable.man_face_normal,
						R.drawable.man_face_pressed, man.getCheek(),
						clinicGuideActivity));

		women_hair_iv
				.setOnTouchListener(new PersonOnTouchListener(this,
						women_hair_iv, R.drawable.man_hair_normal,
						R.drawable.man_hair_pressed, man.getHead(),
						clinicGuideActivity));

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				(int) getResources().getDimension(R.dimen.women_big_head_w),
				(int) getResources().getDimension(R.dimen.man_big_header_h));
		this.addView(women_head, lp);
	}

	@Override
	public void cancelView() {
		// Also reloads the base head image, not only the six touchable parts.
		man_big_header_iv.setImageBitmap(getBitmap(R.drawable.man_big_header));
		women_eye_iv.setImageBitmap(getBitmap(R.drawable.man_eye_normal));
		women_ear_iv.setImageBitmap(getBitmap(R.drawable.man_ear_normal));
		women_nose_iv.setImageBitmap(getBitmap(R.drawable.man_nose_normal));
		women_mouth_iv.setImageBitmap(getBitmap(R.drawable.man_mouth_normal));
		women_face_iv.setImageBitmap(getBitmap(R.drawable.man_face_normal));
		women_hair_iv.setImageBitmap(getBitmap(R.drawable.man_hair_normal));
	}

	@Override
	public People getPeople() {
		return man;
	}

	@Override
	public void recycle() {
		// Releases all seven images, including the base head image that has no listener.
		recycleImageView(man_big_header_iv);
		recycleImageView(women_eye_iv);
		recycleImageView(women_ear_iv);
		recycleImageView(women_nose_iv);
		recycleImageView(women_mouth_iv);
		recycleImageView(women_face_iv);
		recycleImageView(women_hair_iv);
	}

	@Override
	public int getType() {
		// Returns 16, distinct from the 4 and 8 returned by the other man panels.
		return 16;
	}
}
