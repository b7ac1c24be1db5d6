/*
 * Shows the holder name and card number of a virtual card, both read from the launching intent's
 * extras, under a custom back-bar action bar with a fixed card-details title. onCreate sets up the
 * action bar, inflates the content layout and fills both text views. onCancelEvent closes the
 * screen with RESULT_CANCELED and no exit animation.
 */
package com.valdavel.doctorQH.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;

public class VirtualCardInfoActivity extends BaseAppCompatActivity {
	private TextView nameView;
	private TextView cardNoView;
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		initActionBar();
		setContentView(R.layout.activity_virtual_card_info);
		nameView = (TextView) findViewById(R.id.name);
		cardNoView = (TextView) findViewById(R.id.card_no);
		
		String name = getIntent().getStringExtra("name");
		// A missing or empty extra becomes an empty string, so setText never receives null.
		nameView.setText(TextUtils.isEmpty(name)?"":name);
		
		String cardNo = getIntent().getStringExtra("card_no");
		cardNoView.setText(TextUtils.isEmpty(cardNo)?"":cardNo);
	}
	
	private void initActionBar()
	{
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		View customNav = (View) getLayoutInflater().inflate(
				R.layout.layout_title_back_bar, null);
		
		actionBar.setCustomView(customNav,new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,ActionBar.LayoutParams.MATCH_PARENT));

		// setCustomView places the custom view inside the support Toolbar, so its parent is cast
		// to Toolbar and its insets are zeroed to let the bar span the full width.
		Toolbar parent = (Toolbar) customNav.getParent();
		parent.setContentInsetsAbsolute(0, 0);
		
		TextView title = (TextView) customNav.findViewById(R.id.title_text);
		title.setText("虚拟卡详情");
	}
	
	public void onCancelEvent(View view)
	{
		setResult(RESULT_CANCELED);
		finish();
		// Passing 0, 0 right after finish suppresses the exit animation.
		this.overridePendingTransition(0,0);
	}

}
