/*
 * Builds the summary row of CHECK and TEST reports; parse returns null for any other kind, so
 * TOTAL reports carry no summary. Both kinds share one layout, whose text_1 shows the summary, or
 * nothing when it is null.
 */
package com.valdavel.doctorQH.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.valdavel.doctor.R;

public class ExamItemSummary implements BaseExamItem
{

    public int item_type;

    public String summary;

    private ExamItemSummary(int item_type, String summary)
    {
        this.item_type = item_type;
        this.summary = summary;
    }

    public static BaseExamItem parse(int item_type, String summary)
    {
        if(item_type != ExamItem.CHECK && item_type != ExamItem.TEST)
            return null;

        return new ExamItemSummary(item_type,summary);
    }

    @Override
    public int getType()
    {
        // 0x28 marks a summary; for example, CHECK gives 1 | 0x28 = 0x29.
        return item_type | 0x28;
    }

    @Override
    public View getView(Context context, LayoutInflater inflater)
    {
        if (inflater == null)
            inflater = LayoutInflater.from(context);

        View view = inflater.inflate(R.layout.activity_exam_item_summary, null);

        ((TextView)view.findViewById(R.id.text_1)).setText(getString(summary,""));

        return view;
    }

    /**
     * Array lookup that falls back to defValue for a null or empty array, a bad index or a null
     * entry.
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
