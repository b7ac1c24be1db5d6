/*
 * Makes one fee line Parcelable by writing its five string fields in a fixed order and rebuilding
 * it from a Parcel through CREATOR.
 */
package com.valdavel.doctorQH.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 病例的详细费用信息 类<br>
 * 里面包含 项目名称 项目编码 项目金额 项目数量 项目单位
 *
 */
public class OutPatientServiceDetail implements Parcelable {

	public String item_name;
	public String item_code;
	public String fee;
	public String qty;
	public String unit;
	
	/**
	 * Reads the fields in exactly the order writeToParcel writes them; reordering one side alone
	 * would shift every value into the wrong field.
	 */
	public OutPatientServiceDetail(Parcel in) {
		item_name = in.readString();
		item_code = in.readString();
		fee = in.readString();
		qty = in.readString();
		unit= in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(item_name);
		out.writeString(item_code);
		out.writeString(fee);
		out.writeString(qty);
		out.writeString(unit);
	}
	
	/**
	 * Android uses this static CREATOR to rebuild single instances and arrays when unparceling.
	 */
	public static final Parcelable.Creator<OutPatientServiceDetail> CREATOR 
								= new Parcelable.Creator<OutPatientServiceDetail>() {  
	     
	    @Override  
	    public OutPatientServiceDetail[] newArray(int size) {  
	        return new OutPatientServiceDetail[size];  
	    }  
	    
	    @Override  
	    public OutPatientServiceDetail createFromParcel(Parcel in) {
	        return new OutPatientServiceDetail(in);  
	    }  
	}; 
}
