package com.torvenor.android.whilewairport;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class Common {

	// Dates as the server sends them, e.g. "2011-09-15 12:38:14"
	public static final DateFormat DF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	public static final DateFormat DF_MESSAGES = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	// [0] not at the airport now, [1] at the airport now
	public static final String[] COLOR_USERS = { "#808080", "#0000FF" };

	public static final int TYPE_LOGIN_NORMAL = 0;
	public static final int TYPE_LOGIN_RPX = 1;

	// Comment categories the server accepts
	public static final String[] categoriesComments = { "ALL", "GIFTSHOP", "TRANSPORT", "RESTAURANT", "AIRLINE" };
	public static final String[] categoriesCAirlines = { "ALL", "AIRLINE" };

	// Error sent by the server when a comment has an unknown category
	public static final String COMMENT_TYPE_ERROR = "COMMENT_TYPE_ERROR";

	// Periods of a contact's match, as the server names them
	public enum PERIOD_MATCH_TYPE {
		PAST, TODAY, TOMORROW, NEXTWEEK, LATER
	}
}
