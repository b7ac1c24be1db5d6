/*
 * Turns one exam report record into an ordered run of display rows appended to a shared list: an
 * optional section title, a head, a subtitle, one content row per detail, a summary and a foot.
 * The report kind in itme_type is a bit flag (CHECK 1, TEST 2, TOTAL 4), and it decides which rows
 * exist and what each row carries; a CHECK|TEST value of 3 is folded into TOTAL first. Each row's
 * getType keeps these low three bits, so successive reports can share one list, and each report
 * reads the last row to decide whether its section title is already shown.
 */
package com.valdavel.doctorQH.model;

import java.util.ArrayList;
import java.util.List;

public class ExamItem implements HttpRequestResult.DataCheck {

    public static final int CHECK = 0b001; //检查

    public static final int TEST = 0b010; //检验

    public static final int TOTAL = 0b100; //总检查

    public String item_name; //检查-检查项目名称

    public String check_date; //检验-报告日期

    public String check_person; //检验-报告人

    /**
     * Every switch compares this by exact value, so anything other than 1, 2, 4 or 3 adds no rows;
     * addToList rewrites 3 in place, so a later call on the same object sees TOTAL.
     */
    public int itme_type; //报告单类型

    public ArrayList<ExamItemDetail> exame_list; //检查/检验项目列表

    public String summary; //总结=摘要描述

    public String create_person; //检查-申请人

    /**
     * Appends rows to items, creating the list when it is null, and returns that list so it can be
     * passed to the next report. The title test works like this: after a CHECK report whose last
     * row is its foot (1 | 0x30 = 0x31), another CHECK report gives 1 & 0x31 = 1 and skips its
     * title, while a TEST report gives 2 & 0x31 = 0 and adds one.
     */
    public ArrayList<BaseExamItem> addToList(ArrayList<BaseExamItem> items, Exam exam){
        if(items == null)
            items = new ArrayList<BaseExamItem>();

        //检查+检验 视为总检查
        if(itme_type == (CHECK | TEST))
            itme_type = TOTAL;

        //标题/舍弃第二次出现的标题
        if(items.isEmpty())
            addTitle(items);
        else
            //!=0表示有交集,交集则不添加
            if((itme_type & items.get(items.size() - 1).getType()) == 0)
                addTitle(items);

        //抬头
        addHead(items);

        //子标题
        addSubTitle(items,exam);

        //内容
        addContents(items);

        //摘要
        addSummary(items);

        //结束语
        addFoot(items);

        return items;
    }

    /**
     * Only CHECK and TEST get a section title; a TOTAL report never starts with one.
     */
    private void addTitle(List<BaseExamItem> items)
    {
        BaseExamItem titleItem = null;

        switch (itme_type)
        {
            case CHECK:
                titleItem = ExamItemTitle.parse(itme_type,"【各分科检查结果】");
                break;
            case TEST:
                titleItem = ExamItemTitle.parse(itme_type,"【检验结果】");
                break;
        }

        if(titleItem != null)
            items.add(titleItem);
    }

    /**
     * A TEST head carries name, date and reporter, a CHECK head only the item name, and a TOTAL
     * head a fixed label instead of any field.
     */
    private void addHead(List<BaseExamItem> items)
    {
        BaseExamItem headItem = null;

        switch (itme_type)
        {
            case CHECK:
                headItem = ExamItemHead.parse(itme_type, item_name);
                break;
            case TEST:
                headItem = ExamItemHead.parse(itme_type, item_name, check_date, check_person);
                break;
            case TOTAL:
                headItem = ExamItemHead.parse(itme_type,"【总检室】");
                break;
        }

        if(headItem != null)
            items.add(headItem);

    }

    /**
     * The Exam is passed on because the TOTAL subtitle greets the person recorded in it; the
     * captions given for CHECK and TEST are fixed strings.
     */
    private void addSubTitle(List<BaseExamItem> items, Exam exam)
    {
        BaseExamItem subTitleItem = null;

        switch (itme_type)
        {
            case CHECK:
                subTitleItem = ExamItemSubTitle.parse(itme_type, exam, "检查项目", "检查结果");
                break;
            case TEST:
                subTitleItem = ExamItemSubTitle.parse(itme_type, exam, "检验项目【单位】", "测定值(RESULT)", "参考范围(REF)");
                break;
            case TOTAL:
                subTitleItem = ExamItemSubTitle.parse(itme_type, exam,"【体检结论及健康建议】");
                break;
        }

        if(subTitleItem != null)
            items.add(subTitleItem);
    }

    /**
     * Adds nothing for a null or empty list. The index passed on is the position in exame_list, so
     * TOTAL numbering still counts null entries that addContent skips.
     */
    private void addContents(List<BaseExamItem> items)
    {
        if(exame_list == null || exame_list.isEmpty())
            return;

        for (int i = 0; i < exame_list.size(); i++) {
            addContent(items,exame_list.get(i),i);
        }
    }

    private void addContent(List<BaseExamItem> items, ExamItemDetail detail, int index)
    {
        if(detail == null)
            return;

        BaseExamItem contentItem = null;

        switch (itme_type)
        {
            case CHECK:
                contentItem = ExamItemContent.parse(itme_type, detail.exam_name,detail.exam_resut);
                break;
            case TEST:
                contentItem = ExamItemContent.parse(itme_type,detail.exam_name,detail.exam_resut,detail.ref_rang);
                break;
            case TOTAL:
                // Index 0 becomes (0 + 1) + ". " = "1. ", because the integer addition runs left
                // to right before the string join.
                contentItem = ExamItemContent.parse(itme_type,index +1 +". ", detail.exam_name, detail.exam_resut);
                break;
        }

        if(contentItem != null)
            items.add(contentItem);
    }

    /**
     * TOTAL reports get no summary row.
     */
    private void addSummary(List<BaseExamItem> items)
    {
        BaseExamItem summaryItem = null;

        switch (itme_type)
        {
            case CHECK:
                summaryItem = ExamItemSummary.parse(itme_type, summary);
                break;
            case TEST:
                summaryItem = ExamItemSummary.parse(itme_type, summary);
                break;
        }

        if(summaryItem != null)
            items.add(summaryItem);
    }

    /**
     * TEST reports get no foot row; a CHECK foot takes applicant, reporter and date, and a TOTAL
     * foot takes reporter and date.
     */
    private void addFoot(List<BaseExamItem> items)
    {
        BaseExamItem footItem = null;

        switch (itme_type)
        {
            case CHECK:
                footItem = ExamItemFoot.parse(itme_type,create_person,check_person,check_date);
                break;
            case TOTAL:
                footItem = ExamItemFoot.parse(itme_type,check_person,check_date);
                break;
        }

        if(footItem != null)
            items.add(footItem);
    }

    @Override
    public boolean checkValidity() {
        return false;
    }
}
