/*
 * Tracks one checked element by index and keeps its checked flag in step.
 */
package com.valdavel.doctorQH.model;

import java.util.ArrayList;

/**
 * 支持单选的集合
 */
public class SingleCheckedList<T extends CheckedObject> extends ArrayList<T> {
    private int checkedPosition = -1;

    /**
     * Clears the old item first; an out-of-range position such as 5 in a three-item list is stored
     * but flags nothing, and getCheckedItem then returns null.
     */
    public void check(int position) {
        uncheck();
        checkedPosition = position;
        if (checkedPosition > -1 && checkedPosition < size())
            get(checkedPosition).setChecked(true);
    }

    public void uncheck() {
        if (checkedPosition > -1 && checkedPosition < size())
            get(checkedPosition).setChecked(false);
        checkedPosition = -1;
    }

    public T getCheckedItem() {
        T checkedItem = null;
        if (checkedPosition > -1 && checkedPosition < size())
            checkedItem = get(checkedPosition);

        return checkedItem;
    }
}
