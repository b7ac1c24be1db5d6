package com.valdavel.doctorQH.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;

/**
 * 下载地址：本客户端 Android 与 iOS 版的下载地址（与“分享”中的地址相同）。
 */
public class DownloadUrlActivity extends BaseAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_url);
        initTitleBar(getString(R.string.download_url_title));
        String android, ios;
        if (getPackageName().equals("com.valdavel.doctorQH")) {
            android = "http://www.pgyer.com/YklF";
            ios = "http://www.pgyer.com/vIdQ";
        } else {
            android = "http://www.pgyer.com/TcZc";
            ios = "http://www.pgyer.com/DLlw";
        }
        ((TextView) findViewById(R.id.download_url_android)).setText("Android下载地址：" + android);
        ((TextView) findViewById(R.id.download_url_ios)).setText("iOS下载地址：" + ios);
    }
}
