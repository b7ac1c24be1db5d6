/*
 * Persists and reads chat messages in the message table through the shared ChatSQLiteHelper
 * instance. The two list-saving methods upsert each message: they look it up with a raw query,
 * then insert it in full or update part of it. The single-message methods insert or delete one
 * row. The three readers select messages between two users or within a topic, ordered by
 * send_time, and build a ChatMessage from each cursor row. Every method brackets its work between
 * beginTransaction and endTransaction on the database it gets from the helper.
 */
package com.valdavel.doctorQH.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valdavel.doctorQH.model.ChatMessage;
import com.valdavel.doctorQH.sqlite.ChatSQLiteHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 对话进行保存处理
 * 
 */
public class ChatUtil {

	/**
	 * 保存聊天记录
	 * @param context 上下文
	 * @param messages 聊天记录列表
	 */
	public static void saveChatMessage(Context context,List<ChatMessage> messages) {
		ChatSQLiteHelper helper = ChatSQLiteHelper.getInstance(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		for (ChatMessage chatMessage : messages) {
			// Messages lacking an id, sender, receiver or send time are skipped without notice, so
			// a list holding only such messages commits an empty transaction.
			if (chatMessage.getId() == null || chatMessage.getSenderId() == null || chatMessage.getReceiverId() == null || chatMessage.getSendTime() == null)
				continue;
			String sql = "select * from message where id = ?";
			Cursor c = helper.rawQuery(sql, new String[]{chatMessage.getId()});
			// With no row for this id the whole message is inserted; otherwise only image_url is
			// overwritten and every other stored column keeps its value.
			if(c.getCount()==0){
				helper.insert("message",null,chatMessage.getContentValues());
			}else{
				ContentValues cv = new ContentValues();
				cv.put("image_url", chatMessage.getImageUrl());
				helper.update("message", cv, "id = ?", new String[]{chatMessage.getId()});
			}
			// Closed on each pass, so the loop does not hold one open cursor per message.
			c.close();
		}
		// Marking the transaction successful before endTransaction is what makes it commit; ending
		// without the mark rolls the writes back.
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * 保存聊天记录
	 * @param context 上下文
	 * @param messages 聊天记录列表
	 */
	public static void saveChatMessageSucceed(Context context,List<ChatMessage> messages,String msgId) {
		ChatSQLiteHelper helper = ChatSQLiteHelper.getInstance(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		for (ChatMessage chatMessage : messages) {
			if (chatMessage.getMsgId() == null || chatMessage.getSenderId() == null)
				continue;
			String sql = "select * from message where message_id = ? ";
			// The lookup uses the msgId argument, not each message's own getMsgId(), so every
			// message in the list is checked against the same row.
			Cursor c = helper.rawQuery(sql, new String[]{msgId});
			if(c.getCount()==0){
				helper.insert("message",null,chatMessage.getContentValues());
			}else{
				ContentValues cv = new ContentValues();
				cv.put("id", chatMessage.getId());
				cv.put("message_id", chatMessage.getMsgId());
				cv.put("msg_topic_id", chatMessage.getMsgTopicId());
				// The rows found by msgId take this message's id, message_id and msg_topic_id. If
				// getMsgId() differs from msgId, a later pass finds no row under msgId and inserts
				// its message instead.
				helper.update("message", cv, "message_id = ?", new String[]{msgId});
			}
			c.close();
		}
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	public static void saveChatMessage(Context context,ChatMessage chatMessage){
		ChatSQLiteHelper helper = ChatSQLiteHelper.getInstance(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		// Inserts directly, without the existence check the list versions make.
		helper.insert("message",null,chatMessage.getContentValues());
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	public static void removeChatMessage(Context context,ChatMessage chatMessage){
		ChatSQLiteHelper helper = ChatSQLiteHelper.getInstance(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		// Removes every row whose message_id equals the message's msgId.
		helper.delete("message","message_id = ?", new String[]{chatMessage.getMsgId()});
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * 获取与某个用户的聊天记录
	 * @param context 上下文
	 * @param senderId 登陆用户Id
	 * @param receiverId 聊天用户Id
	 * @return 聊天记录列表
	 */
	public static List<ChatMessage> getMessageByTopUser(Context context,String senderId,String receiverId,String msgTopicId){
		List<ChatMessage> messages = new ArrayList<ChatMessage>();
		ChatSQLiteHelper helper = ChatSQLiteHelper.getInstance(context);
		SQLiteDatabase db = helper.getReadableDatabase();
		db.beginTransaction();
		String sql = "select * from message where msg_topic_id = ? and ((sender_id = ? and receiver_id = ?) or (sender_id = ?"
				+ " and receiver_id = ?)) order by send_time";
		// Arguments fill the placeholders in order: topic, then sender and receiver, then the same
		// pair swapped. For users A and B, rows sent A→B and B→A in that topic both match.
		Cursor c = helper.rawQuery(sql, new String[]{msgTopicId,senderId,receiverId,receiverId,senderId});
		// Each row becomes a ChatMessage through its cursor constructor; when nothing matches, the
		// returned list is empty rather than null.
		while(c.moveToNext()){
			ChatMessage message = new ChatMessage(c);
			messages.add(message);
		}
		c.close();
		db.endTransaction();
		return messages;
	}
	
	/**
	 * 获得聊天记录
	 * @param context 上下文
	 * @param senderId 当前用户
	 * @param receiverId 聊天用户
	 * @return 聊天记录列表
	 */
	public static List<ChatMessage> getAllMessagesByUser(Context context,String senderId,String receiverId){
		List<ChatMessage> messages = new ArrayList<ChatMessage>();
		ChatSQLiteHelper helper = ChatSQLiteHelper.getInstance(context);
		SQLiteDatabase db = helper.getReadableDatabase();
		db.beginTransaction();
		String sql = "select * from message where (sender_id = ? and receiver_id = ?) or (sender_id = ?"
				+ " and receiver_id = ?) order by send_time";
		Cursor c = helper.rawQuery(sql, new String[]{senderId,receiverId,receiverId,senderId});
		while(c.moveToNext()){
			ChatMessage message = new ChatMessage(c);
			messages.add(message);
		}
		c.close();
		db.endTransaction();
		return messages;
	}
	/**
	 * 获得聊天记录
	 * @param context 上下文
	 * @param userId 当前用户
	 * @param msgTopicId 话题Id
	 * @return 聊天记录列表
	 */
	public static List<ChatMessage> getAllMessagesByTopic(Context context,String userId,String msgTopicId){
		List<ChatMessage> messages = new ArrayList<ChatMessage>();
		ChatSQLiteHelper helper = ChatSQLiteHelper.getInstance(context);
		SQLiteDatabase db = helper.getReadableDatabase();
		db.beginTransaction();
		// Matches any message in the topic where userId is either sender or receiver, whoever the
		// other party is.
		String sql = "select * from message where msg_topic_id = ? and (sender_id = ? or receiver_id = ?) order by send_time";
		Cursor c = helper.rawQuery(sql, new String[]{msgTopicId,userId,userId});
		while(c.moveToNext()){
			ChatMessage message = new ChatMessage(c);
			messages.add(message);
		}
		c.close();
		db.endTransaction();
		return messages;
	}

}
