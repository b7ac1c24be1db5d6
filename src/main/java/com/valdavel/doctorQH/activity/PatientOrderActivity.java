/*
 * Shows the user's orders as five swipeable tabs, each an OrderVariousFragment that receives its
 * tab index as an argument. A RadioGroup of five equal-width buttons sits above a ViewPager, with
 * a sliding indicator image beneath the buttons. Swiping the pager clicks the matching button. A
 * checked button animates the indicator to that button's left edge and moves the pager, so the two
 * stay in step. The starting tab comes from an Intent code and is applied after the first layout
 * pass. The title bar's right-hand text opens InspectionListActivity.
 */
package com.valdavel.doctorQH.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;
import com.valdavel.doctorQH.fragment.OrderVariousFragment;

import java.util.ArrayList;

/**
 * 我的订单activity
 */
public class PatientOrderActivity extends BaseAppCompatActivity implements View.OnClickListener {
    /**
     * Five titles; their count sets the number of radio buttons, fragments and pager pages, and
     * the indicator is a fifth of the screen width to match.
     */
    private static String[] tabTitle = {"全部", "未支付", "已支付", "已取消", "已退费"};
    private ArrayList<Fragment> fragments;
    private static final String ARG_FRAGMENT = "arg_fragment";
    
    private ViewPager mViewPager;
    private RadioGroup rg_nav_content;
    private ImageView iv_nav_indicator;
    private LayoutInflater mInflater;
    private TabFragmentPagerAdapter mAdapter;
    /**
     * Left edge in pixels the indicator last moved to. Each tab change animates from here to the
     * new button's left edge and then stores that edge.
     */
    private int currentIndicatorLeft = 0;
    private int indicatorWidth;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient_order);

        initActionBar();

        initView();
        setListener();
        final int tabposition=getIntent().getIntExtra("tabposition",0);

        // The starting tab is applied only after layout, because each radio button's getLeft() is
        // 0 until the group has been laid out.
        rg_nav_content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            boolean isFirst = true;

            @Override
            public void onGlobalLayout() {
                // isFirst makes this run once, even though the listener stays registered and fires
                // on every later layout.
                if (isFirst) {
                    // Incoming codes map to tabs as follows: 2 selects tab 1 ("未支付"), 1 selects
                    // tab 2 ("已支付"), and any other value, including the default 0, selects tab 0.
                    if(tabposition==2){
                        selectTab(1);
                    }else if(tabposition==1){
                        selectTab(2);
                    }else{
                        selectTab(0);
                    }
                    isFirst = false;
                }
            }
        });
    }

    private void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        //显示检查单等
        View actionBarView = getLayoutInflater().inflate(R.layout.layout_title_back_text, null);
        actionBar.setCustomView(actionBarView,
                new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                        ActionBar.LayoutParams.MATCH_PARENT));

        Toolbar parent = (Toolbar) actionBarView.getParent();
        parent.setContentInsetsAbsolute(0, 0);// 去除两边padding

        TextView txtv_title = (TextView) actionBarView.findViewById(R.id.title_text);
        txtv_title.setText("我的订单");

        // setBounds is needed below because setCompoundDrawables draws nothing without bounds. A
        // click on this text goes to this activity's onClick.
        TextView right_text = (TextView) actionBarView.findViewById(R.id.extra_text);
        right_text.setVisibility(View.VISIBLE);
        right_text.setText("检查单");
        Drawable drawable = getResources().getDrawable(R.drawable.ic_menu_find_mtrl_alpha);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        right_text.setCompoundDrawables(null, null, drawable, null);
        right_text.setOnClickListener(this);
        
    }

    public void onCancelEvent(View v) {
        finish();
        overridePendingTransition(0, 0);
    }

    private void initView() {
        rg_nav_content = (RadioGroup) findViewById(R.id.rg_nav_content);
        mViewPager = (ViewPager) findViewById(R.id.mViewPager);
        iv_nav_indicator = (ImageView) findViewById(R.id.iv_nav_indicator);

        // indicator的宽度设为屏幕宽度的1/5
        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        // For example, a 1080-pixel-wide screen gives 216-pixel tabs, so tab 2 starts at 432
        // pixels.
        indicatorWidth = outMetrics.widthPixels / 5;
        ViewGroup.LayoutParams lp = iv_nav_indicator.getLayoutParams();
        lp.width = indicatorWidth;
        iv_nav_indicator.setLayoutParams(lp);


        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Must come after the width calculation, since each radio button is sized to
        // indicatorWidth.
        initNavigationHSV();

        // The adapter's getItem reads the fragments list, so every index from 0 to 4 must hold a
        // fragment by the time the pager asks for its pages.
        mAdapter = new TabFragmentPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mAdapter);
        
        fragments = new ArrayList<Fragment>();
        intFragemnts(tabTitle.length);
    }
    

    /**
     * 初始化 导航栏内容
     */
    private void initNavigationHSV() {
        rg_nav_content.removeAllViews();
        RadioButton rb_nav_content;
        for (int i = 0; i < tabTitle.length; i++) {
            rb_nav_content = (RadioButton) mInflater.inflate(R.layout.nav_radiogroup_item, null);
            // Each button's id equals its index, so the checked-change listener can use checkedId
            // directly as a child index and a page index.
            rb_nav_content.setId(i);
            rb_nav_content.setText(tabTitle[i]);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(indicatorWidth, ViewGroup.LayoutParams.MATCH_PARENT));
            rb_nav_content.setLayoutParams(params);
            rg_nav_content.addView(rb_nav_content);
        }
    }

    /**
     * 导航栏内容 设置监听事件
     */
    private void setListener() {
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The child-count guard skips any position that has no matching button.
                if (rg_nav_content != null && rg_nav_content.getChildCount() > position) {
                    rg_nav_content.getChildAt(position).performClick();
                }
            }
        });

        rg_nav_content.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Guarded because checkedId is used as a child index; an id with no child, such as
                // -1 when the check is cleared, does nothing.
                if (rg_nav_content.getChildAt(checkedId) != null) {
                    TranslateAnimation animation = new TranslateAnimation(
                            currentIndicatorLeft,
                            rg_nav_content.getChildAt(checkedId).getLeft(), 0f, 0f);
                    animation.setInterpolator(new LinearInterpolator());
                    animation.setDuration(100);
                    // setFillAfter keeps the indicator drawn at the end position without moving
                    // its real layout position, which is why each animation starts from
                    // currentIndicatorLeft.
                    animation.setFillAfter(true);

                    // 执行位移动画
                    iv_nav_indicator.startAnimation(animation);

                    mViewPager.setCurrentItem(checkedId); // ViewPager 跟随一起 切换

                    // 记录当前 左边距
                    currentIndicatorLeft = rg_nav_content.getChildAt(checkedId).getLeft();
                    
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(PatientOrderActivity.this, InspectionListActivity.class);
        startActivity(intent);
    }

    /**
     * 选中tab
     */
    private void selectTab(int tabposition) {
        // performClick checks the button, which runs the checked-change listener; that listener
        // already moves the indicator and pager and records the new left edge, which the steps
        // below start from.
        rg_nav_content.getChildAt(tabposition).performClick();

        TranslateAnimation animation = new TranslateAnimation(
                currentIndicatorLeft,
                rg_nav_content.getChildAt(tabposition).getLeft(), 0f, 0f);
        animation.setInterpolator(new LinearInterpolator());
        animation.setDuration(100);
        animation.setFillAfter(true);

        // 执行位移动画
        iv_nav_indicator.startAnimation(animation);

        mViewPager.setCurrentItem(tabposition); // ViewPager 跟随一起 切换

        // 记录当前 左边距
        currentIndicatorLeft = rg_nav_content.getChildAt(tabposition).getLeft();
    }

    //绑定fragement和position
    private void intFragemnts(int package_type_num) {
        // Cleared first so that a repeated call rebuilds the list instead of appending to it.
        fragments.clear();
        Fragment fragment;
        for (int index = 0; index < package_type_num; index++) {
            fragment = new OrderVariousFragment();
            Bundle bundle = new Bundle();
            bundle.putInt(ARG_FRAGMENT, index);
            fragment.setArguments(bundle);
            fragments.add(fragment);
        }
    }


    /**
     * Serves the prebuilt fragments by index; getCount comes from tabTitle, so the fragments list
     * must hold the same number of entries.
     */
    private class TabFragmentPagerAdapter extends FragmentPagerAdapter {

        public TabFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return tabTitle.length;
        }

        @Override
        public Fragment getItem(int index) {
            return fragments.get(index);
        }

    }


}
