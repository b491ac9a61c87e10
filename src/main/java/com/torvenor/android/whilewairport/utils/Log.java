/*
 * Wraps android.util.Log under the single "WW" tag. Info and debug output is gated by a static
 * flag that initialize sets, while warnings and errors are always written. Call initialize early,
 * since every caller shares that one flag.
 */
package com.torvenor.android.whilewairport.utils;

/**
 * Debug Mode Log
 * 
 */
public class Log {

      private static final String LOG_TAG = "WW";
      /**
       * Defaults to false, so i and d calls print nothing until initialize(true) runs.
       */
      private static boolean sDebug;

      /**
       * Initialize logger system
       * 
       * @param mode
       *            Mode debug or production
       */
      public static void initialize(boolean mode) {
              sDebug = mode;
      }

      public static void i(String message) {
              if (sDebug) {
                      android.util.Log.i(LOG_TAG, message);
              }
      }

      public static void i(String message, Exception exception) {
              if (sDebug) {
                      android.util.Log.i(LOG_TAG, message, exception);
              }
      }

      /**
       * Errors and warnings ignore sDebug and reach the system log in both modes.
       */
      public static void e(String message) {
              android.util.Log.e(LOG_TAG, message);

      }

      public static void e(String message, Exception exception) {
              android.util.Log.e(LOG_TAG, message, exception);

      }

      public static void w(String message) {
              android.util.Log.w(LOG_TAG, message);
      }

      public static void w(String message, Exception exception) {
              android.util.Log.w(LOG_TAG, message, exception);
      }
      public static void d(String message) {
              if (sDebug) {
                      android.util.Log.d(LOG_TAG, message);
              }
      }

      public static void d(String message, Exception exception) {
              if (sDebug) {
                      android.util.Log.d(LOG_TAG, message, exception);
              }
      }
}
