/*
 * A letter-and-digit keyboard that edits one EditText at its cursor and, on the done key, reports
 * that field's full text to the shared listener. It loads a letter layout and a digit layout once
 * and switches the KeyboardView between them. The shift state lives in isUpper and the current
 * layout in isNum.
 */
package com.valdavel.doctorQH.lib.keyboard;

import android.app.Activity;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.valdavel.doctor.R;

import java.util.List;

/**
 * 随机键盘
 *
 */
public class RandomPasswordKeyboard extends CdxtKeyboard {

    protected EditText inputText;

    protected List<Keyboard.Key> letterKeys;
    protected List<Keyboard.Key> numberKeys;

    protected Keyboard k1;// 字母键盘
    protected Keyboard k2;// 数字键盘

    protected boolean isNum = false;// 进入数字键盘
    protected boolean isUpper = false;// 大小写切换

    /**
     * getLetterKeys and getNumberKeys throw unless the layouts hold exactly 26 letters and 10
     * digits, so construction fails on any other layout.
     */
    protected RandomPasswordKeyboard(Activity activity, EditText inputText, OnTextInputListener onTextInputListener) {
        super.activity = activity;
        super.onTextInputListener = onTextInputListener;
        this.rootView = (ViewGroup) activity.findViewById(android.R.id.content);
        this.content = LayoutInflater.from(activity).inflate(R.layout.keyboard_random_password, null);
        this.inputText = inputText;

        this.keyboardView = (KeyboardView) content.findViewById(R.id.keyboard_view);
        keyboardView.setEnabled(true);
        keyboardView.setPreviewEnabled(false);
        keyboardView.setOnKeyboardActionListener(onKeyboardActionListener);

        content.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
            }
        });

        k1 = new Keyboard(activity, R.xml.letter);
        letterKeys = getLetterKeys(k1);
        k2 = new Keyboard(activity, R.xml.number);
        numberKeys = getNumberKeys(k2);
    }

    @Override
    protected void beforeShow() {
        // Keys are shuffled in place only when the package name equals this value; otherwise both
        // layouts keep their XML order. isUpper is not reset here, so the shift state carries over
        // to the next show.
        if (activity.getPackageName().equals("com.valdavel.doctorQH")) {
            randomKeys(letterKeys);
            randomKeys(numberKeys);
        }

        // Every show starts on the letter layout, and isNum is reset to match it.
        isNum = false;
        keyboardView.setKeyboard(k1);
        keyboardView.setEnabled(true);
        keyboardView.setPreviewEnabled(false);
    }

    @Override
    protected void onKeyCode(int primaryCode, int[] keyCodes) {
        // start is the cursor position, read before any edit. Delete removes the one character
        // before it, and removes nothing when start is 0.
        Editable editable = inputText.getText();
        int start = inputText.getSelectionStart();// 光标位置
        if (primaryCode == CDXT_SPACE_KEY) {// 空格键
            return;
        }
        switch (primaryCode) {
            // The whole field text is delivered. Anything the listener throws goes to its error
            // method, and the keyboard hides either way.
            case Keyboard.KEYCODE_CANCEL:// 完成
                if (onTextInputListener != null) {
                    try {
                        onTextInputListener.onTextInput(textView, inputText.getText().toString());
                    } catch (Exception e) {
                        onTextInputListener.error(e);
                    }
                }
                hideKeyboard();
                break;
            case Keyboard.KEYCODE_DELETE:// 回退 按钮
                if (inputText.getText().toString().length() > 0
                        && start > 0) {
                    editable.delete(start - 1, start);
                }
                break;
            // Only the letter layout is shifted; the digit layout is unaffected.
            case Keyboard.KEYCODE_SHIFT:// 大小写切换
                isUpper = !isUpper;
                k1.setShifted(isUpper);// 键盘按钮大小写状态切换
                keyboardView.invalidateAllKeys();// 刷新按钮
                break;
            case Keyboard.KEYCODE_MODE_CHANGE:// 数字与字母键盘切换
                if (isNum) {// 切换回字母数字
                    isNum = false;
                    keyboardView.setKeyboard(k1);
                } else {// 切换到数字
                    isNum = true;
                    keyboardView.setKeyboard(k2);
                }
                break;
            // Letters take their case from isUpper: code 97 gives "A" when shifted and "a"
            // otherwise. Digits and other characters are inserted unchanged.
            default:
                String str = Character.toString((char) primaryCode);
                if (isWord(str)) {
                    if (isUpper) str = str.toUpperCase();
                    else str = str.toLowerCase();
                }

                editable.insert(start, str);// 输入
                break;
        }
    }

    @Override
    protected int getType() {
        return LETTER | NUMBER;
    }

}
