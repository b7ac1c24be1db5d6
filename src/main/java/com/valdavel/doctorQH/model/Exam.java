/*
 * Holds one exam record as public strings, carries it across Android Parcels, and derives a form
 * of address from sex. isChecked is left out of the parcel, so each rebuilt copy starts unchecked.
 * checkValidity returns false.
 */
package com.valdavel.doctorQH.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class Exam implements HttpRequestResult.DataCheck,Parcelable {
    //体检号
    public String exam_no;
    //用户名称
    public String user_name;
    //性别
    public String sex;
    //年龄
    public String age;
    //婚否
    public String marriage;
    //身份证号
    public String identy_id;
    //套餐名称
    public String group_name;
    //套餐code
    public String group_no;
    //创建时间
    public String create_date;
    //手机号
    public String phone;

    /**
     * Selection flag kept only in memory; writeToParcel omits it.
     */
    public boolean isChecked = false;


    /**
     * Reads ten strings in exactly the order writeToParcel writes them.
     */
    public Exam(Parcel in) {
        this.exam_no = in.readString();
        this.user_name = in.readString();
        this.sex = in.readString();
        this.age = in.readString();
        this.marriage = in.readString();
        this.identy_id = in.readString();
        this.group_name = in.readString();
        this.group_no = in.readString();
        this.create_date = in.readString();
        this.phone = in.readString();
    }


    public static final Creator<Exam> CREATOR = new Creator<Exam>() {
        @Override
        public Exam[] newArray(int size) {
            return new Exam[size];
        }

        @Override
        public Exam createFromParcel(Parcel in) {
            return new Exam(in);
        }
    };

    /**
     * Returns "" for a null or empty sex, 先生 (Mr.) when sex contains 男, 女士 (Ms.) when it contains
     * 女, and "" otherwise; 男 is tested first, so a value holding both characters yields 先生.
     */
    public String getAppellation(){
        if(TextUtils.isEmpty(sex)){
            return "";
        }else if(sex.contains("男")){
            return "先生";
        }else if(sex.contains("女")){
            return "女士";
        }
        return "";
    }



    @Override
    public boolean checkValidity() {
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order must match the Parcel constructor, so a new field has to be added at the same
     * position on both sides.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.exam_no);
        dest.writeString(this.user_name);
        dest.writeString(this.sex);
        dest.writeString(this.age);
        dest.writeString(this.marriage);
        dest.writeString(this.identy_id);
        dest.writeString(this.group_name);
        dest.writeString(this.group_no);
        dest.writeString(this.create_date);
        dest.writeString(this.phone);

    }
}
