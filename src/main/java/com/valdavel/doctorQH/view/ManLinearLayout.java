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

/**
 * Builds a vertically centered panel with the full male figure, over which eight body-part images
 * can be touched: header, shoulder, b, chest, genital, palm, thigh and the bottom image. Each part
 * gets a PersonOnTouchListener holding its normal and pressed drawables and a value. That value
 * comes from the Man model for every part except the header. The constructor assigns the activity,
 * model and context before initView reads them, then registers the panel through setBodyLayout.
 * cancelView loads normal bitmaps for all nine images, recycle covers the same nine, and getType
 * returns 4.
 */
public class ManLinearLayout extends ClinicGuideBaseLayout {
	private ClinicGuideActivity clinicGuideActivity;
	private View women_normal;
	/**
	 * touchImageView holds the image found by id woman_bottom and is wired to man.getFoot.
	 */
	private ImageView man_iv, women_header_iv, women_shoulder_iv,
			women_b_iv, women_chest_iv, women_genital_iv, women_palm_iv,
			women_thigh_iv, touchImageView;

	private Man man;
	private Context context;
	public ManLinearLayout(final Context context,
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
		this.man.setBodyLayout(this);
	}

	private void initView() {
		// Inflated with no root, so addView supplies the size from dimension resources; the root
		// must be a RelativeLayout for the cast.
		women_normal = (RelativeLayout) LayoutInflater.from(context).inflate(
				R.layout.clinic_guide_man, null);
		man_iv = (ImageView) women_normal.findViewById(R.id.man);
		women_header_iv = (ImageView) women_normal
				.findViewById(R.id.man_header);
		women_shoulder_iv = (ImageView) women_normal
				.findViewById(R.id.man_shoulder);
		women_b_iv = (ImageView) women_normal.findViewById(R.id.women_b);
		women_chest_iv = (ImageView) women_normal
				.findViewById(R.id.women_chest);

		women_genital_iv = (ImageView) women_normal
				.findViewById(R.id.women_genital);

		women_palm_iv = (ImageView) women_normal.findViewById(R.id.women_palm);
		women_thigh_iv = (ImageView) women_normal
				.findViewById(R.id.women_thigh);
		touchImageView = (ImageView) women_normal
				.findViewById(R.id.woman_bottom);

		// Normal bitmaps are loaded before any listener is attached, so the figure starts
		// unpressed.
		cancelView();

		// The header part passes the fixed string "26" instead of a Man value, so its value does
		// not come from the model.
		women_header_iv
				.setOnTouchListener(new PersonOnTouchListener(this, women_header_iv,
						R.drawable.man_header_normal,
						R.drawable.man_header_pressed, "26",
						clinicGuideActivity));

		// Part names differ from their model values: shoulder uses getPit, b uses getSz, chest
		// uses getAbdomen and genital uses getReproductive.
		women_shoulder_iv
				.setOnTouchListener(new PersonOnTouchListener(this,
						women_shoulder_iv, R.drawable.man_shoulder_normal,
						R.drawable.man_shoulder_pressed, man.getPit(),
						clinicGuideActivity));		

		women_b_iv.setOnTouchListener(new PersonOnTouchListener(this,
				women_b_iv, R.drawable.man_b_normal, R.drawable.man_b_pressed,
				man.getSz(), clinicGuideActivity));

		women_chest_iv.setOnTouchListener(new PersonOnTouchListener(this,
				women_chest_iv, R.drawable.man_chest_normal,
				R.drawable.man_chest_pressed, man.getAbdomen(),
				clinicGuideActivity));

		women_genital_iv.setOnTouchListener(new PersonOnTouchListener(this, women_genital_iv,
				R.drawable.man_genital_normal, R.drawable.man_genital_pressed,
				man.getReproductive(), clinicGuideActivity));

		women_palm_iv.setOnTouchListener(new PersonOnTouchListener(this,
				women_palm_iv, R.drawable.man_palm_normal,
				R.drawable.man_palm_pressed, man.getHand(),
				clinicGuideActivity));

		women_thigh_iv.setOnTouchListener(new PersonOnTouchListener(this,
				women_thigh_iv, R.drawable.man_thigh_normal,
				R.drawable.man_thigh_pressed, man.getLeg(),
				clinicGuideActivity));

		touchImageView
				.setOnTouchListener(new PersonOnTouchListener(this, touchImageView,
						R.drawable.man_bottom_normal,
						R.drawable.man_bottom_pressed, man.getFoot(),
						clinicGuideActivity));

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				(int) getResources().getDimension(R.dimen.women_rl_w),
				(int) getResources().getDimension(R.dimen.man_rl_h));
		this.addView(women_normal, lp);
	}

	@Override
	public void cancelView() {
		// man_iv is the base figure and gets no listener; it is reloaded here along with the eight
		// touchable parts.
		man_iv.setImageBitmap(getBitmap(R.drawable.man));
		women_header_iv
				.setImageBitmap(getBitmap(R.drawable.man_header_normal));
		women_shoulder_iv.setImageBitmap(getBitmap(R.drawable.man_shoulder_normal));
		women_b_iv.setImageBitmap(getBitmap(R.drawable.man_b_normal));	
		women_chest_iv.setImageBitmap(getBitmap(R.drawable.man_chest_normal));		
		women_genital_iv.setImageBitmap(getBitmap(R.drawable.man_genital_normal));
		women_palm_iv.setImageBitmap(getBitmap(R.drawable.man_palm_normal));
		women_thigh_iv.setImageBitmap(getBitmap(R.drawable.man_thigh_normal));		
		touchImageView.setImageBitmap(getBitmap(R.drawable.man_bottom_normal));

	}

	@Override
	public People getPeople() {
		return man;
	}

	@Override
	public void recycle() {
		// Covers the same nine images that cancelView fills.
		recycleImageView(man_iv);
		recycleImageView(women_header_iv);
		recycleImageView(women_shoulder_iv);
		recycleImageView(women_genital_iv);
		recycleImageView(women_chest_iv);
		recycleImageView(women_palm_iv);
		recycleImageView(women_b_iv);
		recycleImageView(women_thigh_iv);
		recycleImageView(touchImageView);
	}

	@Override
	public int getType() {
		// Returns 4, distinct from the 8 and 16 returned by the other man panels.
		return 4;
	}
}
