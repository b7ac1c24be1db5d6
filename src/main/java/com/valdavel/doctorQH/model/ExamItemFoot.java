/*
 * Builds the closing row of CHECK and TOTAL reports; parse returns null for any other kind, which
 * is why TEST reports end without a foot. It keeps the given strings in order and fills the two or
 * three text fields of a kind-specific layout, showing "null" for any missing value.
 */
package com.valdavel.doctorQH.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.valdavel.doctor.R;

public class ExamItemFoot implements BaseExamItem
{

    public int item_type;

    public String[] contents;

    private ExamItemFoot(int item_type, String[] contents)
    {
        this.item_type = item_type;
        this.contents = contents;
    }

    public static BaseExamItem parse(int item_type, String... contents)
    {
        if(item_type != ExamItem.CHECK && item_type != ExamItem.TOTAL)
            return null;

        return new ExamItemFoot(item_type,contents);
    }

    @Override
    public int getType()
    {
        // 0x30 marks a foot; a CHECK foot reports 0x31, which ExamItem's next call reads to decide
        // whether to repeat a title.
        return item_type | 0x30;
    }

    @Override
    public View getView(Context context, LayoutInflater inflater)
    {
        switch (item_type)
        {
            case ExamItem.CHECK:
                return getCheckView(context,inflater);

            case ExamItem.TOTAL:
                return getTotalView(context,inflater);

            default:
                return null;
        }
    }

    /**
     * Expects applicant, reporter and date in that order, as ExamItem passes them; with no
     * strings, the layout is returned unfilled.
     */
    private View getCheckView(Context context, LayoutInflater inflater)
    {
        if (inflater == null)
            inflater = LayoutInflater.from(context);

        View view = inflater.inflate(R.layout.activity_exam_item_foot_check, null);

        if(contents == null || contents.length <= 0)
            return view;

        ((TextView)view.findViewById(R.id.text_1)).setText(getString(contents,0, "null"));
        ((TextView)view.findViewById(R.id.text_2)).setText(getString(contents,1, "null"));
        ((TextView)view.findViewById(R.id.text_3)).setText(getString(contents,2, "null"));

        return view;
    }

    /**
     * Expects reporter and date; a one-element array leaves text_2 showing "null".
     */
    private View getTotalView(Context context, LayoutInflater inflater)
    {
        if (inflater == null)
            inflater = LayoutInflater.from(context);

        View view = inflater.inflate(R.layout.activity_exam_item_foot_total, null);

        if(contents == null || contents.length <= 0)
            return view;

        ((TextView)view.findViewById(R.id.text_1)).setText(getString(contents,0, "null"));
        ((TextView)view.findViewById(R.id.text_2)).setText(getString(contents,1, "null"));

        return view;
    }

    /**
     * An out-of-range index and a null entry both end at defValue, the first here and the second
     * through the single-string overload.
     */
    private String getString(String[] contents,int index,String defValue)
    {
        if(contents == null || contents.length == 0 || index < 0 || contents.length <= index)
            return defValue;

        return getString(contents[index],defValue);
    }

    private String getString(String content, String defValue)
    {
        return content == null ? defValue : content;
    }


}
