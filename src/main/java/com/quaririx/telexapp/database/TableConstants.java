/*
 * Holds the SQLite table names, column names and full CREATE and DROP statements as string
 * constants. Each statement is built by joining shared fragments such as CREATE, GEN_ID and DROP
 * with that table's columns. The contact and chat tables reference account, chat_contact
 * references contact and chat, message references chat, and recent references contact, all by _id.
 * A static block picks the contacts-provider column names by API level.
 */
package com.quaririx.telexapp.database;

import android.provider.ContactsContract;

import com.quaririx.telexapp.ApplicationConstants;

public class TableConstants {

	// commons

	public static final String NAME = "Name";
	public static final String JID = "jid";
	public static final String PICTURE = "pictureUrl";
	public static final String ID = "(_id)";
	/**
	 * Opens the column list with an autoincrementing _id key and ends in ", ", so a column name
	 * must follow and the statement must close the parenthesis itself; for example CREATE +
	 * ACCOUNT_TABLE + GEN_ID + NAME + " TEXT, " gives "CREATE TABLE account (_id integer primary
	 * key autoincrement, Name TEXT, ".
	 */
	public static final String GEN_ID = " (_id integer primary key autoincrement, ";
	public static final String NOTIFICATION = "notification";
	public static final String CREATE = "CREATE TABLE ";
	public static final String DELETE_FROM = "DELETE FROM ";
	/**
	 * IF EXISTS lets every drop statement run even when its table was never created.
	 */
	public static final String DROP = "DROP TABLE IF EXISTS ";

	// user
	public static final String NAME_FROM_CONTACTS;
	public static final String THUMBNAIL_FROM_CONTACTS;

	// contacts
	public static final String NAME_FROM_EMAIL;
	public static final String THUMBNAIL_FROM_EMAIL;
	// column names of the contacts provider depend on the API level
	static {
		if (ApplicationConstants.IS_GREATER_11API) {
		}
		// Each final field set in this static block must be assigned exactly once; on newer API
		// levels the names come from ContactsContract.Contacts, otherwise the fixed strings are
		// used.
		NAME_FROM_CONTACTS = ApplicationConstants.IS_GREATER_11API ? ContactsContract.Contacts.DISPLAY_NAME
				: "display_name";
		THUMBNAIL_FROM_CONTACTS = ApplicationConstants.IS_GREATER_11API ? ContactsContract.Contacts.PHOTO_THUMBNAIL_URI
				: "lookup";
		NAME_FROM_EMAIL = ApplicationConstants.IS_GREATER_11API ? ContactsContract.Contacts.DISPLAY_NAME
				: "data4";
		THUMBNAIL_FROM_EMAIL = ApplicationConstants.IS_GREATER_11API ? ContactsContract.Contacts.PHOTO_THUMBNAIL_URI
				: "lookup";
    }
    public static final String IS_FROM_ROSTER = "from_roster";

    // account

    public static String ACCOUNT_TABLE = "account";

    /**
     * With jid UNIQUE, inserting a second account row with the same jid fails.
     */
    public static final String CREATE_ACCOUNT_TABLE = CREATE + ACCOUNT_TABLE + GEN_ID
	    + NAME + " TEXT, " + JID + " TEXT UNIQUE," + PICTURE + " TEXT)";
    public static final String DROP_ACCOUNT_TABLE = DROP + ACCOUNT_TABLE;


    // contact
    public static final String CONTACT_TABLE = "contact";
    public static final String ACCOUNT_ID = "account_id";
    public static final String CONTACT_ID = "contact_id";

    /**
     * Each row links to an account through account_id, and from_roster is 1 unless an insert gives
     * another value.
     */
    public static final String CREATE_CONTACT_TABLE = CREATE + CONTACT_TABLE + GEN_ID + CONTACT_ID + " INTEGER," + NAME + " TEXT, " + JID + " TEXT,"
	    + ACCOUNT_ID + " INTEGER, " + IS_FROM_ROSTER + " INTEGER DEFAULT 1, "  + PICTURE + " TEXT, " + " FOREIGN KEY ( "
	    + ACCOUNT_ID + " ) REFERENCES " + ACCOUNT_TABLE + "(_id)" + ")";

    public static final String DROP_CONTACT_TABLE = "DROP TABLE IF EXISTS " + TableConstants.CONTACT_TABLE;

    // chat
    public static final String CHAT_TABLE = "chat";
    public static final String CONFERENCE = "conference";
    public static final String CHAT_URL = "chatURL";
    public static final String CHAT_ID = "chatID";
    /**
     * conference and notification are 0 unless an insert gives them.
     */
    public static final String CREATE_CHAT_TABLE = CREATE + CHAT_TABLE + GEN_ID + NAME + " TEXT, " + CHAT_URL + " TEXT, " + PICTURE + " TEXT, "
	    + CONFERENCE + " INTEGER DEFAULT 0, " + ACCOUNT_ID + " INTEGER, " + NOTIFICATION + " INTEGER DEFAULT 0, " + " FOREIGN KEY ( "
	    + ACCOUNT_ID + " ) REFERENCES " + ACCOUNT_TABLE + "(_id)" + ")";

    public static final String DROP_CHAT_TABLE = "DROP TABLE IF EXISTS " + CHAT_TABLE;

    // chat_contact

    public static final String CHAT_CONTACT_TABLE = "chat_contact";
    public static final String NICKNAME = "nickname";
    /**
     * Has no _id column because it does not use GEN_ID; each row pairs a contact_id with a chat_id
     * and stores a nickname for that pair.
     */
    public static final String CREATE_CHAT_CONTACT_TABLE = CREATE + CHAT_CONTACT_TABLE + "( " + CONTACT_ID + " INTEGER, " + CHAT_ID
	    + " INTEGER, " + NICKNAME + " TEXT, " + " FOREIGN KEY ( " + CONTACT_ID + " ) REFERENCES " + CONTACT_TABLE + "(_id) FOREIGN KEY ( " + CHAT_ID
	    + " ) REFERENCES " + CHAT_TABLE + "(_id)" + ")";

    public static final String DROP_CHAT_CONTACT_TABLE = "DROP TABLE IF EXISTS " + CHAT_CONTACT_TABLE;

    // message
    public static final String MESSAGE_TABLE = "message";
    public static final String MESSAGE = "message";
    public static final String OUTGOING = "outgoing";
    public static final String DATE = "date";
    public static final String IS_READ = "isRead";
    public static final String TYPE = "type";
    public static final String LENGTH = "length";
    public static final String PACKAGE_ID = "package_id";
    /**
     * The message column shares its name with the table; isRead, type and length are 0 unless an
     * insert gives them, and date is declared DATE.
     */
    public static final String CREATE_MESSAGE_TABLE = CREATE + MESSAGE_TABLE + GEN_ID + MESSAGE + " TEXT, " + OUTGOING + " INTEGER," + CHAT_ID
	    + " INTEGER, " + DATE + " DATE, " + IS_READ + " INTEGER DEFAULT 0, " + TYPE + " INTEGER DEFAULT 0, "
	    + LENGTH + " INTEGER DEFAULT 0, " + PACKAGE_ID + " TEXT " + ","+ " FOREIGN KEY ( " + CHAT_ID
	    + " ) REFERENCES " + CHAT_TABLE + "(_id)" + ")";

    public static final String DROP_MESSAGE_TABLE = DROP + MESSAGE_TABLE;

    // recent calls
    public static final String RECENT_TABLE = "recent";
    public static final String DURATION = "duration";
    public static final String IS_PHONE_CALL = "is_phone_call";
    public static final String TEXT = "text";
    /**
     * Unlike in message, date here is declared INTEGER, and duration is 0 unless given.
     */
    public static final String CREATE_RECENT_TABLE = CREATE + RECENT_TABLE + GEN_ID + CONTACT_ID + " INTEGER, " + TEXT
            + " TEXT, " + DURATION + " INTEGER DEFAULT 0, " + DATE + " INTEGER, " + IS_PHONE_CALL + " INTEGER, "
            + " FOREIGN KEY ( " + CONTACT_ID + " ) REFERENCES " + CONTACT_TABLE +"(_id)" + ")";
    public static final String DROP_RECENT_TABLE = DROP + RECENT_TABLE;

    private TableConstants() {

    }

}
