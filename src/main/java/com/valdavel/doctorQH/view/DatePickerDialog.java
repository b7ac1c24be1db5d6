/*
 * Wraps lib.DatePicker in an AlertDialog with confirm and cancel buttons. The four public
 * constructors all delegate to one private constructor, which sets whether the day shows and the
 * starting date. On confirm, the dialog clears the picker's focus and then reports the picker's
 * year, month and day to the listener.
 */
package com.valdavel.doctorQH.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.valdavel.doctorQH.lib.DatePicker;

/**
 * Date dialog over lib.DatePicker: year and month, plus the day when one is given. Months are
 * zero-based; the year-month form reports day 1.
 */
public class DatePickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

    private DatePicker datePicker;
    private OnDateSetListener onDateSetListener;

    /**
     * Year and month form: the day is fixed at 1 and hidden.
     */
    public DatePickerDialog(Context context, int theme, String title, OnDateSetListener listener, int year, int month) {
        this(context, theme, title, listener, year, month, 1, false);
    }

    public DatePickerDialog(Context context, String title, OnDateSetListener listener, int year, int month) {
        // Theme 0 makes AlertDialog use the context's default dialog theme.
        this(context, 0, title, listener, year, month, 1, false);
    }

    public DatePickerDialog(Context context, int theme, String title, OnDateSetListener listener, int year, int month, int day) {
        this(context, theme, title, listener, year, month, day, true);
    }

    public DatePickerDialog(Context context, String title, OnDateSetListener listener, int year, int month, int day) {
        this(context, 0, title, listener, year, month, day, true);
    }

    /**
     * withDay only controls whether the day column shows, and init receives the day even when it
     * is hidden.
     */
    private DatePickerDialog(Context context, int theme, String title, OnDateSetListener listener,
                             int year, int month, int day, boolean withDay) {
        super(context, theme);
        onDateSetListener = listener;
        datePicker = new DatePicker(getContext());
        datePicker.setDayVisible(withDay);
        datePicker.init(year, month, day);
        setTitle(title);
        setView(datePicker);
        setButton(BUTTON_POSITIVE, "确定", this);
        // Cancel has no listener, so it just closes the dialog without a callback.
        setButton(BUTTON_NEGATIVE, "取消", (OnClickListener) null);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive button reports a date. A null listener makes confirm behave like
        // cancel.
        if (which == BUTTON_POSITIVE && onDateSetListener != null) {
            datePicker.clearFocus();
            onDateSetListener.onDateSet(datePicker, datePicker.getYear(), datePicker.getMonth(),
                    datePicker.getDayOfMonth());
        }
    }

    /**
     * month uses the same zero-based numbering as the constructor arguments.
     */
    public interface OnDateSetListener {
        void onDateSet(DatePicker view, int year, int month, int day);
    }
}
