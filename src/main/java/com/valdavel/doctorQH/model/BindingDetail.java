/*
 * Carries three strings, v_name, v_code and v_remark, across Android Parcels; instances are built
 * only from a Parcel, through CREATOR or the constructor.
 */
package com.valdavel.doctorQH.model;

import android.os.Parcel;
import android.os.Parcelable;

public class BindingDetail implements Parcelable {

    public static final Creator<BindingDetail> CREATOR = new Creator<BindingDetail>() {
        @Override
        public BindingDetail[] newArray(int size) {
            return new BindingDetail[size];
        }

        @Override
        public BindingDetail createFromParcel(Parcel in) {
            return new BindingDetail(in);
        }
    };

    /**
     * Reads the fields in the same order writeToParcel writes them, so reordering either side
     * swaps values between fields.
     */
    public BindingDetail(Parcel in) {
        v_name = in.readString();
        v_code = in.readString();
        v_remark = in.readString();

    }

    public String v_name, v_code, v_remark;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(v_name);
        dest.writeString(v_code);
        dest.writeString(v_remark);

    }
}
