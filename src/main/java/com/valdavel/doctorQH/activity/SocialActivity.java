/*
 * Hosts four social-insurance screens (user information, payment, outpatient and inpatient) as
 * fragments in one container and switches between them with action-bar tabs. onCreate reuses
 * fragments found by tag, or adds new ones, and leaves only the user fragment attached. Selecting
 * a tab detaches fragments and attaches the one for that tab, and prePostion records the shown
 * tab. The switch button opens a city chooser; its result updates the city fields and detaches and
 * reattaches the current fragment so that fragment is rebuilt. Public getters expose city code, id
 * and token.
 */
package com.valdavel.doctorQH.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;
import com.valdavel.doctorQH.fragment.SocialHistoryFragment;
import com.valdavel.doctorQH.fragment.SocialHospitalFragment;
import com.valdavel.doctorQH.fragment.SocialPaymentFragment;
import com.valdavel.doctorQH.fragment.SocialUserFragment;

public class SocialActivity extends BaseAppCompatActivity {
    private ActionBar actionBar;
    private SocialUserFragment user;
    private SocialPaymentFragment payment;
    private SocialHistoryFragment history;
    private SocialHospitalFragment hospital;
    private TextView mTitle;
    /**
     * A field local to this activity, assigned in onCreate from the named private preferences
     * file.
     */
    private SharedPreferences prefs;
    private String cityName, cityCode, identy_id, token;
    private Button toolbar_switch;
    /**
     * Index of the tab now shown; it starts at 0 to match the user fragment attached in onCreate
     * and picks the fragment to restore in onActivityResult.
     */
    private int prePostion = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_social);
        prefs = getSharedPreferences("com.valdavel.doctorQH", MODE_PRIVATE);
        identy_id = prefs.getString("identyId", null);
        cityName = prefs.getString("city_name", null);
        cityCode = prefs.getString("city_code", null);
        token = prefs.getString("token", null);
        // Without a chosen city code, both city name and code fall back to the values saved at
        // login, so name and code always come from the same source.
        if (TextUtils.isEmpty(cityCode)) {
            // 使用登录的
            cityName = prefs.getString("user_city", null);
            cityCode = prefs.getString("user_city_code", null);
        }

        // Must come after the city values are read, because initActionBar puts cityName on the
        // switch button.
        initActionBar();

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        // After the activity is recreated the fragment manager already holds the tagged fragments,
        // so each is looked up first and added only when missing; adding again would put
        // duplicates in the container.
        user = (SocialUserFragment) getSupportFragmentManager().findFragmentByTag("user");
        if (user == null) {
            user = new SocialUserFragment();
            ft.add(R.id.fragment_content, user, "user");
        }

        payment = (SocialPaymentFragment) getSupportFragmentManager().findFragmentByTag("payment");
        if (payment == null) {
            payment = new SocialPaymentFragment();
            ft.add(R.id.fragment_content, payment, "payment");
        }

        history = (SocialHistoryFragment) getSupportFragmentManager().findFragmentByTag("history");
        if (history == null) {
            history = new SocialHistoryFragment();
            ft.add(R.id.fragment_content, history, "history");
        }

        hospital = (SocialHospitalFragment) getSupportFragmentManager().findFragmentByTag("hospital");
        if (hospital == null) {
            hospital = new SocialHospitalFragment();
            ft.add(R.id.fragment_content, hospital, "hospital");
        }

        // Attaching user and detaching the other three in the same transaction that may add them
        // leaves only the user screen visible at start.
        ft.attach(user);
        ft.detach(payment);
        ft.detach(history);
        ft.detach(hospital);

        ft.commit();
    }

    private void initActionBar() {
        actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        View view = getLayoutInflater().inflate(R.layout.layout_title_back_switch, null);
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        actionBar.setCustomView(view, params);

        Toolbar parent = (Toolbar) view.getParent();
        parent.setContentInsetsAbsolute(0, 0);

        mTitle = (TextView) view.findViewById(R.id.title_text);
        mTitle.setText("个人信息");
        toolbar_switch = (Button) view.findViewById(R.id.toolbar_switch);
        toolbar_switch.setText(cityName);

        // In tab mode, adding the first tab selects it and calls onTabSelected with position 0;
        // since prePostion is already 0, that call changes nothing.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        ActionBar.TabListener tabListener = new ActionBar.TabListener() {
            @Override
            public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
                // The transaction handed in as ft is not used; each branch builds and commits its
                // own, looking fragments up by the tags given in onCreate.
                int position =  tab.getPosition();
                // Selecting the tab already recorded is ignored, so the shown fragment is not torn
                // down and rebuilt.
                if (prePostion != position) {
                    prePostion = position;
                    if (position == 0) {
                        mTitle.setText("个人信息");
                        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                        Fragment mUser = getSupportFragmentManager().findFragmentByTag("user");
                        Fragment mPayment = getSupportFragmentManager().findFragmentByTag("payment");
                        Fragment mHistory = getSupportFragmentManager().findFragmentByTag("history");
                        Fragment mHospital = getSupportFragmentManager().findFragmentByTag("hospital");

                        fragmentTransaction.detach(mUser);
                        fragmentTransaction.detach(mPayment);
                        fragmentTransaction.detach(mHistory);
                        fragmentTransaction.detach(mHospital);

                        fragmentTransaction.attach(mUser);

                        fragmentTransaction.commit();
                    } else if (position == 1) {
                        mTitle.setText("医保缴费");
                        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                        Fragment mUser = getSupportFragmentManager().findFragmentByTag("user");
                        Fragment mPayment = getSupportFragmentManager().findFragmentByTag("payment");
                        Fragment mHistory = getSupportFragmentManager().findFragmentByTag("history");
                        Fragment mHospital = getSupportFragmentManager().findFragmentByTag("hospital");

                        fragmentTransaction.detach(mUser);
                        fragmentTransaction.detach(mPayment);
                        fragmentTransaction.detach(mHistory);
                        fragmentTransaction.detach(mHospital);

                        fragmentTransaction.attach(mPayment);

                        fragmentTransaction.commit();
                    } else if (position == 2) {
                        mTitle.setText("门诊支出");
                        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                        Fragment mUser = getSupportFragmentManager().findFragmentByTag("user");
                        Fragment mPayment = getSupportFragmentManager().findFragmentByTag("payment");
                        Fragment mHistory = getSupportFragmentManager().findFragmentByTag("history");
                        Fragment mHospital = getSupportFragmentManager().findFragmentByTag("hospital");

                        fragmentTransaction.detach(mUser);
                        fragmentTransaction.detach(mPayment);
                        fragmentTransaction.detach(mHistory);
                        fragmentTransaction.detach(mHospital);

                        fragmentTransaction.attach(mHistory);

                        fragmentTransaction.commit();
                    } else {
                        mTitle.setText("住院记录");
                        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                        Fragment mUser = getSupportFragmentManager().findFragmentByTag("user");
                        Fragment mPayment = getSupportFragmentManager().findFragmentByTag("payment");
                        Fragment mHistory = getSupportFragmentManager().findFragmentByTag("history");
                        Fragment mHospital = getSupportFragmentManager().findFragmentByTag("hospital");

                        fragmentTransaction.detach(mUser);
                        fragmentTransaction.detach(mPayment);
                        fragmentTransaction.detach(mHistory);
                        fragmentTransaction.detach(mHistory);

                        fragmentTransaction.attach(mHospital);
                        fragmentTransaction.commit();
                    }
                }

            }

            @Override
            public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

            }

            @Override
            public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

            }
        };

        //生成Tab选项
        ActionBar.Tab tab1 = actionBar.newTab().setText("个人信息").setTabListener(tabListener);
        ActionBar.Tab tab2 = actionBar.newTab().setText("医保缴费").setTabListener(tabListener);
        ActionBar.Tab tab3 = actionBar.newTab().setText("医保门诊").setTabListener(tabListener);
        ActionBar.Tab tab4 = actionBar.newTab().setText("医保住院").setTabListener(tabListener);
        actionBar.addTab(tab1);
        actionBar.addTab(tab2);
        actionBar.addTab(tab3);
        actionBar.addTab(tab4);

    }

    /**
     * Reports RESULT_CANCELED to the caller before closing, and transition (0, 0) suppresses the
     * exit animation.
     */
    public void onCancelEvent(View view) {
        setResult(RESULT_CANCELED);
        finish();
        overridePendingTransition(0, 0); // 没有动画效果
    }

    public void onSwitchEvent(View view) {
        // 切换城市
        Intent intent = new Intent(SocialActivity.this, ChooseCityActivity02.class);
        // Request code 0 is the one onActivityResult checks for the city choice.
        startActivityForResult(intent, 0);

        // 从下往上弹出
        overridePendingTransition(R.anim.push_up_in, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for any other request code, or cancelled choices, are ignored and keep the
        // current city. A RESULT_OK reply is expected to carry city_code and city_name extras.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            // 切换城市请求
            cityCode = data.getStringExtra("city_code");
            cityName = data.getStringExtra("city_name");
            // 切换标题
            toolbar_switch.setText(cityName);

            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            Fragment mUser = getSupportFragmentManager().findFragmentByTag("user");
            Fragment mPayment = getSupportFragmentManager().findFragmentByTag("payment");
            Fragment mHistory = getSupportFragmentManager().findFragmentByTag("history");
            Fragment mHospital = getSupportFragmentManager().findFragmentByTag("hospital");

            // Detaching every fragment and then attaching only the one for prePostion keeps the
            // same tab on screen while forcing it to rebuild, so it can pick up the new city code.
            fragmentTransaction.detach(mUser);
            fragmentTransaction.detach(mPayment);
            fragmentTransaction.detach(mHistory);
            fragmentTransaction.detach(mHospital);

            // 恢复上一个选中的界面
            if (prePostion == 0) {
                fragmentTransaction.attach(mUser);
            } else if (prePostion == 1) {
                fragmentTransaction.attach(mPayment);
            } else if (prePostion == 2) {
                fragmentTransaction.attach(mHistory);
            } else {
                fragmentTransaction.attach(mHospital);
            }

            fragmentTransaction.commit();
        }
    }

    /**
     * Returns the current city code, which starts from preferences and is replaced after a city is
     * chosen.
     */
    public String getCityCode() {
        return cityCode;
    }

    /**
     * Returns the identyId string read from preferences in onCreate, or null if none was saved.
     */
    public String getId() {
        return identy_id;
    }

    public String getToken() {
        return token;
    }
}
