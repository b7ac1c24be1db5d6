/*
 * Builds the full front body view of the woman, with a base figure image and eight tappable
 * regions: header, shoulder, b, chest, genital, palm, thigh and foot. Each region gets a
 * PersonOnTouchListener with its image view, its normal and pressed drawables, a value and the
 * activity. Most values come from a Woman getter, but the header uses a fixed string. The
 * constructor stores the activity, resources, model and context before initView, then registers
 * the layout on the Woman with setBodyLayout. cancelView restores all nine images to their normal
 * drawables, and recycle releases the same nine views.
 */
package com.valdavel.doctorQH.view;

import android.annotation.SuppressLint;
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

/**
 * 女人图形区域，包含了跟类的交互响应，将图像画在画布上。
 * 
 */
public class WomenLinearLayout extends ClinicGuideBaseLayout {
	/**
	 * touchImageView is the foot region; it is looked up by the woman_bottom id but shows the foot
	 * drawables and reports woman.getFoot().
	 */
	private ImageView woman_iv, women_header_iv, women_shoulder_iv,
			women_genital_iv, women_chest_iv, women_palm_iv, women_b_iv,
			touchImageView;
	private ImageView women_thigh_iv;
	private ClinicGuideActivity clinicGuideActivity;
	private Context mContext;
	private Woman woman;
	private View women_normal;

	/**
	 * 构造函数
	 * 
	 * @param context
	 * @param clinicGuideActivity
	 * @param woman
	 */
	public WomenLinearLayout(Context context,
			ClinicGuideActivity clinicGuideActivity, Woman woman) {
		// init, the activity, resources, woman and mContext are all set before initView, which
		// inflates with mContext and reads woman and the activity for every listener.
		super(context);
		this.init(clinicGuideActivity);
		this.clinicGuideActivity = clinicGuideActivity;
		this.resources = clinicGuideActivity.getResources();
		this.woman = woman;
		this.mContext = context;
		this.setGravity(Gravity.CENTER);
		this.setOrientation(LinearLayout.VERTICAL);
		initView();
		// Registration comes after initView so the Woman only receives a fully wired layout.
		this.woman.setBodyLayout(this);
	}

	/**
	 * 根据已有的布局xml构建画布
	 */
	@SuppressLint("ClickableViewAccessibility")
	private void initView() {
		// Inflating with a null root means the XML root's size is ignored; the size is supplied
		// later through explicit LayoutParams.
		women_normal = (RelativeLayout) LayoutInflater.from(mContext).inflate(
				R.layout.clinic_guide_women, null);
		woman_iv = (ImageView) women_normal.findViewById(R.id.woman);
		women_header_iv = (ImageView) women_normal
				.findViewById(R.id.women_header);
		women_shoulder_iv = (ImageView) women_normal
				.findViewById(R.id.women_shoulder);
		women_b_iv = (ImageView) women_normal.findViewById(R.id.women_b);
		women_chest_iv = (ImageView) women_normal
				.findViewById(R.id.women_chest);
		women_genital_iv = (ImageView) women_normal
				.findViewById(R.id.women_genital);
		women_palm_iv = (ImageView) women_normal.findViewById(R.id.women_palm);
		women_thigh_iv = (ImageView) women_normal
				.findViewById(R.id.women_thigh);
		touchImageView = (ImageView) women_normal.findViewById(R.id.woman_bottom);
		// 初始化图像

		cancelView();
		// 由鼠标触屏实现了具体功能
		women_header_iv.setOnTouchListener(new PersonOnTouchListener(this,
				women_header_iv, R.drawable.women_header_normal,
				R.drawable.women_header_pressed, "25", clinicGuideActivity));

		// Unlike the header listener above, which receives the fixed string "25", this and the
		// remaining listeners take their value from a Woman getter.
		women_shoulder_iv.setOnTouchListener(new PersonOnTouchListener(this,
				women_shoulder_iv, R.drawable.women_shoulder_normal,
				R.drawable.women_shoulder_pressed, woman.getPit(),
				clinicGuideActivity));
		// Region names and model values differ here: b maps to getSz, chest to getAbdomen, genital
		// to getReproductive, palm to getHand and thigh to getLeg.
		women_b_iv.setOnTouchListener(new PersonOnTouchListener(this,
				women_b_iv, R.drawable.women_b_normal,
				R.drawable.women_b_pressed, woman.getSz(), clinicGuideActivity));
		women_chest_iv.setOnTouchListener(new PersonOnTouchListener(this,
				women_chest_iv, R.drawable.women_chest_normal,
				R.drawable.women_chest_pressed, woman.getAbdomen(),
				clinicGuideActivity));
		women_genital_iv.setOnTouchListener(new PersonOnTouchListener(this,
				women_genital_iv, R.drawable.women_genital_normal,
				R.drawable.women_genital_pressed, woman.getReproductive(),
				clinicGuideActivity));
		women_palm_iv.setOnTouchListener(new PersonOnTouchListener(this,
				women_palm_iv, R.drawable.women_palm_normal,
				R.drawable.women_palm_pressed, woman.getHand(),
				clinicGuideActivity));
		women_thigh_iv.setOnTouchListener(new PersonOnTouchListener(this,
				women_thigh_iv, R.drawable.women_thigh_normal,
				R.drawable.women_thigh_pressed, woman.getLeg(),
				clinicGuideActivity));
		touchImageView.setOnTouchListener(new PersonOnTouchListener(this,
				touchImageView, R.drawable.women_foot_normal,
				R.drawable.women_foot_pressed, woman.getFoot(),
				clinicGuideActivity));
		// getDimension yields float pixels and the int cast truncates, e.g. 480.9 becomes 480,
		// before the inflated figure is added with that size.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				(int) getResources().getDimension(R.dimen.women_rl_w),
				(int) getResources().getDimension(R.dimen.women_rl_h));
		this.addView(women_normal, params);
	}

	@Override
	/**
	 * cancel所有女体的选择效果
	 */
	public void cancelView() {
		// woman_iv is the plain figure with no listener; it is repainted here so a reset always
		// reloads all nine views, not only the eight regions.
		woman_iv.setImageBitmap(getBitmap(R.drawable.woman));
		women_header_iv
				.setImageBitmap(getBitmap(R.drawable.women_header_normal));
		women_shoulder_iv
				.setImageBitmap(getBitmap(R.drawable.women_shoulder_normal));
		women_b_iv.setImageBitmap(getBitmap(R.drawable.women_b_normal));
		women_chest_iv
				.setImageBitmap(getBitmap(R.drawable.women_chest_normal));
		women_genital_iv
				.setImageBitmap(getBitmap(R.drawable.women_genital_normal));
		women_palm_iv.setImageBitmap(getBitmap(R.drawable.women_palm_normal));
		women_thigh_iv.setImageBitmap(getBitmap(R.drawable.women_thigh_normal));
		touchImageView.setImageBitmap(getBitmap(R.drawable.women_foot_normal));
	}

	@Override
	public People getPeople() {
		return this.woman;
	}

	@Override
	/**
	 * 清除所有的Image对象
	 */
	public void recycle() {
		// Releases the same nine views that cancelView fills, including the untouchable base
		// figure.
		recycleImageView(woman_iv);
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
		// Fixed type code 4, distinct from the 8 of the back layout and the 16 of the head layout.
		return 4;
	}
}
