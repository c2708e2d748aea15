/*
 * A contacts provider for Robolectric, registered under the contacts authority and backed by an
 * in-memory SQLite database. onCreate builds a contacts table, a data table holding phones and
 * e-mails, and a view for each kind. query maps the URI path to one of those tables or views.
 * Tests call install first and then fill the phone book through add on the returned instance.
 * Writes through the provider interface throw.
 */
package com.quaririx.telexapp;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.List;

import org.robolectric.Robolectric;

/**
 * The device's phone book for the tests (Robolectric has none): a contacts provider over an
 * in-memory database, answering the ContactsContract queries the app makes.
 */
public class PhoneBook extends ContentProvider {

    private SQLiteDatabase database;

    static PhoneBook install() {
        // Registered under ContactsContract.AUTHORITY, so the app's resolver queries for contacts
        // reach this class. The created instance is returned so tests can call add on it.
        return Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        // With a null path, create opens an in-memory database, so its rows last only as long as
        // this provider.
        database = SQLiteDatabase.create(null);
        database.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, lookup TEXT, display_name TEXT,"
                + " photo_thumb_uri TEXT, has_phone_number INTEGER)");
        // There is one data row per phone or e-mail. kind says which view it belongs to, and data1
        // and data2 carry the value and type under the column names that the ContactsContract data
        // columns use.
        database.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, kind TEXT, data1 TEXT, data2 INTEGER)");
        for (String kind : new String[]{"phones", "emails"}) {
            // Each view joins the contact's name and photo onto its rows, so phone or e-mail
            // queries can ask for those columns too.
            database.execSQL("CREATE VIEW " + kind + " AS SELECT d._id, d.contact_id, d.data1, d.data2, c.display_name,"
                    + " c.photo_thumb_uri FROM data d JOIN contacts c ON c._id = d.contact_id WHERE d.kind = '" + kind + "'");
        }
        return true;
    }

    /**
     * Adds a person with a mobile number and, when given, a home e-mail; returns its id.
     */
    long add(String name, String phone, String email) {
        ContentValues contact = new ContentValues();
        contact.put("display_name", name);
        // The lookup key is the display name itself, so two people added with the same name share
        // a lookup key.
        contact.put("lookup", name);
        // Set to 1 for every contact because add always stores a phone.
        contact.put("has_phone_number", 1);
        long id = database.insert("contacts", null, contact);
        addData(id, "phones", phone, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        if (email != null) {
            addData(id, "emails", email, ContactsContract.CommonDataKinds.Email.TYPE_HOME);
        }
        return id;
    }

    private void addData(long contactId, String kind, String value, int type) {
        ContentValues data = new ContentValues();
        data.put("contact_id", contactId);
        data.put("kind", kind);
        data.put("data1", value);
        data.put("data2", type);
        database.insert("data", null, data);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // For data/phones the second segment, phones, names the view read. For
        // phone_lookup/5550010 the second segment is the number, matched exactly against data1,
        // while the caller's selection and sort order are ignored.
        List<String> path = uri.getPathSegments();
        switch (path.get(0)) {
            case "contacts":
                // The caller's selection and sort order go to the table unchanged, so any column
                // the app names must exist in the contacts table.
                return database.query("contacts", projection, selection, selectionArgs, null, null, sortOrder);
            case "data":
                return database.query(path.get(1), projection, selection, selectionArgs, null, null, sortOrder);
            case "phone_lookup":
                return database.query("phones", projection, "data1 = ?", new String[]{path.get(1)}, null, null, null);
            default:
                // Any other path gives a null cursor.
                return null;
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Rows are added only through add, not through the resolver.
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
