/*
 * Shows a text limited to four lines, with a tap toggle beneath it when the text needs more room.
 * setText and the toggle's click both set a relayout flag and request layout. On the next
 * onMeasure, the text is measured at full height. If four lines are enough, the toggle is hidden;
 * otherwise the text is capped when collapsed and measured again with the toggle visible. Measures
 * that run without the flag skip this work.
 */
package com.valdavel.doctorQH.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A text that shows its first lines only, with a "展开"/"收起" toggle when it is longer.
 */
public class ExpandableTextView extends LinearLayout implements View.OnClickListener {

    private static final int MAX_COLLAPSED_LINES = 4;

    private TextView contentView;
    private TextView toggleView;
    /**
     * Starts collapsed, and the state carries over across setText calls, so new text appears in
     * the current state.
     */
    private boolean collapsed = true;
    /**
     * Set by setText and onClick and cleared in onMeasure, so the line count is checked once per
     * change.
     */
    private boolean relayout;

    public ExpandableTextView(Context context) {
        this(context, null);
    }

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        contentView = new TextView(context);
        addView(contentView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        toggleView = new TextView(context);
        toggleView.setText("展开");
        toggleView.setTextColor(Color.rgb(0x33, 0x99, 0xff));
        toggleView.setGravity(Gravity.RIGHT);
        toggleView.setOnClickListener(this);
        toggleView.setVisibility(GONE);
        addView(toggleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setText(CharSequence text) {
        relayout = true;
        contentView.setText(text);
        requestLayout();
    }

    public CharSequence getText() {
        return contentView.getText();
    }

    @Override
    public void onClick(View v) {
        collapsed = !collapsed;
        toggleView.setText(collapsed ? "展开" : "收起");
        relayout = true;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A view that is gone keeps the flag, so the check still runs once the view is shown and
        // measured.
        if (!relayout || getVisibility() == GONE) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        relayout = false;
        // measure the full text first to learn whether it needs the toggle
        toggleView.setVisibility(GONE);
        contentView.setMaxLines(Integer.MAX_VALUE);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // With four lines or fewer, the toggle stays hidden and the full-height measurement is
        // kept.
        if (contentView.getLineCount() <= MAX_COLLAPSED_LINES) {
            return;
        }
        // When expanded, the text keeps unlimited lines but the toggle still shows so it can be
        // collapsed again.
        if (collapsed) {
            contentView.setMaxLines(MAX_COLLAPSED_LINES);
        }
        toggleView.setVisibility(VISIBLE);
        // A second pass is needed because the line cap and the toggle's visibility have changed
        // the children's heights.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
