/*
 * Draws a 3x3 grid of circles, tracks which circles a finger passes over, and on lift turns the
 * touched indices into password entries for a callback. Touch events build the ordered path list.
 * onDraw reads that list to fill the touched points and draw connecting lines, and uses touchX and
 * touchY for the trailing line while the finger is down. Point positions come from a square grid
 * of cells computed from the view's current size.
 */
package com.valdavel.doctorQH.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3x3 grid of points to draw a gesture password on. When the finger lifts, the password book's
 * entries of the touched points, in order, go to the GetPasswordCallBack.
 */
public class GesturePasswordView extends View {

    /**
     * Entry i stands for point i. Indices past its length, or a null book, fall back to the
     * 1-based index as text.
     */
    private String[] passwordBook;
    private GetPasswordCallBack getPasswordCallBack;
    /**
     * Point indices from 0 to 8, numbered row by row, kept in touch order with no repeats.
     */
    private final List<Integer> path = new ArrayList<>();
    private final Paint pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float touchX, touchY;
    /**
     * True from down until up or cancel, and only then is the line to the finger drawn.
     */
    private boolean drawing;

    public GesturePasswordView(Context context) {
        this(context, null);
    }

    public GesturePasswordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setColor(Color.rgb(0x33, 0x99, 0xff));
        linePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
                getResources().getDisplayMetrics()));
    }

    public void setPasswordBook(String[] passwordBook) {
        this.passwordBook = passwordBook;
    }

    public void setGetPasswordCallBack(GetPasswordCallBack getPasswordCallBack) {
        this.getPasswordCallBack = getPasswordCallBack;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The view is made square from the width alone, and the height spec is ignored.
        int size = MeasureSpec.getSize(widthMeasureSpec);
        // An unbounded width, such as inside a horizontal scroll, falls back to 300 dp.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300,
                    getResources().getDisplayMetrics());
        }
        setMeasuredDimension(size, size);
    }

    private float cellSize() {
        // Uses the shorter side so the grid stays square, so a 300x300 view has cells of 100.
        return Math.min(getWidth(), getHeight()) / 3f;
    }

    private float centerX(int i) {
        // The column is i % 3 and the row is i / 3. For example, point 5 in 100-pixel cells is
        // centered at (250, 150).
        return cellSize() * (i % 3 + 0.5f);
    }

    private float centerY(int i) {
        return cellSize() * (i / 3 + 0.5f);
    }

    /**
     * Index of the point whose circle holds (x, y), or -1.
     */
    private int pointAt(float x, float y) {
        // The hit radius is a third of a cell, so touches in the gaps between circles select
        // nothing.
        float radius = cellSize() / 3;
        // The circles never overlap, so at most one point can match.
        for (int i = 0; i < 9; i++) {
            float dx = x - centerX(i), dy = y - centerY(i);
            if (dx * dx + dy * dy <= radius * radius) return i;
        }
        return -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        touchX = event.getX();
        touchY = event.getY();
        switch (event.getAction()) {
            // A new gesture discards any earlier path, and falling through records the point under
            // the first touch.
            case MotionEvent.ACTION_DOWN:
                path.clear();
                drawing = true;
                // fall through
            case MotionEvent.ACTION_MOVE:
                int point = pointAt(touchX, touchY);
                // Each point joins the path once, so crossing it again does not change the order.
                if (point >= 0 && !path.contains(point)) {
                    path.add(point);
                }
                break;
            case MotionEvent.ACTION_UP:
                drawing = false;
                List<Object> password = new ArrayList<>();
                // For example, path 0, 4, 8 with no book gives the entries 1, 5 and 9.
                for (int i : path) {
                    password.add(passwordBook != null && i < passwordBook.length ? passwordBook[i] : String.valueOf(i + 1));
                }
                // The path is cleared before the callback, so the grid redraws empty whatever the
                // callback does.
                path.clear();
                // A gesture that touched no point still calls back, with an empty list.
                if (getPasswordCallBack != null) {
                    getPasswordCallBack.getPassword(password);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                drawing = false;
                path.clear();
                break;
        }
        // Redraws after every event and returns true so the view keeps receiving the rest of the
        // gesture.
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = cellSize() / 3;
        for (int i = 0; i < 9; i++) {
            boolean on = path.contains(i);
            // Touched points are drawn as a filled dot of half the radius, and untouched points as
            // a gray outlined ring.
            pointPaint.setStyle(on ? Paint.Style.FILL : Paint.Style.STROKE);
            pointPaint.setColor(on ? Color.rgb(0x33, 0x99, 0xff) : Color.GRAY);
            canvas.drawCircle(centerX(i), centerY(i), on ? radius / 2 : radius, pointPaint);
        }
        // Joins consecutive touched points in the order they were touched.
        for (int i = 1; i < path.size(); i++) {
            canvas.drawLine(centerX(path.get(i - 1)), centerY(path.get(i - 1)),
                    centerX(path.get(i)), centerY(path.get(i)), linePaint);
        }
        // While the finger is down, draws a trailing line from the last touched point to the
        // finger.
        if (drawing && !path.isEmpty()) {
            int last = path.get(path.size() - 1);
            canvas.drawLine(centerX(last), centerY(last), touchX, touchY, linePaint);
        }
    }

    public interface GetPasswordCallBack {
        void getPassword(List<Object> password);
    }
}
