/*
 * Opens the local SQLite database "Telex" at schema version 19 and builds its tables the first
 * time it is created. On any version change it drops each of the six tables it manages and
 * rebuilds them, so stored rows do not survive an upgrade. onCreate runs the account, contact and
 * chat definitions from TableConstants first, because the message, recent and chat_contact tables
 * that follow refer to chat and contact by foreign key.
 */
package com.quaririx.telexapp.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

	private static final String Telex = "Telex";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, which here
	 * wipes all stored data.
	 */
	private static final int DB_VERSION = 19;

	public DBHelper(Context context) {
		// A null cursor factory makes SQLite use its default cursors.
		super(context, Telex, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(TableConstants.CREATE_ACCOUNT_TABLE);
		db.execSQL(TableConstants.CREATE_CONTACT_TABLE);
		db.execSQL(TableConstants.CREATE_CHAT_TABLE);
		// Each message row points at chat._id through chatID; isRead, type and length become 0
		// when an insert leaves them out.
		db.execSQL("CREATE TABLE message (" +
                       "_id integer primary key autoincrement, " +
                       "message TEXT, " +
                       "outgoing INTEGER," +
                       "chatID INTEGER, " +
                       "date DATE, " +
                       "isRead INTEGER DEFAULT 0, " +
                       "type INTEGER DEFAULT 0, " +
                       "length INTEGER DEFAULT 0, " +
                       "package_id TEXT , " +
                       "FOREIGN KEY ( chatID ) REFERENCES chat(_id))");
		db.execSQL("CREATE TABLE recent (" +
                       "_id integer primary key autoincrement, " +
                       "contact_id INTEGER, " +
                       "text TEXT, " +
                       "duration INTEGER DEFAULT 0, " +
                       "date INTEGER, " +
                       "is_phone_call INTEGER,  " +
                       "FOREIGN KEY ( contact_id ) REFERENCES contact(_id))");
        // Link table between chat and contact with no key of its own; each row pairs one
        // contact_id with one chatID and an optional nickname.
        db.execSQL("CREATE TABLE chat_contact(" +
                   " contact_id INTEGER, " +
                   "chatID INTEGER, " +
                   "nickname TEXT, " +
                   " FOREIGN KEY ( contact_id ) REFERENCES contact(_id)" +
                   " FOREIGN KEY ( chatID ) REFERENCES chat(_id))");

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL(TableConstants.DROP_ACCOUNT_TABLE);
        db.execSQL("DROP TABLE IF EXISTS chat");
        db.execSQL("DROP TABLE IF EXISTS contact");
        db.execSQL("DROP TABLE IF EXISTS message");
        db.execSQL("DROP TABLE IF EXISTS recent");
        db.execSQL("DROP TABLE IF EXISTS chat_contact");
		// Rebuilds the empty schema after the drops; IF EXISTS lets each drop run even when that
		// table is absent.
		onCreate(db);
	}
}
