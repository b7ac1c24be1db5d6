/*
 * Record that is both Parcelable and usable as HttpRequestResult data. Its nested
 * RomateClinicDoctor2 is written first as a Parcelable, followed by twelve strings, and the Parcel
 * constructor reads them back in that order.
 */
package com.valdavel.doctorQH.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 网络问诊医生值班信息
 *
 */
public class RomateClinicDoctorDuty implements Parcelable, HttpRequestResult.DataCheck{
    public RomateClinicDoctor2 doctor;
    public String dutyId;
    public String doctorName;
    public String doctorId;
    public String deptId;
    public String deptName;
    public String createDate;
    public String dutyDate;
    public String hosCode;
    public String hosName;
    public String s_state;
    public String text_fee;
    public String video_fee;
    public RomateClinicDoctorDuty() {

    }

    public RomateClinicDoctorDuty(Parcel in) {
        // Passing RomateClinicDoctor2's class loader lets the Parcel locate that class's CREATOR;
        // a doctor written as null reads back as null.
        this.doctor= in.readParcelable(RomateClinicDoctor2.class.getClassLoader());
        this.dutyId = in.readString();
        this.doctorName = in.readString();
        this.doctorId = in.readString();
        this.deptId = in.readString();
        this.deptName = in.readString();
        this.createDate = in.readString();
        this.dutyDate = in.readString();
        this.hosCode = in.readString();
        this.hosName = in.readString();
        this.s_state = in.readString();
        this.text_fee = in.readString();
        this.video_fee = in.readString();
    }

    @Override
    public boolean checkValidity() {
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Flags 0 means no special write options; this entry must stay first to match the
        // constructor.
        dest.writeParcelable(this.doctor,0);
        dest.writeString(this.dutyId);
        dest.writeString(this.doctorName);
        dest.writeString(this.doctorId);
        dest.writeString(this.deptId);
        dest.writeString(this.deptName);
        dest.writeString(this.createDate);
        dest.writeString(this.dutyDate);
        dest.writeString(this.hosCode);
        dest.writeString(this.hosName);
        dest.writeString(this.s_state);
        dest.writeString(this.text_fee);
        dest.writeString(this.video_fee);
    }

    /**
     * Entry point Android uses to rebuild single objects and arrays of this type.
     */
    public static final Parcelable.Creator<RomateClinicDoctorDuty> CREATOR
               = new Parcelable.Creator<RomateClinicDoctorDuty>() {
        @Override
        public RomateClinicDoctorDuty createFromParcel(Parcel source) {
            return new RomateClinicDoctorDuty(source);
        }

        @Override
        public RomateClinicDoctorDuty[] newArray(int size) {
            return new RomateClinicDoctorDuty[size];
        }
    };
}
