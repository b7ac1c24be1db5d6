package com.valdavel.doctorQH.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;
import com.valdavel.doctorQH.util.DoctorUtil;

/**
 * 关于我们：应用名称和版本号。
 */
public class AboutUstActivity extends BaseAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        initActionBar();
        ((TextView) findViewById(R.id.about_us_version)).setText("版本：" + DoctorUtil.getVersionName(this));
    }

    private void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        View customView = getLayoutInflater().inflate(R.layout.layout_title_back_bar, null);
        actionBar.setCustomView(customView, new ActionBar.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        ((Toolbar) customView.getParent()).setContentInsetsAbsolute(0, 0);
        ((TextView) customView.findViewById(R.id.title_text)).setText(R.string.about_us_title);
    }

    public void onCancelEvent(View view) {
        finish();
        overridePendingTransition(0, 0);
    }
}
