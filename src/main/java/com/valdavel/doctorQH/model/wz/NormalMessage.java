/*
 * One chat message as sent in JSON, with a comparator that orders messages by send time.
 */
package com.valdavel.doctorQH.model.wz;

import java.util.Comparator;

/**
 * 问诊聊天中的一条普通消息（字段名与发送的JSON一致）
 */
public class NormalMessage {
    public String senderId;
    public String senderName;
    public String content;
    public String file_url;
    /**
     * 服务器时间（毫秒）
     */
    public long msg_send_time;

    /**
     * 按发送时间从早到晚排序
     */
    public static final Comparator<NormalMessage> COMPARATOR = new Comparator<NormalMessage>() {
        @Override
        public int compare(NormalMessage a, NormalMessage b) {
            // Compares directly rather than subtracting, since a long difference cast to int could
            // flip sign; equal times give 0.
            return a.msg_send_time < b.msg_send_time ? -1 : (a.msg_send_time == b.msg_send_time ? 0 : 1);
        }
    };
}
