/*
 * Shows the parent's doctor chooser narrowed to followed doctors. The request gains is_concern=1,
 * the search box is hidden, and any follow change reloads the list.
 */
package com.valdavel.doctorQH.activity.wz;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.model.RomateClinicDoctor2;
import com.google.gson.JsonObject;

/**
 * 我的关注：已关注的医生（M_35001，is_concern=1）；取消关注后重新加载，点击进入医生简介。
 */
public class WZDzzxWdgzActivity extends WZChooseDoctorActivity {

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initActionBar(getString(R.string.wz_wdgz_title));
		findViewById(R.id.search_view).setVisibility(View.GONE);
	}

	@Override
	protected JsonObject getRequestParam() {
		JsonObject object = super.getRequestParam();
		// Added on top of the parent's parameters, so every other filter the parent sends still
		// applies.
		object.addProperty("is_concern", "1");
		return object;
	}

	@Override
	protected void onConcernChanged(RomateClinicDoctor2 doctor) {
		// A full reload, so a doctor who was just unfollowed drops out of the list.
		getDoctorData();
	}
}
