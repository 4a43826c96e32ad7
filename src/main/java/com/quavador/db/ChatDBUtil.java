/*
 * Reads and writes chat sessions and messages through one shared instance that holds a single
 * SQLiteDatabase handle. Each data method calls open first, which builds a new ChatDBHelper when
 * the handle is absent or closed, and calls close in a finally block, so no connection stays open
 * between calls. Rows are selected by userid and SessionID. Message times are written and parsed
 * with the same yyyy-MM-dd HH:mm:ss pattern, so they read back as Date values.
 */
package com.quavador.db;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jialin.chat.ChatMessage;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class ChatDBUtil {

	private SQLiteDatabase db;
	private final Context context;

	/**
	 * Created on the first getInstance call and then kept; later calls return it and ignore the
	 * context they pass.
	 */
	private static ChatDBUtil instance;

	private ChatDBUtil(Context context) {
		this.context = context;
	}

	public static synchronized ChatDBUtil getInstance(Context context) {
		if (instance == null) {
			instance = new ChatDBUtil(context);
		}
		return instance;
	}

	/**
	 * A new helper is needed when the handle was never made or was closed by close, which every
	 * data method does on its way out.
	 */
	public void open() {
		if (db == null) {
			db = new ChatDBHelper(context).getWritableDatabase();
		} else if (!db.isOpen()) {
			db = new ChatDBHelper(context).getWritableDatabase();
		}
	}

	public void close() {
		if (db != null && db.isOpen()) {
			db.close();
		}
	}

	public ArrayList<HashMap<String, Object>> getUserSession(String userid) {
		open();
		// The date_time column is sorted as text, which follows creation time because addSession
		// writes zero-padded 24-hour fields, so 09:05:00 sorts before 13:00:00.
		String sql = "SELECT * FROM userSession WHERE userid=? ORDER BY date_time ASC;";
		ArrayList<HashMap<String, Object>> sessionList = new ArrayList<HashMap<String, Object>>();
		Cursor cursor = db.rawQuery(sql,
				new String[]{ userid});
		try {
			while (cursor.moveToNext()) {
				// Each row becomes a map with the keys SessionID, AccessCode and date_time; the
				// row id is not copied.
				HashMap<String, Object> msg = new HashMap<String, Object>();
				String SessionID = cursor.getString(cursor
						.getColumnIndex("SessionID"));
				String AccessCode = cursor.getString(cursor
						.getColumnIndex("AccessCode"));
				String date_time = cursor.getString(cursor
						.getColumnIndex("date_time"));
				msg.put("SessionID", SessionID);
				msg.put("AccessCode", AccessCode);
				msg.put("date_time", date_time);
				sessionList.add(msg);
			}
			return sessionList;
		} finally {
			// The cursor is closed before the database, and both run after the return value is
			// built; no matching rows give an empty list.
			cursor.close();
			close();
		}
	}

	@SuppressLint("SimpleDateFormat")
	public ArrayList<ChatMessage> getMessageList( String userid, String SessionID) {
		open();
		String sql = "SELECT * FROM ChatMessage WHERE userid=? AND SessionID=?";
		Cursor cursor = db.rawQuery(sql, new String[]{userid, SessionID});
		ArrayList<ChatMessage> messages = new ArrayList<ChatMessage>();

		try {
			while (cursor.moveToNext()) {
				int type = cursor.getInt(cursor.getColumnIndex("type"));
				int state = cursor.getInt(cursor.getColumnIndex("state"));
				String fromUserName = cursor.getString(cursor
						.getColumnIndex("fromUserName"));
				String fromUserAvatar = cursor.getString(cursor
						.getColumnIndex("fromUserAvatar"));
				String toUserName = cursor.getString(cursor
						.getColumnIndex("toUserName"));
				String toUserAvatar = cursor.getString(cursor
						.getColumnIndex("toUserAvatar"));
				String content = cursor.getString(cursor
						.getColumnIndex("content"));
				// Only a stored 1 counts as true; any other integer reads as false.
				Boolean isSend = 1 == cursor.getInt(cursor
						.getColumnIndex("isSend"));
				Boolean sendSucces = 1 == cursor.getInt(cursor
						.getColumnIndex("sendSucces"));

				String date_time = cursor.getString(cursor
						.getColumnIndex("time"));

				SimpleDateFormat formatter = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				Date time = null;
				try {
					// A time that does not match the pattern is logged and left null, and the
					// message is still built and added.
					time = formatter.parse(date_time);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				ChatMessage msg = new ChatMessage(type, state, fromUserName,
						fromUserAvatar, toUserName, toUserAvatar, content,
						isSend, sendSucces, time);
				messages.add(msg);

			}

			return messages;
		} finally {
			cursor.close();
			close();
		}
	}
	/* 以下是对数据库的增加操作 */
	@SuppressLint("SimpleDateFormat")
	public long addSession(String userid, String SessionID, String AccessCode) {
		ContentValues values = new ContentValues();
		open();
		try {

			values.put("userid", userid);
			values.put("SessionID", SessionID);
			values.put("AccessCode", AccessCode);
			// The date is stored in the message time pattern, whose text sorts as the time does:
			// getUserSession sorts on this string.
			values.put("date_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			// Returns the new row id, or -1 if the insert fails.
			return db.insert("userSession", null, values);

		} finally {
			close();
		}
	}

	@SuppressLint("SimpleDateFormat")
	public long addMessage(String userid, String SessionID, ChatMessage message) {
		ContentValues values = new ContentValues();
		open();
		try {

			values.put("userid", userid);
			values.put("SessionID", SessionID);
			values.put("type", message.getType());
			values.put("state", message.getState());
			values.put("fromUserName", message.getFromUserName());
			values.put("fromUserAvatar", message.getFromUserAvatar());
			values.put("toUserName", message.getToUserName());
			values.put("toUserAvatar", message.getToUserAvatar());
			values.put("content", message.getContent());
			values.put("isSend",  message.getIsSend());
			values.put("sendSucces",  message.getSendSucces());
			// 与 getMessageList 读取时的格式一致
			values.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(message.getTime()));
			return db.insert("ChatMessage", null, values);

		} finally {
			close();
		}
	}

	// 改变状态
	public void updateState(String id, String state) {
		open();
		try {
			ContentValues values = new ContentValues();
			values.put("state", state);
			// The match is on the autoincrement id column, the value that addMessage returns for
			// the row.
			db.update("ChatMessage", values, "id = ?", new String[] { id });
		} finally {
			close();
		}
	}

	// 删除记录 附带所有聊天记录
	public void deleteRecord(String userID) {
		open();
		try {
			// Removes every session and every message of the user across all of their SessionIDs.
			db.delete("userSession", "userid = ?", new String[] { userID });
			db.delete("ChatMessage", "userid = ?", new String[] { userID });

		} finally {
			close();
		}
	}
	//删除会话
	public void deleteSession(String userid,String SessionID) {
		open();
		try {
			// Removes only this one session of the user and its messages; the user's other
			// sessions stay.
			db.delete("userSession", "userid = ? and SessionID = ?", new String[] {userid,SessionID });
			db.delete("ChatMessage", "userid = ? and SessionID = ?", new String[] {userid,SessionID });

		} finally {
			close();
		}
	}
}
