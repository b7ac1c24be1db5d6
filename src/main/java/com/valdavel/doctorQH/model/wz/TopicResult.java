/*
 * Plain holder for the topic creation reply; it has no logic.
 */
package com.valdavel.doctorQH.model.wz;

/**
 * 创建问诊话题的结果，result为1时msgTopicId为话题id
 */
public class TopicResult {
    public int result;
    public String msgTopicId;
    public String msg;
}
