/*
 * Handles C2DM broadcasts: registration results and incoming messages. A new registration id is
 * saved under registrationKey in the c2dmPref preferences and then sent to the app server from a
 * new thread through doTask. Errors and unregistration are only logged. Incoming messages become
 * notifications only when the ispremium flag in the default preferences is true. doTask is also
 * called by NotificationWWManager.unregister with the saved token; it builds a GET query from app
 * and device details and sends it through doRequest.
 */
package com.torvenor.android.whilewairport.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.torvenor.android.whilewairport.activity.WhileWairport;
import com.torvenor.android.whilewairport.sync.WithingsAPI;
import com.torvenor.android.whilewairport.utils.WWLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class MyC2dmReceiver extends BroadcastReceiver{
	
	private static String TAG = "MyC2dmReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Only the two C2DM actions are handled; other actions are ignored.
		if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")){  
	        handleRegistration(context, intent);  
	    } else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")){  
	        handleMessage(context, intent);  
	    }  
	}
	
	private void handleMessage(Context context, Intent intent) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		boolean isPremium = sharedPref.getBoolean("ispremium", false);
		if (isPremium) {
			NotificationWWManager.getInstance().showMessageNotification(context, intent);
		}
	}

	private void handleRegistration(final Context context, Intent intent) {
		// The error extra is checked first, then unregistered, then the token, so a registration
		// id that arrives with an error is not saved.
		final String token = intent.getStringExtra("registration_id");       
	    if (intent.getStringExtra("error") != null) {  
	        // Registration failed, should try again later.
	    	WWLog.i(TAG, "registration failed");
	    	String error = intent.getStringExtra("error");
	    	if(error.equals("SERVICE_NOT_AVAILABLE")){
	    		WWLog.i(TAG, "SERVICE_NOT_AVAILABLE");
	    	}else if(error.equals("ACCOUNT_MISSING")){
	    		WWLog.i(TAG, "ACCOUNT_MISSING");
	    	}else if(error.equals("AUTHENTICATION_FAILED")){
	    		WWLog.i(TAG, "AUTHENTICATION_FAILED");
	    	}else if(error.equals("TOO_MANY_REGISTRATIONS")){
	    		WWLog.i(TAG, "TOO_MANY_REGISTRATIONS");
	    	}else if(error.equals("INVALID_SENDER")){
	    		WWLog.i(TAG, "INVALID_SENDER");
	    	}else if(error.equals("PHONE_REGISTRATION_ERROR")){
	    		WWLog.i(TAG, "PHONE_REGISTRATION_ERROR");
	    	}else{
	    		WWLog.i(TAG, error);
	    	}
	    } else if (intent.getStringExtra("unregistered") != null) {   
	        // unregistration done, new messages from the authorized sender will be rejected  
	    	WWLog.i(TAG, "unregistered");
	    } else if (token != null) {  
	        // Send the registration ID to the application server.
	    	SharedPreferences sharedPreferences = context.getSharedPreferences("c2dmPref", Context.MODE_PRIVATE);
			// The token is stored before the server call so that unregister can read it back
			// later.
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString("registrationKey", token);
			editor.commit();
			// The server request runs on a new thread because onReceive runs on the main thread.
			Thread t = new Thread(){
				public void run(){
					doTask("register", context, token);
				}
			};
			t.start();
	    }  
	}
	
	/**
	 * Sends a GET to c2dm.php on the server URL, with task left as is and every other parameter
	 * URL-encoded as UTF-8. The application's user login must already be set, since its username
	 * is read. The request runs synchronously on the calling thread.
	 */
	public void doTask(final String task, final Context context,final String token){

		final WhileWairport ww = (WhileWairport) context.getApplicationContext();
		String company = "examplecorp";
		String appname = "while";
		// Falls back to "0" when the package info or versionName is unavailable.
		String appversion = getApplicationVersion(context);
		String devicename = android.os.Build.MODEL;
		String deviceversion = String.valueOf(android.os.Build.VERSION.SDK_INT);
		String appusername = ww.getUserLogin().getUsername();
		
		TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		
		String deviceuid = tManager.getDeviceId();
		
		// When TelephonyManager gives no device id, the Settings.Secure ANDROID_ID is used
		// instead.
		if(deviceuid == null){
			deviceuid =  android.provider.Settings.Secure.getString(context.getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID);
		}
	
		String url = WithingsAPI.getServerUrl() + "/c2dm.php?";
		
		try {
			String params = 	"task="+task+
								"&company="+URLEncoder.encode(company, "UTF-8")+
								"&appname="+URLEncoder.encode(appname, "UTF-8")+
								"&appversion="+ URLEncoder.encode(appversion, "UTF-8") +
								"&deviceuid=" + URLEncoder.encode(deviceuid, "UTF-8")+
								"&devicetoken="+URLEncoder.encode(token, "UTF-8")+
								"&devicename="+URLEncoder.encode(devicename, "UTF-8")+
								"&devicemodel=Android"+
								"&deviceversion="+URLEncoder.encode(deviceversion, "UTF-8")+
								"&pushbadge=enabled&pushalert=enabled&pushsound=enabled"+
								"&appusername="+URLEncoder.encode(appusername, "UTF-8");
				doRequest(url.concat(params));				
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the application label, or "(unknown)" when the package cannot be found.
	 */
	private static String getApplicationName(Context context) {
	
		PackageManager pm = context.getPackageManager();
	   ApplicationInfo ai;
	   try {
	       ai = pm.getApplicationInfo( context.getPackageName(), 0);
	   } catch (final PackageManager.NameNotFoundException e) {
	       ai = null;
	   }
	   final String applicationName = (String) (ai != null ? pm.getApplicationLabel(ai) : "(unknown)");
	   
		return applicationName;
	}
	
	private static String getApplicationVersion(Context context) {
	    
		String version = null;
	   
	    try {
	        PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	        version = pi.versionName;
	    } catch (PackageManager.NameNotFoundException e) {
	        e.printStackTrace();
	    }
	    if (version == null) {
	        version = "0";
	    }
	    return version;
	}
	
	/**
	 * Runs one GET with a fresh DefaultHttpClient and reads the whole response body into page. Any
	 * exception is only printed. The finally shuts down the connection manager so the connection
	 * is released on every path.
	 */
	private void doRequest(String url) {

		HttpClient client = new DefaultHttpClient();  
		try {
			HttpGet request = new HttpGet();
			request.setURI(new URI(url));
			
			HttpResponse response = client.execute(request);
			BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			
		    StringBuffer sb = new StringBuffer("");
		    String line = "";
		    // Lines are rejoined with the platform line separator because readLine strips the line
		    // endings.
		    String NL = System.getProperty("line.separator");
		    while ((line = in.readLine()) != null) {
		        sb.append(line + NL);
		    }
		    in.close();
		 
		    String page = sb.toString();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
	
}
