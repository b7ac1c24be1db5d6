/*
 * Builds and updates the header and footer views that BGARefreshLayout shows, creating each one
 * lazily on first request and keeping it for reuse. The layout asks for the header first, then
 * calls the changeTo methods as a pull moves between idle, pull-down, release and refreshing, and
 * each of those only swaps the header text. The footer is a centered row holding a small spinner
 * and the loading-more text. All sizes go through dp so they scale with screen density.
 */
package com.valdavel.doctorQH.refresh;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The look of BGARefreshLayout: a text header for the pull-down states and, when loading more is
 * enabled, a footer with a spinner and the loading-more text.
 */
public class BGANormalRefreshViewHolder {

    private Context context;
    private boolean loadingMoreEnabled;
    private String loadingMoreText = "加载中...";
    private TextView headerView;
    private TextView footerTextView;
    private View footerView;

    public BGANormalRefreshViewHolder(Context context, boolean isLoadingMoreEnabled) {
        this.context = context;
        this.loadingMoreEnabled = isLoadingMoreEnabled;
    }

    public void setLoadingMoreText(String loadingMoreText) {
        this.loadingMoreText = loadingMoreText;
        // When the footer already exists its text is updated in place; otherwise the stored value
        // is used when getLoadMoreFooterView builds it.
        if (footerTextView != null) footerTextView.setText(loadingMoreText);
    }

    boolean isLoadingMoreEnabled() {
        return loadingMoreEnabled;
    }

    /** Height the header needs to be pulled to before a release refreshes. */
    int getRefreshHeight() {
        return dp(60);
    }

    View getRefreshHeaderView() {
        if (headerView == null) {
            headerView = new TextView(context);
            headerView.setGravity(Gravity.CENTER);
            headerView.setTextColor(Color.GRAY);
            // Sets the starting text; the changeTo methods dereference headerView, so they may
            // only run after this method has built it.
            changeToIdle();
        }
        return headerView;
    }

    View getLoadMoreFooterView() {
        if (footerView == null) {
            LinearLayout footer = new LinearLayout(context);
            footer.setGravity(Gravity.CENTER);
            footer.setPadding(0, dp(10), 0, dp(10));
            ProgressBar progressBar = new ProgressBar(context);
            footer.addView(progressBar, new LinearLayout.LayoutParams(dp(20), dp(20)));
            footerTextView = new TextView(context);
            footerTextView.setText(loadingMoreText);
            footerTextView.setTextColor(Color.GRAY);
            footerTextView.setPadding(dp(8), 0, 0, 0);
            footer.addView(footerTextView);
            footerView = footer;
        }
        return footerView;
    }

    void changeToIdle() {
        headerView.setText("下拉刷新");
    }

    void changeToPullDown() {
        headerView.setText("下拉刷新");
    }

    void changeToReleaseRefresh() {
        headerView.setText("释放更新");
    }

    void changeToRefreshing() {
        headerView.setText("加载中...");
    }

    private int dp(int value) {
        // Converts density-independent pixels to pixels and truncates, e.g. 60 dp on a density-2
        // screen gives 120 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics());
    }
}
