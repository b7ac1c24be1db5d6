/*
 * Adds touch-driven horizontal scrolling to HorizontalLayout, limited to the range from 0 to the
 * amount by which the row overflows the view's width. onTouchEvent moves the content with the
 * finger and, on release, either starts a Scroller fling or reports the end of the gesture.
 * computeScroll runs on each redraw, advances the fling and clamps it to the range. Each end of
 * movement goes through scrollFinished, which clears isFling and calls the empty onScrollFinished
 * hook for subclasses to override.
 */
package com.valdavel.doctorQH.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.widget.Scroller;

public class HorizontalScrollLayout extends HorizontalLayout{

	/**
	 * This view's scroller
	 */
	protected Scroller mScroller;

	protected VelocityTracker mVelocityTracker;

	protected int mPointerId;

	protected float mLastMotionX;

	protected int mMinimumVelocity;

	protected int mMaximumVelocity;

	protected int mLastScrollX = -1;

	/**
	 * True only while a fling started by fling is running; cleared by each touch event and by
	 * scrollFinished, so computeScroll reports a fling's end once.
	 */
	protected boolean isFling = false;

	/**
	 * Last horizontal move delta in pixels from ACTION_MOVE, not a per-time rate; it is the value
	 * scrollFinished passes on.
	 */
	protected int velocity = 0;

	protected boolean isMoved = false;

	/**
	 * Time and x of ACTION_DOWN, used on a slow release to report the gesture's duration and
	 * distance.
	 */
	private long startTime = 0;

	private float startX = 0;

	public HorizontalScrollLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initScrollView();
	}

	public HorizontalScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initScrollView();
	}

	public HorizontalScrollLayout(Context context) {
		super(context);
		initScrollView();
	}

	protected void initOrResetVelocityTracker() {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		} else {
			mVelocityTracker.clear();
		}
	}

	protected void initVelocityTrackerIfNotExists() {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
	}

	private void recycleVelocityTracker() {
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}

	private void initScrollView() {
		mScroller = new Scroller(getContext());
		setFocusable(true);
		setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
		setWillNotDraw(false);

		final ViewConfiguration configuration = ViewConfiguration.get(getContext());
		mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
		mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		final int action = ev.getAction();
		isFling = false;

		initVelocityTrackerIfNotExists();
		mVelocityTracker.addMovement(ev);
		final float x = ev.getX();

		switch (action) {

		case MotionEvent.ACTION_DOWN:
			isMoved = false;
			mPointerId = ev.getPointerId(0);

			initOrResetVelocityTracker();
			// A new touch stops any running fling, so the finger takes over at the current
			// position.
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
			}
			mLastMotionX = x;
			mLastMotionX = x;
			startX = x;
			startTime = System.currentTimeMillis();
			break;

		case MotionEvent.ACTION_MOVE: {
			isMoved = true;
			// Positive when the finger moves left, which scrolls the content toward larger x: a
			// last x of 200 and a new x of 180 give 20, so scrollX 50 becomes 70, clamped to
			// getMaxScrollX.
			final int deltaX = (int) (mLastMotionX - x);
			mLastMotionX = x;

			int newScrollX = Math.min(Math.max(0, getScrollX() + deltaX), getMaxScrollX());
			// A move that would land beyond either end is clamped to it, so the content never
			// scrolls past 0 or the maximum.
			if (newScrollX != getScrollX()) {
				scrollTo(newScrollX, getScrollY());
			}
			velocity = deltaX;
			mLastScrollX = getScrollX();
			break;
		}

		case MotionEvent.ACTION_UP: {

			final VelocityTracker velocityTracker = mVelocityTracker;
			// Velocity in pixels per second, capped at the system maximum; it is negated for fling
			// because a leftward finger gives a negative value while the content must scroll
			// toward larger x.
			velocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
			int initialVelocity = (int) velocityTracker.getXVelocity(mPointerId);

			if ((Math.abs(initialVelocity) > mMinimumVelocity) && getChildCount() > 0) {
				fling(-initialVelocity);
			} else {
				// Too slow to fling: report the last move delta, the milliseconds since
				// ACTION_DOWN and the finger's net x travel, which is positive when it moved
				// right.
				scrollFinished(velocity, System.currentTimeMillis() - startTime, x - startX);
			}
			recycleVelocityTracker();
			break;
		}

		case MotionEvent.ACTION_CANCEL:
			recycleVelocityTracker();
			scrollFinished(velocity);
			break;

		case MotionEvent.ACTION_OUTSIDE:
			recycleVelocityTracker();
			scrollFinished(velocity);
			break;

		}
		// Returning true for every action keeps this view receiving the rest of the gesture after
		// ACTION_DOWN.
		return true;
	}

	public void fling(int velocityX) {
		if (getChildCount() > 0) {
			// The x bound of 10000 only limits the Scroller; computeScroll clamps to the real
			// range on each frame.
			mScroller.fling(getScrollX(), getScrollY(), // start
					velocityX, 0, // velocities
					0, 10000, // x
					0, 0); // y
			isFling = true;
			// Invalidating triggers a redraw, which calls computeScroll to start advancing the
			// fling.
			postInvalidate();
		}
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			// This is called at drawing time by ViewGroup.
			int oldX = getScrollX();
			int oldY = getScrollY();
			int x = mScroller.getCurrX();
			int y = mScroller.getCurrY();

			int scrollX = Math.min(Math.max(0, x), getMaxScrollX());

			scrollTo(scrollX, y);
			// Reaching either end of the range aborts the Scroller, which makes isFinished true so
			// the check below reports the end.
			if (scrollX <= 0 || scrollX >= getMaxScrollX()) {
				mScroller.abortAnimation();
			}
			postInvalidate();
		}

		if (isFling && mScroller.isFinished()) {
			scrollFinished(velocity);
		}
	}

	protected int getMaxScrollX() {
		// E.g. children 900 wide in a view 600 wide give 300; a row narrower than the view gives
		// 0, so it cannot scroll.
		int scrollerX = childrenWidth - getMeasuredWidth();
		return scrollerX < 0 ? 0 : scrollerX;
	}

	/**
	 * Empty hook; duration is -1 and distance 0 when the end comes from a cancel, an outside touch
	 * or a finished fling rather than a slow release.
	 */
	public void onScrollFinished(float velocity, long duration, float distant) {

	}

	public void scrollFinished(float velocity) {
		isFling = false;
		onScrollFinished(velocity, -1, 0);
	}

	public void scrollFinished(float velocity, long duration, float distant) {
		isFling = false;
		onScrollFinished(velocity, duration, distant);
	}

}
