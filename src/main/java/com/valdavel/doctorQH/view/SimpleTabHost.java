/*
 * Builds a horizontal row of equal-width text tabs from TabHost values; which tab is highlighted
 * lives only in the views' selected state and text colour. initTabs must run first, since
 * selectTab and clicks both work on the children it adds. A click looks up the tapped view's index
 * and goes through selectTab, which recolours every tab and then reports the tab view and its
 * TabHost to the listener.
 */
package com.valdavel.doctorQH.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of text tabs. Each tab view carries its TabHost as tag; selecting a tab highlights it and
 * reports it to the OnTabSelectedListener.
 */
public class SimpleTabHost extends LinearLayout implements View.OnClickListener {

    private static final int COLOR_SELECTED = Color.rgb(0x33, 0x99, 0xff);
    private static final int COLOR_NORMAL = Color.DKGRAY;

    private OnTabSelectedListener onTabSelectedListener;

    public SimpleTabHost(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public SimpleTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setOnTabSelectedListener(OnTabSelectedListener onTabSelectedListener) {
        this.onTabSelectedListener = onTabSelectedListener;
    }

    /**
     * Replaces any earlier tabs, and no tab is highlighted until selectTab is called; each tab
     * gets weight 1 and zero width, so the row is split evenly.
     */
    public void initTabs(TabHost... tabs) {
        removeAllViews();
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                getResources().getDisplayMetrics());
        for (TabHost tab : tabs) {
            TextView tabView = new TextView(getContext());
            tabView.setText(tab.getTitle());
            tabView.setGravity(Gravity.CENTER);
            tabView.setPadding(0, pad, 0, pad);
            tabView.setTextColor(COLOR_NORMAL);
            tabView.setTag(tab);
            tabView.setOnClickListener(this);
            addView(tabView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }

    /**
     * Also used for clicks. An index outside the children, such as -1, clears every highlight, and
     * because getChildAt then gives null, nothing is reported. The listener is told again even
     * when the tab was already selected.
     */
    public void selectTab(int index) {
        for (int i = 0; i < getChildCount(); i++) {
            TextView tabView = (TextView) getChildAt(i);
            tabView.setSelected(i == index);
            tabView.setTextColor(i == index ? COLOR_SELECTED : COLOR_NORMAL);
        }
        View tabView = getChildAt(index);
        if (tabView != null && onTabSelectedListener != null) {
            onTabSelectedListener.onSelected(tabView, (TabHost) tabView.getTag());
        }
    }

    @Override
    public void onClick(View v) {
        selectTab(indexOfChild(v));
    }

    public interface OnTabSelectedListener {
        void onSelected(View tabView, TabHost tab);
    }

    /**
     * A plain id and title pair. Only the title is shown here; the id travels back to the listener
     * inside the view's tag.
     */
    public static class TabHost {
        private String id;
        private String title;

        public TabHost(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }
    }
}
