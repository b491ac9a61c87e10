package com.torvenor.android.exceptions;

/**
 * Error of a call to the While W Airport server. The message is the error code:
 * one of the constants below or the code sent by the server (e.g. "INVALID_USERNAME_OR_PASSWORD").
 */
public class NetworkConnetionException extends Exception {

	private static final long serialVersionUID = 1L;

	/** no network, or the server could not be reached */
	public static final String ERROR_CONNECTION = "ERROR_CONNECTION";
	/** no session, or the session has expired */
	public static final String NOT_LOGGED = "NOT_LOGGED";
	/** the reply of the server could not be read */
	public static final String JSON_ERROR = "JSON_ERROR";
	/** no airport can be found around the given location */
	public static final String NOT_LOCATION_POSSIBLE = "NOT_LOCATION_POSSIBLE";

	public NetworkConnetionException(String message) {
		super(message);
	}
}
