/*
 * Lets the user pick in several steps by paging through fragments supplied by ChoosePagerAdapter,
 * with one action bar navigation tab per page. Swiping selects the matching tab and tapping a tab
 * moves the pager, and both paths refresh the title. The title is either the area_name extra or a
 * fixed text for each page. A search entry in the custom bar opens SearchDoctorActivity.
 */
package com.valdavel.doctorQH.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewParent;
import android.widget.TextView;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;
import com.valdavel.doctorQH.adapter.ChoosePagerAdapter;

public class ChooseActivity extends BaseAppCompatActivity implements View.OnClickListener{

	private ViewPager viewPager;
	private ActionBar actionBar;
	private TextView title;
	private ChoosePagerAdapter choosePagerAdapter;
	private Bundle bundle;
	private String area_name;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_doctor_info);
		Intent intent=getIntent();
		bundle=intent.getExtras();
		// A launch without extras leaves bundle and area_name null, and the adapter receives the
		// null bundle.
		area_name=bundle==null? null : bundle.getString("area_name");
		viewPager=(ViewPager)findViewById(R.id.doctor_info_pager);
		choosePagerAdapter=new ChoosePagerAdapter(this,bundle, getSupportFragmentManager());
		// The adapter must be set before initActionBar, whose tab loop asks it for the page count
		// and the titles.
		viewPager.setAdapter(choosePagerAdapter);
		initActionBar();
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){
			@Override
			public void onPageSelected(int position) {
				// Selecting the tab triggers onTabSelected, which sets the pager to the page it is
				// already on. This stops the two listeners from calling each other in a loop.
				actionBar.setSelectedNavigationItem(position);
				setActionBarTitle(position);
			}
		});
	}
	private void initActionBar(){
		actionBar=getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		 
		View actionBarView=getLayoutInflater().inflate(R.layout.layout_title_back_text, null);
		ActionBar.LayoutParams layout=new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
		actionBar.setCustomView(actionBarView, layout);
		
		ViewParent view=actionBarView.getParent();
		Toolbar parent=(Toolbar) view;
		parent.setContentInsetsAbsolute(0, 0);
		
	    title=(TextView) actionBarView.findViewById(R.id.title_text);
	    // title must be looked up before this first call, since setActionBarTitle writes to it.
	    setActionBarTitle(0);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		
		ActionBar.TabListener tabListener = new ActionBar.TabListener() {
			@Override
			public void onTabUnselected(ActionBar.Tab tab,
					FragmentTransaction fragmentTransaction) {
				
			}

			@Override
			public void onTabSelected(ActionBar.Tab tab,
					FragmentTransaction fragmentTransaction) {
				viewPager.setCurrentItem(tab.getPosition());
				setActionBarTitle(tab.getPosition());
			}

			@Override
			public void onTabReselected(ActionBar.Tab tab,FragmentTransaction fragmentTransaction) {
			}
		};
		
		// Adds one tab per adapter page, labelled with that page's title, and every tab shares one
		// listener.
		for (int i=0;i<choosePagerAdapter.getCount();i++) {
			actionBar.addTab(actionBar.newTab().setText(choosePagerAdapter.getPageTitle(i)).setTabListener(tabListener));
		}
		
		TextView extra=(TextView) actionBarView.findViewById(R.id.extra_text);
		extra.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icon_search), null, null, null);
		extra.setText("查询");
		extra.setVisibility(View.VISIBLE);
		extra.setOnClickListener(this);
	}
	
	public void onCancelEvent(View v){
		setResult(RESULT_CANCELED);
		finish();
		overridePendingTransition(0, 0);
	}
	
	/**
	 * A non-empty area_name wins on every page. Otherwise positions 0 to 3 each pick one of four
	 * fixed titles, so position 2 shows the third. Any other position leaves the title as it was.
	 */
	private void setActionBarTitle(int position){
		if(!TextUtils.isEmpty(area_name)){
			title.setText(area_name);
		}else
	    switch (position) {
	        case 0:title.setText("选择日期");break;
	        case 1:title.setText("选择科室");break;
	        case 2:title.setText("选择医生");break;
	        case 3:title.setText("选择就诊历史");break;
		}
	}

	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.extra_text){
			Intent intent=new Intent(this,SearchDoctorActivity.class);
			// Limits the intent to this app's own package.
			intent.setPackage(getPackageName());
			startActivity(intent);
			overridePendingTransition(0, 0);
		}
	}
}
