/*
 * Base for objects that carry a checked flag, which stays false until setChecked is called.
 */
package com.valdavel.doctorQH.model;

/**
 * 可选中的对象，用于 SingleCheckedList
 */
public class CheckedObject {
    private boolean checked;

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
