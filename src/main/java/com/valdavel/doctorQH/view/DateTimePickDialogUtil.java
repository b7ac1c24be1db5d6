/*
 * Shows an AlertDialog with a date picker above a 24-hour time picker. The pickers start from a
 * TextView's text when it parses as yyyy-MM-dd HH:mm:ss, and from the current time otherwise.
 * Confirming writes the chosen moment back to the same TextView in that format with seconds set to
 * zero. Cancelling leaves the TextView unchanged.
 */
package com.valdavel.doctorQH.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Date and time picker dialog that writes "yyyy-MM-dd HH:mm:ss" into a TextView.
 */
public class DateTimePickDialogUtil {

    private static final String FORMAT = "yyyy-MM-dd HH:mm:ss";
    private Activity activity;

    public DateTimePickDialogUtil(Activity activity) {
        this.activity = activity;
    }

    /**
     * Shows the dialog, starting from the TextView's current value (or now), and writes the
     * choice back on confirm.
     */
    public AlertDialog dateTimePicKDialog(final TextView inputDate) {
        // One formatter both parses the start value and formats the result, so text written back
        // can be parsed again the next time the dialog opens.
        final SimpleDateFormat format = new SimpleDateFormat(FORMAT, Locale.CHINA);
        Calendar calendar = Calendar.getInstance();
        try {
            // parse reads a matching prefix and ignores any text after it. Empty or non-matching
            // text throws, which leaves the calendar at now.
            calendar.setTime(format.parse(inputDate.getText().toString()));
        } catch (ParseException e) {
            // empty or other text: start from now
        }
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        final DatePicker datePicker = new DatePicker(activity);
        // Calendar.MONTH is zero-based, the same as DatePicker's month, so it is passed through
        // without adjustment.
        datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), null);
        final TimePicker timePicker = new TimePicker(activity);
        timePicker.setIs24HourView(true);
        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
        layout.addView(datePicker);
        layout.addView(timePicker);

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("请选择时间")
                .setView(layout)
                .setPositiveButton("设置", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Calendar c = Calendar.getInstance();
                        // Seconds are forced to 0. Milliseconds keep the value from getInstance,
                        // but the format has no millisecond field so they never appear.
                        c.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                                timePicker.getCurrentHour(), timePicker.getCurrentMinute(), 0);
                        inputDate.setText(format.format(c.getTime()));
                    }
                })
                .setNegativeButton("取消", null)
                .show();
        return dialog;
    }
}
