/*
 * Stores SIP accounts in one SQLite table and serves them through the com.quavador.db authority.
 * Queries accept the whole table or a single row addressed by id. Inserts, and deletes of one row
 * by id, send a broadcast to this package, so SipService registers or unregisters the account.
 * Updates change nothing and return 0.
 */
package com.quavador.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.quavador.api.SipProfile;

/**
 * The SIP accounts. Each insert broadcasts ACCOUNT_CHANGED and each delete ACCOUNT_DELETED, with the
 * account's id in the "id" extra.
 */
public class DBProvider extends ContentProvider {
	public static final String ACTION_ACCOUNT_CHANGED = "com.quavador.service.ACCOUNT_CHANGED";
	public static final String ACTION_ACCOUNT_DELETED = "com.quavador.service.ACCOUNT_DELETED";
	/**
	 * These names match the columns that SipProfile's Cursor constructor reads.
	 */
	public static final String[] ACCOUNT_FULL_PROJECTION = { "id", "active", "display_name", "acc_id",
			"reg_uri", "proxy", "realm", "username", "data", "scheme", "datatype", "transport", "use_rfc5626",
			"rfc5626_instance_id" };
	private static final String TABLE = "accounts";
	private static final int ACCOUNTS = 1;
	private static final int ACCOUNT_ID = 2;
	/**
	 * "accounts" maps to ACCOUNTS and "accounts/<digits>" to ACCOUNT_ID; "#" matches only digits,
	 * so other paths give NO_MATCH.
	 */
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI("com.quavador.db", TABLE, ACCOUNTS);
		MATCHER.addURI("com.quavador.db", TABLE + "/#", ACCOUNT_ID);
	}

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		// The database file is created on the first readable or writable access, not here.
		helper = new SQLiteOpenHelper(getContext(), "accounts.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE accounts (id INTEGER PRIMARY KEY AUTOINCREMENT, active INTEGER,"
						+ " display_name TEXT, acc_id TEXT, reg_uri TEXT, proxy TEXT, realm TEXT, username TEXT,"
						+ " data TEXT, scheme TEXT, datatype INTEGER, transport INTEGER, use_rfc5626 INTEGER,"
						+ " rfc5626_instance_id TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// A by-id Uri replaces any selection the caller gave. For example, .../accounts/7 queries
		// "id=?" with "7".
		if (MATCHER.match(uri) == ACCOUNT_ID) {
			selection = "id=?";
			selectionArgs = new String[] { uri.getLastPathSegment() };
		}
		return helper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = helper.getWritableDatabase().insert(TABLE, null, values);
		notify(ACTION_ACCOUNT_CHANGED, id);
		return ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Only single-row deletes by id are served; the table Uri deletes nothing and returns 0.
		if (MATCHER.match(uri) != ACCOUNT_ID) {
			return 0;
		}
		long id = ContentUris.parseId(uri);
		int count = helper.getWritableDatabase().delete(TABLE, "id=?", new String[] { String.valueOf(id) });
		// Broadcasts only when a row was actually removed.
		if (count > 0) {
			notify(ACTION_ACCOUNT_DELETED, id);
		}
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	private void notify(String action, long id) {
		Intent intent = new Intent(action);
		// Limiting the broadcast to this package keeps other apps from receiving it.
		intent.setPackage(getContext().getPackageName());
		intent.putExtra("id", id);
		getContext().sendBroadcast(intent);
	}
}
