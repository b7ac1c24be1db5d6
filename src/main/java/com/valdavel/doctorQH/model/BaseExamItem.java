/*
 * Defines integer item-type codes and a contract: each item reports one code through getType and
 * inflates its own View.
 */
package com.valdavel.doctorQH.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

public interface BaseExamItem {
    public int TITLE = 1;
    public int HEAD = 2;
    public int SUB_TITLE = 3;
    public int CONTENT = 4;
    /**
     * Derived values resolve to SUMMARY 5, FOOT 6, CHECK 9, TEST 10 and TOTAL 12, so changing
     * CONTENT or CHECK shifts every value after it.
     */
    public int SUMMARY = CONTENT + 1;
    public int FOOT = SUMMARY + 1;
    public int CHECK = 8 + 1;
    public int TEST = CHECK + 1;
    public int TOTAL = TEST + 2;


    public int CHECK_HEAD = 17;
    public int CHECK_TITLE = 25;
    public int CHECK_ITEM = 33;
    public int CHECK_SUMMARY = 41;
    public int CHECK_FOOT = 49;

    public int TEST_HEAD = 18;
    public int TEST_TITLE = 26;
    public int TEST_ITEM = 34;
    public int TEST_SUMMARY = 42;

    public int TOTAL_TITLE = 28;
    public int TOTAL_ITEM = 36;
    public int TOTAL_FOOT = 52;


    public int getType();

    public View getView(Context context, LayoutInflater mInflater);
}
