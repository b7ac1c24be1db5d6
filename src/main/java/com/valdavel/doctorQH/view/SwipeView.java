/*
 * A horizontal row with two children: a content container as wide as the row, and a fixed-width
 * action view measured beyond the right edge. Sliding scrolls the row itself, with scrollX kept
 * between 0 (closed) and the action width (open). onRequireTouchEvent tracks the finger and
 * follows it once a horizontal drag is recognised. On release it snaps open or closed with a
 * Scroller that computeScroll advances each frame, and the listener hears start, on and off.
 */
package com.valdavel.doctorQH.view;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.valdavel.doctor.R;

/**
 * A list row that slides left to uncover an action button (id tv_left) behind its right edge.
 * SwipeListView passes it the touch events of the row under the finger.
 */
public class SwipeView extends LinearLayout {

    private static final int HOLDER_WIDTH_DP = 90;

    private LinearLayout contentView;
    /**
     * The action view's width in pixels; 90dp is 270px at a density of 3. It is also the largest
     * scroll offset.
     */
    private int holderWidth;
    private int touchSlop;
    private Scroller scroller;
    private OnSlideListener onSlideListener;
    /**
     * Position of the last applied move. It is only updated while sliding, so small moves add up
     * until they pass the slop.
     */
    private float lastX, lastY;
    private boolean sliding;

    public SwipeView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        scroller = new Scroller(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        holderWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, HOLDER_WIDTH_DP,
                getResources().getDisplayMetrics());

        contentView = new LinearLayout(context);
        addView(contentView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        TextView holder = new TextView(context);
        holder.setId(R.id.tv_left);
        holder.setGravity(Gravity.CENTER);
        holder.setTextColor(Color.WHITE);
        holder.setBackgroundColor(Color.rgb(0xe5, 0x39, 0x35));
        addView(holder, new LayoutParams(holderWidth, LayoutParams.MATCH_PARENT));
    }

    public void setContentItemView(View view) {
        contentView.removeAllViews();
        contentView.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setOnSlideListener(OnSlideListener onSlideListener) {
        this.onSlideListener = onSlideListener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // the content fills the row, the holder lies beyond its right edge
        int width = MeasureSpec.getSize(widthMeasureSpec);
        contentView.getLayoutParams().width = width;
        super.onMeasure(MeasureSpec.makeMeasureSpec(width + holderWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
        // Children are laid out across width plus holderWidth, but the row reports only width, so
        // the action view lies outside until scrolled in; a 1080px row with a 270px holder gives
        // children 1350px.
        setMeasuredDimension(width, getMeasuredHeight());
    }

    /**
     * Slides back to the closed position.
     */
    public void shrink() {
        if (getScrollX() != 0) {
            smoothScrollTo(0);
            if (onSlideListener != null) {
                onSlideListener.onSlide(this, OnSlideListener.SLIDE_STATUS_OFF);
            }
        }
    }

    /**
     * Handles a touch event given by SwipeListView; returns true while the row is being slid.
     */
    public boolean onRequireTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Stops a running snap so the finger catches the row where it is.
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }
                sliding = false;
                lastX = x;
                lastY = y;
                if (onSlideListener != null) {
                    onSlideListener.onSlide(this, OnSlideListener.SLIDE_STATUS_START_SCROLL);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = x - lastX, dy = y - lastY;
                // A slide starts once the horizontal move passes the slop and is more than twice
                // the vertical one: with slop 8, dx -20 and dy 5 start it, while dx -20 and dy 12
                // do not.
                if (!sliding && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy) * 2) {
                    sliding = true;
                }
                if (sliding) {
                    // A leftward move (negative dx) raises scrollX; the result is kept within
                    // 0..holderWidth, so from 250 a move of -40 stops at 270.
                    int newScrollX = (int) Math.max(0, Math.min(holderWidth, getScrollX() - dx));
                    scrollTo(newScrollX, 0);
                    lastX = x;
                    lastY = y;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Opens only past half: with 270px, 136 opens and 135 closes. The listener hears
                // on or off at every release, even after a plain tap.
                boolean open = getScrollX() > holderWidth / 2;
                smoothScrollTo(open ? holderWidth : 0);
                if (onSlideListener != null) {
                    onSlideListener.onSlide(this, open ? OnSlideListener.SLIDE_STATUS_ON : OnSlideListener.SLIDE_STATUS_OFF);
                }
                boolean wasSliding = sliding;
                sliding = false;
                // Returning true after a slide makes SwipeListView send a cancel in place of the
                // up, so the row is not clicked.
                return wasSliding;
        }
        return sliding;
    }

    private void smoothScrollTo(int destX) {
        int scrollX = getScrollX();
        // The duration is three ms per pixel, so snapping 270px takes 810 ms.
        scroller.startScroll(scrollX, 0, destX - scrollX, 0, Math.abs(destX - scrollX) * 3);
        invalidate();
    }

    @Override
    public void computeScroll() {
        // Runs during drawing; each step scrolls and asks for another frame until the Scroller
        // ends.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();
        }
    }
}
