/*
 * Builds the body row of a report: one instance per detail entry, holding its strings in call
 * order and rendering them with a layout chosen by the report kind. parse is the only way to
 * create one, and it returns null for any kind other than CHECK, TEST or TOTAL; ExamItem then
 * skips the row. Missing or null strings show as the text "null", except the TOTAL number prefix,
 * which falls back to empty.
 */
package com.valdavel.doctorQH.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.valdavel.doctor.R;

public class ExamItemContent implements BaseExamItem
{

    public int item_type;

    public String[] contents;

    private ExamItemContent(int item_type, String[] contents)
    {
        this.item_type = item_type;
        this.contents = contents;
    }

    public static BaseExamItem parse(int item_type, String... contents)
    {
        if(item_type != ExamItem.CHECK && item_type != ExamItem.TEST && item_type != ExamItem.TOTAL)
            return null;

        return new ExamItemContent(item_type,contents);
    }

    @Override
    public int getType()
    {
        // Keeps the report bit in the low three bits and marks the row with 0x20; for example,
        // TEST gives 2 | 0x20 = 0x22.
        return item_type | 0x20;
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

    private View getCheckView(Context context, LayoutInflater inflater)
    {
        if (inflater == null)
            inflater = LayoutInflater.from(context);

        // Inflated with no parent, so the caller decides where to attach it; with no strings, the
        // layout comes back with its texts untouched.
        View view = inflater.inflate(R.layout.activity_exam_item_content_check, null);

        if(contents == null || contents.length <= 0)
            return view;

        ((TextView)view.findViewById(R.id.text_1)).setText(getString(contents,0, "null"));
        ((TextView)view.findViewById(R.id.text_2)).setText(getString(contents,1, "null"));

        return view;
    }

    private View getTestView(Context context, LayoutInflater inflater)
    {
        if (inflater == null)
            inflater = LayoutInflater.from(context);

        View view = inflater.inflate(R.layout.activity_exam_item_content_test, null);

        // With no strings, the bare layout is returned. Otherwise name, value and range are
        // trimmed and stripped of every ASCII space, so " 5.6 mmol " shows as "5.6mmol".
        if(contents == null || contents.length <= 0)
            return view;

        ((TextView)view.findViewById(R.id.text_1)).setText(getString(contents,0, "null").trim().replace(" ", ""));
        ((TextView)view.findViewById(R.id.text_2)).setText(getString(contents,1, "null").trim().replace(" ", ""));
        ((TextView)view.findViewById(R.id.text_3)).setText(getString(contents,2, "null").trim().replace(" ", ""));

        return view;
    }

    private View getTotalView(Context context, LayoutInflater inflater)
    {
        if (inflater == null)
            inflater = LayoutInflater.from(context);

        View view = inflater.inflate(R.layout.activity_exam_item_content_total, null);

        TextView textView = (TextView)view.findViewById(R.id.content);

        // Joins the parts into one text: {"1. ", "A", "B"} gives "1. A。建议：" followed by a line
        // break and "B". An empty array leaves the text empty.
        StringBuffer sb = new StringBuffer();

        if(contents != null && contents.length > 0)
        {
            sb.append(getString(contents,0, ""));
            sb.append(getString(contents,1, "null"));
            sb.append("。建议：\n");
            sb.append(getString(contents,2, "null"));
        }

        textView.setText(sb.toString());

        return view;
    }

    /**
     * Returns defValue for a null or empty array, an index outside it, or a null entry.
     */
    private String getString(String[] contents,int index,String defValue)
    {
        if(contents == null || contents.length == 0 || index < 0 || contents.length <= index)
            return defValue;

        return contents[index] == null ? defValue : contents[index];
    }
}
