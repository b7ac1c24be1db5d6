/*
 * Builds an AlertDialog around a NumberPicker whose positions 0 to n-1 map one to one onto the
 * item list, each showing its item's value. The constructor finds the preselected index, wires the
 * positive button to onClick and leaves the negative one only closing the dialog. onClick then
 * turns the picker position back into the list item for the listener.
 */
package com.valdavel.doctorQH.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.NumberPicker;

import java.util.List;

/**
 * A dialog with one wheel of strings; the item whose value equals the given one is preselected, and
 * the chosen item goes to the OnStringPickListener.
 */
public class StringPickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

    private NumberPicker picker;
    private List<StringPickerItem> items;
    private OnStringPickListener onStringPickListener;

    public StringPickerDialog(Context context, OnStringPickListener listener, int theme, String title,
                              List<StringPickerItem> items, String value) {
        super(context, theme);
        this.onStringPickListener = listener;
        this.items = items;
        picker = new NumberPicker(getContext());
        // Blocks focus on the wheel's inner text field, so it does not open the keyboard for
        // editing.
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        picker.setWrapSelectorWheel(false);
        String[] values = new String[items.size()];
        // Stays 0 when no value matches; with duplicate values, the loop keeps the last match.
        int selected = 0;
        for (int i = 0; i < values.length; i++) {
            values[i] = items.get(i).value;
            if (values[i] != null && values[i].equals(value)) selected = i;
        }
        picker.setMinValue(0);
        picker.setMaxValue(values.length - 1);
        picker.setDisplayedValues(values);
        picker.setValue(selected);
        setTitle(title);
        setView(picker);
        setButton(BUTTON_POSITIVE, "确定", this);
        setButton(BUTTON_NEGATIVE, "取消", (OnClickListener) null);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == BUTTON_POSITIVE && onStringPickListener != null) {
            // The picker position is the list index, since the range was set to 0..size-1 over the
            // same order.
            onStringPickListener.onStringPick(items.get(picker.getValue()));
        }
    }

    public interface OnStringPickListener {
        void onStringPick(StringPickerItem item);
    }

    public static class StringPickerItem {
        public String key;
        public String value;

        public StringPickerItem(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }
}
