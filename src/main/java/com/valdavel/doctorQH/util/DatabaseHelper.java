/*
 * Keeps Personal records in the user_entry table of the identy_db SQLite database. insertUser,
 * selectUser, hasUser, updateUser and deleteUser each open the database, perform one operation and
 * close it again, so no connection stays open between calls. selectUser and hasUser scan the whole
 * table, while updates and deletes match rows on identy_id.
 */
package com.valdavel.doctorQH.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.ArrayList;

public class DatabaseHelper extends SQLiteOpenHelper{

	final static String DATABASE_NAME = "identy_db";
	final static int DATABASE_VERSION = 1;
	private static DatabaseHelper dbHelper;
	/**
	 * Static and overwritten by every constructor call. getInstance builds its singleton from this
	 * field, so a DatabaseHelper must have been constructed with a context before the first
	 * getInstance call.
	 */
	private static Context mContext;
	
	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// 创建表格
		db.execSQL("CREATE TABLE user_entry(_id INTEGER PRIMARY KEY,identy_id TEXT,user_name TEXT,city_code TEXT,city_name TEXT,user_sex TEXT,user_age TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS user_entry");
	}
	
	public static synchronized DatabaseHelper getInstance(){
		if(dbHelper==null){
			dbHelper = new DatabaseHelper(mContext);
		}
		return dbHelper;
	}
	
	// 插入数据到表格
	public void insertUser(Personal personal) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("identy_id", personal.identyId);
		cv.put("user_name", personal.name);
		cv.put("city_code", personal.cityCode);
		cv.put("city_name", personal.cityName);
		cv.put("user_age", personal.age);
		cv.put("user_sex", personal.sex);
		db.insert("user_entry", null, cv);
		db.close();
	}
	/**
	 * 查询数据库
	 */
	public ArrayList<Personal> selectUser(){
		ArrayList<Personal> patients = new ArrayList<Personal>();
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query("user_entry", null, null, null, null, null, null);
		if(cursor!=null && cursor.getCount()>0){
			if(cursor.moveToFirst()){
				do{
					Personal personal = new Personal();	
					// A NULL column leaves the matching Personal field at its default.
					if(cursor.getString(cursor.getColumnIndex("identy_id"))!=null)
						personal.identyId = cursor.getString(cursor.getColumnIndex("identy_id"));
					if(cursor.getString(cursor.getColumnIndex("user_name"))!=null)
						personal.name= cursor.getString(cursor.getColumnIndex("user_name"));
					if(cursor.getString(cursor.getColumnIndex("city_code"))!=null)
						personal.cityCode = cursor.getString(cursor.getColumnIndex("city_code"));
					if(cursor.getString(cursor.getColumnIndex("city_name"))!=null)
						personal.cityName = cursor.getString(cursor.getColumnIndex("city_name"));
					if(cursor.getString(cursor.getColumnIndex("user_age"))!=null)
						personal.age = cursor.getInt(cursor.getColumnIndex("user_age"));
					if(cursor.getString(cursor.getColumnIndex("user_sex"))!=null)
						personal.sex = cursor.getString(cursor.getColumnIndex("user_sex"));
					patients.add(personal);
				}while(cursor.moveToNext());
			}
		}
		if(cursor!=null && !cursor.isClosed()){
			cursor.close();
		}
		db.close();
		return patients;
	}
	
	public boolean hasUser(String identyId){
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query("user_entry", null, null, null, null, null, null);
		if(cursor!=null && cursor.getCount()>0){
			if(cursor.moveToFirst()){
				do{
					String i = cursor.getString(cursor.getColumnIndex("identy_id"));
					// Rows with an empty identy_id are skipped, so a null or empty argument never
					// matches and the method returns false.
					if(!TextUtils.isEmpty(i)){
						if(TextUtils.equals(i, identyId)){
							// The cursor and database are closed here because the early return
							// skips the cleanup below.
							cursor.close();
							db.close();
							return true;
						}
					}
				}while(cursor.moveToNext());
			}
		}

		if(cursor!=null && !cursor.isClosed()){
			cursor.close();
		}
		db.close();
		return false;
	}
	
	public void updateUser(Personal personal){
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("identy_id", personal.identyId);
		cv.put("user_name", personal.name);
		cv.put("city_code", personal.cityCode);
		cv.put("city_name", personal.cityName);
		cv.put("user_age", personal.age);
		cv.put("user_sex", personal.sex);
		// LIKE matches ASCII letters regardless of case and treats % and _ in the id as wildcards,
		// so more than one row can be updated.
		db.update("user_entry", cv,"identy_id LIKE ?",new String[]{personal.identyId});
		db.close();
	}
	
	public void deleteUser(String identyId){
		SQLiteDatabase db = getWritableDatabase();
		// Uses the same LIKE match as updateUser, so every matching row is deleted.
		db.delete("user_entry", "identy_id LIKE ?", new String[]{identyId });
		db.close();
	}
}
