/*
 * Creates the SQLite schema for the chat store: a session table, a message table and a table of
 * binary resources, each row keyed by an autoincrement id and tagged with userid and SessionID.
 */
package com.quavador.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ChatDBHelper extends SQLiteOpenHelper {
	private static final String NAME = "message.db";
	private static final int VERSION = 1;

	public ChatDBHelper(Context context) {
		// The database file is opened when getWritableDatabase is first called, and VERSION is
		// compared with the stored version to choose between onCreate and onUpgrade.
		super(context, NAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String createSessionStr = "create table IF NOT EXISTS userSession"
				+ "(id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "userid TEXT,"
				+ " SessionID TEXT,"
				+ " AccessCode TEXT,"
				+ " date_time TEXT)";
		db.execSQL(createSessionStr);
		String createChatTableStr = "create table IF NOT EXISTS ChatMessage"
				+ "(id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "userid TEXT,"
				+ " SessionID TEXT,"
				+ " type INTEGER,"
				+ " state INTEGER,"
				+ " fromUserName TEXT,"
				+ " fromUserAvatar TEXT,"
				+ " toUserName TEXT,"
				+ " toUserAvatar TEXT,"
				+ " content TEXT,"
				+ " isSend INTEGER,"
				+ " sendSucces INTEGER,"
				+ " time TEXT)";
		db.execSQL(createChatTableStr);
			String createResourcesTableStr = "create table IF NOT EXISTS ChatResources" + "(" +
					"id INTEGER PRIMARY KEY AUTOINCREMENT," +
					"userid TEXT," +
					" SessionID TEXT," +
					" msgid INTEGER," +
					" type INTEGER," +
					" Resources BLOB)";
			db.execSQL(createResourcesTableStr);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Rerunning onCreate only adds tables that do not exist yet, because every statement uses
		// IF NOT EXISTS, so existing tables keep their columns and rows.
		onCreate(db);
	}
}
