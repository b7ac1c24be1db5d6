package com.valdavel.doctorQH.activity;

import android.os.Bundle;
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
        initTitleBar(getString(R.string.about_us_title));
        ((TextView) findViewById(R.id.about_us_version)).setText("版本：" + DoctorUtil.getVersionName(this));
    }
}
