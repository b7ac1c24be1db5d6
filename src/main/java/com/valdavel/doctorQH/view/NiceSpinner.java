/*
 * A TextView that acts as a spinner. attachDataSource copies the items into a modal
 * ListPopupWindow anchored to the text and selects the first item. A tap opens the popup when
 * there are items, and picking a row updates the shown text, closes the popup and forwards the
 * choice to the listener. selectedIndex is -1 whenever nothing is selected.
 */
package com.valdavel.doctorQH.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A spinner drawn as a text with "▼"; a tap opens a drop-down of the attached items. The first item
 * is selected when data is attached.
 */
public class NiceSpinner extends TextView {

    /**
     * A copy of the last attached data, shared with the popup's adapter.
     */
    private List<Object> items = new ArrayList<>();
    private int selectedIndex = -1;
    private ListPopupWindow popupWindow;
    private AdapterView.OnItemSelectedListener onItemSelectedListener;

    public NiceSpinner(Context context) {
        this(context, null);
    }

    public NiceSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        setClickable(true);
        popupWindow = new ListPopupWindow(context);
        popupWindow.setModal(true);
        popupWindow.setAnchorView(this);
        // The selection is updated before the listener runs, so getSelectedItem inside the
        // listener returns the new item.
        popupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setSelectedIndex(position);
                popupWindow.dismiss();
                if (onItemSelectedListener != null) {
                    onItemSelectedListener.onItemSelected(parent, view, position, id);
                }
            }
        });
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no items, or before any data is attached, a tap does nothing.
                if (!items.isEmpty()) {
                    popupWindow.show();
                }
            }
        });
    }

    public <T> void attachDataSource(List<T> dataset) {
        // Because the data is copied, later changes to the caller's list do not show until it is
        // attached again.
        items = new ArrayList<Object>(dataset);
        popupWindow.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, items));
        // Empty data clears both the text and the selection.
        setSelectedIndex(items.isEmpty() ? -1 : 0);
    }

    public Object getSelectedItem() {
        // Returns null when nothing is selected.
        return selectedIndex < 0 ? null : items.get(selectedIndex);
    }

    private void setSelectedIndex(int index) {
        selectedIndex = index;
        // The shown text is the item's toString followed by the down-arrow marker.
        setText(index < 0 ? "" : items.get(index) + "  ▼");
    }

    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener onItemSelectedListener) {
        this.onItemSelectedListener = onItemSelectedListener;
    }
}
