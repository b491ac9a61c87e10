/*
 * Sends log messages to android.util.Log, but only when the static enabled flag is on and the
 * platform reports the base tag loggable at that level. The output tag is the base tag with the
 * caller's subtag appended. initTimeLog and finishTimeLog time a section of code and skip both
 * checks: the start millis returned by the first is passed to the second, which logs the end time
 * and the elapsed whole seconds.
 */
package com.torvenor.android.whilewairport.utils;

public class WWLog {
  public static boolean enabled = false;
  private static String TAG = "torvenor-";
  
  public static void d(String subtag, String msg) {
	  // isLoggable is asked about the base tag alone, not TAG+subtag, so one log-level setting for
	  // that tag governs every subtag.
	  if (enabled && android.util.Log.isLoggable(TAG, android.util.Log.DEBUG))
    	android.util.Log.d(TAG+subtag, msg);
  }

  public static void i(String subtag, String msg) {
	  if (enabled && android.util.Log.isLoggable(TAG, android.util.Log.INFO)) 
    	android.util.Log.i(TAG+subtag, msg);
  }

  public static void e(String subtag, String msg) {
	  if (enabled && android.util.Log.isLoggable(TAG, android.util.Log.ERROR))
    	android.util.Log.e(TAG+subtag, msg);
  }

  public static void e(String subtag, String msg, Throwable t) {
	  if (enabled && android.util.Log.isLoggable(TAG, android.util.Log.ERROR)) 
    	android.util.Log.e(TAG+subtag, msg, t);
  }

  public static void v(String subtag, String msg) {
	  if (enabled && android.util.Log.isLoggable(TAG, android.util.Log.VERBOSE)) 
    	android.util.Log.v(TAG+subtag, msg);
  }

  public static void w(String subtag, String msg) {
	  if (enabled && android.util.Log.isLoggable(TAG, android.util.Log.WARN))
    	android.util.Log.w(TAG+subtag, msg);
  }

  public static long initTimeLog(String testname) {
    long t1 = System.currentTimeMillis();
    android.util.Log.i("timetest-"+testname, String.valueOf(t1));
    return t1;
  }

  public static void finishTimeLog(String testname, long t1) {
    long t2 = System.currentTimeMillis();
    android.util.Log.i("timetest-"+testname, "time2:"+t2);
    // Integer division truncates, so 2,500 ms is logged as 1 and 999 ms as 0.
    long d = (t2 - t1) / 1000;
    android.util.Log.i("timetest-"+testname, "time elapsed:"+d);
  }

}
