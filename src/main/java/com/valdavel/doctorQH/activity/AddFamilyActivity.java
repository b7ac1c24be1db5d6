package com.valdavel.doctorQH.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;
import com.valdavel.doctorQH.fragment.AddFamilyQueryFragment;

/**
 * 添加家庭成员：先显示 AddFamilyQueryFragment（查询），查到后它把 AddFamilyConfirmFragment
 * 加到同一容器 subscribe_doctor_list 中，确认发送后由后者关闭本界面。
 */
public class AddFamilyActivity extends BaseAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_host);
        initActionBar();
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.subscribe_doctor_list, new AddFamilyQueryFragment()).commit();
        }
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
        ((TextView) customView.findViewById(R.id.title_text)).setText(R.string.add_family_title);
    }

    public void onCancelEvent(View view) {
        finish();
        overridePendingTransition(0, 0);
    }
}
