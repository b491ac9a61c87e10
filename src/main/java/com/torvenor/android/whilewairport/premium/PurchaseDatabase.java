package com.torvenor.android.whilewairport.premium;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Local record of the items the user purchased: one row per product id
 * (column "_id").
 */
public class PurchaseDatabase {

	private static final String DATABASE_NAME = "purchase.db";
	private static final int DATABASE_VERSION = 1;
	private static final String PURCHASED_ITEMS_TABLE = "purchased_items";

	private final DatabaseHelper mDatabaseHelper;

	public PurchaseDatabase(Context context) {
		mDatabaseHelper = new DatabaseHelper(context);
	}

	public void close() {
		mDatabaseHelper.close();
	}

	public Cursor queryAllPurchasedItems() {
		return mDatabaseHelper.getReadableDatabase().query(PURCHASED_ITEMS_TABLE,
				new String[] { "_id" }, null, null, null, null, null);
	}

	public void insertPurchasedItem(String productId) {
		ContentValues values = new ContentValues();
		values.put("_id", productId);
		mDatabaseHelper.getWritableDatabase().replace(PURCHASED_ITEMS_TABLE, null, values);
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + PURCHASED_ITEMS_TABLE + " (_id TEXT PRIMARY KEY)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
