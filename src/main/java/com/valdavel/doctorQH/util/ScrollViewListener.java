/*
 * Callback that ObservableScrollView invokes after each scroll change, passing itself with the new
 * and old offsets.
 */
package com.valdavel.doctorQH.util;

import com.valdavel.doctorQH.view.ObservableScrollView;

/**
 * Scroll callback of ObservableScrollView.
 */
public interface ScrollViewListener {

    void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy);
}
