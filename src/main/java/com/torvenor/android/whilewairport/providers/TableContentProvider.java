package com.torvenor.android.whilewairport.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * A local table, in its own database, behind a content provider (the airports' and the airlines').
 */
abstract class TableContentProvider extends ContentProvider {

	private static final int DATABASE_VERSION = 1;

	private final Uri mContentUri;
	private final String mTable;
	private final String mColumns;
	private SQLiteOpenHelper mOpenHelper;

	TableContentProvider(Uri contentUri, String table, String columns) {
		mContentUri = contentUri;
		mTable = table;
		mColumns = columns;
	}

	@Override
	public boolean onCreate() {
		mOpenHelper = new SQLiteOpenHelper(getContext(), mTable + ".db", null, DATABASE_VERSION) {

			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + mTable + " (" + mColumns + ")");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				db.execSQL("DROP TABLE IF EXISTS " + mTable);
				onCreate(db);
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (sortOrder == null) {
			sortOrder = "name ASC";
		}
		Cursor c = mOpenHelper.getReadableDatabase().query(mTable, projection, selection, selectionArgs, null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		mOpenHelper.getWritableDatabase().replace(mTable, null, values);
		getContext().getContentResolver().notifyChange(uri, null);
		return Uri.withAppendedPath(mContentUri, values.getAsString("_id"));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = mOpenHelper.getWritableDatabase().delete(mTable, selection, selectionArgs);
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
}
