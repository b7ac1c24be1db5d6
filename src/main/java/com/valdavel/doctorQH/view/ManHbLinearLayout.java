/*
 * Builds a vertically centered panel around an inflated figure whose back, waist and hip images
 * can each be touched. Each of these three images gets a PersonOnTouchListener with its normal and
 * pressed drawables and the matching value from the Man model. The constructor sets the shared
 * fields before initView reads them, then registers the panel with the model through setBackLayout
 * once its views exist. cancelView puts every image back to its normal bitmap, recycle releases
 * them, and getType returns 8.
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
import com.valdavel.doctorQH.model.Man;
import com.valdavel.doctorQH.model.People;

public class ManHbLinearLayout extends ClinicGuideBaseLayout {
	private ClinicGuideActivity clinicGuideActivity;
	private View women_normal;
	private ImageView man_hb,women_back,women_sleen,women_hip;

	private Man man;
	private Context context;
	public ManHbLinearLayout(final Context context,
							 ClinicGuideActivity clinicGuideActivity, Man man) {
		super(context);
		init(clinicGuideActivity);
		this.setGravity(Gravity.CENTER);
		this.setOrientation(LinearLayout.VERTICAL);
		this.clinicGuideActivity = clinicGuideActivity;
		resources = clinicGuideActivity.getResources();
		this.man = man;
		this.context=context;
		initView();
		this.man.setBackLayout(this);
	}

	private void initView() {
		// Inflated with no root, so the root's XML size is ignored and addView below supplies the
		// width and height from dimension resources; the root must be a RelativeLayout for the
		// cast to succeed.
		women_normal = (RelativeLayout) LayoutInflater.from(context).inflate(
				R.layout.clinic_guide_man_hb, null);
		man_hb = (ImageView) women_normal.findViewById(R.id.man_hb);
		women_back = (ImageView) women_normal.findViewById(R.id.women_back);
		women_sleen = (ImageView) women_normal.findViewById(R.id.women_sleen);
		women_hip = (ImageView) women_normal.findViewById(R.id.women_hip);

		// Images get their normal bitmaps before any listener is attached, so the panel first
		// shows the unpressed state.
		cancelView();

		women_back
				.setOnTouchListener(new PersonOnTouchListener(this, women_back,
						R.drawable.man_back_normal,
						R.drawable.man_back_pressed, man.getBack(),
						clinicGuideActivity));

		women_sleen
				.setOnTouchListener(new PersonOnTouchListener(this,
						women_sleen, R.drawable.man_sleen_normal,
						R.drawable.man_sleen_pressed, man.getWaist(),
						clinicGuideActivity));
		women_hip
				.setOnTouchListener(new PersonOnTouchListener(this,
						women_hip, R.drawable.man_hip_normal,
						R.drawable.man_hip_pressed, man.getHip(),
						clinicGuideActivity));

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				(int) getResources().getDimension(R.dimen.women_rl_w),
				(int) getResources().getDimension(R.dimen.man_rl_h));
		this.addView(women_normal, lp);
	}

	@Override
	public void cancelView() {
		man_hb.setImageBitmap(getBitmap(R.drawable.man_hb));
		women_back.setImageBitmap(getBitmap(R.drawable.man_back_normal));
		women_sleen.setImageBitmap(getBitmap(R.drawable.man_sleen_normal));
		women_hip.setImageBitmap(getBitmap(R.drawable.man_hip_normal));
	}

	@Override
	public People getPeople() {
		return man;
	}

	@Override
	public void recycle() {
		recycleImageView(man_hb);
		recycleImageView(women_back);
		recycleImageView(women_sleen);
		recycleImageView(women_hip);
	}

	@Override
	public int getType() {
		return 8;
	}
}
