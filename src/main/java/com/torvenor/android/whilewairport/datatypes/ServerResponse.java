package com.torvenor.android.whilewairport.datatypes;

/**
 * Result of a background call to the server.
 */
public enum ServerResponse {
	SUCCESS, ERROR_CONNECTION, NOT_LOGGED, RELOGIN, UNKNOWN
}
