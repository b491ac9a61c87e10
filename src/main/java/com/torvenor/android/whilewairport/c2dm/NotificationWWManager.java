/*
 * A lazily created singleton that turns C2DM payloads into status-bar notifications, starts C2DM
 * registration and asks the app server to unregister the device. showMessageNotification pulls the
 * text out of nested JSON, builds an intent to the home activity that carries it, and posts a
 * notification keyed by the current time so each message gets its own entry. registerC2dm and
 * unregister wrap the token that MyC2dmReceiver saves.
 */
package com.torvenor.android.whilewairport.c2dm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.torvenor.android.whilewairport.activity.HomeActivity_;
import com.torvenor.android.whilewairport.activity.R;
import com.torvenor.android.whilewairport.utils.WWLog;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationWWManager {

	private static final String TAG = "NotificationWWManager";
	private static NotificationWWManager INSTANCE = null;
	
	private NotificationWWManager(){
		
	}
	
	private synchronized static void createInstance() {
	    if (INSTANCE == null) { 
	        INSTANCE = new NotificationWWManager();
	    }
	 }

	/**
	 * The null check here is unsynchronized, but createInstance checks again under the class lock,
	 * so only one instance is assigned.
	 */
	public static NotificationWWManager getInstance() {
	    if (INSTANCE == null) { 
	    	createInstance(); 
	    }
	    return INSTANCE;
	}
	
	protected void showMessageNotification(Context ctx, Intent intent) {
		ctx.getApplicationContext();
		     
		// gets an instance of the NotificationManager service
		NotificationManager nm = (NotificationManager) ctx
		.getSystemService(Context.NOTIFICATION_SERVICE);
		
		String contentTitle = "WhileWaiport";
		String tickerText = "WhileWairport";
		String message = "";

		// Expects a "message" extra of JSON whose "aps" holds an "alert" that is itself JSON. The
		// text is that alert's "body", or else its own "alert". For example,
		// {"aps":{"alert":"{\"body\":\"Hi\"}"}} gives "Hi".
		String messagejson = intent.getExtras().getString("message");
		try {
			JSONObject json = new JSONObject(messagejson);
			String strAps = json.getString("aps");
			
			JSONObject jsonAps = new JSONObject(strAps);
			message = jsonAps.getString("alert");
			
			JSONObject jsonMessage = new JSONObject(message);
			
			if (jsonMessage.has("body")) {
				message = jsonMessage.getString("body");
			} else {
				message = jsonMessage.getString("alert");
			}
			
			
		} catch (JSONException e) {
			// On a parse failure, message keeps its last value: "" if aps or alert were missing,
			// or the raw alert text if that text is not JSON.
			e.printStackTrace();
		}

		
		Intent pending = HomeActivity_.intent(ctx).pushMessage(message).flags(	Intent.FLAG_ACTIVITY_NEW_TASK |
																				Intent.FLAG_ACTIVITY_CLEAR_TOP
																				).get();
		// A unique action, together with FLAG_CANCEL_CURRENT, keeps this PendingIntent from
		// matching an earlier one, so each notification carries its own message.
		pending.setAction("actionstring"+System.currentTimeMillis());
		
		// The current milliseconds, cast to int, serve as both request code and notification id,
		// so messages in different milliseconds do not replace each other.
		int fakeCode = (int)System.currentTimeMillis();  
		PendingIntent outcomingPending = PendingIntent.getActivity(ctx, fakeCode, pending, PendingIntent.FLAG_CANCEL_CURRENT);
		
		final Notification notif = new Notification(R.drawable.ic_stat_notification, tickerText, System.currentTimeMillis());
		
		// Auto-cancel removes the notification when it is tapped, and DEFAULT_ALL adds the default
		// sound, vibration and lights.
		notif.flags = Notification.FLAG_AUTO_CANCEL;
		notif.setLatestEventInfo(ctx, contentTitle, message, outcomingPending);
		notif.flags = Notification.FLAG_AUTO_CANCEL;
		
		notif.defaults = Notification.DEFAULT_ALL;
		
		// pass the Notification object to the system
		nm.notify(fakeCode, notif);

	}
	
	/**
	 * Sends the REGISTER intent to the Google services framework package with the app
	 * PendingIntent and the sender. The result comes back later as a REGISTRATION broadcast to
	 * MyC2dmReceiver.
	 */
	public static void registerC2dm( Context ctx ) {
		
		Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");  //Creacion del intent
		registrationIntent.putExtra("app", PendingIntent.getBroadcast(ctx, 0, new Intent(), 0)); // boilerplate
		registrationIntent.putExtra("sender", "notify@sender.example");
		registrationIntent.setPackage("com.google.android.gsf");
		ComponentName serviceName = ctx.startService(registrationIntent);
		Log.i(TAG, "Service push started!"+ serviceName);
	}
	
	/**
	 * Reads the saved token ("" if none was stored) and runs doTask on the calling thread, so the
	 * network request blocks the caller.
	 */
	public void unregister(Context ctx){
		
		MyC2dmReceiver mreceiver = new MyC2dmReceiver();
		SharedPreferences sharedPreferences = ctx.getSharedPreferences("c2dmPref", Context.MODE_PRIVATE);
		final String token = sharedPreferences.getString("registrationKey", "");
		WWLog.i(TAG, "token = " + token);
		mreceiver.doTask("unregister", ctx, token);
	}
	
	

}
