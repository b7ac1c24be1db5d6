/*
 * Callback through which a view reports its slide status as one of three int constants.
 */
package com.valdavel.doctorQH.view;

import android.view.View;

public interface OnSlideListener {
    static final int SLIDE_STATUS_OFF = 0;
    static final int SLIDE_STATUS_START_SCROLL = 1;
    static final int SLIDE_STATUS_ON = 2;

    public void onSlide(View view, int status);
}
