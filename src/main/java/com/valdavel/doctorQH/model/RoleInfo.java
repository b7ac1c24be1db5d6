/*
 * Plain mutable holder of a role's name, user ID and icon ID; nothing is validated, and unset
 * fields read as null or 0.
 */
package com.valdavel.doctorQH.model;

public class RoleInfo {
	private String mStrName;
	private String mStrUserID;
	private int mRoleIconID;
	
	public void setName(String strName) {
		mStrName = strName;
	}
	
	public String getName() {
		return mStrName;
	}
	
	public void setUserID(String strUserID) {
		mStrUserID = strUserID;
	}
	
	public String getUserID() {
		return mStrUserID;
	}
	
	public void setRoleIconID(int nRoleIconID) {
		mRoleIconID = nRoleIconID;
	}
	
	public int getRoleIconID() {
		return mRoleIconID;
	}
}
