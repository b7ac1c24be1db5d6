/*
 * Parcelable holder for the people and order of one consultation. The fields travel as seven
 * strings and then one int, and the Parcel constructor reads them back in that same order.
 */
package com.valdavel.doctorQH.model.wz;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 一次问诊会话的双方与订单信息，打开聊天页面时作为"chatRecord"传递
 */
public class ChatRecord implements Parcelable {
    public String sender;
    public String senderName;
    public String receiver;
    public String receiverName;
    public String title;
    public String orderId;
    public String doctorPhoto;
    public int messageTag;

    public ChatRecord() {
    }

    /**
     * Must read in exactly writeToParcel's order; a new field has to be added at the same position
     * in both methods.
     */
    protected ChatRecord(Parcel in) {
        sender = in.readString();
        senderName = in.readString();
        receiver = in.readString();
        receiverName = in.readString();
        title = in.readString();
        orderId = in.readString();
        doctorPhoto = in.readString();
        messageTag = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // readString gives back null for a null field, so missing values survive the trip.
        dest.writeString(sender);
        dest.writeString(senderName);
        dest.writeString(receiver);
        dest.writeString(receiverName);
        dest.writeString(title);
        dest.writeString(orderId);
        dest.writeString(doctorPhoto);
        dest.writeInt(messageTag);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so 0 is returned.
        return 0;
    }

    public static final Creator<ChatRecord> CREATOR = new Creator<ChatRecord>() {
        @Override
        public ChatRecord createFromParcel(Parcel in) {
            return new ChatRecord(in);
        }

        @Override
        public ChatRecord[] newArray(int size) {
            return new ChatRecord[size];
        }
    };
}
