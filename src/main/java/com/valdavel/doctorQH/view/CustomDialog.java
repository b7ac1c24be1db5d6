/*
 * Builds a title-less confirmation dialog entirely in code. A Builder collects a title, a map of
 * order details and up to two button labels with listeners, and create lays them out top to bottom
 * in a white panel. Details are read from the map keys name, price, date and hospital, and each is
 * shown after a fixed label. The buttons share one bottom row equally, with the negative button on
 * the left.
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;

/**
 * Order confirmation dialog: a title, the order's name, price, date and hospital, and two buttons.
 */
public class CustomDialog extends Dialog {

    public CustomDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private Context context;
        private String title;
        /**
         * Only the keys name, price, date and hospital are read and any other key is ignored. A
         * missing key shows the label alone.
         */
        private HashMap<String, String> message;
        /**
         * If a label is null, that button is left out entirely.
         */
        private String positiveText, negativeText;
        private DialogInterface.OnClickListener positiveListener, negativeListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMessage(HashMap<String, String> message) {
            this.message = message;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            positiveText = text;
            positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            negativeText = text;
            negativeListener = listener;
            return this;
        }

        /**
         * The setters can be called in any order before create. Each call to create builds a new
         * dialog from the builder's current values.
         */
        public Dialog create() {
            final CustomDialog dialog = new CustomDialog(context);
            // This must run before setContentView, because Android only accepts window features
            // before content is set.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            int pad = dp(16);
            LinearLayout root = new LinearLayout(context);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setPadding(pad, pad, pad, pad);
            root.setBackgroundColor(Color.WHITE);

            TextView titleView = new TextView(context);
            titleView.setText(title);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            titleView.setTextColor(Color.BLACK);
            titleView.setGravity(Gravity.CENTER);
            root.addView(titleView);

            // Without a message map, the dialog holds only the title and the buttons.
            if (message != null) {
                addLine(root, "体检人：", message.get("name"));
                addLine(root, "金额：¥ ", message.get("price"));
                addLine(root, "体检日期：", message.get("date"));
                addLine(root, "体检医院：", message.get("hospital"));
            }

            LinearLayout buttons = new LinearLayout(context);
            buttons.setOrientation(LinearLayout.HORIZONTAL);
            buttons.setPadding(0, pad, 0, 0);
            // The negative button is added first so it sits to the left of the positive one.
            addButton(buttons, dialog, negativeText, negativeListener, DialogInterface.BUTTON_NEGATIVE);
            addButton(buttons, dialog, positiveText, positiveListener, DialogInterface.BUTTON_POSITIVE);
            root.addView(buttons);

            // The panel is fixed at 300 dp wide and is as tall as its content.
            dialog.setContentView(root, new ViewGroup.LayoutParams(dp(300), ViewGroup.LayoutParams.WRAP_CONTENT));
            return dialog;
        }

        private void addLine(LinearLayout root, String label, String value) {
            TextView line = new TextView(context);
            // A null value is replaced by an empty string, so a missing map entry never prints the
            // word null.
            line.setText(label + (value == null ? "" : value));
            line.setTextColor(Color.DKGRAY);
            line.setPadding(0, dp(8), 0, 0);
            root.addView(line);
        }

        private void addButton(LinearLayout parent, final Dialog dialog, String text,
                               final DialogInterface.OnClickListener listener, final int which) {
            if (text == null) return;
            Button button = new Button(context);
            button.setText(text);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A supplied listener takes over completely, including any dismissing. Without
                    // a listener, the button only closes the dialog.
                    if (listener != null) {
                        listener.onClick(dialog, which);
                    } else {
                        dialog.dismiss();
                    }
                }
            });
            // Zero width with weight 1 splits the row evenly between however many buttons were
            // added, one or two.
            parent.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }

        /**
         * Converts dp to pixels for the screen density and truncates the result, so 16 dp at
         * density 2.0 gives 32 px.
         */
        private int dp(int value) {
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                    context.getResources().getDisplayMetrics());
        }
    }
}
