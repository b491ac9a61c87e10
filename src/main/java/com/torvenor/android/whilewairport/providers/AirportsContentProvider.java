package com.torvenor.android.whilewairport.providers;

import android.net.Uri;

/**
 * Local table of all the airports: _id, name, city, iata, icao, country.
 */
public class AirportsContentProvider extends TableContentProvider {

	public static final String AUTHORITY = "com.torvenor.android.whilewairport.providers.airports";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/airports");

	public AirportsContentProvider() {
		super(CONTENT_URI, "airports", "_id INTEGER PRIMARY KEY, name TEXT, city TEXT, iata TEXT, icao TEXT, country TEXT");
	}
}
