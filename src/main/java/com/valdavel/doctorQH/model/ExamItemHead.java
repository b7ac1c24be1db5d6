/*
 * Builds the header row of a report for all three kinds, each with its own layout. CHECK shows the
 * item name, TEST shows name, report date and reporter, and TOTAL shows the single label ExamItem
 * supplies. parse returns null for any other kind. A missing string shows as the literal text
 * "null", and a null or empty contents array leaves the layout as inflated.
 */
package com.valdavel.doctorQH.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.valdavel.doctor.R;

public class ExamItemHead implements BaseExamItem
{

    public int item_type;

    public String[] contents;

    private ExamItemHead(int item_type, String[] contents)
    {
        this.item_type = item_type;
        this.contents = contents;
    }

    public static BaseExamItem parse(int item_type, String... contents)
    {
        if(item_type != ExamItem.CHECK && item_type != ExamItem.TEST && item_type != ExamItem.TOTAL)
            return null;

        return new ExamItemHead(item_type,contents);
    }

    @Override
    public int getType()
    {
        // 0x10 marks a head; for example, TOTAL gives 4 | 0x10 = 0x14.
        return item_type | 0x10;
    }

    @Override
    public View getView(Context context, LayoutInflater inflater)
    {
        switch (item_type)
        {
            case ExamItem.CHECK:
                return getCheckView(context,inflater);

            case ExamItem.TEST:
                return getTestView(context,inflater);

            case ExamItem.TOTAL:
                return getTotalView(context,inflater);

            default:
                return null;
        }
    }

    /**
     * Only the first string is shown; any extra strings are ignored.
     */
    private View getCheckView(Context context, LayoutInflater inflater)
    {
        if (inflater == null)
            inflater = LayoutInflater.from(context);

        View view = inflater.inflate(R.layout.activity_exam_item_head_check, null);

        if(contents == null || contents.length <= 0)
            return view;

        ((TextView)view.findViewById(R.id.text_1)).setText(getString(contents,0));

        return view;
    }

    /**
     * Positions 0, 1 and 2 must hold name, date and reporter in that order, matching ExamItem's
     * call.
     */
    private View getTestView(Context context, LayoutInflater inflater)
    {
        if (inflater == null)
            inflater = LayoutInflater.from(context);

        View view = inflater.inflate(R.layout.activity_exam_item_head_test, null);

        if(contents == null || contents.length <= 0)
            return view;

        ((TextView)view.findViewById(R.id.text_1)).setText(getString(contents,0));
        ((TextView)view.findViewById(R.id.text_2)).setText(getString(contents,1));
        ((TextView)view.findViewById(R.id.text_3)).setText(getString(contents,2));

        return view;
    }

    private View getTotalView(Context context, LayoutInflater inflater)
    {
        if (inflater == null)
            inflater = LayoutInflater.from(context);

        View view = inflater.inflate(R.layout.activity_exam_item_head_total, null);

        if(contents == null || contents.length <= 0)
            return view;

        ((TextView)view.findViewById(R.id.text_1)).setText(getString(contents,0));
        return view;
    }

    /**
     * The fallback is always the text "null", whether the array is null or empty, the index is out
     * of range, or the entry is null.
     */
    private String getString(String[] contents,int index)
    {
        if(contents == null || contents.length == 0 || index < 0 || contents.length <= index)
            return "null";

        return contents[index] == null ? "null" : contents[index];
    }
}
