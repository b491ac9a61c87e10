/*
 * Logs the current user out through WithingsAPI, using the application object, as soon as this
 * activity is created; it sets no layout.
 */
package com.torvenor.android.whilewairport.activity;

import android.app.Activity;
import android.os.Bundle;

import com.torvenor.android.whilewairport.sync.WithingsAPI;

public class ActivityLogOut extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		WithingsAPI.getInstance().logout((WhileWairport)getApplicationContext());
	}
}
