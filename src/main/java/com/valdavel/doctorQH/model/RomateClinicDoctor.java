/*
 * Makes the doctor record passable through an Android Parcel: writeToParcel emits the ten fields
 * in declaration order, and the Parcel constructor, reached through CREATOR, reads them back in
 * the same order. Objects can also be built empty and filled field by field, or filled all at once
 * by the full constructor.
 */
package com.valdavel.doctorQH.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 网络问诊医生模型
 *
 */
public class RomateClinicDoctor implements Parcelable {
    public String avatar;
    /**
     * Starts at -1 rather than 0 for objects built with the no-argument constructor; the other
     * constructors overwrite it.
     */
    public int avatarId = -1;
    public String doctorId;
    public String hosCode;
    public String hosName;
    public String name;
    public String title;
    public String title2;
    public String description;
    public String onLine;

    public RomateClinicDoctor() {

    }

    /**
     * Copies each argument into the field of the same name with no checks.
     */
    public RomateClinicDoctor(String avatar, int avatarId, String doctorId, String hosCode, String hosName, String name, String title, String title2, String description, String onLine) {
        this.avatar = avatar;
        this.avatarId = avatarId;
        this.doctorId = doctorId;
        this.hosCode = hosCode;
        this.hosName = hosName;
        this.name = name;
        this.title = title;
        this.title2 = title2;
        this.description = description;
        this.onLine = onLine;
    }

    /**
     * Must mirror writeToParcel exactly, including the single readInt for avatarId in second
     * place; any mismatch in order or type misaligns every later field.
     */
    public RomateClinicDoctor(Parcel in) {
        this.avatar = in.readString();
        this.avatarId = in.readInt();
        this.doctorId = in.readString();
        this.hosCode = in.readString();
        this.hosName = in.readString();
        this.name = in.readString();
        this.title = in.readString();
        this.title2 = in.readString();
        this.description = in.readString();
        this.onLine = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.avatar);
        dest.writeInt(this.avatarId);
        dest.writeString(this.doctorId);
        dest.writeString(this.hosCode);
        dest.writeString(this.hosName);
        dest.writeString(this.name);
        dest.writeString(this.title);
        dest.writeString(this.title2);
        dest.writeString(this.description);
        dest.writeString(this.onLine);
    }

    public static final Parcelable.Creator<RomateClinicDoctor> CREATOR
               = new Parcelable.Creator<RomateClinicDoctor>() {
        @Override
        public RomateClinicDoctor createFromParcel(Parcel source) {
            return new RomateClinicDoctor(source);
        }

        @Override
        public RomateClinicDoctor[] newArray(int size) {
            return new RomateClinicDoctor[size];
        }
    };
}
