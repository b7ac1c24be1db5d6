/*
 * Lays out three equal-width wheels side by side and starts them on today's date. The month wheel
 * shows 1 to 12, while init and getMonth convert to and from Calendar's 0 to 11. Each year or
 * month change resets the day wheel's maximum to that month's length.
 */
package com.valdavel.doctorQH.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Calendar;

/**
 * Year / month / day wheels; the day wheel can be hidden for a year-month choice. Months are
 * zero-based, as in Calendar.
 */
public class DatePicker extends LinearLayout implements NumberPicker.OnValueChangeListener {

    private NumberPicker yearPicker, monthPicker, dayPicker;

    public DatePicker(Context context) {
        this(context, null);
    }

    public DatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        yearPicker = addPicker(1900, 2100);
        monthPicker = addPicker(1, 12);
        dayPicker = addPicker(1, 31);
        Calendar c = Calendar.getInstance();
        init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    }

    private NumberPicker addPicker(int min, int max) {
        NumberPicker picker = new NumberPicker(getContext());
        picker.setMinValue(min);
        picker.setMaxValue(max);
        picker.setOnValueChangedListener(this);
        // Keeps the wheel's inner edit field from taking focus, so values are chosen by scrolling.
        picker.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        addView(picker, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        return picker;
    }

    public void init(int year, int month, int day) {
        yearPicker.setValue(year);
        monthPicker.setValue(month + 1);
        // The range is set before the day because setValue does not fire onValueChange; init(2023,
        // 1, 28) first limits the day wheel to 28.
        updateDayRange();
        dayPicker.setValue(day);
    }

    public void setDayVisible(boolean visible) {
        dayPicker.setVisibility(visible ? VISIBLE : GONE);
    }

    public int getYear() {
        return yearPicker.getValue();
    }

    public int getMonth() {
        return monthPicker.getValue() - 1;
    }

    public int getDayOfMonth() {
        return dayPicker.getValue();
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        // Day changes cannot alter the month's length, so only year and month changes recompute
        // it.
        if (picker != dayPicker) {
            updateDayRange();
        }
    }

    private void updateDayRange() {
        Calendar c = Calendar.getInstance();
        // Clearing drops the current time fields, and day 1 keeps the date from rolling into the
        // next month. Example: 2024 with month index 1 gives a maximum of 29, and NumberPicker
        // lowers a current day of 31 to 29.
        c.clear();
        c.set(getYear(), getMonth(), 1);
        dayPicker.setMaxValue(c.getActualMaximum(Calendar.DAY_OF_MONTH));
    }
}
