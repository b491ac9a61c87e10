package com.torvenor.android.whilewairport.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Local table of all the airports: _id, name, city, iata, icao, country.
 */
public class AirportsContentProvider extends ContentProvider {

	public static final String AUTHORITY = "com.torvenor.android.whilewairport.providers.airports";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/airports");

	private static final String DATABASE_NAME = "airports.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE = "airports";

	private DatabaseHelper mOpenHelper;

	@Override
	public boolean onCreate() {
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (sortOrder == null) {
			sortOrder = "name ASC";
		}
		Cursor c = mOpenHelper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		mOpenHelper.getWritableDatabase().replace(TABLE, null, values);
		getContext().getContentResolver().notifyChange(uri, null);
		return Uri.withAppendedPath(CONTENT_URI, values.getAsString("_id"));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = mOpenHelper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY, name TEXT, city TEXT, iata TEXT, icao TEXT, country TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE);
			onCreate(db);
		}
	}
}
