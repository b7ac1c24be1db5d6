/*
 * Routes each gesture to the SwipeView row it began on. That row is picked at ACTION_DOWN and held
 * in a static field shared by every instance. While the row reports it is sliding, the list gets a
 * cancel instead of the event, so its own scroll and click stop.
 */
package com.valdavel.doctorQH.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * A ListView whose SwipeView rows can be slid open; mSwipeView is the row last touched.
 */
public class SwipeListView extends ListView {

    public static SwipeView mSwipeView;

    public SwipeListView(Context context) {
        super(context);
    }

    public SwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipeListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            int position = pointToPosition((int) event.getX(), (int) event.getY());
            // pointToPosition gives an adapter position; subtracting the first visible one turns
            // it into a child index, so position 12 with 10 first visible is child 2.
            View child = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
            mSwipeView = child instanceof SwipeView ? (SwipeView) child : null;
        }
        // The parent check skips a row left in the shared field by another list, or one no longer
        // attached to this list.
        if (mSwipeView != null && mSwipeView.getParent() == this && mSwipeView.onRequireTouchEvent(event)) {
            // the row is sliding: cancel the list's own scrolling and clicking
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(cancel);
            cancel.recycle();
            return true;
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clears the shared field when its row belongs to this list or screen, so a later list
        // does not start from it.
        if (mSwipeView != null && (mSwipeView.getParent() == this || mSwipeView.getContext() == getContext())) {
            mSwipeView = null;
        }
        super.onDetachedFromWindow();
    }
}
