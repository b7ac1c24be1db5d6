/*
 * Pager adapter with one page per entry of TITLES. Each page is a fresh ChooseDepartMentFragment
 * carrying a copy of the bundle given at construction.
 */
package com.valdavel.doctorQH.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.valdavel.doctorQH.fragment.ChooseDepartMentFragment;

/**
 * 预约挂号的分页（ChooseActivity）。目前只有“按科室”一页：ChooseDepartMentFragment，
 * 以 ChooseActivity 收到的 extras 为参数（无 startActivityForResult，即预约流程）。
 */
public class ChoosePagerAdapter extends FragmentPagerAdapter {
    private static final String[] TITLES = {"科室"};
    private Bundle bundle;

    public ChoosePagerAdapter(Context context, Bundle bundle, FragmentManager fm) {
        super(fm);
        this.bundle = bundle;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = new ChooseDepartMentFragment();
        // Each fragment gets its own copy, so changes to its arguments never reach the shared
        // bundle or other pages; a null bundle still yields non-null arguments.
        fragment.setArguments(bundle == null ? new Bundle() : new Bundle(bundle));
        return fragment;
    }

    @Override
    public int getCount() {
        // The page count follows TITLES, which keeps getPageTitle's index in range.
        return TITLES.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return TITLES[position];
    }
}
