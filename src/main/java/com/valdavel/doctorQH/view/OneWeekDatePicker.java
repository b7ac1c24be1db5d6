/*
 * Lays out a horizontal strip of nine equal cells: a back arrow, seven day cells and a forward
 * arrow. It keeps two midnight calendars, the last shown day and the chosen day, and the
 * constructor sets both to today before the first showWeek. showWeek rewrites every day cell from
 * the last shown day and highlights the one equal to the chosen day. Arrow clicks move the last
 * shown day by a week and redraw. A click on a day copies its tagged date into the chosen day,
 * redraws, then tells the listener.
 */
package com.valdavel.doctorQH.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

/**
 * Shows seven days ending with today (arrows page by a week, never past today). Today is chosen at
 * the start; tapping a day chooses it and reports it.
 */
public class OneWeekDatePicker extends LinearLayout implements View.OnClickListener {

    /**
     * Indexed by Calendar.DAY_OF_WEEK minus one; DAY_OF_WEEK counts Sunday as 1, so index 0 is
     * Sunday.
     */
    private static final String[] WEEK_DAYS = {"日", "一", "二", "三", "四", "五", "六"};
    private static final int COLOR_SELECTED = Color.rgb(0x33, 0x99, 0xff);

    private TextView[] dayViews = new TextView[7];
    private TextView prevView, nextView;
    /**
     * Newest day shown, always at midnight; arrow clicks change it in place and keep it no later
     * than today.
     */
    private Calendar lastDay;
    private Calendar chosenDay;
    private OnDateChooseListener onDateChooseListener;

    public OneWeekDatePicker(Context context) {
        this(context, null);
    }

    public OneWeekDatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                getResources().getDisplayMetrics());
        prevView = newCell("<", pad);
        for (int i = 0; i < 7; i++) {
            dayViews[i] = newCell("", pad);
        }
        nextView = newCell(">", pad);
        // Two separate instances: lastDay is changed in place by add, so sharing one object would
        // drag the chosen day along with every page.
        lastDay = today();
        chosenDay = today();
        showWeek();
    }

    private TextView newCell(String text, int pad) {
        TextView cell = new TextView(getContext());
        cell.setText(text);
        cell.setGravity(Gravity.CENTER);
        cell.setPadding(0, pad, 0, pad);
        cell.setOnClickListener(this);
        addView(cell, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        return cell;
    }

    private static Calendar today() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    private void showWeek() {
        Calendar day = (Calendar) lastDay.clone();
        // Steps back six days so the seven cells end on lastDay; if lastDay is a Wednesday, the
        // first cell shows the Thursday before.
        day.add(Calendar.DATE, -6);
        for (TextView cell : dayViews) {
            cell.setText("周" + WEEK_DAYS[day.get(Calendar.DAY_OF_WEEK) - 1] + "\n"
                    + (day.get(Calendar.MONTH) + 1) + "-" + day.get(Calendar.DAY_OF_MONTH));
            // The cell's date is read back in onClick; it is a midnight value, so the millis
            // compare on the next line matches only the same day.
            cell.setTag(day.getTime());
            boolean chosen = day.getTimeInMillis() == chosenDay.getTimeInMillis();
            cell.setBackgroundColor(chosen ? COLOR_SELECTED : Color.TRANSPARENT);
            cell.setTextColor(chosen ? Color.WHITE : Color.DKGRAY);
            day.add(Calendar.DATE, 1);
        }
        // Both sides are midnight values, so the forward arrow is disabled exactly when the last
        // shown day is today.
        nextView.setEnabled(lastDay.before(today()));
    }

    @Override
    public void onClick(View v) {
        if (v == prevView || v == nextView) {
            lastDay.add(Calendar.DATE, v == prevView ? -7 : 7);
            // Clamps a forward page: if lastDay is three days back, adding seven would land four
            // days ahead, so it is reset to today and the strip moves only three days. Paging back
            // has no limit.
            if (lastDay.after(today())) {
                lastDay = today();
            }
            showWeek();
            return;
        }
        // Changes the existing chosen calendar instead of replacing it, then redraws before
        // notifying, so the highlight is already shown when the listener runs.
        chosenDay.setTime((Date) v.getTag());
        showWeek();
        if (onDateChooseListener != null) {
            onDateChooseListener.onDateChoose(chosenDay.getTime());
        }
    }

    public void setOnDateChooseListener(OnDateChooseListener onDateChooseListener) {
        this.onDateChooseListener = onDateChooseListener;
    }

    public interface OnDateChooseListener {
        void onDateChoose(Date date);
    }
}
