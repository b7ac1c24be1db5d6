/*
 * Wraps one phone string so it can travel in an Android Parcel; it is created directly from a
 * string or rebuilt by CREATOR.
 */
package com.valdavel.doctorQH.model;

import android.os.Parcel;
import android.os.Parcelable;

public class BindingPhone implements Parcelable {


    public static final Creator<BindingPhone> CREATOR = new Creator<BindingPhone>() {
        @Override
        public BindingPhone[] newArray(int size) {
            return new BindingPhone[size];
        }

        @Override
        public BindingPhone createFromParcel(Parcel in) {
            return new BindingPhone(in);
        }
    };
    public BindingPhone(String phone) {
        this.phone = phone;
    }

    /**
     * Reads back the single string that writeToParcel writes, so both sides must stay exactly one
     * string long.
     */
    public BindingPhone(Parcel in) {
        this.phone = in.readString();
    }

    public String phone;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(phone);
    }
}
