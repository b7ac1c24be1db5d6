/*
 * Stacks a lazily added header, the single content child and an optional footer vertically, and
 * turns drags on the content into refresh and load-more requests to the delegate.
 * onInterceptTouchEvent claims a gesture once the finger moves down past the touch slop while the
 * innermost list or scroll view is at its top. onTouchEvent then sizes the header and decides on
 * release whether to refresh. Loading more starts when a list comes to rest at its end, or when a
 * gesture lifts after moving up past the slop at the end. The refreshing and loadingMore flags
 * block repeats until the matching end method runs.
 */
package com.valdavel.doctorQH.refresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * Pull-to-refresh and load-more around one content view (its child from XML). Pulling the content
 * down from its top past the header height and releasing asks the delegate to refresh; reaching the
 * end of the list asks it to load more. The delegate ends each with endRefreshing/endLoadingMore.
 */
public class BGARefreshLayout extends LinearLayout {

    private BGANormalRefreshViewHolder refreshViewHolder;
    private BGARefreshLayoutDelegate delegate;
    private View contentView;
    private View headerView;
    private View footerView;
    private boolean refreshing;
    private boolean loadingMore;
    private boolean pulling;
    private float downY;
    private float pushDownY;
    private int touchSlop;

    public BGARefreshLayout(Context context) {
        this(context, null);
    }

    public BGARefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // The system's minimum drag distance in pixels; both the pull-down test and the push-up
        // test must exceed it, so taps and small jitters trigger neither.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (getChildCount() > 0) {
            contentView = getChildAt(0);
            // Height 0 with weight 1 makes the content fill whatever height the header and footer
            // leave, so a taller header shrinks the content.
            contentView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        }
    }

    public void setRefreshViewHolder(BGANormalRefreshViewHolder refreshViewHolder) {
        this.refreshViewHolder = refreshViewHolder;
        headerView = refreshViewHolder.getRefreshHeaderView();
        // The header sits above the content at height 0, hidden until a pull sets its height;
        // findTarget below needs contentView, which onFinishInflate sets.
        addView(headerView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
        if (refreshViewHolder.isLoadingMoreEnabled()) {
            footerView = refreshViewHolder.getLoadMoreFooterView();
            footerView.setVisibility(GONE);
            addView(footerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            View target = findTarget(contentView);
            if (target instanceof AbsListView) {
                ((AbsListView) target).setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                        if (scrollState == SCROLL_STATE_IDLE && isAtEnd(view)) {
                            beginLoadingMore();
                        }
                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    }
                });
            }
        }
    }

    public void setDelegate(BGARefreshLayoutDelegate delegate) {
        this.delegate = delegate;
    }

    public void endRefreshing() {
        refreshing = false;
        setHeaderHeight(0);
        if (refreshViewHolder != null) refreshViewHolder.changeToIdle();
    }

    public void endLoadingMore() {
        loadingMore = false;
        if (footerView != null) footerView.setVisibility(GONE);
    }

    /**
     * The visible list or scroll view inside the content, or the content itself.
     */
    private static View findTarget(View view) {
        // Lists, scroll views, non-groups and null come back as they are; a group is searched
        // depth first.
        if (view == null || view instanceof AbsListView || view instanceof ScrollView || !(view instanceof ViewGroup)) {
            return view;
        }
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child.getVisibility() != VISIBLE) continue;
            View target = findTarget(child);
            // The first visible child whose subtree holds a list or scroll view wins; if none
            // does, the group itself is the target.
            if (target instanceof AbsListView || target instanceof ScrollView) return target;
        }
        return view;
    }

    private static boolean isAtEnd(View target) {
        if (target instanceof AbsListView) {
            AbsListView list = (AbsListView) target;
            // Both must hold: the last item is on screen and the list cannot scroll further down.
            return list.getLastVisiblePosition() == list.getCount() - 1 && !list.canScrollVertically(1);
        }
        return !target.canScrollVertically(1);
    }

    private void beginLoadingMore() {
        // Nothing starts while refreshing, while already loading, with no delegate, or when
        // loading more is disabled and there is no footer.
        if (refreshing || loadingMore || delegate == null || footerView == null) return;
        // Only a true answer enters the loading state and shows the footer; false leaves it idle,
        // so the next end-of-list event asks again.
        if (delegate.onBGARefreshLayoutBeginLoadingMore(this)) {
            loadingMore = true;
            footerView.setVisibility(VISIBLE);
        }
    }

    private void setHeaderHeight(int height) {
        if (headerView == null) return;
        headerView.getLayoutParams().height = height;
        headerView.requestLayout();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        View target = findTarget(contentView);
        // While refreshing, every gesture goes straight to the content, so a second pull cannot
        // begin until endRefreshing.
        if (target == null || refreshViewHolder == null || refreshing) return false;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                pulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // canScrollVertically(-1) is false only when the target is at its top; the
                // downward drag must also exceed the slop.
                if (ev.getY() - downY > touchSlop && !target.canScrollVertically(-1)) {
                    pulling = true;
                }
                break;
        }
        // Once this returns true, the rest of the gesture comes to onTouchEvent here and the child
        // receives a cancel.
        return pulling;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // a push up at the end of the list loads more (the list itself may not move)
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            pushDownY = ev.getY();
        } else if (ev.getAction() == MotionEvent.ACTION_UP && pushDownY - ev.getY() > touchSlop) {
            View target = findTarget(contentView);
            if (target != null && isAtEnd(target)) {
                beginLoadingMore();
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!pulling) return super.onTouchEvent(ev);
        int refreshHeight = refreshViewHolder.getRefreshHeight();
        // The header follows half the finger's travel from the down point, e.g. a drag from y 100
        // to 400 gives 150 px; against a 120 px refreshHeight (60 dp at density 2), that shows the
        // release text.
        int pulled = (int) Math.max(0, (ev.getY() - downY) / 2);
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                setHeaderHeight(pulled);
                if (pulled >= refreshHeight) {
                    refreshViewHolder.changeToReleaseRefresh();
                } else {
                    refreshViewHolder.changeToPullDown();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pulling = false;
                // Only a release at or past the threshold refreshes; a cancel never does, even
                // past it.
                if (pulled >= refreshHeight && ev.getAction() == MotionEvent.ACTION_UP) {
                    refreshing = true;
                    setHeaderHeight(refreshHeight);
                    refreshViewHolder.changeToRefreshing();
                    if (delegate != null) delegate.onBGARefreshLayoutBeginRefreshing(this);
                } else {
                    // A short release, or a cancel, collapses the header and restores the idle
                    // text.
                    endRefreshing();
                }
                break;
        }
        return true;
    }

    public interface BGARefreshLayoutDelegate {
        /** The user pulled down to refresh. */
        void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout);

        /** The list reached its end; return false when there is nothing more to load. */
        boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout);
    }
}
