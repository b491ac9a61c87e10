/*
 * Integer codes naming the app's screens and a few non-screen actions: public constants plus four
 * protected ones. Values are not contiguous or in declaration order, but all are distinct across
 * both groups, so a new code must avoid every value already listed.
 */
package com.torvenor.android.whilewairport.utils;

public class ActivitiyID {


	// Activities
	public final static int LOGIN = 1;
	public final static int REGISTRY = 2;
	public final static int HOME = 3;
	public final static int DETAIL_AIRPORT = 4;
	public final static int DETAIL_COMMENT = 5;
	public final static int AIRPORTS = 6;
	public final static int AIRPORT_NEAR = 7;
	public final static int AIRPORT_PROX = 8;
	public final static int AIRPORT_FREC = 9;
	public final static int AIRPORT_DETAIL = 16;
	public final static int AIRPORT_DETAIL_PEOPLE = 17;
	public final static int AIRPORT_DETAIL_TAXI = 18;
	public final static int AIRPORT_DETAIL_COMMENTS = 19;
	public final static int AIRPORT_DETAIL_TWEETS = 20;
	public final static int AIRLINES = 21;
	public final static int AIRLINE_FREC = 39;
	public final static int DETAIL_FLIGHT = 22;
	public final static int MY_FLIGHTS = 23;
	public final static int STEP_DETAILS = 24;
	public final static int DETAIL_AIRLINE = 35;
	public final static int THREAD_DETAILS = 36;
	public final static int THREAD_DETAILS_OK = 37;
	public final static int LOGOUT = 38;
	public final static int NOTIFICATION_MESSAGE = 40;
	public final static int MESSAGES_THREADS = 41;
	// Not_Activities
	protected static final int DO_CHECKIN = 25;
	protected static final int MORE_INFO = 33;
	protected static final int REQUEST_INVITATION = 34;
	protected static final int ADD_COMMENT = 32;

}
