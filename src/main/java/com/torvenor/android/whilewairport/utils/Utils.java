/*
 * Formats relative times for travellers and posts as localized strings, and holds a few dialog and
 * session helpers. getTimeDiff compares a zone-shifted phone clock with the arrival and leaving
 * times to choose an upcoming, present or past case. It calls getTimeStance for stay lengths and
 * getTime for departures more than a day old, and writes stance and colour entries into the
 * caller's map. Instances come from the lazy getInstance singleton, while getLoginDialog is
 * static. Unit thresholds are in seconds: 3600 hour, 86400 day, 604800 week and 2419200 (28 days)
 * month.
 */
package com.torvenor.android.whilewairport.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.torvenor.android.whilewairport.Common;
import com.torvenor.android.whilewairport.activity.R;
import com.torvenor.android.whilewairport.activity.WhileWairport;
import com.torvenor.android.whilewairport.premium.ActivityLogin;
import com.torvenor.android.whilewairport.sync.WithingsAPI;

import java.text.MessageFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;

public class Utils {
	
	
	/**
	 * Created lazily on the first getInstance call; Utils has no mutable instance fields, so one
	 * shared instance serves every caller.
	 */
	private static Utils INSTANCE = null;
	
	
	private final String TAG="torvenor-TimeManager";
	
	
	/**
	 * Private Constructor.
	 */
	private Utils() {

	}
	
	/**
	 * Create the instance.
	 */
	private synchronized static void createInstance() {
	    if (INSTANCE == null) { 
	       INSTANCE = new Utils();
	    }
	}

	/**
	 * The unsynchronized null check skips locking once the instance exists; createInstance
	 * rechecks under the class lock, so two threads racing here still build only one Utils.
	 */
	public static Utils getInstance() {
	    if (INSTANCE == null) { 
	    	createInstance(); 
	    }
	    return INSTANCE;
	}
	
	/**
	 * Builds the text describing when a traveller arrives, stays or left, and stores
	 * the stay length and the text colour in userparam.
	 * 
	 * @param ctx
	 * @param userparam
	 * @param arrival
	 * @param leaving
	 * @param user
	 * @return
	 * @throws ParseException 
	 */
	public String getTimeDiff(Context ctx, HashMap<String, String> userparam, Date arrival, Date leaving, String user ) throws ParseException {
			   		
		
		Date dphoneTime = new Date(System.currentTimeMillis());
		Long phoneTime= dphoneTime.getTime();
		int offset= dphoneTime.getTimezoneOffset();
	
		String strDiff = "";

		WWLog.i(TAG, "phone-->"+phoneTime);
		
		
		// The offset is in minutes and is negative east of UTC, so on a UTC+2 phone it is -120 and
		// phoneTimeUTC is the clock minus 7,200,000 ms; every branch below compares this shifted
		// value, not the raw clock.
		long phoneTimeUTC= phoneTime+(60*1000*offset);
		
		
		//CALCULAR STANCE TIME
		if (leaving!=null){

			// Requires a non-null arrival, which every branch below also dereferences. Only stays
			// longer than one minute write a "stance" entry, so shorter stays leave any existing
			// value in the map untouched.
			long stance=leaving.getTime()-arrival.getTime();
		
			WWLog.i(TAG, "stance"+stance);
			
			if (stance>60000){

				userparam.put("stance", getTimeStance(ctx, stance));

			} 
		}else{
			// With no leaving time the stay is treated as zero length, so the present-stay branch
			// can never match and the traveller counts as either upcoming or past.
			leaving=arrival;
		}
		
		//CALCULAR HORAS.... 
		
			/**
			 * VIAJERO QUE TODAVIA NO HA LLEGADO A SU DESTINO
			 */
			if (phoneTimeUTC<arrival.getTime()){
				
				long diffInSeconds=(arrival.getTime()-phoneTimeUTC)/1000;
				
				  if (diffInSeconds<3600){
					  	
					 
					  long min = diffInSeconds/60;
					  if (min<1){
						  
						  strDiff=ctx.getString(R.string.time_now);

					  } else {
						  
						  String time_translate="";
						  if (min>1){
							  
							  
							  time_translate=ctx.getString(R.string.time_minutes);
						  }else{
							  
							  time_translate=ctx.getString(R.string.time_minute);
							  
						  }
						  
						  	strDiff = ctx.getString(R.string.time_within)+" "+min+" "+time_translate;
					  }
				  } else if (diffInSeconds>=3600 && diffInSeconds<86400){
					  
					
					  long hours = diffInSeconds/3600;
					  
					  String time_translate="";
					  if (hours>1){
						  
						  
						  time_translate=ctx.getString(R.string.time_hours);
					  }else{
						  
						  time_translate=ctx.getString(R.string.time_hour);
						  
					  }
					  
					  strDiff = ctx.getString(R.string.time_within)+" "+hours+" "+time_translate;
	
					  
				  } else if (diffInSeconds>=86400 && diffInSeconds<604800){
					  
					  long days=diffInSeconds/86400;
					  
					  String time_translate="";
					  if (days>1){
						  
						  
						  time_translate=ctx.getString(R.string.time_days);
					  }else{
						  
						  time_translate=ctx.getString(R.string.time_day);
						  
					  }
					  strDiff = ctx.getString(R.string.time_within)+" "+days+" "+time_translate;
	
				  } else if (diffInSeconds>=604800 && diffInSeconds<2419200){
					  
					  
					  long weeks=diffInSeconds/604800;
									  
					  String time_translate="";
					  if (weeks>1){
						  
						  
						  time_translate=ctx.getString(R.string.time_weeks);
					  }else{
						  
						  time_translate=ctx.getString(R.string.time_week);
						  
					  }
										  
					  strDiff = ctx.getString(R.string.time_within)+" "+weeks+" "+time_translate;
	
				  } else if (diffInSeconds>=2419200){
					  
					  // This band has no upper bound, so a gap of 12 weeks (7,257,600 s) reads as
					  // 3 months.
					  long months=diffInSeconds/2419200;
							  
					  String time_translate="";
					  if (months>1){
						  
						  
						  time_translate=ctx.getString(R.string.time_months);
					  }else{
						  
						  time_translate=ctx.getString(R.string.time_month);
						  
					  }
						  
					 strDiff = ctx.getString(R.string.time_within)+" "+months+" "+time_translate;

				  }
				  
				  // Colour index 0 marks upcoming and departed travellers; index 1 is used only
				  // while the traveller is inside the stay.
				  userparam.put("colorTime", Common.COLOR_USERS[0]);
				  
 	
			}else if (phoneTimeUTC>=arrival.getTime() && phoneTimeUTC<leaving.getTime()){
				
				 // Present case: the remaining stay goes through getTimeStance, e.g. 9,000,000 ms
				 // left (2 h 30 min) becomes 2 hours.
				 long diff=(leaving.getTime()-phoneTimeUTC);
				 
				 strDiff = ctx.getString(R.string.time_nowandwillbe)+" "+getTimeStance(ctx, diff);
				 
	
					  
				  userparam.put("colorTime", Common.COLOR_USERS[1]);
			/**
			 * VIAJERO QUE YA ESTÁ FUERA DE SU TIEMPO DE ALTA DE usuario
			 */
			} else if (phoneTimeUTC>leaving.getTime() ){
				// Past case. Because this comparison is strict, when the shifted clock exactly
				// equals leaving no branch runs, strDiff stays empty and no colorTime is written.
				long diffInSeconds=(phoneTimeUTC-leaving.getTime())/1000;
	
				  if (diffInSeconds<3600){
					  
					  MessageFormat mask;

					  long min = (diffInSeconds/60);
					  // The count reaches the pattern as a String. The min<1 check runs after
					  // formatting, so anything under 60 s replaces the formatted text with
					  // time_now.
					  strDiff = String.valueOf(min);

					  if (min==1){
						  mask = new MessageFormat(ctx.getResources().getString(R.string.time_minuteago));
					  }else{
						  mask = new MessageFormat(ctx.getResources().getString(R.string.time_minutesago));
					  }
					  Object[] items ={strDiff};
					  strDiff = mask.format(items);

					  if (min<1){
						  
						  strDiff = ctx.getString(R.string.time_now);

					  }
					   
					  
				  } else if (diffInSeconds<86400){
					  MessageFormat mask;

					  long hours = (diffInSeconds/3600);
					  
					  strDiff = String.valueOf(hours);

					  if (hours==1){
						  mask = new MessageFormat(ctx.getResources().getString(R.string.time_hourago));
					  }else{
						  mask = new MessageFormat(ctx.getResources().getString(R.string.time_hoursago));
					  }
						Object[] items ={strDiff};
					  	strDiff = mask.format(items);										  
				  } else {
					  // More than 24 hours after leaving, getTime recomputes the gap from the
					  // current clock and switches to day, week and month wording.
					  strDiff = getTime(ctx, leaving, user);
				  }
				  

		    	
			 userparam.put("colorTime", Common.COLOR_USERS[0]);
	
			}

		return strDiff;

	} 

	/**
	 * Formats a duration in ms as a bare count plus unit, with no "within" or "ago": minutes under
	 * an hour, hours under a day, otherwise days. Counts are truncated, so 90,000 ms gives 1 with
	 * the singular minute string, and anything under 60,000 ms gives 0, also with the singular
	 * string.
	 */
	private String getTimeStance(Context ctx, long diff){
		
		String strDiff= "";
		long diffInSeconds=diff/1000;
		if(diffInSeconds<3600){
			long min=diffInSeconds/60;
			strDiff=String.valueOf(min);

			String time_translate="";
			if (min>1){


				time_translate=ctx.getString(R.string.time_minutes);
			}else{

				time_translate=ctx.getString(R.string.time_minute);

			}
			strDiff=strDiff+" "+time_translate;


		} else if(diffInSeconds<86400){

			long hours=diffInSeconds/3600;
			strDiff=String.valueOf(hours);

			String time_translate="";
			if (hours>1){


				time_translate=ctx.getString(R.string.time_hours);
			} else{

				time_translate=ctx.getString(R.string.time_hour);

			}
			strDiff=strDiff+" "+time_translate;
		} else {
			long days=diffInSeconds/86400;
			strDiff=days+" "+ctx.getString(days>1 ? R.string.time_days : R.string.time_day);
		}

		return strDiff;
		
	}
	
    /**
     * Shows a non-cancellable message at once, so back presses are ignored; the OK button, whose
     * listener adds nothing, dismisses it.
     */
    public void showAlert(String msg,Context ctx ){
      	
      	AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
      	builder.setMessage(msg)
      	       .setCancelable(false)
      	       .setPositiveButton(ctx.getString(R.string.common_bt_ok), new DialogInterface.OnClickListener() {
      	           public void onClick(DialogInterface dialog, int id) {
      	               
      	           }
      	       });
      
      	AlertDialog alert = builder.create();
      	alert.show();  	
      }
    
    
    /**
     * Clears the stored user, password, provider and auth_info keys and commits them synchronously
     * before asking WithingsAPI to log out, so the saved credentials are already gone when that
     * call runs.
     */
    public void logout(Context ctx, WhileWairport wwApp){
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = settings.edit();   
		editor.remove(Constants.PREF_USER);      
		editor.remove(Constants.PREF_PASSWORD);     
		editor.remove("provider");
		editor.remove("auth_info");
		editor.commit();
		
		WithingsAPI.getInstance().logout(wwApp);
		
    }
    
    /**
     * Past-tense relative time for postDate, using the same zone-shifted clock as getTimeDiff. If
     * postDate is not strictly earlier than that clock, no branch runs and an empty string is
     * returned.
     */
    public String getTime(Context ctx, Date postDate, String user) throws ParseException {			

		Date dphoneTime = new Date();
		String strDiff = "";
		long diff =0 ;
		Long time_phone_UTC=dphoneTime.getTime()+((dphoneTime.getTimezoneOffset()*60)*1000);
		
		
		if (time_phone_UTC>postDate.getTime()){
			
			diff= time_phone_UTC - postDate.getTime();
			
			long diffInSeconds=diff/1000;
			

			if (diffInSeconds<3600){
				  
				MessageFormat mask;

				
				long min = diffInSeconds/60;
				
				strDiff = String.valueOf(min);

				if (min==1){
					  mask = new MessageFormat(ctx.getResources().getString(R.string.time_minuteago));
				 }else{
					  mask = new MessageFormat(ctx.getResources().getString(R.string.time_minutesago));

				  }
				  Object[] items ={min};
				  strDiff = mask.format(items);
				  				  // Under 60 s the formatted text is replaced with
				  				  // time_lessthanminute, where getTimeDiff uses time_now.
				  				  if (min<1){
					  
					  strDiff = ctx.getResources().getString(R.string.time_lessthanminute);

				  }
				   
				  
			  } else if (diffInSeconds<86400){
			
				
				long hours = (diffInSeconds/3600);
				  
			  
				  strDiff = String.valueOf(hours);

				  MessageFormat mask;
				  if (hours==1){
					  mask = new MessageFormat(ctx.getResources().getString(R.string.time_hourago));
				  }else{
					  mask = new MessageFormat(ctx.getResources().getString(R.string.time_hoursago));
				  }
					Object[] items ={hours};
				  	strDiff = mask.format(items);				
			  }else if (diffInSeconds<604800){
				  
				  
					
				  long days = diffInSeconds/86400;
				  
				  MessageFormat mask;

				  
				  if (days==1){
					  mask = new MessageFormat(ctx.getResources().getString(R.string.time_dayago));
				  }else{
					  mask = new MessageFormat(ctx.getResources().getString(R.string.time_daysago));
				  }
				  
					Object[] items ={days};
					
				  	strDiff = mask.format(items);
				  
	
			} else if (diffInSeconds<2419200){
							
				long diffweek = diffInSeconds/604800;
				
				
				  strDiff = String.valueOf(diffweek);
				  
				  MessageFormat mask;
				  
				  if (diffweek==1){
					  mask = new MessageFormat(ctx.getResources().getString(R.string.time_weekago));
				  }else{
					  mask = new MessageFormat(ctx.getResources().getString(R.string.time_weeksago));
				  }
				  
					Object[] items ={diffweek};
					
				  	strDiff = mask.format(items);
				  
			} else if (diffInSeconds<29030400){
				
					// 29,030,400 s is twelve 28-day months (336 days); below that the count is in
					// months, e.g. 6,000,000 s gives 2.
					long diffmonth = diffInSeconds/2419200;
					
					  strDiff = String.valueOf(diffmonth);
					  
					  MessageFormat mask;
					  
					  if (diffmonth==1){
						  mask = new MessageFormat(ctx.getResources().getString(R.string.time_monthago));
					  }else{
						  mask = new MessageFormat(ctx.getResources().getString(R.string.time_monthsago));
					  }
					  
						Object[] items ={diffmonth};
						
					  	strDiff = mask.format(items);
					  
				
			} else if (diffInSeconds>29030400){
				
				// Beyond 336 days the text is the fixed time_morethanyear string; a gap of exactly
				// 29,030,400 s matches neither bound and leaves strDiff empty.
				long diffmonth = diffInSeconds/2419200;
			    
				  strDiff = String.valueOf(diffmonth);
				  
				  strDiff=ctx.getString(R.string.time_morethanyear);
			}
			  

		}
	 		
		long diffInSeconds=diff/1000;

		long sec = (diffInSeconds >= 60 ? diffInSeconds % 60 : diffInSeconds);
		long min = (diffInSeconds = (diffInSeconds / 60)) >= 60 ? diffInSeconds % 60 : diffInSeconds;
		long hours = (diffInSeconds = (diffInSeconds / 60)) >= 24 ? diffInSeconds % 24 : diffInSeconds;
		long days = (diffInSeconds = (diffInSeconds / 24)) >= 7 ? diffInSeconds % 7 : diffInSeconds;

		return strDiff;
	}

    
    //CALCULAR LOS DATETIME DE LA PROXIMIDAD
    
    public String getTimeProx(Context ctx, Date arrival) {
		// Returns upper-cased "within N unit" text for an arrival time, or time_now once the
		// zone-shifted clock reaches arrival. Under an hour the minute count can be 0, giving
		// "within 0" with the singular minute string. The other bands rebuild strDiff from
		// scratch, using the same thresholds as getTimeDiff.
		Date dphoneTime = new Date(System.currentTimeMillis());
		Long phoneTime = dphoneTime.getTime();

		int offset = dphoneTime.getTimezoneOffset();

		String strDiff;

		long phoneTimeUTC = phoneTime + (60 * 1000 * offset);

		// Obtener horas.....
		if (phoneTimeUTC < arrival.getTime()) {

			strDiff = (ctx.getString(R.string.time_within));
			long diffInSeconds = (arrival.getTime() - phoneTimeUTC) / 1000;

			if (diffInSeconds < 3600) {

				long min = diffInSeconds / 60;
				strDiff = strDiff + " " + min + " " + ctx.getString(min > 1 ? R.string.time_minutes : R.string.time_minute);

			} else if (diffInSeconds >= 3600 && diffInSeconds < 86400) {

				long hours = diffInSeconds / 3600;

				String time_translate = "";
				if (hours > 1) {

					time_translate = ctx.getString(R.string.time_hours);
				} else {

					time_translate = ctx.getString(R.string.time_hour);

				}

				strDiff = ctx.getString(R.string.time_within) + " " + hours + " " + time_translate;
			} else if (diffInSeconds >= 86400 && diffInSeconds < 604800) {

				long days = diffInSeconds / 86400;

				String time_translate = "";
				if (days > 1) {

					time_translate = ctx.getString(R.string.time_days);
				} else {

					time_translate = ctx.getString(R.string.time_day);

				}
				strDiff = ctx.getString(R.string.time_within) + " " + days + " " + time_translate;

			} else if (diffInSeconds >= 604800 && diffInSeconds < 2419200) {

				long weeks = diffInSeconds / 604800;

				String time_translate = "";
				if (weeks > 1) {

					time_translate = ctx.getString(R.string.time_weeks);
				} else {

					time_translate = ctx.getString(R.string.time_week);

				}

				strDiff = ctx.getString(R.string.time_within) + " " + weeks + " " + time_translate;

			} else if (diffInSeconds >= 2419200) {

				long months = diffInSeconds / 2419200;

				String time_translate = "";
				if (months > 1) {

					time_translate = ctx.getString(R.string.time_months);
				} else {

					time_translate = ctx.getString(R.string.time_month);

				}

				strDiff = ctx.getString(R.string.time_within) + " " + months + " " + time_translate;

			}
			
		} else {
			strDiff = ctx.getString(R.string.time_now);
		}
			
		// toUpperCase without an argument uses the device's default locale.
		strDiff = strDiff.toUpperCase();

		return strDiff;

	}

    /**
     * Display a dialog informing user that he/she needs to be logged in in order to access App's features.
     */
    public static Dialog getLoginDialog(final Activity activity) {
            // Builds the dialog but does not show it, so the caller must call show(). Cancel has a
            // null listener and only dismisses the dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(R.string.user_not_logged_body)
                            .setTitle(R.string.user_not_logged_login)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(R.string.user_not_logged_login,
                                            new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                            Intent i = new Intent(activity, ActivityLogin.class);
                                                            // NEW_TASK with CLEAR_TASK discards the current
                                                            // task, so the login screen starts as the root and
                                                            // back cannot return to screens that needed a login.
                                                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                                                            | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                            activity.startActivity(i);
                                                    }
                                            });
            builder.setNegativeButton(android.R.string.cancel, null);
            return builder.create();
    }
    
}
