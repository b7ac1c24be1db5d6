/*
 * Plain holder for one detail line, which ExamItem turns into a content row.
 */
package com.valdavel.doctorQH.model;

public class ExamItemDetail
{
    public String exam_name; //检验名

    public String exam_resut; //检验结果

    public String ref_rang; //参考范围
}
