/*
 * Shared preference keys and screen-extra constants; Utils.logout signs the user out by removing
 * the values stored under PREF_USER and PREF_PASSWORD.
 */
package com.torvenor.android.whilewairport.utils;

public class Constants {

      public static final String PREF_USER = "user";
      public static final String PREF_PASSWORD = "pass";
      public static final String PREF_PASSWORD_MD5 = "pass_md5";
      
      public static final String AIRPORTS_TABLE_UPDATE = "airports_table_update";
      
      public static final String TITLE_SCREEN = "title_screen";
      public static final int REFRESH_OPTION = 1;
      
}
