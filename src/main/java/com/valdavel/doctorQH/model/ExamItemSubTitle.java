/*
 * Builds the row between a report's header and its body: column captions for CHECK and TEST, and a
 * greeting to the examined person for TOTAL. It keeps the report kind, the Exam the report belongs
 * to, and the caption strings. parse returns null for kinds other than CHECK, TEST or TOTAL. The
 * CHECK and TEST views return their layouts as inflated, while the TOTAL view writes a greeting
 * built from the Exam into title_2.
 */
package com.valdavel.doctorQH.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.valdavel.doctor.R;

public class ExamItemSubTitle implements BaseExamItem
{

    public int item_type;

    public Exam exam;

    public String[] contents;

    private ExamItemSubTitle(int item_type, Exam exam, String[] contents)
    {
        this.item_type = item_type;

        this.exam = exam;

        this.contents = contents;
    }

    public static BaseExamItem parse(int item_type, Exam exam, String... contents)
    {
        if(item_type != ExamItem.CHECK && item_type != ExamItem.TEST && item_type != ExamItem.TOTAL)
            return null;

        return new ExamItemSubTitle(item_type, exam,contents);
    }

    @Override
    public int getType()
    {
        // 0x18 marks a subtitle; for example, TEST gives 2 | 0x18 = 0x1A.
        return item_type | 0x18;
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

        View view = inflater.inflate(R.layout.activity_exam_item_sub_title_check, null);

        return view;
    }

    private View getTestView(Context context, LayoutInflater inflater)
    {
        if (inflater == null)
            inflater = LayoutInflater.from(context);

        View view = inflater.inflate(R.layout.activity_exam_item_sub_title_test, null);

        return view;
    }

    private View getTotalView(Context context, LayoutInflater inflater)
    {
        if (inflater == null)
            inflater = LayoutInflater.from(context);

        View view = inflater.inflate(R.layout.activity_exam_item_sub_title_total, null);

        // A null exam shows the name as "null" and leaves out the appellation; a null user_name
        // alone also shows "null". The name line is followed by a line break and the opening
        // sentence.
        StringBuffer sb = new StringBuffer();

        sb.append("尊敬的")
                .append(exam == null || exam.user_name == null ?"null":exam.user_name)
                .append(exam == null ? "" : exam.getAppellation())
                .append("\n")
                .append("     您好！您在我院的本次体检结果如下：");

        ((TextView)view.findViewById(R.id.title_2)).setText(sb.toString());

        return view;
    }

    /**
     * Returns "null" for a null or empty array, an index outside it, or a null entry.
     */
    private String getString(String[] contents,int index)
    {
        if(contents == null || contents.length == 0 || index < 0 || contents.length <= index)
            return "null";

        return contents[index] == null ? "null" : contents[index];
    }
}
