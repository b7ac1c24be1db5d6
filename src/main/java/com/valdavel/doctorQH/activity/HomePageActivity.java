package com.valdavel.doctorQH.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.widget.RadioGroup;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;
import com.valdavel.doctorQH.fragment.HomePageFragment;
import com.valdavel.doctorQH.fragment.MoreFragment;
import com.valdavel.doctorQH.fragment.PersonalFragment;
import com.valdavel.doctorQH.fragment.SearchFragment;

/**
 * 主界面：首页、查询、我的、更多四个标签
 */
public class HomePageActivity extends BaseAppCompatActivity implements RadioGroup.OnCheckedChangeListener {

    private static final String[] TAGS = {"homepage", "search", "personal", "more"};
    private static final int[] TABS = {R.id.home_tab_homepage, R.id.home_tab_search, R.id.home_tab_personal, R.id.home_tab_more};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_page);
        if (getSupportFragmentManager().findFragmentByTag(TAGS[0]) == null) {
            Fragment[] fragments = {new HomePageFragment(), new SearchFragment(), new PersonalFragment(), new MoreFragment()};
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            for (int i = 0; i < fragments.length; i++) {
                ft.add(R.id.fragment_content, fragments[i], TAGS[i]);
                if (i > 0) ft.hide(fragments[i]);
            }
            ft.commit();
        }
        ((RadioGroup) findViewById(R.id.home_tabs)).setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < TABS.length; i++) {
            Fragment f = getSupportFragmentManager().findFragmentByTag(TAGS[i]);
            if (TABS[i] == checkedId) ft.show(f);
            else ft.hide(f);
        }
        ft.commit();
    }

    /**
     * 退出登录后调用：各标签按已清除的登录信息重建，回到游客模式
     */
    public void updateMessage() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        for (String tag : TAGS) {
            Fragment f = getSupportFragmentManager().findFragmentByTag(tag);
            ft.detach(f).attach(f);
        }
        ft.commit();
    }
}
