/*
 * Shows a report menu screen under a custom back-bar title. Each of three menu buttons opens
 * HospitalDetailItemDepartmentActivity with a report address and a page heading as extras. The
 * address host is picked by comparing the running package name, so the same screen serves two
 * server setups.
 */
package com.valdavel.doctorQH.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;

/**
 * @explain 统计报表
 */

public class AchartActivity extends BaseAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_achart);
        initActionBar();
    }

    /**
     * Closes the screen with no transition animation, because both animation resources passed are
     * 0.
     */
    public void onCancelEvent(final View view) {
        finish();
        overridePendingTransition(0, 0);
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
            }
        });
    }

    /**
     * Replaces the default action bar title with the inflated back-bar layout, stretched to full
     * width and height. The cast of the custom view's parent to Toolbar holds only when the
     * support action bar is backed by a Toolbar. Zeroing its content insets removes the start gap
     * the Toolbar would otherwise reserve before the custom view.
     */
    private void initActionBar() {
        android.support.v7.app.ActionBar ab = getSupportActionBar();
        ab.setDisplayShowHomeEnabled(false);
        ab.setDisplayShowCustomEnabled(true);
        ab.setDisplayShowTitleEnabled(false);
        LayoutInflater inflator = this.getLayoutInflater();
        View v = inflator.inflate(R.layout.layout_title_back_bar, null);
        android.support.v7.app.ActionBar.LayoutParams layout = new android.support.v7.app.ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        ab.setCustomView(v, layout);
        Toolbar parent = (Toolbar) v.getParent();
        parent.setContentInsetsAbsolute(0, 0);
        TextView titleText = (TextView) v.findViewById(R.id.title_text);
        titleText.setText("APP统计报表");
    }

    /**
     * Dispatches on the clicked view id, and ids other than the three report buttons do nothing.
     * Each case passes the report address under "intro" and the heading under "department_name".
     * It chooses the first address only when the package name equals com.valdavel.doctorQH and the
     * second one otherwise, then opens the page without animation.
     */
    public void onClickEvent(View view) {
        switch (view.getId()) {
            case R.id.achart_app: {
                Intent intent = new Intent(this, HospitalDetailItemDepartmentActivity.class);
                intent.putExtra("intro", getPackageName().equals("com.valdavel.doctorQH") ? "http://health-portal.example:9955/WebReport/ReportServer?reportlet=APP.cpt" : "http://app-server.example:8000/WebReport/ReportServer?reportlet=APP.cpt");
                intent.putExtra("department_name", "APP统计总览");
                startActivity(intent);
                overridePendingTransition(0, 0);
                break;
            }
            case R.id.achart_pay: {
                Intent intent = new Intent(this, HospitalDetailItemDepartmentActivity.class);
                intent.putExtra("intro", getPackageName().equals("com.valdavel.doctorQH") ? "http://health-portal.example:9955/regionAppServer/report/findPay.html" : "http://app-server.example:8000/regionAppServer/report/findPay.html");
                intent.putExtra("department_name", "APP支付方式统计");
                startActivity(intent);
                overridePendingTransition(0, 0);
                break;
            }
            case R.id.achart_reg: {
                Intent intent = new Intent(this, HospitalDetailItemDepartmentActivity.class);
                intent.putExtra("intro", getPackageName().equals("com.valdavel.doctorQH") ? "http://health-portal.example:9955/regionAppServer/report/findReg.html" : "http://app-server.example:8000/regionAppServer/report/findReg.html");
                intent.putExtra("department_name", "APP注册人数统计");
                startActivity(intent);
                overridePendingTransition(0, 0);
                break;
            }
        }
    }
}
