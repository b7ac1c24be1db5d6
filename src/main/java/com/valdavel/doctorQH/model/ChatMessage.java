/*
 * Represents one chat message and converts it among four forms: a database Cursor row and
 * ContentValues for storage, an Android Parcel, and an EMMessage whose ext attributes carry the
 * fields. createEMMeaage writes sixteen attributes and the EMMessage constructor reads the same
 * keys back, so the two key lists must agree, as must the Cursor column names and the
 * ContentValues keys. The send time is kept as a "yyyy-MM-dd HH:mm:ss" string in createDate and is
 * parsed on demand by COMPARATOR, createEMMeaage, getMsgTime and getCompareTime. Equality and
 * hashing use id alone.
 */
package com.valdavel.doctorQH.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.valdavel.doctorQH.util.DoctorUtil;
import com.hyphenate.chat.EMMessage;

import java.util.Comparator;
import java.util.Date;
import java.util.Map;

public class ChatMessage implements Parcelable{

    /**
     * Sorts ascending by the time from getCompareTime; when either side's time is null because
     * stringToDate returned no Date, the pair compares as 0.
     */
    public static final Comparator<ChatMessage> COMPARATOR = new Comparator<ChatMessage>() {
        @Override
        public int compare(ChatMessage lhs, ChatMessage rhs) {
            Date time1 = lhs.getCompareTime();
            Date time2 = rhs.getCompareTime();
            if (time1 != null && time2 != null) {
                return time1.compareTo(time2);
            }
            return 0;
        }
    };

    /**
     * Identity key for equals and hashCode, stored under the "id" column and the "id" attribute.
     */
    private String id;
    /**
     * 发送方的ID
     */
    private String senderId;
    /**
     * 接收方ID
     */
    private String receiverId;
    /**
     * 发送方的用户名称
     */
    private String senderName;
    /**
     * 接受方用户名称
     */
    private String receiverName;
    /**
     * 信息内容
     */
    private String content;
    /**
     * 图片的url 图片用
     */
    private String imageUrl;

    /**
     * 发送时间
     */
    private String createDate;
    private String readF;

    /**
     * Status travels through none of the conversions (Cursor, ContentValues, Parcel or EMMessage),
     * so it exists only on the in-memory object and is lost whenever a message is rebuilt.
     */
    private String status;


    private String msgId;

    /**
     * 消息种类
     */
    private String msgType;

    /**
     * Carried by the Parcel and the EMMessage attributes but not by the database row, so a message
     * loaded from a Cursor has it null.
     */
    private String msgUseChannel;

    /**
     * 消息主题ID
     */
    private String msgTopicId;

    /**
     * 会诊室
     */
    private int roomId;
    /**
     * 会诊室名
     */
    private String roomName;
    /**
     * 会诊室密码
     */
    private String roomPass;

    /**
     * Reads twelve columns by name, matching the keys of getContentValues; status, msgUseChannel,
     * roomName and roomPass stay null and roomId stays 0, because none of them is read here.
     */
    public ChatMessage(Cursor cursor) {
        this.id = cursor.getString(cursor.getColumnIndex("id"));
        this.msgId = cursor.getString(cursor.getColumnIndex("message_id"));
        this.senderId = cursor.getString(cursor.getColumnIndex("sender_id"));
        this.senderName = cursor.getString(cursor.getColumnIndex("sender_name"));
        this.receiverName = cursor.getString(cursor.getColumnIndex("receiver_name"));
        this.receiverId = cursor.getString(cursor.getColumnIndex("receiver_id"));
        this.content = cursor.getString(cursor.getColumnIndex("content"));
        this.imageUrl = cursor.getString(cursor.getColumnIndex("image_url"));
        this.createDate = cursor.getString(cursor.getColumnIndex("send_time"));
        this.readF = cursor.getString(cursor.getColumnIndex("read_f"));
        this.msgType = cursor.getString(cursor.getColumnIndex("msg_type"));
        this.msgTopicId = cursor.getString(cursor.getColumnIndex("msg_topic_id"));
    }

    public String getId() {
        return id;

    }

    public String getSenderId() {
        return senderId;
    }

    public String getReceiverId() {
        return receiverId;
    }

    public String getSenderName() {
        return senderName;
    }

    public String getReceiverName() {
        return receiverName;
    }

    public String getContent() {
        return content;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * createDate holds the send time; this getter and setSendTime expose it, and it maps to the
     * send_time column and the sendTime attribute.
     */
    public String getSendTime() {
        return createDate;
    }

    public String getReadF() {
        return readF;
    }

    public String getStatus() {
        return status;
    }

    public String getMsgId() {
        return msgId;
    }

    public String getMsgType() {
        return msgType;
    }

    public String getMsgUseChannel() {
        return msgUseChannel;
    }

    public String getMsgTopicId() {
        return msgTopicId;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public void setReceiverId(String receiverId) {
        this.receiverId = receiverId;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public void setReceiverName(String receiverName) {
        this.receiverName = receiverName;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setSendTime(String createDate) {
        this.createDate = createDate;
    }

    public void setReadF(String readF) {
        this.readF = readF;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public void setMsgUseChannel(String msgUseChannel) {
        this.msgUseChannel = msgUseChannel;
    }

    public void setMsgTopicId(String msgTopicId) {
        this.msgTopicId = msgTopicId;
    }


    public int getRoomId() {
        return roomId;
    }

    public String getRoomName() {
        return roomName;
    }

    public String getRoomPass() {
        return roomPass;
    }

    public void setRoomId(int roomId) {
        this.roomId = roomId;
    }

    public void setRoomName(String roomName) {
        this.roomName = roomName;
    }

    public void setRoomPass(String roomPass) {
        this.roomPass = roomPass;
    }



    /**
     * Chooses IMAGE whenever imageUrl has text, and TXT when it is null or empty; the content
     * field plays no part.
     */
    public EMMessage.Type getMessageType(){
        if (!TextUtils.isEmpty(imageUrl)){
            return EMMessage.Type.IMAGE;
        }
        return EMMessage.Type.TXT;
    }

    public EMMessage createEMMeaage(String currentId){
        EMMessage msg = null;
        EMMessage.Type type = getMessageType();
        // A message counts as outgoing only when currentId is non-null and matches senderId; a
        // null currentId or any other id yields a receive message.
        if(currentId!=null&&currentId.equals(senderId)){//发送信息

            msg = EMMessage.createSendMessage(type);

        }else{

            msg = EMMessage.createReceiveMessage(type);

        }
        // Marks it as a one-to-one chat and copies the sender and receiver ids as the from and to
        // ids.
        msg.setChatType(EMMessage.ChatType.Chat);

        msg.setFrom(senderId);
        msg.setTo(receiverId);


        // If createDate does not parse, the current time is used, so setMsgTime is always given a
        // value.
        Date date = DoctorUtil.stringToDate("yyyy-MM-dd HH:mm:ss", createDate);
        if(date==null){
            date=new Date();
        }
        msg.setMsgTime(date.getTime());

        // Every field goes into ext under the keys the EMMessage constructor reads, so renaming a
        // key here breaks the round trip; roomId is stored as an int.
        msg.setAttribute("id", id);
        msg.setAttribute("senderId", senderId);
        msg.setAttribute("receiverId", receiverId);
        msg.setAttribute("senderName", senderName);
        msg.setAttribute("receiverName", receiverName);
        msg.setAttribute("content", content);
        msg.setAttribute("imageUrl", imageUrl);
        msg.setAttribute("sendTime", createDate);
        msg.setAttribute("readF", readF);
        msg.setAttribute("msgId", msgId);
        msg.setAttribute("msgType", msgType);
        msg.setAttribute("msgUseChannel", msgUseChannel);
        msg.setAttribute("msgTopicId", msgTopicId);
        msg.setAttribute("roomId", roomId);
        msg.setAttribute("roomName", roomName);
        msg.setAttribute("roomPass", roomPass);
        return msg;
    }

    /**
     * Rebuilds a message only from its ext map, not from the EMMessage's own from, to or time.
     * Each present value is turned into text with String.valueOf, and each absent key gives null.
     * If ext is null, every field keeps its default and roomId stays 0.
     */
    public ChatMessage(EMMessage message){
        Map<String, Object> data = message.ext();
        if(data!=null){
            this.id = data.get("id") == null ? null : String.valueOf(data.get("id"));
            this.senderId = data.get("senderId") == null ? null : String.valueOf(data.get("senderId"));
            this.receiverId = data.get("receiverId") == null ? null : String.valueOf(data.get("receiverId"));
            this.senderName = data.get("senderName") == null ? null : String.valueOf(data.get("senderName"));
            this.receiverName = data.get("receiverName") == null ? null : String.valueOf(data.get("receiverName"));
            this.content = data.get("content") == null ? null : String.valueOf(data.get("content"));
            this.imageUrl = data.get("imageUrl") == null ? null : String.valueOf(data.get("imageUrl"));
            this.createDate = data.get("sendTime") == null ? null : String.valueOf(data.get("sendTime"));
            this.readF = data.get("readF") == null ? null : String.valueOf(data.get("readF"));
            this.msgId = data.get("msgId") == null ? null : String.valueOf(data.get("msgId"));
            this.msgType = data.get("msgType") == null ? null : String.valueOf(data.get("msgType"));
            this.msgUseChannel = data.get("msgUseChannel") == null ? null : String.valueOf(data.get("msgUseChannel"));
            this.msgTopicId = data.get("msgTopicId") == null ? null : String.valueOf(data.get("msgTopicId"));

            // roomId goes through DoctorUtil.parseInt, and a null result maps to -1, whereas a
            // null ext map never reaches this line and leaves roomId at 0.
            Integer rId = DoctorUtil.parseInt(data.get("roomId"));
            this.roomId = rId == null ? -1 :rId.intValue();
            this.roomName = data.get("roomName") == null ? null : String.valueOf(data.get("roomName"));
            this.roomPass = data.get("roomPass") == null ? null : String.valueOf(data.get("roomPass"));
        }
    }

    public ChatMessage() {
    }

    /**
     * Two messages are equal when the argument's id is non-null and matches this id; all other
     * fields are ignored, and objects that are not ChatMessages fall back to Object.equals.
     */
    @Override
    public boolean equals(Object o) {
        if(o==null){
            return false;
        }
        if(o instanceof ChatMessage){
            ChatMessage chat = (ChatMessage)o;
            return chat.id!=null&&chat.id.equals(id);
        }
        return super.equals(o);
    }

    /**
     * Hashes id alone, matching equals; a null id hashes to 0.
     */
    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    /**
     * With a current user, returns RECEIVE only when that user is the receiver, and SEND for any
     * other receiverId, null included; a null currentUserId returns null.
     */
    public EMMessage.Direct direct(String currentUserId,String chatId){
        if(currentUserId!=null){
            if(currentUserId.equals(this.receiverId)){
                return EMMessage.Direct.RECEIVE;
            }else{
                return EMMessage.Direct.SEND;
            }

        }
        return null;
    }

    /**
     * Reads thirteen strings, then roomId as an int, then two strings, in exactly the order
     * writeToParcel writes them; status is not part of the parcel.
     */
    public ChatMessage(Parcel in) {
        this.id = in.readString();
        this.senderId = in.readString();
        this.receiverId = in.readString();
        this.senderName = in.readString();
        this.receiverName = in.readString();
        this.content = in.readString();
        this.imageUrl = in.readString();

        this.createDate = in.readString();
        this.readF = in.readString();


        this.msgId = in.readString();
        this.msgType = in.readString();
        this.msgUseChannel = in.readString();


        this.msgTopicId = in.readString();

            this.roomId = in.readInt();
            this.roomName = in.readString();
            this.roomPass = in.readString();

    }

    /**
     * Produces the same twelve keys the Cursor constructor reads; status, msgUseChannel and the
     * three room fields are not stored.
     */
    public ContentValues getContentValues(){
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("message_id", msgId);
        values.put("sender_id", this.senderId);
        values.put("sender_name", this.senderName);
        values.put("receiver_name", this.receiverName);
        values.put("receiver_id", this.receiverId);
        values.put("content", this.content);
        values.put("image_url", this.imageUrl);
        values.put("send_time",this.createDate);
        values.put("read_f", this.readF);
        values.put("msg_type", this.msgType);
        values.put("msg_topic_id", this.msgTopicId);

        return values;

    }

    /**
     * Lets Android rebuild messages from a Parcel through the Parcel constructor.
     */
    public static final Creator<ChatMessage> CREATOR = new Creator<ChatMessage>() {
        @Override
        public ChatMessage createFromParcel(Parcel in) {
            return new ChatMessage(in);
        }

        @Override
        public ChatMessage[] newArray(int size) {
            return new ChatMessage[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must mirror the Parcel constructor; a string write moved before or after the
     * roomId int misaligns every later field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.senderId);
        dest.writeString(this.receiverId);
        dest.writeString(this.senderName);
        dest.writeString(this.receiverName);
        dest.writeString(this.content);
        dest.writeString(this.imageUrl);
        dest.writeString(this.createDate);
        dest.writeString(this.readF);
        dest.writeString(this.msgId);
        dest.writeString(this.msgType);
        dest.writeString(this.msgUseChannel);
        dest.writeString(this.msgTopicId);
        dest.writeInt(this.roomId);
        dest.writeString(this.roomName);
        dest.writeString(this.roomPass);
    }

    /**
     * Falls back to the current time when createDate does not parse, so callers always get a Date;
     * getCompareTime instead returns null, which lets COMPARATOR detect times that did not parse.
     */
    public Date getMsgTime(){
        Date date = DoctorUtil.stringToDate("yyyy-MM-dd HH:mm:ss",createDate);
        if(date==null){
            date=new Date();
        }
        return date;
    }
    public Date getCompareTime(){
        return DoctorUtil.stringToDate("yyyy-MM-dd HH:mm:ss",createDate);
    }
}
