/*
 * Opens the local chat database through one process-wide helper and exposes thin wrappers over
 * SQLite query, insert, update and delete. getInstance builds the helper once, and every wrapper
 * fetches the database through getReadableDatabase or getWritableDatabase, which SQLiteOpenHelper
 * keeps open after the first call.
 */
package com.valdavel.doctorQH.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Local chat store: one table "message" with the columns of ChatMessage.getContentValues().
 */
public class ChatSQLiteHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "chat_db";
    private static final int DATABASE_VERSION = 1;
    private static ChatSQLiteHelper instance;

    private ChatSQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static synchronized ChatSQLiteHelper getInstance(Context context) {
        if (instance == null) {
            // The application context is kept so the singleton does not hold on to whichever
            // activity called first.
            instance = new ChatSQLiteHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE message(_id INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT, message_id TEXT,"
                + " sender_id TEXT, sender_name TEXT, receiver_id TEXT, receiver_name TEXT, content TEXT,"
                + " image_url TEXT, send_time TEXT, read_f TEXT, msg_type TEXT, msg_topic_id TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version bump drops the message table along with every stored message, then recreates
        // it empty.
        db.execSQL("DROP TABLE IF EXISTS message");
        onCreate(db);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        // The caller owns the returned cursor and must close it.
        return getReadableDatabase().rawQuery(sql, selectionArgs);
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return getWritableDatabase().insert(table, nullColumnHack, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return getWritableDatabase().update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return getWritableDatabase().delete(table, whereClause, whereArgs);
    }
}
