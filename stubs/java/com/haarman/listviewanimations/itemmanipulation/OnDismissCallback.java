// Stand-in for the haarman ListViewAnimations library: told which positions were dismissed.
package com.haarman.listviewanimations.itemmanipulation;

import android.widget.AbsListView;

public interface OnDismissCallback {
    void onDismiss(AbsListView listView, int[] reverseSortedPositions);
}
