/*
 * Builds the woman's back view by inflating a layout that holds a base image and three tappable
 * regions: back, waist and hip. Each region gets a PersonOnTouchListener that carries its normal
 * and pressed drawables and the matching value from the Woman model. The constructor stores the
 * activity, resources, model and context before initView runs, then registers the finished layout
 * on the Woman through setBackLayout. cancelView repaints every image in its normal drawable, and
 * recycle releases the same four image views.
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

public class WomenHbLinearLayout extends ClinicGuideBaseLayout {
	private Context context;
	private ImageView women_hb, women_back, women_sleen, women_hip;
	private ClinicGuideActivity clinicGuideActivity;
	private View women_normal;
	private Woman woman;

	public WomenHbLinearLayout(Context context,
			ClinicGuideActivity clinicGuideActivity, Woman woman) {
		super(context);
		this.init(clinicGuideActivity);
		// The activity and woman must be assigned before initView, which passes both into every
		// listener; assigning them afterwards would leave the listeners a null activity or throw
		// on woman.getBack().
		this.clinicGuideActivity = clinicGuideActivity;
		this.resources = clinicGuideActivity.getResources();
		this.woman = woman;
		this.context = context;
		this.setGravity(Gravity.CENTER);
		this.setOrientation(LinearLayout.VERTICAL);
		initView();
		this.woman.setBackLayout(this);
	}

	private void initView() {
		women_normal = (RelativeLayout) LayoutInflater.from(context).inflate(
				R.layout.clinic_guide_women_hb, null);
		women_hb = (ImageView) women_normal.findViewById(R.id.women_hb);
		women_back = (ImageView) women_normal.findViewById(R.id.women_back);
		women_sleen = (ImageView) women_normal.findViewById(R.id.women_sleen);
		women_hip = (ImageView) women_normal.findViewById(R.id.women_hip);
		cancelView();
		women_back.setOnTouchListener(new PersonOnTouchListener(this,
				women_back, R.drawable.women_back_normal,
				R.drawable.women_back_pressed, woman.getBack(),
				clinicGuideActivity));

		// The sleen image view takes its value from woman.getWaist().
		women_sleen.setOnTouchListener(new PersonOnTouchListener(this,
				women_sleen, R.drawable.women_sleen_normal,
				R.drawable.women_sleen_pressed, woman.getWaist(),
				clinicGuideActivity));
		women_hip.setOnTouchListener(new PersonOnTouchListener(this, women_hip,
				R.drawable.women_hip_normal, R.drawable.women_hip_presssed,
				woman.getHip(), clinicGuideActivity));
		// Because inflate got a null root, the XML root's size is not applied, so width and height
		// come from dimension resources; getDimension returns float pixels and the cast truncates,
		// e.g. 320.7 becomes 320.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				(int) getResources().getDimension(R.dimen.women_rl_w),
				(int) getResources().getDimension(R.dimen.women_rl_h));
		this.addView(women_normal, params);
	}

	@Override
	public void cancelView() {
		women_hb.setImageBitmap(getBitmap(R.drawable.women_hb));
		women_back.setImageBitmap(getBitmap(R.drawable.women_back_normal));
		women_sleen.setImageBitmap(getBitmap(R.drawable.women_sleen_normal));
		women_hip.setImageBitmap(getBitmap(R.drawable.women_hip_normal));
	}

	@Override
	public People getPeople() {
		return this.woman;
	}

	@Override
	public void recycle() {
		recycleImageView(women_hb);
		recycleImageView(women_back);
		recycleImageView(women_sleen);
		recycleImageView(women_hip);
	}

	@Override
	public int getType() {
		// Fixed type code 8; the head and front body layouts return 16 and 4.
		return 8;
	}
}
