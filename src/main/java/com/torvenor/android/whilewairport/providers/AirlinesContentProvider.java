package com.torvenor.android.whilewairport.providers;

import android.net.Uri;

/**
 * Local table of all the airlines: _id, name, country, iata, icao.
 */
public class AirlinesContentProvider extends TableContentProvider {

	public static final String AUTHORITY = "com.torvenor.android.whilewairport.providers.airlines";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/airlines");

	public AirlinesContentProvider() {
		super(CONTENT_URI, "airlines", "_id INTEGER PRIMARY KEY, name TEXT, country TEXT, iata TEXT, icao TEXT");
	}
}
