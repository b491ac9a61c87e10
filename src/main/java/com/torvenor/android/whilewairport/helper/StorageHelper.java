package com.torvenor.android.whilewairport.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.torvenor.android.whilewairport.providers.AirlinesContentProvider;
import com.torvenor.android.whilewairport.providers.AirportsContentProvider;

/**
 * Access to the local tables of airports and airlines.
 */
public class StorageHelper {

	public static void deleteTable(Context ctx, Uri uri) {
		ctx.getContentResolver().delete(uri, null, null);
	}

	public static void insertAirport(Context ctx, String id, String name, String city, String iata, String icao, String country) {
		ContentValues values = new ContentValues();
		values.put("_id", id);
		values.put("name", name);
		values.put("city", city);
		values.put("iata", iata);
		values.put("icao", icao);
		values.put("country", country);
		ctx.getContentResolver().insert(AirportsContentProvider.CONTENT_URI, values);
	}

	public static void insertAirline(Context ctx, String id, String name, String country, String iata, String icao) {
		ContentValues values = new ContentValues();
		values.put("_id", id);
		values.put("name", name);
		values.put("country", country);
		values.put("iata", iata);
		values.put("icao", icao);
		ctx.getContentResolver().insert(AirlinesContentProvider.CONTENT_URI, values);
	}

	public static int getAllAirportsCount(Context ctx) {
		return count(ctx, AirportsContentProvider.CONTENT_URI);
	}

	public static int getAllAirlinesCount(Context ctx) {
		return count(ctx, AirlinesContentProvider.CONTENT_URI);
	}

	private static int count(Context ctx, Uri uri) {
		Cursor c = ctx.getContentResolver().query(uri, new String[] { "_id" }, null, null, null);
		int count = c.getCount();
		c.close();
		return count;
	}
}
