/*
 * Holds a doctor's profile and room fields as public values and moves them between a database
 * Cursor row and ContentValues. getContentValues also writes user_id and modify_time, which the
 * Cursor constructor does not read back. checkValidity returns false.
 */
package com.valdavel.doctorQH.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Date;

public class DoctorInfo implements HttpRequestResult.DataCheck {

    public String doctor_code;
    public String doctor_name;
    public String hos_code;
    public String doctor_zc;
    public String hd_url;
    public String remark;
    public String dept_name;
    public String dept_code;
    public String usable_num;
    public int usable_count;
    public String room_id;
    public String room_name;

    /**
     * Reads columns by name, matching the keys of getContentValues; usable_count is read as an int
     * while usable_num stays a string.
     */
    public DoctorInfo(Cursor cursor) {
        this.hos_code = cursor.getString(cursor.getColumnIndex("hos_code"));
        this.doctor_code = cursor.getString(cursor.getColumnIndex("doctor_code"));
        this.doctor_name = cursor.getString(cursor.getColumnIndex("doctor_name"));
        this.doctor_zc = cursor.getString(cursor.getColumnIndex("doctor_zc"));
        this.hd_url = cursor.getString(cursor.getColumnIndex("hd_url"));
        this.remark = cursor.getString(cursor.getColumnIndex("remark"));
        this.dept_name = cursor.getString(cursor.getColumnIndex("dept_name"));
        this.dept_code= cursor.getString(cursor.getColumnIndex("dept_code"));
        this.usable_count= cursor.getInt(cursor.getColumnIndex("usable_count"));
        this.usable_num = cursor.getString(cursor.getColumnIndex("usable_num"));
        this.room_id= cursor.getString(cursor.getColumnIndex("room_id"));
        this.room_name = cursor.getString(cursor.getColumnIndex("room_name"));
    }

    /**
     * Leaves every string null and usable_count at 0, so callers can fill the fields directly.
     */
    public DoctorInfo(){

    }

    /**
     * userId ties the row to one user, and modify_time is stamped with the current epoch
     * milliseconds on each call, so each build of the values records when it was made.
     */
    public ContentValues getContentValues(String userId) {
        ContentValues values = new ContentValues();
        values.put("user_id",userId);
        values.put("hos_code",this.hos_code);
        values.put("doctor_code",this.doctor_code);
        values.put("doctor_name", this.doctor_name);
        values.put("doctor_zc",this.doctor_zc);
        values.put("hd_url",this.hd_url);
        values.put("remark",this.remark);
        values.put("dept_name", this.dept_name);
        values.put("dept_code",this.dept_code);
        values.put("usable_count", this.usable_count);
        values.put("usable_num", this.usable_num);
        values.put("room_id",this.room_id);
        values.put("room_name", this.room_name);
        values.put("modify_time",new Date().getTime());

        return values;
    }

    @Override
    public boolean checkValidity() {
        return false;
    }
}
