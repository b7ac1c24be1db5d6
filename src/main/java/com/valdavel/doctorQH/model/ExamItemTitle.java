/*
 * Builds the section title row that opens a run of CHECK or TEST reports; parse returns null for
 * any other kind.
 */
package com.valdavel.doctorQH.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.valdavel.doctor.R;

public class ExamItemTitle implements BaseExamItem
{

    public int item_type;

    public String title;

    private ExamItemTitle(int item_type, String title)
    {
        this.item_type = item_type;

        this.title = title;
    }

    public static BaseExamItem parse(int item_type, String title)
    {
        if(item_type != ExamItem.CHECK && item_type != ExamItem.TEST)
            return null;

        return new ExamItemTitle(item_type,title);
    }

    @Override
    public int getType()
    {
        // 8 marks a title, which leaves the low three bits free for the report kind.
        return item_type | 8;
    }

    @Override
    public View getView(Context context, LayoutInflater inflater)
    {
        if (inflater == null)
            inflater = LayoutInflater.from(context);

        // The layout's root view must be a TextView, or this cast throws ClassCastException.
        TextView view = (TextView)inflater.inflate(R.layout.activity_exam_item_title, null);

        switch (item_type)
        {
            case ExamItem.CHECK:
                view.setText(title);
                break;

            case ExamItem.TEST:
                view.setText(title);
                break;
        }

        return view;
    }

}
