package com.valdavel.doctorQH.activity;

import android.os.Bundle;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;

/**
 * 用户注册协议
 */
public class RegisterAgreeMentActivity extends BaseAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_agreement);
        initTitleBar(getString(R.string.register_agreement_title));
    }
}
