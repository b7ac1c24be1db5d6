/*
 * Hosts the exam-report comparison screen as two tabs in a FragmentTabHost under a custom
 * action-bar title. One tab shows ExamReportJspFragment and the other ExamReportListFragment, and
 * both are added with null arguments.
 */
package com.valdavel.doctorQH.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;
import com.valdavel.doctorQH.fragment.ExamReportJspFragment;
import com.valdavel.doctorQH.fragment.ExamReportListFragment;

public class ExamReportActivity extends BaseAppCompatActivity {
	
	private FragmentTabHost mTabHost;
	
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exam_report);
		initActionBar();
		mTabHost = (FragmentTabHost)findViewById(android.R.id.tabhost);
		// setup must come before addTab; it binds the host to the support FragmentManager and to
		// R.id.fragment as the container for the tab fragments.
		mTabHost.setup(this,getSupportFragmentManager(), R.id.fragment);
		// Tags tab_1 and tab_2 identify each tab to the host; the first tab added is the one shown
		// at start.
		mTabHost.addTab(mTabHost.newTabSpec("tab_1").setIndicator("检查结果"),
						ExamReportJspFragment.class, null);
		mTabHost.addTab(mTabHost.newTabSpec("tab_2").setIndicator("检验项目"),
						ExamReportListFragment.class, null);
		
	}
	
    private void initActionBar(){

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        View barView = getLayoutInflater().inflate(R.layout.layout_title_back_text, null);
        actionBar.setCustomView(barView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        // The custom bar's parent is the support Toolbar; zeroing its insets lets the bar span the
        // full width.
        Toolbar parent =(Toolbar) barView.getParent();
        parent.setContentInsetsAbsolute(0, 0);

        ((TextView) barView.findViewById(R.id.title_text)).setText("体检报告对比结果");
    }
	
	/**
	 * Called from the layout with the tapped View; closes with no transition animation.
	 */
	public void onCancelEvent(View view) {
		finish();
		overridePendingTransition(0, 0);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
