/*
 * Holds what a home page tab shows: a view id, text, and up to four drawables indexed by LEFT,
 * TOP, RIGHT and BOTTOM (0 to 3).
 */
package com.valdavel.doctorQH.model;

import android.graphics.drawable.Drawable;
import android.support.annotation.IdRes;
import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class HomePageTabItem
{

    public static final int LEFT = 0;

    public static final int TOP = 1;

    public static final int RIGHT = 2;

    public static final int BOTTOM = 3;

    /**
     * Source-retained IntDef, so lint checks position arguments against the four constants, but
     * nothing is enforced at run time.
     */
    @IntDef({LEFT, TOP, RIGHT, BOTTOM})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Positions {

    }

    private int viewId = -1;

    private Drawable[] drawables = null;

    private String text;

    public HomePageTabItem(@IdRes int viewId, Drawable[] drawables, String text){
        this.viewId = viewId;

        this.drawables = drawables;

        this.text = text;
    }

    public int getViewId() {
        return viewId;
    }

    public Drawable[] getDrawables() {
        // When no array is set, returns a new all-null array of four without storing it, so
        // writing into that array does not change this item.
        return drawables == null ? new Drawable[]{null,null,null,null} : drawables;
    }

    public String getText() {
        return text == null ? "" : text;
    }

    public void setViewId(@IdRes int viewId) {
        this.viewId = viewId;
    }

    public void setDrawables(Drawable[] drawables) {
        this.drawables = drawables;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Creates the four-slot array on first use. A position outside 0..3, or an array set through
     * setDrawables with fewer slots, throws ArrayIndexOutOfBoundsException.
     */
    public void setDrawable(Drawable drawable,@Positions int position)
    {
        if(this.drawables == null)
            this.drawables = new Drawable[]{null,null,null,null};

        this.drawables[position] = drawable;
    }
}
