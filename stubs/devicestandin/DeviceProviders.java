/*
 * Stand-in for the phone's own content providers (contacts, calendar, SMS, call log, browser
 * bookmarks), which Robolectric, the host here, does not have. It serves just the URIs and
 * columns the launcher queries, from an SQLite database that a test or the start fills.
 *
 * Register one instance per authority, e.g. under Robolectric:
 *   for (String a : DeviceProviders.AUTHORITIES) Robolectric.setupContentProvider(DeviceProviders.class, a);
 * Add rows with ContentResolver.insert on these URIs (columns as named):
 *   content://com.android.contacts/contacts    _id, display_name, data15 (photo: bytes of a picture)
 *   content://com.android.calendar/instances   title, eventLocation, allDay, begin, end, visible (default 1)
 *   content://sms/inbox                        address, body, date, read (default 0)
 *   content://call_log/calls                   number, date, type (CallLog.Calls.*_TYPE), new (default 1)
 *   content://browser/bookmarks                title, url, bookmark (default 1)
 * Served queries (projection, selection, sort order): those URIs, plus contacts/<id>,
 * contacts/<id>/photo (the photo stream of Contacts.openContactPhotoInputStream) and
 * com.android.calendar/instances/when/<begin>/<end> (the instances overlapping that range).
 */
package devicestandin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.List;

public class DeviceProviders extends ContentProvider {

	public static final String[] AUTHORITIES = { "com.android.contacts", "com.android.calendar", "sms",
			"call_log", "browser" };

	private static final String[] TABLES = { "contacts", "contacts", "instances", "instances", "sms_inbox",
			"calls", "bookmarks" };
	private static final String[] SCHEMA = {
			"contacts (_id integer primary key, display_name text, data15 blob)",
			"instances (_id integer primary key, title text, eventLocation text, allDay integer default 0,"
					+ " begin integer, end integer, visible integer default 1)",
			"sms_inbox (_id integer primary key, address text, body text, date integer, read integer default 0)",
			"calls (_id integer primary key, number text, date integer, type integer, new integer default 1)",
			"bookmarks (_id integer primary key, title text, url text, bookmark integer default 1)" };
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI("com.android.contacts", "contacts", 0);
		MATCHER.addURI("com.android.contacts", "contacts/#", 1);
		MATCHER.addURI("com.android.contacts", "contacts/#/photo", 1);
		MATCHER.addURI("com.android.calendar", "instances", 2);
		MATCHER.addURI("com.android.calendar", "instances/when/#/#", 3);
		MATCHER.addURI("sms", "inbox", 4);
		MATCHER.addURI("call_log", "calls", 5);
		MATCHER.addURI("browser", "bookmarks", 6);
	}

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = getContext().openOrCreateDatabase("devicestandin.db", 0, null);
		for (String table : SCHEMA) {
			db.execSQL("create table if not exists " + table);
		}
		return true;
	}

	@Override
	public void shutdown() {
		db.close();
	}

	private static int match(Uri uri) {
		int code = MATCHER.match(uri);
		if (code < 0) {
			throw new IllegalArgumentException("Not served: " + uri);
		}
		return code;
	}

	/** the selection, narrowed to the row or time range the URI names */
	private static String where(Uri uri, int code, String selection) {
		List<String> path = uri.getPathSegments();
		String where = code == 1 ? "_id=" + Long.parseLong(path.get(1))
				: code == 3 ? "begin<=" + Long.parseLong(path.get(3)) + " and end>=" + Long.parseLong(path.get(2))
				: null;
		if (where == null || selection == null) {
			return where == null ? selection : where;
		}
		return "(" + selection + ") and " + where;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int code = match(uri);
		return db.query(TABLES[code], projection, where(uri, code, selection), selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, db.insertOrThrow(TABLES[match(uri)], null, values));
	}

	// nothing updates or deletes these rows
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
