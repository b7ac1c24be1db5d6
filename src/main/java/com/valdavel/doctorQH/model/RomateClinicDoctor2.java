/*
 * Alternative doctor record with seventeen string fields and an int msg_tag, made Parcelable the
 * same way: writeToParcel writes the fields in declaration order, and CREATOR hands a Parcel to
 * the constructor that reads them back in that order. RomateClinicDoctorDuty embeds one of these
 * as its doctor and rebuilds it through this CREATOR.
 */
package com.valdavel.doctorQH.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 网络问诊医生模型
 *
 */
public class RomateClinicDoctor2 implements Parcelable {
    public String hos_name;
    public String doctor;
    public String doctor_code;
    public String dept_code;
    public String dept_name;
    public String photo;
    public String skill;
    public String doctor_zc;
    public String user_id;
    public String open_text;
    public String open_video;
    public String text_fee;
    public String video_fee;
    public String duty_id;
    public String hos_code;
    public String intro;
    public String is_concern;
    /**
     * The only int field, written last with writeInt; unlike the strings it cannot be null and
     * defaults to 0.
     */
    public int msg_tag;

    /**
     * Leaves every string null and msg_tag 0 for field-by-field filling.
     */
    public RomateClinicDoctor2() {

    }

    /**
     * Reads seventeen strings and then one int in exactly the order writeToParcel writes them;
     * adding a field means adding it at the same position on both sides.
     */
    public RomateClinicDoctor2(Parcel in) {
        this.hos_name=in.readString();
        this.doctor=in.readString();
        this.doctor_code=in.readString();
        this.dept_code=in.readString();
        this.dept_name=in.readString();
        this.photo=in.readString();
        this.skill=in.readString();
        this.doctor_zc=in.readString();
        this.user_id=in.readString();
        this.open_text=in.readString();
        this.open_video=in.readString();
        this.text_fee=in.readString();
        this.video_fee=in.readString();
        this.duty_id=in.readString();
        this.hos_code=in.readString();
        this.intro=in.readString();
        this.is_concern=in.readString();
        this.msg_tag=in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.hos_name);
        dest.writeString(this.doctor);
        dest.writeString(this.doctor_code);
        dest.writeString(this.dept_code);
        dest.writeString(this.dept_name);
        dest.writeString(this.photo);
        dest.writeString(this.skill);
        dest.writeString(this.doctor_zc);
        dest.writeString(this.user_id);
        dest.writeString(this.open_text);
        dest.writeString(this.open_video);
        dest.writeString(this.text_fee);
        dest.writeString(this.video_fee);
        dest.writeString(this.duty_id);
        dest.writeString(this.hos_code);
        dest.writeString(this.intro);
        dest.writeString(this.is_concern);
        dest.writeInt(this.msg_tag);
    }

    /**
     * Looked up by Android when this object is read back, including as a nested Parcelable.
     */
    public static final Creator<RomateClinicDoctor2> CREATOR = new Creator<RomateClinicDoctor2>() {
        @Override
        public RomateClinicDoctor2 createFromParcel(Parcel source) {
            return new RomateClinicDoctor2(source);
        }

        @Override
        public RomateClinicDoctor2[] newArray(int size) {
            return new RomateClinicDoctor2[size];
        }
    };
}
