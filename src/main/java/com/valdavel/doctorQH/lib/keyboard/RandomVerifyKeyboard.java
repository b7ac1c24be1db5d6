/*
 * A digit keyboard for a six-character verification code, typed into six single-character boxes in
 * its own layout rather than into a caller's field. inputIndex points at the next empty box; it
 * moves forward on each key and back on delete. Each show reshuffles the digit keys and clears the
 * boxes. The done key joins the boxes and passes the result, or the reason the code is incomplete,
 * to the shared listener.
 */
package com.valdavel.doctorQH.lib.keyboard;

import android.app.Activity;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.valdavel.doctor.R;

import java.util.List;

/**
 * 验证码安全键盘
 *
 */
public class RandomVerifyKeyboard extends CdxtKeyboard {

    protected Keyboard keyboard;
    /**
     * Filled in order from index 0; inputIndex ranges from 0 to 6.
     */
    protected EditText[] inputTexts = new EditText[6];
    protected List<Keyboard.Key> numberKeys;

    // 输入索引
    private int inputIndex = 0;

    protected RandomVerifyKeyboard(Activity activity, OnTextInputListener onTextInputListener) {
        super.activity = activity;
        super.onTextInputListener = onTextInputListener;
        this.rootView = (ViewGroup) activity.findViewById(android.R.id.content);
        this.content = LayoutInflater.from(activity)
                .inflate(R.layout.keyboard_random_verify, null);
        inputTexts[0] = (EditText) content.findViewById(R.id.text_input01);
        inputTexts[1] = (EditText) content.findViewById(R.id.text_input02);
        inputTexts[2] = (EditText) content.findViewById(R.id.text_input03);
        inputTexts[3] = (EditText) content.findViewById(R.id.text_input04);
        inputTexts[4] = (EditText) content.findViewById(R.id.text_input05);
        inputTexts[5] = (EditText) content.findViewById(R.id.text_input06);
        this.keyboardView = (KeyboardView) content.findViewById(R.id.keyboard_view);
        keyboardView.setOnKeyboardActionListener(onKeyboardActionListener);

        content.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
            }
        });
        keyboard = new Keyboard(activity, R.xml.verify);
        numberKeys = getNumberKeys(keyboard);

        // The layout is set only here; later shows just reshuffle its keys.
        keyboardView.setKeyboard(keyboard);
        keyboardView.setEnabled(true);
        keyboardView.setPreviewEnabled(false);
    }

    @Override
    protected void beforeShow() {
        randomKeys(numberKeys);
        // A redraw is needed because swapKey changed the labels on the existing Key objects.
        keyboardView.invalidateAllKeys();
        for (int i = 0; i < inputTexts.length; i++) {
            inputTexts[i].setText("");
        }
        inputIndex = 0;
    }

    @Override
    protected void onKeyCode(int primaryCode, int[] keyCodes) {
        switch (primaryCode) {
            case Keyboard.KEYCODE_CANCEL:
                if (onTextInputListener != null) {
                    try {
                        onTextInputListener.onTextInput(textView, getInputText());
                    } catch (Exception e) {
                        onTextInputListener.error(e);
                    }
                }
                hideKeyboard();
                break;
            case Keyboard.KEYCODE_DELETE:
                deleteText();
                break;
            // Any code other than done or delete is inserted as a character, with no digit check.
            default:
                insertText(Character.toString((char) primaryCode));
                break;
        }
    }


    private void insertText(String text) {
        // Keys pressed after the sixth box is filled are ignored.
        if (text != null && inputIndex < 6) {
            inputTexts[inputIndex++].setText(text);
        }
    }

    private void deleteText() {
        if (inputIndex > 0 && inputIndex < 7) {
            inputTexts[--inputIndex].setText("");
        }
    }

    /**
     * Blank boxes become spaces: boxes 1, 2, empty, 4, 5, 6 give "12 456" with SPACE_WORD. That
     * check runs first, so NOT_ENOUGH_WORD arises only when no box is blank but inputIndex is
     * below 6. Either exception is caught in onKeyCode and handed to the listener's error method.
     */
    private String getInputText() {
        StringBuilder builder = new StringBuilder();
        boolean isNull = false;
        for (int i = 0; i < inputTexts.length; i++) {
            String text = inputTexts[i].getText().toString();
            if (!TextUtils.isEmpty(text)) {
                builder.append(text);
            } else {
                builder.append(" ");
                isNull = true;
            }
        }
        if (isNull) {
            throw new InputException("存在空验证码！", InputException.SPACE_WORD, builder.toString());
        }
        if (inputIndex < 6) {
            throw new InputException("未填写完成！", InputException.NOT_ENOUGH_WORD, builder.toString());
        }
        return builder.toString();
    }

    @Override
    protected int getType() {
        return VERIFY;
    }

}
