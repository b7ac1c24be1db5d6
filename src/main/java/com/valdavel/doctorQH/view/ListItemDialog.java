/*
 * Builds a title-less dialog that lists strings under a centered title. Tapping a row reports its
 * position through a multi-choice listener, with the checked flag always true. The Builder
 * collects the title, items and listener, and create lays them out in a white vertical panel.
 */
package com.valdavel.doctorQH.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A dialog with a title and a list of strings; tapping a row reports its index.
 */
public class ListItemDialog extends Dialog {

    public ListItemDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private Context context;
        private String title;
        /**
         * Defaults to an empty list so create works with no items, and setMessage replaces the
         * list.
         */
        private ArrayList<String> items = new ArrayList<>();
        /**
         * Only the position argument carries information, since the checked flag passed is always
         * true.
         */
        private DialogInterface.OnMultiChoiceClickListener listener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMessage(ArrayList<String> items) {
            this.items = items;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setSelectItemClickListener(DialogInterface.OnMultiChoiceClickListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Each call builds a new dialog from the builder's current values.
         */
        public Dialog create() {
            final ListItemDialog dialog = new ListItemDialog(context);
            // Called before setContentView, because Android only accepts window features before
            // content is set.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                    context.getResources().getDisplayMetrics());
            LinearLayout root = new LinearLayout(context);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setBackgroundColor(Color.WHITE);

            TextView titleView = new TextView(context);
            titleView.setText(title);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            titleView.setTextColor(Color.BLACK);
            titleView.setGravity(Gravity.CENTER);
            titleView.setPadding(pad, pad, pad, pad);
            root.addView(titleView);

            ListView listView = new ListView(context);
            // The adapter wraps the builder's list as it is, and each row shows the item's text.
            listView.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, items));
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (listener != null) {
                        // A tap does not close the dialog, so the listener must dismiss it if
                        // needed.
                        listener.onClick(dialog, position, true);
                    }
                }
            });
            root.addView(listView);

            // The width is 18 padding units, which is 288 dp for 16 dp of padding. The height
            // wraps the content.
            dialog.setContentView(root, new ViewGroup.LayoutParams(pad * 18, ViewGroup.LayoutParams.WRAP_CONTENT));
            return dialog;
        }
    }
}
