/*
 * Lays out visible children in one row from left to right, each offset by its margins, and sizes
 * itself to that row unless the parent fixes a dimension. onMeasure measures every child, sums
 * widths plus horizontal margins into childrenWidth, and takes the tallest child plus vertical
 * margins as the height. When the height is not exact, it re-measures MATCH_PARENT children so
 * they fill that height. onLayout then places children from their measured sizes, so it depends on
 * onMeasure having run first.
 */
package com.valdavel.doctorQH.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class HorizontalLayout extends ViewGroup {

    /**
     * 子视图的总宽度
     */
    protected int childrenWidth;

    public HorizontalLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HorizontalLayout(Context context) {
        super(context);
    }

    public HorizontalLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected void onMeasure(int sWidth, int sHeight) {
        int widthMode = MeasureSpec.getMode(sWidth);
        int heightMode = MeasureSpec.getMode(sHeight);
        int width = MeasureSpec.getSize(sWidth);
        int height = MeasureSpec.getSize(sHeight);

        measureChildren(sWidth, sHeight);

        int maxHeight = 0;
        int childrenWidth = 0;
        int count = getChildCount();

        // Set only when the height is not EXACTLY and some child asks for MATCH_PARENT, because
        // such a child was first measured against the parent spec rather than the row's final
        // height.
        boolean needToEqualHeight = false;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                int cWidth = child.getMeasuredWidth();
                int cHeight = child.getMeasuredHeight();

                MarginLayoutParams lp = (MarginLayoutParams) child
                        .getLayoutParams();
                maxHeight = Math.max(maxHeight, cHeight + lp.topMargin
                        + lp.bottomMargin);
                childrenWidth += cWidth + lp.leftMargin + lp.rightMargin;

                if (heightMode != MeasureSpec.EXACTLY) {
                    if (lp.height == LayoutParams.MATCH_PARENT) {
                        needToEqualHeight = true;
                    }
                }
            }
        }

        // Unless EXACTLY, width is the sum of child widths plus horizontal margins and padding and
        // height is the tallest child plus vertical margins and padding, e.g. children 100+8 and
        // 60+4 wide give 172 with no padding.
        setMeasuredDimension((widthMode == MeasureSpec.EXACTLY) ? width
                : childrenWidth + getPaddingLeft() + getPaddingRight(),
                (heightMode == MeasureSpec.EXACTLY) ? height
                : maxHeight + getPaddingTop() + getPaddingBottom());

        this.childrenWidth = childrenWidth;

        if (needToEqualHeight) {
            // This runs after setMeasuredDimension because the re-measure reads getMeasuredHeight.
            forceUniformHeight(count, sWidth);
        }
    }

    private void forceUniformHeight(int count, int sWidth) {
        // Height is fixed to this view's final measured height; measureChildWithMargins subtracts
        // padding and the child's vertical margins, so a child with 4 and 4 margins in a row 100
        // high with no padding gets exactly 92.
        int uniformMeasureSpec = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
                if (lp.height == LayoutParams.MATCH_PARENT) {
                    // lp.width is swapped for the width already measured, so the width spec comes
                    // out as that exact size and the child keeps its width; the declared value is
                    // restored right after so later passes see it.
                    int oldWidth = lp.width;
                    lp.width = child.getMeasuredWidth();
                    measureChildWithMargins(child, sWidth, 0, uniformMeasureSpec, 0);
                    lp.width = oldWidth;
                }
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int childWidth = 0;
        int childHeight = 0;

        // paddingLeft holds the top padding and stays fixed as the y origin; paddingRight starts
        // at the left padding and serves as the x cursor.
        int paddingLeft = getPaddingTop();
        int paddingRight = getPaddingLeft();

        int count = getChildCount();
        // GONE children are skipped here, so they do not advance the x position.
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) {
                continue;
            }
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();

            childWidth = child.getMeasuredWidth();
            childHeight = child.getMeasuredHeight();

            child.layout(paddingRight + lp.leftMargin, paddingLeft + lp.topMargin, paddingRight + lp.leftMargin
                    + childWidth, paddingLeft + lp.topMargin + childHeight);
            // Advance the cursor by the child's full horizontal extent, e.g. from 10, past a
            // 100-wide child with margins 8 and 4, to 122.
            paddingRight += lp.leftMargin + childWidth + lp.rightMargin;
        }
    }
}
