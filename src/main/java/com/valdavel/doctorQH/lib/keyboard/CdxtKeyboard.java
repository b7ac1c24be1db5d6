/*
 * Provides one shared on-screen keyboard, laid over an activity's content view to type into a text
 * field, with the layout chosen by a type flag. Static fields hold the current instance, the
 * activity and the result listener. The static show builds a new instance whenever the requested
 * type differs from the current one, hiding the old one first. Subclasses supply beforeShow for
 * per-show setup, onKeyCode for each key press and getType to name their flag. init must run
 * before the static show, and release drops all static references.
 */
package com.valdavel.doctorQH.lib.keyboard;

import android.app.Activity;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 *  EditText 键盘输入方法
 *
 */
public abstract class CdxtKeyboard {

    /**
     * These are bit values. getCdxtKeyboard maps only VERIFY and LETTER | NUMBER (0x03) to a
     * keyboard; any other value yields null.
     */
    public static final int LETTER = 0x01;
    public static final int NUMBER = 0x02;
    public static final int SYMBOL = 0x04;
    public static final int VERIFY = 0x08;

    /**
     * RandomPasswordKeyboard.onKeyCode discards this code without inserting anything.
     */
    protected static final int CDXT_SPACE_KEY = -124;

    protected KeyboardView keyboardView;

    protected ViewGroup rootView;

    protected View content;

    /**
     * Static, so every instance shares the activity and listener, and the subclass constructors
     * overwrite both.
     */
    protected static Activity activity;

    protected static OnTextInputListener onTextInputListener;

    /**
     * The single current keyboard, replaced whenever a different type is requested.
     */
    private static CdxtKeyboard cdxtKeyboard;

    protected TextView textView;

    protected boolean isShow;

    /**
     * Only onKey is forwarded, to the subclass's onKeyCode; the other callbacks do nothing.
     */
    protected KeyboardView.OnKeyboardActionListener onKeyboardActionListener = new KeyboardView.OnKeyboardActionListener() {
        @Override
        public void onKey(int primaryCode, int[] keyCodes) {
            onKeyCode(primaryCode, keyCodes);
        }

        @Override
        public void onPress(int primaryCode) {

        }

        @Override
        public void onRelease(int primaryCode) {

        }

        @Override
        public void onText(CharSequence text) {

        }

        @Override
        public void swipeLeft() {

        }

        @Override
        public void swipeRight() {

        }

        @Override
        public void swipeDown() {

        }

        @Override
        public void swipeUp() {

        }
    };

    public static void init(Activity activity, OnTextInputListener onTextInputListener) {
        CdxtKeyboard.activity = activity;
        CdxtKeyboard.onTextInputListener = onTextInputListener;
        if (cdxtKeyboard != null) {
            hideKeyboard();
        }
    }

    /**
     * 获取对应cdxtKeyboard实例
     */
    public static CdxtKeyboard getInstance(Activity activity, EditText editText, int type) {
        return getInstance(activity, editText, type, null);
    }

    /**
     * When a new instance is built, its constructor writes this listener into the shared static
     * field. A null here clears any listener set by init, and show then throws until
     * setOnTextInputListener supplies one.
     */
    public static CdxtKeyboard getInstance(Activity activity, EditText editText, int type, OnTextInputListener onTextInputListener) {
        if (cdxtKeyboard == null || cdxtKeyboard.getType() != type) {
            if (cdxtKeyboard != null) {
                hideKeyboard();
            }
            cdxtKeyboard = getCdxtKeyboard(activity, editText, type, onTextInputListener);
        }
        return cdxtKeyboard;
    }

    private static CdxtKeyboard getCdxtKeyboard(Activity activity, EditText editText, int type, OnTextInputListener onTextInputListener) {

        switch (type) {
            case VERIFY:
                return new RandomVerifyKeyboard(activity, onTextInputListener);
            case LETTER | NUMBER:
                return new RandomPasswordKeyboard(activity, editText, onTextInputListener);
            default:
                return null;
        }

    }

    public static void setOnTextInputListener(OnTextInputListener onTextInputListener) {
        CdxtKeyboard.onTextInputListener = onTextInputListener;
    }

    protected boolean isNumber(int val) {
        return '0' <= val && val <= '9';
    }

    protected boolean isLetter(int val) {
        return 'A' <= val && val <= 'Z' || 'a' <= val && val <= 'z';
    }

    /**
     * matches needs the whole string to match, so this is true only for one ASCII letter such as
     * "q", not for "qq" or a digit.
     */
    protected boolean isWord(String val) {
        return val.matches("[a-zA-Z]");
    }

    /**
     * Collects keys whose first code is an ASCII letter and requires exactly 26. A layout with a
     * missing or repeated letter makes the subclass constructor throw a RuntimeException.
     */
    protected List<Keyboard.Key> getLetterKeys(Keyboard keyboard) {
        List<Keyboard.Key> list = new ArrayList<>('Z' - 'A' + 1);
        List<Keyboard.Key> keys = keyboard.getKeys();
        for (Keyboard.Key key : keys) {
            if (isLetter(key.codes[0])) {
                list.add(key);
            }
        }
        if (list.size() != 26) {
            throw new RuntimeException("字母数量错误：" + list.size());
        }
        return list;
    }

    /**
     * Same as getLetterKeys for '0' to '9', requiring exactly 10 keys.
     */
    protected List<Keyboard.Key> getNumberKeys(Keyboard keyboard) {
        List<Keyboard.Key> list = new ArrayList<>('9' - '0' + 1);
        List<Keyboard.Key> keys = keyboard.getKeys();
        for (Keyboard.Key key : keys) {
            if (isNumber(key.codes[0])) {
                list.add(key);
            }
        }
        if (list.size() != 10) {
            throw new RuntimeException("数字数量错误：" + list.size());
        }
        return list;
    }

    /**
     * Each position is swapped with a random index, which may be itself. Math.random() * mLen lies
     * in [0, mLen), so with 10 keys mIndex is always 0 to 9.
     */
    protected void randomKeys(List<Keyboard.Key> numberKeys) {
        //交换顺序
        int mLen = numberKeys.size();
        for (int i = 0; i < mLen; i++) {
            //获取随机数 取代原循环变量作为下标  以打乱顺序。
            int mIndex = (int) (Math.random() * mLen);

            if (mIndex != i) {
                swapKey(numberKeys.get(i), numberKeys.get(mIndex));
            }
        }
    }

    /**
     * Only label and codes are exchanged, so each Key object keeps its place in the layout while
     * showing and sending the other's character.
     */
    protected void swapKey(Keyboard.Key key1, Keyboard.Key key2) {
        CharSequence codeText = key1.label;
        int[] codes = key1.codes;
        key1.label = key2.label;
        key1.codes = key2.codes;
        key2.label = codeText;
        key2.codes = codes;
    }

    /**
     * 显示安全键盘
     * @throws RuntimeException 初始化失败、未设置OnTextInputListener
     */
    public static void show(EditText editText, int type) throws RuntimeException {
        // Uses the activity and listener stored by init or by a constructor. An unmapped type
        // leaves cdxtKeyboard null, which is reported by the RuntimeException below.
        if (cdxtKeyboard == null || cdxtKeyboard.getType() != type) {
            if (cdxtKeyboard != null) {
                hideKeyboard();
            }
            cdxtKeyboard = getCdxtKeyboard(activity, editText, type, onTextInputListener);
        }
        if (cdxtKeyboard == null) {
            throw new RuntimeException("cdxtKeyboard初始化失败！");
        }
        cdxtKeyboard.show(editText);
    }

    /**
     * Does nothing while already shown. Otherwise it records tv for the listener callback, lets
     * the subclass reset or shuffle, then adds the content to fill the root view.
     */
    protected void show(TextView tv) throws RuntimeException {
        if (onTextInputListener == null) {
            throw new RuntimeException("请先设置onTextInputListener");
        }
        if (!isShow) {
            this.textView = tv;
            beforeShow();
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            lp.addRule(RelativeLayout.ALIGN_BOTTOM, -1);

            rootView.addView(content, lp);
            isShow = true;
        }
    }

    /**
     * Clears isShow and detaches the content but keeps the instance, so a later show of the same
     * type re-adds the same view.
     */
    public static void hideKeyboard() {
        if (cdxtKeyboard != null && cdxtKeyboard.rootView != null && cdxtKeyboard.content != null) {
            if (cdxtKeyboard.isShow) {
                cdxtKeyboard.isShow = false;
                cdxtKeyboard.rootView.removeView(cdxtKeyboard.content);
            }
        }
    }

    public static void release() {
        if (cdxtKeyboard != null) {
            hideKeyboard();
            cdxtKeyboard = null;
        }
        activity = null;
        onTextInputListener = null;
    }

    protected abstract void beforeShow();

    protected abstract void onKeyCode(int primaryCode, int[] keyCodes);

    protected abstract int getType();

    /**
     * onTextInput gets the view passed to show and the entered text; error gets any exception
     * thrown while building or delivering that text.
     */
    public interface OnTextInputListener {
        void onTextInput(TextView editText, String text);
        void error(Exception e);
    }


    /**
     * Reports incomplete input: tag is NOT_ENOUGH_WORD or SPACE_WORD, and value holds the partly
     * entered text.
     */
    public static class InputException extends RuntimeException {

        public static final int NOT_ENOUGH_WORD = 1;
        public static final int SPACE_WORD = 2;

        private int tag;
        private Object value;

        public InputException(String message, int tag, Object value) {
            super(message);
            this.tag = tag;
            this.value = value;
        }

        public int getTag() {
            return tag;
        }

        public Object getValue() {
            return value;
        }

    }

}
