package com.valdavel.doctorQH.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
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
        initActionBar();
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
        ((TextView) customView.findViewById(R.id.title_text)).setText(R.string.download_url_title);
    }

    public void onCancelEvent(View view) {
        finish();
        overridePendingTransition(0, 0);
    }
}
